/*
 * Declares a single interface of abstract methods with no bodies, constants or state, so every
 * behaviour comes from whichever class implements it and callers depend only on these signatures.
 * Most methods take a String as their first argument, often followed by a second String, and
 * return storage-style types such as LineBuffer, File, InputStream-fed results, LinkedList or Map.
 * Related methods come in matching pairs, such as getStatus with setStatus and getVarIncSettings
 * with setVarIncSettings, plus a family of uploadId methods that all return IDUploadResult. No
 * call order is stated in the code.
 */
package quabedex.base;

import de.jalvivan.q.capi.model.ServerSettings;
import de.jalvivan.q.usage.model.Company;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import quabedex.base.datatransfer.TransferParams;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.GtcTableAssign;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.LicenseInformation;
import quabedex.html.server.Datalist;
import quabedex.html.server.Datalists;

/**
 * All methods here are implicitly public and abstract, so adding one forces every implementing
 * class to add it too, unless it is declared as a default method.
 */
public interface RessourceAccess {
    LineBuffer loadValue(User user);

    LineBuffer loadValueOpt(User user, boolean flag);

    boolean surveyExists(String survey);

    boolean isAvailable(String name);

    SurveySettings loadSurveySettings(String survey);

    ServerSettings getServerSettings();

    boolean saveServerSettings(ServerSettings serverSettings);

    Resettable createForm(String name, Logger logger, String[] args);

    TextSource createListing(String name, Logger logger);

    /**
     * Takes the same SurveyState type that createSurvey, openSurvey, findSurvey and findSurveyById
     * return, and that isSurveyValid checks.
     */
    void setSurveyEnabled(SurveyState state, boolean enabled);

    boolean importRecord(String name, String first, String second, boolean flag);

    long getSizeOf(String name);

    void setQuota(String name, long quota);

    List<File> listFiles(String dir, FilenameFilter filter);

    boolean storeStream(String name, InputStream in, String target);

    /**
     * Returning LinkedList rather than List, as several methods here do, binds every
     * implementation to that concrete class and lets callers use its deque methods without a cast.
     */
    LinkedList<DataEntity> listEntities(String name);

    void registerEntry(String name, Record entry);

    void renameEntry(String oldName, String newName);

    void deleteEntry(String name);

    LinkedList<Record> listEntries(String name);

    boolean hasEntry(String name);

    LineBuffer loadField(String name, String field);

    /**
     * Two String and two boolean parameters sit next to each other, so the compiler cannot catch
     * swapped arguments; callers must keep the positional order exactly.
     */
    SurveyState createSurvey(String name, String first, String second, boolean flag, boolean otherFlag);

    SurveyState openSurvey(String name, String key, boolean flag);

    SurveyState findSurvey(String name, String key);

    SurveyState findSurveyById(String name, DataIdentifier identifier);

    File buildArchive(String name, String key, List<File> files);

    boolean writeFile(String name, String target, File file);

    LinkedList<String> listNames(String name, String key);

    LinkedList<ElementKey> listSubjects(String name);

    LinkedList<DataIdentifier> listIdentifiers(String name);

    LinkedList<DataIdentifier> listAllIdentifiers(String name);

    Map<String, DataIdentifier> getIdentifierMap(String name);

    void setField(String name, String field);

    void setFlag(String name, String key, boolean flag);

    int countItems(String name, String key);

    int countMatches(String name, String key);

    BreakCounts getSummary(String name);

    void putValue(String name, String key, LineBuffer value);

    /**
     * QuotaEntity compares and hashes by name only, so quotas from this list placed in a HashSet
     * collapse when their names match.
     */
    LinkedList<QuotaEntity> listQuotas(String name, String key);

    LinkedList<QuotaEntity> listAllQuotas(String name);

    QuotaEntityList getProfile(String name);

    LineBuffer getRawValue(String name);

    boolean storeBytes(String name, String target, byte[] data);

    boolean storeValueWithNote(String name, String key, LineBuffer value, String note);

    void removeItem(String name);

    boolean isLicensedFor(Company company);

    String getDisplayName(String name);

    LineBuffer getCachedValue(String name);

    void writeBytes(String name, String target, byte[] data);

    boolean bindDataRef(String name, String first, String second, User user);

    User createDataRef(String name, String first, String second);

    /**
     * The upload family here and below all return IDUploadResult but differ in input: an id array,
     * a count, a count with a long range, a stream, or ids with per-id String arrays.
     */
    IDUploadResult uploadIds(String[] ids, String name, boolean flag);

    void clearCache(String name);

    boolean isEnabledFor(String name, String key, boolean flag);

    boolean setIdState(String name, String id, IDSTATE state);

    IDUploadResult uploadIdCount(String name, int count);

    /**
     * The count is an int while the bounds are long, so the range can span values beyond what the
     * count can express.
     */
    IDUploadResult uploadIdRange(String name, int count, long from, long to);

    /**
     * Ownership of the stream is not part of this signature, so callers check the implementation
     * before reusing or closing it.
     */
    IDUploadResult uploadIdStream(InputStream in, String name);

    IDUploadResult uploadIdMap(String name, String[] ids, Map<String, String[]> values);

    boolean containsAll(String name, Set<String> keys);

    void unlock(String name);

    Map<String, String> getAttributes(String name, String key);

    Map<String, Map<String, String>> getNestedAttributes(String name, Set<String> keys);

    String[] listNamesArray(String name);

    void setFlagOn(String name, boolean flag);

    void linkItems(String name, String key);

    String getLabel(String name);

    /**
     * The map keys are passed separately from each QuotaEntity's own getName, and nothing in the
     * signature ties the two together.
     */
    void setQuotaMap(String name, Map<String, QuotaEntity> quotas);

    void setQuotaList(String name, LinkedList<QuotaEntity> quotas);

    void setValue(String name, LineBuffer value);

    LineBuffer getValueOrNull(String name);

    void deleteFile(String name);

    void archiveItem(String name);

    boolean isLocked(String name, String key);

    boolean isSurveyValid(SurveyState state);

    boolean hasLevel(String name, String key, int level);

    void moveItem(String name, String target);

    Map<String, String> getMapping(String name, String first, String second, String third);

    String formatNumber(String name, String key, double number);

    boolean isReadable(String name, String key);

    Date getDateOf(String name, String key);

    void pauseItem(String name, String key);

    LinkedList<User> listDataRefs();

    void disposeItem(String name);

    String describeDataRef(User user);

    User resolveDataRef(String name);

    LineBuffer loadFieldRaw(String name);

    List<User> listRefsFor(String name);

    /**
     * As a varargs method it also accepts a call with no tags, which arrives as an empty array.
     */
    void addTags(String name, String... tags);

    File locateFile(String name, String key);

    void setTableAssigns(String name, List<GtcTableAssign> assigns);

    int countRows(String name);

    String getTitle(String name);

    void setRule(String name, IdRecord rule);

    String getDescription(String name);

    void setOption(String name, String key, boolean flag);

    void resetItem(String name, String key);

    List<IDEntry> queryIds(String name, DataTablesRequest request);

    List<IDEntry> listIds(String name, boolean flag);

    LineBuffer loadValueFor(String name, boolean flag);

    /**
     * Paired with setStatus, both keyed by the same name string and using IdConfig.
     */
    IdConfig getStatus(String name);

    void setStatus(String name, IdConfig config);

    /**
     * Paired with setSettings, both keyed by the same name string and using SummaryConfig.
     */
    SummaryConfig getSettings(String name);

    void setSettings(String name, SummaryConfig config);

    /**
     * Like listVariables, this declares a checked IOException; the other file-producing methods
     * declare none.
     */
    File exportFile(String name, String key, boolean flag, String format, boolean otherFlag) throws IOException;

    Properties loadProperties(String name, String key);

    LineBuffer loadOriginal(String name);

    List<TransferParams> listVariables(String name, boolean flag) throws IOException;

    void writeDatafile(String name, String key, DatafileDescriptor descriptor, boolean flag);

    /**
     * Takes the same directory and filter pair as listFiles but returns the result as one byte
     * array instead of a list of files.
     */
    byte[] readFiles(String dir, FilenameFilter filter, boolean flag);

    void storeMedia(String name, MEDIA_TYPE type, String file, boolean flag);

    File mediaFile(String name, MEDIA_TYPE type);

    List<File> listMediaFiles(String name, MEDIA_TYPE type, boolean flag);

    List<File> listMediaByName(String name, MEDIA_TYPE type, String file);

    /**
     * Three consecutive String parameters followed by an int size make argument order easy to get
     * wrong without a compile error.
     */
    boolean importMedia(InputStream in, String name, String first, String second, String third, int size);

    boolean isMatch(String name, String first, String second);

    boolean isSameValue(String name, String first, String second);

    CounterSettings getFilter(String name, String key);

    String getVersion();

    int compareItems(String name, String other);

    LinkedList<URL> getUrls();

    boolean isHidden(String name);

    boolean checkFile(File file, String name);

    /**
     * Differs from checkFile only by the extra boolean.
     */
    boolean checkFileStrict(File file, String name, boolean flag);

    void writeWithComment(String name, String key, LineBuffer value, String comment);

    LineBuffer loadByKeys(String name, String first, String second);

    LicenseInformation getLicense();

    boolean isLicenseValid(LicenseInformation license);

    boolean isReady();

    void reload();

    String getBaseUrl();

    String getBaseDir();

    File resolveFile(String name);

    File normalizeFile(File file);

    File canonicalFile(File file);

    /**
     * The longest signature here, with two booleans and two String arrays in a row; the messages
     * list, also taken by reportProgress, finishProgress, writeGtcResult, evaluateGtc and
     * generateForId, is mutable and so can receive entries the caller reads afterwards.
     */
    File generateDatafile(SurveyInterview surveyInterview, Ressources.DATAFILEFORMAT format, boolean flag, boolean otherFlag, String target, String[] include, String[] exclude, List<String> messages);

    File getTempDir();

    List<OpenMediaExportTag> listExportTags(String name);

    LineBuffer loadOther(String name);

    boolean matchesValue(LineBuffer value, String name);

    Date getTimestamp(String name);

    boolean replaceStream(String name, InputStream in);

    void flushItem(String name);

    /**
     * Paired with getVarIncSettings, both keyed by the same name string.
     */
    void setVarIncSettings(String name, VarIncSettings settings);

    VarIncSettings getVarIncSettings(String name);

    LineBuffer loadVarInc(String name);

    boolean matchesWithContext(LineBuffer value, String name, Map<String, String> context);

    void logMessage(Logger logger, String name, String message);

    /**
     * Links this base-package interface to the Datalist and Datalists types of the html server
     * package.
     */
    Datalist buildDatalist(Datalists datalists, String name, String key);

    ElementList listElements(String name, String key);

    void reportProgress(String name, Progress progress, List<String> messages);

    void finishProgress(String name, Progress progress, List<String> messages);

    boolean isGtcInstalled();

    File bundleFiles(String name, List<String> files);

    File writeGtcResult(String name, File file, GTC_RESULT result, List<String> messages);

    File cropFile(String name, File file, int width, int height);

    /**
     * Returns a list of GTC_RESULT values, the same enum that writeGtcResult takes one at a time.
     */
    List<GTC_RESULT> evaluateGtc(String name, File file, Progress progress, List<String> messages);

    /**
     * The id is a boxed Integer rather than int, so null is a legal argument that implementations
     * must handle.
     */
    File generateForId(SurveyInterview surveyInterview, Integer id, String name, List<String> messages);

    /**
     * Unlike most methods here it takes no name argument.
     */
    List<String> listAllNames();
}
