/*
 * Root of the export tree: general metadata plus one list for each record kind, serialized
 * together as one document.
 */
package ls.entity.json.db.export;

import java.util.List;

public class ExportEntities {
	public ExportGeneralData generalData;
	public List<ExportWebUser> webUsers;
	public List<ExportLicense> licenses;
	public List<ExportGroup> groups;
	public List<ExportUser> users;
	public List<ExportRedeploys> redeploys;
}
