package unnamed;

/**
 * Message exchange result.
 */
public interface Result {
}
