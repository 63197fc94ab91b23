/*
 * Holds the language management page of one survey. It keeps fixed labels, the native language and
 * its last change, the languages in use with their assigned translator IDs, translator display
 * names, and per-language change times of texts and .lrs files. The constructor starts every map
 * empty, and the add and set methods fill them, turning dates into day.month.year
 * hour:minute:second strings. addLanguageTranslator relies on addLanguage to create a language's
 * list first. None of the private fields has a getter.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quabedex.base.User;
import quabedex.base.enums.UI_PAGE;

public class TranslationMainPage extends Base
{
  private static final long serialVersionUID = 4722769355746021152L;

  @SuppressWarnings("unused")
  private final String mainHeader = "Language management";

  @SuppressWarnings("unused")
  private final String txtAddLanguage = "Add a language";
  @SuppressWarnings("unused")
  private final String txtAssignedUsers = "Assigned translators";
  @SuppressWarnings("unused")
  private final String txtChooseLang = "Choose a language...";
  @SuppressWarnings("unused")
  private final String txtLanguage = "Language";
  @SuppressWarnings("unused")
  private final String txtLrsFile = ".lrs file";
  @SuppressWarnings("unused")
  private final String txtLrsImport = "Import .lrs file";
  @SuppressWarnings("unused")
  private final String txtNativeLanguage = "Native language";
  @SuppressWarnings("unused")
  private final String txtOverwriteAssigned = "Overwrite existing texts";
  @SuppressWarnings("unused")
  private final String txtSave = "Save";
  @SuppressWarnings("unused")
  private final String txtSaveLrs = "Do you want to export this translation to your survey?";
  @SuppressWarnings("unused")
  private final String txtSelectTranslators = "Select translators";

  @SuppressWarnings("unused")
  private final String fileUploadMsg = "Here you can import translated texts from a language ressource file (.lrs) to the selected target language.";
  @SuppressWarnings("unused")
  private final String selectFileMsg = "Please select a file.";
  @SuppressWarnings("unused")
  private String txt_select_file = "Select file.";
  @SuppressWarnings("unused")
  private String uploadingFile = "Uploading file...";
  
  @SuppressWarnings("unused")
  private String nativeLangLastModified;
  @SuppressWarnings("unused")
  private LANGUAGE nativeLanguage;
  @SuppressWarnings("unused")
  private String survey;
  @SuppressWarnings("unused")
  private String msg;

  @SuppressWarnings("unused")
  private final Map<LANGUAGE, String> allLanguages = LANGUAGE.getDescriptions();

  @SuppressWarnings("unused")
  private Map<String, String> translators;
  @SuppressWarnings("unused")
  private Map<LANGUAGE, List<String>> languages;
  @SuppressWarnings("unused")
  private Map<LANGUAGE, String> languageLastModified;
  @SuppressWarnings("unused")
  private Map<LANGUAGE, String> lrsLastModified;
  @SuppressWarnings("unused")
  private boolean isTranslator;
  @SuppressWarnings("unused")
  private boolean success;

  public TranslationMainPage(String survey)
  {
    super(UI_PAGE.translationmain);
    this.survey = survey;
    // Starts as an empty string, so the message is not null before setMsg.
    msg = "";
    languages = new HashMap<>();
    this.translators = new HashMap<>();
    this.languageLastModified = new HashMap<>();
    this.lrsLastModified = new HashMap<>();
  }

  public final void addLanguage(LANGUAGE language)
  {
    // Adds an empty translator list only when the language is new, so a second call keeps the
    // translators already assigned.
    if (!languages.containsKey(language)) {
     languages.put(language, new ArrayList<>());
    }
  }

  public final void addLanguageTranslator(LANGUAGE language, String translatorId)
  {
    // Creates the list before the lookups below, which would otherwise get null. A repeated
    // translator ID is skipped, so adding A, B, A for one language leaves [A, B].
    addLanguage(language);
    if (!languages.get(language).contains(translatorId)) {
      languages.get(language).add(translatorId);
    }
  }

  public final void setMsg(String msg)
  {
    this.msg = msg;
  }

  public final void setNativeLangLastModified(Date lastModified)
  {
    // A null date clears the stored value instead of reaching the formatter.
    if(lastModified == null) {
      this.nativeLangLastModified = null;
    } else {
      // Formats in the default time zone with a two-digit day and month, a four-digit year and
      // 24-hour time, using a new formatter per call.
      this.nativeLangLastModified = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastModified);
    }
  }

  public final void setTranslator(boolean translator)
  {
    this.isTranslator = translator; 
  }

  public final void addTranslator(User user)
  {
    if (user == null) {
      return;
    }

    // Keyed by user ID, so adding the same user again overwrites the entry; the value joins
    // company and name with a slash.
    this.translators.put(user.getId(), user.getCompany() + "/" + user.getName());
  }

  public final void setLanguageLastModified(LANGUAGE language, Date lastModified)
  {
    // If either argument is null the map stays unchanged, so a language without a date simply has
    // no entry.
    if (language == null || lastModified == null) {
      return;
    }
    
    this.languageLastModified.put(language, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastModified));    
  }

  public final void setLrsLastModified(LANGUAGE language, Date lastModified)
  {
    if (language == null) {
      return;
    }
    
    // Unlike setLanguageLastModified, a missing date stores an empty string, so the language still
    // gets an entry.
    if (lastModified == null) {
      this.lrsLastModified.put(language, "");
      return;
    }
    
    this.lrsLastModified.put(language, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(lastModified));
  }

  public final void setSuccess(boolean success)
  {
    this.success = success;
  }

  public final void setNativeLanguage(LANGUAGE nativeLanguage)
  {
    this.nativeLanguage = nativeLanguage;
  }
}
