/*
 * Parses tag-delimited configuration text into database settings. parse reads the sections in a
 * fixed order: properties, conn-properties, db-properties, db-properties-sql, then ddl. The order
 * matters because getItemValue searches forward from the shared cursor pt and never rewinds.
 * Optional sections that are missing or empty are kept as null. A missing spec_ver makes the whole
 * parse fail with IOException.
 */
package valtator.hsqldb;

import valtator.server.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/*
 * Restrict access of DB Configuration file
 */
class DBConfiguration {

	private String adminPass;
	private int specVer;
	private String dbSeed;
	private Properties connProperties;
	private Properties dbProperties;
	private String[] dediSqls;
	private String[] ddlSqls;

	/**
	 * Read position shared by getItemValue calls; each item that is found moves it past its
	 * closing tag.
	 */
	private int pt = 0;

	/* Construction */
	DBConfiguration(String contents) throws IOException {
		parse(contents);
	}
	private void parse(String s) throws IOException {
		try {
			/*
			 * Note: the parsing order must be constant.
			 */
			// Load Properties
			Properties prop = Utils.constructProperties(getItemValue(s, "properties"));
			adminPass = prop.getProperty("ai.systemdb.hsqldb.admin_pass");
			// spec_ver may be written as a decimal and the fraction is dropped, e.g. "101.0" gives
			// 101 and "1.9" gives 1.
			specVer = (int)Float.parseFloat(prop.getProperty("ai.systemdb.hsqldb.db.spec_ver"));
			dbSeed = prop.getProperty("ai.systemdb.hsqldb.db.seed");
			if(dbSeed == null) {
				dbSeed = "1";
			}
			// Load Connection properties
			String tmpStr = getItemValue(s, "conn-properties");
			if(tmpStr != null) {
				connProperties = Utils.constructProperties(tmpStr);
				if(connProperties.isEmpty()) {
					connProperties = null;
				}
			}
			// Load Database properties
			tmpStr = getItemValue(s, "db-properties");
			if(tmpStr != null) {
				dbProperties = Utils.constructProperties(tmpStr);
				if(dbProperties.isEmpty()) {
					dbProperties = null;
				}
			}
			// Load Dedicated SQLs
			tmpStr = getItemValue(s, "db-properties-sql");
			if(tmpStr != null) {
				ArrayList<String> w = Utils.constructLineList(tmpStr);
				if(w.size() != 0) {
					dediSqls = w.toArray(new String[0]);
				}
			}
			// Load Bootstrap SQLs
			tmpStr = getItemValue(s, "ddl");
			if(tmpStr != null) {
				// The ddl body is scanned from its own start, so pt is reset to 0 for the inner
				// sql items and restored afterward.
				int ttmp = pt;
				pt = 0;
				ArrayList<String> w = new ArrayList<String>();
				while(true) {
					String s2 = getItemValue(tmpStr, "sql");
					if(s2 == null) {
						break;
					}
					// A literal backslash-n inside an sql item becomes a real newline before the
					// statement is stored.
					if(s2.indexOf("\\n", 0) != -1) {
						s2 = s2.replace("\\n", "\n");
					}
					w.add(s2);
				}
				if(w.size() != 0) {
					ddlSqls = w.toArray(new String[0]);
				}
				pt = ttmp;
			}
		} catch(Exception e) {
			// Any failure, including a missing spec_ver or an unparsable number, is rethrown as
			// IOException carrying only the cause's message.
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Returns the trimmed text between <id> and </id> at or after pt, or null if either tag is
	 * missing (pt is then unchanged); e.g. with s = "<a> x </a>" and pt 0 it returns "x" and sets
	 * pt to 10.
	 */
	private String getItemValue(String s, String id) {
		String s2 = "<" + id + ">";
		String s3 = "</" + id + ">";
		int p = s.indexOf(s2, pt);
		if(p == -1) {
			return null;
		}
		p = p + s2.length();
		int p2 = s.indexOf(s3, p);
		if(p2 == -1) {
			return null;
		}
		pt = p2 + s3.length();
		return s.substring(p, p2).trim();
	}

	/* Get elements */
	String getAdminPass() {
		return adminPass;
	}
	int getSpecVer() {
		return specVer;
	}
	String getSeed() {
		return dbSeed;
	}
	Properties getConnProperties() {
		return connProperties;
	}
	Properties getDBProperties() {
		return dbProperties;
	}
	String[] getDedicatedSQLList() {
		return dediSqls;
	}
	String[] getDDLList() {
		return ddlSqls;
	}

}
