package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import quabedex.base.datatransfer.TransferParams;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;

/**
 * This class handles the interactions with the CAPI data storage.
 */
public final class FileStore {
    
	private RessourceAccess resourceAccess;
	private Logger settings;

	/** Passed to the line buffer when reading and writing datafiles */
	private TextPrinter cipher;
	private String basePath;
	
	
	FileStore(String basePath, RessourceAccess resourceAccess, Logger settings){
		this.settings = settings;
		this.resourceAccess = resourceAccess;
		this.basePath = basePath;
		this.cipher = this.settings.getPrinter();
	}
	
	
	/**
	 * Saves all data of a state object into a datafile on the device's
	 * storage. The file name is built by concatenating the following tokens
	 * separated by a '#': survey name, respondent id, sequence number,
	 * date/time of save and the ending, which is either cmpl.dat for
	 * completed data or brk.dat for broken data.
	 * 
	 * @param s the state object to be saved
	 * @param isNodata whether the file is written to the 'nodata' directory
	 */	
	public final synchronized void save(SurveyState s, boolean isNodata){
		TimeStamp ts = new TimeStamp();
		String date = ts.toDateStamp();
		boolean isComplete = s.isCompleted();
		String dir = s.getSurveyName();
        String f = formatFileName(s.getSurveyName(), s.getRespId(), s.getId(), date, isComplete);
        
        //Set the save date so that it can be used in serialize
		s.setSaveDate(date);
		
		//Write the data
		LineBuffer lb = s.serialize();
		File dataFile = RessourceAccessImpl.buildPath(new String[]{basePath, dir, f});
		
		if (isNodata) {
			File fnoData = RessourceAccessImpl.buildPath(new String[]{basePath, dir, "nodata"});
			if (!fnoData.exists()) {
				// The nodata folder is created on demand. Its files are never matched by the
				// loaders, which read only the survey folder itself.
				fnoData.mkdir();
			}
			dataFile = RessourceAccessImpl.buildPath(new String[]{basePath, dir, "nodata", f});
		}
		
		lb.writeFileWithEncoding(dataFile.getAbsolutePath(), "UTF-8", cipher);
		
		//if this datafile is a complete, we have to remove the previous break
		if (isComplete){
			
			//delete the break
			File filebrk = this.findBreakFile(dir, s.getId(), false);
			if (filebrk != null){
				filebrk.delete();
			}
			
			//Check for datafetch
			String dfidFilename = basePath+"/"+s.getSurveyName()+"/"+"datafetchid.lst";
			File dfidFile = new File(dfidFilename);
			if (dfidFile.exists()){
				//there are fetched data files for this survey, update the list
				LineBuffer lbFetched = new LineBuffer();
				lbFetched.loadFileWithHandler(dfidFilename, null, cipher);
				lbFetched.rewind();
				while (lbFetched.hasNext()){
					String lfd = lbFetched.nextLine();
					// A line that does not parse as a number falls back to 0, so it updates
					// dfid_0.lst.
					int lfdInt = ComputeParser.parseIntOrZero(lfd);
					//Load the list
					String lfdFilename = basePath+"/"+s.getSurveyName()+"/"+"dfid_"+lfdInt+".lst";
					LineBuffer breakList = new LineBuffer();
					File lfdFile = new File(lfdFilename);
					if (lfdFile.exists()){
						breakList.loadFileWithHandler(lfdFilename, null, cipher);
						// The old list is deleted before the merged list is written under the same
						// name.
						lfdFile.delete();
					}
					//Write updated list
					LineBuffer lb2 = new LineBuffer();
					lb2.addLine(f);
					lb2.addAllLines(breakList);
					lb2.writeFileWithHandler(lfdFilename, cipher);
				}
			}
		}

	}
	
	
	/**
	 * Loads data from the device's storage. The data is loaded
	 * by specifying the survey name together with the survey state's
	 * id.
	 * 
	 * @param prefix
	 * @param id
	 * @return the data as a state object
	 */
	public final synchronized SurveyState load(String prefix, DataIdentifier id){
		String dir = prefix;
		
		//depending on break, deliver break or cmpl	
		String filename = buildFileName(prefix, id);
		File fh = RessourceAccessImpl.buildPath(new String[]{basePath, dir, filename});
		
		//load file
		if (fh != null && fh.exists()){
			LineBuffer lb = new LineBuffer();
			lb.loadFileWithHandler(fh.getAbsolutePath(), "UTF-8", cipher);
			return new SurveyState(lb);
		}
		
		return null;
	}
	
	
	/**
	 * Loads a datafile by searching the signature with the help of the 
	 * data respondent id and processing number.
	 * @param surveyName the name of the survey
	 * @param respId the respondent's id
	 * @param id the processing number
	 * @param isBreak included flag
	 * @param forceCurrent only load up-to-date datafile
	 * @param errorMessages Array wherein error messages from the file filter 
	 *   are saved
	 * @return the matching state object
	 */
	public final synchronized SurveyState loadMatching(String surveyName, String respId,
		String id, boolean isBreak, boolean forceCurrent, List<String> errorMessages) 
	{	
		SurveyState result = null;
		String fileName = findFileName(
			surveyName, respId, id, isBreak, errorMessages
		);
		
		//either the file with a matching date does not exist or there are
		//multiple files with the same signature, in which case we still want
		//to load one of the files in order to continue with the case
		if (fileName != null) {
			String strFile = basePath + "/" + surveyName + "/" + fileName;
			File f = new File(strFile);

			//Load to state object
			if (f.exists()){
				LineBuffer lb = new LineBuffer();
				lb.loadFileWithHandler(strFile, "UTF-8", cipher);
				
				//if the loaded file is no up-to-date version, rename
				//it accordingly
				if (forceCurrent) {
					// The loaded file is renamed by appending underscores until the name is free,
					// e.g. "x#...#brk.dat" becomes "x#...#brk.dat_" or, if that exists,
					// "x#...#brk.dat__". Such names no longer end in "brk.dat" or "cmpl.dat", so
					// the suffix lookups skip them.
					strFile += "_";
					File fDuplicate = new File(strFile);
					while (fDuplicate.exists()) {
						strFile += "_";
						fDuplicate = new File(strFile);
					}
					f.renameTo(fDuplicate);
				}
				result = new SurveyState(lb);
			}
		}

		return result;
	}
	
	
	public final synchronized SurveyState loadExact(String surveyName, String fileName,
			String enc, boolean rename) {
		SurveyState result = null;
	
		String strFile = basePath + "/" + surveyName + "/" +
                fileName;
		File f = new File(strFile);

		// Load to state object
		if (f.exists()){
			LineBuffer lb = new LineBuffer();
			lb.loadFileWithHandler(strFile, enc, cipher);
				
		
			result = new SurveyState(lb);
		}
		return result;
	}
	

	/**
	 * Loads a datafile of a particular respondent. First a completed
	 * datafile is looked up; if none is found, a broken datafile is loaded.
	 * If neither exists, null is returned.
	 * 
	 * @param prefix the prefix of the data
	 * @param refId the respondent id
	 * 
	 * @return
	 */	
	public final synchronized SurveyState loadLatest(String prefix, String refId){
		
		//First attempt with completed
		SurveyState storedState = loadByType(prefix, refId, true);
		if (storedState != null){
			return storedState; 
		}
		
		//Second attempt with broken
		storedState = loadByType(prefix, refId, false);
		if (storedState != null){
			return storedState; 
		}

		return null;
	}
	
	
	/*
	 * Finds the break file for this survey 
	 */
	private synchronized File findBreakFile(String prefix, String refId, boolean keepPrev){
		
		String suffix = "brk.dat";
		String dir = basePath + "/" + prefix;
		
		File df = new File(dir);
		if (!df.exists()){
			return null;
		}
		
		//Find the break
		String strLatestBreak = null; 
		String[] files = df.list();
		for (int i = 0; i < files.length; i++) {
			String item = files[i];
			if (item.endsWith(suffix)) {
				Token[] tok = Token.split(item, '#');
				// Only names with exactly five '#'-separated tokens are considered. The first
				// match in listing order is taken, since no date comparison is made.
				if (tok.length == 5){
					if (tok[2].getText().equals(refId)){
						strLatestBreak = item; 
						break;
					}
				}
			}
		}	
		
		if (strLatestBreak == null){
			return null;
		}
		
		strLatestBreak = dir+"/"+strLatestBreak;
				
		File strCompleteFile = new File(strLatestBreak);
		if (strCompleteFile.exists()){
			return strCompleteFile;
		}
		
		return null;	
	}
	
	
	/*
	 * Loads a datafile of a respondent. The file type has to be specified 
	 * using the flag "isComplete".
	 */
	public final synchronized SurveyState loadByType(String prefix, String refId, boolean isComplete){
		
		String suffix = "brk.dat";
		if (isComplete){
			suffix = "cmpl.dat";
		}
		String dir = basePath + "/" + prefix;
		
		File df = new File(dir);
		if (!df.exists()){
			return null;
		}

		//Find the break/complete
		String strLatestFile = null; 
		String[] files = df.list();
		for (int i = 0; i < files.length; i++) {
			String item = files[i];
			if (item.endsWith(suffix)) {
				Token[] tok = Token.split(item, '#');
				if (tok.length == 5){
					if (tok[2].getText().equals(refId)){
						strLatestFile = item; 
						break;
					}
				}
			}
		}		
		// When nothing matched, the string becomes "<dir>/null". Such a file is not expected to
		// exist, so the exists check returns null.
		strLatestFile = dir+"/"+strLatestFile;
				
		File strCompleteFile = new File(strLatestFile);
		if (strCompleteFile.exists()){
			LineBuffer lb = new LineBuffer();
			try {
				// Unlike the other loaders, this read passes no cipher.
				lb.loadFile(strLatestFile,  "UTF-8");
			} catch (IOException e) {
				return null;
			}
			return new SurveyState(lb);
		}
		
		return null;	
	}
	
	
	/**
	 * Lists the ids (third token of the file name) of all break files
	 * of a respondent. The flag 'findMax' is not used.
	 */
	public final synchronized LinkedList<String> listBreakIds(String prefix, String refId, boolean findMax){

		LinkedList<String> l = new LinkedList<String>();

		//Set extension
		String ext = "brk.dat";
		String path = basePath + "/" + prefix;
		File fileH = new File(path);
		for (String item : fileH.list()) {
			Token[] tok = Token.split(item, '#');
			boolean isValid = (tok.length == 5);
			// Token 1 is compared with refId here, whereas the lookups by id compare token 2.
			isValid = isValid && tok[0].getText().equals(prefix);
			isValid = isValid && tok[1].getText().equals(refId);
			isValid = isValid && tok[4].getText().equals(ext);
			if (isValid) {
				l.add(tok[2].getText());
			}
		}
		return l;
	}
	
	
	/**
	 * Reads header information (endDate, respID and id) from a data file.
	 * 
	 * @param fname
	 *            the name of the datafile
	 * @return a ElementKey object
	 * 
	 * @throws IOException
	 */
	private synchronized ElementKey readHeader(String fname) throws IOException {
		ElementKey e = new ElementKey();

		// When parsing fails, the reader is left open; callers treat any exception as a corrupt
		// file.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(fname), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			Token[] toks = Token.parse(line);
			if (toks.length == 2) {
				// The values of startDate and cancelList are read but not kept. endDate, respID
				// and id go into title, label and extra.
				if (toks[0].getText().equals("startDate")) {
					@SuppressWarnings("unused")
					String startDate = toks[1].getText();
					continue;
				}
				if (toks[0].getText().equals("endDate")) {
					e.title = toks[1].getText();
					continue;
				}
				if (toks[0].getText().equals("respID")) {
					e.label = toks[1].getText();
					continue;
				}
				if (toks[0].getText().equals("id")) {
					e.extra = toks[1].getText();
					continue;
				}
				if (toks[0].getText().equals("cancelList")) {
					@SuppressWarnings("unused")
					String cancelList = toks[1].getText();
					continue;
				}
			}
		}
		reader.close();
		return e;
	}
	
	
	/**
	 * List header information about the broken datafiles of a survey. Files
	 * whose ending has more than one trailing underscore are older breaks;
	 * for each of them the field 'order' of the matching entry is incremented.
	 * 
	 * @param prefix the survey name
	 */
	public final synchronized LinkedList<ElementKey> listHeaders(String prefix){
		LinkedList<ElementKey> files = new LinkedList<ElementKey>();
		LinkedList<ElementKey> lstDoubles = new LinkedList<ElementKey>(); 
				
		String dir = basePath+"/"+prefix;

		/*
		 * The prefix may only have exactly 5 tokens separated by a '#'. The
		 * token 0 must match the prefix and the token 5 indicates whether the
		 * file is broken or complete. The token 3 contains the time stamp.
		 */
		for (String f : new File(dir).list()) {
			Token[] toks = Token.split(f, '#');
			if (toks.length == 5) {
				if (toks[0].getText().equals(prefix)) {
					// The pattern takes "brk.dat" followed by any number of underscores, so the
					// current break and its renamed older copies are all read here.
					if (toks[4].getText().matches("brk\\.dat\\_*")) {
						
						//Build path
						String fname = dir+"/"+f;
						
						//get header
						ElementKey e;
						try {
							e = readHeader(fname);
						} catch (Exception e2) {
							e = null;
						}
						
						//Do not add corrupt files
						if (e != null) {
						
							e.code = f;
	
							// Older breaks are appended to a separate list (to
							// handle doubles later)
							if (toks[4].getText().matches("brk\\.dat\\_\\_*")) {
								e.code = e.code.replaceAll("dat\\_*", "dat");
								lstDoubles.add(e);
							} else {
								// A current break counts itself once; each older copy found in the
								// loop below adds one more.
								e.order++;
								files.add(e);
							}
						}
					}
				}
			}
		}
	
		
		//Get the number of doubles for all broken entries on the list
		for (ElementKey k : lstDoubles) {
			// contains and indexOf rely on ElementKey equality; an older copy whose current break
			// is absent is dropped and counts nowhere.
			if (files.contains(k)) {
				files.get(files.indexOf(k)).order++;
			}
		}
	
		return files;
	}
	
	
	
	private synchronized LinkedList<File> listFilesByLfd(String surveyName,
			String lfd) {
		LinkedList<File> files = new LinkedList<File>();
		File fileH = RessourceAccessImpl.buildPath(new String[]{basePath, surveyName});
		for (File item : fileH.listFiles()) {
			Token[] tok = Token.split(item.getName(), '#');
			boolean isValid = (tok.length == 5);
			isValid = isValid && tok[0].getText().equals(surveyName);
			isValid = isValid && tok[2].getText().equals(lfd);
			if (isValid) {
				files.add(item);
			}
		}
		return files;
	}
	
	
	/**
	 * List IDs of all matching data including breaks and complete data.
	 * In contrast to listDataIdentifiers, all identifiers are returned
	 * regardless whether they represent complete or broken data.
	 * 
	 * @param surveyName the survey name
	 */
	public final synchronized LinkedList<DataIdentifier> listAllDataIdentifiers(String surveyName)
	{
		LinkedList<DataIdentifier> result = new LinkedList<DataIdentifier>();
		
		//Get breaks and add result
		LinkedList<DataIdentifier> breaks = 
			listDataIdentifiers(surveyName, false);
		result.addAll(breaks);
		
		//Get completed data and add result
		LinkedList<DataIdentifier> completed = 
			listDataIdentifiers(surveyName, true);
		result.addAll(completed);
		
		return result;
	}
	

	/**
	 * List IDs of matching data. The parameter 'completed' indicates whether
	 * completed data is listed (true) or broken data (false). Only one break
	 * file per identifier is regarded. However, the field 'numBreaks' of
	 * DataIdentifier keeps track of the number of breaks for the corresponding
	 * ID.
	 * 
	 * @param surveyName the name of the survey
	 * @param completed whether completed or broken data files shall be listed
	 */
	public final synchronized LinkedList<DataIdentifier> listDataIdentifiers(
			String surveyName, boolean completed) {
		LinkedList<DataIdentifier> result = new LinkedList<DataIdentifier>();
		LinkedList<DataIdentifier> dataBreaks = new LinkedList<DataIdentifier>();

		// Set the wanted result file type
		String typeBreaks = "brk\\.dat\\_\\_*";
		String typeComplete = completed ? "cmpl.dat" : "brk.dat";

		// Get path
		String dirPath = basePath + "/" + surveyName;
		File dirH = new File(dirPath);

		// The prefix may only have exactly 5 tokens separated by a '#'.
		// The token 0 must match the prefix and the token 5 indicates
		// whether the file is broken or complete.
		// The token 3 contains the time stamp.
		for (File f : dirH.listFiles()) {

			String fileName = f.getName();
			Token[] tok = Token.split(fileName, '#');
			if (tok.length == 5 && tok[0].getText().equals(surveyName)) {
				if (tok[4].getText().matches(typeBreaks)) {
					// Counter for double breaks of the same ID
					DataIdentifier dataHeader = new DataIdentifier(
							tok[1].getText(), tok[2].getText(),
							tok[3].getText(), true, f.lastModified());
					// indexOf uses DataIdentifier equality, so several older copies of one
					// identifier fold into a single entry. For three such files the entry ends
					// with numBreaks 3.
					int iIndex = dataBreaks.indexOf(dataHeader);
					if (iIndex != -1) {
						dataBreaks.get(iIndex).numBreaks++;
					} else {
						dataHeader.numBreaks = 1;
						dataBreaks.add(dataHeader);
					}
				}
				if (tok[4].getText().equals(typeComplete)) {
					DataIdentifier dataHeader = new DataIdentifier(
							tok[1].getText(), tok[2].getText(),
							tok[3].getText(), !completed, f.lastModified());
					result.add(dataHeader);
				}
			}
		}

		// Counts of older breaks are added only to identifiers that also appear among the listed
		// files; the others are dropped.
		for (DataIdentifier e : dataBreaks) {
			int iIndex = result.indexOf(e);
			if (iIndex != -1) {
				result.get(iIndex).numBreaks += e.numBreaks;
			}
		}

		return result;

	}


	/**
	 * Lists the files of the survey's 'nodata' directory. Each line of the
	 * returned LineBuffer is the name of one file.
	 * 
	 * @param prefix the name of the survey
	 * @return a LineBuffer with the file names of cases without data
	 */
	public final synchronized LineBuffer loadNoData(String prefix) {
		
		LineBuffer lReturn = new LineBuffer();
		String dirNoData = basePath + "/" + prefix + "/nodata";
		
		File fnoData = new File(dirNoData);
		
		if (fnoData.exists()) {
			for (String f : fnoData.list()) {
				lReturn.addLine(f);
			}
		}
		
		return lReturn;

	}
	
	
	public final synchronized boolean storeStream(InputStream is, String prefix, 
			String signature, String facility, String filename, int maxKb) {

		boolean success = true;

		File fMediaDir = resourceAccess.mediaFile(prefix, MEDIA_TYPE.misc);
		File fUploadDir = 
			RessourceAccessImpl.buildPath(new String[]{fMediaDir.getAbsolutePath(), signature});
		File fTarget = RessourceAccessImpl.buildPath(new String[]{fUploadDir.getAbsolutePath(), filename});
		
		// Canonical paths stop a signature or filename containing ".." or a separator from leaving
		// the media folder.
		if (!isWithin(fMediaDir, fUploadDir) || !isWithin(fUploadDir, fTarget)) {
			return false;
		}
			
		// Files already uploaded under the same facility are cleared first. If any of them cannot
		// be deleted, the upload is refused.
		if (fUploadDir.exists() && !clearUploadSignature(prefix, signature, facility)){
			return false; 
		}
		
		fUploadDir.mkdirs();
		
		success = FileUtils.copyStreamWithLimit(fTarget,
			is, Long.valueOf(maxKb << 10));
		try {
			is.close();
		} catch (IOException e) {
		}		
		
		return success;
	}
	
	
	public final synchronized boolean clearUploadSignature(String prefix, 
			String signature, String facility){
		
		boolean success = true;
	
		File fMediaDir = resourceAccess.mediaFile(prefix, MEDIA_TYPE.misc);
		File fUploadDir = 
			RessourceAccessImpl.buildPath(new String[]{fMediaDir.getAbsolutePath(), signature});
		
		if (!isWithin(fMediaDir, fUploadDir)) {
			return false;
		}
			
		//Check availability of previous input
		if (fUploadDir.exists()){
			
			//delete the files with the specified facility
			for ( File f : fUploadDir.listFiles()){
				String strName = f.getName();
				// Only names shaped like "a-b-facility.ext" count; the facility is the third '-'
				// part taken before the first dot.
				String[] tok = strName.split("\\.")[0].split("-");
				if (tok.length == 3 && tok[2].equals(facility) && !f.delete()){
					success = false;
				}
			}
			
			
			// The folder is removed only once it is empty, including any files belonging to other
			// facilities.
			if (fUploadDir.listFiles().length == 0){
				//all files of this signature folder have been deleted, remove the folder
				fUploadDir.delete();
				
			}
			
			return success;
		}
		
		return success;
	}

	
	public final synchronized boolean hasFile(String prefix, String signature,
			String facility) {
		
		File fMediaDir = resourceAccess.mediaFile(prefix, MEDIA_TYPE.misc);
		File fUploadDir = 
			RessourceAccessImpl.buildPath(new String[]{fMediaDir.getAbsolutePath(), signature});
		File fUpload = 
			new File(fUploadDir.getAbsolutePath()+"/"+facility);
		if (!isWithin(fMediaDir, fUploadDir) || !isWithin(fUploadDir, fUpload)) {
			return false;
		}
		return fUpload.exists();
	}	

	
	private static boolean isWithin(File base, File f) {
		try {
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			// A separator is appended before the prefix test, so "/m/ab" does not count as lying
			// within "/m/a"; the base folder itself counts as within.
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	
	private synchronized int countFiles(String prefix, boolean isCompleted){
		File directory = new File(basePath+"/"+prefix);
		String ext = (isCompleted ? "cmpl.dat" : "brk.dat");
		int nItems = 0;
		for (String item : directory.list()) {
			// Suffix matching on "brk.dat" and "cmpl.dat" leaves out renamed copies ending in
			// underscores.
			if (item.endsWith(ext)){
				nItems++;
			}
		}
		return nItems;
	}
	
	
	public final synchronized BreakCounts countBreaksAndCompletes(String prefix) {
		BreakCounts bs = new BreakCounts();
		bs.completeCount = countFiles(prefix, true);
		bs.breakCount = countFiles(prefix, false);

		return bs;
	}


	/**
	 * Checks if a datafile with a particular dataIdentifier exists.
	 *
	 * @param prefix The prefix of the data.
	 * @param dataIdentifier
	 * @return
	 */
	public final synchronized boolean exists(String prefix, DataIdentifier dataIdentifier){		
		String strFile = buildFileName(prefix, dataIdentifier);
		return RessourceAccessImpl.buildPath(new String[]{basePath, prefix, strFile}).exists();
	}


	/**
	 * Determines whether a datafile with a particular signature exists.
	 *
	 * @param surveyName The survey name of the data.
	 * @return 
	 */
	public final synchronized boolean existsWithSignature(String surveyName, String respNr,
			String variableName, boolean isComplete) {
		String f = findFileName(
			surveyName, respNr, variableName, isComplete, new LinkedList<String>()
		);
		if (f == null) {
			return false;
		}
		return RessourceAccessImpl.buildPath(new String[]{basePath, surveyName, f}).exists();
	}
	
	
	private synchronized String findFileName(String surveyName, 
		String respNr, String variableName, boolean isComplete, List<String> errorMessages
	){
		String result = null;
		
		File dirPath = new File(basePath+"/"+surveyName);
		if (dirPath.exists()) {
			ResultFileFilter q = new ResultFileFilter(surveyName, respNr, variableName, isComplete);
			String fileNames[] = dirPath.list(q);
			
			switch (fileNames.length) {
			case 0: 
				errorMessages.add(String.format(
					"%s [%s...%s]", "File not found.",
					q.prefix, q.fileName
				));
				break;
			case 1: 
				result = fileNames[0];
				break;
			default: 
				errorMessages.add(String.format(
					"%s [%s...%s]", "Multiple files found with the same signature.",
					q.prefix, q.fileName
				));
				for (int i = 1; i < fileNames.length; i++) {
					errorMessages.add(String.format(
						"-> %s: %s", "Skipped file", fileNames[i]
					));
				}
				result = fileNames[0];
			}
		}
		
		return result;
	}
	
	
	private static String buildFileName(String surveyName, DataIdentifier dataIdentifier) {
		return formatFileName(
			surveyName, dataIdentifier.respid, dataIdentifier.lfd, 
			dataIdentifier.date, !dataIdentifier.isBrkDat
		);
	}
	
	
	private static String formatFileName(String surveyName, String respId,
			String lfd, String date, boolean isComplete) 
	{
		// The name takes the form "survey#resp#lfd#date#cmpl.dat" or "...#brk.dat", which gives
		// the five '#' tokens the lookups expect.
		return String.format(
			"%s#%s#%s#%s%s.dat", surveyName, respId, lfd, date,
			isComplete ? "#cmpl" : "#brk"
		);	
	}


	public final synchronized File zipUpload(String prefix, String signature,
			List<File> backedupFiles) {

		File fDataDir = RessourceAccessImpl.buildPath(new String[]{basePath, prefix});
		
		//Check for existence of the survey's data dir
		if (!fDataDir.exists()){
			return null;
		}

		boolean error = false;

		//Find an unused name for the temporary copy folder
		String dirSuffix = "";
		File fUploadDir = RessourceAccessImpl.buildPath(new String[]{basePath, prefix, "upload_" + signature + dirSuffix});
		while (fUploadDir.exists()) {
			// Each retry appends one more underscore, so with "upload_S" and "upload_S_" taken the
			// copy folder becomes "upload_S__"; the loop ends at the first free name, and the zip
			// name below is probed the same way.
			dirSuffix = dirSuffix.concat("_");
			fUploadDir = RessourceAccessImpl.buildPath(new String[]{basePath, prefix, "upload_" + signature + dirSuffix});
		}

		//Find an unused name for the zip file
		String zipSuffix = "";
		File fZip = RessourceAccessImpl.buildPath(new String[]{basePath, prefix, "upload_" + signature + zipSuffix + ".zip"});
		while (fZip.exists()) {
			zipSuffix = zipSuffix.concat("_");
			fZip = RessourceAccessImpl.buildPath(new String[]{basePath, prefix, "upload_" + signature + zipSuffix + ".zip"});
		}

		for (MEDIA_TYPE mt : MEDIA_TYPE.values()){
			
			// The all value does not name a folder of its own, so it is skipped so that no file is
			// copied twice.
			if (mt == MEDIA_TYPE.all){
				// skip
				continue;
			}
				
			for (File midia : resourceAccess.listMediaByName(prefix, mt, signature)){

				File fDest = RessourceAccessImpl.buildPath(new String[]{fUploadDir.getAbsolutePath(),
						mt.name(), midia.getName()});
				
				File fDestParent = fDest.getParentFile();
				if (!fDestParent.exists()) {
					if (!fDestParent.mkdirs()) {
						error = true;
					}
				}
				try {
					FileUtils.copyFile(midia, fDest);
					backedupFiles.add(midia);
				} catch (IOException e) {
					e.printStackTrace();
					error = true; 
				}
			}
			
		}
				
		//Get the data files of this signature
		File[] listedFiles;
		
		// Data files are copied only if every media copy worked. backedupFiles may still hold
		// media that was copied before an error.
		if (!error && (listedFiles = fDataDir.listFiles(new ExtensionFilter(signature))) != null) {
			for (File f : listedFiles) {
				//build destination path
				File fDest = RessourceAccessImpl.buildPath(new String[]{fUploadDir.getAbsolutePath(), f.getName()});

				try {
					FileUtils.copyFile(f, fDest);
					backedupFiles.add(f);
				} catch (IOException e) {
					e.printStackTrace();
					error = true; 
				}
			}
		}
		
		if (!error){

			FileOutputStream out = null;
			ZipOutputStream os = null;
			try {				
				//create output stream
				out = new FileOutputStream(fZip);
				os = new ZipOutputStream(new BufferedOutputStream(out));
				FileUtils.addDirToZip("", fUploadDir.getAbsolutePath(), os, null);

			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			} finally {
				try {
					if (os != null) {
						os.flush();
						os.close();
					}
					if (out != null) {
						out.close();
					}
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//Delete temporary copy folder
		try {
			// The temporary folder is removed on both success and failure; on failure the partly
			// written zip is deleted as well.
			FileUtils.deleteRecursive(fUploadDir);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if (error){
			fZip.delete();
			return null;
		}
		
		return fZip;
	}


	public final synchronized boolean importUpload(final String prefix, final String refId,
			File fZip) {
		
		// A millisecond timestamp gives each import its own temporary folder.
		File fParent = RessourceAccessImpl.buildPath(new String[]{basePath, "upload"+ new Date().getTime()});
		String strParent = fParent.getAbsolutePath();
		
		boolean extractOK = CapiActionHandler.extractZip(
				fZip.getAbsolutePath(),
				strParent);
		
		if (!extractOK){
			if (fParent.exists()){
				fParent.delete();
			}
			fZip.delete();
			return false;	
		}
		
		fZip.delete();

		List<DatafileDescriptor> dfs = new LinkedList<DatafileDescriptor>();
		
		File fDatafile = null;
		// When several .dat files are present, the one listed last is used for the comparison.
		for (File f : FileUtils.listFilesRecursive(fParent)){
			File f2 = f;
			if (f2.getAbsolutePath().endsWith(".dat")){
				fDatafile = f2; 
			}
			dfs.add(new DatafileDescriptor(f2));
		}

		//Check for up-to-date data file
		boolean copy = true;
		SurveyState ung = loadLatest(prefix, refId);
		if (ung != null){
			copy = false; 
			// Existing data blocks the import unless the uploaded .dat matches the stored file
			// byte for byte. If no .dat was extracted, the import is blocked.
			if (fDatafile != null){
				File fDatDest = RessourceAccessImpl.buildPath(new String[]{basePath, prefix, fDatafile.getName()});
				if (FileUtils.filesEqual(fDatDest, fDatafile)){
					copy = true; 
				}
			}
		}

		if (copy){

			for (DatafileDescriptor df: dfs){
				resourceAccess.writeDatafile(prefix, refId, df, false);
			}

		}
		
		//Remove temp dir
		if (fParent.exists()){
			try {
				FileUtils.deleteRecursive(fParent);
			} catch (FileNotFoundException e) {
			}
		}
		
		return true;

	}




	public static String parseLfd(String filename) {
		String result = null;
		if (filename != null && filename.length() != 0) {
			String[] tok = filename.split("#");
			// At least four '#' tokens are required; token 2 is the sequence number, e.g.
			// "s#r#7#d#cmpl.dat" gives "7".
			if (tok.length < 4) {
				return null;
			}
			result = tok[2];
		}
		return result;
	}
	
	
	public final synchronized void deleteDataFiles(String prefix){
		String dirPath = basePath + "/" + prefix;
		String name;
		for (File f: new File(dirPath).listFiles()){
			name = f.getName();
			// Matches current data files and their renamed copies, such as ".dat__". Files in
			// subfolders are not touched.
			if (name.length()>4 && name.matches(".*\\.dat_*")){
				f.delete();
			}
		}
		
		return; 
	}


	/**
	 * Moves all files with a particular case number (lfd)
	 * from the survey directory to the deleted directory. 
	 * If no broken or complete data file is found for this case,
	 * nothing happens.
	 * 
	 * @param surveyName The survey name of the data.
	 * @param lfd the case number
	 * @return
	 */
	public final synchronized boolean moveToDeleted(String surveyName, String lfd){
		
		if (CapiActionHandler.isNullOrEmpty(lfd)
				|| CapiActionHandler.isNullOrEmpty(surveyName)) {
			return false;
		}

		boolean success = true;
		
		for (File fItem : listFilesByLfd(surveyName, lfd)) {

			File fDest = RessourceAccessImpl.buildPath(new String[]{fItem.getParent(),
					"deleted", fItem.getName()});
			File potentialDir = fDest.getParentFile(); 
			if (!potentialDir.exists()) {
				potentialDir.mkdirs();
			}
			
			//Load the state object before moving the file
			SurveyState ung = null;
			// The state is read before the move, because loadExact resolves the name within the
			// survey folder, where the file will no longer be afterwards.
			if (fDest.getAbsolutePath().endsWith(".dat")) {
				ung = loadExact(surveyName, fItem.getName(), "UTF-8", false);
			
			}
			
			if (!fItem.renameTo(fDest)) {
				success = false;
			} else {
				// The quota fields, the entry rename and the media step follow only after a
				// successful move of a data file.
				if (ung != null){
					for (String varSubname : ung.getCQuota()){
						resourceAccess.setField(surveyName, varSubname);
					}

					resourceAccess.renameEntry(surveyName, lfd);	

					resourceAccess.storeMedia(surveyName, MEDIA_TYPE.all, lfd, true);

				}
			}
		}
		return success;
	}


	/**
	 * Updates the values of the stored entities with the values of the
	 * state object's entities of the same name. If the data file exists,
	 * it is overwritten with the updated state. The identifier for the
	 * respective data file is retrieved with the help of the state's properties
	 * returned from the getter methods 'getSurveyName, 'getId', 'getRespId'
	 * and 'getSaveDate'. The 'save date' of the loaded state must not be
	 * overwritten!
	 * 
	 * @param t the state object containing the updated data
	 * 
	 * @return whether data has successfully been updated
	 */
	public final synchronized boolean updateEntities(SurveyState t) {
		String prefix = t.getSurveyName();
		String id = t.getId();
		String respid = t.getRespId();
		String date = t.getSaveDate();
		//The save date is the date when the data file was
		//saved. This may not be overwritten, so we cannot
		//call .setSaveDate() here!

		//Get the directory wherein the current data file currently exists
		String dirPath = basePath + "/" + prefix;
		//Does a completed data entry with this id exist?
		String filePath = dirPath + "/" + formatFileName(prefix, respid, id, date, true);
		File currentFile = new File(filePath);
		//If not, check for a break
		if (!currentFile.exists()) {
			filePath = dirPath + "/" + formatFileName(prefix, respid, id, date, false);
			currentFile = new File(filePath);
		}
		if (currentFile.exists()) {
			//load the data file!
			LineBuffer lb = new LineBuffer();
			lb.loadFileWithHandler(filePath, "UTF-8", cipher);
			SurveyState ungstmp = new SurveyState(lb);
			for (DataEntity e : ungstmp.getVariables()) {
				DataEntity tmp = t.getVariable(e.getName());
				if (tmp != null) {
					e.setValue(tmp.getValue());
				}
			}
			// The file is written again under the same name, so its save date and its name stay
			// unchanged.
			currentFile.delete();
			//Overwrite data file by calling serialize
			ungstmp.serialize().writeFileWithEncoding(filePath, "UTF-8", cipher);
			return true;
		}
		return false;
	}
	

	public final synchronized List<TransferParams> listBreakFiles(String prefix,
			boolean onlyNotFetchedByDes) throws IOException {

		List<TransferParams> lRet = new LinkedList<TransferParams>();
		
		File fBase = new File(basePath+"/"+prefix);
		for (String fItem : fBase.list()){
			boolean add = false;
			if (onlyNotFetchedByDes){
				// A length above 9 keeps substring in range and requires at least a short name
				// before "brk.dat".
				if (fItem.length()> 9 && fItem.substring(fItem.length()-"brk.dat".length()).equals("brk.dat")){
					add = true;  
				}
			}
			if (fItem.length()> 10 && fItem.substring(fItem.length()-"cmpl.dat".length()).equals("cmpl.dat")){
				add = true; 
			}
			
			if (add){			
				LineBuffer lb = new LineBuffer();
				lb.loadFileWithHandler(basePath+"/"+prefix+"/"+fItem, (String) null, cipher);
				TransferParams tp = new TransferParams();
				tp.path = fItem;						
				lb.toString();
				lRet.add(tp);
			}
		}		
		
		return lRet;
	}
	

}
