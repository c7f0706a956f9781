/*
 * Export record for a group, with its tokens embedded as a list.
 */
package ls.entity.json.db.export;

import java.util.List;

public class ExportGroup {
	public String name;
	public String authToken;
	public String subnetMask;
	public List<ExportToken> tokens;
}
