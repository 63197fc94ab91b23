/*
 * Holds the outcome of a license entry: licensee, end date, id, message and flags. The prompt and
 * title are shared class constants.
 */
package quabedex.base.json.model;

import quabedex.base.enums.UI_PAGE;

public class LicenseResultPage extends Base{
  private static final long serialVersionUID = -3912323304995331435L;
  private String enddate;
  private boolean hasRightToLicense;
  /**
   * Boxed, so it stays null until setId, which boxes the given long.
   */
  private Long id;
  /**
   * Static constants, so they belong to the class rather than to each page.
   */
  public static final String info="Please enter a license key and press OK.";
  private String licensee;
  private String msg;
  private boolean success;
  public static final String title="App Licensing";
  
  public LicenseResultPage() {
    super(UI_PAGE.licenseresult);
  }

  public final void setMsg(final String msg) {
    this.msg = msg;
  }

  public final void markSuccess(final boolean success) {
    this.success = true;
  }

  public final void setLicensee(final String licensee) {
    this.licensee = licensee;
  }

  public final void setEnddate(final String enddate) {
    this.enddate = enddate;
  }

  public final void enableRightToLicense(final boolean hasRight) {
    this.hasRightToLicense = true;
  }

  
  public final void setId(final long id) {
    this.id = id;
  }
}
