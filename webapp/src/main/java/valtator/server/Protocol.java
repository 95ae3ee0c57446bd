package valtator.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Class encapsulating communication protocol between server and client.<br>
 * Class utitlities are mostly for building HTTP response.
 */
public class Protocol {
	/**
	 * Successful server response code (200)
	 */
	public static final int RES_SUCCESS = HttpServletResponse.SC_OK;
	public static final String charEnc = "UTF-8";
	public static final String CONTENT_TYPE_TXT = "text/plain; charset=" + charEnc;
	public static final String CONTENT_TYPE_XML = "text/xml; charset=" + charEnc;
	
	private Protocol() { }
	
	/**
	 * Send success response
	 * @param result response body or null
	 * @param res servlet response
	 */
	public static void sendAIResponse(String result, HttpServletResponse res) {
		setResultHeader(RES_SUCCESS, null, res);
		res.setContentType(CONTENT_TYPE_TXT);
		
		try {
			OutputStream out = res.getOutputStream();
			
			if (result != null) {
				out.write(result.getBytes(charEnc));
			}
			
			out.flush();
			out.close();
		} catch (IOException e) {
			AIServer.serverLogger().error("Protocol.sendAIResponse", -1, e.getMessage(), e);
		}
	}
	
	/**
	 * Send error response, which has error message in HTTP response header
	 * @param e AIException for error message
	 * @param result response body or null
	 * @param res servlet response
	 */
	public static void sendAIErrorResponse(AIException e, String result, HttpServletResponse res) {
		setResultHeader(e.errCode, e.getMessage(), res);
		res.setContentType(CONTENT_TYPE_TXT);
		
		try {
			OutputStream out = res.getOutputStream();
			
			if (result != null) {
				out.write("[AI-DEBUG]\r\n".getBytes(charEnc));
				out.write(result.getBytes(charEnc));
			}
			
			out.flush();
			out.close();
		} catch (IOException ex) {
			AIServer.serverLogger().error("Protocol.sendAIErrorResponse", -1, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Stream a file to client as HTTP response
	 * @param f file to stream
	 * @param asAtch whether serve as attachment
	 * @param fname name of the file to tell to browser. It needs to be encoded if contains non-ASCII characters.
	 * @param typ content type
	 * @param res servlet response
	 * @param useGZip GZip output stream will be used when set to true
	 * @param toDel delete the file if set true
	 * @param skipln if positive, only this many trailing bytes of the file are sent
	 */
	public static void sendAIFileResponse(
	File f, boolean asAtch, String fname, String typ, HttpServletResponse res,
	boolean useGZip, boolean toDel, int skipln) {
		if ( !f.exists() ) {
			sendAIErrorResponse( new AIException("File not found; " + f.getPath(), 404, null), null, res );
			return;
		}
		
		setResultHeader(RES_SUCCESS, null, res);
		res.setContentType(typ);
		
		if (asAtch) {
			if (fname == null) { fname = f.getName(); }
			res.setHeader("Content-Disposition", "attachment; filename=" + fname);
		}
		
		InputStream in = null;
		
		try {
			int BSIZE = 4096;
			FileInputStream fstrm = new FileInputStream(f);
			if (skipln > 0) { skipBody(fstrm, f.length(), skipln); }
			in = new BufferedInputStream(fstrm, BSIZE << 1);
			OutputStream out;
			
			res.setBufferSize(BSIZE);
			
			if (useGZip) {
				res.addHeader("Content-Encoding", "gzip");
				out = new GZIPOutputStream(res.getOutputStream(), BSIZE);
			} else {
				out = res.getOutputStream();
			}
			
			byte[] b = new byte[BSIZE];
			int n = 0;
			
			while ( (n = in.read(b, 0, b.length)) != -1) {
				out.write(b, 0, n);
			}
			
			out.close(); // This closes res.getOutputStream() as well
			in.close();
			
			try {
				if (toDel) { f.delete(); }
			} catch (SecurityException e) { }
		} catch (IOException e) {
			if (in != null) { try { in.close(); } catch (IOException e1) { } }
			AIServer.serverLogger().error("Protocol.sendAIFileResponse", -1, e.getMessage(), e);
		}
	}
	
	private static void skipBody(FileInputStream strm, long flen, int hlen) throws IOException {
		long total = flen - hlen,
		n = 0L,
		remn;
		
		if (total < 512) { return; }
		
		remn = total;
		
		do {
			try {
				n += strm.skip(remn);
			} catch (IOException e) {
				if (strm != null) { try { strm.close(); } catch (IOException e1) { } }
				throw e;
			}
		} while ( (remn = total - n) > 0 );
	}
	
	public static void initTextResponse(boolean isXML, HttpServletResponse res) {
		setResultHeader(RES_SUCCESS, null, res);
		
		if (isXML) {
			res.setContentType(CONTENT_TYPE_XML);
		} else {
			res.setContentType(CONTENT_TYPE_TXT);
		}
	}
	
	/**
	 * Set response header with GZip output stream
	 * @param typ content type
	 * @param res servlet response
	 * @return GZip output stream
	 */
	public static OutputStream initResponse(String typ, HttpServletResponse res) throws IOException {
		setResultHeader(RES_SUCCESS, null, res);
		res.setContentType(typ);
		
		int BSIZE = 16384;
		
		res.setBufferSize(BSIZE);
		res.addHeader("Content-Encoding", "gzip");
		
		return new GZIPOutputStream(res.getOutputStream(), BSIZE);
	}
	
	private static void setResultHeader(int stat, String msg, HttpServletResponse res) {
		String hstr = String.valueOf(stat);
		
		if (msg != null) {
			try {
				msg = URLEncoder.encode(msg, Protocol.charEnc);
			} catch (UnsupportedEncodingException e) { }
			
			hstr += "; " + msg;
		}
		
		res.setHeader("AIServer-Result", hstr);
	}
	
	public static void setResultMetadata(Map<String, String> md, HttpServletResponse res) {
		StringBuilder sb = new StringBuilder(32);
		boolean next = false;
		
		for (Map.Entry<String, String> e : md.entrySet()) {
			if (next) { sb.append('&'); }
			sb.append( e.getKey() ).append('=');
			try {
				sb.append( URLEncoder.encode( e.getValue(), Protocol.charEnc ) );
			} catch (UnsupportedEncodingException e1) { }
			next = true;
		}
		
		res.setHeader("AIServer-Metadata", sb.toString());
	}
	
	/**
	 * Set response header
	 * @param key header key
	 * @param value header content
	 * @param res servlet response
	 */
	public static void setHeader(String key, String value, HttpServletResponse res) {
		try {
			if (value != null) { value = URLEncoder.encode(value, charEnc); }
		} catch (UnsupportedEncodingException e) { }
		
		res.setHeader(key, value);
	}
	
	/**
	 * Creates and sends response with plain error message
	 * @param msg error message to send
	 * @param res servlet response
	 */
	public static void sendErrorMessage(String msg, HttpServletResponse res) {
		res.setContentType(CONTENT_TYPE_TXT);
		
		try {
			OutputStream out = res.getOutputStream();
			out.write(msg.getBytes(charEnc));
			out.close();
		} catch (IOException e) { }
	}
}
