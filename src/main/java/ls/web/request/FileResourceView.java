/*
 * Spring MVC view that streams a file from disk as a download. The headers come from the
 * FileResponse: the content type from its type, the length from the file's size on disk, and an
 * attachment disposition that uses its name as the filename.
 */
package ls.web.request;

import java.io.FileInputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.springframework.http.HttpHeaders;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.View;

public class FileResourceView implements View {

	private final FileResponse resource;

	public FileResourceView(FileResponse resource) {
		this.resource = resource;
	}

	@Override
	public String getContentType() {
		return resource.type.toString();
	}

	@Override
	@SneakyThrows
	public void render(Map<String, ?> map, HttpServletRequest request, HttpServletResponse response) {
		response.setContentType(getContentType());
		response.setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(resource.file.length()));
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"%s\"", resource.name));

		// The stream is closed in finally so the file handle is released even if copying to the
		// response fails.
		FileInputStream inputStream = new FileInputStream(resource.file);
		try {
			FileCopyUtils.copy(inputStream, response.getOutputStream());
		} finally {
			inputStream.close();
		}
	}
}
