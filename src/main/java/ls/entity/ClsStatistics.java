/*
 * Immutable snapshot of server statistics: an identifier, organization and version strings,
 * time-saved and count totals, plus per-license-type seat usage and lists of account and order
 * ids. Every value is set once in the constructor and only read back through getters. The three
 * lists are stored and returned as the same references passed in, so whoever built them can still
 * change what readers see.
 */
package ls.entity;

import java.util.List;
import java.util.UUID;

public class ClsStatistics {
    private final UUID guid;
    private final String organization;
    private final String version;
    private final double timeSaved;
    private final long redeployCount;
    private final long teamCount;
    private final List<SeatUsage> usage;
    private final List<String> accountIds;
    private final List<String> orderIds;

    public ClsStatistics(UUID guid,
                         String organization,
                         String version,
                         double timeSaved,
                         long redeployCount,
                         long teamCount,
                         List<SeatUsage> usage,
                         List<String> accountIds,
                         List<String> orderIds) {
        this.guid = guid;
        this.organization = organization;
        this.version = version;
        this.timeSaved = timeSaved;
        this.redeployCount = redeployCount;
        this.teamCount = teamCount;
        this.usage = usage;
        this.accountIds = accountIds;
        this.orderIds = orderIds;
    }

    public UUID getGuid() {
        return guid;
    }

    public String getOrganization() {
        return organization;
    }

    public String getVersion() {
        return version;
    }

    public double getTimeSaved() {
        return timeSaved;
    }

    public long getRedeployCount() {
        return redeployCount;
    }

    public long getTeamCount() {
        return teamCount;
    }

    public List<SeatUsage> getUsage() {
        return usage;
    }

    public List<String> getAccountIds() {
        return accountIds;
    }

    public List<String> getOrderIds() {
        return orderIds;
    }

    /**
     * Per-license-type seat counts. Its constructor takes total before reserved, the reverse of
     * the top-level SeatUsage class in this package, so check the argument order when converting
     * between the two.
     */
    public static class SeatUsage {
        private final String licenseType;
        private final long total;
        private final long reserved;

        public SeatUsage(String licenseType, long total, long reserved) {
            this.licenseType = licenseType;
            this.total = total;
            this.reserved = reserved;
        }

        public String getLicenseType() {
            return licenseType;
        }

        public long getTotal() {
            return total;
        }

        public long getReserved() {
            return reserved;
        }
    }
}
