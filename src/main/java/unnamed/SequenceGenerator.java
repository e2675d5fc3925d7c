package unnamed;

import java.sql.SQLException;

public abstract class SequenceGenerator {
	/**
	 * Computes next sequence value.
	 * 
	 * @param connection
	 *            Connection
	 * @return the next sequence value
	 * @throws SQLException If a SQL error occurs
	 */
	public final long nextSequenceValue(DbConnection connection)
			throws SQLException {
		QueryResult queryResult = new QueryRunner().execute(connection,
				"SELECT " + sequenceName() + ".NEXTVAL FROM DUAL");
		// The column label names the sequence in the connection's schema, as the database does.
		return queryResult
				.getLong(buildNextValueExpression(connection.connection.getSchema(),
						sequenceName()));
	}

	/**
	 * Computes current sequence value.
	 * 
	 * @param connection
	 *            Connection
	 * @return the current sequence value
	 * @throws SQLException If a SQL error occurs
	 */
	public final long currentSequenceValue(DbConnection connection)
			throws SQLException {
		QueryResult queryResult = new QueryRunner().execute(connection,
				"SELECT " + sequenceName() + ".CURRVAL FROM DUAL");
		return queryResult.getLong(buildNextValueExpression(connection.connection.getSchema(),
				sequenceName()).replaceFirst("NEXT", "CURRENT"));
	}

	/**
	 * Obtains the sequence name.
	 * 
	 * @return sequence name
	 */
	public abstract String sequenceName();

	private static String buildNextValueExpression(String schema,
			String sequence) {
		// For example, schema PUBLIC with sequence S gives "NEXT VALUE FOR PUBLIC.S".
		return "NEXT VALUE FOR " + schema + "." + sequence;
	}
}
