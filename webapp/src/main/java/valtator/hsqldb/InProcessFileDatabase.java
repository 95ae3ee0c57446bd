/*
 * Opens an HSQLDB file database through a connection pool, creating or upgrading it first when
 * needed. With a configuration, the constructor creates the database when it is absent. When the
 * spec version in the .adi file is older, it renames the directory to path + "-old", opens that
 * copy through a second instance with no configuration, builds a fresh database, and has
 * MigrationManager copy the data across; if that fails, it restores the old directory. Without a
 * configuration it only opens an existing database with the given password and seed. The .adi file
 * stores the spec version, plus the admin password and seed encrypted with a fixed key.
 */
package valtator.hsqldb;

import valtator.server.AIServer;
import valtator.server.admin.ServerManager;
import valtator.server.logging.AILogger;
import valtator.server.util.AIEncryptor;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import aireport.hsqldb.jdbc.JDBCPool;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

/*
 * In-process file DB impl.
 */
class InProcessFileDatabase implements SystemDataSource {

	private final AILogger logger;
	private final JDBCPool pool;
	private final AIEncryptor encryptor;
	private final String adminPass;

	/**
	 * A single fixed-seed encryptor protects the .adi values, separate from each database's own
	 * seed.
	 */
	private static final AIEncryptor passEncryptor = new AIEncryptor(8823763);
	private static final String JDBC_URL = "jdbc:hsqldb:file:";
	// ".adi" props
	private static final String SPEC_VER = "spec_ver";
	private static final String ADM_PASS = "db_name";
	private static final String DB_SEED = "db_path";

	InProcessFileDatabase(String path, String dbName, DBConfiguration config,
			String oldAdminPass, int oldSeed, int optPoolSize, AIServer server)
			throws Exception
	{
		// A null config means an old database is being reopened, so password and seed come from
		// the caller; otherwise the seed text must parse as an int.
		if(config == null) {
			adminPass = oldAdminPass;
			encryptor = new AIEncryptor(oldSeed);
		} else {
			adminPass = config.getAdminPass();
			encryptor = new AIEncryptor(Integer.parseInt(config.getSeed()));
		}
		logger = server.getAILogger("InProcessFileDatabase");

		// Create DB if needed
		boolean createMode = false;
		int oldVer = 1;
		InProcessFileDatabase oldIPFD = null;
		if(config != null) {
			// An existing database with an equal spec version is opened as it is; an older one
			// triggers migration; a newer one is rejected.
			if(dbExists(path, dbName)) {
				// Migration
				Properties prop = Utils.constructProperties(
						new String(IOUtils.readFile(new File(path, dbName + ".adi")), "UTF-8"));
				oldVer = (int)Float.parseFloat(prop.getProperty(SPEC_VER));
				if(oldVer < config.getSpecVer()) {
					// Need migration (upgrade)
					File path2 = new File(path);
					// Renaming the whole directory keeps the old files intact as a rollback copy,
					// and leaves createDB an absent path that it recreates.
					if(!path2.renameTo(new File(path + "-old"))) {
						throw new IllegalStateException("Failed to rename old DB");
					}
					// Load old spec DB
					int oSeed = 1;
					String tmp = prop.getProperty(DB_SEED);
					if(tmp != null) {
						oSeed = Integer.parseInt(ServerManager.decryptData(tmp, passEncryptor));
					}
					String oAdminPass;
					tmp = prop.getProperty(ADM_PASS);
					if(tmp == null) {
						// Pre-defined by old version value
						oAdminPass = "OLD_DB_ADMIN_PASSWORD";
					} else {
						oAdminPass = ServerManager.decryptData(tmp, passEncryptor);
					}
					// The temporary old instance gets a pool of 2, and with a null config it
					// connects with ifexists=true, so it cannot create an empty database by
					// accident.
					oldIPFD = new InProcessFileDatabase(path + "-old", dbName, null,
							oAdminPass, oSeed, 2, server);
					// New DB
					createMode = createDB(path, dbName, config);
				} else if(oldVer > config.getSpecVer()) {
					// Not supported
					throw new UnsupportedOperationException("Can't operate on newer DB");
				}
			} else {
				// Create Mode
				createMode = createDB(path, dbName, config);
			}
		}

		// Create Pool
		pool = new JDBCPool(optPoolSize);
		// Set attributes (except properties)
		pool.setURL(jdbcURL(path, dbName));
		pool.setUser("aiserver");
		pool.setPassword(adminPass);
		// Login timeout is 300 seconds; connection properties may be null when their section was
		// empty.
		pool.setLoginTimeout(300);
		// Set props
		if(config != null) {
			pool.setProperties(config.getConnProperties());
		} else {
			Properties prop = new Properties();
			prop.setProperty("ifexists", "true");
			pool.setProperties(prop);
		}

		// Test to exec
		getConnection().close();

		// Only a freshly created database is run through encrypt, because migration already writes
		// encrypted values itself.
		if(createMode && oldIPFD == null) {
			// New DB
			MigrationManager.encrypt(dbName, config.getSpecVer(), this);
		}

		if(oldIPFD != null) {
			// Migration
			String tmp = "; from version " + oldVer + " to " + config.getSpecVer();
			// alright drives the finally block: on success the -old directory is deleted; on
			// failure this instance is shut down and the new directory deleted, and only if that
			// deletion succeeds is the old directory renamed back, while the exception still
			// propagates.
			boolean alright = true;
			try {
				MigrationManager.migrate(dbName, oldVer, config.getSpecVer(), oldIPFD, this);
				logger.info("Constructor", 1, "DB migrated: " + dbName + tmp);
			} catch(Exception e) {
				alright = false;
				logger.info("Constructor", 2, "DB migration failed: " + dbName + tmp);
				// Rollback at finally block
				throw e;
			} finally {
				// The old instance is shut down first in both cases, so its files are released
				// before they are deleted or renamed.
				oldIPFD.shutdown();
				File oldFile = new File(path + "-old");
				if(alright) {
					// Clean up
					IOUtils.deleteDirectory(oldFile);
				} else {
					// Restore
					shutdown();
					File oldFile2 = new File(path);
					if(IOUtils.deleteDirectory(oldFile2)) {
						oldFile.renameTo(oldFile2);
					}
				}
			}
		}

		// Done
	}

	/* Utilities */

	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	/**
	 * A database counts as present only if the directory, the .properties file and the .script
	 * file all exist; a partial set counts as absent and is cleared by createDB.
	 */
	private boolean dbExists(String path, String dbName) throws Exception {
		File f = new File(path);
		if(!f.exists()) {
			return false;
		}
		f = new File(f, dbName + ".properties");
		if(!f.exists()) {
			return false;
		}
		f = new File(new File(path), dbName + ".script");
		if(!f.exists()) {
			return false;
		}
		return true;
	}

	private boolean createDB(String path, String dbName, DBConfiguration config)
			throws Exception
	{
		File f = new File(path);
		if(f.exists()) {
			// Remove old files
			File f2 = new File(f, dbName + ".lck");
			// A .lck file that cannot be deleted means the database is held open, so creation
			// stops; after that, every plain file in the directory is deleted, but subdirectories
			// are kept.
			if(f2.exists()) {
				if(!f2.delete()) {
					throw new IllegalStateException("Database is opened");
				}
			}
			for(File f3 : f.listFiles()) {
				if(f3.isFile()) {
					f3.delete();
				}
			}
		} else {
			if(!f.mkdirs()) {
				throw new IllegalStateException("Database dir failed");
			}
		}

		// Create it
		String url = jdbcURL(path, dbName);
		// Each db property is appended as ;key=value, e.g. path "/data", dbName "core" and key1=v
		// give jdbc:hsqldb:file:/data/core;key1=v on a system using / as separator; the pool URL
		// later omits them.
		Properties dbProps = config.getDBProperties();
		if(dbProps != null) {
			Enumeration<Object> e = dbProps.keys();
			while(e.hasMoreElements()) {
				String key = (String)e.nextElement();
				url += (';' + key + '=' + dbProps.getProperty(key));
			}
		}
		// This first connection creates the database with the admin password; the dedicated SQLs
		// run before the DDL.
		Connection conn = DriverManager.getConnection(url, "aiserver", adminPass);
		Statement stmt = conn.createStatement();
		try {
			// Exec dedicated SQLs
			String[] dediArray = config.getDedicatedSQLList();
			if(dediArray != null && dediArray.length > 0) {
				for(int i = 0; i < dediArray.length; i++) {
					stmt.executeUpdate(dediArray[i]);
				}
			}
			// Exec DDL
			String[] ddlArray = config.getDDLList();
			if(ddlArray != null && ddlArray.length > 0) {
				for(int i = 0; i < ddlArray.length; i++) {
					stmt.executeUpdate(ddlArray[i]);
				}
			}
		} finally {
			// Clean up, also when a statement failed, so the DB is not left open and locked
			stmt.execute("SHUTDOWN");
			stmt.close();
			conn.close();
		}

		// Save ".adi"
		String s = SPEC_VER + '=' + config.getSpecVer();
		s += '\n' + ADM_PASS + '=' + ServerManager.encryptData(config.getAdminPass(), passEncryptor);
		s += '\n' + DB_SEED + '=' + ServerManager.encryptData(config.getSeed(), passEncryptor);
		IOUtils.writeFile(new File(f, dbName + ".adi"), s.getBytes("UTF-8"), false);

		// Create done
		logger.info("createDB", 1, "DB created: " + dbName);
		return true;
	}

	private String jdbcURL(String path, String dbName) {
		return JDBC_URL + path + File.separatorChar + dbName;
	}

	/* Outer methods */

	synchronized void shutdown() {
		// A SHUTDOWN through a pooled connection closes the database files before the pool is
		// closed; failures are printed to stderr and never thrown, so the callers' finally blocks
		// carry on.
		try {
			String sql = "SHUTDOWN";
			Connection conn = getConnection();
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			stmt.close();
			conn.close();
			pool.close(0);
		} catch(Throwable t) {
			System.err.println(t.toString());
		}
	}

	/* Implementations */

	public AIEncryptor getEncryptor() {
		return encryptor;
	}

}
