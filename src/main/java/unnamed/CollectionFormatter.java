package unnamed;

/**
 * Formats the name of a collection for descriptions.
 */
public final class CollectionFormatter {
    /**
     * The name in brackets: "lines" gives "[lines]".
     */
    public static String format(String name) {
        return "[" + name + "]";
    }
}
