/*
 * Holds a quota management page: fixed label texts, the survey name, its quota entities and flags
 * for editing and the data menu. The constructor starts with an empty list and editing off, and
 * the setters fill in the rest.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.QuotaEntity;
import quabedex.base.enums.UI_PAGE;

public class QuotaMenuPage extends Base
{
  private static final long serialVersionUID = 625867364985641703L;
  private String mainHeader = "Quota management";
  
  private boolean showDatamenu;
  
  private String survey;
  private List<QuotaEntity> quotas;
  private String txtActual = "Current";
  private String txtDescription = "Description";
  private String txtDeleteSelected = "Delete selected";
  private String txtEditSelected = "Edit selected";
  private String txtName = "Name";
  private String txtNoQuota = "No quota information available"; 
  private String txtTarget = "Target";
  private String txtUsers = "User with access";
  

  private boolean isEditable;

  public QuotaMenuPage(String survey)
  {
    super(UI_PAGE.quotamenu);
    this.survey = survey;
    quotas = new LinkedList<>();
    isEditable = false;
  }

  public final void setEditable(boolean privilegedUser)
  {
    this.isEditable = privilegedUser;
  }

  public final void setShowDatamenu(boolean b)
  {
    showDatamenu = b;
  }

  public final void setQuotas(List<QuotaEntity> quotas) 
  {
    // Stores the given list itself, not a copy, and a null argument replaces the empty default
    // list.
    this.quotas = quotas;
  }

  
}
