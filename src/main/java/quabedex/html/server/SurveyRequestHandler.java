package quabedex.html.server;

import com.google.gson.Gson;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.BuildFlags;
import quabedex.base.DataEntity;
import quabedex.base.DataIdentifier;
import quabedex.base.IdManager;
import quabedex.base.LineBuffer;
import quabedex.base.OpenMediaExportTag;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.DATAFILEFORMAT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.SummaryConfig;
import quabedex.base.SurveyInterview;
import quabedex.base.SurveyState;
import quabedex.base.User;
import quabedex.base.VarIncSettings;
import quabedex.base.datatransfer.android.adb.AdbClient;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.filter.ExcludedDataFileFilter;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DocPage;
import quabedex.base.json.model.EditCasePage;
import quabedex.base.json.model.EditColmapPage;
import quabedex.base.json.model.EditDataPage;
import quabedex.base.json.model.EditNativeLangPage;
import quabedex.base.json.model.EditSurveyPage;
import quabedex.base.json.model.EditVarIncPage;
import quabedex.base.json.model.ErrorPage;
import quabedex.base.json.model.ExportDataPage;
import quabedex.base.json.model.GtcTableAssign;
import quabedex.base.json.model.GtcTablesPage;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IdsPage;
import quabedex.base.json.model.LicenseResultPage;
import quabedex.base.json.model.NewSurveyPage;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.QuotaMenuPage;
import quabedex.base.json.model.ReportingSetupPage;
import quabedex.base.json.model.StartInterviewPage;
import quabedex.base.json.model.TranslationMainPage;
import quabedex.base.json.model.TranslationPage;
import quabedex.base.json.model.TranslationSaved;
import quabedex.base.json.model.TranslationsSaved;
import quabedex.base.misc.FileUtils;

/**
 * Helper of the survey server: the admin actions it hands on (translations, Android kiosk, survey
 * settings and files, case data, exports, IDs, licence) and the JSON, text and error answers.
 */
public final class SurveyRequestHandler {
	private SurveyRequestHandler3 server;

	/**
	 * The handler keeps the server it was given and does all its storage and state work through
	 * it.
	 */
	public SurveyRequestHandler(SurveyRequestHandler3 server) {
		this.server = server;
	}

	// ---- Translations (translation project of the survey in the database, DatabaseAccess) ----

	// dotranslation: the native texts of the survey with their texts in the target language "lang".
	public final void showTranslation(HttpServletRequest req, HttpServletResponse res, String s) {
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));
		TranslationPage page = new TranslationPage(s, lang);

		// A null language never reaches findTargetLanguage, because the check short-circuits.
		if (lang == null || server.getDatabaseAccess().findTargetLanguage(s, lang) == null) {
			page.markFailed(true);
			page.setMsg("This language is not part of the translation project.");
		} else {
			for (NativeText text : collectNativeTexts(s)) {
				// Native texts with no text are left out of the page.
				if (text.hasText())
					page.addNativeText(text);
			}
		}
		writeJson(res, page);
	}

	// savetranslation: stores the translation "text" of the native text "key" in the language "lang";
	// "timestamponly" confirms an existing translation after its native text changed,
	// "autotranslation" gives the other native texts of the same wording the same translation
	// ("overwrite": also where they have one already).
	public final void saveTranslation(HttpServletRequest req, HttpServletResponse res, String s) {
		DatabaseAccess db = server.getDatabaseAccess();
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));
		String key = req.getParameter("key");
		String translation = req.getParameter("text");
		boolean timestampOnly = req.getParameter("timestamponly") != null;
		NativeText nativeText;

		// The checks short-circuit, so nativeText is assigned only when lang, key and the text are
		// usable. It is always non-null past this block. With timestamponly the text may be
		// missing.
		if (lang == null || key == null || (translation == null && !timestampOnly)
				|| (nativeText = db.findNativeText(s, key)) == null) {
			showError(res, "The translation could not be saved.");
			return;
		}

		TranslationsSaved page = new TranslationsSaved(s, lang);
		page.setTimestampOnly(timestampOnly);
		// The existing translation is looked up before anything changes. It is used only to
		// refresh its date when timestamponly is set.
		Text target = nativeText.getText().findTranslation(lang);
		if (timestampOnly) {
			// Without an existing translation, a timestamp-only request changes nothing on the
			// text, but it is still saved and reported below.
			if (target != null)
				target.setModified(new Date());
		} else {
			nativeText.getText().addTranslation(new Text(translation, lang));
		}
		db.saveNativeText(nativeText);
		// A copy without the project is reported, for the same JSON reason as in
		// collectNativeTexts.
		page.addTranslation(new TranslationSaved(new NativeText(nativeText.getKey(), nativeText.getText()), lang));

		if (!timestampOnly) {
			boolean auto = req.getParameter("autotranslation") != null;
			boolean overwrite = req.getParameter("overwrite") != null;

			for (NativeText other : db.findProject(s).getTextlist()) {
				// A native text counts as a duplicate only if it is a different, active text with
				// exactly the same native wording.
				if (other.equals(nativeText) || !other.isActive()
						|| !other.getText().getText().equals(nativeText.getText().getText()))
					continue;
				target = other.getText().findTranslation(lang);
				// Without autotranslation, duplicates are only flagged and nothing is written for
				// them.
				if (!auto) {
					// the page offers to translate these duplicates too
					page.setAutotranslation(true);
				} else if (target == null || target.getText().isEmpty() || overwrite) {
					other.getText().addTranslation(new Text(translation, lang));
					db.saveNativeText(other);
					page.addTranslation(new TranslationSaved(new NativeText(other.getKey(), other.getText()), lang));
				}
			}
		}

		TargetLanguage targetLanguage;
		// The language's modified date is bumped after every save, including timestamp-only ones.
		// A language not in the project is skipped.
		if ((targetLanguage = db.findTargetLanguage(s, lang)) != null) {
			targetLanguage.setModified(new Date());
			db.saveTargetLanguage(targetLanguage);
		}
		page.setMsg("Translation saved.");
		writeJson(res, page);
	}

	// translation (and adminmenu "translation"): the languages of the translation project.
	public final void showTranslationMain(HttpServletResponse res, String s, User user) {
		writeTranslationMain(res, s, user, "", true);
	}

	// addlanguage: adds the target language "lang" to the translation project.
	public final void addLanguage(HttpServletRequest req, HttpServletResponse res, String s, User user) {
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));

		if (lang == null) {
			writeTranslationMain(res, s, user, "Please choose a language.", false);
			return;
		}
		server.getDatabaseAccess().addTargetLanguage(s, lang);
		writeTranslationMain(res, s, user, "Language added.", true);
	}

	// downloadnativelang (true): the native texts as a file to download ("key text" lines);
	// editnativelang (false): the native texts.
	public final void setTranslationEnabled(HttpServletResponse res, String s, boolean download) {
		List<NativeText> texts = collectNativeTexts(s);
		Collections.sort(texts, new NativeTextNameComparator(this));
		EditNativeLangPage page = new EditNativeLangPage(texts);

		if (download) {
			LineBuffer lines = new LineBuffer();
			for (NativeText text : texts)
				lines.addLine(text.getKey() + " " + text.getText().getText());
			String file = writeDownloadFile(lines, "nativelang.lrs");
			page.setTriggerDownload(file != null);
			page.setDownloadTmpFile(file);
		}
		writeJson(res, page);
	}

	// lang2lrs: writes the translation into the language "lang" to the survey as the language
	// ressource file <lang>.lrs (text folder), the file an interview loads for that language.
	public final void setTranslators(HttpServletRequest req, HttpServletResponse res, String s, User user) {
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));

		if (lang == null) {
			writeTranslationMain(res, s, user, "Please choose a language.", false);
			return;
		}

		List<NativeText> texts = collectNativeTexts(s);
		// The line order of the .lrs file follows NativeTextAscComparator.
		Collections.sort(texts, new NativeTextAscComparator(this));
		LineBuffer lrs = new LineBuffer();
		for (NativeText text : texts) {
			Text translation = text.getText().findTranslation(lang);
			// Missing or empty translations get no line, so the .lrs file holds only translated
			// keys.
			if (translation != null && !translation.getText().isEmpty())
				lrs.addLine(text.getKey() + " " + translation.getText());
		}
		// The file is named after the enum constant, which is the same name writeTranslationMain
		// reads the date of.
		server.getResourceAccess().putValue(s, lang.name() + ".lrs", lrs);
		writeTranslationMain(res, s, user, "The translation was saved to the survey as " + lang.name() + ".lrs.", true);
	}

	// lrs2translation: merges an uploaded language ressource file ("key text" lines) into the
	// language "lang"; "overwrite" replaces existing translations.
	public final void deleteLang(HttpServletRequest req, HttpServletResponse res, String s, User user) {
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));
		Part part = SurveyRequestHandler3.getUploadedFile(req);

		if (lang == null || part == null) {
			writeTranslationMain(res, s, user, "Please choose a language and a file.", false);
			return;
		}

		String msg;
		try {
			msg = server.getDatabaseAccess().mergeTranslations(s, part.getInputStream(), lang,
					req.getParameter("overwrite") != null);
		} catch (IOException e) {
			e.printStackTrace();
			msg = "Couldn't read LRS file.";
		}
		// Success is judged only by the wording mergeTranslations returns. If that text changes,
		// the page shows every merge as failed.
		writeTranslationMain(res, s, user, msg, msg.endsWith(" translations merged."));
	}

	// rebuildnativelang: reads the native texts anew from the survey's script, in the language "lang".
	public final void saveLanguageAssign(HttpServletRequest req, HttpServletResponse res, String s) {
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));
		String msg = "Please choose the language of your script.";

		if (lang != null) {
			server.getDatabaseAccess().importNativeTexts(s, server.buildSurveyPage(s), lang);
			msg = "The native language ressources were rebuilt.";
		}

		List<NativeText> texts = collectNativeTexts(s);
		Collections.sort(texts, new NativeTextNameComparator(this));
		EditNativeLangPage page = new EditNativeLangPage(texts);
		page.setInfoMessage(msg);
		writeJson(res, page);
	}

	// settranslators: assigns the translators "translators" (JSON list of user ids) to the language "lang".
	public final void uploadNativeLang(HttpServletRequest req, HttpServletResponse res, String s, User user) {
		DatabaseAccess db = server.getDatabaseAccess();
		LANGUAGE lang = parseLanguage(req.getParameter("lang"));
		TargetLanguage target;

		if (lang == null || (target = db.findTargetLanguage(s, lang)) == null) {
			writeTranslationMain(res, s, user, "Please choose a language of this project.", false);
			return;
		}

		String translators = req.getParameter("translators");
		// Without the parameter, the list stays empty and the language ends up with no assigned
		// translators.
		List<String> ids = new LinkedList<>();
		if (translators != null)
			ids = new Gson().fromJson(translators, new StringListTypeToken(this).getType());
		target.setAssignedTranslators(ids);
		db.saveTargetLanguage(target);
		writeTranslationMain(res, s, user, "Translators saved.", true);
	}

	private void writeTranslationMain(HttpServletResponse res, String s, User user, String msg, boolean success) {
		DatabaseAccess db = server.getDatabaseAccess();
		RessourceAccess ra = server.getResourceAccess();
		TranslationMainPage page = new TranslationMainPage(s);
		Project project;

		if ((project = db.findProject(s)) != null) {
			page.setNativeLanguage(project.getNativeLanguage());
			page.setNativeLangLastModified(project.getModified());
		}
		for (LANGUAGE lang : db.findLanguages(s)) {
			page.addLanguage(lang);
			for (String translator : db.findAssignedTranslators(s, lang))
				page.addLanguageTranslator(lang, translator);
			TargetLanguage target;
			if ((target = db.findTargetLanguage(s, lang)) != null)
				page.setLanguageLastModified(lang, target.getModified());
			page.setLrsLastModified(lang, ra.getDateOf(s, lang.name() + ".lrs"));
		}
		for (User translator : ra.listDataRefs()) {
			if (translator.hasRole(USERROLE.translator))
				page.addTranslator(translator);
		}
		page.setTranslator(user.hasRole(USERROLE.translator));
		page.setMsg(msg);
		page.setSuccess(success);
		writeJson(res, page);
	}

	// The language named by a request parameter; null if missing or unknown.
	private static LANGUAGE parseLanguage(String name) {
		// The match is exact and case sensitive against the constant names. A null name never
		// matches, so null comes back.
		for (LANGUAGE lang : LANGUAGE.values()) {
			if (lang.name().equals(name))
				return lang;
		}
		return null;
	}

	// The active native texts of the survey's translation project. The page gets copies without
	// their project: an entity refers to its project and that back to its texts, which JSON can't hold.
	private List<NativeText> collectNativeTexts(String s) {
		List<NativeText> texts = new LinkedList<>();
		Project project;

		if ((project = server.getDatabaseAccess().findProject(s)) != null) {
			for (NativeText text : project.getTextlist()) {
				if (text.isActive()) {
					// The copy is marked active explicitly, so the page shows the same state the
					// filter above checked.
					NativeText copy = new NativeText(text.getKey(), text.getText());
					copy.setActive(true);
					texts.add(copy);
				}
			}
		}
		return texts;
	}

	// ---- Android kiosk (the app/net block, autostart and device owner of the device at adb) ----

	// Runs the command on the device at adb and reports on the adb manager page whether it worked.
	private void runAdb(HttpServletResponse res, Predicate<AdbClient> command, String done, String failed) throws IOException {
		// ok stays false when connecting or the command throws, so any exception shows the failure
		// text.
		boolean ok = false;
		try {
			// A new connection is opened for each command.
			ok = command.test(AdbClient.connect(server.getAdbApp()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		server.writeAdbManager(res.getWriter(), ok ? done : failed);
	}

	// autostartappblockoff / autostartappblockon
	public final void setTransferFlagA(HttpServletResponse res, boolean autostart) throws IOException {
		runAdb(res, adb -> adb.setAutostartAppblock(autostart), "Autostart of the App-Block was changed.", "Couldn't change the autostart of the App-Block.");
	}

	// autostartnetblockoff / autostartnetblockon
	public final void setTransferFlagB(HttpServletResponse res, boolean autostart) throws IOException {
		runAdb(res, adb -> adb.setAutostartNetblock(autostart), "Autostart of the Net-Block was changed.", "Couldn't change the autostart of the Net-Block.");
	}

	// startappblock
	public final void showTransferPage(HttpServletResponse res) throws IOException {
		runAdb(res, adb -> adb.startAppblock(), "The App-Block was started.", "Couldn't start the App-Block.");
	}

	// startnetblock
	public final void showTransferSetup(HttpServletResponse res) throws IOException {
		runAdb(res, adb -> adb.startNetblock(), "The Net-Block was started.", "Couldn't start the Net-Block.");
	}

	// stopappblock
	public final void showTransferQueue(HttpServletResponse res) throws IOException {
		runAdb(res, adb -> adb.stopAppblock(), "The App-Block was stopped.", "Couldn't stop the App-Block.");
	}

	// stopnetblock
	public final void showTransferLog(HttpServletResponse res) throws IOException {
		runAdb(res, adb -> adb.stopNetblock(), "The Net-Block was stopped.", "Couldn't stop the Net-Block.");
	}

	// makeowner: makes the Q. Android app the device owner
	public final void runTransferStepE(HttpServletResponse res) throws IOException {
		// This does not go through runAdb, so nothing here catches an exception from
		// setDeviceOwner.
		boolean done = AdbClient.setDeviceOwner(server.getAdbApp());
		server.writeAdbManager(res.getWriter(), done ? "Q. Android is the device owner now." : "Couldn't make Q. Android the device owner.");
	}

	// clearowner: the Q. Android app gives up the device ownership
	public final void resetTransferCache(HttpServletResponse res) throws IOException {
		runAdb(res, adb -> adb.unsetDeviceOwner(), "Q. Android is no device owner any more.", "Couldn't remove the device ownership of Q. Android.");
	}

	// ---- Survey settings and files: colmap, var.inc, reporting, GTC files, JSON and project export ----

	// downloadcolmap (true): the column mapping as a file to download; editcolmap (false): the column mapping.
	public final void setSurveyFlag(HttpServletResponse res, String s, boolean download) {
		LineBuffer colmap = server.getResourceAccess().loadOther(s);
		// Without a column mapping, the page gets null instead of an array.
		EditColmapPage page = new EditColmapPage(colmap == null ? null : colmap.toArray());

		// A download is only offered when a column mapping exists.
		if (download && colmap != null) {
			String file = writeDownloadFile(colmap, "colmap.lst");
			page.setTriggerDownload(file != null);
			page.setDownloadTmpFile(file);
		}
		writeJson(res, page);
	}

	// rebuildcolmap: builds the column mapping from the survey's script.
	public final void handleSurveyImport(HttpServletRequest req, HttpServletResponse res, String s) {
		LineBuffer colmap = server.createDummySession(s, null, null).getColumnMap().toLineBuffer();
		writeColmapResult(req, res, s, server.getResourceAccess().matchesValue(colmap, s));
	}

	// uploadcolmap: the uploaded file becomes the column mapping.
	public final void handleSurveyResources(HttpServletRequest req, HttpServletResponse res, String s) throws IOException {
		Part part = SurveyRequestHandler3.getUploadedFile(req);
		// Without an upload, no stream is opened and the result is reported as not saved.
		writeColmapResult(req, res, s, part != null && server.getResourceAccess().replaceStream(s, part.getInputStream()));
	}

	// After a new column mapping the data files (progress as in startProgress) and an existing
	// var.inc are built anew.
	private void writeColmapResult(HttpServletRequest req, HttpServletResponse res, String s, boolean saved) {
		RessourceAccess ra = server.getResourceAccess();
		List<String> errors = new LinkedList<>();

		// The datasets are rebuilt from the new mapping first, and then var.inc is built from the
		// same mapping.
		if (saved) {
			ra.reportProgress(s, startProgress(req, "Rebuild datasets"), errors);
			VarIncSettings settings = ra.getVarIncSettings(s);
			// var.inc is rebuilt only if one already exists. A failed rebuild is collected with
			// the dataset errors.
			if (settings.isVarIncExists() && !server.storeQuestionnaire(s, settings))
				errors.add("Couldn't rebuild var.inc.");
		} else {
			errors.add("Couldn't save colmap.lst.");
		}

		// The mapping is read back from storage, so the page shows what was actually stored.
		LineBuffer colmap = ra.loadOther(s);
		EditColmapPage page = new EditColmapPage(colmap == null ? null : colmap.toArray());
		page.setErrLog(errors);
		// Success is reported only when no step added an error.
		page.setInfoMessage(errors.isEmpty() ? "colmap.lst saved. Data and var.inc were rebuilt." : "There were errors:");
		page.setInfoCssByType(errors.isEmpty() ? MSG_TYPE.INFO : MSG_TYPE.ERROR);
		writeJson(res, page);
	}

	// downloadvarinc (true): the GESStabs var.inc as a file to download; editvarinc (false): the var.inc
	// and its settings.
	public final void updateSurveySetting(HttpServletResponse res, String s, boolean download) {
		RessourceAccess ra = server.getResourceAccess();
		LineBuffer varinc = ra.loadVarInc(s);
		EditVarIncPage page = new EditVarIncPage(varinc == null ? null : varinc.toArray());
		page.setVarIncSettings(ra.getVarIncSettings(s));

		if (download && varinc != null) {
			String file = writeDownloadFile(varinc, "var.inc");
			page.setTriggerDownload(file != null);
			page.setDownloadTmpFile(file);
		}
		writeJson(res, page);
	}

	// rebuildvarinc: builds the var.inc with the settings "type", "lrs" (language ressource file),
	// "deletehtml" and "writecomments".
	public final void handleSurveyCopy(HttpServletRequest req, HttpServletResponse res, String s) {
		RessourceAccess ra = server.getResourceAccess();
		VarIncSettings settings = ra.getVarIncSettings(s);
		String lrs = req.getParameter("lrs");

		settings.setType(Ressources.parseVarIncType(req.getParameter("type")));
		// The choice "Native script" and a missing parameter both mean no language ressource file.
		settings.setLanguageRessourceFile(lrs == null || lrs.equals("Native script") ? null : lrs);
		settings.setDeleteHTML(req.getParameter("deletehtml") != null);
		settings.setWriteComments(req.getParameter("writecomments") != null);
		boolean stored = server.storeQuestionnaire(s, settings);

		LineBuffer varinc = ra.loadVarInc(s);
		EditVarIncPage page = new EditVarIncPage(varinc == null ? null : varinc.toArray());
		// The settings are read again after storing, so the page shows what was kept.
		page.setVarIncSettings(ra.getVarIncSettings(s));
		page.setInfoMessage(stored ? "var.inc was rebuilt." : "Couldn't build var.inc. Please create a valid colmap.lst first.");
		page.applyMsgStyle(stored ? MSG_TYPE.INFO : MSG_TYPE.ERROR);
		writeJson(res, page);
	}

	// editreporting: the reporting sheets, the GTC table of each login and the GTC files.
	public final void showSurveyDetails(HttpServletResponse res, String s) {
		writeJson(res, createReportingSetupPage(s, ""));
	}

	// savereporting: the reporting sheets "overview", "quota", "stats" and "tables" that are checked.
	public final void saveSurveySettings(HttpServletRequest req, HttpServletResponse res, String s) {
		RessourceAccess ra = server.getResourceAccess();
		SummaryConfig config = ra.getSettings(s);

		// Unchecked boxes are not sent by the form, so a missing parameter turns the sheet off.
		config.overview = req.getParameter("overview") != null;
		config.quota = req.getParameter("quota") != null;
		config.stats = req.getParameter("stats") != null;
		config.tables = req.getParameter("tables") != null;
		ra.setSettings(s, config);

		ReportingSetupPage page = createReportingSetupPage(s, "Reporting settings saved.");
		page.requestReload(true);
		writeJson(res, page);
	}

	// savegtctableassign: the GTC table file "tab_<user id>" of each login with access to the survey.
	public final void handleSurveySettings(HttpServletRequest req, HttpServletResponse res, String s) {
		RessourceAccess ra = server.getResourceAccess();
		List<GtcTableAssign> assigns = new LinkedList<>();

		for (User user : ra.listRefsFor(s)) {
			String tab = req.getParameter("tab_" + user.getId());
			// A missing or empty field gives that login no entry in the list handed to
			// setTableAssigns.
			if (tab != null && tab.length() != 0)
				assigns.add(new GtcTableAssign(user.getId(), tab));
		}
		ra.setTableAssigns(s, assigns);
		writeJson(res, createReportingSetupPage(s, "Table assignment saved."));
	}

	// gtcfileupload: stores the uploaded files in the survey's GTC folder.
	public final void processSurveyForm(HttpServletRequest req, HttpServletResponse res, String s) throws IOException {
		int count = 0;

		for (Part part : SurveyRequestHandler3.getUploadedFiles(req)) {
			String name = SurveyRequestHandler3.getUploadFileName(part);
			// Parts without a file name are skipped, and only stored files are counted.
			if (name != null && server.getResourceAccess().storeStream(s, part.getInputStream(), name))
				++count;
		}
		writeJson(res, createReportingSetupPage(s, count + " file(s) uploaded."));
	}

	private ReportingSetupPage createReportingSetupPage(String s, String msg) {
		RessourceAccess ra = server.getResourceAccess();
		ReportingSetupPage page = new ReportingSetupPage();
		SummaryConfig config = ra.getSettings(s);

		page.addRepSetting("overview", config.isOverview());
		page.addRepSetting("quota", config.isQuota());
		page.addRepSetting("stats", config.isStats());
		page.addRepSetting("tables", config.isTables());
		for (User user : ra.listRefsFor(s))
			page.addTabAssign(user.getId(), ra.locateFile(s, user.getId()));
		page.addGtcFileNames(ra.listFiles(s, new ExcludedDataFileFilter()));
		page.setMsg(msg);
		return page;
	}

	// quotamenu: the quotas the login may see.
	public final void showSurveyLog(HttpServletResponse res, String s, User user) {
		QuotaMenuPage page = new QuotaMenuPage(s);

		page.setQuotas(server.getResourceAccess().listQuotas(s, user.getId()));
		page.setEditable(user.hasRight(USERRIGHT.editquota));
		page.setShowDatamenu(user.hasAnyRight(USERRIGHT.exportdata, USERRIGHT.editdatasets));
		writeJson(res, page);
	}

	// exportjson: the questionnaire as a JSON file, with the language ressource files "lrs" loaded,
	// the script read with the defines "define"; "textreplacements" adds the text variables.
	public final void handleSurveyUpload(HttpServletRequest req, HttpServletResponse res, String s) {
		JsonQuestionnaire questionnaire = server.exportJsonQuestionnaire(s, req.getParameterValues("lrs"),
				req.getParameterValues("define"), null, req.getParameter("textreplacements") != null);

		res.setHeader("Content-Disposition", "attachment; filename=" + s + ".json");
		writeJson(res, questionnaire);
	}

	// exportsurvey: the survey as a Q. project file (.qp) to download from the edit page.
	public final void showSurveyFiles(HttpServletResponse res, String s) {
		RessourceAccess ra = server.getResourceAccess();
		File file = null;

		try {
			file = ra.exportFile(s, ra.getTempDir().getAbsolutePath(), true, ".qp", true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		EditSurveyPage page = createEditSurveyPage(s, file == null ? "Couldn't create the Q. Project File." : "");
		page.setTriggerDownload(file != null);
		// Only the file's name goes to the page, which fetches it with the action downloadfile.
		page.setDownloadTmpFile(file == null ? null : file.getName());
		writeJson(res, page);
	}

	// Writes the lines to the download folder; returns the name the page's download asks for
	// (action downloadfile), or null.
	private String writeDownloadFile(LineBuffer content, String name) {
		// The file goes to a fixed name in the download folder, which is created first if needed.
		File file = server.getResourceAccess().resolveFile(name);

		file.getParentFile().mkdirs();
		try {
			content.writeFileWithEncoding(file.getAbsolutePath(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getName();
	}

	// Writes the object as JSON.
	public static void writeJson(HttpServletResponse response, Object content) {
		// Content type and encoding must be set before getWriter. The Servlet API ignores an
		// encoding set afterwards.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		try {
			response.getWriter().print(new Gson().toJson(content));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Writes the text of the object, e.g. "true" or "false" for a boolean.
	public static void writeText(HttpServletResponse response, Object content) {
		// No content type is set here, unlike writeJson.
		try {
			response.getWriter().print(String.valueOf(content));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Writes the message as an error page.
	public static void showError(HttpServletResponse response, String message) {
		ErrorPage page = new ErrorPage();
		page.addLog(message);
		writeJson(response, page);
	}

	// ---- handler-a: progress, new survey, import, case data, exports, reporting, IDs, licence, edit/start/doc pages ----

	/**
	 * Action progress: the state of the long job registered under the parameter id (see
	 * startProgress). A job that is no longer registered has finished.
	 */
	public final void showProgress(HttpServletRequest request, HttpServletResponse response) {
		String id = request.getParameter("id");
		Progress progress = id == null ? null : server.getProgress(id);

		// An unknown or missing id is answered as finished at 100%. This is how the GUI learns
		// that a job has ended and been removed.
		if (progress == null) {
			progress = new Progress("");
			if (id != null)
				progress.setId(id);
			progress.setPercent(100);
			progress.setMessage("Finished.");
			progress.markFinished(true);
		}

		writeJson(response, progress);
	}

	// Registers the progress of a long job under the request's parameter progressid (else a new id),
	// so that the GUI can follow it with the action progress; the job removes it when it ends.
	private Progress startProgress(HttpServletRequest request, String title) {
		Progress progress = new Progress(title);
		String id = request.getParameter("progressid");

		// Without progressid, the progress keeps the id it was created with.
		if (id != null)
			progress.setId(id);
		server.putProgress(progress);

		return progress;
	}

	/**
	 * The survey manager (adminmenu new) and, with create, the action createsurvey: a new survey
	 * (parameters name, title) copied from one of the model surveys of modelPath (parameter model).
	 */
	public final void showNewSurvey(HttpServletRequest request, HttpServletResponse response, boolean create) {
		RessourceAccess access = server.getResourceAccess();
		NewSurveyPage page = new NewSurveyPage();
		page.addModels(access.listAllNames());

		if (create) {
			String name = request.getParameter("name");
			String title = request.getParameter("title");
			String model = request.getParameter("model");
			page.setName(name);
			page.setTitle(title);
			page.setModel(model);

			// The checks run in order: a valid name, then not taken, then a known model. Only the
			// first failing check gives the message.
			if (name == null || !IdManager.isAlphanumeric(name))
				page.setMsg("Please only use a-z A-Z 0-9 without any spaces.");
			else if (access.surveyExists(name))
				page.setMsg("A survey with this name already exists.");
			else if (model == null || !page.getModels().contains(model))
				page.setMsg("Please select a model.");
			else if (access.bindDataRef(name, title == null ? name : title, model, (User) request.getSession().getAttribute("qlogin"))) {
				page.setSuccess(true);
				page.setMsg("The survey was created.");
			}
			else
				page.setMsg("The survey couldn't be created.");
		}

		writeJson(response, page);
	}

	/**
	 * Action importsurvey: the uploaded Q. project file (file-0; a zip of survey/... and
	 * media/survey/... as exportsurvey and archivesurvey write it) becomes a new survey, and the
	 * importing user gets access to it.
	 */
	public final void importSurvey(HttpServletRequest request, HttpServletResponse response, User user) {
		RessourceAccess access = server.getResourceAccess();
		NewSurveyPage page = new NewSurveyPage();
		page.addModels(access.listAllNames());

		Part part = SurveyRequestHandler3.getUploadedFile(request);
		File upload = access.resolveFile("_import.qp");
		String name = null;

		if (part == null)
			page.setMsg("Please select a Q. Project File (.qp) to import.");
		else {
			upload.getParentFile().mkdirs();
			try (InputStream in = part.getInputStream()) {
				// If the copy fails, name stays null and the file is reported as no Q. project
				// file.
				if (FileUtils.copyStreamWithLimit(upload, in, null))
					name = readProjectName(upload);
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			// A readable zip without a survey folder also ends here with name null.
			if (name == null)
				page.setMsg("The file is no Q. Project File.");
			else if (access.surveyExists(name))
				page.setMsg("A survey with this name already exists.");
			else if (access.checkFile(upload, name)) {
				LineBuffer users = access.loadFieldRaw(name);
				// The importing user is added only if not already listed, so the list never gets a
				// duplicate line.
				if (!users.containsLine(user.getId())) {
					users.addLine(user.getId());
					access.addTags(name, users.toArray());
				}
				page.setName(name);
				page.setTitle(access.getLabel(name));
				page.setSuccess(true);
				page.setMsg("The survey was imported.");
			}
			else
				page.setMsg("The survey couldn't be imported.");
		}

		// The temporary upload is removed in every outcome, whether it was imported, rejected or
		// unreadable.
		if (upload.exists())
			upload.delete();

		writeJson(response, page);
	}

	// The survey of a Q. project file: the first folder in the zip that is not media.
	private static String readProjectName(File project) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(project))) {
			ZipEntry entry;

			while ((entry = zip.getNextEntry()) != null) {
				// Only the part before the first "/" is kept. "abc/survey.q" gives "abc", and
				// "media/abc/x.png" gives "media", which is skipped below.
				String folder = entry.getName().split("/", 2)[0];
				// An entry without "/" is a file at the top of the zip and names no survey. The
				// first qualifying entry decides, so the zip's entry order matters.
				if (entry.getName().contains("/") && !folder.equals("media"))
					return folder;
			}
		}

		return null;
	}

	/**
	 * Action deletecase: moves the data files of the case lfd to deleted/, counts its quotas back and
	 * removes its survey log entries; answers the survey's datasets again.
	 */
	public final void deleteCase(HttpServletRequest request, HttpServletResponse response, String survey) {
		// If isLocked returns false, the request is answered with an error and the dataset list is
		// not sent.
		if (!server.getResourceAccess().isLocked(survey, request.getParameter("lfd"))) {
			showError(response, "The case couldn't be deleted.");
			return;
		}

		sendReportResource(response, survey);
	}

	/**
	 * Action savevariable: stores the text value as the value of the variable name in the data file
	 * of the case lfd; answers the case again.
	 */
	public final void saveVariable(HttpServletRequest request, HttpServletResponse response, String survey) {
		RessourceAccess access = server.getResourceAccess();
		String lfd = request.getParameter("lfd");
		String name = request.getParameter("name");
		SurveyState state = access.findSurvey(survey, lfd);
		// A missing case or variable name leaves variable null, and the save is reported as
		// failed.
		DataEntity variable = (state == null || name == null) ? null : state.getVariable(name);
		boolean saved = false;

		if (variable != null) {
			variable.setValue(request.getParameter("value"));
			// The new value counts as saved only when isSurveyValid accepts the changed state.
			saved = access.isSurveyValid(state);
		}

		// The case is read again after saving, so the page shows the stored values.
		EditCasePage page = createCasePage(survey, lfd, true);
		// The flag is only forced to false here. createCasePage may already have set it for a
		// missing case.
		if (!saved)
			page.setSuccess(false);
		page.setMsg(saved ? "The variable was saved." : "The variable couldn't be saved.");
		writeJson(response, page);
	}

	/**
	 * Action editcase: the variables of the case lfd; a login with the right to edit datasets may
	 * change them (savevariable).
	 */
	public final void showReport(HttpServletRequest request, HttpServletResponse response, User user, String survey) {
		writeJson(response, createCasePage(survey, request.getParameter("lfd"), user.hasRight(USERRIGHT.editdatasets)));
	}

	// The variables of the case lfd as its data file holds them.
	private EditCasePage createCasePage(String survey, String lfd, boolean editable) {
		EditCasePage page = new EditCasePage(survey, lfd);
		SurveyState state = server.getResourceAccess().findSurvey(survey, lfd);
		page.setEditable(editable);

		if (state == null) {
			page.setSuccess(false);
			page.setMsg("The case couldn't be found.");
			return page;
		}

		// The variables are listed in the order getVariables returns them.
		for (DataEntity variable : state.getVariables())
			page.putVariable(variable.getName(), variable.getValue());

		return page;
	}

	/**
	 * Action editnative: the survey's native datasets (completed and cancelled cases) to view, edit,
	 * print or delete.
	 */
	public final void sendReportResource(HttpServletResponse response, String survey) {
		RessourceAccess access = server.getResourceAccess();
		EditDataPage page = new EditDataPage(survey);

		if (access.surveyExists(survey)) {
			for (DataIdentifier data : access.listAllIdentifiers(survey))
				page.addDataset(data);
		}

		writeJson(response, page);
	}

	/**
	 * Action gtctables: brings the GTC base files up to date and lists the tables of the tab file
	 * assigned to the login's id (default a.tab), with the GTC errors. Without a progress, one
	 * is registered for the request (startProgress).
	 */
	public final void handleReportRequest(HttpServletRequest request, HttpServletResponse response, User user, String survey, Progress progress) {
		RessourceAccess access = server.getResourceAccess();
		List<String> errors = new LinkedList<String>();
		GtcTablesPage page = new GtcTablesPage(survey);

		// A progress passed in by the caller is reused. Otherwise one is registered so the GUI can
		// follow this request.
		if (progress == null)
			progress = startProgress(request, "GTC tables");

		page.setResults(access.evaluateGtc(survey, access.locateFile(survey, user.getId()), progress, errors));
		page.setErrors(errors);
		writeJson(response, page);
	}

	/**
	 * The data and export page (adminmenu exportdata); with download (downloaddata,
	 * exportopenmedia) it first makes the data file asked for, with rebuild (rebuilddata) it first
	 * rebuilds the GTC base files.
	 */
	public final void exportData(HttpServletRequest request, HttpServletResponse response, User user, String survey, boolean download, boolean rebuild) {
		exportDataExtended(request, response, user, survey, download, rebuild, false);
	}

	/**
	 * As exportData; with dbTable (exportdbtable) the file made is the CSV of the database table
	 * table of the script's database connection number connection. A download takes format (a
	 * DATAFILEFORMAT name), cancelled (present: the cancelled cases), remember and description (the
	 * exported cases are remembered under the description), exclude (descriptions of earlier exports
	 * whose cases are left out) and additionalvars (further variables); the file is fetched with
	 * downloadfile.
	 */
	public final void exportDataExtended(HttpServletRequest request, HttpServletResponse response, User user, String survey, boolean download, boolean rebuild, boolean dbTable) {
		RessourceAccess access = server.getResourceAccess();

		if (!access.surveyExists(survey)) {
			showError(response, "Please select a survey.");
			return;
		}

		List<String> errors = new LinkedList<String>();
		ExportDataPage page = new ExportDataPage(survey);
		SurveyInterview interview = server.createDummySession(survey, null, null).getRuntime();
		File file = null;

		// Without a script, no file is made, but the page is still answered with the error.
		if (interview == null)
			errors.add("Couldn't read the survey's script.");

		// The rebuild runs before any export, so the export reads the rebuilt datasets.
		if (rebuild)
			access.reportProgress(survey, startProgress(request, "Rebuild datasets"), errors);

		// the files made go to the download folder (action downloadfile)
		access.getTempDir().mkdirs();
		if (dbTable && interview != null)
			file = access.generateForId(interview, (int) parseNumber(request.getParameter("connection")), request.getParameter("table"), errors);
		else if (download && interview != null) {
			DATAFILEFORMAT format = DATAFILEFORMAT.UNKNOWN;
			try {
				// An unknown name throws IllegalArgumentException and a missing one throws
				// NullPointerException. Both leave the format UNKNOWN.
				format = DATAFILEFORMAT.valueOf(request.getParameter("format"));
			}
			catch (Exception e) {
				// UNKNOWN: the export reports it
			}

			// the formats made from the GTC base files: bring these up to date first
			if (EnumSet.of(DATAFILEFORMAT.ASCII, DATAFILEFORMAT.CSV, DATAFILEFORMAT.CSVGTC, DATAFILEFORMAT.OPN, DATAFILEFORMAT.SPSS).contains(format))
				access.finishProgress(survey, startProgress(request, "Refresh datasets"), errors);

			// The export includes the completed cases when the "cancelled" parameter is absent.
			file = access.generateDatafile(interview, format, request.getParameter("cancelled") == null, request.getParameter("remember") != null,
					request.getParameter("description"), request.getParameterValues("exclude"), request.getParameterValues("additionalvars"), errors);
		}

		// A download is offered only for a file that was actually written.
		if (file != null && file.exists()) {
			page.setTriggerDownload(true);
			page.setDownloadTmpFile(file.getName());
		}

		if (interview != null)
			page.setDbTables(interview.getTablesByConnection());
		page.setColmap(access.loadOther(survey));
		page.setColmapLastModified(access.getTimestamp(survey));
		page.setVarIncSettings(access.getVarIncSettings(survey));
		page.setOfferSPSS(access.isGtcInstalled());

		List<String> tags = new LinkedList<String>();
		for (OpenMediaExportTag tag : access.listExportTags(survey))
			tags.add(tag.getIdentifier());
		page.setExportTags(tags);

		// a cancelled case that was completed later is not exported as cancelled: ignored
		List<DataIdentifier> cases = access.listAllIdentifiers(survey);
		// This is a set, so completed counts distinct lfds, and "contains" below can match a
		// cancelled case to its completion.
		Set<String> completed = new HashSet<String>();
		int ignored = 0;
		for (DataIdentifier data : cases) {
			if (!data.isBrkDat)
				completed.add(data.lfd);
		}
		for (DataIdentifier data : cases) {
			// A cancelled entry whose lfd also has a completed entry is counted as ignored, not as
			// cancelled.
			if (data.isBrkDat && completed.contains(data.lfd))
				ignored++;
		}
		page.setNumCompleted(completed.size());
		page.setNumIgnored(ignored);
		// Every case that is neither completed nor ignored counts as cancelled. For example, lfd 1
		// completed, lfd 2 completed and cancelled, and lfd 3 cancelled give 4 - 2 - 1 = 1
		// cancelled.
		page.setNumCancelled(cases.size() - completed.size() - ignored);

		page.applyRights(user);
		page.setErrLog(errors);
		writeJson(response, page);
	}

	// A number given as request parameter, -1 when missing or no number.
	private static long parseNumber(String text) {
		// Long.parseLong also throws NumberFormatException for null, so a missing parameter gives
		// -1 as well.
		try {
			return Long.parseLong(text);
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The respondent ID actions, through the survey's access: ID lists in files, or the table respid
	 * of the database survey.config when the survey's ID source is the database. Parameters: id,
	 * state, multi (true: the multi-use list), amount, type (numeric: a range rangefrom..rangeto,
	 * else alphanumeric IDs), for clearid the confirming login (company, name, password) and type
	 * (preloads: only the preloads), the DataTables parameters, and the uploaded file-0 (uploadids:
	 * one ID per row; uploadpreloads: CSV "ID;T;preload names...").
	 */
	public final void handleIdsAction(SERVLET_ACTION action, HttpServletRequest request, HttpServletResponse response, String survey, User user) throws IOException {
		RessourceAccess access = server.getResourceAccessByName(survey);

		if (!access.surveyExists(survey)) {
			showError(response, "Please select a survey.");
			return;
		}

		IdsPage page = new IdsPage(survey);
		String id = request.getParameter("id");
		// Only the exact text "true" selects the multi-use list.
		boolean multi = "true".equals(request.getParameter("multi"));
		Part part;

		switch (action) {
			case idspagedatatable: {
				DataTablesRequest table = new DataTablesRequest(request.getParameterMap());
				List<IDEntry> entries = access.queryIds(survey, table);
				String[] header = access.listNamesArray(survey);
				// The set removes duplicate IDs before preloads are fetched for them.
				Set<String> ids = new HashSet<String>();
				for (IDEntry entry : entries)
					ids.add(entry.id);
				Map<String, Map<String, String>> preloads = access.getNestedAttributes(survey, ids);
				for (IDEntry entry : entries) {
					// An ID without preloads gets an empty map, so every row has one.
					entry.setPreloads(preloads.containsKey(entry.id) ? preloads.get(entry.id) : new HashMap<String, String>());
					table.addRow(header, entry);
				}
				// This returns early, so the preload header at the end is not added to this
				// answer.
				writeJson(response, table);
				return;
			}
			case downloadsingles:
			case downloadmultis: {
				boolean multis = action == SERVLET_ACTION.downloadmultis;
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachment; filename=" + survey + (multis ? "_multis.txt" : "_singles.txt"));
				// A download returns early and writes the ID list itself instead of a JSON page.
				access.loadValueFor(survey, multis).writeTo(response.getWriter());
				return;
			}
			case generateids: {
				long amount = parseNumber(request.getParameter("amount"));
				boolean numeric = "numeric".equals(request.getParameter("type"));
				long from = parseNumber(request.getParameter("rangefrom"));
				long to = parseNumber(request.getParameter("rangeto"));
				// Missing or non-numeric values are -1 and fail this check. Amount 5 with range
				// 100..99 is also rejected, because the upper end lies below the lower end.
				if (amount <= 0 || (numeric && (from < 0 || to < from))) {
					page.markUnsuccessful(true);
					page.setMsg("Input invalid");
				}
				else if (numeric)
					page.setUploadResult(access.uploadIdRange(survey, (int) amount, from, to));
				else
					page.setUploadResult(access.uploadIdCount(survey, (int) amount));
				break;
			}
			case uploadids: {
				if ((part = SurveyRequestHandler3.getUploadedFile(request)) == null) {
					page.markUnsuccessful(true);
					page.setMsg("Please select a file.");
					break;
				}
				List<String> ids = new LinkedList<String>();
				try (BufferedReader reader = FileUtils.openReader(part.getInputStream())) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are trimmed and blank lines are dropped, so each remaining line is
						// one ID.
						if (line.trim().length() > 0)
							ids.add(line.trim());
					}
				}
				page.setUploadResult(access.uploadIds(ids.toArray(new String[ids.size()]), survey, multi));
				break;
			}
			case uploadpreloads: {
				if ((part = SurveyRequestHandler3.getUploadedFile(request)) == null) {
					page.markUnsuccessful(true);
					page.setMsg("Please select a file.");
					break;
				}
				try (InputStream in = part.getInputStream()) {
					page.setUploadResult(access.uploadIdStream(in, survey));
				}
				break;
			}
			case changerespidstate: {
				IDSTATE state = null;
				try {
					state = IDSTATE.valueOf(request.getParameter("state"));
				}
				catch (Exception e) {
					// no state: nothing changed
				}
				// An unparseable state skips setIdState and reports no change.
				page.setChanged(state != null && access.setIdState(survey, id, state));
				break;
			}
			case removerespid: {
				page.setRemoved(access.isEnabledFor(survey, id, multi));
				break;
			}
			case clearid: {
				// The re-entered login must equal the session's login according to User.equals.
				// Otherwise nothing is cleared.
				if (!user.equals(new User(request.getParameter("company"), request.getParameter("name"), request.getParameter("password")))) {
					page.markUnsuccessful(true);
					page.setMsg("Your transaction was cancelled because of an invalid login.");
				}
				else if ("preloads".equals(request.getParameter("type")))
					access.unlock(survey);
				else
					access.clearCache(survey);
				break;
			}
			case validateids: {
				// the state a single-use ID should have by the survey's data
				Map<String, DataIdentifier> data = access.getIdentifierMap(survey);
				page.enableValidate(true);
				for (IDEntry entry : access.listIds(survey, false)) {
					DataIdentifier found = data.get(entry.id);
					// An ID without a dataset should be fresh, one with a cancelled dataset
					// cancelled, and any other finished. An ID whose state differs is listed.
					entry.setStateByData(found == null ? IDSTATE.fresh : found.isBrkDat ? IDSTATE.cancelled : IDSTATE.finished);
					if (entry.getStateByData() != entry.state)
						page.addErrEntry(entry);
				}
				break;
			}
			default:
				// showid: the page itself
				break;
		}

		// Every action that breaks out of the switch, not the ones that return, gets the preload
		// header.
		page.setPreloadHeader(access.listNamesArray(survey));
		writeJson(response, page);
	}

	/**
	 * Action dolicense: hands the entered licence key (parameter key) to the server's licence
	 * activation. The page tells the result and, while licensed, the licensee, the end and the ID.
	 */
	public final void licenseProduct(HttpServletRequest request, HttpServletResponse response) {
		LicenseResultPage page = new LicenseResultPage();
		User user = (User) request.getSession().getAttribute("qlogin");
		String key = request.getParameter("key");

		// The licence right is shown whatever the outcome of the key.
		if (user != null && user.hasRight(USERRIGHT.license))
			page.enableRightToLicense(true);

		if (key == null || key.length() == 0)
			page.setMsg("Please enter a valid license key.");
		else if (server.activateLicense(key, false)) {
			// After a successful activation the server is marked finished, so the details below
			// are filled in.
			server.markFinished(true);
			page.markSuccess(true);
			page.setMsg("The license was activated.");
		}
		else
			page.setMsg("The license key is unknown or expired, or the license server couldn't be reached.");

		// The licensee, end and ID are shown whenever the server is finished, also when no key was
		// entered.
		if (server.isFinished()) {
			page.setLicensee(server.getLicensee());
			page.setEnddate(server.getRemainingTimeText());
			// The ID shown is the lfd range divided by 1000000 in whole numbers, so 42000000 and
			// 42999999 both show as 42.
			page.setId(server.getLfdRange() / 1000000L);
		}

		writeJson(response, page);
	}

	/**
	 * The survey's edit page (adminmenu edit; after setsurveystatus, archivesurvey, saveuserassign
	 * and opening a file), with the message msg.
	 */
	public final void editSurvey(HttpServletResponse response, String survey, String msg) {
		writeJson(response, createEditSurveyPage(survey, msg));
	}

	private EditSurveyPage createEditSurveyPage(String survey, String msg) {
		RessourceAccess access = server.getResourceAccess();
		EditSurveyPage page = new EditSurveyPage(survey);
		page.setTitle(access.getLabel(survey));
		page.setActive(access.hasEntry(survey));
		page.setMsg(msg);
		// archiving needs archivePath; the languages part belongs to the translation jobs
		page.setOfferArchiving(server.getArchivePath() != null);
		// The languages part is offered only in a servlet build.
		page.setOfferLanguages(BuildFlags.isServletBuild());
		return page;
	}

	/**
	 * The start page of an interview (adminmenu start), with the URL parameter name of the
	 * survey's respondent IDs.
	 */
	public final void startInterview(HttpServletResponse response, String survey, String serverName) {
		StartInterviewPage page = new StartInterviewPage(survey, serverName);
		page.setIdParam(server.getResourceAccessByName(survey).getDescription(survey));
		writeJson(response, page);
	}

	/**
	 * The support files page (adminmenu doc; after opening a doc file): the files in docPath
	 * (getLanguage).
	 */
	public final void showDocPage(HttpServletResponse response) {
		DocPage page = new DocPage();
		// The page lists the files found in the folder the server's docPath names.
		page.collectFiles(new File(server.getDocPath()));
		writeJson(response, page);
	}
}
