/*
 * Export record for one license: licensee details, seat count, validity dates and the raw license
 * bytes.
 */
package ls.entity.json.db.export;

import java.util.Date;

public class ExportLicense {
	public String licensee;
	public String licenseeEmail;
	public String organization;
	public String uid;
	public String type;
	public String seatPoolType;
	public boolean evaluation;
	public int seats;
	public Date validFrom;
	public Date validUntil;
	public byte[] rawLicense;
}
