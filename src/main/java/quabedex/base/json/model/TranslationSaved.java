/*
 * Pairs a saved native text with its translation into one target language. The translation is
 * looked up once, when the object is built, and the lookup is not repeated later.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Text;

public class TranslationSaved
{
  private static final long serialVersionUID = 4722769355746021152L;

  @SuppressWarnings("unused")
  private NativeText nativeText;

  @SuppressWarnings("unused")
  private Text targetText;

  public TranslationSaved(NativeText nativeText, LANGUAGE targetLanguage)
  {
    this.nativeText = nativeText;
    this.targetText = nativeText.getText().findTranslation(targetLanguage);
  }

}
