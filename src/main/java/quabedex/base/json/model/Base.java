package quabedex.base.json.model;

import java.io.Serializable;

import quabedex.base.enums.UI_PAGE;

/**
 * Page model sent to the GUI as JSON; the page tag tells the GUI which view renders the model.
 */
public abstract class Base implements Serializable {
  /**
   * Keep this value unchanged unless the serialized pages are meant to become incompatible.
   */
  private static final long serialVersionUID = -3203546622454372518L;
  private UI_PAGE page;

  protected Base(final UI_PAGE page) {
    this.page = page;
  }

  public final UI_PAGE getPage() {
    return page;
  }
}
