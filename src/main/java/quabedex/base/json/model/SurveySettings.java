/*
 * Holds a survey's settings: the same fields as a descriptor plus cookie use and the ID source,
 * and only these two extra fields have getters. Both getters may return null, since those fields
 * have no default.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.ID_SOURCE;

public class SurveySettings implements Serializable
{

  private static final long serialVersionUID = 540742110015576706L;
  private Boolean active;
  private Boolean usesCookies;
  private String customer;
  private Boolean debug;
  private ID_SOURCE idSource;
  private List<String> tags = new LinkedList<>();
  private List<String> access = new LinkedList<>();
  private String title;
  
  public final Boolean getUsesCookies()
  {
    return usesCookies;
  }

  public final ID_SOURCE getIdSource()
  {
    return idSource;
  }

  
}
