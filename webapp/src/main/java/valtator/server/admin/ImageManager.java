/*
 * Hands image downloads and source lookups to the server's ResourceManager, adding little logic of
 * its own. The acquireInServer setting is read from the server config once and passed only to web
 * URL building. downloadImage decrypts the URL-safe image id before streaming.
 */
package valtator.server.admin;

import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;
import valtator.server.util.AIEncryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImageManager {
	private final ResourceManager resourceManager;
	private final boolean acquireInServer;

	public ImageManager(AIServer server) {
		this.resourceManager = server.resourceManager;
		// Only the exact string "true" turns this on; a missing key or any other value turns it
		// off.
		if ("true".equals(server.serverConfig.getProperty("acquireInServer"))) {
			this.acquireInServer = true;
		} else {
			this.acquireInServer = false;
		}
	}

	public void downloadImage(String imageID, HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The id arrives encrypted in URL-safe form and must be decrypted into the resource id
		// before lookup.
		String rsID = AIEncryptor.decryptURLSafe(imageID);
		resourceManager.streamResourceData(rsID, true, null, req, res);
	}

	public void handleTask(String task, String job, HttpParameterDecoder paramDecoder, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only "download" does any work; every other task is ignored.
		if ("download".equals(task)) {
			resourceManager.handleDownload(job, true, paramDecoder, request, response);
		} else if ("upload".equals(task)) {// not used

		}
	}

	public String getWebSourceURL(String url, Properties params, HttpServletRequest request) throws UnsupportedEncodingException {
		// WEB
		return resourceManager.getWebSourceURL(url, params, acquireInServer, request);
	}

	public byte[] getWebSourceData(String url, Properties params, HttpServletRequest request) throws Exception {
		return resourceManager.getWebSourceData(url, params, request);
	}

	public String getFileSourceURL(String path, HttpServletRequest request) {
		return resourceManager.getFileSourceURL(path, request);
	}

	public byte[] getFileSourceData(String path) throws IOException {
		return resourceManager.getFileSourceData(path, true);
	}

}
