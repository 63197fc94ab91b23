/*
 * Stores and reads string values by key in one table of the survey's own database. The constructor
 * takes the lowercased table name from the first parameter. init checks the name and creates the
 * table, and on a bad name it nulls the name so saveValue and executeInto return at once. Each
 * call opens its own JDBC connection from the driver, host, user and password of
 * SurveyRequestHandler3, and closes it in finally.
 */
package quabedex.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quabedex.base.preload.ConnectionProvider;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.SurveyRequestHandler3;

/**
 * Script "SimpleDatabaseConnection": a key/value table (first parameter) in the survey's database.
 * toDB stores a variable's value under a key, fromDB reads the value of a key into a variable.
 */
public final class SimpleDatabaseConnection {

	private SurveyInterview context;
	private Logger logger;
	private String connectionName;
	private String tableName;

	public SimpleDatabaseConnection(SurveyInterview survey, String connectionName, Token[] parameters) {
		context=survey;
		logger=survey.getLogger();
		this.connectionName=connectionName;
		if (parameters.length>0)
			tableName=parameters[0].getText().toLowerCase();
	}

	/**
	 * Creates the database and the table when they are missing.
	 */
	public final void init() {
		// The table name is pasted into the SQL in quotes, because JDBC placeholders bind only
		// values. So it is limited to 64 characters: a lowercase letter, then lowercase letters,
		// digits or underscores. "answers_1" passes and "1x" fails.
		if (tableName==null || tableName.length()>64 || !tableName.matches("[a-z][a-z0-9_]*")) {
			logger.error(String.format("SimpleDatabaseConnection %s: Invalid DB table name parameter",connectionName));
			tableName=null;
			return;
		}
		ConnectionProvider.getDeletedDir(context.getSurveyName());

		Connection connection=null;
		PreparedStatement statement=null;
		try {
			connection=openConnection();
			// IF NOT EXISTS lets init run again on an existing table without error.
			statement=connection.prepareStatement(String.format("CREATE TABLE IF NOT EXISTS \"%s\" (ID TEXT PRIMARY KEY, value TEXT);",tableName));
			statement.executeUpdate();
		} catch (Exception e) {
			logger.error(String.format("SimpleDatabaseConnection %s: Error creating table '%s'",connectionName,tableName));
			e.printStackTrace();
		} finally {
			close(statement,connection);
		}
	}

	private Connection openConnection() throws ClassNotFoundException, SQLException {
		Class.forName(SurveyRequestHandler3.getDriverClassName());
		// The database URL is the configured host string with the survey name appended directly.
		return DriverManager.getConnection(SurveyRequestHandler3.getDbHost()+context.getSurveyName(), SurveyRequestHandler3.getDbUser(), SurveyRequestHandler3.getDbPassword());
	}

	private static void close(PreparedStatement statement, Connection connection) {
		try {
			if (statement!=null)
				statement.close();
			if (connection!=null)
				connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the value of the variable under the key, replacing an older value.
	 */
	public final synchronized void saveValue(String key, QuestionVariable variable) {
		if (tableName==null)
			return;
		Connection connection=null;
		PreparedStatement statement=null;
		try {
			connection=openConnection();
			// With auto-commit off, the delete and the insert commit together. If key k1 holds "a"
			// and saving "b" fails at the insert, the rollback keeps "a".
			connection.setAutoCommit(false);
			statement=connection.prepareStatement(String.format("DELETE FROM \"%s\" WHERE ID = ?;",tableName));
			statement.setString(1,key);
			statement.executeUpdate();
			// The delete statement is closed before the variable is reused, so finally only has to
			// close the insert statement.
			statement.close();
			statement=connection.prepareStatement(String.format("INSERT INTO \"%s\" (ID, value) VALUES (?, ?);",tableName));
			statement.setString(1,key);
			statement.setString(2,variable.getStringValue());
			statement.executeUpdate();
			connection.commit();
		} catch (Exception e) {
			if (connection!=null) {
				try {
					connection.rollback();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
			logger.error(String.format("SimpleDatabaseConnection %s: Error saving value '%s' in table '%s'",connectionName,key,tableName));
			e.printStackTrace();
		} finally {
			close(statement,connection);
		}
	}

	/**
	 * Reads the value stored under the key into the variable; without a stored value the variable
	 * is cleared.
	 */
	public final synchronized void executeInto(String key, QuestionVariable variable) {
		if (tableName==null)
			return;
		Connection connection=null;
		PreparedStatement statement=null;
		try {
			connection=openConnection();
			statement=connection.prepareStatement(String.format("SELECT value FROM \"%s\" WHERE ID = ?;",tableName));
			statement.setString(1,key);
			ResultSet rs=statement.executeQuery();
			// The variable is cleared only after the query has run. A failed connection or query
			// leaves it untouched, while a missing row or a NULL value leaves it cleared.
			variable.clear();
			if (rs.next() && rs.getString(1)!=null)
				variable.setValue(rs.getString(1));
			rs.close();
		} catch (Exception e) {
			// Read errors are only printed; unlike the other failures, they are not written to the
			// survey logger.
			e.printStackTrace();
		} finally {
			close(statement,connection);
		}
	}
}
