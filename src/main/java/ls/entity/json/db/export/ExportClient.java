/*
 * Export record for one client; lastTokenId holds a reference to a token instead of embedding it.
 */
package ls.entity.json.db.export;

import java.util.Date;

public class ExportClient {
	public String id;
	public String username;
	public String ip;
	public String version;
	public String guid;
	public Date lastActiveAt;
	/**
	 * Application/product name.
	 */
	public String product;
	public ExportRef lastTokenId;
}
