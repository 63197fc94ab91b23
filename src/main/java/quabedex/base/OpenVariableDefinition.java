/*
 * Describes an open variable as its name with " open" appended and returns startcode unchanged as
 * the next code, reserving no codes.
 */
package quabedex.base;

final class OpenVariableDefinition extends VariableDefinition {

  @Override
  public final ErrorResult describe(String name, int startcode) {
    name += " open";
    return new ErrorResult(startcode, name);
  }
}
