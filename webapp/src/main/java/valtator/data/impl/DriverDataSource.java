package valtator.data.impl;

import valtator.data.DBMSDataSource;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A data source on a JDBC driver. The subclass declares the static String fields driverClass,
 * jdbcURL, user and passwd (host, port and db are only shown in the data-source list).
 */
public abstract class DriverDataSource implements DBMSDataSource {

	public Connection getConnection(ServletContext context, HttpServletRequest request) throws Exception {
		Class.forName(field("driverClass"), true, getClass().getClassLoader());
		return DriverManager.getConnection(field("jdbcURL"), field("user"), field("passwd"));
	}

	private String field(String name) throws Exception {
		Field f = getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(null);
	}
}
