/*
 * Wraps an email address from a request as a lowercased string, read from and written to JSON as a
 * bare string value and checked by the project's email constraint.
 */
package ls.web.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

@ParametersAreNonnullByDefault
public class Email {

	@NotNull
	@ls.support.validation.Email
	private String string;


	@JsonCreator
	public Email(final String email) {
		this.string = StringUtils.lowerCase(email);
	}

	@JsonValue
	public String getString() {
		return this.string;
	}
}
