/*
 * Immutable holder for a file on disk, its download name and the content type that
 * FileResourceView sends.
 */
package ls.web.request;

import java.io.File;

import org.apache.http.entity.ContentType;

public class FileResponse {
	public final File file;
	public final String name;
	public final ContentType type;

	public FileResponse(File file, String name, ContentType type) {
		this.file = file;
		this.name = name;
		this.type = type;
	}
}
