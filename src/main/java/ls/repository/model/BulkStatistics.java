package ls.repository.model;

import javax.persistence.Entity;

/**
 * Redeploys per rebel client, token and day. The rows are written with SQL only; the entity serves for counting.
 */
@Entity
public class BulkStatistics extends BaseEntity {
}
