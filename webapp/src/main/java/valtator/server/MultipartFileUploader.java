/*
 * Splits a multipart servlet request into uploaded file parts and decoded text parameters, then
 * lets callers copy a chosen file part to disk. The constructor parses every part once. A part
 * whose Content-Disposition carries filename= and has content is kept in fileMap, and its client
 * file name goes into fileNameMap under the same field name. Empty file parts and all parameter
 * parts are deleted once handled. moveFile removes the part from fileMap, so each file field can
 * be moved only once.
 */
package valtator.server;

import valtator.server.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * For parsing and handling multipart form data request.
 */
class MultipartFileUploader {
	private final Map<String, Part> fileMap;
	private final Map<String, String> fileNameMap;
	private final Map<String, String> paramMap;
	
	MultipartFileUploader(HttpServletRequest req) throws Exception {
		Collection<Part> pl = req.getParts();
		int esize = 8;
		float lf = 1.0F;
		
		this.fileMap = new HashMap<String, Part>(esize, lf);
		this.fileNameMap = new HashMap<String, String>(esize, lf);
		this.paramMap = new HashMap<String, String>();
		
		parse(pl);
	}
	
	private void parse(Collection<Part> pl) throws Exception {
		String cd; //Content Disposition
		String pname;
		
		for (Part p : pl) {
			pname = p.getName();
			cd = p.getHeader("Content-Disposition");
			
			if (cd.contains("filename=")) {
				//File
				if (p.getSize() < 1L) {
					//Deleted or empty
					p.delete();
					continue;
				} else {
					this.fileMap.put(pname, p);
					this.fileNameMap.put(pname, extractFileName(cd));
				}
			} else {
				//Parameter
				byte[] ba = IOUtils.readStreamAll(p.getInputStream(), 1024);
				
				// Parameter bytes are read as UTF-8 text and then URL-decoded, so a '+' or a %XX
				// sequence in the value is turned back into the character it encodes.
				paramMap.put(pname, URLDecoder.decode(
				new String(ba, Protocol.charEnc), Protocol.charEnc) );
				
				p.delete();
			}
		}
	}
	
	private String extractFileName(String s) {
		String[] arr = s.split(";");
		
		for (String e : arr) {
			if (e.trim().startsWith("filename=")) {
				// For the segment ` filename="report.pdf"` this takes `"report.pdf"` after the
				// '=', trims it and strips the quotes, giving report.pdf; a `name=` segment does
				// not match because it does not start with filename=.
				return e.substring(e.indexOf('=') + 1).trim().replace("\"", "");
			}
		}
		
		return null;
	}
	
	boolean fileUploaded(String pname) {
		return this.fileMap.containsKey(pname);
	}
	
	void moveFile(String fileFld, File dst) throws IOException {
		if (dst.exists()) { dst.delete(); }
		
		// Removing the entry makes fileUploaded return false for this field afterwards.
		Part p = this.fileMap.remove(fileFld);
		
		IOUtils.copyFully(p.getInputStream(), new FileOutputStream(dst), true);
		
		p.delete();
	}
	
	String getOriginFileName(String fileFld) {
		return this.fileNameMap.get(fileFld);
	}
	
	Map<String, String> getParamMap() { return this.paramMap; }
}
