/*
 * Contract for moving data between spec versions and encrypting newly created databases.
 */
package valtator.hsqldb;

/*
 * System Database migrator
 */
interface Migrator {

	void migrate(int fromVersion, int toVersion,
			SystemDataSource oldDS, SystemDataSource newDS) throws Exception;

	void encrypt(int version, SystemDataSource newDS) throws Exception;

}
