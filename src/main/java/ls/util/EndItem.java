/*
 * End-of-version marker whose rank 3 sorts above words and snapshots.
 */
package ls.util;

final class EndItem extends VersionItem {
    @Override
    protected int rank() {
        return 3;
    }
}
