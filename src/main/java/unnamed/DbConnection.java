package unnamed;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A JDBC connection with the URL it was opened on.
 */
public final class DbConnection {
    /** The JDBC URL. */
    public final String url;

    final Connection connection;

    /**
     * Loads the driver and opens the connection.
     *
     * @throws ClassNotFoundException when the driver is not found
     * @throws SQLException when the connection cannot be opened
     */
    public DbConnection(String driverClass, String url, String password, String user)
            throws ClassNotFoundException, SQLException {
        Class.forName(driverClass);
        this.url = url;
        this.connection = DriverManager.getConnection(url, user, password);
    }

    /**
     * Sets the auto-commit mode.
     */
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        this.connection.setAutoCommit(autoCommit);
    }

    /**
     * Commits the changes.
     */
    public void commit() throws SQLException {
        this.connection.commit();
    }
}
