/*
 * Names the seats-in-use CSV download event; range, tokens, interval, user and product pass
 * unchanged to the shared base, which builds all the properties.
 */
package ls.entity.reporting.csv;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;

public class SeatsUsedCsvDownloadedEvent extends AbstractCsvDownloadedEvent {

	/**
	 * The product is chosen by the caller here, unlike the time-saved event, which fixes it.
	 */
	public SeatsUsedCsvDownloadedEvent(@Nullable Date from, @Nullable Date until, @Nonnull List<AccessToken> tokens, int interval, @Nonnull LicenseServerUser licenseServerUser, @Nonnull Product product) {
		super(from, until, tokens, interval, licenseServerUser, product);
	}

	@Override
	public String getName() {
		return "CSV Seats-In-Use";
	}
}
