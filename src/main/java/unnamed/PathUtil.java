package unnamed;

/**
 * File name helpers.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * Turns backslashes into slashes.
     */
    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    /**
     * The name without its extension: "a.xml" gives "a".
     */
    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * The extension without the dot: "a.xml" gives "xml"; "" when there is none.
     */
    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
