/*
 * Raw singleton comparator that orders products by their name() text, used to sort product lists
 * alphabetically.
 */
package licenseserver.repository;

import java.util.Comparator;

import ls.repository.model.Product;

import org.apache.commons.lang3.ObjectUtils;

final class ProductNameComparator implements Comparator {

    private static final ProductNameComparator INSTANCE = new ProductNameComparator();

    @Override
    public int compare(Object o1, Object o2) {

        // ObjectUtils.compare ranks a null name before any non-null one; arguments that are not
        // Product fail the cast.
        return ObjectUtils.compare(((Product) o1).name(), ((Product) o2).name());
    }

    private ProductNameComparator() { }

    public static Comparator instance() {
        return INSTANCE;
    }
}
