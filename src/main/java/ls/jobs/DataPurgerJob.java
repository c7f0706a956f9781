package ls.jobs;

import com.avaje.ebean.EbeanServer;

import java.util.Date;

import ls.util.DateFormats;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Deletes expired leases once they are older than the longest period any query looks back on
 * (LeaseRepository counts distinct users over the leases of the last 30 days).
 */
@Component
public class DataPurgerJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DataPurgerJob.class);

    private static final int LEASE_RETENTION_DAYS = 30;

    private final EbeanServer db;

    public DataPurgerJob(EbeanServer db) {
        this.db = db;
    }

    @Override
    public void run() {
        log.debug("Running DataPurgerJob");
        StopWatch w = StopWatches.start();

        int leases = purgeExpiredLeases();

        log.info("DataPurgerJob completed in {} ms; deleted {} old expired leases.", StopWatches.stop(w), leases);
    }

    private int purgeExpiredLeases() {
        Date before = DateUtils.addDays(DateFormats.today(), -LEASE_RETENTION_DAYS);
        return db.createSqlUpdate("DELETE FROM lease WHERE expired AND COALESCE(updated_at, created_at) < :before")
                .setParameter("before", before)
                .execute();
    }
}
