/*
 * Singleton strategy that yields a license's account id, so the shared id-collecting code in the
 * license repository can gather account ids.
 */
package licenseserver.repository;

import ls.repository.model.License;

final class AccountIdExtractor implements LicenseStringExtractor {

    private static final AccountIdExtractor INSTANCE = new AccountIdExtractor();

    @Override
    public String extractValue(License license) {

        return license.getAccountId();
    }

    private AccountIdExtractor() { }

    public static LicenseStringExtractor instance() {
        return INSTANCE;
    }
}
