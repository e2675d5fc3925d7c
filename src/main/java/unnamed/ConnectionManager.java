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
	private String driverUser;
	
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
	 * @param string
	 *            Resource name
	 */
	private ConnectionManager(String string) {
		this.resourceName = string;
	}

	/**
	 * Constructor.
	 * 
	 * @param string
	 *            JDBC ODBC driver
	 * @param string2
	 *            Data source name
	 * @param string3
	 *            Password
	 * @param string4
	 *            User name
	 */
	private ConnectionManager(String string, String string2, String string3,
			String string4) {
		dataSourceName = string2;
		password = string3;
		userName = string4;
		driverUser = string;
	}

	/**
	 * Opens database connection.
	 * 
	 * @return Connection instance
	 * @throws Exception
	 *             The open connection error
	 */
	private DbConnection openConnection() throws Exception {
		DbConnection connection = null;
		// A null data source name turns into the text "null" in the URL, giving "jdbc:odbc:null".
		connection = new DbConnection(driverUser, "jdbc:odbc:" + dataSourceName,
				password, userName);
		// Auto-commit is off, so changes take effect only when commit() is called on this
		// connection.
		connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * Sets the resource name.
	 * 
	 * @param string
	 *            Resource name
	 */
	private void setResourceName(String string) {
		this.resourceName = string;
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
	 * @param string
	 *            Resource name
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection getConnectionNamed(String string) throws SQLException {
		return acquireConnection(string, DEFAULT_TIMEOUT);
	}

	/**
	 * Acquires a pooled database connection for a given timeout.
	 * 
	 * @param intTimeout
	 *            The timeout to use
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection getConnectionWithTimeout(int intTimeout)
			throws SQLException {
		return acquireConnection(this.resourceName, intTimeout);
	}

	/**
	 * Acquires a pooled database connection given a resource name and a timeout.
	 * 
	 * @param string
	 *            The resource name
	 * @param intTimeout
	 *            The timeout
	 * @return Connection
	 * @throws SQLException
	 *             The acquire connection error
	 */
	private DbConnection acquireConnection(String string, int intTimeout)
			throws SQLException {
		// A null name is rejected before the pool is called.
		if (string == null) {
			throw new SQLException("Undefined Resource Name 'null'");
		}
		try {
			// The pool result is cast to PooledResource. Any other type throws ClassCastException,
			// not SQLException.
			this.resource = (PooledResource) ResourcePool.acquire(string,
					intTimeout);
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
	 * @param string
	 *            The resource name
	 */
	private void releaseConnectionNamed(String string) {
		if (string == null) {
			return;
		}
		if (this.resource == null) {
			return;
		}
		if (this.connection == null) {
			return;
		}
		ResourcePool.release(string, this.resource);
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
