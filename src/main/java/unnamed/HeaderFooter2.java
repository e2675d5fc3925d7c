package unnamed;

/**
 * A text written on a report page.
 */
public class HeaderFooter2 {
    /** The text. */
    public String text;

    /**
     * Constructor.
     */
    public HeaderFooter2(String text) {
        this.text = text;
    }
}
