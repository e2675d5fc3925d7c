package unnamed;

/**
 * A record with its value.
 */
public class BaseRecord {
    private final String value;
    private final String record;

    /**
     * Constructor.
     */
    public BaseRecord(String value, String record) {
        this.value = value;
        this.record = record;
    }
}
