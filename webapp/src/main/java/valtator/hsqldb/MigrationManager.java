/*
 * Sends migration and encryption calls to a migrator chosen by database name, "core" or "history",
 * from a map built once at class load.
 */
package valtator.hsqldb;

import java.util.HashMap;
import java.util.Map;

/*
 * Database migration manager
 */
class MigrationManager {

	private static final Map<String, Migrator> migratorMap;

	static {
		migratorMap = new HashMap<String, Migrator>(2, 1.0f);
		migratorMap.put("core", new CoreDBMigrator());
		migratorMap.put("history", new HistoryDBMigrator());
	}

	/**
	 * Migration
	 */
	static void migrate(String dbName, int oldVer, int newVer,
			SystemDataSource oldDS, SystemDataSource newDS) throws Exception
	{
		// An unknown dbName gets null from the map and fails with NullPointerException.
		migratorMap.get(dbName).migrate(oldVer, newVer, oldDS, newDS);
	}

	/**
	 * Encryption
	 */
	static void encrypt(String dbName, int newVer, SystemDataSource newDS) throws Exception {
		migratorMap.get(dbName).encrypt(newVer, newDS);
	}

}
