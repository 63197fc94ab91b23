/*
 * Place entry with a name and a code; equality compares only the name, so code is ignored.
 */
package quabedex.base.json.model;

public class PLZOrt {
  public String ort;
  public int code;

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof PLZOrt)) {
      return false;
    } else {
      PLZOrt o = (PLZOrt) other;
      return ort.equals(o.ort);
    }
  }
}
