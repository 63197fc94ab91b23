/*
 * Pairs a reporting sheet type with whether it is activated, both held in public mutable fields.
 */
package quabedex.base.json.model;

public class ReportingSetting
{
  public String type;
  public boolean activated;
  
  public ReportingSetting(String type, boolean activated)
  {
    this.type = type;
    this.activated = activated;
  }
}
