/*
 * Adapts ClsStatisticsService.getSeatUsage to the untyped Transformer interface. Each input must
 * be a SeatPoolType, or the cast throws ClassCastException.
 */
package ls.service;

import ls.repository.model.SeatPoolType;
import ls.util.Transformer;

final class SeatUsageFunction implements Transformer {
    private final ClsStatisticsService service;

    private SeatUsageFunction(ClsStatisticsService service) {
        this.service = service;
    }

    @Override
    public Object apply(Object input) {
        return service.getSeatUsage((SeatPoolType) input);
    }

    public static Transformer create(ClsStatisticsService service) {
        return new SeatUsageFunction(service);
    }
}
