package unnamed;

/**
 * A property that could not be resolved.
 */
public class ResolutionException extends Exception {
}
