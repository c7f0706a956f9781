/*
 * Request body naming a domain for the whitelist, 1 to 255 characters long, with a format check
 * that validation runs as an extra constraint.
 */
package ls.web.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.constraintvalidators.hv.EmailValidator;

@ParametersAreNonnullByDefault
public class WhitelistedDomainRequest {

	@NotNull
	@Size(min = 1, max = 255)
	private String domain;

	public String getDomain() {
		return StringUtils.lowerCase(this.domain);
	}

	@JsonIgnore
	@AssertTrue
	public boolean isDomainFormatValid() {
		if (this.domain == null) {
			// null is already reported by @NotNull on the field
			return true;
		}
		return this.domain.contains(".") && new EmailValidator().isValid("test@" + this.domain.replaceAll("\\*", "a"), null);
	}

}
