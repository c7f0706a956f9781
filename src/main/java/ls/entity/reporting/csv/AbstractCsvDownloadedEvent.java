/*
 * Shared base for events fired when a user downloads a CSV report over an optional date range. The
 * constructor stores the range, tokens and product and turns the Calendar interval field into its
 * label once; calculateProperties then adds the timestamps, comma-joined team ids, interval label
 * and the product's URL name to the parent's user properties. Subclasses only supply the event
 * name.
 */
package ls.entity.reporting.csv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.entity.reporting.AbstractUserTriggeredEvent;
import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.util.CalendarUtils;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractCsvDownloadedEvent extends AbstractUserTriggeredEvent {

	private final Date from;
	private final Date until;
	private final List<AccessToken> tokens;
	private final String intervalString;
	private final Product product;

	AbstractCsvDownloadedEvent(@Nullable Date from, @Nullable Date until, @Nonnull List<AccessToken> tokens, int interval, @Nonnull LicenseServerUser licenseServerUser, @Nonnull Product product) {
		super(licenseServerUser);
		this.from = from;
		this.until = until;
		this.tokens = tokens;
		this.intervalString = intervalToString(interval);
		this.product = product;
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// An open-ended bound is reported as null instead of being converted to a timestamp.
		map.put("Date-From", from == null ? null : toMixpanelTimestamp(from));
		map.put("Date-Until", until == null ? null : toMixpanelTimestamp(until));
		map.put("Teams", getCsvGroupIds());
		map.put("Interval", intervalString);
		map.put("Product", product.getUrlName());
		return map;
	}

	@Nullable
	private String getCsvGroupIds() {

		// An empty token list reports null for Teams instead of joining nothing.
		if (tokens.isEmpty()) {
			return null;
		}

		List<Object> objects = new ArrayList<>();
		for (AccessToken token : tokens) {
			// One id is added per token, so tokens from groups 3, 3 and 5 give 3,3,5 with the
			// repeated id kept.
			objects.add(token.getGroup().getId());
		}
		return StringUtils.join(objects, ",");
	}

	private static String intervalToString(int interval) {
		// Calendar.DATE gets its own label, day; every other field is named by
		// CalendarUtils.fieldName.
		if (interval == Calendar.DATE) {
			return "day";
		} else {
			return CalendarUtils.fieldName(interval);
		}
	}
}
