/*
 * Mutable view of one user and their leases, with helpers that summarize the lease list for
 * display: last activity, latest offline end, newest timestamp and formatted time saved. The
 * helpers scan leases on every call instead of caching, so their results follow the list's current
 * contents. getLastActive and getFirstLease depend on getLastActiveLease, which needs at least one
 * lease; hasLease reports whether that holds.
 */
package ls.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ls.repository.model.Product;
import ls.util.DateFormats;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class RebelUserDto {
    public long id;
    public String ip;
    public String email;
    public String name;
    public long timeSaved;
    public boolean isBlocked;
    public boolean usingRebelSuite;
    public Boolean canBeManaged;
    /**
     * The reference is final but the contents are not; the list starts empty and nothing in this
     * class adds to it.
     */
    public final List<LeaseInfo> leases = new ArrayList<LeaseInfo>();

    public String getLastActive() {
        //determine if we have an active lease
        final LeaseInfo lastActiveLease = getLastActiveLease();
        // An unexpired chosen lease means the user is active right now; otherwise its last-active
        // date is formatted, with "inactive" used when formatting yields null.
        if (!lastActiveLease.isExpired) {
            return "now";
        }
        else {
            return StringUtils.defaultString(DateFormats.formatLongDate(lastActiveLease.lastActiveAt), "inactive");
        }
    }

    @Nonnull
    public LeaseInfo getLastActiveLease() {
        LeaseInfo lastActiveLease = null;
        for (LeaseInfo lease : this.leases) {
            // Replaces the current pick when none is held yet, when the pick has no date, or when
            // this lease is dated later. Example: dates [null, Jan 5, Jan 3] pick Jan 5; if every
            // date is null, the last lease wins.
            if (lastActiveLease == null || lastActiveLease.lastActiveAt == null || (lease.lastActiveAt != null && lastActiveLease.lastActiveAt.before(lease.lastActiveAt))) {
                lastActiveLease = lease;
            }
        }
        assert lastActiveLease != null;
        return lastActiveLease;
    }

    /**
     * Returns the most recently active lease, not the first one by list order.
     */
    public LeaseInfo getFirstLease() {
        return getLastActiveLease();
    }

    public String getLastOfflineEnds() {
        Date offlineEndDate = null;
        for (LeaseInfo lease : leases) {
            // Expired offline leases count here too, unlike in hasOfflineLease; the result is an
            // empty string when no lease is offline.
            if (lease.isOffline) {
                if (offlineEndDate == null || offlineEndDate.before(lease.expireTime)) {
                    offlineEndDate = lease.expireTime;
                }
            }
        }
        return offlineEndDate == null ? "" : DateFormats.formatLongDate(offlineEndDate);
    }

    public long getLastTimestamp() {
        // Takes the newest of all lastActiveAt and expireTime values in epoch milliseconds,
        // staying 0 when the list is empty or no lease has either date.
        long maxTS = 0L;
        for (LeaseInfo lease : leases) {
            if (lease.lastActiveAt != null && lease.lastActiveAt.getTime() > maxTS)
                maxTS = lease.lastActiveAt.getTime();
            if (lease.expireTime != null && lease.expireTime.getTime() > maxTS)
                maxTS = lease.expireTime.getTime();
        }
        return maxTS;
    }

    public boolean hasOfflineLease() {
        for (LeaseInfo lease : leases) {
            if (lease.isOfflineForCharts()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLease() {
        return !leases.isEmpty();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("ip", ip)
                .append("email", email)
                .append("name", name)
                .append("isBlocked", isBlocked)
                .append("usingRebelSuite", usingRebelSuite)
                .append("leases", leases)
                .toString();
    }

    public String getMailForCharts() {
        // Commons abbreviate shortens the email to at most 40 characters, counting the trailing
        // ellipsis.
        return StringUtils.abbreviate(email, 40);
    }
    
    public long getTimeSaved() {
    	return timeSaved;
    }

    public String getFormattedTimeSaved() {
        // Blank when no lease's product supports time saved, which includes a user with no leases
        // at all.
        if (hasOnlyProductsWithoutTimeSaved()) {
            return "";
        }
        return formatTimeSaved(timeSaved);
    }

    private boolean hasOnlyProductsWithoutTimeSaved() {
        for (LeaseInfo lease : leases) {
            if (lease.product.supportsTimeSaved()) {
                return false;
            }
        }
        return true;
    }

    /**
     * timeSaved is in seconds, and non-positive values give "0m". Whole days and then hours are
     * peeled off, and the remaining minutes are floored and always shown. Example: 90061 s is
     * 90061000 ms; 1 day leaves 3661000, 1 hour leaves 61000, giving "1d 1h 1m".
     */
    private static String formatTimeSaved(long timeSaved) {
        if (timeSaved <= 0) {
            return "0m";
        }
        long millis = TimeUnit.SECONDS.toMillis(timeSaved);
        StringBuilder durationBuilder = new StringBuilder();
        final long millisInDay = 1000 * 60 * 60 * 24;
        long days = millis / millisInDay;
        if (days > 0) {
            millis -= days * millisInDay;
            durationBuilder.append(" ").append(days).append("d");
        }
        final int millisInHour = 1000 * 60 * 60;
        int hours = (int) (millis / millisInHour);
        if (hours > 0) {
            millis -= (hours * millisInHour);
            durationBuilder.append(" ").append(hours).append("h");
        }
        long minutes = 1000 * 60;
        // Leftover seconds never round up, so 59 seconds left over shows as 0m.
        long roundedMinutes = Math.round(Math.floor((double) millis / minutes));
        durationBuilder.append(" ").append(roundedMinutes).append("m");

        String formatted = durationBuilder.toString();
        return formatted.trim();
    }

    public static class LeaseInfo {
        public Long groupId;
        public String group;
        public Product product;
        public boolean isExpired;
        public Date lastActiveAt;
        public boolean isOffline;
        public Date expireTime;

        /**
         * An offline lease counts only while it has not expired.
         */
        public boolean isOfflineForCharts() {
            return isOffline && !isExpired;
        }

        public String getGroupForCharts() {
            return StringUtils.abbreviate(group, 40);
        }

        public String getOfflineUntil() {
            return DateFormats.formatLongDate(expireTime);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("group", group)
                    .append("product", product)
                    .append("isExpired", isExpired)
                    .append("lastActiveAt", lastActiveAt)
                    .append("isOffline", isOffline)
                    .append("expireTime", expireTime)
                    .toString();
        }
    }
}
