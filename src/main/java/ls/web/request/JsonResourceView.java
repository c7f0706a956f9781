/*
 * Spring MVC view that writes any object as a JSON response body. The given JsonService turns the
 * object into a JSON string, which is encoded to bytes with the project's UTF-8 charset and copied
 * to the response output stream; the model map passed to render is not used.
 */
package ls.web.request;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import ls.support.SupportConstants;
import ls.util.JsonService;

import org.apache.http.entity.ContentType;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.View;

public class JsonResourceView implements View {

	private final Object resource;
	private final JsonService json;

	public JsonResourceView(Object resource, JsonService json) {
		this.resource = resource;
		this.json = json;
	}

	@Override
	public String getContentType() {
		return ContentType.APPLICATION_JSON.toString();
	}

	@Override
	@SneakyThrows
	public void render(Map<String, ?> map, HttpServletRequest request, HttpServletResponse response) {
		response.setContentType(getContentType());
		FileCopyUtils.copy(json.toJson(resource).getBytes(SupportConstants.UTF8_CHARSET), response.getOutputStream());
	}
}
