package valtator.server.util;

import valtator.server.AIServer;
import valtator.server.HttpParameterDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP 요청을 보내고 응답을 텍스트, 바이트 또는 스트림으로 받아오는 클라이언트.
 */
public class HttpClient
{
	private final String url;
	private final String method;
	private final boolean isSSL;
	private String reqParams;
	private Map<String, String> headers;
	private String jsessionID;	// 사용자 HTTP 세션의 JSESSIONID

	
	/**
	 * 클라이언트 HTTP 함수를 호출하기 위한 것이다.
	 */
	public HttpClient(String url, String method)
	{
		this.url = url;
		this.method = method.toUpperCase();
		isSSL = url.startsWith("https", 0);
	}
	
	
	/**
	 * 이 메소드를 통해서 Request parameter 를 설정할 때 반드시 인코딩을 한다.
	 */
	public void setRequestParameters(final String name, final String value) throws UnsupportedEncodingException
	{
		reqParams = Utils.encodeQueryString(name, value);
		if (reqParams.length() == 0)
			reqParams = null;
	}


	/**
	 * 이 메소드를 통해서는 이미 인코딩된 Request parameter 로 설정된다.
	 * @param parameters Request 매개변수
	 */
	public void setRequestParameters(final String parameters)
	{
		if (parameters.length() > 0)
			reqParams = parameters;
	}
	
	
	/**
	 * @param parameters Request 매개변수
	 */
	public void setRequestParameters(final Map<String, String> parameters, final String dataEnc) throws UnsupportedEncodingException
	{
		StringBuilder qs = new StringBuilder(128);	// Request parameter
		Map.Entry<String, String> e;
		Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
		String k;	// key
		String v;	// parameter value 
		boolean amp = false;
		while (it.hasNext()) {
			e = it.next();
			
			// parameter 설정
			k = e.getKey();
			String s = e.getValue();
			v = URLEncoder.encode(s, dataEnc);
			
			if (amp)
				qs.append('&');
			else
				amp = true;
			qs.append(k).append('=').append(v);
		}
		if (qs.length() > 0)
			reqParams = qs.toString();
	}


	/**
	 * request parameter 를 서블릿 요청에서 뽑아낸다. 명시적으로 설정한 parameter 를 오버라이드 한다.
	 * @param parameterNames Request 매개변수 이름
	 */
	public void setRequestParameters(final HttpServletRequest req, final String[] parameterNames, final String dataEnc) throws UnsupportedEncodingException
	{
		StringBuilder qs = new StringBuilder(128);	// Request parameter
		boolean amp = false;
		String k;	// key
		String v;	// parameter value
		String pv;	// enc parameter value
		HttpParameterDecoder parmDec =
			(HttpParameterDecoder)req.getAttribute("parameterDecoder");
		for (int i = 0; i < parameterNames.length; i++) {
			k = parameterNames[i];
			v = parmDec.getParameter(k);
			if (v != null) {
				pv = URLEncoder.encode(v, dataEnc);
				if (amp)
					qs.append('&');
				else
					amp = true;
				qs.append(k).append('=').append(pv);
			}
		}
		if (qs.length() > 0)
			reqParams = qs.toString();
	}
	
	
	/**
	 * @param headers Request headers.
	 */
	public void setRequestHeaders(final Map<String, String> headers)
	{
		this.headers = headers;
	}


	/**
	 * HTTP 요청시 사용자의 세션 아이디를 사용하도록 한다.
	 */
	public void emulateUserSession(HttpServletRequest req)
	{
		HttpSession session = req.getSession(false);
		if (session != null)
			jsessionID = session.getId();
	}


	/**
	 * 응답을 인코딩된 문자열로 돌려받을 수 있다.
	 * @param requestedEncoding null 이면 HTTP 응답의 Content-Type 필드를 참조해서 인코딩을 설정한다. 없으면 기본값 "ISO-8859-1" 이 사용된다.
	 */
	public String getResponseText(final String requestedEncoding) throws Exception
	{
		String enc = requestedEncoding;
		final HttpURLConnection conn = doRequest();

		String contentType = null;
		if (enc == null) {
			// HTTP response 측의 Content-Type 참조
			contentType = conn.getContentType();
		}
		final ByteArrayOutputStream responseContentArray = getResponseContentArray(conn);
		if (enc == null) {
			if (contentType != null) {
				contentType = contentType.toLowerCase();
				final String keywordOfEnc = "charset=";
				int i = contentType.indexOf(keywordOfEnc, 0);
				if (i != -1) {
					String enc2 = contentType.substring(i+keywordOfEnc.length());
					i = enc2.indexOf(';', 0);
					if (i != -1)
						enc2 = enc2.substring(0, i);
					enc = enc2.trim();
				}
			}
			if (enc == null)
				enc = "ISO-8859-1";
		}
		return responseContentArray.toString(enc);
	}


	/**
	 * @return 응답 콘텐츠의 바이트
	 * @throws Exception 응답 코드가 200 이 아니면 예외가 발생한다.
	 */
	public byte[] getResponseContent() throws Exception
	{
		return getResponseContentArray(doRequest()).toByteArray();
	}


	/**
	 * @return 연결이 정상이면 null, 응답 코드가 200 이 아니면 "Response: [...]" 부분의 메시지.
	 * @throws Exception 그 밖의 연결 실패시 예외가 발생한다.
	 */
	public String checkConnection() throws Exception
	{
		try {
			doRequest().disconnect();
			return null;	// 연결이 정상적임
		} catch (IllegalStateException e) {
			String msg = e.getMessage();
			int i = msg.indexOf("Response: [", 0);
			if (i != -1)
				return msg.substring(i);
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	private ByteArrayOutputStream getResponseContentArray(final HttpURLConnection conn) throws Exception
	{
		ByteArrayOutputStream bytes = null;
		InputStream is = null;
		byte[] buf = new byte[4096];
		int length;
		
		try {
			length = conn.getContentLength();
			
			if (length <= 0)
				length = 8192;
			else if (length > 200*1024*1024)
				throw new UnsupportedOperationException("Exceeded content-size limit");
				
			bytes = new ByteArrayOutputStream(length);
			is = configInputStream(conn);
			while ((length = is.read(buf, 0, 4096)) != -1)
				bytes.write(buf, 0, length);
			
			return bytes;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
			conn.disconnect();
		}
	}
	
	
	/**
	 * 응답 콘텐츠를 출력 스트림으로 복사한다. res 가 주어지면 Content-Type 을 설정하고 그 출력 스트림을 사용한다.
	 */
	public void streamResponseContent(final HttpServletResponse res, OutputStream eos,
			final String defaultContentType) throws Exception
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		byte[] buf = new byte[4096];
		int length;

		try {
			conn = doRequest();	// 에러일 경우 예외 발생
			
			// 텍스트, 이미지 등 종류가 결정됨
			if (res != null) {
				String contentType = conn.getContentType();
				if (contentType == null)
					contentType = defaultContentType;
				if (contentType != null)
					res.setContentType(contentType);
						
				eos = res.getOutputStream();
			}
			
			is = configInputStream(conn);
			while ((length = is.read(buf, 0, 4096)) != -1)
				eos.write(buf, 0, length);
			
			// 서블릿 응답의 close가 사용되면 즉시 응답이 발송된다.
			if (res != null) {
				try {
					eos.close();
				} catch (IOException e) {}
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
			if (conn != null)
				conn.disconnect();
			
			if (res == null) {
				try {
					eos.close();
				} catch (IOException e) {}
			}
		}
	}
	
	
	private HttpURLConnection doRequest() throws Exception
	{
		try {
			return doRequestImpl();
		} catch (Exception e) {
			if (!(e instanceof IllegalStateException)) {
				AIServer.serverLogger().debug(
					"HttpClient.doRequest",
					-1,
					"Failed: URL(" + url + "); " + e.getMessage());
			}
			throw e;
		}
	}
	
	
	private HttpURLConnection doRequestImpl() throws Exception
	{
		// connection setting
		HttpURLConnection conn = null;
		String u = url;
		if (method.equals("GET") && reqParams != null)
			u = url+'?'+reqParams;
		if (isSSL)
			conn = HttpsConnection.configConnection(u);
		else
			conn = (HttpURLConnection)new URL(u).openConnection();

		conn.setRequestProperty("Accept-Encoding", "gzip;q=1.0, deflate;q=0.7, identity;q=0.5");
		conn.setInstanceFollowRedirects(true);
		if (jsessionID != null)
			conn.addRequestProperty("Cookie", "JSESSIONID="+jsessionID);
		if (headers != null) {
			String k;
			for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();)
				conn.addRequestProperty(k = it.next(), headers.get(k));
		}

		if (method.equals("POST")) {
			if (reqParams == null)
				reqParams = "";
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(reqParams.getBytes("US-ASCII"));
				os.flush();
			}
		}

		final int responseCode = conn.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			String errMsg = conn.getResponseMessage();
			conn.disconnect();
			throw new IllegalStateException(
				"HttpClient failed; " + "Response: [" + responseCode + ' ' + errMsg + ']');
		}
		
		return conn;
	}

	
	private InputStream configInputStream(final HttpURLConnection conn) throws IOException
	{
		boolean gzip = false, deflate = false;
		String encoding = conn.getContentEncoding();
		if (encoding != null) {
			encoding = encoding.toLowerCase();
			gzip = (encoding.indexOf("gzip") != -1);
			if (!gzip)
				deflate = (encoding.indexOf("deflate") != -1);
		}
		
		InputStream is;
		if (gzip)
			is = new GZIPInputStream(conn.getInputStream(), 4096);
		else if (deflate) {
			is = new InflaterInputStream(
				conn.getInputStream(), new Inflater(), 4096) {
				public void close() throws IOException {
					super.close();
					inf.end();
				}
			};
		} else
			is = new BufferedInputStream(conn.getInputStream(), 4096);
	
		return is;
	}

}
