/*
 * Web-console account record with an administrator flag and optional cost settings.
 */
package ls.entity.json.db.export;

public class ExportWebUser {
	public String email;
	public boolean administrator;
	public ExportRoiConfiguration roi;
}
