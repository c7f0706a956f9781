/*
 * Version item for a "SNAPSHOT" part; rank 2 sorts it above words only.
 */
package ls.util;

final class SnapshotItem extends VersionItem {
    @Override
    protected int rank() {
        return 2;
    }
}
