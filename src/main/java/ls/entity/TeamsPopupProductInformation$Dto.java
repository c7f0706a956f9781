package ls.entity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.Product;

public class TeamsPopupProductInformation$Dto {
    public final Product product;
    public final int seats;
    public final String tooltip;

    TeamsPopupProductInformation$Dto(@Nonnull Product product, int seats, @Nullable String tooltip) {
        this.product = product;
        this.seats = seats;
        this.tooltip = tooltip;
    }
}
