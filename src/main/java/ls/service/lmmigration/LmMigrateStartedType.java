package ls.service.lmmigration;

/**
 * Which seat holders a migration report lists: those whose client has reported its migration result, or those
 * whose client has not reported yet.
 */
public enum LmMigrateStartedType {
    STARTED,
    NOT_STARTED
}
