/*
 * QViewFactory variant whose isEnabled always reports true.
 */
package quabedex.html.qview;

import quabedex.base.TextPrinter;

public final class EnabledQViewFactory extends QViewFactory
{

  public EnabledQViewFactory(TextPrinter tp)
  {
    super(tp);
  }
  
  @Override
  public final boolean isEnabled()
  {
    return true;
  }
}
