package quabedex.base;

/**
 * element entry; two entries are equal when their codes are equal.
 */
public final class ElementKey
{
  public String code;
  public String title;
  public String label;

  public String extra;
  public int order;

  @Override
  public final boolean equals(Object obj)
  {
    if (!(obj instanceof ElementKey)) return false;
    ElementKey other;
    other = (ElementKey)obj;
    return this.code.equals(other.code);
  }

  @Override
  public final int hashCode()
  {
    return (this.code == null) ? 0 : this.code.hashCode();
  }
}
