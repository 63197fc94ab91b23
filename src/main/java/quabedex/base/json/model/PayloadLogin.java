/*
 * Login data of company, name and password; matches compares all three with a User's values.
 */
package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.base.User;

public class PayloadLogin implements Serializable {
  private static final long serialVersionUID = -956069736578119778L;
  private String company;
  private String name;
  private String password;

  
  
  public final String getName() {
    return name;
  }

  
  public final String getCompany() {
    return company;
  }


  public final String getPassword() {
    return password;
  }


  /**
   * True only when all three values are exactly equal, case included. The User's getters must not
   * return null, or equals is called on null.
   */
  public final boolean matches(User user) {
    if (user.getCompany().equals(company) && user.getName().equals(name) && user.getPassword().equals(password)) {
      return true;
    }
    else {
      return false;
    }
  }

}
