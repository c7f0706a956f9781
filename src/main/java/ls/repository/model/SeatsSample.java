package ls.repository.model;

import javax.persistence.Entity;

/**
 * Number of seats in use per token and interval. The rows are written with SQL only; the entity serves for counting.
 */
@Entity
public class SeatsSample extends BaseEntity {
}
