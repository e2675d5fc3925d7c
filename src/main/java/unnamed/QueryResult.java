package unnamed;

import java.sql.SQLException;
import java.util.Map;

/**
 * The first row of a query, by column label.
 */
public final class QueryResult {
    private final Map row;

    QueryResult(Map row) {
        this.row = row;
    }

    /**
     * The value of the column with the given label, in any case.
     *
     * @throws SQLException when the row has no such column
     */
    public long getLong(String label) throws SQLException {
        if (!row.containsKey(label)) {
            throw new SQLException("Coluna inexistente: " + label);
        }
        return ((Number) row.get(label)).longValue();
    }
}
