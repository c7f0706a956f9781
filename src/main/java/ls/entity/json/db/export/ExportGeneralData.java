/*
 * Header of an export; DbExportEvent reads exportId and exportTime from it when it reports the
 * export.
 */
package ls.entity.json.db.export;

import java.util.Date;

public class ExportGeneralData {
	public String lsInstallationGuid;
	public String activationEmail;
	public String company;
	public String licenseServerVersion;
	public Date exportTime;
	public String exportId;
}
