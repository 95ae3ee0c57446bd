package valtator.hsqldb;

import valtator.server.util.AIEncryptor;

import java.sql.Connection;
import java.sql.SQLException;

/*
 * Interface of System Database access.
 */
public interface SystemDataSource {

	/**
	 * Get a connection to the DB.
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * Encryptor for values stored in this DB, such as developer IDs.
	 */
	public AIEncryptor getEncryptor();

}
