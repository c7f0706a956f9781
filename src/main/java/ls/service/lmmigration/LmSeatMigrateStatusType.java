package ls.service.lmmigration;

/**
 * Migration state of an active seat, as reported by the client holding it.
 */
public enum LmSeatMigrateStatusType {
    MIGRATE_OK,
    MIGRATE_ERROR,
    MIGRATE_PENDING
}
