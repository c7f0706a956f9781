package licenseserver.repository;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One day of redeploy statistics reported by an agent: the redeploy count and the duration of one redeploy in seconds.
 */
public final class StatisticsEntry {
    final Date forDate;
    final int duration;
    final int redeploys;

    public StatisticsEntry(Date forDate, int duration, int redeploys) {
        this.forDate = forDate;
        this.duration = duration;
        this.redeploys = redeploys;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("forDate", forDate)
                .append("duration", duration)
                .append("redeploys", redeploys)
                .toString();
    }
}
