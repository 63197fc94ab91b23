package quabedex.base.preload;

import com.opencsv.CSVReader;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.IDUploadResult;
import quabedex.base.IdManager;
import quabedex.base.IdRecord;
import quabedex.base.LineBuffer;
import quabedex.base.enums.IDSTATE;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.misc.FileUtils;

/**
 * Handles operations on the response IDs, i.e. the stock of respondents
 * in the currently loaded survey.
 *
 */
final class RespIdStore {
	private ConnectionProvider database;
    
    /**
     * Alphabet of 62 symbols in the order digits, lowercase, uppercase. randomId picks from it by
     * index, so each position carries about 5.95 bits.
     */
    private static final char[] alphanumeric;
    static {
        StringBuilder sb = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ch++) sb.append(ch);
        for (char ch = 'a'; ch <= 'z'; ch++) sb.append(ch);
        for (char ch = 'A'; ch <= 'Z'; ch++) sb.append(ch);
        alphanumeric = sb.toString().toCharArray();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
	
    // Returns a random alphanumeric ID of 32 characters
    private static String randomId(final int length) {
        char[] c = new char[32];
        for (int i = 0; i < c.length; ++i) {
            // Each character is drawn independently and uniformly from the 62 symbols by
            // SecureRandom, so 32 characters give roughly 190 bits.
            c[i] = alphanumeric[RANDOM.nextInt(alphanumeric.length)];
        }
        return new String(c);
    }

    public RespIdStore(final ConnectionProvider db) {
    	this.database = db;
    }
    
    /**
     * Queries the state of a multi respondent ID and assigns the next free LfSR value
     * to a {@code IdRecord} instance in case the ID is known.
     * @param survey
     *  The name of the survey.
     * @param recv
     *  The {@code IdRecord} instance to be updated.
     */
    public final synchronized void allocateFresh(final String survey, final IdRecord recv) {
    	RespIdStore.ensureTable(survey);
    	
    	// query the current state
    	final IDSTATE state = RespIdStore.queryState(survey, recv.id, true);
    	recv.state = state;
    	recv.assigned = false;
    	
    	// Only a fresh ID receives a serial. The stored state is left unchanged, so the same multi
    	// ID can be allocated again on later calls. The fresh case flows into an empty default.
    	switch (state) {
    		// respondent ID is still in the pool
    		case fresh:
    			long nextLfd = -1L;
    			// query next available LfSR
    			if ((nextLfd = this.database.getSettings().incrementCounter(survey)) > 0L) {
    				recv.lfd = nextLfd;
    				recv.assigned = true;
    			}
    		default:
    	}
    }
    
    /**
     * Queries the current state of a respondent ID and assigns the next free LfSR value
     * in case the respondent ID was fresh.
     * @param survey
     *  The name of the survey.
     * @param recv
     *  The {@code IdRecord} instance to be updated.
     */
    public final synchronized void refreshState(final String survey, final IdRecord recv) {
    	// make sure the underlying table exists
    	RespIdStore.ensureTable(survey);
    	
    	// Only single IDs are looked up here. An ID that exists only as a multi ID yields undef
    	// and takes the default branch.
    	final IDSTATE state = RespIdStore.queryState(survey, recv.id, false);
    	recv.state = state;
    	recv.assigned = false;
    	
    	switch (state) {
			// respondent ID has already been set to 'active' or flagged as cancelled
			case active:
			// Already used IDs count as assigned but keep their previous lfd, because no new
			// serial is drawn.
			case cancelled:
				recv.assigned = true;
				break;
			// respondent ID is still in the pool
			case fresh:
				// query next available LfSR
				final long nextLfd = database.getSettings().incrementCounter(survey);
				if (nextLfd > 0L) {
					// turn respondent ID to active immediately
					if (RespIdStore.updateState(survey, recv.id, IDSTATE.active)) {
						recv.lfd = nextLfd;
						recv.assigned = true;
					}
				}
				break;
			default:
				// still allow entry of an unknown ID if this has been specified in the survey configuration
				// try to create a new entry with the received ID string
				if (database.getStatus(survey).acceptUnknown) {
					// insert ID as unknown and make it immediately active
					final boolean inserted = RespIdStore.insertIds(survey, false, IDSTATE.active, true, recv.id);
					if (inserted) {
						// refresh the state and LfSR
						recv.state = IDSTATE.fresh;
						recv.lfd = database.getSettings().incrementCounter(survey);
						recv.assigned = true;
					}
				}
				break;
		}
    }
    
    /**
     * Generates up to {@code amount} new random respondent IDs and writes them
     * to the respid table of the given survey.
     */
    public static synchronized IDUploadResult generateIds(final String survey, final boolean numeric, final int amount, final long lowRng, final long hiRng) {
    	RespIdStore.ensureTable(survey);
    	// Single and multi IDs are loaded, since both share the id key, and new IDs are added to
    	// this set as they are drawn, so one run never yields the same ID twice.
    	final Set<String> existingIds = RespIdStore.loadIds(survey, false);
    	existingIds.addAll(RespIdStore.loadIds(survey, true));
    	int antilock = 0;
    	final IDUploadResult ret = new IDUploadResult();
    	final List<String> newrids = new LinkedList<String>();
    	final int NEW_MAX_IN_RANDOM_TRY = 100;
    	
    	// Stops after 100 draws in a row that collide with a known ID, because antilock is reset
    	// on every success. With a small numeric range the result can therefore hold fewer than
    	// amount IDs, and callers must read getIdsAdded rather than assume amount.
    	for (; antilock < NEW_MAX_IN_RANDOM_TRY && ret.getIdsAdded().size() < amount;) {
    		++antilock;
    		String currentId = "";
    		if (numeric) {
    			// The range is inclusive at both ends. For lowRng 100 and hiRng 199 the factor is
    			// 100, so values run from 100 to 199.
    			currentId = "" + (lowRng + (long) (Math.random() * (hiRng - lowRng + 1)));
    		} else {
    			currentId = RespIdStore.randomId(32);
    		}
    		if (!existingIds.contains(currentId)) {
    			ret.getIdsAdded().add(currentId);
    			antilock = 0;
    			existingIds.add(currentId);
    			
    			newrids.add(currentId);
    			// Rows are flushed every 100000 IDs so one JDBC batch stays bounded. The list is
    			// cleared afterwards so no ID is inserted twice.
    			if (newrids.size() == 100000) {
    				if (!RespIdStore.insertIds(survey, false, IDSTATE.fresh, false, newrids.toArray(new String[0]))) {
    					ret.getIdsAdded().removeAll(new HashSet<String>(newrids));
    				}
    				newrids.clear();
    			}
    		}
    	}
    	
    	// Writes the remainder after the last full batch. insertIds returns true at once for an
    	// empty array, so an exact multiple of 100000 costs nothing here.
    	if (!RespIdStore.insertIds(survey, false, IDSTATE.fresh, false, newrids.toArray(new String[0]))) {
    		ret.getIdsAdded().removeAll(new HashSet<String>(newrids));
    	}
    	return ret;
    }
    
    private static synchronized boolean insertIds(final String survey, final boolean multi, final IDSTATE initialState, final boolean unknown, final String... ids) {
    	if (ids.length == 0) {
    		return true;
    	}
    	boolean ret = true;
    	// ID, multi (Boolean), state, unknown (Boolean)
    	final String sql = String.format("INSERT INTO %s VALUES(?, ?, ?, ?);", "respid");
    	PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = ConnectionProvider.getNodataDir(survey);
    		stmt = conn.prepareStatement(sql);
    		for (final String curid : ids) {
				stmt.setString(1, curid);
				stmt.setBoolean(2, multi);
				// Multi rows store no state and are never flagged unknown. queryState reports any
				// known multi ID as fresh without reading this column.
				stmt.setString(3, multi ? null : initialState.name());
				stmt.setBoolean(4, multi ? false : unknown);
				stmt.addBatch();
    		}
			// All rows go in one batch on one connection. Any exception makes the method return
			// false, and the exception is only printed.
			stmt.executeBatch();
    	} catch (Exception ex) {
    		ret = false;
    		ex.printStackTrace();
    	} finally {
    		try {
    			if (stmt != null) { stmt.close(); }
    			if (conn != null) { conn.close(); }
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    /**
    * Imports the given CSV data.<br>
    * <br>
    *
    * IDs will be checked on well-formedness - only alphanumeric characters are allowed.<br>
    * <br>
    *
    * The first two columns must be named "id" (case-insensitive) and "t"
    * (case-insensitive), and possible preload fields must be correct in name and ordering.
    * Else, the CSV will not be parsed.<br>
    * <br>
    *
    * Every row must be in the order: ID, type, fields.
    * The type is "s" for single and "m" for multi; rows with other types or
    * a wrong number of columns are ignored.<br>
    *
    * @param infile
    *  The CSV file as an open {@code InputStream} instance.
    * @param survey
    *  The survey for which to add the IDs in.
    * @return
    *  The {@code IDUploadResult} listing added and ignored IDs and errors.
    */
    public final synchronized IDUploadResult importCsv(final InputStream infile, final String survey) {
    	final IDUploadResult ret = new IDUploadResult();
		
		if (infile == null) {
			return ret;
		}
		
		CSVReader reader = null;
		
		final List<String> sid = new LinkedList<String>();
		final List<String> mid = new LinkedList<String>();
		final Map<String, String[]> preloads = new HashMap<String, String[]>();
		String[] header = null;

			try {
				reader = new CSVReader(FileUtils.openReader(infile), ';', '"');
				header = reader.readNext();
				boolean validHeader = false;
				// The first two header cells must be ID and T, ignoring case. A header with only
				// these two columns is valid without consulting the preload fields.
				if (header != null && header.length >= 2
						&& header[0].equalsIgnoreCase("ID") && header[1].equalsIgnoreCase("T")) {
					validHeader = true;
					final String[] fields;
					if (header.length >= 3 && (fields = this.database.listNamesArray(survey)) != null) {
						// preload field names must match in name and ordering
						if (fields.length == header.length - 1) {
							for (int i = 2; i < header.length; ++i) {
								if (!header[i].equals(fields[i - 1])) {
									validHeader = false;
								}
							}
						} else {
							validHeader = false;
						}
					}
				}
				if (validHeader) {
					// header is valid
					// loop to EOF
					String[] nline = null;
					while ((nline = reader.readNext()) != null) {
						final String id = nline[0];
						final String type = nline.length > 1 ? nline[1].toLowerCase() : "";
						
						// A row must have exactly as many cells as the header, a non-empty
						// alphanumeric ID and type s or m in any case. Any other row is listed as
						// ignored for both ID and preload.
						if (nline.length == header.length && !id.isEmpty() && (type.equals("s") || type.equals("m"))
								&& IdManager.isAlphanumeric(id)) {
							// make sure we account for and remove duplicate IDs
							if (preloads.containsKey(id)) {
								ret.getPreloadsIgnored().add(id);
							}
							// add this row to the current list of preloads
							preloads.put(id, nline);
							// assign the ID to the appropriate list
							if (type.equalsIgnoreCase("s")) {
								sid.add(id);
							} else {
								mid.add(id);
							}
						// malformed row: ignore the ID and its preload
						} else {
							ret.getIdsIgnored().add(id);
							ret.getPreloadsIgnored().add(id);
						}
					}
				} else {
					// invalid header
					ret.getErrLog().add("Invalid CSV Header.");
				}
			} catch (Exception ex) {
				// Any parse exception ends reading. Rows collected so far are still written below.
				ex.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {}
				}
			}
			
		// parse complete - now update the database
		ret.merge(this.database.uploadIds(sid.toArray(new String[sid.size()]), survey, false));
		ret.merge(this.database.uploadIds(mid.toArray(new String[mid.size()]), survey, true));
		
		ret.merge(this.database.uploadIdMap(survey, header, preloads));
		
		return ret;
    }
    
    /**
     * Inserts the given IDs into the database as fresh IDs. IDs that already
     * exist or are not alphanumeric are ignored.
     * @param surveyName
     *  The name of the survey to work with.
     * @param ids
     *  The ID list to be inserted.
     * @param multi
     *  Whether the IDs are multi IDs.
     * @return
     *  The {@code IDUploadResult} listing added and ignored IDs.
     */
    public static synchronized IDUploadResult addIds(final String surveyName, final String[] ids, final boolean multi) {
    	final IDUploadResult ret = new IDUploadResult();
    	if (ids == null || ids.length <= 0) {
    		return ret;
    	}
    	RespIdStore.ensureTable(surveyName);
    	
    	final Set<String> existingIds = RespIdStore.loadIds(surveyName, multi);
    	existingIds.addAll(RespIdStore.loadIds(surveyName, !multi));
    	LineBuffer preparedIds = new LineBuffer();
    	for (final String id : ids) {
    		// Duplicates are checked against IDs of both kinds, since they share the id key. Adding to the set
    		// also rejects repeats within ids. IDs must be non-empty and contain only ASCII
    		// letters and digits.
    		if (!existingIds.contains(id) && id.matches("[a-zA-Z0-9]+")) {
    			existingIds.add(id);
    			preparedIds.addLine(id);
    			ret.getIdsAdded().add(id);
    		} else {
    			ret.getIdsIgnored().add(id);
    		}
    	}
    	// Rows are added as fresh and not unknown. If the insert fails, the IDs count as ignored.
    	if (!RespIdStore.insertIds(surveyName, multi, IDSTATE.fresh, false, preparedIds.toArray())) {
    		ret.getIdsIgnored().addAll(ret.getIdsAdded());
    		ret.getIdsAdded().clear();
    	}
    	return ret;
    }
    
    private static synchronized Set<String> loadIds(final String survey, final boolean multi) {
    	final Set<String> ret = new HashSet<>();
    	final String sql = String.format("SELECT id FROM %s WHERE multi = ?;", "respid");
		PreparedStatement stmt = null;
		Connection conn = null;
		
		try {
			conn = ConnectionProvider.getNodataDir(survey);
			stmt = conn.prepareStatement(sql);
			stmt.setBoolean(1, multi);
			final ResultSet result = stmt.executeQuery();
			while (result.next()) {
				final String id = result.getString(1);
				ret.add(id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
	    		if (stmt != null) {
	    			stmt.close();
	    		}
	    		if (conn != null) {
	    			conn.close();
	    		}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
    	return ret;
    }
    
    /**
     * Retrieves the respondent IDs of the given survey that match the search,
     * state and type filters and the paging of the request.
     * @param survey
     *  The name of the survey.
     * @param req
     *  The request holding filters and paging; its total and filtered counts are updated.
     * @return
     *  A {@code List} of {@code IDEntry} tuples for the requested page.
     */
    public final synchronized List<IDEntry> listEntries(final String survey, final DataTablesRequest req) {
    	final List<IDEntry> data = this.database.getIdentifiersUnfiltered(survey);
    	req.setRecordsTotal(data.size());
    	final List<IDEntry> ret = new LinkedList<IDEntry>();
    	
    	String searchKey = req.getSearchValue();
    	final boolean hasSearch = !CapiActionHandler.isNullOrEmpty(searchKey);
    	if (hasSearch) {
    		searchKey = searchKey.toLowerCase();
    	}
    	
    	int filtered = 0;
    	
    	for (final IDEntry entry : data) {
    		// search string | state | single or multi
    		if (!(hasSearch && !(hasSearch && entry.id.toLowerCase().contains(searchKey))
    			|| req.getState() != null && req.getState() != entry.state
    			|| !((req.getSingle() && !entry.isMulti()) || (req.getMulti() && entry.isMulti())))) {
    			++filtered;
    			// filtered counts every match for recordsFiltered, while only matches after the
    			// first start ones are kept, up to length. For start 20 and length 10, matches 21
    			// to 30 are returned.
    			if (ret.size() < req.getLength() && filtered > req.getStart()) {
    				ret.add(entry);
    			}
    		}
    	}
    	req.setRecordsFiltered(filtered);
    	
    	return ret;
    }
    
    /**
     * Retrieves all respondent IDs from the given survey.
     * @param survey
     *  The name of the survey.
     * @param multi
     *  Determines whether only multi or single respondent IDs should be loaded.
     * @return
     *  A {@code LineBuffer} of respondent IDs.
     */
    public static synchronized LineBuffer loadAll(final String survey, final boolean multi) {
    	RespIdStore.ensureTable(survey);
    	final LineBuffer ret = new LineBuffer();
    	final String sql = String.format("SELECT * FROM %s WHERE multi = ?;", "respid");
    	PreparedStatement stmt = null;
    	Connection conn = null;
    	try {
    		conn = ConnectionProvider.getNodataDir(survey);
    		stmt = conn.prepareStatement(sql);
    		stmt.setBoolean(1, multi);
    		final ResultSet result = stmt.executeQuery();
    		while (result.next()) {
    			String resp = result.getString(1);
    			// ID + state
    			if (!multi) {
    				// Single rows come out as "id state", for example "abc1 fresh". Multi rows
    				// carry only the ID because their state is null.
    				resp = resp.concat(" " + result.getString(3));
    			}
    			ret.addLine(resp);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		try {
    			if (stmt != null) {
    				stmt.close();
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    /**
     * Queries the current state of the given respondent ID.
     * @param survey
     *  The name of the survey.
     * @param id
     *  The respondent ID whose state will be queried.
     * @param multi
     *  Whether the ID is a multi ID; a known multi ID is always reported as fresh.
     * @return
     *  The state of the respondent ID, or {@code undef} if it was not found.
     */
    private static synchronized IDSTATE queryState(final String survey, final String id, final boolean multi) {
		IDSTATE ret = IDSTATE.undef;
		final String sql = String.format("SELECT state FROM %s WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stmt = null;
		Connection conn = null;
		
		try {
			conn = ConnectionProvider.getNodataDir(survey);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			stmt.setBoolean(2, multi);
			final ResultSet result = stmt.executeQuery();
			if (result.next()) {
				// valueOf throws on stored text that is not an IDSTATE constant. The exception is
				// caught and undef is returned.
				ret = multi ? IDSTATE.fresh : IDSTATE.valueOf(result.getString(1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
	    		if (stmt != null) {
	    			stmt.close();
	    		}
	    		if (conn != null) {
	    			conn.close();
	    		}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
    }
    
    /**
     * Drops the entire respondent ID table for the given survey.
     * @param survey
     *  The name of the survey.
     */
    public static synchronized void dropTable(final String survey) {
    	// Creating the table first makes the drop a no-op for a missing table and not an error.
    	RespIdStore.ensureTable(survey);
    	final String sql = String.format("DROP TABLE IF EXISTS %s;", "respid");
    	PreparedStatement stmt = null;
    	Connection conn = null;
    	
    	try {
    		conn = ConnectionProvider.getNodataDir(survey);
    		stmt = conn.prepareStatement(sql);
    		stmt.executeUpdate();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		try {
    			if (stmt != null) {
    				stmt.close();
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Updates the state of the respondent ID {@code id} in survey {@code survey}.
     * @param survey
     *  The name of the survey.
     * @param id
     *  The respondent ID for whose state will be updated.
     * @param newState
     *  The new state of this respondent ID.
     * @return
     *  {@code true} if exactly one row was updated.
     */
    public static synchronized boolean updateState(final String survey, final String id, final IDSTATE newState) {
    	RespIdStore.ensureTable(survey);
    	boolean ret = false;
    	// must not be a multi ID, only single ones can be updated this way
    	final String sql = String.format("UPDATE %s SET state = ? WHERE id = ? AND multi = ?;", "respid");
    	PreparedStatement stmt = null;
    	Connection conn = null;
    	
    	try {
    		conn = ConnectionProvider.getNodataDir(survey);
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1, newState.name());
    		stmt.setString(2, id);
    		stmt.setBoolean(3, false);
    		
    		// id is the primary key, so at most one row can match. False means the ID is unknown,
    		// is a multi ID or the update failed.
    		ret = (stmt.executeUpdate() == 1);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		try {
    			if (stmt != null) {
    				stmt.close();
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    /**
     * Deletes all respondent IDs that were accepted as unknown (flagged by the
     * "ACCUNKNOWN" column) and resets the state of all single IDs to fresh.
     * @param survey
     *  The name of the survey.
     */
    public static synchronized boolean resetTable(final String survey) {
    	RespIdStore.ensureTable(survey);
    	boolean ok = true;
    	String sql = String.format("DELETE FROM %s WHERE ACCUNKNOWN = ?;", "respid");
    	
    	String resetSql = String.format("UPDATE %s SET state = ? WHERE multi = ?;", "respid");
    	PreparedStatement stmt = null;
    	Connection conn = null;
    	
    	try {
    		conn = ConnectionProvider.getNodataDir(survey);
    		stmt = conn.prepareStatement(sql);
    		stmt.setBoolean(1, true);
    		// Unknown IDs are deleted before the reset, so the update touches only listed single
    		// IDs. Multi rows keep their null state.
    		stmt.executeUpdate();
    		// close the statement immediately after use
    		stmt.close();
    		
    		stmt = conn.prepareStatement(resetSql);
    		stmt.setString(1, IDSTATE.fresh.name());
    		stmt.setBoolean(2, false);
    		stmt.executeUpdate();
    	} catch (Exception ex) {
    		// A failure after the delete leaves the deletions in place, since no transaction wraps
    		// both statements.
    		ok = false;
    		ex.printStackTrace();
    	} finally {
    		try {
    			if (stmt != null) {
    				stmt.close();
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    	return ok;
    }
    
    /**
     * Completely deletes an ID from the pool.
     * @param survey
     *  The name of the survey.
     * @param id
     *  The ID to be deleted.
     * @param multi
     *  Whether the ID is a multi ID.
     */
    public static synchronized boolean deleteId(final String survey, final String id, final boolean multi) {
    	RespIdStore.ensureTable(survey);
    	boolean ret = false;
    	final String sql = String.format("DELETE FROM %s WHERE id = ? AND multi = ?;", "respid");
    	PreparedStatement stmt = null;
    	Connection conn = null;
    	
    	try {
    		conn = ConnectionProvider.getNodataDir(survey);
    		stmt = conn.prepareStatement(sql);
    		stmt.setString(1, id);
    		stmt.setBoolean(2, multi);
    		ret = stmt.executeUpdate() == 1;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
    		try {
    			if (stmt != null) {
    				stmt.close();
    			}
    			if (conn != null) {
    				conn.close();
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	}
    	return ret;
    }
    
    /**
     * Ensures the existence of the table for the given survey.<br>
     * <br>
     * Does nothing if the survey name is null or empty.
     * @param survey
     *  The survey name whose table should be checked.
     */
    private static void ensureTable(final String survey) {
    	// With no survey name nothing is created. Later statements on such a survey then depend on
    	// the table already existing.
    	if (CapiActionHandler.isNullOrEmpty(survey)) {
    		return;
    	}
    	final String sql = "CREATE TABLE IF NOT EXISTS "
    		+ "respid" + " ( id text PRIMARY KEY, multi boolean, "
    		+ "state text, accunknown boolean );";
    	PreparedStatement stmt = null;
    	Connection conn = null;
    	
    	try {
			conn = ConnectionProvider.getNodataDir(survey);
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
	    		if (stmt != null) {
	    			stmt.close();
	    		}
	    		if (conn != null) {
	    			conn.close();
	    		}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
    }
}
