/*
 * Models the page for generating and downloading native-language text resources. It holds fixed
 * labels, a map for choosing a language, an info message with its CSS class, download fields and
 * the list of NativeText entries. The no-argument constructor delegates to the list constructor,
 * so every construction path runs the same null handling for nativeTexts.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Ressources;
import quabedex.base.CSS_CLASS;
import quabedex.base.enums.UI_PAGE;

/**
 * To create json for GUI
 * 
 *
 */
public class EditNativeLangPage extends Base {
	private static final long serialVersionUID = -1272886599950353095L;

	private final String mainHeader = "Edit native language ressources";
	private final String filename = "nativelang.lrs";

	private final String startingDownloadMsg = "Download is starting.";
	/**
	 * Each instance fills this by calling LANGUAGE.getDescriptions() when it is created.
	 */
	private final Map<LANGUAGE, String> allLanguages = LANGUAGE.getDescriptions();
	private final String buttonRebuild = "Rebuild & Save";
	private final String buttonDownload = "Download";
	private final String txtChooseLang = "Choose a language...";
	private final String nativeLangMissing = "... missing native language ressources";
	private String infoMessage = "Here you can generate the translatable textlist from your native script.";
	private String infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);

	private LANGUAGE currentLanguage;
	private boolean triggerDownload;
	private String downloadTmpFile;
	private List<NativeText> nativeTexts;
	
	public EditNativeLangPage() {
		this(null);
	}
	
	/**
	 * Use a pregenerated list of texts and let the user choose a language
	 * @param texts
	 */
	public EditNativeLangPage(List<NativeText> texts) {
		super(UI_PAGE.editnativelang);
		// The given list object itself is kept, so later changes by the caller show up here. Null
		// becomes a new empty LinkedList, so nativeTexts is never null after construction.
		this.nativeTexts = texts == null ? new LinkedList<>() : texts;
	}
	
	public final void setInfoMessage(String info) {
		this.infoMessage = info;
	}
	
	public final void setTriggerDownload(boolean value) {
		this.triggerDownload = value;
	}
	
	public final void setDownloadTmpFile(String calledWith) {
		this.downloadTmpFile = calledWith;
	}
}
