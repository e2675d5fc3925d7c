package unnamed;

import java.sql.SQLException;

/**
 * Manages database connections.
 */
public final class ConnectionManager {
	/**
	 * Timeout values for acquireConnection. DEFAULT_TIMEOUT is the one used by getConnection and
	 * getConnectionNamed.
	 */
	public static final int SHORT_TIMEOUT = 30000;
	public static final int DEFAULT_TIMEOUT = 60000;
	public static final int LONG_TIMEOUT = 300000;
	
	/**
	 * Set by the four-argument constructor for its own instance; openConnection reads them.
	 */
	private String dataSourceName;
	private String password;
	private String userName;
	private String driverClass;
	
	/**
	 * acquireConnection sets connection and resource together. Release clears only connection;
	 * resource keeps its last value.
	 */
	public DbConnection connection = null;
	public PooledResource resource = null;
	public String resourceName = null;

	/**
	 * Constructor.
	 */
	public ConnectionManager() {
		this.resourceName = null;
	}

	/**
	 * Constructor.
	 * 
	 * @param resourceName
	 *            Resource name
	 */
	private ConnectionManager(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Constructor.
	 * 
	 * @param driverClass
	 *            JDBC ODBC driver
	 * @param dataSourceName
	 *            Data source name
	 * @param password
	 *            Password
	 * @param userName
	 *            User name
	 */
	private ConnectionManager(String driverClass, String dataSourceName, String password,
			String userName) {
		this.dataSourceName = dataSourceName;
		this.password = password;
		this.userName = userName;
		this.driverClass = driverClass;
	}

	/**
	 * Opens database connection.
	 * 
	 * @return Connection instance
	 * @throws Exception
	 *             The open connection error
	 */
	private DbConnection openConnection() throws Exception {
		// A null data source name turns into the text "null" in the URL, giving "jdbc:odbc:null".
		DbConnection connection = new DbConnection(driverClass, "jdbc:odbc:" + dataSourceName,
				password, userName);
		// Auto-commit is off, so changes take effect only when commit() is called on this
		// connection.
		connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * Sets the resource name.
	 * 
	 * @param resourceName
	 *            Resource name
	 */
	private void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Commits changes in the opened connection.
	 * 
	 * @throws SQLException
	 *             Changes commit error
	 */
	private void commit() throws SQLException {
		// This only works after a connection has been acquired; with a null connection it throws
		// NullPointerException.
		this.connection.commit();
	}

	/**
	 * Acquires a pooled database connection.
	 * 
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection getConnection() throws SQLException {
		return acquireConnection(this.resourceName, DEFAULT_TIMEOUT);
	}

	/**
	 * Acquires a pooled database connection for a given resource name.
	 * 
	 * @param resourceName
	 *            Resource name
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection getConnectionNamed(String resourceName) throws SQLException {
		return acquireConnection(resourceName, DEFAULT_TIMEOUT);
	}

	/**
	 * Acquires a pooled database connection for a given timeout.
	 * 
	 * @param timeout
	 *            The timeout to use
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection getConnectionWithTimeout(int timeout)
			throws SQLException {
		return acquireConnection(this.resourceName, timeout);
	}

	/**
	 * Acquires a pooled database connection given a resource name and a timeout.
	 * 
	 * @param resourceName
	 *            The resource name
	 * @param timeout
	 *            The timeout
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection acquireConnection(String resourceName, int timeout)
			throws SQLException {
		// A null name is rejected before the pool is called.
		if (resourceName == null) {
			throw new SQLException("Undefined Resource Name 'null'");
		}
		try {
			// The pool result is cast to PooledResource. Any other type throws ClassCastException,
			// not SQLException.
			this.resource = (PooledResource) ResourcePool.acquire(resourceName,
					timeout);
			this.connection = this.resource.getConnection();
			return this.connection;
		} catch (PoolException poolException) {
			// PoolException is wrapped so that callers only have to handle SQLException.
			throw new SQLException(
					"getDBConnection::Unable to alocate JDBCConnection::"
							+ poolException);
		}
	}

	/**
	 * Releases the existent connection.
	 */
	private void releaseConnection() {
		// Release does nothing unless the name, resource and connection are all set. A second call
		// returns here because connection is already null.
		if (this.resourceName == null) {
			return;
		}
		if (this.resource == null) {
			return;
		}
		if (this.connection == null) {
			return;
		}
		// This releases under this.resourceName. A connection acquired through getConnectionNamed
		// must be released with releaseConnectionNamed using the same name.
		ResourcePool.release(this.resourceName, this.resource);
		this.connection = null;
		return;
	}

	/**
	 * Releases connection to a given resource name.
	 * 
	 * @param resourceName
	 *            The resource name
	 */
	private void releaseConnectionNamed(String resourceName) {
		if (resourceName == null) {
			return;
		}
		if (this.resource == null) {
			return;
		}
		if (this.connection == null) {
			return;
		}
		ResourcePool.release(resourceName, this.resource);
		this.connection = null;
		return;
	}

	/**
	 * Returns current enstablished connection.
	 * 
	 * @return Connection
	 */
	private DbConnection getCurrentConnection() {
		return this.connection;
	}
}
