/*
 * A variable whose value is the current time of day packed as hhmmss. With autoRefresh on, every
 * getValue reads the clock anew, so a value stored by setValue is replaced at the next read.
 * Otherwise the time is captured at construction and at each reset, and setValue can overwrite it
 * with a parsed integer. collectNames emits a script declaration from this variable's entry in a
 * table.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

// variable that takes its value from the current time stamp
class DateVariable2 extends QuestionVariable {

  protected long dateValue;
  private boolean autoRefresh;

  DateVariable2(String n, boolean aF, SurveyInterview h) {
    super(n, h);
    setFormat(new VariableDefinition(1, 10, "0"));
    autoRefresh = aF;
    if (!autoRefresh)setToday();
  }

  @Override
  public final String[] getValueStrings(String lab) {
    // The flag is restored after the parent call, so only this call sees the frozen value.
    boolean af = autoRefresh;
    autoRefresh = false; // force a single value
    String[] v = super.getValueStrings(lab);
    autoRefresh = af;
    return v;
  }

  @Override
  public final Value getValue() {
    // must set BEFORE!!
    if (autoRefresh)setToday();
    return new Value(dateValue);
  }

  @Override
  public final String getStringValue() {
    Value k = getValue();
    return k.toString();
  }

  @Override
  public final void setValue(String s) {
    // An unparsable string stores 0.
    dateValue = ComputeParser.parseIntOrZero(s);
  }

  @Override
  public final void reset() {
    if (!autoRefresh)setToday();
  }

  /** generates a script-code for this single token. */
  @Override
  public LineBuffer collectNames(NameTree script) {
    LineBuffer z = new LineBuffer();
    NamedValue sv = (NamedValue) script.get(name);
    if (sv != null) {
      Token[] ts = (Token[]) sv.getValue();
      String varModelName = ts[1].getText();
      String defaultFormat = ts[2].getText();
      // The third table token is read as an integer, so an unparsable format appears as 0 in the
      // emitted line.
      int df = ComputeParser.parseIntOrZero(defaultFormat);
      z.addLine("Variable " + this.getFullName() + " = " + varModelName + " " + df + ";");
    }
    return z;
  }

  protected void setToday() {
    TimeStamp t = new TimeStamp();
    // 14:05:09 becomes 140509.
    dateValue = (t.getHour() * 10000) + (t.getMinute() * 100) + t.getSecond();
  }
}
