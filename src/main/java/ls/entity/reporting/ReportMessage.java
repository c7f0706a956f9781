/*
 * Base of every reporting message. Subclasses supply a name, a reporting type and extra
 * properties, and getProperties builds the final map once and caches it. That map holds the
 * version, the hashed activation email and the company, then the subclass properties, with null
 * values removed. This class also holds the helpers for hashing emails and formatting UTC
 * timestamps.
 */
package ls.entity.reporting;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.support.VersionInfo;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class ReportMessage {
	/**
	 * Cache filled by the first getProperties call. Later calls return it unchanged, even when a
	 * different activation manager is passed.
	 */
	private Map<String, Object> values;

	public enum Method {
		TRACK("track"), IDENTIFY("identify");

		private final String method;

		private Method(String method) {
			this.method = method;
		}

		public String getMethod() {
			return method;
		}
	}

	public enum ReportingType {
		TRACK_ONLY(Method.TRACK),
		IDENTIFY_ONLY(Method.IDENTIFY),
		/**
		 * Lists both methods, with track first.
		 */
		ALL_METHODS(Method.TRACK, Method.IDENTIFY);
		private final List<Method> methods;

		private ReportingType(Method... method) {
			// Arrays.asList gives a fixed-size list, so callers cannot add or remove methods.
			methods = Arrays.asList(method);
		}

		public List<Method> getMethods() {
			return methods;
		}
	}

	public abstract String getName();

	public abstract ReportingType getReportingType();

	/**
	 * Each override starts from super's map and adds its own keys, so every level of the hierarchy
	 * contributes.
	 */
	protected Map<String, Object> calculateProperties() {
		return new LinkedHashMap<>();
	}

	public final Map<String, Object> getProperties(ActivationManager activationStore) {
		if (values == null) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("Version", VersionInfo.getVersion());

			ActivationData activationData = activationStore.getActivationData();
			map.put("Activation-Email", encodeEmail(activationData.getEmail()));
			map.put("Name", activationData.getCompany());

			// Subclass keys come after the common ones, so a subclass key with the same name
			// replaces them.
			map.putAll(calculateProperties());
			values = removeNullValues(map);
		}
		return values;
	}

	/**
	 * Keeps insertion order and leaves out null entries; a null "$email", for example, disappears
	 * from the message.
	 */
	private Map<String, Object> removeNullValues(Map<String, Object> actualValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : actualValues.entrySet()) {
			if (entry.getValue() != null) {
				map.put(entry.getKey(), entry.getValue());
			}
		}
		return map;
	}

	public static String encodeEmail(String email) {
		if (email == null) {
			return null;
		}
		email = email.trim().toLowerCase(Locale.US);
		// A salted SHA-256 digest is 32 bytes, so the Base64 text is always 44 characters.
		return Base64.encodeBase64String(DigestUtils.sha256(email + ";mDvTIuyRP8Y5YFhLczmDhb"));
	}

	/**
	 * Formats the time as an ISO-8601 timestamp in UTC.
	 */
	@Nonnull
	public static String toMixpanelTimestamp(long millis) {
		return toMixpanelTimestamp(new Date(millis));
	}

	/**
	 * Formats the date as an ISO-8601 timestamp in UTC.
	 */
	@Nonnull
	public static String toMixpanelTimestamp(@Nonnull Date date) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe. Epoch 0 formats as "1970-01-01T00:00:00.000Z".
		DateFormat mixpanelIsoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		mixpanelIsoDateFormat.setTimeZone(tz);
		return mixpanelIsoDateFormat.format(date);
	}

	@Override
	public String toString() {
		// Prints this object's fields, including inherited ones, in short class-name style.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
