package valtator.hsqldb;

/*
 * Migrate history DB
 */
class HistoryDBMigrator implements Migrator {

	HistoryDBMigrator() {}

	/**
	 * The history DB needs no data copy or encryption for any version.
	 */
	public void migrate(int fromVersion, int toVersion,
			SystemDataSource oldDS, SystemDataSource newDS) throws Exception
	{
		// Nothing to do
	}

	public void encrypt(int version, SystemDataSource newDS) throws Exception {
		// Nothing to do
	}

}
