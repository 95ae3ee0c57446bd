package valtator.data;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A report's DBMS data source. The designer sends each one as Java source:
 * aiuser.DriverDataSource_&lt;id&gt; (extends DriverDataSource) or aiuser.WASDataSource_&lt;id&gt;
 * (implements this interface itself, e.g. by a JNDI lookup).
 */
public interface DBMSDataSource {
	Connection getConnection(ServletContext context, HttpServletRequest request) throws Exception;
}
