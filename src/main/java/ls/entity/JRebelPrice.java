/*
 * Currency choices for a price, each paired with its display symbol character.
 */
package ls.entity;

public enum JRebelPrice {
    USD('$'), EUR('€');

    private final char currencySign;

    JRebelPrice(char currencySign) {
        this.currencySign = currencySign;
    }

    public char currencySign() {
        return currencySign;
    }
}
