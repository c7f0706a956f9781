/*
 * Raw Comparator that orders seat reservations by the product of each seat's client, through one
 * shared stateless instance. Seats with the same product compare as equal.
 */
package ls.service;

import java.util.Comparator;

import ls.repository.model.SeatReservation;

final class SeatReservationProductComparator implements Comparator {
    private static final SeatReservationProductComparator INSTANCE = new SeatReservationProductComparator();

    private SeatReservationProductComparator() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object arg0, Object arg1) {
        SeatReservation left = (SeatReservation)arg0;
        SeatReservation right = (SeatReservation)arg1;

        // The product is an enum, since its name() is used elsewhere, so this orders seats by enum
        // declaration order, not alphabetically.
        return left.getRebelClient().getProduct().compareTo(right.getRebelClient().getProduct());
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }
}
