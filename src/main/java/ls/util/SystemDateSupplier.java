/*
 * Singleton Supplier that returns a new Date for the current system time on each call; DateFormats
 * uses it as its default clock.
 */
package ls.util;

import com.google.common.base.Supplier;

import java.util.Date;

final class SystemDateSupplier implements Supplier {

    private static final SystemDateSupplier INSTANCE = new SystemDateSupplier();

    private SystemDateSupplier() {}

    @Override
    public Object get() {
        return new Date();
    }

    public static Supplier getInstance() {
        return INSTANCE;
    }
}
