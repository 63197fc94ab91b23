/*
 * Keeps only the last size characters of a string.
 */
package quabedex.base;

final class LastCharsFilter extends SizedObject
{
  LastCharsFilter(int size)
  {
    this.size = size;
  }

  @Override
  public final String transform (String src)
  {
    int start;
    {
      start = src.length() - size;
      // Shorter input is returned whole.
      if (start < 0)
        start = 0;
      return src.substring(start);
    }
  }
}
