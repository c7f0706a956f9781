/*
 * One seat held by a user, which points at its client and its token by reference.
 */
package ls.entity.json.db.export;

import java.util.Date;

public class ExportSeat {
	public ExportRef client;
	public ExportRef token;
	public Date createdAt;
	public Date updatedAt;
	public String product;
}
