/*
 * Database command labelled "fromDB" whose execute runs the handler's query text through whichever
 * connection is set, preferring the simple connection over the pooled one.
 */
package quabedex.base;

final class DbBackedVariable extends DatabaseCommand {

  DbBackedVariable(String query,String target) {
    this(query,target,null);
  }
  
  DbBackedVariable(String query,String target, String supply) {
    super(query,target,supply);
    this.label="fromDB";
  }
  
  
  @Override
  public void execute() {
    // When neither connection is set, execute does nothing.
    if (simpleConnection != null) {
      simpleConnection.loadRecord(dbHandler.toString());      
    } else if (pooledConnection != null) {
      //make sure that resultVariable is !null
      if (resultVariable != null) {
        pooledConnection.executeInto(dbHandler.toString(),resultVariable);
      }
    }
  }
}
