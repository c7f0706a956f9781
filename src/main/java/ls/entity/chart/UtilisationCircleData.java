/*
 * Builds the display values for one seat pool's usage circle. The constructor reads active users
 * and active seats from the two repositories once, then derives SVG sizes, a style class, an arc
 * path, a "used/total" text and the free-seat count, all kept as strings. The is…Style methods
 * compare the stored style, and the buy-product getters look up static per-pool text and links.
 */
package ls.entity.chart;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import licenseserver.repository.SeatReservationRepository;
import ls.repository.model.SeatPoolType;
import licenseserver.repository.LicenseRepository;

/**
 * This class is used for displaying utilisation circles in UI
 */
public class UtilisationCircleData {

    private static final int CHART_HALF_SIZE = 50;
    private static final int CHART_STROKE_WITDTH = 4;
    /**
     * A pool counts as low usage while its used seats stay below 75% of its total.
     */
    private static final double LOW_USAGE_THRESHOLD = .75;
    public static final String ZERO_TOTAL_STYLE = "zero-total";
    public static final String EMPTY_STYLE = "empty";
    public static final String FULL_STYLE = "full";
    public static final String LOW_USAGE_STYLE = "low-usage";

    /**
     * EnumMap.get gives null for any pool type not put here, so both buy-product getters can
     * return null.
     */
    private static final Map<SeatPoolType, String> buyProductText = new EnumMap<>(SeatPoolType.class);
    private static final Map<SeatPoolType, String> buyProductLink = new EnumMap<>(SeatPoolType.class);
    static {
        buyProductText.put(SeatPoolType.JRebel, "Reload code changes instantly");
        buyProductLink.put(SeatPoolType.JRebel, "https://vendor.example/software/jrebel/");
        buyProductText.put(SeatPoolType.XRebel, "Real time insights, faster apps");
        buyProductLink.put(SeatPoolType.XRebel, "https://vendor.example/software/xrebel/");
        buyProductText.put(SeatPoolType.RebelSuite, "Combination of development tools");
    }

    public final String strokeWidth;
    public final String width;
    public final String height;
    public final String halfSize;
    public final String radius;
    public final String style;
    public final String svgArcDescription;
    public final String ratioText;
    public final String available;
    public final SeatPoolType poolType;

    public UtilisationCircleData(SeatPoolType poolType, LicenseRepository licenseRepository, SeatReservationRepository seatReservationRepository) {
        this.poolType = poolType;
        int users = seatReservationRepository.countActiveUsers(this.poolType);
        int seats = licenseRepository.countActiveSeats(this.poolType);
        this.halfSize = String.valueOf(CHART_HALF_SIZE);
        this.strokeWidth = String.valueOf(CHART_STROKE_WITDTH);
        this.width = String.valueOf(CHART_HALF_SIZE * 2);
        this.height = String.valueOf(CHART_HALF_SIZE * 2);
        // Radius is 50 - 4/2 = 48, so the 4-unit stroke centred on the circle ends exactly at the
        // edge of the 100x100 box.
        this.radius = String.valueOf(CHART_HALF_SIZE - (CHART_STROKE_WITDTH / 2));
        this.style = calculateStyle(users, seats);
        this.svgArcDescription = createArcDescription(CHART_HALF_SIZE, CHART_HALF_SIZE - (CHART_STROKE_WITDTH / 2), users, seats);
        this.ratioText = users + "/" + seats;
        // Clamped at zero: 12 users on 10 seats gives ratioText "12/10" but available "0".
        this.available =  String.valueOf(Math.max(seats - users, 0));
    }

    /**
     * Checks run in order, so a zero total wins over zero used. With total 10: used 0 gives empty,
     * 12 gives full, 3 gives low-usage (3 < 7.5), and 8 gives the empty string, meaning no extra
     * style.
     */
    private static String calculateStyle(int used, int total) {
        if (total == 0) {
            return ZERO_TOTAL_STYLE;
        } else if (used == 0) {
            return EMPTY_STYLE;
        } else if (total > 0 && used >= total) {
            return FULL_STYLE;
        } else if (used < (total * LOW_USAGE_THRESHOLD)) {
            return LOW_USAGE_STYLE;
        } else {
            return "";
        }
    }

    public boolean isLowUsageStyle() {
        return LOW_USAGE_STYLE.equals(style);
    }

    public boolean isEmptyUsageStyle() {
        return EMPTY_STYLE.equals(style);
    }

    public boolean isFullUsageStyle() {
        return FULL_STYLE.equals(style);
    }

    public boolean isZeroTotalStyle() {
        return ZERO_TOTAL_STYLE.equals(style);
    }

    public String getBuyProductText() {
        return buyProductText.get(poolType);
    }

    public String getBuyProductLink() {
        return buyProductLink.get(poolType);
    }

    /**
     * Returns an SVG path that moves to the top of the circle, then draws an arc clockwise (sweep
     * flag 1) whose large-arc flag becomes 1 once the angle passes half a turn. Math.max keeps a
     * zero total from dividing by zero and yields portion 0. For center 50, radius 48, used 1,
     * total 4: portion 0.25, angle π/2, start (50, 2), end (98, 50), flag 0.
     */
    private static String createArcDescription(int center, int radius, int used, int total) {
        final double portion = used / (double) Math.max(1, total);
        final double start = -Math.PI / 2;
        final double angle = Math.PI * 2 * portion;
        final double stop = start + angle;
        final double startX = center + radius * Math.cos(start);
        final double startY = center + radius * Math.sin(start);
        final double endX = center + radius * Math.cos(stop);
        final double endY = center + radius * Math.sin(stop);
        // Locale.US keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.US, "M %f %f A %d %d 0 %d 1 %f %f", startX, startY, radius, radius, angle > Math.PI ? 1 : 0, endX, endY);
    }

}
