/*
 * Builds value labels in two ways: from a ValueLabel, with a zero-padded display value and an
 * optional number format, or from a LabelChain link, which carries only its value.
 */
package quabedex.base.json.export;

import quabedex.base.LabelChain;
import quabedex.base.NumericFormat;
import quabedex.base.ValueLabel;
import quabedex.base.enums.LABELTYPE;

public class JsonValueLabel extends JsonLabelEntity {

  public JsonValueLabel(ValueLabel L, Integer maxCount, boolean set) {
    super(L, set);
    type = LABELTYPE.value;
    // A null label keeps only the value type and whatever the superclass set.
    if (L == null) {
      return;
    }
    this.labelvalue = L.getNumber();
    this.displayValue = L.getNumber() + "";
    // pad the display value with leading zeros
    while (this.displayValue.length() < maxCount) {
      this.displayValue = "0" + this.displayValue;
    }
    // hasOpen is either true or null, never false.
    this.hasOpen = L.isOpen() ? true : null;
    NumericFormat nf;
    if ((nf = L.getFormat()) != null) {
      numFormat = new JsonNumFormat();
      numFormat.from = nf.getMin();
      numFormat.to = nf.getMax();
      numFormat.minDecimals = nf.getMinDecimals();
      numFormat.maxDecimals = nf.getMaxDecimals();
      numFormat.minPreDecimals = nf.getMinLength();
      numFormat.maxPreDecimals = nf.getMaxLength();
      // nA is filled only when a default value is allowed.
      if (nf.isDefaultAllowed()) {
        numFormat.nA = nf.getDefaultValue();
      }
      numFormat.validationMessage = nf.getErrorText();
    } else {
      numFormat = null;
    }
  }

  public JsonValueLabel(LabelChain LC, boolean set) {
    super(LC, set);
    if (LC == null) {
      return;
    }
    this.labelvalue = LC.getValue();
  }

}
