/*
 * Reports a batch of invitations to one team: team id and name, the number of invitees, each
 * encoded email under its own numbered key, and which mail transport the settings select at the
 * time properties are calculated.
 */
package ls.entity.reporting;

import java.util.List;
import java.util.Map;

import licenseserver.repository.SettingsManager;
import ls.repository.model.AccessGroup;
import ls.repository.model.LicenseServerUser;

public class UsersInvitedEvent extends AbstractUserTriggeredEvent {

	private final AccessGroup group;
	private final List<String> invitedEmails;
	private final SettingsManager settingsManager;

	public UsersInvitedEvent(LicenseServerUser user, AccessGroup group, List<String> invitedEmails, SettingsManager settingsManager) {
		super(user);
		this.group = group;
		this.invitedEmails = invitedEmails;
		this.settingsManager = settingsManager;
	}

	@Override
	public String getName() {
		return "Users invited";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Team.Id", group.getId());
		map.put("Team.Name", group.getName());
		map.put("Users.Count", invitedEmails.size());
		addInvitedEmailsList(map);
		map.put("Email-Service", settingsManager.shouldUseZtMailService() ? "zt-email" : "smtp");
		return map;
	}

	/**
	 * Numbering starts at 1 because i is pre-incremented, so two emails give Users.1.Email and
	 * Users.2.Email; a null list adds no keys.
	 */
	void addInvitedEmailsList(Map<String, Object> map) {
		int i = 0;
		if (invitedEmails != null) {
			for (String email : invitedEmails) {
				map.put("Users." + (++i) + ".Email", encodeEmail(email));
			}
		}
	}
}
