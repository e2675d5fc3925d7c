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
		long longValue = 0L;
		QueryResult queryResult = new QueryRunner().execute(connection,
				"SELECT " + sequenceName() + ".NEXTVAL FROM DUAL");
		// The column label is built from the connection URL rather than taken as NEXTVAL.
		longValue = queryResult
				.getLong(buildNextValueExpression(connection.url,
						sequenceName()));
		return longValue;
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
		long longValue = 0L;
		QueryResult queryResult = new QueryRunner().execute(connection,
				"SELECT " + sequenceName() + ".CURRVAL FROM DUAL");
		longValue = queryResult.getLong(buildNextValueExpression(connection.url,
				sequenceName()).replaceFirst("NEXT", "CURRENT"));
		return longValue;
	}

	/**
	 * Obtains the sequence name.
	 * 
	 * @return sequence name
	 */
	public abstract String sequenceName();

	private static String buildNextValueExpression(String string,
			String string2) {
		// The part before the first ';' is split at ':' and the third piece is taken. For example,
		// URL "a:b:c;d" with sequence S gives "NEXT VALUE FOR c.S".
		String[] arrayOfString = string.split(";");
		String[] arrayOfString2 = arrayOfString[0].split(":");
		// If that part has fewer than three ':'-separated pieces, this throws
		// ArrayIndexOutOfBoundsException.
		return "NEXT VALUE FOR " + arrayOfString2[2] + "." + string2;
	}
}
