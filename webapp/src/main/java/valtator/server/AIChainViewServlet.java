/*
 * Builds one combined report from several report requests. The "key" parameter, or "jspURL" when
 * key is empty, lists report IDs separated by '|', and each ID is requested over HTTP from this
 * application's own aiServer.jsp. A MetaReport built from reportMode and reportParams is kept in
 * the servlet context under a random id, and every internal request carries that id as
 * MetaReportId. The client's cookies and user agent are forwarded, and only the last internal
 * response is streamed back.
 */
package valtator.server;

import valtator.report.renderer.MetaReport;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AIChainViewServlet extends HttpServlet{
	protected void service(HttpServletRequest req, HttpServletResponse res){
		ServletContext ctx = getServletConfig().getServletContext();
		AIServer server = (AIServer)ctx.getAttribute(AIServer.CONTEXT_KEY);
		if(server == null){
			return;
		}
		HttpParameterDecoder hpd = null;

		try{
			hpd = HttpParameterDecoder.newInstance(req, server);
		}catch (Exception e) {
			Protocol.sendErrorMessage("HttpParameterDecoder failed; "+ e.toString(), res);
			return ;
		}
		String rid = "";
		try {
			String reportMode = hpd.getParameterB("reportMode");
			String reportParams = hpd.getParameterB("reportParams");
			if(reportMode != null){
				if(reportMode.equals("PDF")){
					if(reportParams != null && reportParams.toLowerCase().indexOf("pdfserversave:true") == -1){

					}
				}else if(reportMode.equals("EXCEL")){
					if(reportParams != null && reportParams.toLowerCase().indexOf("excelserversave:true") == -1){
					}
				}else if(reportMode.equals("AR5")){

				}
			}

			String ids = hpd.getParameterB("key");
			if("".equals(ids)){
				ids = hpd.getParameterB("jspURL");
				if("".equals(ids)){
					String msg = "#1020 연결출력 해당 보고서 url이 없습니다...";
					throw new Exception(msg);
				}
			}

			// Prefix for the internal URLs. The host.localIpAddr property replaces it entirely, so
			// it must hold scheme, host and port, and the context path follows it.
			String localName = getLocalIP(req);
			if(server.serverConfig.getProperty("host.localIpAddr")!=null){
				localName = server.serverConfig.getProperty("host.localIpAddr");
			}

			// Example: ids "r1!@p=2|r2" gives URLs ending in aiServer.jsp?reportID=r1&p=2 and
			// aiServer.jsp?reportID=r2, because "!@" is turned into '&' within one entry.
			String[] items = ids.split("\\|");
			for(int i=0;i<items.length;i++){
				items[i] = localName + server.context.getContextPath()+ "/aiServer.jsp?reportID="+items[i].replaceAll("!@", "&");
			}

			URLEncoder.encode(ids, "utf-8");

			// A random hex id without dashes. The MetaReport is stored under it before the first
			// internal call, and each call names it through MetaReportId.
			rid = UUID.randomUUID().toString().replace("-","");
			MetaReport mrt = new MetaReport(null, reportMode, reportParams, true);
			ctx.setAttribute(rid,mrt);

			//각각의  보고서내용을 append;
			for(int i=0;i<items.length;i++){
				String params = "";
				String url = "";
				// For POST, the query after the first '?' moves into the body:
				// ...aiServer.jsp?reportID=r2 becomes the url ...aiServer.jsp with the body
				// reportID=r2&MetaReportId=<rid>. Other methods keep the query in the URL.
				if(req.getMethod().equals("POST")){
					String parm = items[i].substring(items[i].indexOf("?")+1);
					params = parm + String.format("&MetaReportId=%s",rid);
					url = items[i].substring(0,items[i].indexOf("?"));
				}else{
					url = items[i]+ String.format("&MetaReportId=%s",rid);
				}

				// Cleared before the last call is sent, so the stored MetaReport already has
				// jobContinue false while that call runs.
				if(i==items.length -1 || items.length == 1){ //마지막페이지;
					((MetaReport)ctx.getAttribute(rid)).jobContinue = false;
				}

				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) new URL(url).openConnection();
					if(!req.getMethod().equals("GET")){
						con.setRequestMethod("POST");
					}else{
						con.setRequestMethod("GET");
					}
					//post 방식
					con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					con.setRequestProperty("user-agent", req.getHeader("user-agent"));
					con.setDoOutput(true);

					// Client cookies with non-empty values are forwarded as "name=value; " pairs.
					if(req.getCookies() != null){
						Iterator<Cookie> iter= Arrays.asList(req.getCookies()).iterator();
						StringBuffer sb = new StringBuffer();
						while(iter.hasNext()){
							Cookie c = iter.next();
							if(!c.getValue().equals("")){
								sb.append(c.getName());
								sb.append("=");
								sb.append(c.getValue());
								sb.append("; ");
							}
						}
						con.setRequestProperty("Cookie", sb.toString());
					}

					if(!req.getMethod().equals("GET") && !params.equals("")){
						PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), "utf-8"));
						out.write(params);
						out.flush();
						out.close();
					}

					// A status other than 200 aborts the remaining items. The outer catch turns it
					// into a 500 error response if nothing has been sent yet.
					int resultCode = con.getResponseCode();
					if(resultCode != 200){
						String msg = "#1030 jsp call failed resultCode="+resultCode;
						throw new Exception(msg);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					throw e1;
				}

				// Only the last call's headers and body reach the client; earlier calls are
				// checked only for their status code.
				if(i==items.length -1 || items.length == 1){ //마지막페이지;
					res.addHeader("Content-Encoding", con.getContentEncoding());
					res.setContentType(con.getContentType());
					res.setHeader("Content-Disposition", con.getHeaderField("Content-Disposition"));
					res.setHeader("Set-Cookie", con.getHeaderField("Set-Cookie"));
					try (BufferedOutputStream bos = new BufferedOutputStream(res.getOutputStream());
							InputStream is = con.getInputStream()) {
						int l = 0;
						byte[] buf = new byte[1024];
						while((l = is.read(buf)) != -1){
							bos.write(buf,0,l);
						}
					} finally {
						con.disconnect();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(!res.isCommitted()){
				Protocol.sendAIErrorResponse(new AIException(e.toString(), 500, null), null, res);
			}
		} finally{
			// Drops the context entry under rid on both success and failure.
			ctx.removeAttribute(rid);
		}
	}


	// The address and port this request came in on, not the Host header the client sent.
	private String getLocalIP(HttpServletRequest req){
		String addr = req.getLocalAddr();
		if(addr.indexOf(':') != -1){
			addr = "[" + addr + "]";
		}
		return req.getScheme() + "://" + addr + ":" + req.getLocalPort();
	}


}
