/*
 * Strategy that reads one string field from a license; a null result means nothing to collect.
 */
package licenseserver.repository;

import ls.repository.model.License;

interface LicenseStringExtractor {

    String extractValue(License license);
}
