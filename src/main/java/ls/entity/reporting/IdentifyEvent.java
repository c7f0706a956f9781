/*
 * Builds the identify message for the installation. It holds the caller's stats map, the company
 * name, a contact email chosen by reporting consent, the current time, any raised
 * uniqueness-violation flags, and a JSON map of group managers' emails. calculateProperties adds
 * these layers in order, so a later entry replaces an earlier one with the same key. The
 * repositories are queried when properties are first computed, not at construction.
 */
package ls.entity.reporting;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ls.entity.ReportingConsentState;
import licenseserver.repository.AccessGroupManagerRepository;
import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.LicenseServerUser;
import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.util.JsonService;

public class IdentifyEvent extends AbstractStatsEvent {

	private final JsonService json;
	private final ActivationManager activationStore;
	private final LicenseServerUserRepository licenseServerUserRepository;
	private final AccessGroupManagerRepository accessGroupManagerRepository;

	public IdentifyEvent(Map<String, Object> map, JsonService json, ActivationManager activationStore,
			LicenseServerUserRepository licenseServerUserRepository,
			AccessGroupManagerRepository accessGroupManagerRepository) {
		super(map);
		this.json = json;
		this.activationStore = activationStore;
		this.licenseServerUserRepository = licenseServerUserRepository;
		this.accessGroupManagerRepository = accessGroupManagerRepository;
	}

	@Override
	public String getName() {
		return "Identify Event";
	}

	@Override
	public ReportingType getReportingType() {
		return ReportingType.IDENTIFY_ONLY;
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		// The stats map comes first and personal info second, so "$name" and "$email" from
		// setPersonalInfo replace the same keys in the stats map.
		Map<String, Object> props = super.calculateProperties();
		setPersonalInfo(props);
		props.put("Statistics.Latest-Time", toMixpanelTimestamp(new Date()));
		props.putAll(DetectedUniquenessConstraintViolation.getMetricValues());
		props.put("Team.Team-Lead-Emails", getTeamLeadEmails());
		return props;
	}

	// SIDE EFFECT: May change $email.
	void setPersonalInfo(Map<String, Object> map) {
		ActivationData activationData = activationStore.getActivationData();
		map.put("$name", activationData.getCompany());

		LicenseServerUser activationUser = licenseServerUserRepository.findByEmail(activationData.getEmail());
		// The activation email is used only if a matching user exists and has consented. Otherwise
		// the first consenting administrator is used; if there is none, the null value is later
		// dropped from the message.
		if (activationUser != null && ReportingConsentState.YES == activationUser.getReportingConsentState()) {
			map.put("$email", activationData.getEmail());
		} else {
			LicenseServerUser user = findFirstAdminUserWithReportingConsent();
			map.put("$email", user != null ? user.getEmail() : null);
		}
	}

	private LicenseServerUser findFirstAdminUserWithReportingConsent() {
		List<LicenseServerUser> admins = licenseServerUserRepository.findAdministrators();
		// Sorts the repository's list in place, so that list must be modifiable. Sorting makes the
		// choice stable: "Alice@x" is picked before "bob@x" when both have consented.
		Collections.sort(admins, IdentifyEvent::compareByEmail);
		for (LicenseServerUser admin : admins) {
			if (ReportingConsentState.YES == admin.getReportingConsentState()) {
				return admin;
			}
		}
		return null;
	}

	private String getTeamLeadEmails() {
		List<AccessGroupManager> managers = accessGroupManagerRepository.findAll();
		ObjectNode node = json.newObjectNode();
		for (AccessGroupManager manager : managers) {
			LicenseServerUser user = licenseServerUserRepository.findById(manager.getUserId());
			// Only consenting managers are added, keyed by group id as text. A second manager of
			// the same group replaces the first, giving for example {"3":"b@x"}; these emails are
			// not hashed.
			if (user.getReportingConsentState() == ReportingConsentState.YES) {
				node.put(String.valueOf(manager.getGroup().getId()), user.getEmail());
			}
		}
		return node.toString();
	}

	static int compareByEmail(LicenseServerUser x, LicenseServerUser y) {
		// The comparison ignores case, so "B@x" and "b@x" compare equal.
		return String.CASE_INSENSITIVE_ORDER.compare(x.getEmail(), y.getEmail());
	}

}
