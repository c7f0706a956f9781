/*
 * Outcome of a seat reservation attempt: success or one of four refusal reasons.
 */
package ls.entity;

public enum SeatReservationResult {
    SUCCESS,
    SEAT_TAKEN_LESS_THAN_HOUR_AGO,
    OFFLINE_SEAT_ON_ANOTHER_DEVICE,
    NO_FREE_SEATS,
    NO_FREE_TOKEN_SEATS
}
