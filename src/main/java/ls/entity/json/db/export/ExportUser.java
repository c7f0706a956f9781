/*
 * Export record for one user, with that user's clients and seats embedded as lists.
 */
package ls.entity.json.db.export;

import java.util.Date;
import java.util.List;

public class ExportUser {
	public String email;
	public Date createdAt;
	public boolean rebelSuite;
	public List<ExportClient> clients;
	public List<ExportSeat> seats;
}
