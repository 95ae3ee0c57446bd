/*
 * Checks in the constructor that the relocated CSSBox parser class loads, throwing
 * ClassNotFoundException if it doesn't. It then builds a message naming that class, adding the
 * version from the jar's Maven pom.properties when that file can be read.
 */
package valtator.report.impl.html;

import valtator.server.admin.ServerConfig;

import java.io.InputStream;
import java.util.Properties;

/**
 * Tells which HTML parser the server found: the relocated CSSBox, with the version its jar names.
 */
public class HtmlParserEnvironment {
	private static final String parserClass = "aireport.org.fit.cssbox.io.DOMSource";
	public final String message;

	public HtmlParserEnvironment(ServerConfig config) throws ClassNotFoundException {
		Class<?> c = Class.forName(parserClass);
		String version = null;
		// A missing or unreadable properties file only drops the version from the message and
		// never fails the constructor.
		try (InputStream in = c.getClassLoader()
				.getResourceAsStream("META-INF/maven/net.sf.cssbox/cssbox/pom.properties")) {
			if (in != null) {
				Properties p = new Properties();
				p.load(in);
				version = p.getProperty("version");
			}
		} catch (Exception e) {
		}
		message = "HTML parser: CSSBox(" + parserClass + ")" + (version == null ? "" : " version " + version);
	}
}
