/*
 * Sends text built from a dynamic template to a named database connection. prepare compiles the
 * template and looks the connection up both as a plain table and as a pooled connection. execute
 * renders the text and saves it as a record; without a table, it passes the text with the result
 * variable to the pooled connection. prepare must run before execute, since the template object is
 * created there.
 */
package quabedex.base;

// writes a (short) text to an external database
class DatabaseCommand implements Action {

  protected String label = "toDB";
  private String connectionId, dataSource;
  private SurveyInterview context;
  protected Expression dbHandler;
  protected DatabaseTable simpleConnection = null;
  protected SimpleDatabaseConnection pooledConnection = null;
  private String variableName = null;
  protected QuestionVariable resultVariable = null;

  DatabaseCommand(String connectionId, String script) {
    this(connectionId, script, null);
  }

  DatabaseCommand(String connectionId, String script, String resultVariable) {
    this.connectionId = connectionId;
    this.dataSource = script;
    variableName = resultVariable;
  }

  @Override
  public void execute() {
    // A plain table takes precedence when both lookups succeed; the result variable is then
    // ignored.
    if (simpleConnection != null) {
      String v = dbHandler.toString();
      simpleConnection.saveRecord(v);
      return;
    }
    // With a pooled connection but no result variable, nothing is sent.
    if (pooledConnection != null && resultVariable != null) {
      String s = dbHandler.toString();
      pooledConnection.saveValue(s, resultVariable);
      return;
    }
  }

  @Override
  public final void prepare(SurveyInterview s) {
    this.context = s;
    dbHandler = new DynamicText(null, dataSource, context);
    dbHandler.prepare(context);
    simpleConnection = context.getDatabaseConnection(connectionId);
    pooledConnection = context.getSimpleDatabaseConnection(connectionId);
    // When neither lookup succeeds the warning uses label, which subclasses can change, and no
    // result variable is looked up.
    if (simpleConnection == null && pooledConnection == null) {
      final String logLine = "%s: Unknown (Simple)DatabaseConnection %s";
      context.getLogger().warning(String.format(logLine, label, connectionId));
      return;
    }
    if (pooledConnection != null) {
      // Looked up only for pooled connections; with the two-argument constructor variableName is
      // null.
      resultVariable = context.getVariable(variableName);
      if (resultVariable == null) {
        context.getLogger().warning(String.format("%s: Unknown variable %s", label, variableName));
      }
    }
  }
}
