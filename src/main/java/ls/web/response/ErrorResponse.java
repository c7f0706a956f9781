/*
 * Response carrying an optional error message; noErrorResponse builds one whose error is null.
 */
package ls.web.response;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ErrorResponse {

	private final String error;

	public static ErrorResponse noErrorResponse() {
		return new ErrorResponse(null);
	}

	public ErrorResponse(@Nullable String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
