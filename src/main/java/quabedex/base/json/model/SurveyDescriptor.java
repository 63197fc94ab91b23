/*
 * Describes a survey's state, customer, title, tags and access. The lists start empty, the Boolean
 * fields start null, and no accessors exist here.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class SurveyDescriptor implements Serializable
{

  private static final long serialVersionUID = 540742110015576706L;
  private Boolean active;
  private String customer;
  private Boolean debug;
  private List<String> tags = new LinkedList<>();
  private List<String> access = new LinkedList<>();
  private String title;
  
}
