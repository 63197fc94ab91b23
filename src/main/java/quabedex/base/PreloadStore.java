/*
 * Keeps each survey's preload table in basePath/surveyName/preloads.csv, a semicolon-separated,
 * double-quoted CSV whose first row is the header and whose first column is the row key. Upserts
 * and removals copy the file line by line into a numbered temp file, then replace the original by
 * delete and rename, so a failed copy leaves the original untouched. Readers map header names to
 * the cells of rows found by key. All public methods are synchronized on the instance.
 */
package quabedex.base;

import com.opencsv.CSVReader;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

public final class PreloadStore {

	private String basePath;
	/**
	 * Used by the read methods to report exceptions; upsertPreloads and removePreloads print stack
	 * traces instead.
	 */
	private TextPrinter log;

	public PreloadStore(String path, TextPrinter logger) {
		basePath = path;
		log = logger;
	}

	/**
	 * Rows whose key is in data are replaced, remaining data entries are appended, and the result
	 * lists merged and added keys; merged keys are removed from the caller's map.
	 */
	public synchronized IDUploadResult upsertPreloads(String surveyName,
			String[] header, Map<String, String[]> data) {
		IDUploadResult ret = new IDUploadResult();
		// Null or empty input, or a file that can't be created, returns an empty result without an
		// error entry.
		if ((header == null) || (data == null) || data.isEmpty()) return ret;
		File preloadsFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv"});
		if (!preloadsFile.exists()) {
			if (!FileUtils.createWithBom(preloadsFile))
				return ret;
		}

		//write to tempFile, then replace preloads.csv on success
		int counter = 0;
		File tempFile;
		// Takes the first unused suffix: if preloads.csv1 exists and preloads.csv2 does not, the
		// temp file is preloads.csv2.
		do {
			counter ++;
			tempFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv" + counter});
		} while (tempFile.exists());
		CSVReader roDat = null;
		BufferedReader ro = null;
		OutputStreamWriter wo = null;
		boolean failed = false;
		try {
			wo = FileUtils.openWriter(tempFile, false);
			ro = FileUtils.openReader(preloadsFile);
			boolean header2 = true;
			// Stays true only when the file yields no line at all; then the given header is
			// written before any rows.
			boolean plusUD = true;
			for (;;) {
				String line = ro.readLine();
				if (line == null) break;
				if (header2) {
					// is header -> just add
					header2 = false;
					wo.write(line + "\r\n");
					plusUD = false;
					continue;
				}
				// read bare line
				roDat = new CSVReader(new StringReader(line), ';', '"');
				String[] array = roDat.readNext();
				roDat.close();
				roDat = null;
				// Lines the CSV parser yields nothing for are dropped from the rewritten file.
				if (array == null) {
					// ignore bad row
					continue;
				}
				plusUD = false;
				if (data.containsKey(array[0])) {
					// replace
					writeRow(wo, data.get(array[0]));
					ret.getPreloadsMerged().add(array[0]);
					// Removing the key keeps the row out of the append loop below, and a later
					// file row with the same key is copied unchanged.
					data.remove(array[0]);
				} else {
					// just add
					wo.write(line + "\r\n");
				}
			}

			if (plusUD) writeRow(wo, header);

			//finally add new rows to file
			for (String key: data.keySet()) {
				writeRow(wo, data.get(key));
				ret.getPreloadsAdded().add(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				if (ro != null) ro.close();
				if (roDat != null) roDat.close();
				if (wo != null) wo.close();
			} catch (IOException e) {}
		}
		// After an exception in the loop the temp file is discarded and the original is kept.
		if (failed) {
			tempFile.delete();
			ret.getErrLog().add("Couldn't write preloads.");
			return ret;
		}
		// The swap is delete then rename; if either step fails the message is added while the
		// merged and added lists stay filled.
		if (!preloadsFile.delete() || !tempFile.renameTo(preloadsFile))
			ret.getErrLog().add("Couldn't write preloads. Please make sure that they are currently not in use.");
		return ret;
	}

	public synchronized void deletePreloads(String surveyName) {
		File preloadsFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv"});
		if (preloadsFile.exists()) {
			preloadsFile.delete();
		}
	}

	/**
	 * Returns true when there is nothing to remove or no file; false when rewriting or the final
	 * swap fails.
	 */
	public synchronized boolean removePreloads(String surveyName, Set<String> keys) {
		if ((keys == null) || keys.isEmpty()) return true;
		File preloadsFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv"});
		if (!preloadsFile.exists()) {
			return true;
		}

		//write to tempFile, then replace preloads.csv on success
		int counter = 0;
		File tempFile;
		do {
			counter ++;
			tempFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv" + counter});
		} while (tempFile.exists());
		CSVReader roDat = null;
		BufferedReader ro = null;
		OutputStreamWriter wo = null;
		boolean failed = false;
		try {
			wo = FileUtils.openWriter(tempFile, false);
			ro = FileUtils.openReader(preloadsFile);
			boolean header2 = true;
			for (;;) {
				String line = ro.readLine();
				if (line == null) break;
				if (header2) {
					// is header -> just add
					header2 = false;
					wo.write(line + "\r\n");
					continue;
				}
				// read bare line
				roDat = new CSVReader(new StringReader(line), ';', '"');
				String[] array = roDat.readNext();
				roDat.close();
				roDat = null;
				// Unparsable rows are dropped along with rows whose key is in keys; the first
				// line, the header, is copied regardless.
				if ((array == null) || keys.contains(array[0])) {
					// skip bad or removed row
					continue;
				}
				// just add
				wo.write(line + "\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			failed = true;
		} finally {
			try {
				if (ro != null) ro.close();
				if (roDat != null) roDat.close();
				if (wo != null) wo.close();
			} catch (IOException e) {}
		}
		if (failed) {
			tempFile.delete();
			return false;
		}
		if (preloadsFile.delete() && tempFile.renameTo(preloadsFile)) return true;
		return false;
	}

	/**
	 * Quotes each written cell, doubling inner quotes so a"b becomes "a""b", separates cells by
	 * semicolons and ends the row with CRLF.
	 */
	private static void writeRow(OutputStreamWriter wo, String[] array) throws IOException {

		wo.write("\"" + array[0].replaceAll("\"", "\"\"") + '\"');
		for (int i = 2; i < array.length; i++) {
			wo.write(";\"" + array[i].replaceAll("\"", "\"\"") + '\"');
		}
		wo.write("\r\n");
	}

	/**
	 * Returns the first CSV record, or null when the file is missing or reading fails.
	 */
	public synchronized String[] getHeader(String surveyName) {
		File preloadsFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv"});
		if (!preloadsFile.exists())
			return null;
		CSVReader roDat = null;
		try {
			roDat = new CSVReader(FileUtils.openReader(preloadsFile), ';', '"');
			return roDat.readNext();
		} catch (Exception e) {
			log.printObject(e);
			return null;
		} finally {
			try {
				if (roDat != null) roDat.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Returns header-name to cell pairs for the first matching row, leaving out the key column; a
	 * missing file, no match or an error gives an empty map.
	 */
	public synchronized Map<String, String> loadRow(String surveyName, String key) {
		Map<String, String> ret = new HashMap<String, String>();
		File preloadsFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv"});
		if (!preloadsFile.exists()) {
			return ret;
		}
		//get key and values
		CSVReader roDat = null;
		try {
			roDat = new CSVReader(FileUtils.openReader(preloadsFile), ';', '"');
			String[] line = roDat.readNext();
			if ((line == null) || (line.length <= 1)) return ret;
			String[] header = line;
			for (;;) {
				line = roDat.readNext();
				if (line == null) return ret;
				// Rows whose cell count differs from the header's are skipped, so with header
				// id;a;b the row 7;x;y for key 7 yields {a=x, b=y}.
				if ((header.length != line.length) || !key.equals(line[0])) continue;
				//found corresponding row
				for (int i = 1; i < header.length; i++) {
					ret.put(header[i], line[i]);
				}
				return ret;
			}
		} catch (Exception e) {
			log.printObject(e);
		} finally {
			try {
				if (roDat != null) roDat.close();
			} catch (IOException e) {}
		}
		return ret;
	}

	/**
	 * Like loadRow for many keys at once; the scan stops as soon as every key is found.
	 */
	public synchronized Map<String, Map<String, String>> loadRowsByKeys(String surveyName, Set<String> keys) {
		Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
		File preloadsFile = RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, "preloads.csv"});
		if (!preloadsFile.exists() || (keys == null) || keys.isEmpty()) {
			return ret;
		}
		//get key and values
		CSVReader roDat = null;
		try {
			roDat = new CSVReader(FileUtils.openReader(preloadsFile), ';', '"');
			String[] line = roDat.readNext();
			if ((line != null) && (line.length > 1)) {
				String[] header = line;
				while ((line = roDat.readNext()) != null) {
					if (keys.isEmpty()) break;
					if ((header.length != line.length) || !keys.contains(line[0])) continue;
					//found corresponding row
					String key = line[0];
					Map<String, String> data = new HashMap<String, String>();
					for (int i = 1; i < header.length; i++) {
						data.put(header[i], line[i]);
					}
					ret.put(key, data);
					// Removing found keys from the caller's set is what lets the scan end early;
					// the set is rebuilt below.
					keys.remove(key);
				}
			}
		} catch (Exception e) {
			log.printObject(e);
		} finally {
			try {
				if (roDat != null) roDat.close();
			} catch (IOException e) {}
		}
		//add remaining keys
		for (String key: keys) {
			ret.put(key, new HashMap<String, String>());
		}
		// Restores the caller's set to the full list of requested keys.
		keys.clear();
		keys.addAll(ret.keySet());
		return ret;
	}

	/**
	 * Token lists with exactly two parts become a key-value pair, others are skipped; a token that
	 * isn't a TokenList throws ClassCastException, which loadRowFromFile catches.
	 */
	private static Map<String, String> toMap(Token[] tokens) {
		Map<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < tokens.length; i++) {
			Token[] buff = ((TokenList) tokens[i]).toArray();
			if (buff.length == 2) ret.put(buff[0].getText(), buff[1].getText());
		}
		return ret;
	}

	/**
	 * Reads basePath/surveyName/field, or basePath/surveyName/fallback/field when fallback is
	 * non-empty, and returns the pairs of the first two-token line whose first token is key;
	 * otherwise an empty map.
	 */
	public synchronized Map<String, String> loadRowFromFile(String surveyName, String key, String field, String fallback) {
		Map<String, String> ret = new HashMap<String, String>();
		try {
			File baseFile = (CapiActionHandler.isNullOrEmpty(fallback)) ?
					RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, field}) :
					RessourceAccessImpl.buildPath(new String[] {basePath, surveyName, fallback, field});
			if (baseFile.exists()) {
				String extra = Logger.detectCharset(baseFile);
				BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(baseFile), extra));
				String line;
				while ((line = rd.readLine()) != null) {
					Token[] tokens = Token.parse(line);
					if ((tokens.length == 2) && key.equals(tokens[0].getText())) {
						ret = toMap(((TokenList) tokens[1]).toArray());
						break;
					}
				}
				rd.close();
			}
		} catch (Exception e) {
			log.printObject(e);
		}
		return ret;
	}
}
