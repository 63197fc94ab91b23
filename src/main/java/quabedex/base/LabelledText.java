package quabedex.base;

/**
 * named text whose source can be expanded into a final value.
 */
public final class LabelledText implements Named
{
  /** label of text being read */
  private String name;
  /** original source text to be expanded */
  private String source;
  /** final text everything has been resolved */
  private String value;

  /**
   * create new labelled text with source text
  */
  LabelledText (String name, String text)
  {
    this.name = name;
    source = text;
  }

  public final void setValue (String textValue)
  {
    value = textValue;
  }

  @Override
  public final String getName ()
  {
    return name;
  }

  /**
   * expand the source text with the given table.
   */
  public final String resolve (MacroTable tb, SurveyInterview context)
  {
    // Returns the expansion only; callers must pass it to setValue for getValue to return it.
    return tb.expandWith(source, context);
  }

  public final String getValue ()
  {
    return value;
  }
}
