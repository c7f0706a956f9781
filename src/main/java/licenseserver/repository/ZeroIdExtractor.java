/*
 * Singleton strategy that returns a license's zero id; the id-collecting code calls it once per
 * active license and drops null results.
 */
package licenseserver.repository;

import ls.repository.model.License;

final class ZeroIdExtractor implements LicenseStringExtractor {

    private static final ZeroIdExtractor INSTANCE = new ZeroIdExtractor();

    @Override
    public String extractValue(License license) {

        return license.getZeroId();
    }

    private ZeroIdExtractor() { }

    public static LicenseStringExtractor instance() {
        return INSTANCE;
    }
}
