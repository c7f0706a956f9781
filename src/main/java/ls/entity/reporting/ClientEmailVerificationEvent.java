/*
 * Track event for a client's email verification. It classifies the client as a new user or an
 * extra client and reports how long verification took.
 */
package ls.entity.reporting;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import licenseserver.repository.RebelUserRepository;
import ls.repository.model.RebelClient;

public class ClientEmailVerificationEvent extends AbstractTrackEvent {
	private final RebelClient client;
	private final Double delayInHours;
	private final RebelUserRepository rebelUserRepository;

	public ClientEmailVerificationEvent(@Nonnull RebelClient client, @Nullable Double delayInHours,
			RebelUserRepository rebelUserRepository) {
		this.client = client;
		this.delayInHours = delayInHours;
		this.rebelUserRepository = rebelUserRepository;
	}

	@Override
	public String getName() {
		return "Email Verification";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		// The owning user's clients are counted at property time. A count of 1 means this is the
		// user's first client, so Type is "new-user"; a count of 2 or more gives "new-client".
		int clientCount = rebelUserRepository.countClientsForUser(client.getRebelUser().getId());
		map.put("Email", encodeEmail(client.getEmail()));
		map.put("Type", clientCount > 1 ? "new-client" : "new-user");
		// Result is true only when a delay was given. With a null delay, Hours-To-Verify is later
		// removed by the null filter, and only Result=false remains.
		map.put("Result", delayInHours != null);
		map.put("Hours-To-Verify", delayInHours);
		map.put("Installation GUID", client.getGuid());
		map.put("Product", client.getProduct().name());
		map.put("Product.Version", client.getVersion());
		return map;
	}
}
