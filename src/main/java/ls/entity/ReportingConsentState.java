/*
 * Reporting consent as three states, allowing an unset value besides yes and no.
 */
package ls.entity;

public enum ReportingConsentState {
    UNDEFINED, YES, NO
}
