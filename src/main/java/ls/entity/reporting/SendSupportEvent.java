/*
 * Reports the outcome of sending a support bundle: a null issue marks the send as successful, and
 * the bundle size, when known, is added in kilobytes.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.LicenseServerUser;

public class SendSupportEvent extends AbstractUserTriggeredEvent {

	private final String issue;
	private final Long sizeInBytes;


	public SendSupportEvent(LicenseServerUser user, String issue, Long sizeInBytes) {
		super(user);
		this.issue = issue;
		this.sizeInBytes = sizeInBytes;
	}

	@Override
	public String getName() {
		return "Send Support";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Send-Successful", issue == null);
		map.put("Send-Issue", issue);
		if (sizeInBytes != null) {
			// Integer division truncates, so 3000 bytes gives 2 and any size under 1024 gives 0.
			map.put("Zip-Size-Kb", sizeInBytes / 1024L);
		}
		return map;
	}
}
