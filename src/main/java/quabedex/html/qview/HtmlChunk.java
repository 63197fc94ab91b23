/*
 * Pairs a body buffer with a footer and renders them as body, newline, footer, newline.
 */
package quabedex.html.qview;

import quabedex.base.LineBuffer;

final class HtmlChunk
{
  public LineBuffer body;

  public String footer;

  @Override
  public final String toString()
  {
    String yomp=body.toString();

    return yomp+"\n"+footer+"\n";
  }

}
