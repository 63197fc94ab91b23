/*
 * Carries a request's company, user name and password, plus a survey name that neither constructor
 * sets. The empty constructor leaves all four fields null, and after the three-argument one the
 * survey stays null until setSurvey runs.
 */
package quabedex.base.json.model;

import java.io.Serializable;

public class RequestFrame  implements Serializable
{
  private static final long serialVersionUID = -5604544539988284298L;

  private String company;
  private String name;
  private String password;
  private String survey;

  public RequestFrame()
  {
  }

  public RequestFrame( String company, String name, String password)
  {
    this.company = company;
    this.name = name;
    this.password = password;
  }
  
  public final String getCompany()
  {
    return company;
  }

  @SuppressWarnings("unused")
  public final String getName()
  {
    return name;
  }

  @SuppressWarnings("unused")
  public final String getPassword()
  {
    return password;
  }
  
  public final String getSurvey()
  {
    return survey;
  }

  @SuppressWarnings("unused")
  public final void setSurvey(String survey)
  {
    this.survey = survey;
  }

}
