/*
 * Maps URL path segments to user-list views, each with a reporting label and an offline-visibility
 * flag; fromUrlPart resolves a segment through a lookup table built once when the class loads.
 */
package ls.entity;

import java.util.HashMap;
import java.util.Map;

public enum UserView {
    SEATS_ALL("seats-all", "users-with-seats", true),
    SEATS_ONLINE("seats-online", "online-users", false),
    SEATS_OFFLINE("seats-offline", "offline-users", true),
    ALL("all", "all-users", false),
    ;

    public final String urlPart;
    private final String reportingValue;
    public final boolean showOffline;
    /**
     * Filled from values() in the static block, which Java runs only after every constant exists.
     */
    private static final Map<String, UserView> urlPartMap = new HashMap<>();

    UserView(String urlPart, String reportingValue, boolean showOffline) {
        this.urlPart = urlPart;
        this.reportingValue = reportingValue;
        this.showOffline = showOffline;
    }

    static {
        for (UserView view : values()) {
            urlPartMap.put(view.urlPart, view);
        }
    }

    /**
     * Matching is exact and case-sensitive: "seats-online" gives SEATS_ONLINE, null gives
     * SEATS_ALL, and "Seats-Online" throws IllegalArgumentException.
     */
    public static UserView fromUrlPart(String urlPart) {
        if (urlPart == null) {
            return SEATS_ALL;
        }
        if (urlPartMap.containsKey(urlPart)) {
            return urlPartMap.get(urlPart);
        } else throw new IllegalArgumentException("Users view not found: " + urlPart);
    }

    public String getReportingValue() {
        return reportingValue;
    }
}
