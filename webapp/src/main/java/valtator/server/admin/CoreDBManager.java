/*
 * Serves admin requests that list, show, create, update and delete rows of the developer table in
 * the core database. handleTask is synchronized, checks the caller's authority, then dispatches on
 * task "dev" and the job name; any other task or job sends nothing. The developer ID, password,
 * name, tel and mail are stored encrypted with the data source's encryptor, so lookups encrypt the
 * given ID and match it against dev_id. Results go back through Protocol, either as XML or as an
 * empty success response. The two default accounts cannot be deleted, and an update never changes
 * their activ or admin flags.
 */
package valtator.server.admin;

import valtator.hsqldb.HSQLDBManager;
import valtator.hsqldb.SystemDataSource;
import valtator.server.AIException;
import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.Protocol;
import valtator.server.util.AIEncryptor;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class CoreDBManager {
	/**
	 * Default account IDs: doDevList flags them with defAccnt, doDevDelete refuses them, and
	 * doDevUpdate keeps their activ and admin flags and decides their roles itself.
	 */
	static final String adminAccnt = "ai_admin";
	static final String devAccnt = "ai_dev";
	private final AIServer server;
	private final ServerManager manager;
	private final SystemDataSource coreDB;
	private final AIEncryptor encryptor;
	
	CoreDBManager(ServerManager sman, SystemDataSource ds, AIServer srv) {
		this.manager = sman;
		this.coreDB = ds;
		this.server = srv;
		this.encryptor = ds.getEncryptor();
	}
	
	synchronized void handleTask(String task, String job, HttpParameterDecoder prms, HttpServletRequest req, HttpServletResponse res)
	throws Exception {
		// The authority check runs before any job is dispatched.
		this.server.testAuthority(0, req);
		
		if ("dev".equals(task)) {
			if ("list".equals(job)) {
				this.doDevList(req, res);
			} else if ("info".equals(job)) {
				this.doDevInfo(prms, req, res);
			} else if ("create".equals(job)) {
				this.doDevCreate(prms, req, res);
			} else if ("update".equals(job)) {
				// The default credentials are reinitialised only when the update touched a default
				// account; a failure there is ignored because the response has already been sent.
				if (this.doDevUpdate(prms, req, res)) {
					try {
						this.manager.initDefDevCredential();
					} catch (Exception e) { }
				}
			} else if ("delete".equals(job)) {
				this.doDevDelete(prms, req, res);
			}
		}
	}
	
	private void doDevList(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String query = "SELECT * FROM developer ORDER BY mod_date DESC";
		Connection conn = null;
		Statement stmt = null;
		
		Protocol.initTextResponse(true, res);
		
		try {
			OutputStream out = res.getOutputStream();
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes(Protocol.charEnc));
			out.write("<DevList>\n".getBytes(Protocol.charEnc));
			
			StringBuilder s = new StringBuilder(256);
			conn = this.coreDB.getConnection();
			stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(query);
			
			while ( rset.next() ) {
				// Columns are read by position, so this depends on the developer table's column
				// order: 1 encrypted dev_id, 3 activ, 4 admin, 5 mod_date, 7 encrypted name, 8
				// plain corp.
				String did = ServerManager.decryptData( rset.getString(1), this.encryptor );
				
				s.append("<Dev id='").append(did);
				s.append("' activ='").append( rset.getBoolean(3) );
				s.append("' admin='").append( rset.getBoolean(4) );
				s.append("' modDate='").append( rset.getLong(5) ).append('\'');
				
				String nam = rset.getString(7);
				if (nam != null) {
					nam = ServerManager.decryptData(nam, this.encryptor);
					s.append(" name='").append(nam).append('\'');
				}
				String corp = rset.getString(8);
				if (corp != null) {
					s.append(" corp='").append(corp).append('\'');
				}
				
				if (did.equals(CoreDBManager.adminAccnt) || did.equals(CoreDBManager.devAccnt)) {
					s.append(" defAccnt='Y'");
				}
				
				s.append("/>\n");
				// Each row is written as soon as it is built, and the builder is cleared so it can
				// be reused for the next row.
				out.write( s.toString().getBytes(Protocol.charEnc) );
				s.setLength(0);
			}
			rset.close();
			
			out.write("</DevList>".getBytes(Protocol.charEnc));
			out.flush();
			out.close();
		} catch (IOException e) { } finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { }
			}
		}
	}
	
	private void doDevInfo(HttpParameterDecoder prms, HttpServletRequest req, HttpServletResponse res)
	throws Exception {
		String did = prms.getParameter("id");
		
		if ( !HSQLDBManager.checkCharField(did) ) {
			throw new AIException("Illegal ID", 412, null);
		}
		
		String query = "SELECT * FROM developer WHERE dev_id = ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset;
		boolean exists = false;
		
		try {
			conn = this.coreDB.getConnection();
			stmt = conn.prepareStatement(query);
			// The match only works if encryptData gives the same text for the same ID every time,
			// because the stored dev_id is compared in its encrypted form.
			stmt.setString(1, ServerManager.encryptData(did, this.encryptor));
			rset = stmt.executeQuery();
			
			if ( !rset.next() ) {
				throw new AIException("Deleted ID", 412, null);
			} else {
				exists = true;
			}
		} finally {
			// When a row is found, the statement and connection stay open so the ResultSet can
			// still be read below. The later finally block closes them; this one closes them only
			// when the lookup fails.
			if ( !exists ) {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) { }
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) { }
				}
			}
		}
		
		Protocol.initTextResponse(true, res);
		
		try {
			OutputStream out = res.getOutputStream();
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes(Protocol.charEnc));
			out.write("<DevInfo>\n".getBytes(Protocol.charEnc));
			
			StringBuilder s = new StringBuilder(256);
			
			// The reply includes the decrypted password, unlike the list.
			s.append("<Dev id='").append( ServerManager.decryptData( rset.getString(1), this.encryptor) );
			s.append("' passwd='").append( ServerManager.decryptData( rset.getString(2), this.encryptor) );
			s.append("' activ='").append( rset.getBoolean(3) );
			s.append("' admin='").append( rset.getBoolean(4) );
			s.append("' modDate='").append( rset.getLong(5) ).append('\'');
			
			String roles = rset.getString(6);
			if (roles != null) {
				s.append(" roles='").append(roles).append('\'');
			}
			
			String[] flds = { "name", "corp", "title", "tel", "mail", "comment" };
			boolean[] encrypted = { true, false, false, true, true, false };
			String vdat;
			
			// i indexes flds and encrypted, while fld walks result columns 7 to 12; for example,
			// i=3 reads column 10 (tel) and decrypts it.
			for (int i = 0, fld = 7; i < flds.length; i++, fld++) {
				vdat = rset.getString(fld);
				
				if (vdat == null) {
					continue;
				}
					
				if ( encrypted[i] ) {
					vdat = ServerManager.decryptData(vdat, this.encryptor);
				}
					
				// i == 5 is the comment field.
				if (i == 5 && ( vdat.indexOf('\n', 0) != -1 ) ) {
					//Keep line breaks of the comment inside the XML attribute
					vdat = vdat.replace("\n", "&#10;");
				}
					
				s.append(' ').append( flds[i] ).append("='").append(vdat).append('\'');
			}
			
			s.append("/>\n");
			out.write( s.toString().getBytes(Protocol.charEnc) );
			out.write("</DevInfo>".getBytes(Protocol.charEnc));
			out.flush();
			out.close();
			rset.close();
		} catch (IOException e) { }finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { }
			}
		}
	}
	
	private void doDevCreate(HttpParameterDecoder prms, HttpServletRequest req, HttpServletResponse res)
	throws Exception {
		String did = prms.getParameter("id");
		String dpwd = prms.getParameter("passwd");
		
		if ( (!HSQLDBManager.checkCharField(did)) || (!HSQLDBManager.checkCharField(dpwd)) ) {
			throw new AIException("Illegal input", 412, null);
		}
		
		// The ID is encrypted before the duplicate test so it is compared in its stored form.
		did = ServerManager.encryptData(did, this.encryptor);
		dpwd = ServerManager.encryptData(dpwd, this.encryptor);
		
		// ID duplication test
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean exists = false;
		
		try {
			String query = "SELECT dev_id FROM developer WHERE dev_id = ?";
			conn = this.coreDB.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, did);
			ResultSet rset = stmt.executeQuery();
			
			// A duplicate ID is reported with the header value "duplicated" but a success status.
			// The finally block then closes resources, because exists is still false.
			if ( rset.next() ) {
				res.setHeader("AIServer-CoreDBFail", "duplicated");
				Protocol.sendAIResponse(null, res);
				return;
			} else {
				rset.close();
				// Here exists means the ID is free; it keeps the connection open for the insert
				// below.
				exists = true;
			}
		} finally {
			if ( !exists ) {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException e) { }
				}
				if (conn != null) {
					try {
						conn.close();
					} catch (SQLException e) { }
				}
			}
		}
		
		//Allowed, create a new developer
		try {
			StringBuilder s = new StringBuilder(512);
			List<String> vals = new ArrayList<String>(10);
			
			// VALUES order must follow the table's columns: id, passwd, activ, admin, mod_date,
			// roles, then the six profile fields.
			s.append("INSERT INTO developer VALUES(?,?");
			vals.add(did);
			vals.add(dpwd);
			
			// Any value other than "true" for activ or admin stores FALSE.
			boolean b = prms.getParameter("activ").equals("true");
			s.append(',').append(b ? "TRUE" : "FALSE");
			b = prms.getParameter("admin").equals("true");
			s.append(',').append(b ? "TRUE" : "FALSE");
			s.append(",UNIX_MILLIS()");
			
			String role = prms.getParameter("roles");
			// b now holds the admin flag, so an admin gets NULL roles even when roles are given.
			if (role != null && !b) {
				if ( !testRolesInput(role) ) {
					throw new AIException("Illegal input", 412, null);
				} else {
					s.append(",?");
					vals.add(role);
				}
			} else {
				s.append(",NULL");
			}
			
			String[] flds = { "name", "corp", "title", "tel", "mail", "comment" };
			boolean[] encrypted = { true, false, false, true, true, false };
			String dat;
			
			for (int i = 0; i < flds.length; i++) {
				dat = prms.getParameter(flds[i]);
				
				if (dat == null || dat.isEmpty()) {
					s.append(",NULL"); //Skip field
					continue;
				}
				
				// The value is fitted to the field before encryption, so the stored ciphertext
				// comes from the shortened text.
				dat = HSQLDBManager.fitToCharField(dat);
				
				if ( encrypted[i] ) {
					dat = ServerManager.encryptData(dat, this.encryptor);
				}
				
				s.append(",?");
				vals.add(dat);
			}
			
			s.append(')');
			
			// The insert reuses the duplicate-check connection; the old statement is closed before
			// a new one is prepared.
			stmt.close();
			stmt = conn.prepareStatement( s.toString() );
			for (int i = 0; i < vals.size(); i++) {
				stmt.setString(i + 1, vals.get(i));
			}
			stmt.executeUpdate();
			Protocol.sendAIResponse(null, res);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { }
			}
		}
	}
	
	//Returns true if modification was made for ai_admin/ai_dev accounts
	private boolean doDevUpdate(HttpParameterDecoder prms, HttpServletRequest req, HttpServletResponse res)
	throws Exception {
		String did = prms.getParameter("id");
		
		if ( !HSQLDBManager.checkCharField(did) ) {
			throw new AIException("Illegal data", 412, null);
		}
		String dpwd = prms.getParameter("passwd");
		
		if ( dpwd != null && !HSQLDBManager.checkCharField(dpwd) ) {
			throw new AIException("Illegal input", 412, null);
		}
		
		// Default accounts are detected on the plain ID, before it is encrypted further down.
		boolean isDev = did.equals(CoreDBManager.devAccnt);
		boolean isAdmin = did.equals(CoreDBManager.adminAccnt);
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			StringBuilder s = new StringBuilder(256);
			List<String> vals = new ArrayList<String>(10);
			
			// mod_date is always set, so the SET list is never empty and every later item can
			// start with a comma.
			s.append("UPDATE developer SET mod_date=UNIX_MILLIS()");
			
			if (dpwd != null) {
				dpwd = ServerManager.encryptData(dpwd, this.encryptor);
				s.append(",dev_passwd=?");
				vals.add(dpwd);
			}
			
			String admOpt = prms.getParameter("activ");
			if (admOpt != null) {
				admOpt = admOpt.equals("true") ? "TRUE" : "FALSE";
				if ( !(isAdmin || isDev) ) {
					s.append(",activ=").append(admOpt);
				}
			}
			
			boolean isbyAdmin = false;
			
			admOpt = prms.getParameter("admin");
			if (admOpt != null) {
				isbyAdmin = admOpt.equals("true");
				admOpt = isbyAdmin ? "TRUE" : "FALSE";
				if ( !(isAdmin || isDev) ) {
					s.append(",admin=").append(admOpt);
				}
			}
			
			// The admin account always gets its roles cleared, and the dev account is never
			// treated as an admin, so its roles parameter still applies.
			if (isAdmin) { isbyAdmin = true; }
			if (isDev) { isbyAdmin = false; }
			
			if (isbyAdmin) {
				s.append(",roles=NULL");
			} else {
				String role = prms.getParameter("roles");
				if (role != null) {
					// An empty roles value clears the column; an absent one leaves it unchanged.
					if ( role.isEmpty() ) {
						s.append(",roles=NULL");
					} else {
						if ( !testRolesInput(role) ) {
							throw new AIException("Illegal input", 412, null);
						} else {
							s.append(",roles=?");
							vals.add(role);
						}
					}
				}
			}
			
			String[] flds = { "name", "corp", "title", "tel", "mail", "comment" };
			boolean[] encrypted = { true, false, false, true, true, false };
			String dat;
			
			// An absent parameter leaves its column unchanged, an empty one sets NULL, and any
			// other value is bound; for example, name="" adds ",name=NULL".
			for (int i = 0; i < flds.length; i++) {
				dat = prms.getParameter(flds[i]);
				if (dat == null) {
					continue;
				}
				
				s.append(',').append(flds[i]).append('=');
				
				if ( dat.isEmpty() ) {
					s.append("NULL");
					continue;
				}
				
				dat = HSQLDBManager.fitToCharField(dat);
				
				if ( encrypted[i] ) {
					dat = ServerManager.encryptData(dat, this.encryptor);
				}
				
				s.append('?');
				vals.add(dat);
			}
			
			did = ServerManager.encryptData(did, this.encryptor);
			s.append(" WHERE dev_id=?");
			vals.add(did);
			
			conn = this.coreDB.getConnection();
			stmt = conn.prepareStatement( s.toString() );
			for (int i = 0; i < vals.size(); i++) {
				stmt.setString(i + 1, vals.get(i));
			}
			// A count other than 1 means no row matched the ID. The header then reports "deleted",
			// but a success response is still sent.
			if ( stmt.executeUpdate() != 1 ) {
				res.setHeader("AIServer-CoreDBFail", "deleted");  //Fall through
			}
			Protocol.sendAIResponse(null, res);
			// Returns true for a default account even when no row matched.
			return isAdmin || isDev;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { }
			}
		}
	}
	
	private void doDevDelete(HttpParameterDecoder prms, HttpServletRequest req, HttpServletResponse res)
	throws Exception {
		String did = prms.getParameter("id");
		
		if ( !HSQLDBManager.checkCharField(did) ) {
			throw new AIException("Illegal data", 412, null);
		}
		// Default accounts are refused with code 413 before the database is touched.
		if (did.equals(CoreDBManager.adminAccnt) || did.equals(CoreDBManager.devAccnt)) {
			throw new AIException("Illegal action", 413, null);
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			did = ServerManager.encryptData(did, this.encryptor);
			String query = "DELETE FROM developer WHERE dev_id=?";
			
			conn = this.coreDB.getConnection();
			stmt = conn.prepareStatement(query);
			stmt.setString(1, did);
			// Deleting an ID that does not exist still sends a success response.
			stmt.executeUpdate();
			Protocol.sendAIResponse(null, res);
		}  finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) { }
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) { }
			}
		}
	}

	/**
	 * Accepts a comma-separated list only when every item parses as a base-10 integer of at least
	 * 1; for example, "2,5" passes, "0,3" fails, and an item that is not a number makes parseInt
	 * throw. Input that splits into no items is rejected.
	 */
	private boolean testRolesInput(String roles) {
		if ( roles.isEmpty() ) {
			return false;
		}
		
		String[] rarr = this.manager.commaSplit.split(roles, 0);
		
		if (rarr.length == 0) { return false; }
		
		for (String r : rarr) {
			if ( Integer.parseInt(r, 10) < 1) {
				return false;
			}
		}
		
		return true;
	}
}
