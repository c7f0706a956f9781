/*
 * Maps each named field in the report PDF to the request parameter that supplies its value, so the
 * two naming schemes can differ.
 */
package ls.util;

enum ReportField {
    COMPANY_NAME("Customized for developers at \"Company Name\"", ""),
    DEVELOPERS_NUMBER("Devs", "devCount"),
    REDEPLOY_MINUTES("Minutes", "redeployTimeInMin"),
    REDEPLOY_TIMES_PER_HOUR("RedeployTimes", "redeploysPerHour"),
    ANNUAL_DEVELOPER_SALARY("USD", "annualDevSalary"),
    JREBEL_PRICE("$", "jrebelPrice"),
    NUMBER_OF_EXTRA_DEVELOPERS_WITHOUT_JREBEL("ExtraDevs", "extraDeveloperNeeded"),
    COST_OF_EXTRA_DEVELOPERS_WITHOUT_JREBEL("CostPerYear", "extraDeveloperTotalCost"),
    NUMBER_OF_DEVELOPERS_WITHOUT_JREBEL("NumofDevs", "numberOfTotalDevsNeeded"),
    JREBEL_TEAM_PRICE("TeaCost", "JRebelTeamCost"),
    EFFICIENCY("Efficiency", "extraDeveloperNeededPercent"),
    SAVED_PER_YEAR("USDSavedPerYear", "moneySavedPerYear"),
    JREBEL_INVESTEMENT_PAY_OFF_DAYS("PayOff", "paysItselfInDays");

    final String pdfName;
    final String paramName;

    ReportField(String pdfName, String paramName) {
        this.pdfName = pdfName;
        this.paramName = paramName;
    }

    /**
     * Scans all constants in order and returns null when none has that PDF name, so callers must
     * handle unknown fields; matching is exact and case-sensitive.
     */
    static ReportField fromPdfName(String pdfName) {
        for (ReportField value : ReportField.values()) {
            if(value.pdfName.equals(pdfName)) {
                return value;
            }
        }
        return null;
    }
}
