/*
 * Holds the translation page for one survey and one target language: fixed error and hint texts,
 * plus two maps keyed by text key. One map holds the native texts and the other the translation
 * found for the target language. addNativeText fills both maps together, so they share the same
 * keys. The page starts as successful, and markFailed turns that off.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Text;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.enums.UI_PAGE;

public class TranslationPage extends Base
{

  private static final long serialVersionUID = 4722769355746021152L;
  
  @SuppressWarnings("unused")
  private final String mainHeader = "Language management";
  @SuppressWarnings("unused")
  private final String txtErrLangInput = "@input is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangInsert = "@insert(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangHtml = "&lt;???&gt; is a HTML tag. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangOpenFeatureText = "@openfeaturetext(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangOutdated = "The native text has changed after your translation.<br>If your translation is still correct, click here to commit.";
  @SuppressWarnings("unused")
  private final String txtErrLangSliderRest = "@slider_rest(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangSliderSum = "@slider_sum(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangTarget = "@target(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtSearch = "Search";
  @SuppressWarnings("unused")
  private final String txtEarlierTranslations = "Earlier translations";
  @SuppressWarnings("unused")
  private final String txtLangCommit = "Your translation still fits to the changed native text?";
  
  @SuppressWarnings("unused")
  private LANGUAGE targetLanguage;
  @SuppressWarnings("unused")
  private Map<String, NativeText> nativeTexts;
  @SuppressWarnings("unused")
  private Map<String, Text> targetTexts;
  @SuppressWarnings("unused")
  private String msg;
  @SuppressWarnings("unused")
  private boolean success;
  @SuppressWarnings("unused")
  private String survey;

  public TranslationPage(String surveyName, LANGUAGE targetLanguage)
  {
    super(UI_PAGE.translation);
    this.survey = surveyName;
    nativeTexts = new HashMap<>();
    targetTexts = new HashMap<>();
    // Starts true, so a page counts as successful until markFailed runs.
    success = true;
    // Set before any addNativeText call, since that method looks translations up in this language.
    this.targetLanguage = targetLanguage;
  }

  public final void addNativeText(NativeText nt)
  {
    // A key added twice replaces the earlier entry in both maps. The translation comes from the
    // native text's findTranslation, and whatever it returns for a missing language is stored as
    // is.
    nativeTexts.put(nt.getKey(), nt);
    targetTexts.put(nt.getKey(), nt.getText().findTranslation(targetLanguage));
  }

  public final void setMsg(String languagemsg)
  {
    this.msg = languagemsg;
  }

  public final void markFailed(boolean languageFailed)
  {
    // Turns success off, and no method here turns it on again.
    this.success = false;
  }

}
