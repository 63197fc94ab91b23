/*
 * Keeps per-program respondent ID lists as text files under a base directory: respo.lst for
 * single-use IDs and respm.lst for multi-use IDs, one entry per line whose first space-separated
 * word is the id, plus a running counter in lfdcount.lst and a log of accepted unknown IDs in
 * id_unknown.lst. New IDs are appended by addIds, by the random generators or by a CSV import.
 * resolveId looks an id up, draws the next counter value and moves respo entries from fresh to
 * active, while setState, setFinished, activateId and releaseId rewrite a single entry. Lookups
 * split a file into the lines before the matching entry, the entry itself and the lines after it,
 * so one entry can be changed or dropped and the file written back. Most public methods are
 * synchronized on the manager, which serializes these read-modify-write steps within one instance.
 */
package quabedex.base;

import com.opencsv.CSVReader;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.IDSTATE;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.misc.FileUtils;

public final class IdManager {

	/**
	 * 62 characters, the digits, then lowercase, then uppercase letters, from which randomString
	 * draws.
	 */
	private static final char[] ALPHABET;

	private static final SecureRandom RANDOM = new SecureRandom();


	static {
		StringBuilder sb;
		char c;

		sb = new StringBuilder();
		// 0x30 to 0x39 are the characters '0' to '9'.
		for (c = 0x30; c <= 0x39; c++) {
			sb.append(c);
		}
		for (c = 'a'; c <= 'z'; c++) {
			sb.append(c);
		}
		for (c = 'A'; c <= 'Z'; c++) {
			sb.append(c);
		}
		ALPHABET = sb.toString().toCharArray();
	}

	private String baseDir;

	private RessourceAccess access;


	public IdManager(String baseDir, RessourceAccess access) {
		this.baseDir = baseDir;
		this.access = access;
	}


	/**
	 * Example: dir "/data" and prog "s1" give "/data/s1/respm.lst"; the other path helpers differ
	 * only in the file name.
	 */
	private static String respmPath(String dir, String prog) {
		StringBuilder sb;

		sb = new StringBuilder(String.valueOf(dir));
		sb.append("/");
		sb.append(prog);
		sb.append("/respm.lst");
		return sb.toString();
	}

	private static String respoPath(String dir, String prog) {
		StringBuilder sb;

		sb = new StringBuilder(String.valueOf(dir));
		sb.append("/");
		sb.append(prog);
		sb.append("/respo.lst");
		return sb.toString();
	}

	private static String idUnknownPath(String dir, String prog) {
		StringBuilder sb;

		sb = new StringBuilder(String.valueOf(dir));
		sb.append("/");
		sb.append(prog);
		sb.append("/id_unknown.lst");
		return sb.toString();
	}

	private static String lfdCountPath(String dir, String prog) {
		StringBuilder sb;

		sb = new StringBuilder(String.valueOf(dir));
		sb.append("/");
		sb.append(prog);
		sb.append("/lfdcount.lst");
		return sb.toString();
	}


	/**
	 * Reads the counter, adds one, writes it back and returns the new value, or -1 on any failure.
	 * A missing or empty file yields 1; unparsable or negative content counts as 0, so the result
	 * is again 1. Example: a file holding "41" returns and stores 42.
	 */
	public final long incrementCounter(String prog) {
		long lfd = -1L;

		String scriptFileName;
		LineBuffer bufIn;
		File file;
		LineBuffer bufOut;

		try {
			scriptFileName = lfdCountPath(baseDir, prog);
			file = new File(scriptFileName);
			if (!file.exists()) {
				lfd = 1;
			} else {
				bufIn = new LineBuffer();
				bufIn.loadFile(scriptFileName, null);
				// A positive skipAll result means the buffer holds lines; rewind is then needed so
				// nextLine reads the first one.
				if (bufIn.skipAll() > 0) {
					bufIn.rewind();
					try {
						lfd = Long.parseLong(bufIn.nextLine());
					} catch (Exception ex) {
						lfd = 0;
					}
					if (lfd < 0) {
						lfd = 0;
					}
					lfd++;
				} else {
					lfd = 1;
				}
			}
			// The counter is written to a temporary file first, which then replaces the old file.
			bufOut = new LineBuffer();
			bufOut.addLine(String.valueOf(lfd));
			bufOut.writeFile(scriptFileName + ".tmp");
			// REPLACE_EXISTING overwrites the current counter file, or creates it when none
			// existed.
			Files.move(new File(scriptFileName + ".tmp").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception ex) {
			ex.printStackTrace();
			lfd = -1L;
		}
		return lfd;
	}

	/**
	 * Returns (header, footer, entry)
	 */
	private static ScriptFileWriter findEntry(String scriptFileName,
			String id) {
		ScriptFileWriter result;
		File file;
		LineBuffer bufIn;
		String line;
		String eid;
		int p;
		boolean found;

		// Scans for the first line whose first word equals id: earlier non-blank lines go to
		// headerScript, the match becomes idEntry and later non-blank lines go to footerScript.
		// Lines are trimmed and blank ones dropped. A missing file or read error leaves idEntry
		// null, which callers treat as not found.
		result = new ScriptFileWriter();
		try {
			file = new File(scriptFileName);
			if (!file.exists()) {
				return result;
			}
			bufIn = new LineBuffer();
			bufIn.loadFile(scriptFileName, null);
			bufIn.rewind();
			while (bufIn.hasNext()) {
				line = bufIn.nextLine().trim();
				if (line.length() > 0) {
					found = false;
					eid = line;
					// Example: for the line "abc12 x" the id is "abc12"; a line without a space is
					// taken whole.
					p = line.indexOf(' ');
					if (p > 0) {
						eid = line.substring(0, p);
					}
					if (eid.equals(id)) {
						found = true;
					}
					if (found) {
						result.idEntry = new IDEntry(line);
						// The rest of the file is consumed here, so only the first matching line
						// becomes the entry and later lines with the same id pass to the footer
						// unchanged.
						while (bufIn.hasNext()) {
							line = bufIn.nextLine().trim();
							if (line.length() > 0) {
								result.footerScript.addLine(line);
							}
						}
					} else {
						result.headerScript.addLine(line);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the stored counter without changing it, or -1 when lfdcount.lst does not exist; a
	 * read error becomes an UncheckedIOException.
	 */
	public final synchronized long getCounter(String prog) {
		long result;
		String sLine;
		String filePath;
		File file;
		LineBuffer buf;

		result = -1L;
		filePath = lfdCountPath(baseDir, prog);
		file = new File(filePath);
		buf = new LineBuffer();
		if (file.exists()) {
			try {
				buf.loadFile(filePath, null);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			buf.rewind();
			sLine = buf.nextLine();
			result = ComputeParser.parseLong(sLine);
		}
		return result;
	}

	/**
	 * Overwrites the counter with lfd after deleting the old file; a write failure is only
	 * printed.
	 */
	public final synchronized void setCounter(String prog,
			long lfd) {
		File file;
		String filePath;
		LineBuffer buf;

		filePath = lfdCountPath(baseDir, prog);
		file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		buf = new LineBuffer();
		buf.addLine(String.valueOf(lfd));
		try {
			buf.writeFile(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills rec from the list chosen by rec.kind; a null or empty id leaves rec untouched. For
	 * respm a known id gets a new counter value and state fresh, and the list itself is not
	 * changed; an unknown one is unassigned with state undef.
	 */
	public final synchronized void resolveId(String prog, IdRecord rec) {
		ScriptFileWriter scr;
		long lfd;
		String scriptFileName;

		if ((rec.id == null) || (rec.id.length()) <= 0) {
			return;
		}
		if (rec.kind == IdRecord.RESPM_KIND) {
			scr = findEntry(respmPath(baseDir, prog), rec.id);
			if (scr.idEntry != null) {
				lfd = incrementCounter(prog);
				// When incrementCounter fails with -1, rec keeps its previous values.
				if (lfd > 0) {
					rec.lfd = lfd;
					rec.assigned = true;
					rec.state = IDSTATE.fresh;
				}
			} else {
				rec.assigned = false;
				rec.state = IDSTATE.undef;
			}
		} else if (rec.kind == IdRecord.RESPO_KIND) {
			scriptFileName = respoPath(baseDir, prog);
			scr = findEntry(scriptFileName, rec.id);
			if (scr.idEntry != null) {
				rec.state = scr.idEntry.state;
				// A fresh entry is stored as active with the new counter value, while rec.state
				// still reports the stored fresh.
				if (scr.idEntry.state == IDSTATE.fresh) {
					lfd = incrementCounter(prog);
					if (lfd > 0) {
						rec.lfd = lfd;
						rec.assigned = true;
						scr.idEntry.state = IDSTATE.active;
						scr.idEntry.lfd = lfd;
						scr.save(scriptFileName);
					}
				} else if ((scr.idEntry.state == IDSTATE.cancelled)
						|| (scr.idEntry.state == IDSTATE.active)) {
					// id already in use
					rec.assigned = true;
				} else {
					rec.assigned = false;
				}
			} else {

				// id is not known

				if (getConfig(prog).acceptUnknown) {
					scr.idEntry = new IDEntry();
					scr.idEntry.id = rec.id;
					scr.idEntry.state = IDSTATE.active;
					scr.idEntry.lfd = incrementCounter(prog);
					scr.save(scriptFileName);
					rec.state = IDSTATE.fresh;
					rec.lfd = scr.idEntry.lfd;
					rec.assigned = true;
					LineBuffer buf = new LineBuffer();
					buf.addLine(rec.id);
					try {
						buf.appendFile(idUnknownPath(this.baseDir, prog));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					rec.assigned = false;
					rec.state = IDSTATE.undef;
				}

			}
		}
	}

	/**
	 * Rewrites respo.lst with every remaining entry reset to fresh, dropping entries whose id is
	 * in id_unknown.lst; without that log nothing is dropped. Lines are trimmed and blank ones
	 * skipped; errors are printed and end the rewrite.
	 */
	public final synchronized void pruneIds(String prog) {
		try {
			File file;
			String idUnknownFileName = idUnknownPath(this.baseDir, prog);
			Set<String> unknown = null;
			if ((file = new File(idUnknownFileName)).exists()) {
				LineBuffer bufUnknown = new LineBuffer();
				bufUnknown.loadFile(idUnknownFileName, null);
				// The log is deleted as soon as it is loaded, so the next prune only drops ids
				// accepted after this one.
				file.delete();
				unknown = new HashSet<String>();
				bufUnknown.rewind();
				while (bufUnknown.hasNext()) {
					unknown.add(bufUnknown.nextLine());
				}
			}
			LineBuffer bufFile1 = new LineBuffer();
			String fileName = respoPath(this.baseDir, prog);
			if ((file = new File(fileName)).exists()) {
				LineBuffer bufFile2 = new LineBuffer();
				bufFile2.loadFile(fileName, null);
				bufFile2.rewind();
				while (bufFile2.hasNext()) {
					String line = bufFile2.nextLine().trim();
					if (line.length() > 0) {
						IDEntry ide = new IDEntry(line);
						// Reached only when the log existed; entries whose id it lists are left
						// out of the new file.
						if (unknown != null && (unknown == null || unknown.contains(ide.id))) {
							continue;
						}
						ide.state = IDSTATE.fresh;
						bufFile1.addLine(ide.toLine());
					}
				}
				// The old list is deleted before the new content is written to the same name.
				file.delete();
				bufFile1.writeFile(fileName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only in test mode is an id handed out, the decimal text of the next counter value such as
	 * "42"; otherwise the result is null.
	 */
	public final synchronized String nextId(String prog) {
		IdConfig properties;
		long lfd;
		String id = null;

		properties = getConfig(prog);
		if (properties.testMode) {
			lfd = incrementCounter(prog);
			id = String.valueOf(lfd);
		}
		return id;
	}

	public final synchronized boolean setState(String prog, String id, IDSTATE state) {
		ScriptFileWriter scr;
		String scriptFileName;

		// The id "test" is never looked up here, nor in releaseId and setFinished; false also
		// means the id is not in respo.lst.
		if ((id == null) || id.equals("test")) {
			return false;
		}
		scriptFileName = respoPath(baseDir, prog);
		scr = findEntry(scriptFileName, id);
		if (scr.idEntry == null) {
			return false;
		}
		scr.idEntry.state = state;
		scr.save(scriptFileName);
		return true;
	}

	/**
	 * Saves the chosen list without the id's entry, then passes the id to access.containsAll and
	 * ignores its result. Returns true even when the id was not in the list.
	 */
	public final synchronized boolean releaseId(String prog, String id, boolean isRespm) {
		ScriptFileWriter scr;
		String scriptFileName;
		HashSet<String> hs;

		if ((id == null) || id.equals("test")) {
			return false;
		}
		scriptFileName = isRespm ? respmPath(baseDir, prog) : respoPath(baseDir, prog);
		scr = findEntry(scriptFileName, id);
		scr.idEntry = null;
		scr.save(scriptFileName);
		hs = new HashSet<String>();
		hs.add(id);
		access.containsAll(prog, hs);
		return true;
	}

	/**
	 * flag true stores finished, false cancelled; ids not in respo.lst are ignored, and id must
	 * not be null.
	 */
	public final synchronized void setFinished(String prog, String id, boolean flag) {
		ScriptFileWriter scr;
		String scriptFileName;

		if (id.equals("test")) {
			return;
		}
		scriptFileName = respoPath(baseDir, prog);
		scr = findEntry(scriptFileName, id);
		if (scr.idEntry != null) {
			scr.idEntry.state = flag ? IDSTATE.finished : IDSTATE.cancelled;
			scr.save(scriptFileName);
		}
	}

	/**
	 * Sets a respo entry to active whatever its current state; ids not in the list are ignored.
	 */
	public final synchronized void activateId(String prog, String id) {
		ScriptFileWriter scr;
		String scriptFileName;

		scriptFileName = respoPath(baseDir, prog);
		scr = findEntry(scriptFileName, id);
		if (scr.idEntry != null) {
			scr.idEntry.state = IDSTATE.active;
			scr.save(scriptFileName);
		}
	}

	/**
	 * @return result with the generated ids
	 */
	public final synchronized IDUploadResult generateIds(String prog, int count) {
		return generateIdsInternal(prog, false, count, 0, 0);
	}

	public final synchronized IDUploadResult generateRangeIds(String prog, int count,
			long from, long to) {
		return generateIdsInternal(prog, true, count, from, to);
	}

	/**
	 * Creates up to count new ids not already in respo.lst or in this batch, appends them to
	 * respo.lst and lists them in the result. Range ids are decimals drawn uniformly from from to
	 * to inclusive; e.g. from 5, to 9 and nextDouble 0.5 give 5 + 2 = 7. Other ids are
	 * 32-character random strings.
	 */
	private synchronized IDUploadResult generateIdsInternal(String prog, boolean range,
			int count, long from, long to) {
		String id;
		int nFound;
		List<IDEntry> entries;
		HashSet<String> set;
		int nAdded;
		LineBuffer bufOut;
		IDUploadResult result;

		entries = this.readEntries(prog, false);
		set = new HashSet<String>();
		for (IDEntry entry : entries) {
			set.add(entry.id);
		}
		nFound = 0;
		nAdded = 0;
		result = new IDUploadResult();
		bufOut = new LineBuffer();
		// nFound counts draws in a row that hit an existing id and is reset on each new one, so
		// after 100 misses the loop stops early and fewer than count ids are returned, e.g. when
		// the range is already full.
		while ((nFound < 100) && (nAdded < count)) {
			nFound++;
			long r;
			if (range) {
				r = from + (long) (RANDOM.nextDouble() * (to - from + 1));
				id = String.valueOf(r);
			} else {
				id = randomString(32);
			}
			if (!set.contains(id)) {
				nAdded++;
				nFound = 0;
				set.add(id);
				bufOut.addLine(id);
				result.getIdsAdded().add(id);
			}
		}
		writeIds(bufOut, prog, false);
		return result;
	}

	/**
	 * respm entries come first, then respo, each flagged multi or not by readEntries.
	 */
	private synchronized List<IDEntry> listAll(String prog) {
		List<IDEntry> list;

		list = new LinkedList<IDEntry>();
		list.addAll(readEntries(prog, true));
		list.addAll(readEntries(prog, false));
		return list;
	}

	/**
	 * The config file is read afresh on every call.
	 */
	public final synchronized IdConfig getConfig(String prog) {
		return new IdConfig(prog, baseDir);
	}

	/**
	 * For a DataTables request, sets recordsTotal to all entries, then filters by case-insensitive
	 * substring on the id, by state when one is given, and by the single and multi flags.
	 * recordsFiltered is how many passed; the page holds at most length of them after skipping the
	 * first start. Example: start 10 and length 5 return matches 11 to 15.
	 */
	public final synchronized List<IDEntry> pageIds(String studyName, DataTablesRequest request) {

		List<IDEntry> all = listAll(studyName);
		request.setRecordsTotal(all.size());
		List<IDEntry> list = new LinkedList<IDEntry>();
		int nIn = 0;
		String filter = request.getSearchValue();
		boolean filtering = !CapiActionHandler.isNullOrEmpty(filter);
		if (filtering) {
			filter = filter.toLowerCase(); // case insensitive search
		}
		for (IDEntry entry : all) {

			// Apply the filters

			if (filtering && (!filtering || !entry.id.toLowerCase().contains(filter))) {
				continue;
			}

			if (request.getState() != null && request.getState() != entry.state) {
				continue;
			}

			// An entry passes when single is requested and it came from respo, or multi is
			// requested and it came from respm; with neither flag set nothing passes.
			if ((request.getSingle() && !entry.isMulti()) || (request.getMulti() && entry.isMulti())) {
				nIn++;
				// nIn is counted from 1, so nIn > start skips exactly start matches.
				if (list.size() < request.getLength() && nIn > request.getStart()) {
					list.add(entry);
				}
			}

		}
		request.setRecordsFiltered(nIn);
		return list;
	}

	/**
	 * Loads the respm or respo list, rewound to the first line.
	 */
	public final synchronized LineBuffer openList(String prog, boolean isRespm) {
		String idFileName;
		LineBuffer bufIn;

		idFileName = isRespm ? respmPath(baseDir, prog) : respoPath(baseDir, prog);
		bufIn = new LineBuffer();
		// A missing or unreadable list gives an empty buffer instead of an error.
		try {
			bufIn.loadFile(idFileName, null);
		} catch (IOException ex) {
			// no list
		}
		bufIn.rewind();
		return bufIn;
	}

	/**
	 * Entries with an empty id are dropped, and each entry is flagged multi when read from
	 * respm.lst.
	 */
	public final List<IDEntry> readEntries(String prog, boolean isRespm) {
		LineBuffer idl = openList(prog, isRespm);
		List<IDEntry> list = new LinkedList<IDEntry>();
		while (idl.hasNext()) {
			IDEntry ide = new IDEntry(idl.nextLine());
			if (ide.id.length() > 0) {
				ide.setMulti(isRespm);
				list.add(ide);
			}
		}
		return list;
	}

	public final synchronized void saveConfig(String prog, IdConfig props) {
		props.save(baseDir, prog);
	}

	/**
	 * Deletes both ID lists, leaving counter, config and unknown log, then calls access.unlock for
	 * the program.
	 */
	public final synchronized void deleteAll(String prog) {
		String path;
		File file;

		if ((path = respmPath(baseDir, prog)) != null) {
			if ((file = new File(path)).exists()) {
				file.delete();
			}
		}
		if ((path = respoPath(baseDir, prog)) != null) {
			if ((file = new File(path)).exists()) {
				file.delete();
			}
		}
		access.unlock(prog);
	}

	/**
	 * Reads a semicolon-separated CSV quoted with double quotes whose header starts with ID and T,
	 * case-insensitively. Rows of type s go to respo, m to respm, and all kept rows, keyed by id,
	 * go with the header to access.uploadIdMap; the three results are merged into one.
	 */
	public final synchronized IDUploadResult importCsv(InputStream istrm, String prog) {
		IDUploadResult result = new IDUploadResult();
		if (istrm == null) {
			return result;
		}
		CSVReader r = null;
		List<String> listSingle = new LinkedList<String>();
		List<String> listMulti = new LinkedList<String>();
		String id;
		String[] fields;
		String questionNames[];
		String[] dt = null; // header row
		String type;
		boolean dtOk;
		Map<String, String[]> map = new HashMap<String, String[]>();
		try {
			r = new CSVReader(FileUtils.openReader(istrm), ';', '"');

			// header row
			dt = r.readNext();
			// Example: "ID;T;q1;q2" passes here, and q1 and q2 are then compared with the
			// program's question names.
			dtOk = dt != null && dt.length >= 2 && dt[0].equalsIgnoreCase("ID") && dt[1].equalsIgnoreCase("T");
			if (dtOk && dt.length >= 3 && (questionNames = access.listNamesArray(prog)) != null) {
				// Header column n must equal name n - 1, so column 2 matches name 1 and name 0 is
				// never compared; e.g. a four-column header needs exactly three names.
				if (questionNames.length == dt.length - 1) {
					for (int n = 2; n < dt.length; n++) {
						if (!dt[n].equals(questionNames[n - 1])) {
							dtOk = false; // qid changed or list has another format
						}
					}
				} else {
					dtOk = false; // questions in list different from questions in import
				}
			}

			if (dtOk) {

				while ((fields = r.readNext()) != null) {
					// A row with only one field gets an empty type and is ignored below, so the
					// import goes on with the next row.
					id = fields[0];
					type = fields.length > 1 ? fields[1].toLowerCase() : "";
					// Rows with the wrong column count, an empty or non-alphanumeric id, or a type
					// other than s or m are reported as ignored ids and ignored preloads; type is
					// lowercased, so "S" counts as s.
					if (fields.length != dt.length || id.isEmpty() || (!type.equals("s") && !type.equals("m"))
							|| !isAlphanumeric(id)) {
						result.getIdsIgnored().add(id);
						result.getPreloadsIgnored().add(id);
						continue;
					}
					// A repeated id keeps its last row for the preload and is listed again, so
					// addIds then reports the second copy as ignored.
					if (map.containsKey(id)) {
						result.getPreloadsIgnored().add(id);
					}
					map.put(id, fields);
					if (type.equals("s")) {
						listSingle.add(id);
					} else {
						listMulti.add(id);
					}
				}
			} else {
				result.getErrLog().add("Invalid CSV Header.");
			}
		} catch (Exception ex) {
			// An exception ends reading, but rows collected so far are still added below.
			ex.printStackTrace();
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
		String scripts[] = listSingle.toArray(new String[listSingle.size()]);
		IDUploadResult singleResult = addIds(scripts, prog, false);
		result.merge(singleResult);
		scripts = listMulti.toArray(new String[listMulti.size()]);
		IDUploadResult multiResult = addIds(scripts, prog, true);
		result.merge(multiResult);
		IDUploadResult preloadResult = access.uploadIdMap(prog, dt, map);
		result.merge(preloadResult);
		return result;
	}

	/**
	 * Only ASCII letters and digits, at least one; the empty string fails.
	 */
	public static boolean isAlphanumeric(String str) {
		return str.matches("[a-zA-Z0-9]+");
	}

	/**
	 * Add IDs to respo/respm
	 *
	 * @param scripts : The IDs to add
	 * @param prog    : program name
	 * @param isRespm : flag as respondent multi (or respondent one)
	 * @return result with the IDs added and the IDs ignored
	 */
	public final synchronized IDUploadResult addIds(String[] scripts, String prog, boolean isRespm) {
		List<IDEntry> entries;
		HashSet<String> ids;
		LineBuffer bufOut;
		IDUploadResult result = new IDUploadResult();

		// Null or empty input returns an empty result and touches no file; an id repeated in
		// scripts is added once and then reported as ignored.
		if (scripts != null && scripts.length > 0) {
			entries = readEntries(prog, isRespm);
			ids = new HashSet<String>();
			for (IDEntry entry : entries) {
				ids.add(entry.id);
			}
			bufOut = new LineBuffer();
			for (String id : scripts) {
				if (!ids.contains(id) && isAlphanumeric(id)) {
					ids.add(id);
					bufOut.addLine(id);
					result.getIdsAdded().add(id);
				} else {
					result.getIdsIgnored().add(id);
				}
			}
			writeIds(bufOut, prog, isRespm);
		}
		return result;
	}

	/**
	 * Appends the trimmed, non-blank lines of bufOut to the chosen list, creating it when missing;
	 * an empty buffer writes nothing and a write failure is only printed.
	 */
	private void writeIds(LineBuffer bufOut, String prog, boolean isRespm) {
		LineBuffer trimmed;
		File file;
		String idFileName;
		String s;

		if (bufOut.skipAll() <= 0) {
			return;
		}
		trimmed = new LineBuffer();
		// An empty line goes ahead of the ids; findEntry and pruneIds skip blank lines and
		// readEntries drops entries with an empty id.
		trimmed.addLine("");
		bufOut.rewind();
		while (bufOut.hasNext()) {
			s = bufOut.nextLine().trim();
			if (s.length() > 0) {
				trimmed.addLine(s);
			}
		}
		idFileName = isRespm ? respmPath(baseDir, prog) : respoPath(baseDir, prog);
		try {
			if ((file = new File(idFileName)).exists()) {
				trimmed.appendFile(idFileName);
			} else {
				trimmed.writeFile(idFileName);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static String randomString(int length) { // always 32 characters, length is not used
		int i, p;
		char[] token = new char[32];
		for (i = 0; i < token.length; i++) {
			// Each of the 32 characters is drawn uniformly from the 62-character alphabet with
			// SecureRandom.
			p = RANDOM.nextInt(ALPHABET.length);
			token[i] = ALPHABET[p];
		}
		return new String(token);
	}

}
