/*
 * Token record embedded in a group; maxUsers is boxed and may be null.
 */
package ls.entity.json.db.export;

public class ExportToken {
	public String id;
	public Integer maxUsers;
	public String product;
}
