/*
 * Request body carrying a single flag that turns whitelisted-domain checking on or off.
 */
package ls.web.request;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class EnableWhitelistedDomainsRequest {

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

}
