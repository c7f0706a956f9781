package ls.entity.reporting;

import java.util.Map;

import licenseserver.repository.SystemSettingsRepository;

public class ActivationEvent extends AbstractTrackEvent {

	private final SystemSettingsRepository internalStorageRepository;

	public ActivationEvent(SystemSettingsRepository internalStorageRepository) {
		this.internalStorageRepository = internalStorageRepository;
	}

	@Override
	public String getName() {
		return "Activation";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Activation Time", internalStorageRepository.getFirstActivationTime());
		return map;
	}
}
