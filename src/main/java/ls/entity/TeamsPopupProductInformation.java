/*
 * Builds per-product seat counts for a team popup from the license repository. getProductSeatsDtos
 * reads the active RebelSuite seat count once, gathers a product and seat pair for each licensed
 * product, and turns each pair into a Dto. Products the RebelSuite pool supports get the suite
 * seats added and an explanatory tooltip. The repository is queried on every call, so results
 * reflect the current seats.
 */
package ls.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import licenseserver.repository.LicenseRepository;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Service
public class TeamsPopupProductInformation {

    private final LicenseRepository licenseRepository;

    public TeamsPopupProductInformation(LicenseRepository licenseRepository) {
        this.licenseRepository = licenseRepository;
    }

    @Nonnull
    public List<Dto> getProductSeatsDtos() {
        List<Dto> dtos = new ArrayList<>();
        int rebelSuiteSeatsForDevice = licenseRepository.countActiveSeats(SeatPoolType.RebelSuite);
        for (Pair<Product, Integer> productSeats : getProductSeatPairs()) {
            Dto dto = createAddTeamDto(
                productSeats.getKey(),
                productSeats.getValue(),
                rebelSuiteSeatsForDevice
            );
            dtos.add(dto);
        }
        return dtos;
    }

    @Nonnull
    private Dto createAddTeamDto(Product product, int productSeats, int rebelSuiteSeats) {
        // Example: 3 standalone seats and 2 suite seats give seats 5 and the tooltip "3 <product>
        // seats<br/>2 <suite> seats", with the plural s dropped for a count of 1.
        if (SeatPoolType.RebelSuite.supports(product)) {
            return new Dto(product, productSeats + rebelSuiteSeats, createTooltipFor(product, productSeats, rebelSuiteSeats));
        } else {
            return new Dto(product, productSeats, null);
        }
    }

    @Nullable
    private String createTooltipFor(Product product, int productSeats, int rebelSuiteSeats) {
        // No tooltip when there are no suite seats, since the total then equals the standalone
        // count.
        if (rebelSuiteSeats == 0) {
            return null;
        }
        return String.format(
            "%d %s seat%s<br/>%d %s seat%s",
            productSeats, product.getProductName(), productSeats == 1 ? "" : "s",
            rebelSuiteSeats, SeatPoolType.RebelSuite.getDescription(), rebelSuiteSeats == 1 ? "" : "s"
        );
    }

    private List<Pair<Product, Integer>> getProductSeatPairs() {
        List<Pair<Product, Integer>> productSeatPairs = new ArrayList<>();
        for (Product product : licenseRepository.findProductsWithLicenses()) {
            SeatPoolType standalonePool = SeatPoolType.getStandalonePool(product);
            int activeSeats = licenseRepository.countActiveSeats(standalonePool);
            // JRebelForAndroid is listed only when it has active standalone seats; other products
            // appear even with zero.
            if (product == Product.JRebelForAndroid && activeSeats <= 0) {
                continue;
            }
            productSeatPairs.add(Pair.of(product, activeSeats));
        }
        // With no qualifying products, JRebel and XRebel are added with zero seats, so the
        // returned list is never empty.
        if (productSeatPairs.isEmpty()) {
            productSeatPairs.add(Pair.of(Product.JRebel, 0));
            productSeatPairs.add(Pair.of(Product.XRebel, 0));
        }
        return productSeatPairs;
    }

    public static class Dto {
        public final Product product;
        public final int seats;
        public final String tooltip;

        Dto(@Nonnull Product product, int seats, @Nullable String tooltip) {
            this.product = product;
            this.seats = seats;
            this.tooltip = tooltip;
        }
    }
}
