/*
 * Names the time-saved CSV download event and always reports JRebel as its product, because the
 * constructor passes that value to the shared base instead of taking one.
 */
package ls.entity.reporting.csv;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;

public class TimeSavedCsvDownloadedEvent extends AbstractCsvDownloadedEvent {

	public TimeSavedCsvDownloadedEvent(@Nullable Date from, @Nullable Date until, @Nonnull List<AccessToken> tokens, int interval, @Nonnull LicenseServerUser licenseServerUser) {
		super(from, until, tokens, interval, licenseServerUser, Product.JRebel);
	}

	@Override
	public String getName() {
		return "CSV Time-Saved";
	}
}
