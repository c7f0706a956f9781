/*
 * Guava Function that maps a SeatReservation to its rebel user's id, used as the grouping key by
 * SeatService.removeDuplicateSeats. It is a stateless shared singleton.
 */
package ls.service;

import com.google.common.base.Function;

import ls.repository.model.SeatReservation;

final class RebelUserIdFunction implements Function {

    private final static RebelUserIdFunction INSTANCE = new RebelUserIdFunction();

    private RebelUserIdFunction() {
    }

    @Override
    public Object apply(Object o) {
        // The function is raw-typed, so any input that is not a SeatReservation fails here with a
        // ClassCastException.
        SeatReservation reservation = (SeatReservation) o;
        return reservation.getRebelUser().getId();
    }

    public static Function getInstance() {
        return INSTANCE;
    }
}
