package ls.repository.model;

import javax.annotation.Nullable;

/**
 * The products a license server hands out seats for. Stored by name.
 */
public enum Product {
    JRebel("JRebel", "jrebel", "JRebel", true),
    XRebel("XRebel", "xrebel", "XRebel", false),
    JRebelForAndroid("JRebel for Android", "jrebel-for-android", "JRebel-Android", true);

    private final String productName;
    private final String urlName;
    private final String mixpanelName;
    private final boolean timeSaved;

    Product(String productName, String urlName, String mixpanelName, boolean timeSaved) {
        this.productName = productName;
        this.urlName = urlName;
        this.mixpanelName = mixpanelName;
        this.timeSaved = timeSaved;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * @return the name used in URLs and file names.
     */
    public String getUrlName() {
        return urlName;
    }

    /**
     * @return the name used in usage reports.
     */
    public String getMixpanelName() {
        return mixpanelName;
    }

    /**
     * @return whether the product reports redeploys, from which the time saved is computed.
     */
    public boolean supportsTimeSaved() {
        return timeSaved;
    }

    @Nullable
    public static Product parse(@Nullable String name) {
        for (Product product : values()) {
            if (product.name().equalsIgnoreCase(name)) {
                return product;
            }
        }
        return null;
    }

    @Nullable
    public static Product getProductForUrlName(String urlName) {
        for (Product product : values()) {
            if (product.urlName.equals(urlName)) {
                return product;
            }
        }
        return null;
    }
}
