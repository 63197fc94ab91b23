/*
 * Holds the reply after translations are saved for one survey and target language. It keeps fixed
 * error and prompt texts, including those offering automatic translation of duplicate texts, and a
 * list of saved translations built up by addTranslation. The autotranslation and timestampOnly
 * flags start false and change only through their setters. None of the private fields has a
 * getter.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;

public class TranslationsSaved extends Base
{

  private static final long serialVersionUID = 4722769355746021152L;
  
  @SuppressWarnings("unused")
  private final String txtErrLangInput = "@input is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangInsert = "@insert(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangHtml = "&lt;???&gt; is a HTML tag. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangOutdated = "The native text has changed after your translation.<br>If your translation is still correct, click here to commit.";
  @SuppressWarnings("unused")
  private final String txtErrLangSliderRest = "@slider_rest(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtErrLangSliderSum = "@slider_sum(???) is a Q. keyword. Please keep it unchanged.";
  @SuppressWarnings("unused")
  private final String txtEarlierTranslations = "Earlier translations";
  @SuppressWarnings("unused")
  private final String txtLangCommit = "Your translation still fits to the changed native text?";
  @SuppressWarnings("unused")
  private final String txtAutoTranslationOfDuplicates = "Automatic translation of duplicates";
  @SuppressWarnings("unused")
  private final String txtAutoTranslation1 = "There are other occurences of this text";
  @SuppressWarnings("unused")
  private final String txtAutoTranslation2 = "Do you want to translate the duplicates automatically?";
  @SuppressWarnings("unused")
  private final String txtAutoTranslation3 = "Overwrite existing texts";
    
  
  @SuppressWarnings("unused")
  private LANGUAGE targetLanguage;
  @SuppressWarnings("unused")
  List<TranslationSaved> translations;
  @SuppressWarnings("unused")
  private boolean autotranslation;
  @SuppressWarnings("unused")
  private boolean timestampOnly;
  @SuppressWarnings("unused")
  private String msg;
  @SuppressWarnings("unused")
  private String survey;

  public TranslationsSaved(String survey, LANGUAGE targetLanguage)
  {
    super(UI_PAGE.translationssaved);
    this.survey = survey;
    this.targetLanguage = targetLanguage;
    // A linked list keeps translations in the order addTranslation received them, duplicates
    // included.
    translations = new LinkedList<>();
  }

  public final void addTranslation(TranslationSaved ts)
  {
    // Makes no null check, so a null entry is stored as is.
    translations.add(ts);
  }
  public final void setMsg(String languagemsg)
  {
    this.msg = languagemsg;
  }
  
  public final void setAutotranslation(boolean b)
  {
    // Stays false unless set here, since the constructor leaves it at its default.
    this.autotranslation = b;
  }

  public final void setTimestampOnly(boolean b)
  {
    this.timestampOnly = b;
  }

}
