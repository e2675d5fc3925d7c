package unnamed;

/**
 * An error with its id, description and level.
 */
public class BaseError {
    private final String id;
    private final String description;
    private final int level;

    /**
     * Constructor.
     */
    public BaseError(String id, String description, int level) {
        this.id = id;
        this.description = description;
        this.level = level;
    }
}
