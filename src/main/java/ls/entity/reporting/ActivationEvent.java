/*
 * Track event named "Activation" that reports the first activation time, taken from the settings
 * repository.
 */
package ls.entity.reporting;

import java.util.Map;

import licenseserver.repository.SystemSettingsRepository;

public class ActivationEvent extends AbstractTrackEvent {

	private final SystemSettingsRepository systemSettingsRepository;

	public ActivationEvent(SystemSettingsRepository systemSettingsRepository) {
		this.systemSettingsRepository = systemSettingsRepository;
	}

	@Override
	public String getName() {
		return "Activation";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// This is read on the first getProperties call; a null time is dropped by the null filter
		// in ReportMessage.
		map.put("Activation Time", systemSettingsRepository.getFirstActivationTime());
		return map;
	}
}
