/*
 * Snapshots the groups returned by findNonTotalGroups into one tracking event, querying the
 * repositories each time properties are calculated. calculateProperties records how many groups
 * were found, then for each non-deleted group merges keys under a Team.<id>. prefix: its name,
 * sorted active product names, per-product seat usage and limits, and the state of its first
 * manager. All per-team entries land in the one flat map returned to the caller.
 */
package ls.entity.reporting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.LicenseServerUserRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;

public class TeamsEvent extends AbstractTrackEvent {

	private final LicenseServerUserRepository licenseServerUserRepository;
	private final AccessGroupRepository accessGroupRepository;
	private final AccessTokenRepository accessTokenRepository;

	public TeamsEvent(LicenseServerUserRepository licenseServerUserRepository, AccessGroupRepository accessGroupRepository, AccessTokenRepository accessTokenRepository) {
		this.licenseServerUserRepository = licenseServerUserRepository;
		this.accessGroupRepository = accessGroupRepository;
		this.accessTokenRepository = accessTokenRepository;
	}

	@Override
	public String getName() {
		return "Teams";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		List<AccessGroup> groups = accessGroupRepository.findNonTotalGroups();
		// This count includes deleted groups, even though the loop below writes no entries for
		// them.
		map.put("Teams.all", groups.size());
		for (AccessGroup group : groups) {
			if (!group.isDeleted()) {
				// Each group's keys carry its own id, so entries from different teams do not
				// overwrite each other in the shared map.
				map.putAll(createTeamEntry(group));
			}
		}
		return map;
	}

	private Map<String, Object> createTeamEntry(AccessGroup group) {
		Map<String, Object> map = new LinkedHashMap<>();
		// For example, group id 7 gives the prefix Team.7., producing keys such as Team.7.Name and
		// Team.7.Products.
		String prefix = String.format("Team.%d.", group.getId());
		map.put(prefix + "Name", group.getName());
		map.put(prefix + "Products", getProducts(group));
		// getUsersAndLimits builds the same prefix itself, so its Users and Limit keys line up
		// with this group's other keys.
		map.putAll(getUsersAndLimits(group));
		map.put(prefix + "Team-Lead", getTeamLeadValue(group));
		return map;
	}

	/**
	 * Only the first manager in the list is consulted: an empty list gives none, otherwise the
	 * value is pending or set depending on that user's pending flag.
	 */
	private String getTeamLeadValue(AccessGroup group) {
		List<AccessGroupManager> managers = group.getManagers();
		if (managers.isEmpty()) {
			return "none";
		}
		Long managerId = managers.get(0).getUserId();
		LicenseServerUser teamLead = licenseServerUserRepository.findById(managerId);
		return teamLead.isPending() ? "pending" : "set";
	}

	private Map<String, Object> getUsersAndLimits(AccessGroup group) {

		Map<String, Object> map = new LinkedHashMap<>();
		String prefix = String.format("Team.%d.", group.getId());

		// seat usage and limits of the group's active tokens
		for (Product product : Product.values()) {
			// A product with no token or an inactive token adds no keys at all for that product.
			AccessToken accessToken = group.getToken(product);
			if (accessToken != null && accessToken.isActive()) {

				// seats used in the product token
				map.put(prefix + "Users-" + product.getMixpanelName(), accessTokenRepository.countSeatsById(accessToken.getId()));

				// seats limit
				Integer maxUsers = accessToken.getMaxUsers();
				if (maxUsers != null) {
					// A null maximum leaves out the Limit key while the Users key for that product
					// is still written.
					map.put(prefix + "Limit-" + product.getMixpanelName(), maxUsers);
				}
			}
		}

		return map;
	}

	/**
	 * Return mixpanel names of AccessTokens that belong to the group and are active.
	 */
	private List<String> getProducts(AccessGroup group) {
		List<String> list = new ArrayList<>();
		for (AccessToken accessToken : group.getTokens()) {
			if (accessToken.isActive()) {
				list.add(accessToken.getProduct().getMixpanelName());
			}
		}
		// Sorting makes the list alphabetical regardless of the order in which the group returns
		// its tokens.
		Collections.sort(list);
		return list;
	}
}
