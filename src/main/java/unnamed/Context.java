package unnamed;

/**
 * Message exchange context.
 */
public interface Context {
}
