/*
 * Holds one label of a numeric question, either plain text or an input, with its name, size,
 * value, na value, code and flags for abstention, error and open text. The two constructors differ
 * only in m_input, m_isText and how the text is supplied.
 */
package quabedex.base.json.model;

import java.util.ArrayList;

public class NumQLabel {
  ArrayList<String> m_text;
  String m_name;
  boolean m_input;
  boolean m_isText;//inverse of input
  int m_size;
  String m_value;
  double m_naVal;
  private int labelcode;
  private boolean hasAbstention;
  private String inpType;
  private boolean hasError;
  private boolean hasOpen;
  private String openText;
  
  //textlabel
  public NumQLabel(String text, boolean usesImages, boolean imgOnly) {
    m_text = new ArrayList<>();
    m_text.add(text);
    m_name = "";
    m_input = false;
    m_isText = true;
    m_size = 0;
    m_value = "";
    // Name and value start empty, and size and na value start at zero, until their setters run.
    m_naVal = 0.0;
  }

  //input label
  public NumQLabel(ArrayList<String> text, boolean usesImages, boolean imgOnly) {
    m_text = text;
    m_name = "";
    m_input = true;
    m_isText = false;
    m_size = 0;
    m_value = "";
    m_naVal = 0.0;
  }

  public final void setNaVal(final double value) {
    m_naVal = value;
  }

  public final void setValue(final String value) {
    m_value = value;
  }
  
  
  public final void setSize(final int value) {
    m_size = value;
  }
  

  public final void setName(final String value) {
    m_name = value;
  }

  
  public final void setInpType(final String value) {
    inpType = value;
  }
  
  public final void setAbstention(final boolean value) {
    hasAbstention = value;
  }

  public final void markError(final boolean value) {
    hasError = value;
  }
  
  public final void setLabelcode(final int value) {
    labelcode = value;
  }

  public final void markOpen(final boolean hasOpen) {
    this.hasOpen = hasOpen;
  }
  
  public final void setOpenText(final String value) {
    openText = value;
  }

}
