package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * An amount of money written in the Portuguese way: "1.234,50", followed by the currency when
 * there is one.
 */
public final class Amount {
    private final String currency;
    private Decimal value;

    /**
     * An amount in the given currency.
     *
     * @param currency The text written after the amount; "" for none
     */
    public Amount(String currency) {
        this.currency = currency;
    }

    /**
     * Sets the amount.
     *
     * @param value The amount
     */
    public void setValue(Decimal value) {
        this.value = value;
    }

    /**
     * The amount with dots between thousands and two decimals after a comma, such as "1.234,50",
     * then a space and the currency when it is not empty.
     */
    public String format() {
        // Set by hand: the JDK's pt-PT locale groups thousands with a space.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        String text = new DecimalFormat("#,##0.00", symbols).format(this.value.getValue());
        if (StringUtil.isEmpty(this.currency)) {
            return text;
        }
        return text + " " + this.currency;
    }
}
