/*
 * Request body with the CLS authentication token to save; it must be present.
 */
package ls.web.request;

import javax.validation.constraints.NotNull;

public class SaveClsAuthenticationTokenRequest {
	@NotNull
	private String token;

	public String getToken() {
		return token;
	}
}
