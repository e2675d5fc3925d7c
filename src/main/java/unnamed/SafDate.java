package unnamed;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * A calendar date, as written in SAF-T files (yyyy-MM-dd).
 */
public final class SafDate {
    private LocalDate date;

    /**
     * Constructor.
     *
     * @param year Year
     * @param month Month, zero-based
     * @param day Day of month
     */
    public SafDate(int year, int month, int day) {
        this.date = LocalDate.of(year, month + 1, day);
    }

    /**
     * Copy constructor.
     */
    public SafDate(SafDate other) {
        this.date = other.date;
    }

    /**
     * Reads a date in the form yyyy-MM-dd.
     *
     * @throws DateParseException when the text is not such a date
     */
    public SafDate(String text) throws DateParseException {
        try {
            this.date = LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw new DateParseException("Data inválida: " + text);
        }
    }

    /**
     * Adds months to this date.
     *
     * @return this date
     */
    public SafDate addMonths(int months) {
        this.date = this.date.plusMonths(months);
        return this;
    }

    /**
     * Adds days to this date.
     *
     * @return this date
     */
    public SafDate addDays(int days) {
        this.date = this.date.plusDays(days);
        return this;
    }

    /**
     * Gets the year.
     */
    public int getYear() {
        return this.date.getYear();
    }

    /**
     * True when this date is the other one or later.
     */
    public boolean isOnOrAfter(SafDate other) {
        return !this.date.isBefore(other.date);
    }

    /**
     * True when this date is the other one or earlier.
     */
    public boolean isOnOrBefore(SafDate other) {
        return !this.date.isAfter(other.date);
    }

    /**
     * True when this date lies between start and end, both included. A null bound leaves that
     * side open.
     */
    public boolean isBetween(SafDate start, SafDate end) {
        return (start == null || isOnOrAfter(start)) && (end == null || isOnOrBefore(end));
    }

    /**
     * The date as yyyy-MM-dd.
     */
    @Override
    public String toString() {
        return this.date.toString();
    }
}
