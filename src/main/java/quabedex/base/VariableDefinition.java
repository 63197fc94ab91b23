/*
 * Describes a variable's layout for code numbering: describe builds a text descriptor and reserves
 * rows times columns codes from startcode, returning the next free code. The three-argument
 * constructor fixes rows at 1 and picks type t for the label "text", s otherwise.
 */
package quabedex.base;

import quabedex.base.enums.DATATYPE;

/** used len for code numbering. **/
class VariableDefinition {

  private int rows;
  private int columns;
  private String label;
  private DATATYPE type;

  VariableDefinition() {
  }

  VariableDefinition(int len, int columns, String label) {
    this.rows = 1;
    this.columns = columns;
    this.label = label;

    this.type = DATATYPE.s;
    if (this.label.equals("text")) {
      type = DATATYPE.t;
    }
  }

  VariableDefinition(int rows, int columns, String label, DATATYPE type) {

    this.rows = rows;
    this.columns = columns;
    this.label = label;
    this.type = type;
  }

  public ErrorResult describe(String name, int startcode) {
    // Startcode 100 with 2 rows and 5 columns gives 110 as the next code.
    int endcode = startcode + (rows * columns);

    // Fields are space-separated with columns before rows and the label in double quotes, as in q1
    // 100 5 2 "0" s.
    String descriptor = name + " " + startcode + " " + columns + " " + rows + " " + "\"" + label + "\"" + " " + type.
        name();
    return new ErrorResult(endcode, descriptor);
  }
}
