/*
 * Request body listing addresses to invite; @Valid makes each Email in the list go through its own
 * validation.
 */
package ls.web.request;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ParametersAreNonnullByDefault
public class InviteSeatUsersRequest {

	@Valid
	@NotNull
	private List<Email> emails;

	public List<Email> getEmails() {
		return emails;
	}
}
