/*
 * Pairs a user ID with whether that user is assigned, both held in public mutable fields.
 */
package quabedex.base.json.model;

public class UserAssign 
{
  public String userId;
  public boolean assigned;
}
