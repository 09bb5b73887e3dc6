/*
 * Gives the program one static gateway to an H2 database. Each query or update opens its own
 * connection through getConnection, binds the given values as positional parameters in prepare,
 * and closes connection, statement and result set by try-with-resources. getConnection runs the
 * schema script the first time it sees a database URL and remembers that URL, so a change of the
 * configured URL applies the script again. Any exception on the way leaves as an unchecked
 * FlexAPIException built by failure.
 */
package jaltenix.core.dataaccess;

import jaltenix.core.dataaccess.exceptions.FlexAPIException;
import jaltenix.core.services.settings.FlexSettingsProviderFactory;
import jaltenix.ff.common.core.logging.FlexLogger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * The H2 database at the configured URL. schema.sql is applied on first use; statements take
 * their values as parameters.
 */
public final class FlexDatabase {
	private static final String CLZ_NAM = FlexDatabase.class.getName();
	private static final FlexLogger LOG = FlexLogger.getLogger(CLZ_NAM);

	/**
	 * URL the schema script last ran against, read and written only inside the synchronized
	 * getConnection. It is set only after the script succeeds, so a failed script is tried again
	 * on the next call.
	 */
	private static String sSchemaAppliedTo;

	private FlexDatabase() {
	}

	private static synchronized Connection getConnection() throws Exception {
		String url = FlexSettingsProviderFactory.getInstance().getDatabaseURL();
		Connection connection = DriverManager.getConnection(url, "sa", "");
		if (!url.equals(sSchemaAppliedTo)) {
			LOG.logInfo("getConnection", "Applying schema.sql to {0}", url);
			try (Reader schema = new InputStreamReader(FlexDatabase.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8)) {
				RunScript.execute(connection, schema);
			}
			sSchemaAppliedTo = url;
		}
		return connection;
	}

	/**
	 * Runs a query; each row maps its lower-case column labels to their values.
	 */
	public static List<Map<String, Object>> query(String pSql, Object... pParams) {
		try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, pSql, pParams);
				ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData meta = resultSet.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Labels are lowered with Locale.ROOT so callers read keys such as user_id
					// whatever case the database reports, and the default locale cannot change the
					// letters; the LinkedHashMap keeps column order.
					row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), resultSet.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			throw failure(pSql, e);
		}
	}

	/**
	 * The first row of the query, or null when there is none.
	 */
	public static Map<String, Object> queryOne(String pSql, Object... pParams) {
		List<Map<String, Object>> rows = query(pSql, pParams);
		// The whole result is read before the first row is taken, since no limit is added to the
		// SQL.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Runs an insert, update or delete and returns the number of rows changed.
	 */
	public static int update(String pSql, Object... pParams) {
		try (Connection connection = getConnection(); PreparedStatement statement = prepare(connection, pSql, pParams)) {
			return statement.executeUpdate();
		} catch (Exception e) {
			throw failure(pSql, e);
		}
	}

	private static PreparedStatement prepare(Connection pConnection, String pSql, Object... pParams) throws SQLException {
		PreparedStatement statement = pConnection.prepareStatement(pSql);
		for (int i = 0; i < pParams.length; i++) {
			// JDBC parameters count from 1, so pParams[0] binds the first placeholder.
			statement.setObject(i + 1, pParams[i]);
		}
		return statement;
	}

	private static FlexAPIException failure(String pSql, Exception pException) {
		LOG.logSevere("failure", "Statement failed: {0}", pSql, pException);
		FlexAPIException exception = new FlexAPIException("FLEX-DB-ERROR", "Database error: " + pException.getMessage());
		exception.initCause(pException);
		return exception;
	}
}
