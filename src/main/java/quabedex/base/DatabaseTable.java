/*
 * Stores survey variable values as text, one row per key, in a JDBC table whose connection URL is
 * the configured host followed by the survey name. The constructor only records its parameters.
 * setUp resolves the variable tokens to QuestionVariables, creates the table if it is absent and
 * warns about column mismatches. After that, loadRecord and saveRecord copy values between the
 * variables and the row whose ID equals the key. Each operation opens its own connection and
 * closes it in a finally block, and failures are logged or printed, not thrown.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.preload.ConnectionProvider;
import quabedex.base.tokenizer.Token;
import quabedex.html.server.SurveyRequestHandler3;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Schnittstelle zwischen JDBC und Quabedex <br>
 *
 */

public final class DatabaseTable {

	/**
	 * Tokens naming the survey variables to store; their order becomes the column order and the
	 * parameter order.
	 */
	private Token[] variables;
	private String tableName;
	private String connectionName;
	private Logger logger;
	private SurveyInterview context;
	/**
	 * Built by setUp in token order; loadRecord and saveRecord read it, so setUp must run first.
	 * Its iteration order fixes both the column list in createTable and the parameter indices in
	 * saveRecord.
	 */
	private Map<String, QuestionVariable> variableMap;
	/**
	 * Reassigned by every database method, which opens it and closes it in that method's own
	 * finally block.
	 */
	private Connection connection=null;
	private PreparedStatement statement=null;
	
	public DatabaseTable(SurveyInterview survey,String connectionName,String tableName, Token[] variables) {
		context=survey;
		logger=survey.getLogger();
		this.connectionName=connectionName;
		// Lower-cased once, so the quoted CREATE TABLE, the metadata lookup and the unquoted
		// SELECT, DELETE and INSERT all use the same text.
		this.tableName=tableName.toLowerCase();
		this.variables=variables;
	}

	/**
	 * Einrichtung der Vaiablen etc
	 */
	public final void setUp() {
		if (CapiActionHandler.isNullOrEmpty(tableName)) {
			logger.error(String.format("DatabaseConnection %s: Missing DB table name parameter",connectionName));
			return;
		}
		// 64 characters is the limit applied to both the table name and each variable name.
		if (tableName.length()>64) {
			logger.error(String.format("DatabaseConnection %s: Table name too long '%s'",connectionName,tableName));
			return;
		}
		variableMap=new LinkedHashMap<>();
		// Errors are collected rather than returned at once, so every bad name is logged before
		// setUp stops.
		boolean error=false;
		
		// alle Variablen erfassen
		for (Token v : variables) {
			String s=v.getText();
			if (s.length()>64) {
				error=true;
				logger.error(String.format("DatabaseConnection %s: Variable name too long '%s'",connectionName,s));
				continue;
			}
			QuestionVariable qv =context.getVariable(s);
			if (qv!=null) {
				// A repeated name keeps its first mapping but marks the whole setup as failed.
				if (!variableMap.containsKey(s))
					variableMap.put(s,qv);
				else {
					logger.error(String.format("DatabaseConnection %s: Duplicate variable '%s'",connectionName,s));
					error=true;
				}
			} else {
				logger.error(String.format("DatabaseConnection %s: Unknown variable '%s'",connectionName,s));
				error=true;
			}
		}
		if (error)
			return;

		// ggfs. DB Treiber initialisieren
		ConnectionProvider.getDeletedDir(context.getSurveyName());
		// ggfs. Table anlegen
		createTable();
		// Datenbank-Struktur mit Variablen abgleichen
		if (!logger.hasErrors())
			checkColumns();

	}
	
	/**
	 * Loads the driver class and opens a new connection on every call, using credentials and host
	 * from SurveyRequestHandler3.
	 */
	private Connection openConnection() throws ClassNotFoundException, SQLException {
		Class.forName(SurveyRequestHandler3.getDriverClassName());
		return DriverManager.getConnection(getUrl(), SurveyRequestHandler3.getDbUser(), SurveyRequestHandler3.getDbPassword());
	}

	private void createTable() {
		// IF NOT EXISTS leaves an existing table unchanged, so variables added later get no
		// column; checkColumns then reports them. For variables a and b the text is CREATE TABLE
		// IF NOT EXISTS "t" ( ID TEXT PRIMARY KEY, _caseid TEXT, "a" TEXT, "b" TEXT);
		StringBuilder sb=new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS \"%s\" (",tableName));
		sb.append(" ID TEXT PRIMARY KEY");
		sb.append(", _caseid TEXT");
		for (String s : variableMap.keySet()) {
			sb.append(String.format(", \"%s\" TEXT",s));
		}
		sb.append(");");
		try {
			connection=openConnection();
			statement =connection.prepareStatement(sb.toString());
				statement.executeUpdate();

		} catch (Exception e) {
			// Logging this as an error makes logger.hasErrors true, so setUp skips checkColumns.
			logger.error(String.format("DatabaseConnection %s: Error creating table '%s'",connectionName,tableName));
			e.printStackTrace();
		} finally {
			try {
				if (statement!=null)
					statement.close();
				if (connection!=null)
					connection.close();
					
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Pruefe, ob die Spalten mit den Variablen uebereinstimmen
	 */
	private void checkColumns() {
		Set<String> columns=new LinkedHashSet<>();
		try {
			connection=openConnection();
		    DatabaseMetaData dbmd = connection.getMetaData();		     
		    ResultSet rsColumns = dbmd.getColumns(null, null, tableName, null);
			// The first two metadata rows are skipped; for a table made by createTable these are
			// ID and _caseid, leaving only variable columns to compare.
			rsColumns.next();		     
			rsColumns.next();		     
			while(rsColumns.next()) {
				columns.add(rsColumns.getString("COLUMN_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (connection!=null)
					connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Vergleich der beiden Strukturen
		for (String v : columns) {
			if (!variableMap.containsKey(v)) {
				logger.warning(String.format("DatabaseConnection %s: Table out of sync (variable '%s' missing)",connectionName,v));
			}
		}
		for (String v : variableMap.keySet()) {
			if (!columns.contains(v)) {
				logger.warning(String.format("DatabaseConnection %s: Table out of sync (column '%s' missing)",connectionName,v));
			}
		}
		
		
	}
	
	/**
	 * 
	 * DB URL
	 * 
	 */

	public final String getUrl() {	
		// Host and survey name are joined with no separator: host H and survey S give HS, and a
		// null host becomes the text null.
		return new StringBuilder(String.valueOf(SurveyRequestHandler3.getDbHost())).append(context.getSurveyName()).toString();
	}

	
	/**
	 * Laden einer Zeile aus der Datenbank
	 */
	public final synchronized void loadRecord(String key) {
		// The key is bound as a parameter, while the table name is inserted into the query text.
		String query=String.format("SELECT * FROM %s WHERE ID = ?;",tableName);
		try {
			connection=openConnection();
			statement=connection.prepareStatement(query);
			statement.setString(1,key);
			ResultSet rs=statement.executeQuery();
			
			ResultSetMetaData metaData = rs.getMetaData();
			Map<Integer,String> xset=new HashMap<>();
			// Only the first matching row is read; because ID is the primary key there is at most
			// one.
			if (rs.next()) {
				for (int col=2;col<=metaData.getColumnCount();col++) { // col 1 ist key
					xset.put(col,rs.getString(col));
				}	
			}
			// Runs even when no row was found, in which case every mapped non-system variable is
			// cleared and left empty. System variables are never changed, and columns with no
			// matching variable are skipped.
			for (int col=2;col<=metaData.getColumnCount();col++) {
				String s=metaData.getColumnName(col);
				QuestionVariable qv=variableMap.get(s);
				if (qv != null) {
					if (!qv.isSys()) {
						qv.clear();
						if (xset.containsKey(col))
							qv.setValue(xset.get(col));
					}
				}
			}
			rs.close();
			statement.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (statement!=null)
					statement.close();
				if (connection!=null)
					connection.close();
					
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Speichern einer Zeile
	 */
	public final synchronized void saveRecord(String key) {
		// alten Datensatz loeschen
		String query1=String.format("DELETE FROM %s WHERE ID = ?;",tableName);
		// Columns and placeholders are built in step: ID, _caseid, then one per variable in
		// variableMap order. For variables a and b this gives INSERT INTO t (ID, _caseid, "a",
		// "b")  VALUES (?, ?, ?, ?);
		StringBuilder sb=new StringBuilder(String.format("INSERT INTO %s (",tableName));
		StringBuilder sb2=new StringBuilder(" VALUES (");
		sb.append("ID");
		sb.append(", _caseid");
		sb2.append("?");
		sb2.append(", ?");
		for (String s : variableMap.keySet()) {
			sb.append(new StringBuilder(", \"").append(s).append("\"").toString());
			sb2.append(", ?");
		}
		sb.append(") ");
		sb2.append(");");
		sb.append(sb2);
		try {
			connection=openConnection();
			// With auto-commit off, the delete and insert commit together; on any failure the
			// rollback keeps the old row.
			connection.setAutoCommit(false);
			statement=connection.prepareStatement(query1);
			statement.setString(1,key);
			statement.executeUpdate();
			statement.close();
			statement=connection.prepareStatement(sb.toString());
			statement.setString(1,key);
			statement.setString(2, context.getCaseId());
			// Indices 1 and 2 hold ID and case id, so variable values start at 3, in the same
			// order as the column list.
			int index=3;
			for (String s : variableMap.keySet()) {
				QuestionVariable qv=variableMap.get(s);
				statement.setString(index++, qv.getStringValue());
			}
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
			logger.error(String.format("DatabaseConnection %s: Error saving record '%s' in table '%s'",connectionName,key,tableName));
			e.printStackTrace();
		} finally {
			try {
				if (statement!=null)
					statement.close();
				if (connection!=null)
					connection.close();
							
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}

	}
	
	
}
