/*
 * Track event named "Extra Device Activated" for a confirmed client. It sends the hashed email and
 * the client's product, version and installation id.
 */
package ls.entity.reporting;

import java.util.Map;

import ls.repository.model.RebelClient;

public class NewRebelClientConfirmedEvent extends AbstractTrackEvent {
	private final String email;
	private final String version;
	private final String product;
	private final String installationGuid;

	public NewRebelClientConfirmedEvent(String email, RebelClient client) {
		// The client's values are copied now, so later changes to the client do not reach the
		// report; the product is sent as its toString text.
		this.email = email;
		this.version = client.getVersion();
		this.product = client.getProduct().toString();
		this.installationGuid = client.getGuid();
	}

	@Override
	public String getName() {
		return "Extra Device Activated";
	}

	@Override
	protected Map<String, Object> calculateProperties() {
		Map<String, Object> map = super.calculateProperties();
		map.put("Email", encodeEmail(email));
		map.put("Product Version", version);
		map.put("Product", product);
		map.put("Installation GUID", installationGuid);
		return map;
	}
}
