/*
 * Track event sent when a user uploads a license. It describes the license's id, validity, seat
 * count, type and seat pool, and adds the company from activation data.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.util.DateFormats;

public class LicenseUploadedEvent extends AbstractUserTriggeredEvent {

	private final License license;
	private final ActivationManager activationStore;

	public LicenseUploadedEvent(License license, LicenseServerUser user, ActivationManager activationStore) {
		super(user);
		this.license = license;
		this.activationStore = activationStore;
	}

	@Override
	public String getName() {
		return "License Uploaded";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();

		// Activation data is read when properties are first computed, not when the event is built.
		ActivationData activationData = activationStore.getActivationData();

		map.put("License UID", license.getUid());
		// Both validity dates are formatted with DateFormats.formatIsoDate, not with the UTC
		// timestamp helper used elsewhere.
		map.put("License.Valid-From", DateFormats.formatIsoDate(license.getValidFrom()));
		map.put("License.Valid-Until", DateFormats.formatIsoDate(license.getValidUntil()));
		// Company repeats the value that the base class also sends as "Name".
		map.put("Company", activationData.getCompany());
		map.put("Number of Seats", license.getSeats());
		map.put("License.Type", type(license));
		map.put("Product", license.getSeatPoolType().getDescription());

		return map;
	}

	/**
	 * Any license that is not an evaluation is reported as "managed".
	 */
	private String type(License licenseDao) {
		if (licenseDao.isEvaluation()) {
			return "evaluation";
		} else {
			return "managed";
		}
	}
}
