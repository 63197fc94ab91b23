/*
 * Describes a numeric question for display: its name, title, labels in insertion order, a
 * no-answer label, a row class value, and image paths for the checked and unchecked unspecified
 * button.
 */
package quabedex.base.json.model;

import java.util.ArrayList;

public class NumQContent {
  private String m_qname;
  private String m_qtitle;
  private ArrayList<NumQLabel> m_numQlabels;
  private String unspecified_checked;
  private String unspecified_unchecked;
  private String noAnswerLabel;
  private int rowClasses;

  public NumQContent() {
    // Default relative image paths, replaced through setCheckedImage and setUncheckedImage.
    unspecified_checked = "./media/def_button_checked.gif";
    unspecified_unchecked = "./media/def_button_unchecked.gif";
    m_qname = "";
    m_qtitle = "";
    // Name and title start empty and the label list starts empty, so none of them is null after
    // construction.
    m_numQlabels = new ArrayList<>();
  }

  public final void setCheckedImage(final String source) {
    unspecified_checked = source;
  }

  public final void setUncheckedImage(final String source) {
    unspecified_unchecked = source;
  }

  
  public final void setQname(final String value) {
    m_qname = value;
  }

  public final void setQtitle(final String value) {
    m_qtitle = value;
  }

  public final void addLabel(final NumQLabel label) {
    m_numQlabels.add(label);
  }

  public final void setNoAnswerLabel(final String value) {
    noAnswerLabel = value;
  }

  
  public final void setRowClasses(final int value) {
    rowClasses = value;
  }
}
