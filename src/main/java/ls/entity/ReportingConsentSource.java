/*
 * Where a reporting-consent change came from, each constant carrying a fixed lowercase hyphenated
 * string label.
 */
package ls.entity;

public enum ReportingConsentSource {
    INITIAL_CONSENT("initial-consent"),
    CONFIG_CHANGE("config-change");

    private final String mixpanelValue;

    ReportingConsentSource(String mixpanelValue) {
        this.mixpanelValue = mixpanelValue;
    }

    public String getMixpanelValue() {
        return mixpanelValue;
    }
}
