package quabedex.base;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quabedex.base.enums.SCRIPT_COMMAND;

/**
 * Shared text, format objects and HTML helpers for the generated pages; all members are static.
 */
public final class Ressources
{
    static
    {
        // The formatter built here is discarded at once, so this block has no effect on any field
        // or on later formatting.
        new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }

    /**
     * Formatierungsobjekt für Datum nach dem deutschen Muster.
     */
    public final static DateFormat dateOnlyFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Formatierungsobjekt für Uhrzeit nach dem deutschen Muster.
     */
    public final static DateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm");
    /**
     * Locale-Objekt für Zahlendarstellung, das festlegt, dass
     * als Dezimaltrennungszeichen ein Punkt verwendet wird.
     */
    public final static DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols(Locale.US);
    /**
     * HTML-Text für die Unterstützung der Fehlerseiten an den
     * Browser.
     */
    public final static String errorMessageHtml =
            "Something was wrong with your input.<br>Please check the number of parameters in each row.<br>" +
                    "<a class=\"menu_button\" onclick=\"window.history.back()\">" + renderElement(DOM_ELEMENT.SPAN, "Back", CSS_CLASS.NONE) + "</a>";
    /**
     * Hinweistext zum Befehl multiexportlimit.
     */
    public final static String multiExportLimitText = SCRIPT_COMMAND.multiexportlimit.toString() + " limits variable.";

    /**
     * Erzeugt eins der verfügbaren Datenformate aus seiner String-
     * Darstellung. Groß-/Kleinschreibung wird ignoriert.<br>
     * Im Falle eines Fehlers wird UNKNOWN zurückgegeben.
     *
     * @param dfName Name des Datenformats in der Standard-
     *               schreibweise.
     * @return Datenformat als bereits existierendes enum-Objekt.
     */
    public static DATAFILEFORMAT parseDataFileFormat(final String dfName)
    {
        try
        {
            // toUpperCase uses the default locale, so under some locales letters may map
            // differently and valueOf then fails into UNKNOWN.
            return DATAFILEFORMAT.valueOf(dfName.toUpperCase());
        } catch (final Exception ex)
        {
            // Catches both a null name (NullPointerException) and an unknown name
            // (IllegalArgumentException), so callers never see an exception.
            return DATAFILEFORMAT.UNKNOWN;
        }
    }

    /**
     * Erzeugt die Ausgabe für den Survey-Namen in der
     * HTML-Ausgabe der Seite.
     *
     * @param surveyName Name des Surveys als String.
     * @return darstellungsfertiger Text als String
     */
    public static String surveyLabel(final String surveyName)
    {
        return "survey: " + surveyName;
    }

    /**
     * Erzeugt den Produktionszeitpunkt-Text für die HTML-
     * Ausgabe mit Datums- und Uhrzeitangabe.
     *
     * @return darstellungsfertiger Text als String
     */
    public static String producedText()
    {
        // Uses the default locale's date and time style, unlike the fixed German patterns above,
        // so the output differs between machines.
        return "produced: " + SimpleDateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * Erzeugt den Text zum Release-Tag der aktuellen Software
     * für die HTML-Ausgabe.
     *
     * @return darstellungsfertiger Text als String
     */
    public static String releaseText()
    {
        return "by Examplesoft Q. release: 2216";
    }

    /**
     * Any element without a case here yields an empty tag name, producing malformed markup such as
     * "< class=...>".
     */
    private static String tagName(final DOM_ELEMENT element)
    {
        switch (element)
        {
            case DIV:
                return "div";
            case LABEL:
                return "label";
            case SPAN:
                return "span";
            case H1:
                return "h1";
            default:
                return "";
        }

    }

    /**
     * Erzeugt ein enum-Objekt zur Angabe des VarIncType anhand seiner
     * String-Darstellung. Unbekannte Werte und null ergeben NORMAL.
     *
     * @param st VarIncType als String
     * @return VarIncType als Objekt.
     */
    public static VARINC_TYPE parseVarIncType(final String st)
    {
        if (st == null)
        {
            return VARINC_TYPE.NORMAL;
        }
        // Matching is case-insensitive against the constant names, so "normal" and "NORMAL" give
        // the same result.
        for (final VARINC_TYPE vit : VARINC_TYPE.values())
        {
            if (st.equalsIgnoreCase(vit.name()))
            {
                return vit;
            }
        }
        return VARINC_TYPE.NORMAL;
    }

    /**
     * Erzeugt einen gültigen CSS-Klassennamen als String
     * aus einem enum-Objekt.
     *
     * @param cls Benötigte CSS-Klasse als Objekt
     * @return Gültiger CSS-Name als String
     */
    public static String cssClassName(final CSS_CLASS cls)
    {
        // These names must match the stylesheet; renaming a constant here changes the class
        // written into every page.
        switch (cls)
        {
            case ACTIVE:
                return "active";
            case ADDABLE:
                return "addable";
            case CLICKABLE:
                return "clickable";
            case CLICKABLE_AREA:
                return "clickable_area";
            case DATA_RANGE:
                return "datarange";
            case DATEINPUT:
                return "dateinput";
            case DEFAULT_TABLE:
                return "defaulttable";
            case DELETABLE:
                return "deletable";
            case DOWNLOADABLE:
                return "downloadable";
            case EDITABLE:
                return "editable";
            case EDIT_COLMAPTABLE:
                return "editcolmaptable";
            case EDIT_GTCTABLE:
                return "editgtctable";
            case EDIT_MAINTABLE:
                return "editmaintable";
            case EDIT_VARINCTABLE:
                return "editvarinctable";
            case ERROR_MSG:
                return "errormessage";
            case FILENAME:
                return "filename";
            case ICON_TEXT:
                return "icontext";
            case IDS_TABLE:
                return "idstable";
            case IMPORTABLE:
                return "importable";
            case INACTIVE:
                return "inactive";
            case INFO_MSG:
                return "infomessage";
            case LANGUAGE_TABLE:
                return "languagetable";
            case LINK:
                return "link";
            case MENU_BUTTON:
                return "menu_button";
            case MENU_BUTTON_INACTIVE:
                return "menu_button_inactive";
            case NO_USB_ANDROID:
                return "nousbandroid";
            case OVERVIEW_TABLE:
                return "overviewtable";
            // NONE deliberately yields an empty string so an element can carry no effective class.
            case NONE:
                return "";
            case PBAROUT:
                return "pbarout";
            case PBARIN:
                return "pbarin";
            case QUOTA_BAR:
                return "quotabar";
            case QUOTA_BAR_BACK:
                return "quotabarback";
            case QUOTA_BAR_FRONT:
                return "quotabarfront";
            case QUOTA_DESC:
                return "quotadesc";
            case QUOTA_FULL:
                return "quotafull";
            case QUOTA_ID:
                return "quotaid";
            case QUOTA_TARGET:
                return "quotatarget";
            case QUOTA_OVERFULL:
                return "quotaoverfull";
            case QUOTA_UNDERFULL:
                return "quotaunderfull";
            case REFRESHABLE:
                return "refreshable";
            case RUNNABLE:
                return "runnable";
            case SCRIPTCHECK_ERROR:
                return "scriptcheckerror";
            case SCRIPTCHECK_TABLE:
                return "scriptchecktable";
            case SCRIPTCHECK_WARNING:
                return "scriptcheckwarning";
            case SERVER_UPLOAD_TABLE:
                return "serveruploadtable";
            case SPACER:
                return "spacer";
            case START_TABLE:
                return "starttable";
            case STATISTICS_DESC:
                return "statsdesc";
            case STATISTICS_ABSOLUTE:
                return "statsabsolute";
            case STATISTICS_PERCENT:
                return "statspercent";
            case STATISTICS_TABLE:
                return "statstable";
            case STATUS_TABLE:
                return "statustable";
            case SUCCESS_MSG:
                return "successmessage";
            case TITLE_INFO:
                return "titleinfo";
            case USER_TABLE:
                return "usertable";
            case WARNING_MSG:
                return "warningmessage";
            default:
                return "";
        }
    }

    /**
     * Erzeugt den gesamten Attributtext zur Darstellung der
     * übergebenen CSS-Klassennamen aus den als enum-Objekten
     * konzipierten Namen.
     *
     * @param classes enum-Objekte der CSS-Klassen
     * @return gültiger HTML-Text zur korrekten Ausgabe.
     */
    public static String cssClassNames(final CSS_CLASS... classes)
    {
        // With no arguments the result is an empty string; NONE entries add only spaces, which
        // trim removes at the ends but not between names.
        String st = "";
        for (final CSS_CLASS cls : classes)
        {
            st += cssClassName(cls) + " ";
        }
        return st.trim();
    }

    /**
     * Erzeugt ein komplettes DOMElement-Paar mit Information
     * über die gewünschte Klasse und den gewünschten
     * Inhalt dazwischen.
     *
     * @param element Art des DOM-Elements
     * @param content Inhaltstext als String
     * @param cls     als enum-Objekt dargestellter Klassen-Name
     * @return darstellungsfertiger Text als String
     */
    public static String renderElement(final DOM_ELEMENT element, final String content, final CSS_CLASS cls)
    {
        return renderElementWithId(element, content, cls, null);
    }

    /**
     * Erzeugt ein komplettes DOMElement-Paar mit Information
     * über die gewünschte ID, den Namen der gewünschten
     * Klasse und den Inhalt dazwischen. Bei Labels wird die
     * ID als for-Attribut ausgegeben.
     *
     * @param element Art des DOM-Elements
     * @param content Inhaltstext als String
     * @param cls     als enum-Objekt dargestellter Klassen-Name
     * @param uid     ID des DOM-Elements oder null
     * @return darstellungsfertiger Text als String
     */
    public static String renderElementWithId(final DOM_ELEMENT element, final String content, final CSS_CLASS cls, final String uid)
    {
        String idString = "";
        if (uid != null)
        {
            // A label references another element, so the id is written as its for attribute; all
            // other elements get a real id.
            idString = element == DOM_ELEMENT.LABEL ? " for" : " id";
            idString += "=\"" + uid + "\"";
        }
        // Neither content nor uid is escaped, so the caller must pass text that is already valid
        // HTML.
        return "<" + tagName(element) + idString + " class=\"" + cssClassName(cls) + "\">" + content + "</" + tagName(element) + ">";
    }


    /**
     * Arten der DOM-Elemente, die renderElement erzeugen kann.
     */
    public enum DOM_ELEMENT
    {
        DIV, H1, LABEL, SPAN
    }

    /**
     * Arten der Meldungen auf den Verwaltungsseiten.
     */
    public enum MSG_TYPE
    {
        ERROR, INFO, WARNING
    }

    /**
     * Seitenvorlagen der Verwaltungsoberfläche.
     */
    public enum PAGE
    {
        ADMINTEMPL, CONTENTFRAME
    }

    /**
     * Antwortcodes der Übertragung zwischen Server und Tablet; die Namen werden als Text und
     * serialisiert übertragen.
     */
    public enum SU_RETURN_CODE
    {
        ACK, NACK, NEXT_CASE, NO_ACCESS, SURVEY_ACTIVE, SURVEY_EXISTS, TRANSFER_ERROR, TRANSFER_FINISHED
    }

    /**
     * Verfügbare Datenformate des Datenexports; parseDataFileFormat liest sie aus ihrem Namen.
     */
    public enum DATAFILEFORMAT
    {
        ASCII, AUDIO, CSV, CSVGTC, MISC, OPN, PHOTO, SPSS, VIDEO, UNKNOWN
    }

    /**
     * Art der exportierten Fälle: abgebrochene (BRK) oder vollständige (CMPL).
     */
    public enum DATAFILETYPE
    {
        BRK, CMPL
    }

    /**
     * Schreibweise der var.inc-Datei; parseVarIncType liest sie aus ihrem Namen.
     */
    public enum VARINC_TYPE
    {
        NORMAL, LEGACY
    }

    /**
     * Befehle, die über adb serialisiert an die App auf dem Tablet geschickt werden.
     */
    public enum ADB_PROTOCOL_COMMAND
    {
        DELETE_SURVEY, DEVICE_INFO, FACTORY_RESET, IMPORT_CANCELLED, IMPORT_COMPLETED, LICENSE_APP,
        SET_AUTOSTART_APPBLOCK, SET_AUTOSTART_NETBLOCK, START_APPBLOCK, START_NETBLOCK, STOP_APPBLOCK,
        STOP_NETBLOCK, SURVEY_UPLOAD, SURVEY_UPLOAD_REQUEST, UNSET_DEVICE_OWNER
    }
}
