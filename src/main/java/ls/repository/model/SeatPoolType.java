package ls.repository.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * The pools licenses put seats into: one standalone pool per product, and the RebelSuite pool whose seats serve
 * JRebel and XRebel. Stored by name in {@code license.seat_pool_type}.
 */
public enum SeatPoolType {
    JRebel("JRebel", "JRebel-Managed", Product.JRebel),
    XRebel("XRebel", "XRebel", Product.XRebel),
    JRebelForAndroid("JRebel for Android", "JRebel-Android", Product.JRebelForAndroid),
    RebelSuite("RebelSuite", "RebelSuite", Product.JRebel, Product.XRebel);

    private final String description;
    private final String mixpanelName;
    private final List<Product> products;

    SeatPoolType(String description, String mixpanelName, Product... products) {
        this.description = description;
        this.mixpanelName = mixpanelName;
        this.products = Collections.unmodifiableList(Arrays.asList(products));
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the name used in usage reports.
     */
    public String getMixpanelName() {
        return mixpanelName;
    }

    public List<Product> getProducts() {
        return products;
    }

    public boolean isStandalone() {
        return products.size() == 1;
    }

    public boolean supports(Product product) {
        return products.contains(product);
    }

    /**
     * @return the seat pool type as the agents' lease protocol names it.
     */
    public String getSeatPoolTypeStringForProtocol() {
        return isStandalone() ? "standalone" : "rebelsuite";
    }

    @Nonnull
    public static List<SeatPoolType> containingPools(Product product) {
        List<SeatPoolType> pools = new ArrayList<>();
        for (SeatPoolType pool : values()) {
            if (pool.supports(product)) {
                pools.add(pool);
            }
        }
        return pools;
    }

    @Nonnull
    public static SeatPoolType getStandalonePool(Product product) {
        for (SeatPoolType pool : values()) {
            if (pool.isStandalone() && pool.supports(product)) {
                return pool;
            }
        }
        throw new IllegalArgumentException("No standalone seat pool for " + product);
    }

    /**
     * @param productName the product attribute of a license file; licenses without one are JRebel licenses
     */
    @Nonnull
    public static SeatPoolType getSeatPoolTypeForLicenseName(String productName) {
        if (StringUtils.isBlank(productName)) {
            return JRebel;
        }
        // license files name the products with spaces, e.g. "JRebel for Android"
        String name = StringUtils.deleteWhitespace(productName);
        for (SeatPoolType pool : values()) {
            if (pool.name().equalsIgnoreCase(name)) {
                return pool;
            }
        }
        throw new IllegalArgumentException("Unknown license product " + productName);
    }
}
