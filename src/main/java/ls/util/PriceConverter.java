/*
 * Converts amounts between a USD value and one other price currency using a fixed rate of 1.11.
 */
package ls.util;

import ls.entity.JRebelPrice;

public abstract class PriceConverter {

    private static final double EXCHANGE_RATE = 1.11;

    /**
     * Divides by the fixed rate, so 111.0 becomes 100.0.
     */
    public static double toUsd(double cad) {
        return cad / EXCHANGE_RATE;
    }

    public static double fromUsd(double usd) {
        return usd * EXCHANGE_RATE;
    }

    /**
     * The USD price returns the amount unchanged; any other value, null included, is multiplied by
     * 1.11, so 100.0 becomes 111.0.
     */
    public static double convertForPrice(JRebelPrice price, double usd) {
        if (price == JRebelPrice.USD) {
            return usd;
        } else {
            return fromUsd(usd);
        }
    }

}
