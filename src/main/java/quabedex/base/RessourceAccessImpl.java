/*
 * Maps the RessourceAccess operations for surveys onto folders below baseDir, one folder per
 * survey id, plus a few shared files in configDir. The constructor builds one store object per
 * concern (ids, quotas, logs, texts, media, users, result files). Most methods then forward to one
 * of those stores. Methods that build a path from a caller's id check it with isInBaseDir before
 * reading or writing it. The finishProgress pipeline holds the single lock while it brings the
 * exported complete and break data files in line with the current cases. The rest covers zip
 * exports, backups, restores, license files and an external robot jar.
 */
package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.capi.model.ServerSettings;
import de.jalvivan.q.usage.model.Company;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipOutputStream;

import quabedex.base.Ressources.DATAFILEFORMAT;
import quabedex.base.Ressources.DATAFILETYPE;
import quabedex.base.enums.COUNT_DIRECTION;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filter.AcceptAllFilter;
import quabedex.base.filter.ZipNameFilter;
import quabedex.base.datatransfer.TransferParams;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.GtcTableAssign;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.LicenseCrypto;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.misc.StreamPrinter;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenStream;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;
import quabedex.html.server.SurveyRequestHandler3;

public class RessourceAccessImpl implements RessourceAccess {

	/**
	 * Supplies the backup limit, the progress registry that finished progress objects are removed
	 * from, and the registry that finishProgress asks before deleting cases.
	 */
	private SurveyRequestHandler3 serverConfig;
	
	/**
	 * Receives reported exceptions; its printer becomes logger, which is handed to several stores.
	 */
	private Logger errorHandler;
	private TextPrinter logger;
	/**
	 * Tracks survey ids and their counters. Kept protected, so subclasses can use it directly.
	 */
	protected IdManager idManager;
	private SurveyLogStore dataStore;
	private QuotaStore quotaManager;
	private FileStore2 textStore;
	private FileStore identifierStore;
	private ActiveFlagStore statusStore;
	private TitleStore userDataStore;	
	private PreloadStore uploadStore;
	private TextStore datafileStore;
	private ComputeParser accessStore;
	private UserStore companyStore;
	private TableExporter mediaExporter;
	private SettingsStore serverSettingsStore;
	private UsageStore companyManager;
	private GtcDataStore resultFileStore;
	private SurveyCache cacheStore;
	private CountFileStore counterStore;
	private SurveyFolderStore surveySettingsStore;
	
	/**
	 * Consulted only by isGtcInstalled and passed on to GtcDataStore; it may be null.
	 */
	private File gtcApp;
	
	//Pfade
	private String archiveDir;
	private String backupDir;
	private String baseDir;
	private String configDir;
	private String tmpDir;
	private String modelDir;
	private String robotDir;
	
	/**
	 * A single lock shared by every finishProgress call on this instance, so two data-file
	 * rebuilds never interleave.
	 */
	private final Lock lock = new ReentrantLock();
	
	//Constructor
	
	public RessourceAccessImpl(SurveyRequestHandler3 serverConfig, String baseDir, String mediaDir, String configDir, String archiveDir, String backupDir, String modelDir, String tmpDir, Logger errorHandler, File gtcApp, String robotDir) {
		// All fields must be assigned before the stores below are built, because several stores
		// receive these values at construction time.
		this.serverConfig = serverConfig;
		this.gtcApp = gtcApp;
		this.errorHandler = errorHandler;
		// errorHandler must be non-null, otherwise construction fails here; logger has to be set
		// before the stores that take it are created.
		logger = this.errorHandler.getPrinter();
		this.archiveDir = archiveDir;
		this.backupDir = backupDir;
		this.baseDir = baseDir;
		this.modelDir = modelDir;
		this.configDir = configDir;
		this.robotDir = robotDir;
		this.tmpDir = tmpDir;
		
		dataStore = new SurveyLogStore(this.baseDir, logger);
		// IdManager, QuotaStore, FileStore, TextStore, TableExporter and GtcDataStore receive this
		// while construction is still running, so the store fields assigned after them are still
		// null at that moment.
		idManager = new IdManager(this.baseDir, this);
		quotaManager = new QuotaStore(this.baseDir, this, this.errorHandler);
		// mediaDir is not kept in a field; it is known only to textStore and surveySettingsStore.
		textStore = new FileStore2(mediaDir);
		identifierStore = new FileStore(this.baseDir, this, this.errorHandler);
		statusStore = new ActiveFlagStore(this.baseDir, logger);
		userDataStore = new TitleStore(this.baseDir, logger);
		uploadStore = new PreloadStore(this.baseDir, logger);
		datafileStore = new TextStore(this.baseDir, this, this.configDir, logger);
		accessStore = new ComputeParser(this.baseDir, this.errorHandler);
		companyStore = new UserStore(this.configDir, this.errorHandler);
		// The driver class and database credentials come from static accessors of
		// SurveyRequestHandler3, not from constructor arguments.
		mediaExporter = new TableExporter(this, SurveyRequestHandler3.getDriverClassName(), SurveyRequestHandler3.getDbUser(), SurveyRequestHandler3.getDbPassword());
		companyManager = new UsageStore(this.configDir);
		serverSettingsStore = new SettingsStore(this.configDir);
		resultFileStore = new GtcDataStore(baseDir, this, this.errorHandler, gtcApp);
		this.cacheStore = new SurveyCache(baseDir);
		counterStore = new CountFileStore(baseDir);
		surveySettingsStore = new SurveyFolderStore(this.baseDir, modelDir, mediaDir);
	}

	@Override
	public final boolean isAvailable(String id2) {
		// Gathers the names of the direct subfolders of archiveDir and answers whether id2 is one
		// of them. A null archiveDir or a missing folder yields false.
		List<String> ids = new LinkedList<String>();
		
		if (archiveDir != null) {
			File f = new File(archiveDir);
			if (f.exists() && f.isDirectory()) {
				for (File s : f.listFiles()) {
					if (s.isDirectory()) {
						ids.add(s.getName());
					}
				}
			}
		}
		
		return ids.contains(id2);
	}

	@Override
	public final SurveySettings loadSurveySettings(String id2) {
		return surveySettingsStore.loadSettings(id2);
	}

	@Override
	public final LineBuffer loadValue(User company) {
		return loadValueOpt(company, false);
	}
	
	@Override
	public final LineBuffer loadValueOpt(User u, boolean testving) {
		// A null user gets an empty buffer rather than an error.
		LineBuffer lb = new LineBuffer();
		if (u == null)
			return lb;
		
		File basedir = new File(baseDir);
		String[] files;
		
		// list() returns null when baseDir is not a readable directory; in that case the loop is
		// skipped and the result is empty.
		if ((files = basedir.list()) != null) {
			for (int i = 0; i < files.length; i++) {
				// Only entries that contain an access.lst file count as surveys.
				String dirname = baseDir + "/" + files[i] + "/access.lst";
				File f = new File(dirname);
				
				//prüfen, ob accesdatei vorhanden ist
				if (f.exists()) {
					//alle surveys, wenn u globale rechte hat
					//alle surveys, die der user bearbeiten kann, wenn er lokale Rechte hat
					if (u.hasRight(USERRIGHT.viewallsurveys) || User.checkPassword(dirname, u.getId())) {
						// The test reduces to "not testving, or the survey is active". For
						// example, with testving true, a survey whose statusStore flag is off is
						// left out even if the user may see it.
						if(!testving || (testving && hasEntry(files[i])))
							lb.addLine(files[i]);
					}
				}
			}
		}
		
		return lb;
	}
	
	private File getDeletedDir(String id2) {
		// Resolves to baseDir/id2/deleted, the folder that deleteFile removes and storeMedia
		// fills.
		return buildPath(baseDir, id2, "deleted");
	}
	
	private File getNodataDir(String id2) {
		// Resolves to baseDir/id2/nodata, which deleteFile removes recursively.
		return buildPath(baseDir, id2, "nodata");
	}
		
	@Override
	public final boolean surveyExists(String id2) {
		// A null or empty id is rejected first. Otherwise buildPath would drop the empty element
		// and the check would test baseDir itself.
		if (CapiActionHandler.isNullOrEmpty(id2))
			return false;
		
		//Verzeichnis prüfen.
		//ist dieses vorhanden, ist die umfragen-id bereits vergeben
		File f = buildPath(baseDir, id2);
		return f.exists();
	}

	@Override
	public final long getSizeOf(String id2) {
		
		return idManager.getCounter(id2);
	}

	@Override
	public final void setQuota(String id2, long q) {
		idManager.setCounter(id2, q);
	}

	@Override
	public final Resettable createForm(String surveyid, Logger err, String[] cmd) {
		// The result stays null unless one of the two script files exists and createScriptForm
		// succeeds.
		Resettable rst = null;
		boolean found = false;
		String scriptFileName = null;
				
		//prüfen, ob eine skript.qp vorhanden ist
		String spath = baseDir + "/" + surveyid + "/text/skript.qp";
		File sskript = new File(spath);
		// skript.qp is checked before skript.q, so a survey that has both reaches the skript.q
		// fallback below.
		if (sskript.exists()) {
			scriptFileName = "skript.qp";
			found = true;
		}
		else {
			//prüfen, ob eine skript.q vorhanden ist
			spath = baseDir + "/" + surveyid + "/text/skript.q";
			sskript = new File(spath);
			if (sskript.exists()) {
				scriptFileName = "skript.q";
				found = true;
			}
		}
		
		
		if(found) {
			rst = createScriptForm(surveyid, err, scriptFileName, cmd);
		}
		
		// a skript.qp gives no form: the survey's skript.q is used then
		if (rst == null && "skript.qp".equals(scriptFileName) && new File(baseDir + "/" + surveyid + "/text/skript.q").exists())
			rst = createScriptForm(surveyid, err, "skript.q", cmd);
		
		// Null when neither script exists or when parsing the chosen one failed.
		return rst;
	}
	
	/*
	 * Create form from the given script file name (including extension)
	 */
	private Resettable createScriptForm(String surveyid, Logger err, String scriptFileName, String[] cmd) {
		TokenStream ts = null;
		// The file must lie below baseDir and exist; otherwise null is returned with no error
		// reported.
		String spath = baseDir + "/" + surveyid + "/text/"+scriptFileName;
		File sskript = new File(spath);
		if (isInBaseDir(sskript) && sskript.exists()) {
			String file = scriptFileName;
			String extension = "";
			// The extension is everything after the first dot. "skript.q" gives "q", while a name
			// such as "a.b.q" gives "b.q" and matches neither branch.
			int i = file.indexOf('.');
			if(i >= 0)
				extension = file.substring(i + 1);
			if (extension.equals("q") || extension.equals("lrs")) {
				try {
					// The script text comes from datafileStore, not straight from the path checked
					// above. The reader is then wrapped in a TokenStream, which is returned as the
					// form.
					LineBuffer lb = loadField(surveyid, scriptFileName);
					CommentSkippingReader r = new CommentSkippingReader(scriptFileName, lb, surveyid, this, err, cmd);					
					ts = new TokenStream(r, null);
	
				} catch (Exception e) {
					// Any failure while reading or tokenizing is printed, reported when err is
					// enabled, and leaves ts null.
					e.printStackTrace();									
					if (err.isEnabled())
						err.report(e);
				}				
			}
			else if (extension.equals("qp") || extension.equals("lrsp")) {
				// preprocessor scripts are not turned into a form here
			}
		}
				
		// Stays null for "qp" and "lrsp" scripts, which is what lets createForm fall back to
		// skript.q.
		return ts;
	}

	@Override
	public final TextSource createListing(String surveyid, Logger err) {
		Preprocessor p = null;		
			
		// The listing is always built from skript.q, whichever script createForm would pick.
		String filename = "skript.q";
		File script = buildPath(baseDir, surveyid, "text", filename);
		
		try {
			
			// The label stored for the file in datafileStore is passed as the second argument of
			// LineBuffer.loadFile.
			String content = datafileStore.readTextInfo(surveyid, filename).label;
			LineBuffer lb = new LineBuffer();
			lb.loadFile(script.getAbsolutePath(), content);
			
			NameTree indexer = new NameTree();
			// Each call gets a fresh NameTree. The result is null if anything above threw.
			p = new Preprocessor(filename, lb, surveyid, this, err, indexer, null);
		
		} catch (Exception e1) {
			if (err.isEnabled())
				err.report(e1);
		}	
		
		return p;
	}

	@Override
	public final void setSurveyEnabled(SurveyState state, boolean flag) {
		identifierStore.save(state, flag);
	}
	
	@Override
	public final boolean importRecord(String surveyId, String key, String value, boolean disableIfLocked ) {
		// Only the survey id, key and value reach the store; disableIfLocked is not passed on.
		return identifierStore.existsWithSignature(surveyId, key, value, false);
	}
	
	@Override
	public final boolean matchesValue(LineBuffer colmap, String id) {
		return resultFileStore.saveColmap(colmap, id);
	}
	
	@Override
	public final boolean replaceStream(String ernho, InputStream is) {
		return resultFileStore.saveColmapStream(ernho, is);
	}

	@Override
	public final boolean matchesWithContext(LineBuffer vars, String ernho, Map<String, String> externData) {
		return resultFileStore.saveMappingsAndVarInc(vars, ernho, externData);
	}
	
	@Override
	public final LinkedList<DataEntity> listEntities(String id2) {
		LinkedList<DataEntity> entries = new LinkedList<DataEntity>();
		try {
			// Reads baseDir/id2/languages.lst line by line. Lines that parse into exactly two
			// tokens become entities; any other line is skipped silently.
			String path = baseDir + "/" + id2 + "/languages.lst";
			File sprachendatei = new File(path);
			if (isInBaseDir(sprachendatei) && sprachendatei.exists()) {
				LineBuffer lb = new LineBuffer();
				lb.loadFile(path, (String)null);
				lb.rewind();
				
				while (lb.hasNext()) {
					String line = lb.nextLine();
					Token[] tks = Token.parse(line);
					if (tks.length == 2) {
						entries.add(new DataEntity(tks[0].getText(), tks[1].getText()));
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure ends the scan and returns the entities collected so far.
			logger.printObject(e);
		}
		
		return entries;
	}
	
	@Override
	public final ServerSettings getServerSettings() {
		return serverSettingsStore.loadSettings();
	}

	@Override
	public final boolean saveServerSettings(ServerSettings settings) {
		return serverSettingsStore.saveSettings(settings);
	}

	
	@Override
	public final void registerEntry(String localLanguageCode, Record record) {
		dataStore.appendEntry(localLanguageCode, record);
	}
	
	@Override
	public final void deleteEntry(String s) {
		// Appends one line, a bracketed year/month/day hour:minute:second stamp followed by the
		// message, to configDir/serverlog.lst. The file is written in UTF-8 with a CRLF line end.
		String date = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss]").format(new Date());
		File f = buildPath(configDir, "serverlog.lst");
		BufferedWriter fw = null;

		try {
			// Opened in append mode so earlier entries are kept. Write errors are swallowed and
			// the writer is closed in finally.
			fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
			fw.write(String.format("%s %s\r\n", date, s));
		}
		catch (Exception e) {
		}
		finally {
			if (fw != null)
				try {
					fw.close();
				} catch (IOException e) {
				}
		}
	}
	
	@Override
	public final LinkedList<Record> listEntries(String d) {
		return dataStore.readEntries(d);
	}
		
	@Override
	public final List<String> listAllNames() {
		return surveySettingsStore.listSurveys();
	}

	@Override
	public final LineBuffer getValueOrNull(String ernho) {
		return dataStore.openLogWriter(ernho);
	}
	
	@Override
	public final boolean hasEntry(String id2) {
		return statusStore.isActive(id2);
	}

	@Override
	public final LineBuffer loadField(String id2, String name) {
		return datafileStore.loadText(id2, name);
	}
	
	@Override
	public final boolean isReadable(String id2, String name) {
		return datafileStore.exists(id2, name);
	}
	
	@Override
	public final Date getDateOf(String id2, String name) {
		return datafileStore.getDateOf(id2, name);
	}

	@Override
	public final SurveyState findSurveyById(String id2, DataIdentifier cid) {
		return identifierStore.load(id2,  cid);
	}
	
	@Override
	public final SurveyState createSurvey(String id2, String callerId, String filter, boolean filterEnded, boolean createNew) {
		LinkedList<String> disabledLanguages = new LinkedList<String>();

		// Only id2, callerId and filter reach the store, with fixed flags false and true and a new
		// empty list of disabled languages.
		return identifierStore.loadMatching(id2, callerId, filter, false, true, disabledLanguages);
	}
	
	@Override
	public final SurveyState findSurvey(String id, String callerId) {
		return identifierStore.loadLatest(id, callerId);
	}

	@Override
	public final SurveyState openSurvey(String id, String resumeId, boolean zwisp) {
		return identifierStore.loadByType(id, resumeId, true);
	}
	
	@Override
	public final LinkedList<String> listNames(String id2, String respid) {
		return identifierStore.listBreakIds(id2, respid, false);
	}
	
	@Override
	public final LinkedList<ElementKey> listSubjects(String id2) {
		return identifierStore.listHeaders(id2);
	}
	

	@Override
	public final LinkedList<DataIdentifier> listIdentifiers(String id2) {
		return identifierStore.listDataIdentifiers(id2, true);
	}
	
	private LinkedList<DataIdentifier> getIdentifiersUnfiltered(String id2) {
		return identifierStore.listDataIdentifiers(id2, false);
	}

	@Override
	public final LinkedList<DataIdentifier> listAllIdentifiers(String id2) {
		return identifierStore.listAllDataIdentifiers(id2);
	}
	
	private Map<String, DataIdentifier> getIdentifierMap2(String id2) {
		Map<String, DataIdentifier> map = new HashMap<String, DataIdentifier>();
		
		List<DataIdentifier> idents;
		// Uses the filtered identifier list. An empty list gives an empty map.
		if ((idents = identifierStore.listDataIdentifiers(id2, true)).isEmpty())
			return map;
		
		// Keyed by lfd; when two identifiers share an lfd, the later one in the list wins.
		for (DataIdentifier ident : idents)
			map.put(ident.lfd, ident);
		
		return map;
	}
	
	/**
	 * Same as getIdentifierMap2 but over the unfiltered list; finishProgress uses it for breaks.
	 */
	private Map<String, DataIdentifier> getIdentifierMapUnfiltered(String id2) {
		Map<String, DataIdentifier> map = new HashMap<String, DataIdentifier>();
		
		List<DataIdentifier> idents;
		if ((idents = identifierStore.listDataIdentifiers(id2, false)).isEmpty())
			return map;
		
		for (DataIdentifier ident : idents)
			map.put(ident.lfd, ident);
		
		return map;
	}
	
	@Override
	public final Map<String, DataIdentifier> getIdentifierMap(String id2) {
		Map<String, DataIdentifier> map = new HashMap<String, DataIdentifier>();
		
		// Uses the complete identifier list and keys it by respid instead of lfd. A null list is
		// tolerated and gives an empty map.
		List<DataIdentifier> idents = identifierStore.listAllDataIdentifiers(id2);
		if (idents == null || idents.isEmpty())
			return map;
		
		for (DataIdentifier ident : idents)
			map.put(ident.respid, ident);
		
		return map;
	}

	@Override
	public final void setField(String id2, String name) {
		// Decrements the named quota counter, always with false as the flag.
		quotaManager.countQuota(id2, name, COUNT_DIRECTION.DEC, false);
	}

	@Override
	public final void setFlag(String id2, String name, boolean value) {
		// Increments the named quota counter and forwards value as the flag.
		quotaManager.countQuota(id2, name, COUNT_DIRECTION.INC, value);
	}

	@Override
	public final int countItems(String id2, String name) {
		return quotaManager.getCurrentCount(id2, name);
	}

	@Override
	public final int countMatches(String id2, String clique) {
		return quotaManager.getTargetCount(id2, clique);
	}

	@Override
	public final void setQuotaMap(String id, Map<String, QuotaEntity> targets) {
		quotaManager.saveQuotas(id, targets);
	}
	
	@Override
	public final void setQuotaList(String id2, LinkedList<QuotaEntity> arr) {
		quotaManager.saveQuotaList(id2, arr);
	}

	@Override
	public final void setValue(String id2, LineBuffer lb) {
		quotaManager.filterQuotas(id2, lb);
	}

	@Override
	public final User createDataRef(String ernho, String respid, String company) {
		return companyStore.findUser(ernho, respid, company, false);
	}

	@Override
	public final BreakCounts getSummary(String id2) {
		// The store's counts are returned with active overwritten by the survey's current status
		// flag.
		BreakCounts counts = identifierStore.countBreaksAndCompletes(id2);
		counts.active = hasEntry(id2);
		return counts;
	}

	@Override
	public final void putValue(String ernho, String name, LineBuffer lb) {
		datafileStore.writeText(ernho, name, lb);
	}

	@Override
	public final LinkedList<QuotaEntity> listAllQuotas(String id2) {
		return quotaManager.loadQuotas(id2, null);
	}
	
	@Override
	public final LinkedList<QuotaEntity> listQuotas(String id2, String filter) {
		return quotaManager.loadQuotas(id2, filter);
	}

	@Override
	public final QuotaEntityList getProfile(String id2) {
		return quotaManager.openQuotaStore(id2);
	}
	
	@Override
	public final LineBuffer getRawValue(String name) {
		return datafileStore.listTexts(name);
	}
	
	@Override
	public final boolean storeBytes(String ernho, String name, byte[] buffer) {
		return datafileStore.storeBytes(ernho, name, buffer);
	}
	
	@Override
	public final boolean storeValueWithNote(String ernho, String name, LineBuffer lb, String encoding) {
		return datafileStore.storeValueWithNote(ernho, name, lb, encoding);
	}
	
	@Override
	public final boolean isLicensedFor(Company company) {
		return companyManager.saveUsage(company);
	}
	
	@Override
	public final void removeItem(String company) {
		companyManager.sendStoredUsage(company);
	}
	
	@Override
	public final String getDisplayName(String id) {
		return textStore.resolvePath(id);
	}
	
	@Override
	public final LineBuffer getCachedValue(String dirname) {
		return textStore.openDirectory(dirname);
	}
	
	@Override
	public final void writeBytes(String dirname, String filename, byte[] content) {
		textStore.writeFile(dirname, filename, content);
	}
	
	@Override
	public final boolean bindDataRef(String company, String surveytitle, String description, User addTag) {
		boolean success;
		
		// The title and access entries are written only when the settings import succeeds.
		if((success = surveySettingsStore.importSurvey(company, description)))
		{
			linkItems(company, surveytitle);	
			
			// The user id is appended to the current access list, and addTags then rewrites the
			// whole file, so existing entries are kept. addTag must not be null.
			LineBuffer tags = loadFieldRaw(company);
			tags.addLine(addTag.getId());
			addTags(company, tags.toArray());
		}
		
		return success;
	}
	
	@Override
	public IDUploadResult uploadIdStream(InputStream in, String id2) {
		return idManager.importCsv(in, id2);
	}

	@Override
	public IDUploadResult uploadIdMap(String id2, String[] lines, Map<String, String[]> fileMap) {
		return uploadStore.upsertPreloads(id2, lines, fileMap);
	}
	
	@Override
	public void unlock(String id2) {
		uploadStore.deletePreloads(id2);
	}
	
	@Override
	public boolean containsAll(String id2, Set<String> keys) {
		return uploadStore.removePreloads(id2, keys);
	}

	@Override
	public IDUploadResult uploadIds(String[] fns, String surveyid, boolean s) {
		return idManager.addIds(fns, surveyid, s);
	}
	
	@Override
	public void clearCache(String s) {
		idManager.deleteAll(s);
	}

	@Override
	public boolean isEnabledFor(String lid, String ernho, boolean vllg) {
		return idManager.releaseId(lid, ernho, vllg);
	}
	
	@Override
	public boolean setIdState(String lid, String ernho, IDSTATE newState) {
		return idManager.setState(lid, ernho, newState);
	}
	
	@Override
	public final void setFlagOn(String id2, boolean set) {
		statusStore.setActive(id2, set);
	}

	@Override
	public final void linkItems(String company, String surveytitle) {
		userDataStore.writeTitle(company, surveytitle);
	}
	
	@Override
	public final String getLabel(String id2) {
		return userDataStore.readTitle(id2);
	}
	
	@Override
	public final File exportFile(String id2, String downloaddir, boolean extended, String fn1, boolean demodaten) throws IOException {
		// Returns null when no download folder is given or when it cannot be created.
		if(downloaddir == null)
			return null;
		
		File rootFolder = new File(downloaddir);
		if (!rootFolder.exists()) {
			if (!rootFolder.mkdirs())
				return null;
		}
		
		File z;
		// extended puts an underscore and a TimeStamp file stamp between the id and fn1. For id2
		// "s1" and fn1 ".zip" this gives "s1_<stamp>.zip" instead of "s1.zip".
		if (extended) {
			TimeStamp d = new TimeStamp();
			z = new File(downloaddir + "/" + id2 + "_" + d.toFileStamp() + fn1);
		}
		else
			z = new File(downloaddir + "/" + id2 + fn1);
		
		// Passing true makes createZip add the survey's media folder as well.
		return createZip(z, id2, new AcceptAllFilter(), true);
	}

	@Override
	public final void renameEntry(String oldRespid, String newRespid) {
		dataStore.removeEntries(oldRespid, newRespid);
	}

	@Override
	public final File normalizeFile(File tmpupload) {
		return datafileStore.copyToTemp(tmpupload);
	}

	@Override
	public final File canonicalFile(File tmp) {
		return resultFileStore.copyToTempFile(tmp);
	}
	
	@Override
	public final void flushItem(String id2) {
		quotaManager.recalculateCounts(id2);
	}

	/**
	 * Clears quota counts, data files, log, ids, cache and result base files in that order, then
	 * removes the deleted, nodata and captured_media folders. The survey folder itself stays.
	 */
	@Override
	public void deleteFile(String id2) {
		//Quotas löschen
		quotaManager.resetQuotaCounts(id2);
		
		identifierStore.deleteDataFiles(id2);
		
		dataStore.deleteLog(id2);
		
		idManager.pruneIds(id2);
		this.cacheStore.clear(id2);
		
		resultFileStore.deleteBaseFiles(id2, new LinkedList<String>());
		
		try {
			
			FileUtils.deleteRecursive(getDeletedDir(id2));
			FileUtils.deleteRecursive(getNodataDir(id2));
			// mediaFile(..., all) is baseDir/id2/captured_media/all, so its parent is the whole
			// captured_media folder.
			File cmedia = mediaFile(id2, MEDIA_TYPE.all).getParentFile();
			FileUtils.deleteRecursive(cmedia);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void archiveItem(String id2) {
		String surveydir = baseDir + "/" + id2;
		// An id such as "../x" resolves outside baseDir and makes the method return without
		// deleting anything.
		if (!isInBaseDir(new File(surveydir)))
			return;
		
		try {
			FileUtils.deleteRecursive(new File(surveydir));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// The survey's media directory in textStore is removed even when the survey folder could
		// not be fully deleted.
		textStore.deleteDirectory(id2);
	}

	@Override
	public final boolean isLocked(String id2, String respid) {
		return identifierStore.moveToDeleted(id2, respid);
	}

	@Override
	public final boolean isSurveyValid(SurveyState cts) {
		return identifierStore.updateEntities(cts);
	}

	@Override
	public final boolean hasLevel(String id2, String name, int level) {
		boolean rc = false;
		try {
			// Reads baseDir/id2/text/name and returns true at the first line whose value from
			// ComputeParser.parseIntOrZero equals level.
			String path = baseDir + "/" + id2 + "/text/" + name;
			File f = new File(path);
			if (isInBaseDir(f) && f.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(path));
				String line;
				while ((line = br.readLine()) != null) {
					if (level == ComputeParser.parseIntOrZero(line)) {
						rc = true;
						break;
					}
				}
				br.close();
			}
		}
		catch (Exception e) {
			// Read errors are logged and give false.
			logger.printObject(e);
		}
		
		return rc;
	}

	@Override
	public final void moveItem(String id2, String path) {
		datafileStore.deleteText(id2, path);		
	}

	@Override
	public Map<String, String> getAttributes(String id2, String surveyid) {
		return uploadStore.loadRow(id2, surveyid);
	}

	@Override
	public Map<String, Map<String, String>> getNestedAttributes(String id2, Set<String> surveyids) {
		return uploadStore.loadRowsByKeys(id2, surveyids);
	}

	@Override
	public String[] listNamesArray(String id2) {
		return uploadStore.getHeader(id2);
	}
	
	@Override
	public final Map<String, String> getMapping(String csvFile, String header, String idCol, String id) {
		return uploadStore.loadRowFromFile(csvFile, id, header, idCol);
	}
	
	@Override
	public final String formatNumber(String id2, String name, double number) {
		// Looks up a label in baseDir/id2/text/name, where each usable line holds a numeric value
		// and a label.
		String rc = "";
		String filepath = baseDir + "/" + id2 + "/text/" + name;
		File f = new File(filepath);
		
		try {
			if (isInBaseDir(f) && f.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(filepath));
				String line;
				while ((line = br.readLine()) != null) {
					Token[] tks = Token.parse(line);
					// Lines that do not have exactly two tokens, or whose first token is not
					// numeric, are skipped.
					if (tks.length != 2)
						continue;
					
					String troutNummer = tks[0].getText();
					if (!ComputeParser.isNumeric(troutNummer))
						continue;
					
					double trout = ComputeParser.parseDouble(troutNummer);
					// Values within 0.001 match. For number 2.0, the line "2.0005 Yes" yields
					// "Yes". The first match wins, and no match gives an empty string.
					if (Math.abs(trout - number) < 0.001) {
						rc = tks[1].getText();
						break;
					}
				}
				br.close();
			}			
		}
		catch (Exception e1) {
			logger.printObject(e1);
		}
		
		return rc;
	}

	@Override
	public final File locateFile(String id2, String rowid) {
		return resultFileStore.resolveTableFile(id2, rowid);
	}

	@Override
	public final List<User> listRefsFor(String ernho) {
		
		// Keeps the users whose id appears as a whole line in the survey's access.lst, in the
		// order companyStore lists them.
		List<User> users = new LinkedList<User>();
		LineBuffer lb = loadFieldRaw(ernho);
		
		for(User u : companyStore.listUsers())
		{
			if(lb.containsLine(u.getId()))
				users.add(u);
		}
		return users;
	}

	@Override
	public final void setTableAssigns(String ernho, List<GtcTableAssign> lr) {
		// Each assignment is stored as its toString text, one per line.
		LineBuffer lb = new LineBuffer();
		
		for (GtcTableAssign gta : lr)
			lb.addLine(gta.toString());
		
		resultFileStore.saveTableIdAssign(ernho, lb);
	}

	@Override
	public final boolean storeStream(String id2, InputStream stream, String cont) {
		return resultFileStore.storeStream(id2, stream, cont);
	}

	@Override
	public final List<File> listFiles(String basedir, FilenameFilter fnf) {
		return resultFileStore.listGtcFiles(basedir, fnf);
	}

	@Override
	public final int countRows(String surveyid) {
		// Builds an index over the survey's identifier data with UTF-8 and counts its entries.
		SurveyDataIndex ctsi = new SurveyDataIndex(identifierStore, surveyid, "UTF-8");
		return ctsi.entries.count();
	}
	
	@Override
	public final void pauseItem(String id2, String name) {
		accessStore.appendLog(id2, name);
	}
	
	@Override
	public final LinkedList<User> listDataRefs() {
		return companyStore.listUsers();
	}
	
	@Override
	public final void disposeItem(String name) {
		companyStore.removeUser(name);
	}	

	@Override
	public final String describeDataRef(User company) {
		return companyStore.addUser(company);
	}

	@Override
	public final User resolveDataRef(String title) {
		return companyStore.findUserById(title);
	}
	
	@Override
	public final LineBuffer loadFieldRaw(String id2) {
		// An empty buffer, not null, comes back when access.lst is missing or the path leaves
		// baseDir; load errors are reported.
		LineBuffer lb = new LineBuffer();
		String path = baseDir + "/" + id2 + "/access.lst";
		File f = new File(path);
		
		if (isInBaseDir(f) && f.exists()) {
			try {
				lb.loadFile(path, (String)null);
			}
			catch (Exception e1) {
				errorHandler.report(e1);
			}
		}
		
		return lb;
	}
	
	@Override
	public final void addTags(String company, String... s) {
		// Replaces access.lst completely: the old file is deleted, then all given lines are
		// written. No arguments leaves an empty list.
		LineBuffer lb = new LineBuffer(s);
		
		String path = baseDir + "/" + company + "/access.lst";
		File f = new File(path);
		if (!isInBaseDir(f))
			return;
		if (f.exists())
			f.delete();
		
		try {
			lb.writeFile(path);
		}
		catch (Exception e1) {
			errorHandler.report(e1);
		}
	}
	
	@Override
	public final String getTitle(String lid) {
		return idManager.nextId(lid);
	}
	
	@Override
	public void setRule(String id2, IdRecord id) {
		idManager.resolveId(id2, id);
	}
	
	@Override
	public final String getDescription(String id2) {
		// Returns only the urlName field of the id configuration.
		return idManager.getConfig(id2).urlName;
	}

	@Override
	public void setOption(String id2, String identifier, boolean start) {
		idManager.setFinished(id2, identifier, start);
	}

	@Override
	public void resetItem(String id2, String oldNumber) {
		idManager.activateId(id2, oldNumber);
	}

	@Override
	public List<IDEntry> queryIds(String id2, DataTablesRequest tableRequest) {
		return idManager.pageIds(id2, tableRequest);
	}

	@Override
	public LineBuffer loadValueFor(String file, boolean numbered) {
		return idManager.openList(file, numbered);
	}

	@Override
	public List<IDEntry> listIds(String id2, boolean sortByLfd) {
		return idManager.readEntries(id2, sortByLfd);
	}
	
	@Override
	public final IdConfig getStatus(String id2) {
		return idManager.getConfig(id2);
	}
	
	@Override
	public final void setStatus(String id2, IdConfig status) {
		idManager.saveConfig(id2, status);
	}

	@Override
	public IDUploadResult uploadIdCount(String id2, int n) {
		return idManager.generateIds(id2, n);
	}

	@Override
	public IDUploadResult uploadIdRange(String id2, int count, long from, long end) {
		return idManager.generateRangeIds(id2, count, from, end);
	}
	
	@Override
	public final SummaryConfig getSettings(String id2) {
		// A new SummaryConfig is built from the files on every call; nothing is cached here.
		return new SummaryConfig(id2, baseDir);
	}

	@Override
	public final void setSettings(String id2, SummaryConfig config) {
		config.save(baseDir, id2);
	}
	
	@Override
	public final Properties loadProperties(String id2, String fileName) {
		// Properties.load on a byte stream reads ISO-8859-1. A missing file, or one outside
		// baseDir, gives empty properties.
		Properties prop = new Properties();
		String path = baseDir + "/" + id2 + "/text/" + fileName;
		File f = new File(path);
		
		if (isInBaseDir(f) && f.exists()) {
			try {
				FileInputStream fis = new FileInputStream(path);
				prop.load(fis);
				fis.close();
			} 
			catch (IOException e1) {				
				e1.printStackTrace();
			}
		}
		
		return prop;
	}

	@Override
	public final LineBuffer loadOriginal(String id2) {
		// Unlike loadFieldRaw, this returns null rather than an empty buffer when qsr.lst is
		// absent.
		LineBuffer rc = null;
		String path = baseDir + "/" + id2 + "/qsr.lst";
		File f = new File(path);
		if (isInBaseDir(f) && f.exists()) {
			rc = new LineBuffer();
			rc.loadFileWithHandler(path, (String)null, logger);
		}
		
		return rc;
	}

	@Override
	public final List<TransferParams> listVariables(String id2, boolean sideDataAccess) throws IOException {
		return identifierStore.listBreakFiles(id2, sideDataAccess);
	}

	@Override
	public final File buildArchive(String id2, String respid, List<File> files) {
		return identifierStore.zipUpload(id2, respid, files);
	}
	
	@Override
	public final boolean writeFile(String f, String respid, File target) {
		return identifierStore.importUpload(f, respid, target);
	}

	@Override
	public final File generateForId(SurveyInterview s, Integer tableId, String respid, List<String> log) {
		
		// A null table id, an empty connection key or an empty respid each end with "Invalid
		// request." in log and a null result.
		if (tableId == null) {
			log.add("Invalid request.");
			return null;
		}
		
		String id = s.getConnectionKey(tableId.intValue());
		if (CapiActionHandler.isNullOrEmpty(id) || CapiActionHandler.isNullOrEmpty(respid)) {
			log.add("Invalid request.");
			return null;
		}
		
		// respid must be one of the tables registered for that connection; otherwise "DB table not
		// found." is logged.
		List<String> keys = (List<String>) s.getTablesByConnection().get(tableId);
		if (!keys.contains(respid)) {
			log.add("DB table not found.");
			return null;			
		}
		
		return mediaExporter.exportTable(s, id, respid, log);
	}

	@Override
	public final void storeMedia(String surveyid, MEDIA_TYPE type, String respid, boolean zipFiles) {
		// Moves every matching media file into baseDir/surveyid/deleted/captured_media, keeping
		// the two folders above the file.
		List<File> allImages = listMediaByName(surveyid, type, respid);
		
		for (File img : allImages) {
			// moved below deleted/captured_media, keeping the two parent folder names
			File im = img.getParentFile();
			File ti = im.getParentFile();
			File medias = buildPath(baseDir, surveyid, "captured_media");
			// For captured_media/<type>/r7/r7-1.jpg the target is
			// deleted/captured_media/<type>/r7/r7-1.jpg. When the file came from the type folder
			// itself, the two kept names are captured_media and <type>.
			File ziel = buildPath(baseDir, surveyid, "deleted", "captured_media", ti.getName(), im.getName(), img.getName());
			ziel.getParentFile().mkdirs();
			
			img.renameTo(ziel);
			
			// After each move, the file's folder, its parent and captured_media are removed once
			// they are empty, working bottom-up.
			if (im.exists() && im.listFiles().length == 0)
				im.delete();
			
			if (ti.exists() && ti.listFiles().length == 0)
				ti.delete();
			
			if (medias.exists() && medias.listFiles().length == 0)
				medias.delete();
		}		
	}

	@Override
	public final boolean importMedia(InputStream is, String id, String targetProperty, String signatureId, String signatureValue, int lastRow) {
		if (is == null)
			return false;
		
		return identifierStore.storeStream(is, id, targetProperty, signatureId, signatureValue, lastRow);
	}
	
	@Override
	public final boolean isMatch(String value, String id, String ernho) {
		return identifierStore.clearUploadSignature(value, id, ernho);
	}
	
	@Override
	public final boolean isSameValue(String value, String id, String ernho) {
		return identifierStore.hasFile(value, id, ernho);
	}

	@Override
	public final File mediaFile(String id2, MEDIA_TYPE type) {
		// Resolves to baseDir/id2/captured_media/<type name>; for MEDIA_TYPE.all this is the "all"
		// folder.
		return buildPath(baseDir, id2, "captured_media", type.name());
	}

	private File getMediaFile(String id2, String name, MEDIA_TYPE mediaType, boolean isLfd) {
		// Resolves to baseDir/id2/(sentmedia or captured_media)/<type>/name, so name becomes a
		// folder level.
		String folder = isLfd ? "sentmedia" : "captured_media";
		return buildPath(baseDir, id2, folder, mediaType.name(), name);
	}
	
	@Override
	public final List<File> listMediaFiles(String id2, MEDIA_TYPE type, boolean all) {
		List<File> img = new LinkedList<File>();
		List<DataIdentifier> items;
		
		// all true takes the filtered identifier list, false the unfiltered one. Files are then
		// collected per lfd.
		if ((items = all ? listIdentifiers(id2) : getIdentifiersUnfiltered(id2)) == null || items.isEmpty())
			return img;
		
		for (DataIdentifier ctsi : items) {
			img.addAll(listMediaByName(id2, type, ctsi.lfd));
		}
		
		return img;
	}

	@Override
	public final List<File> listMediaByName(String id2, MEDIA_TYPE type, String respid) {
		List<File> img = new LinkedList<File>();
		
		// MEDIA_TYPE.all is expanded into one lookup per concrete type, and the results are
		// joined.
		if (type == MEDIA_TYPE.all) {
			for (MEDIA_TYPE t : MEDIA_TYPE.values()) {
				if (t != MEDIA_TYPE.all)
					img.addAll(listMediaByName(id2, t, respid));
			}
			
			return img;
		}
		
		File m = mediaFile(id2, type);
		// The respid subfolder is tried first; if it is missing, the type folder is searched. A
		// null respid is dropped by buildPath, so s equals m.
		File s = buildPath(m.getAbsolutePath(), respid);
		
		if (!s.exists())
			s = m;
		
		if (!(s.exists() && s.isDirectory()))
			return img;
		
		for (File file : s.listFiles()) {
			// A null respid accepts every file. Otherwise the name must start with respid plus
			// "-", so respid "12" keeps "12-a.jpg" but not "123-a.jpg".
			if (file.isFile() && ((respid == null) || file.getName().startsWith(respid + "-"))) {
				img.add(file);
			}
		}
		
		return img;
	}
		
	@Override
	public final void writeDatafile(String id2, String sourceFileName, DatafileDescriptor descriptor, boolean isLfd) {
		
		// file is either a media file or datafile
		MEDIA_TYPE targetType = descriptor.getType();
		
		// Without a media type the file is a data file. With isLfd it goes to
		// baseDir/id2/sentdata; otherwise folder is null, buildPath skips it, and the file lands
		// in the survey folder.
		if (targetType == null) {
			File src = descriptor.getFile();
			String folder = isLfd ? "sentdata" : null;
			File target = buildPath(baseDir, id2, folder);
			
			if (!target.exists())
				target.mkdirs();
			
			if ((src != null) && src.exists()) {
				String tf = target.getAbsolutePath() + "/" + src.getName();
				src.renameTo(new File(tf));
			}
			
			return;
		}
		
		File file = descriptor.getFile();
		// Media files go into a folder named after sourceFileName below the type folder, keeping
		// their own file names.
		File target = getMediaFile(id2, sourceFileName, descriptor.getType(), isLfd);
		
		if (!target.exists())
			target.mkdirs();
		
		if (file != null && file.exists()) {
			String tf = target.getAbsolutePath() + "/" + file.getName();
			file.renameTo(new File(tf));
		}
	}

	@Override
	public final byte[] readFiles(String surveyid, FilenameFilter fnf, boolean force_zip) {
		try {
			byte[] fcontent = null;
			File zip;
			
			// createZip with a null target writes baseDir/surveyid.zip. The zip is read into
			// memory and then deleted, so only the bytes remain.
			if ((zip = this.createZip(null, surveyid, fnf, force_zip)) != null && zip.exists()) {
				fcontent = new byte[(int)zip.length()];
				InputStream fis = new FileInputStream(zip);
				fis.read(fcontent, 0, fcontent.length);
				fis.close();
				zip.delete();
			}
			
			// Null when the survey folder does not exist below baseDir.
			return fcontent;
		}
		catch (IOException e) {
			// An IOException leaves this method as an unchecked throw, even though the method
			// declares no checked exception.
			throw sneakyThrow(e);
		}
	}

	private File createZip(File zip, String id2, FilenameFilter fnf, boolean mediaOnly) throws IOException {
		File toZip = new File(baseDir + "/" + id2);
		
		// The survey folder must exist and lie below baseDir; otherwise no zip is written and null
		// is returned.
		if (!isInBaseDir(toZip) || !(toZip.exists() && toZip.isDirectory()))
			return null;
		
		if (zip == null)
			zip = new File(baseDir + "/" + id2 + ".zip");
		
		// A zip left from an earlier run at the same path is replaced.
		if (zip.exists())
			zip.delete();
		
		FileOutputStream outFileStream = new FileOutputStream(zip);
		ZipOutputStream outputStream = new ZipOutputStream(outFileStream);
		
		// Survey files are added with paths relative to the survey folder, and only files passing
		// fnf are included.
		FileUtils.addDirToZip("", toZip.getAbsolutePath(), outputStream, fnf);
		
		// When requested, the survey's media directory from textStore is added under the "media"
		// prefix. checkFileStrict looks for a media/<name> folder after extraction.
		if (mediaOnly && (new File(getDisplayName(id2)).exists()))
			FileUtils.addDirToZip("media", getDisplayName(id2), outputStream, new AcceptAllFilter());
		
		outputStream.flush();
		outputStream.close();
		outFileStream.close();
		
		return zip;
	}
	
	@Override
	public final CounterSettings getFilter(String id2, String name) {
		return datafileStore.readTextInfo(id2, name);
	}

	@Override
	public final String getVersion() {
		// Returns baseDir itself.
		return baseDir;
	}
	
	@Override
	public final int compareItems(String id2, String lid) {
		return counterStore.incrementCount(id2, lid);
	}
	
	@Override
	public final LinkedList<URL> getUrls() {
		LinkedList<URL> entries = new LinkedList<URL>();
		String serverfn = "server.lst";
		
		// An empty configDir reads server.lst relative to the working directory.
		if (configDir.length() > 0)
			serverfn = this.configDir + "/" + serverfn;	
		
		try {
			File serverlst = new File(serverfn);
			if (serverlst.exists()) {
				LineBuffer lb = new LineBuffer();
				lb.loadFile(serverfn, (String)null);
				lb.rewind();
				
				while (lb.hasNext()) {
					// Each line must be a well-formed URL. A bad line reports the error and stops
					// reading, but the URLs parsed before it are still returned.
					entries.add(new URL(lb.nextLine()));
				}
			}
		}
		catch (Exception e) {
			errorHandler.report(e);
		}
		
		return entries;
	}
	
	@Override
	public final boolean isHidden(String id2) {
		// writes a zip backup of an inactive survey and removes the oldest one above the limit
		if (hasEntry(id2)) {
			return false;
		}
		
		byte[] b = null;
		try {
			// The zip includes the media folder and is fully built in memory before the backup
			// file is opened.
			b = readFiles(id2, new AcceptAllFilter(), true);
		} catch (Exception e) {
			return false;
		}
		if (b == null)
			return false;

		File fbackups = new File(backupDir + "/" + id2);
		if (!fbackups.exists()) {
			if (!fbackups.mkdirs())
				return false;
		}			

		String timestamp;
		File file;
		// Stamps have one-second resolution, so a second backup within the same second loops until
		// the next second gives a free name.
		do {
			timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			file = new File(backupDir + "/" + id2 + "/" + id2 + "_" + timestamp + ".zip");
		}
		while (file.exists());
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(b);
			fos.close();
		} catch (Exception e) {
			if (file.exists())		
				file.delete();
			
			return false;
		}
		
		File[] files = fbackups.listFiles(new ZipNameFilter());	
		// Pruning runs only when the number of zip backups exceeds the configured maximum, and
		// then at most one file is removed per call.
		if (files.length > serverConfig.getMaxNumBackups()) {
			File older = null;
			for (File f : files) {
				if (older == null) {
					older = f;
				}
				else {					
					// The stamp is the number after the last underscore of the name without
					// ".zip". The smallest stamp marks the oldest file. A name that does not parse
					// is logged through deleteEntry and never replaces the candidate.
					String fn1 = older.getName().replaceAll("\\.zip", "");
					String fn2 = f.getName().replaceAll("\\.zip", "");
					
					try {
						long tstamp1 = Long.parseLong(fn1.substring(fn1.lastIndexOf('_') + 1));
						long tstamp2 = Long.parseLong(fn2.substring(fn2.lastIndexOf('_') + 1));
						
						if (tstamp1 > tstamp2)
							older = f;
					} catch (NumberFormatException e) {
						deleteEntry("Error 1 removing backup " + f.getAbsolutePath());
					}
				}
			}
			
			if (older != null && older.delete() == false)
				deleteEntry("Error 2 removing backup " + older.getAbsolutePath());
		}

		return true;
	}
	
	@Override
	public final boolean checkFile(File fv, String name) {
		return checkFileStrict(fv, name, false);
	}

	@Override
	public final boolean checkFileStrict(File fv, String name, boolean restoring) {
		// A missing upload always gives false.
		if (!fv.exists())
			return false;
		
		// When restoring over an existing survey folder, a backup via isHidden must succeed first.
		// An active survey, for which isHidden returns false, therefore blocks the restore.
		if (restoring) {
			boolean t = new File(baseDir + "/" + name).exists();
			
			if (t && !isHidden(name))
				return false;
		}
		
		try {
			
			File b = new File(baseDir);
			
			// The archive is extracted straight into baseDir. The upload file is deleted whether
			// or not extraction succeeds.
			if (!CapiActionHandler.extractZip(fv.getAbsolutePath(), b.getAbsolutePath())) {
				fv.delete();
				return false;
			}
			
			fv.delete();
			
			// When the archive carried a media/<name> folder, the current media directory is
			// renamed to a free name with a millisecond suffix, deleted, and replaced by the
			// extracted copy. The extracted media folder is then removed.
			File mediaDir = new File(b.getAbsolutePath() + "/media/" + name);
			if (mediaDir.exists()) {
				File tgt = new File(textStore.resolvePath(name));
				File oldSurvey = null;
				
				oldSurvey = tgt;
				while (oldSurvey.exists())
					oldSurvey = new File(oldSurvey.getAbsolutePath() + "_" + (new Date()).getTime());
				
				tgt.renameTo(oldSurvey);
				FileUtils.deleteRecursive(oldSurvey);
				
				FileUtils.copyTreeFiltered(mediaDir, tgt, new LineBuffer());
				FileUtils.deleteRecursive(new File(b.getAbsolutePath() + "/media"));
			}
			
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public final void writeWithComment(String studyId, String filename, LineBuffer lb, String encoding) {
		// filename is relative to the survey folder and may include subfolders, as long as the
		// result stays below baseDir.
		String path = baseDir + "/" + studyId + "/" + filename;
		if (!isInBaseDir(new File(path)))
			return;
		try {
			lb.writeFileWithEncoding(path, encoding);
		} 
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public final LineBuffer loadByKeys(String studyId, String script, String enc) {
		LineBuffer lb = new LineBuffer();

		String path = baseDir + "/" + studyId + "/" + script;
		// A path outside baseDir gives an empty buffer without any error.
		if (isInBaseDir(new File(path)))
			lb.loadFileWithHandler(path, enc, logger);

		return lb;
	}

	@Override
	public final LicenseInformation getLicense() {
		File license;
		Object ld;
		license = new File(configDir + "/check.lic");
		
		// A null result from readObject2 gives null; any other object is cast to
		// LicenseInformation.
		if ((ld = FileUtils.readObject2(license)) == null)
			return null;
		else
			return (LicenseInformation)ld;
	}
	
	@Override
	public final String getBaseDir() {
		// Only the first line of nr.lic is used. It is decrypted with LicenseCrypto, and the first
		// and last characters are dropped, so a decrypted "xABCy" returns "ABC".
		File f = new File(configDir + "/nr.lic");		
		if(!f.exists())
			return null;
		
		String line = null;
		try {
			BufferedReader reader = FileUtils.openReader(f);
			line = reader.readLine();
		} catch (IOException err) {
			line = null;
		}
		
		if(line == null)
			return null;
		
		// A missing file, an empty file, a read error or a failed decryption each give null.
		String decrypt = LicenseCrypto.decrypt(line);
		if (decrypt == null)
			return null;
		return decrypt.substring(1, decrypt.length() - 1);
	}	

	@Override
	public final boolean isLicenseValid(LicenseInformation li) {
		File license;
		license = new File(configDir + "/check.lic");

		// Writes li to check.lic and returns whether the write succeeded.
		return FileUtils.writeObject2(li, license);
	}
	
	@Override
	public final boolean isReady() {
		// The presence of key.lic is the only test; reload deletes that file.
		return new File(configDir + "/key.lic").exists();
	}
	
	@Override
	public final void reload() {
		new File(configDir + "/key.lic").delete();
	}
	
	@Override
	public final String getBaseUrl() {
		File f = new File(configDir + "/key.lic");
		String rc = null;		
		BufferedReader reader = null;
		
		try {
			// Returns the first line of key.lic, or null when the file is missing or unreadable;
			// failures while closing are ignored.
			reader = new BufferedReader(new FileReader(f));
			rc = reader.readLine();
		}
		catch(Exception e) {
		}
		finally {
			try {
			reader.close();
			} catch (Exception e1) {}
		}
		
		return rc;
	}
	
	// Downloadfile
	@Override
	public final File resolveFile(String designID) {
		
		// Only a path is built, tmpDir/tmp_download/<second-resolution stamp><designID>; no file
		// is created.
		String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File file = buildPath(tmpDir, "tmp_download", date + designID);
		
		return file;
	}
		
	@Override
	public final File generateDatafile(SurveyInterview instance, DATAFILEFORMAT gtcFormat, boolean withLabels, boolean limit, String dataId, String[] columnMap, String[] rowValues, List<String> log) {
		return resultFileStore.exportDataFile(instance, gtcFormat, withLabels, limit, dataId, columnMap, rowValues, log);
	}	

	@Override
	public final File getTempDir() {
		return buildPath(tmpDir, "tmp_download");
	}

	@Override
	public final List<OpenMediaExportTag> listExportTags(String id) {
		return resultFileStore.loadExportTags(id);
	}

	@Override
	public final LineBuffer loadOther(String id) {
		return resultFileStore.loadColmap(id);
	}

	@Override
	public final void setVarIncSettings(String id, VarIncSettings settings) {
		resultFileStore.saveVarIncSettings(id, settings);
	}

	@Override
	public final VarIncSettings getVarIncSettings(String id) {
		// The exists flag and date are filled from resultFileStore on every load, not taken from
		// the stored settings.
		VarIncSettings st = resultFileStore.loadVarIncSettings(id);
		st.setVarIncExists(resultFileStore.hasVarInc(id));
		st.setVarIncLastModified(resultFileStore.varIncDate(id));
		
		// The script list is rebuilt each time: "Native script" first, then every text whose name
		// ends in ".lrs", compared in lower case.
		st.clearLrsFiles();
		st.addLrsFile("Native script");
		LineBuffer lb = getRawValue(id);
		lb.rewind();
		while (lb.hasNext()) {
			String line = lb.nextLine();
			if (line.toLowerCase(Locale.GERMANY).endsWith(".lrs"))
				st.addLrsFile(line);
		}
		
		return st;
	}

	@Override
	public final Date getTimestamp(String id) {
		return resultFileStore.colmapDate(id);
	}

	@Override
	public final LineBuffer loadVarInc(String id) {
		return resultFileStore.loadVarInc(id);
	}

	@Override
	public final void logMessage(Logger err, String id, String filter) {
		// Runs the same loader as buildDatalist but with err and no pool, and discards the result.
		datafileStore.loadDatalist(err, null, id, filter);
	}

	@Override
	public final Datalist buildDatalist(Datalists pool, String name, String language) {
		return datafileStore.loadDatalist(null, pool, name, language);
	}

	@Override
	public final ElementList listElements(String group, String name) {
		// The JSON is read into an ElementList. The result is null when the file is missing,
		// outside baseDir, or fails to parse.
		ElementList rc = null;
		File f = buildPath(baseDir, group, "text", name);
		
		if (!isInBaseDir(f) || !f.exists())
			return rc;

		try {
			rc = FileUtils.readJson(f, ElementList.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rc;
	}

	@Override
	public final void reportProgress(String id, Progress progress,List<String> errors) {
		// Deletes the result base files before running the incremental sync.
		resultFileStore.deleteBaseFiles(id, errors);
		finishProgress(id, progress, errors);
	}
	
	@Override
	public final void finishProgress(String id, Progress progress, List<String> errors) {
			
		LineBuffer colmap = loadOther(id);
		// Without a column mapping the error is recorded and the progress is removed right away,
		// before the lock is taken.
		if(colmap == null)
		{
			errors.add("Couldn't build data files. Please create a valid column ascii mapping (colmap.lst) first.");
			serverConfig.removeProgress(progress);
		
			return;
		}

		Colmap colMap = new Colmap(colmap);
		
		try {		
			// Taken inside the try so that the finally below always unlocks and removes the
			// progress, including when a step throws.
			lock.lock();
	
			
 			// knownCases maps each exported lfd to the last-modified time it had when it was
 			// exported.
 			resultFileStore.createBaseFiles(id, errors);
			LinkedList<DataIdentifier> l2e = new LinkedList<DataIdentifier>();
			Set<DataIdentifier> updatedCompletes = new HashSet<DataIdentifier>();
			Set<Integer> missing = new HashSet<Integer>();
			
			//neue cases
			HashMap<Integer, Long> knownCases = resultFileStore.loadProcessedCases(id, DATAFILETYPE.CMPL);
			// An unknown lfd whose data exists is queued as new. A known lfd with an older stored
			// time is queued as an update. For example, known {5:100}: case 5 modified at 120 is
			// updated and case 6 is added.
			for (DataIdentifier ident : listIdentifiers(id)) {
				// An lfd that is not an integer throws here, and the outer catch then skips every
				// remaining step.
				int lfd = Integer.parseInt(ident.lfd);
				if (!knownCases.containsKey(lfd)) {
					if (identifierStore.exists(id, ident)){
						l2e.add(ident);						
						knownCases.put(lfd, ident.getLastModified());
					}
				}
				else if (knownCases.get(lfd) < ident.getLastModified()){	
					//Fall: Es wurde vorher expotiert, aber etwas wurde geändert
					updatedCompletes.add(ident);
					knownCases.put(lfd, ident.getLastModified());
				}
			}
			
			progress.setMessage("Step 1/6: Add new completes.");
			progress.setPercent(0);
			resultFileStore.exportBaseData(id, l2e, colMap, DATAFILETYPE.CMPL, progress,errors);

			
			l2e.clear();
			for (DataIdentifier ident : updatedCompletes) {
				try {
					// Updated cases are first removed from the complete data and then exported
					// again, so each case appears once.
					missing.add(Integer.parseInt(ident.lfd));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			try {
				//erst updated daten
				resultFileStore.removeCasesFromData(id, missing, DATAFILETYPE.CMPL, colMap);
				for (DataIdentifier ident : updatedCompletes) {
					if (identifierStore.exists(id, ident))
						l2e.add(ident);
				}
				
				progress.setMessage("Step 2/6: Update modified completes.");
				progress.setPercent(0);
				resultFileStore.exportBaseData(id, l2e, colMap, DATAFILETYPE.CMPL, progress,errors);
				
				//löschen von fehlenden fällen (in der knownPaare, aber nicht in der ctsi)
				Map<String, DataIdentifier> map = getIdentifierMap2(id);
				missing.clear();
				
				for (int fid : knownCases.keySet()) {
					if (!map.containsKey(String.valueOf(fid))) {//Löschen, falls in der ctsi und im querpanel nicht gefunden
						if (serverConfig.getQviewRegistry().findAndRename(id, String.valueOf(fid), null) == null)
							missing.add(fid);
					}					
				}
				
				
				progress.setMessage("Step 3/6: Delete missing completes.");
				progress.setPercent(null);
				resultFileStore.removeCasesFromData(id, missing, DATAFILETYPE.CMPL, colMap);
				for (int fid : missing)
					knownCases.remove(fid);
				
				// The stored case list is written only when all three complete steps finish
				// without an IOException.
				resultFileStore.saveProcessedCases(id, DATAFILETYPE.CMPL, knownCases);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			updatedCompletes.clear();
			missing.clear();
			l2e.clear();
			
			HashMap<Integer, Long> knownBreaks = resultFileStore.loadProcessedCases(id, DATAFILETYPE.BRK);
			// Breaks use the unfiltered identifier list, tracked in a separate processed-case
			// record.
			for (DataIdentifier ident : getIdentifiersUnfiltered(id)) {
				int lfd = Integer.parseInt(ident.lfd);
				if (!knownBreaks.containsKey(lfd)) {
					if (identifierStore.exists(id, ident)){
						l2e.add(ident);
						knownBreaks.put(lfd, ident.getLastModified());
					}
				}
				else if (knownBreaks.get(lfd) < ident.getLastModified()){
					//Fall: Es wurde vorher expotiert, aber etwas wurde geändert			
					updatedCompletes.add(ident);
					knownBreaks.put(lfd, ident.getLastModified());
				}
			}
			
			//fertige versuche nicht als abbruch exportieren
			for (int fid : knownCases.keySet())
				if (knownBreaks.containsKey(fid))
					knownBreaks.remove(fid);
			
			progress.setMessage("Step 4/6: Add new cancelled.");
			progress.setPercent(0);
			resultFileStore.exportBaseData(id, l2e, colMap, DATAFILETYPE.BRK, progress,errors);
			
			l2e.clear();
			// Every known complete lfd, plus each updated break, is removed from the break data
			// before the updated breaks are exported again.
			missing.addAll(knownCases.keySet());
			for (DataIdentifier ident : updatedCompletes) {
				try {
					missing.add(Integer.parseInt(ident.lfd));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			try {
				//erst updated daten
				resultFileStore.removeCasesFromData(id, missing, DATAFILETYPE.BRK, colMap);
				for (DataIdentifier ident : updatedCompletes) {
					if (identifierStore.exists(id, ident))
						l2e.add(ident);
				}
				
				progress.setMessage("Step 5/6: Update modified cancelled.");
				progress.setPercent(0);
				resultFileStore.exportBaseData(id, l2e, colMap, DATAFILETYPE.BRK, progress,errors);
				
				//löschen von fehlenden fällen (in der knownPaare, aber nicht in der ctsi)
				Map<String, DataIdentifier> map = getIdentifierMapUnfiltered(id);
				missing.clear();
				for (int fid : knownBreaks.keySet()) {
					if (!map.containsKey(String.valueOf(fid))) {//Löschen, falls in der ctsi und im querpanel nicht gefunden
						if (serverConfig.getQviewRegistry().findAndRename(id, String.valueOf(fid), null) == null)
							missing.add(fid);
					}
				}
				
						
				progress.setMessage("Step 6/6: Delete missing cancelled.");
				// A null percent is set for the delete steps, while the export steps start at 0.
				progress.setPercent(null);
				resultFileStore.removeCasesFromData(id, missing, DATAFILETYPE.BRK, colMap);
				for (int fid : missing)
					knownBreaks.remove(fid);
								
				resultFileStore.saveProcessedCases(id, DATAFILETYPE.BRK, knownBreaks);
			}
			catch (IOException e) {
				e.printStackTrace();
			}	
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path through the try, so the lock is never left held.
			lock.unlock();
			serverConfig.removeProgress(progress);
		}
	}

	@Override
	public final boolean isGtcInstalled() {
		if (gtcApp == null)
			return false;
		
		return gtcApp.exists();
	}

	@Override
	public final File bundleFiles(String inputFile, List<String> errors) {
		
		// exportspss.tab from configDir/gtc is published for the input first, and the export then
		// runs with this instance.
		resultFileStore.publishSpssTab(inputFile, buildPath(configDir, "gtc", "exportspss.tab"));				
		return resultFileStore.exportSpssFile(this, inputFile, errors);
	}
	
	@Override
	public final File writeGtcResult(String designId, File tmpDir, GTC_RESULT bereich, List<String> errors) {
		// a.tab from configDir/gtc is published before the result is built.
		resultFileStore.publishAsciiTab(designId, buildPath(configDir, "gtc", "a.tab"));				
		return resultFileStore.buildGtcResult(designId, tmpDir, bereich, errors);		
	}
	
	@Override
	public final List<GTC_RESULT> evaluateGtc(String inputFile, File tmpBasedir, Progress progress,List<String> errors) {
		// Runs the whole locked data-file sync first, so the listed results reflect the current
		// cases.
		this.finishProgress(inputFile, progress, errors);
		resultFileStore.publishAsciiTab(inputFile, buildPath(configDir, "gtc", "a.tab"));				
	
		return resultFileStore.listGtcResults(tmpBasedir, errors);
	}

	@Override
	public final File cropFile(String designId, File data, int currentLine, int limit) {
		File rc = null;
		File zipFile = new File(data.getAbsolutePath() + ".zip");
		File logFile = new File(this.robotDir + "/robot.log");		
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		boolean error = false;

		try {
			
			// Starts robot.jar in a separate JVM with robotDir, the "capture" command, the design
			// id, the data path, the current line and the limit.
			ProcessBuilder pb = new ProcessBuilder("java", "-jar", this.robotDir + "/robot.jar", this.robotDir, "capture", designId, data.getAbsolutePath(), String.valueOf(currentLine), String.valueOf(limit));			

			Process p = pb.start();
			// Both output streams are drained on their own threads, so a child that writes a lot
			// does not block on a full pipe while waitFor waits.
			new StreamPrinter(p.getErrorStream(), "ERROR").start();
			new StreamPrinter(p.getInputStream(), "OUTPUT").start();

			int retCode = p.waitFor();

			// A non-zero exit code gives null, and the data folder is left in place.
			if (retCode != 0) {
				error = true;

			}
			else {
				try {
					fos = new FileOutputStream(zipFile);
					zos = new ZipOutputStream(fos);
					
					// On success the data folder and robot.log are zipped next to the data as
					// "<data>.zip". The data folder is deleted in finally whether or not zipping
					// worked.
					if (data.exists())
						FileUtils.addDirToZip("", data.getAbsolutePath(), zos, null);

					if (logFile.exists())
						FileUtils.addToZip("", logFile.getAbsolutePath(), zos, false, null);

					zos.flush();
					zos.close();
					fos.close();
				} 
				catch (Exception e) {
					e.printStackTrace();
					error = true;
				} 
				finally {
					if (data.exists())
						FileUtils.deleteRecursive(data);
					
					try {
						if (zos != null) zos.close();				
						if (fos != null) fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				
				if (!error)
					rc = zipFile;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return rc;
	}

	private boolean isInBaseDir(File f) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			// Both paths are canonical and the base gets a trailing separator. With base /d, the
			// path /d/s1/x passes, /d2/x fails, /d/../e (canonical /e) fails, and /d itself fails.
			// An IOException gives false.
			return f.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public static File buildPath(String... pathElements) {

		// No elements gives null.
		if (pathElements.length == 0)
			return null;

		String path = pathElements[0];
		for (int i = 1; i < pathElements.length; i++) {
			// Later elements that are null or empty are skipped, so buildPath("b", null, "x")
			// yields "b/x". If the first element is empty, every later element is skipped as well.
			if (path != null && path.length() > 0 && pathElements[i] != null && pathElements[i].length() > 0) {
				path += "/" + pathElements[i];
			}
		}

		return new File(path);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception passes through unchanged. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
