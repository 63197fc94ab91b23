/*
 * Backs respondent ID and preload storage for surveys. ID operations go to RespIdStore, mostly
 * through its static methods, and through the instance tableHandler for paged queries, CSV import
 * and record updates. Preload rows go to a PreloadStore built on the base directory. Two static
 * helpers manage PostgreSQL databases. One creates a database when pg_database, queried through
 * the postgres database, has no such name; the other ensures the database named by its argument
 * plus ".config" exists and connects to it.
 */
package quabedex.base.preload;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.jalvivan.q.capi.CapiActionHandler;
import quabedex.base.IDUploadResult;
import quabedex.base.IdManager;
import quabedex.base.IdRecord;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.enums.IDSTATE;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.html.server.SurveyRequestHandler3;

public final class ConnectionProvider extends RessourceAccessImpl {

	private RespIdStore tableHandler;
	private quabedex.base.PreloadStore fileStore;

	public ConnectionProvider(SurveyRequestHandler3 sr, String bu, String tu, String autoloadDir, String tempDir,
			String backupDir, String langdir, String warehouseDir, Logger lo, File f, String uploaddir) {
		super(sr, bu, tu, autoloadDir, tempDir, backupDir, langdir, warehouseDir, lo, f, uploaddir);

		tableHandler = new RespIdStore(this);
		fileStore = new quabedex.base.PreloadStore(bu, lo.getPrinter());
	}

	/**
	 * The class lock keeps concurrent callers in this JVM from both finding the database absent
	 * and both creating it. Errors are printed and swallowed, so callers cannot tell whether the
	 * database exists afterwards.
	 */
	public static synchronized void getDeletedDir(String dbname) {
		if (CapiActionHandler.isNullOrEmpty(dbname)) { return; }

		Connection conn = null;
		PreparedStatement ps = null;
		Boolean exists = false;

		// Both sides are lowercased, so a database whose name differs only in case counts as
		// already present.
		String query = "SELECT datname FROM pg_database WHERE LOWER(datname) = ?;";
		try {
			String baseurl = SurveyRequestHandler3.getDbHost();
			baseurl += "postgres"; // always use same master database

			Class.forName(SurveyRequestHandler3.getDriverClassName());
			conn = DriverManager.getConnection(baseurl, SurveyRequestHandler3.getDbUser(),
					SurveyRequestHandler3.getDbPassword());
			ps = conn.prepareStatement(query);
			ps.setString(1, dbname.toLowerCase());

			ResultSet rs = ps.executeQuery();
			exists = rs.next();
			rs.close();

			ps.close();

			// CREATE DATABASE cannot bind its name as a parameter, so the statement text is built
			// from the name.
			if (!exists) {
				// quote the identifier safely: embedded double quotes are doubled
				ps = conn.prepareStatement(String.format("CREATE DATABASE \"%s\";", dbname.replace("\"", "\"\"")));
				ps.executeUpdate();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();
			} catch (SQLException se2) {
				se2.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a null or empty name. Otherwise it ensures "<dir>.config" exists and
	 * returns an open connection to it, which the caller must close.
	 */
	public static Connection getNodataDir(String dir) throws ClassNotFoundException, SQLException {
		if (CapiActionHandler.isNullOrEmpty(dir)) { return null; }

		// Creates surveys database
		getDeletedDir(dir+".config");
		Class.forName(SurveyRequestHandler3.getDriverClassName());
		// The database name is appended directly to getDbHost, the same way "postgres" is appended
		// above.
		return DriverManager.getConnection(SurveyRequestHandler3.getDbHost() + dir+".config",
													SurveyRequestHandler3.getDbUser(),
													SurveyRequestHandler3.getDbPassword());
		
	}

	public final IdManager getSettings() {
		return this.idManager;
	}

	@Override
	public final IDUploadResult uploadIds(String[] ids, String survey, boolean multi) {
		return RespIdStore.addIds(survey, ids, multi);
	}

	@Override
	public final void clearCache(String survey) {
		RespIdStore.dropTable(survey);
		fileStore.deletePreloads(survey);
	}

	@Override
	public final boolean isEnabledFor(String survey, String i, boolean m) {
		// A null id or the test id is never passed on and reports false.
		if (i == null || i.equals("test"))
			return false;
		return RespIdStore.deleteId(survey, i, m);
	}

	@Override
	public final boolean setIdState(String survey, String i, IDSTATE s) {
		return RespIdStore.updateState(survey, i, s);
	}

	@Override
	public final IDUploadResult uploadIdCount(String survey, int amount) {
		// Count-only generation passes false with start and length zero, while uploadIdRange
		// passes true with the given range.
		return RespIdStore.generateIds(survey, false, amount, 0, 0);
	}

	@Override
	public final IDUploadResult uploadIdRange(String survey, int amount, long start, long length) {
		return RespIdStore.generateIds(survey, true, amount, start, length);
	}

	/**
	 * Lists the multi entries first, then the others. Synchronized on this instance, so the two
	 * reads do not interleave with other synchronized calls here.
	 */
	public final synchronized List<IDEntry> getIdentifiersUnfiltered(String survey) {
		List<IDEntry> erg = new LinkedList<>();
		erg.addAll(listIds(survey, true));
		erg.addAll(listIds(survey, false));
		return erg;
	}

	@Override
	public final List<IDEntry> listIds(String survey, boolean multi) {
		List<IDEntry> erg = new LinkedList<>();
		LineBuffer ll = RespIdStore.loadAll(survey, multi);
		// The buffer is rewound before reading, and lines whose parsed id is empty are dropped.
		ll.rewind();
		while (ll.hasNext()) {
			String buff = ll.nextLine();
			IDEntry e = new IDEntry(buff);
			if (e.id.length() > 0) {
				e.setMulti(multi);
				erg.add(e);
			}
		}
		return erg;
	}

	@Override
	public final List<IDEntry> queryIds(String surveyId, DataTablesRequest request) {
		return tableHandler.listEntries(surveyId, request);
	}

	@Override
	public final LineBuffer loadValueFor(String survey, boolean multi) {
		return RespIdStore.loadAll(survey, multi);
	}

	@Override
	public final void setOption(String survey, String pos, boolean check) {
		// The test id is ignored; otherwise check true sets finished and false sets cancelled.
		if (pos.equals("test"))
			return;
		RespIdStore.updateState(survey, pos, check ? IDSTATE.finished : IDSTATE.cancelled);
	}

	@Override
	public final void resetItem(String survey, String pos) {
		RespIdStore.updateState(survey, pos, IDSTATE.active);
	}

	@Override
	public final void deleteFile(String survey) {
		// The superclass deletion runs before the survey's ID table is reset.
		super.deleteFile(survey);

		RespIdStore.resetTable(survey);
	}

	@Override
	public final void setRule(String surveyId, IdRecord id) {
		// Kind 2 allocates a fresh entry and kind 1 refreshes its state; an empty id or any other
		// kind does nothing.
		if (CapiActionHandler.isNullOrEmpty(id.id)) {
			return;
		}

		if (id.kind == 2) {
			tableHandler.allocateFresh(surveyId, id);
		}

		if (id.kind == 1) {
			tableHandler.refreshState(surveyId, id);
		}
	}

	@Override
	public final IDUploadResult uploadIdStream(InputStream in, String target) {
		return tableHandler.importCsv(in, target);
	}

	@Override
	public final IDUploadResult uploadIdMap(String id, String[] names, Map<String, String[]> data) {
		return fileStore.upsertPreloads(id, names, data);
	}

	@Override
	public final void unlock(String id) {
		fileStore.deletePreloads(id);
	}

	@Override
	public final boolean containsAll(String id, Set<String> idlist) {
		return fileStore.removePreloads(id, idlist);
	}

	@Override
	public final Map<String, String> getAttributes(String id, String idlist) {
		return fileStore.loadRow(id, idlist);
	}

	@Override
	public final Map<String, Map<String, String>> getNestedAttributes(String id, Set<String> idlist) {
		return fileStore.loadRowsByKeys(id, idlist);
	}

	@Override
	public final String[] listNamesArray(String id) {
		return fileStore.getHeader(id);
	}
}
