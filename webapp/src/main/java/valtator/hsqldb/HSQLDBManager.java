package valtator.hsqldb;

import valtator.server.AIServer;
import valtator.server.util.EncryptedStream;
import valtator.server.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/*
 * System Database management.
 * This class is public. All callers to almost methods are verified by
 * checking the class name of the caller object.
 */
public final class HSQLDBManager {

	// id, ds/db
	private final Map<String, SystemDataSource> dbMap;
	private boolean stopped;

	/**
	 * Constructor
	 */
	public HSQLDBManager(Object caller) throws Exception {
		// Only objects whose class name starts with valtator.server. may construct this; other
		// callers get an exception.
		if(!caller.getClass().getName().startsWith("valtator.server.")) {
			throw new Exception();
		}

		try {
			// Failure to set the property is ignored.
			System.setProperty("hsqldb.reconfig_logging", "false");
		} catch(Exception e) {}

		// Register this driver
		Class.forName("aireport.hsqldb.jdbc.JDBCDriver");
		// Create DataSource map
		dbMap = new HashMap<String, SystemDataSource>(4, 1.0f);
		// Done
	}

	/**
	 * Get DataSource object.
	 */
	public synchronized SystemDataSource getDataSource(String path, String dbName,
			URL dbURL, int poolSize, Object caller, AIServer server) throws Exception
	{
		if(!caller.getClass().getName().startsWith("valtator.server.")) {
			return null;
		}

		// Get DataSource
		SystemDataSource ds;
		// Cache key is path followed directly by dbName, or dbName alone when path is null.
		String dstr = (path == null) ? dbName : path + dbName;
		// A cached source is returned without reading the configuration again.
		if((ds = dbMap.get(dstr)) != null) {
			return ds;
		}

		// Open URL
		String contents = decodeContents(dbURL.openConnection().getInputStream());

		// Create configuration
		DBConfiguration config = new DBConfiguration(contents);

		// Create DataSource
		if(path != null) {
			// InProcessFileDatabase version
			ds = new InProcessFileDatabase(path, dbName, config, null, -1, poolSize, server);
		}
		// When path is null no source is created, so null is returned and nothing is cached.
		if(ds != null) {
			// Success - register
			dbMap.put(dstr, ds);
		}
		return ds;
	}

	public synchronized void stop(Object caller) {
		if(!caller.getClass().getName().startsWith("valtator.server.")) {
			return;
		}
		// Calls after the first do nothing.
		if(stopped) {
			return;
		}
		for(SystemDataSource sd : dbMap.values()) {
			if(sd instanceof InProcessFileDatabase) {
				InProcessFileDatabase ipfd = (InProcessFileDatabase)sd;
				ipfd.shutdown();
			}
		}
		stopped = true;
	}

	/**
	 * Reads the whole stream, decrypts it, then decodes the result as UTF-8.
	 */
	private String decodeContents(InputStream is) throws IOException {
		byte[] b = IOUtils.readStreamAll(is, -1);
		b = EncryptedStream.decryptConfigStream(b);
		return new String(b, "UTF-8");
	}

	// Checking chars

	private static final char[] repChars = {'<', '>', '&', '"', '\''};

	/**
	 * Return new s which is suitable for CHAR/VARCHAR field.
	 */
	public static String fitToCharField(String s) {
		// Each of < > & " ' becomes a space; "a<b" becomes "a b".
		String s2 = s;
		for(char c : repChars) {
			if(s2.indexOf(c, 0) != -1) {
				// Replace
				s2 = s2.replace(c, ' ');
			}
		}
		return s2;
	}

	/**
	 * Return status with checking s.
	 */
	public static boolean checkCharField(String s) {
		// True only if s holds none of the characters that fitToCharField replaces.
		for(char c : repChars) {
			if(s.indexOf(c, 0) != -1) {
				return false;
			}
		}
		return true;
	}

}
