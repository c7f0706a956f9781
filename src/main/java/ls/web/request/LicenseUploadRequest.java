/*
 * Request body holding a list of license strings for upload; the list must be present.
 */
package ls.web.request;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.validation.constraints.NotNull;

@ParametersAreNonnullByDefault
public class LicenseUploadRequest {

	@NotNull
	private List<String> list;

	public List<String> getList() {
		return list;
	}
}
