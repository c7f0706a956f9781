/*
 * Mutable record of one seat in a migration: its email, last-seen timestamp and version, plus the
 * migration outcome. migrationSuccess is a boxed Boolean, so it can be null as well as true or
 * false.
 */
package ls.entity;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class LmMigrationSeatInfoDto {
    public String email;
    public long lastSeen;
    public String version;

    public Boolean migrationSuccess;
    public String migrationError;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("email", email)
                .append("lastSeen", lastSeen)
                .append("version", version)
                .append("migrationSuccess", migrationSuccess)
                .append("migrationError", migrationError)
                .toString();
    }
}
