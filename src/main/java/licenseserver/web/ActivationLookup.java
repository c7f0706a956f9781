/*
 * Holds an immutable snapshot of a client list, its creation time and a validity flag. Instances
 * come only from the two factories: the invalid one has an empty list stamped with the current
 * time. hoursSinceCreated measures the snapshot's age as fractional hours.
 */
package licenseserver.web;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ls.repository.model.RebelClient;

final class ActivationLookup {
    final List<RebelClient> clients;
    final Date createdAt;
    final boolean valid;
    private ActivationLookup(List<RebelClient> clients, Date createdAt, boolean valid) {
        this.clients = clients;
        this.createdAt = createdAt;
        this.valid = valid;
    }
    /**
     * Divides elapsed milliseconds by the milliseconds in one hour as a double, so a snapshot
     * created 90 minutes ago gives 5,400,000 / 3,600,000 = 1.5.
     */
    final double hoursSinceCreated() {
		return ((System.currentTimeMillis() - createdAt.getTime()) / (double) TimeUnit.HOURS.toMillis(1));
	}
    static ActivationLookup invalid() {
        return new ActivationLookup(Collections.<RebelClient>emptyList(), new Date(), false);
    }
    static ActivationLookup valid(List<RebelClient> clients, Date createdAt) {
        return new ActivationLookup(clients, createdAt, true);
    }
}
