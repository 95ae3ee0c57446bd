/*
 * Loads server settings once from an XML or a properties file. Any later edits go into a separate
 * saved copy that is written back to the same file. getProperty always returns the values loaded
 * at startup. Edited values can be read only through getSavedProperty once updateSavedProperties
 * has run.
 */
package valtator.server.admin;

import valtator.server.util.IOUtils;

import java.util.Map;
import java.util.Properties;

public class ServerConfig {

	private final java.util.Properties conf;
	private volatile java.util.Properties savedConf;
	private final java.io.File confXml;
	private final boolean xmlConfig;
	private final String enc = "UTF-8";
	
	public ServerConfig(java.io.File baseDir, javax.servlet.ServletContext context) {
		// Every value except exactly "false", including a missing parameter, selects the XML file.
		xmlConfig = !("false".equals(context.getInitParameter("aireport.useXmlConfig")));
		String confName = xmlConfig ? "AIReport_config.xml" : "AIReport_config.props";
		
		String absolutePath = null;
		if (baseDir != null) {
			absolutePath = new java.io.File(baseDir, confName).getAbsolutePath();
		}
		java.io.InputStream input;
		if (absolutePath == null) {
			input = IOUtils.findResourceStream("/WEB-INF/", confName, context, true);
			String loadedBy;
			if (input == null) {
				input = context.getResourceAsStream('/' + confName);
				if (input == null)
					throw new IllegalStateException("Config file:<" + confName + "> not found");
				loadedBy = '/' + confName;
			}
			else {
				// findResourceStream is expected to leave the found path in this attribute. The
				// attribute is removed right after it is read.
				loadedBy = (String) context.getAttribute("valtator.filePath");
				context.removeAttribute("valtator.filePath");
			}
			absolutePath = context.getRealPath(loadedBy);
		}
		else {
			try {
				input = new java.io.FileInputStream(absolutePath);
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Can't read <" + confName + '>');
			}
		}
		
		java.io.File xmlFile = null;
		if (absolutePath != null) {
			xmlFile = new java.io.File(absolutePath);
			// A file that cannot be written is not kept, which leaves confXml null and makes
			// updateSavedProperties throw.
			if (!xmlFile.canWrite()) xmlFile = null;
		}
		confXml = xmlFile;
		conf = new java.util.Properties();
		try {
			if (xmlConfig)
				conf.loadFromXML(input);
			else
				conf.load(new java.io.InputStreamReader(input, enc));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Illegal <" + confName + ">; " + e.toString());
		}
		finally {
			try {
				input.close();
			}
			catch (java.io.IOException e) {
			}
		}
	}
	
	public String getProperty(String key) {
		return conf.getProperty(key);
	}
	
	public boolean hasSavedConfig() {
		return (savedConf != null);
	}
	
	/**
	 * savedConf stays null until the first update, so callers need hasSavedConfig to be true
	 * before calling this.
	 */
	public String getSavedProperty(String key) {
		return savedConf.getProperty(key);
	}
	
	java.util.Set<String> getConfigKeys(boolean load) {
		if (load)
			return conf.stringPropertyNames();
		else
			return savedConf.stringPropertyNames();
	}
	
	String getConfigFilePath() {
		return confXml == null ? null : confXml.getPath();
	}
	
	/**
	 * Deletes the old ".backup" file, renames the current file to that name, and then writes a new
	 * file. The first update starts from a copy of the loaded settings. Values are trimmed, and a
	 * blank value removes its key.
	 */
	synchronized void updateSavedProperties(Map<String, String> newConfigs) throws java.io.IOException {
		if (confXml == null) {
			throw new UnsupportedOperationException("Unable to write into file");
		}
		
		//Backup old config file, and write
		java.io.File backXml = new java.io.File(confXml.getParent(), confXml.getName() + ".backup");
		if (backXml.exists()) backXml.delete();
		confXml.renameTo(backXml);
		java.io.FileOutputStream output = new java.io.FileOutputStream(confXml);
		if (savedConf == null) {
			savedConf = new Properties();
			savedConf.putAll(conf);
		}
		for (Map.Entry<String, String> entry : newConfigs.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue().trim();
			if (val.isEmpty()) {
				savedConf.remove(key);
			}
			else {
				savedConf.setProperty(key, val);
			}
		}
		try {
			if (xmlConfig)
				savedConf.storeToXML(output, null, enc);
			else
				savedConf.store(new java.io.OutputStreamWriter(output, enc), null);
		}
		finally {
			output.close();
		}
	}

}
