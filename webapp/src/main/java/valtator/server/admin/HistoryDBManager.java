/*
 * Records administrative changes in an adm_history table of an embedded database and renders them
 * as XML. The constructor gets the data source from the server's database manager, using a
 * configured path and a bundled binary resource. doInsert writes one row per History. If the
 * insert fails, it logs at debug level and throws nothing. writeHistory runs a query supplied by
 * the caller and streams each result row as a His element. The byte constants tell what kind of
 * object changed and which task was done; getTask turns task codes into labels.
 */
package valtator.server.admin;

import valtator.hsqldb.HSQLDBManager;
import valtator.hsqldb.SystemDataSource;
import valtator.server.AIServer;
import valtator.server.Protocol;
import valtator.server.logging.AILogger;
import valtator.server.util.AIEncryptor;
import valtator.server.util.Utils;

import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpServletResponse;

public class HistoryDBManager {
	private final AIServer server;
	private final SystemDataSource historyDB;
	private final AIEncryptor encryptor;
	/** source */
	public static final byte S_DS = 1;
	public static final byte S_RPT = 2;
	public static final byte S_CATE = 3;
	/** task */
	public static final byte T_CREATE = 1;
	public static final byte T_UPDATE = 2;
	public static final byte T_DELETE = 3;
	public static final byte T_RENAME = 4;
	public static final byte T_IMPORT = 5;

	public HistoryDBManager(AIServer server) throws Exception {
		this.server = server;
		this.historyDB = configDatabase();
		this.encryptor = this.historyDB.getEncryptor();
	}

	private SystemDataSource configDatabase() throws Exception {
		final String hqlPath = this.server.configHqlPath("adm-history");
		URL binDB = SystemDataSource.class.getResource("/ai-adm-history.bin");
		return this.server.getDBManager(this).getDataSource(hqlPath, "history", binDB, 2, this, this.server);
	}

	public void doInsert(History hst) {
		// DEFAULT fills the first column and UNIX_MILLIS() stamps the current time in
		// milliseconds; the seven placeholders take the History fields in declaration order.
		String query = "INSERT INTO adm_history VALUES(DEFAULT,?,?,UNIX_MILLIS(),?,?,?,?,?)";
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = this.historyDB.getConnection();
			stmt = con.prepareStatement(query);
			stmt.setByte(1, hst.source);
			stmt.setByte(2, hst.task);
			// tID goes to fitToCharField unchecked, while devAddr and refID are null-checked first
			// and stored as NULL when absent.
			stmt.setString(3, HSQLDBManager.fitToCharField(hst.tID));
			stmt.setString(4, hst.devID);
			stmt.setString(5, hst.devAddr == null ? null : HSQLDBManager.fitToCharField(hst.devAddr));
			stmt.setString(6, hst.refID == null ? null : HSQLDBManager.fitToCharField(hst.refID));

			if (hst.note == null) {
				stmt.setString(7, null);
			} else {
				String note = hst.note.replace('\'', ' ');// filter out single quote
				stmt.setString(7, note);
			}
			stmt.executeUpdate();
		} catch (Throwable ex) {
			AILogger logger = AIServer.serverLogger();
			if (logger != null) {
				logger.debug("HistoryDBManager.doInsert", 1, query);
			}
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	public void writeHistory(String query, HttpServletResponse response) {
		Connection con = null;
		Statement stmt = null;
		// Runs before the connection is opened, so the response is set up as text even when the
		// query fails.
		Protocol.initTextResponse(true, response);
		try {
			con = this.historyDB.getConnection();
			stmt = con.createStatement();
			// The query runs exactly as given, and columns 1 and 3 to 9 are read by position, so
			// it must select columns in that layout.
			ResultSet rs = stmt.executeQuery(query);
			StringBuilder builder = new StringBuilder(256);
			OutputStream out = response.getOutputStream();
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes("UTF-8"));
			out.write("<AdmHistory>\n".getBytes("UTF-8"));
			while (rs.next()) {
				builder.append("<His S='").append(rs.getInt(1));// 1
				builder.append("' T='").append(getTask(rs.getByte(3)));// 3
				builder.append("' D='").append(rs.getLong(4));// 4
				builder.append("' ID='").append(rs.getString(5));// 5
				builder.append("' DI='").append(rs.getString(6)).append('\'');// 6
				String value = rs.getString(7);
				// DA, R and N are added only when their column is non-null; N's text goes through
				// escapeMultiLineText first.
				if (value != null) builder.append(" DA='").append(value).append('\'');// 7
				value = rs.getString(8);
				if (value != null) builder.append(" R='").append(value).append('\'');// 8
				value = rs.getString(9);
				if (value != null)
					builder.append(" N='").append(Utils.escapeMultiLineText(value)).append('\'');// 9
				builder.append("/>\n");
				out.write(builder.toString().getBytes("UTF-8"));
				// The builder is reused for every row and emptied after each write, so each row is
				// sent once.
				builder.setLength(0);
			}
			out.write("</AdmHistory>".getBytes("UTF-8"));
			out.flush();
			out.close();
			rs.close();
		} catch (Throwable ex) {
			AILogger logger = AIServer.serverLogger();
			if (logger != null) {
				logger.error("HistoryDBManager.writeHistory", 1, ex.toString(), ex);
			}
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Codes 1 to 5 map to fixed labels; any other code gives an empty string.
	 */
	private String getTask(byte task) {
		switch (task) {
			case T_CREATE:
				return "생성";
			case T_UPDATE:
				return "수정";
			case T_DELETE:
				return "삭제";
			case T_RENAME:
				return "Rename";
			case T_IMPORT:
				return "Import";
		}
		return "";
	}

	/**
	 * One change record; its fields fill the insert's parameters in order, and devAddr, refID and
	 * note may be null.
	 */
	public static class History {
		private final byte source;
		private final byte task;
		private final String tID;
		private final String devID;
		private final String devAddr;
		private final String refID;
		private final String note;

		public History(byte source, byte task, String tID, String devID, String devAddr, String refID, String note) {
			this.source = source;
			this.task = task;
			this.tID = tID;
			this.devID = devID;
			this.devAddr = devAddr;
			this.refID = refID;
			this.note = note;
		}
	}

}
