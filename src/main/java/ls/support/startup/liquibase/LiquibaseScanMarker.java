package ls.support.startup.liquibase;

/**
 * Marker class whose package is added to Liquibase's service locator scan,
 * so that the Liquibase replacement classes in this package, such as the logger, are picked up.
 */
public class LiquibaseScanMarker {
}
