/*
 * Moves the developer table of the core database between spec versions and encrypts its
 * identifying columns. migrate picks a handler by the exact (from, to) pair. For 1 to 101 it
 * empties the new table and copies every old row into it; for 101 to 102 it only opens and closes
 * both connections. encrypt runs on a newly created database: for version 101 it rewrites each
 * row's id, password and name in encrypted form, and for version 1 it does nothing. Both row
 * writers bind values through setString, which encrypts only flagged columns with the new data
 * source's encryptor.
 */
package valtator.hsqldb;

import valtator.server.admin.ServerManager;
import valtator.server.util.AIEncryptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

/*
 * Migrate core DB
 */
class CoreDBMigrator implements Migrator {

	CoreDBMigrator() {}

	public void migrate(int fromVersion, int toVersion,
			SystemDataSource oldDS, SystemDataSource newDS) throws Exception
	{
		// Only the pairs 1 to 101 and 101 to 102 do anything; a jump such as 1 to 102 falls
		// through and copies no data.
		if(fromVersion == 1) {
			if(toVersion == 101) {
				handleFrom1To101(oldDS, newDS);
			}
		} else if(fromVersion == 101) {
			if(toVersion == 102) {
				handleFrom101To102(oldDS, newDS);
			}
		}
	}

	public void encrypt(int version, SystemDataSource newDS) throws Exception {
		// Version 1 keeps plain values; any version other than 1 or 101 is also left as it is.
		if(version == 1) {
			return;
		} else if(version == 101) {
			encrypt101(newDS);
		}
	}

	private void handleFrom1To101(SystemDataSource oldDS, SystemDataSource newDS)
			throws Exception
	{
		Connection oldConn = oldDS.getConnection();
		Connection newConn = newDS.getConnection();
		try {
			// TRUNCATE TABLE
			String sql = "TRUNCATE TABLE developer";
			// Emptying the new table first means it ends up holding exactly the old rows, and any
			// rows the new DDL inserted are dropped.
			Statement stmt_t = newConn.createStatement();
			stmt_t.executeUpdate(sql);
			stmt_t.close();
			// SELECT
			List<Developer1> list = new LinkedList<Developer1>();
			// All old rows are read into memory before any insert, by position 1 to 12, so the old
			// table's column order must match these indexes.
			Statement stmt = oldConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM developer");
			while(rs.next()) {
				Developer1 dev = new Developer1();
				dev.id = rs.getString(1);
				dev.passwd = rs.getString(2);
				dev.activ = rs.getBoolean(3);
				dev.admin = rs.getBoolean(4);
				dev.modDate = rs.getLong(5);
				dev.roles = rs.getString(6);
				dev.name = rs.getString(7);
				dev.corp = rs.getString(8);
				dev.title = rs.getString(9);
				dev.tel = rs.getString(10);
				dev.mail = rs.getString(11);
				dev.comment = rs.getString(12);
				list.add(dev);
			}
			rs.close();
			stmt.close();

			// INSERT
			AIEncryptor encryptor = newDS.getEncryptor();
			// The insert relies on the new table having exactly twelve columns in the same order;
			// id, passwd, name, tel and mail are encrypted, while roles, corp, title and comment
			// are copied unchanged.
			PreparedStatement stmt_s = newConn.prepareStatement(
					"INSERT INTO developer VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
			for(Developer1 item : list) {
				setString(1, item.id, true, encryptor, stmt_s);
				setString(2, item.passwd, true, encryptor, stmt_s);
				stmt_s.setBoolean(3, item.activ);
				stmt_s.setBoolean(4, item.admin);
				stmt_s.setLong(5, item.modDate);
				setString(6, item.roles, false, encryptor, stmt_s);
				setString(7, item.name, true, encryptor, stmt_s);
				setString(8, item.corp, false, encryptor, stmt_s);
				setString(9, item.title, false, encryptor, stmt_s);
				setString(10, item.tel, true, encryptor, stmt_s);
				setString(11, item.mail, true, encryptor, stmt_s);
				setString(12, item.comment, false, encryptor, stmt_s);
				stmt_s.executeUpdate();
			}
			stmt_s.close();
		} finally {
			// Both connections are closed even on failure, and close errors are swallowed so they
			// cannot replace the original exception.
			try {
				oldConn.close();
			} catch(SQLException e) {}
			try {
				newConn.close();
			} catch(SQLException e2) {}
		}
	}

	private void encrypt101(SystemDataSource newDS) throws Exception {
		Connection newConn = newDS.getConnection();
		try {
			// SELECT
			List<Developer1> list = new LinkedList<Developer1>();
			// Only id, password and name are filled here, since they are the only columns the
			// update rewrites.
			Statement stmt = newConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM developer");
			while(rs.next()) {
				Developer1 dev = new Developer1();
				dev.id = rs.getString(1);
				dev.passwd = rs.getString(2);
				dev.name = rs.getString(7);
				list.add(dev);
			}
			rs.close();
			stmt.close();

			// UPDATE
			AIEncryptor encryptor = newDS.getEncryptor();
			// The WHERE clause matches the stored plain id (index 4, not encrypted) while index 1
			// replaces it with the encrypted form, so rows must still hold plain values when this
			// runs.
			PreparedStatement stmt_s = newConn.prepareStatement(
					"UPDATE developer SET dev_id = ?, dev_passwd = ?, name = ? "
					+ "WHERE dev_id = ?");
			for(Developer1 item : list) {
				setString(1, item.id, true, encryptor, stmt_s);
				setString(2, item.passwd, true, encryptor, stmt_s);
				setString(3, item.name, true, encryptor, stmt_s);
				setString(4, item.id, false, encryptor, stmt_s);
				stmt_s.executeUpdate();
			}
			stmt_s.close();
		} finally {
			try {
				newConn.close();
			} catch(SQLException e2) {}
		}
	}

	private void handleFrom101To102(SystemDataSource oldDS, SystemDataSource newDS)
			throws Exception
	{
		Connection oldConn = oldDS.getConnection();
		Connection newConn = newDS.getConnection();
		oldConn.close();
		newConn.close();
	}

	/**
	 * Null becomes SQL NULL of type VARCHAR and is never encrypted; a non-null value with isID set
	 * goes through ServerManager.encryptData before it is bound.
	 */
	private void setString(int index, String value, boolean isID,
			AIEncryptor encryptor, PreparedStatement ps) throws Exception
	{
		if(value == null) {
			ps.setNull(index, Types.VARCHAR);
		} else {
			if(isID) {
				value = ServerManager.encryptData(value, encryptor);
			}
			ps.setString(index, value);
		}
	}

	// Below class is for handleFrom1To101() and encrypt101().

	private static class Developer1 {
		/**
		 * Holds one developer row with its fields in table column order, 1 through 12.
		 */
		private String id;
		private String passwd;
		private boolean activ;
		private boolean admin;
		private long modDate;
		private String roles;
		private String name;
		private String corp;
		private String title;
		private String tel;
		private String mail;
		private String comment;
	}

}
