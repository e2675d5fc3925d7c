package unnamed;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs queries.
 */
public final class QueryRunner {
    /**
     * Runs the query and keeps its first row; its labels match regardless of case, as in JDBC.
     */
    public QueryResult execute(DbConnection connection, String sql) throws SQLException {
        Map row = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        try (Statement statement = connection.connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql)) {
            if (resultSet.next()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                }
            }
        }
        return new QueryResult(row);
    }
}
