package unnamed;

import java.math.BigDecimal;

/**
 * A decimal number as the window receives it: "1234,50" (comma decimals) or a plain integer.
 */
public final class Decimal {
    private final BigDecimal value;

    /**
     * Reads a number written with a comma as the decimal separator, such as "1234,50", or a plain
     * integer such as "2".
     *
     * @param text The number
     */
    public Decimal(String text) {
        this.value = new BigDecimal(text.replace(',', '.'));
    }

    /**
     * A whole number.
     *
     * @param value The number
     */
    public Decimal(long value) {
        this.value = BigDecimal.valueOf(value);
    }

    /**
     * The number itself, for {@link Amount}.
     */
    BigDecimal getValue() {
        return this.value;
    }

    /**
     * The number with a dot as the decimal separator and no grouping: "1234.50", "2".
     */
    @Override
    public String toString() {
        return this.value.toPlainString();
    }

    /**
     * The number as the user reads it, with a comma as the decimal separator and no grouping:
     * "1234,50", "2".
     */
    public String toDisplayString() {
        return this.value.toPlainString().replace('.', ',');
    }
}
