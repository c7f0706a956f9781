/*
 * Ebean per-row callback that expires each Lease through the job's leaseRepository and counts it
 * in a shared AtomicInteger, which LeaseExpiratorJob reads once findEach returns.
 */
package ls.jobs;

import com.avaje.ebean.QueryEachConsumer;

import java.util.concurrent.atomic.AtomicInteger;

import ls.repository.model.Lease;

final class LeaseExpirationConsumer implements QueryEachConsumer {

    private final LeaseExpiratorJob job;

    private final AtomicInteger counter;

    private LeaseExpirationConsumer(LeaseExpiratorJob job, AtomicInteger counter) {
        this.job = job;
        this.counter = counter;
    }

    @Override
    public void accept(Object bean) {
        // The cast relies on the query being built on Lease.class. The counter rises only after
        // expireLease returns, so a lease whose expiry throws is not counted.
        job.leaseRepository.expireLease((Lease) bean);
        counter.incrementAndGet();
    }

    static public QueryEachConsumer create(LeaseExpiratorJob job, AtomicInteger counter) {
        return new LeaseExpirationConsumer(job, counter);
    }
}
