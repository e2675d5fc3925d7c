package unnamed;

/**
 * A pooled resource that holds a database connection.
 */
public interface PooledResource {
    /**
     * The connection held.
     */
    DbConnection getConnection();
}
