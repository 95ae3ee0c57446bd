/*
 * Handles a report print request in one of two ways. When a nameTag parameter is present, it
 * checks that value, decrypts it into a file path and streams the file back as a PDF. Otherwise it
 * resolves the key parameter to a report URL through the ReportManager's parameters, rewrites that
 * URL to a configured IP or the local loopback port, and replays the request there with the
 * client's user agent and non-empty cookies. The reply is passed through with its headers, or
 * returned as UTF-8 text when reportFlag is pdfserversave. The AIServer must already be stored in
 * the servlet context, and failures are only printed to standard output.
 */
package valtator.server;

import valtator.report.ReportManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no fields, so every call builds its own ReportManager and connection and shares nothing
 * between requests.
 */
public class AIprintServlet extends HttpServlet {
    
    /**
     * Serves a stored PDF file (nameTag) or relays the report request to the
     * report URL and writes its result back to the client. Errors are only
     * logged.
     *
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        ReportManager reportHandler = null;
        
        // The server object is read from the servlet context under AIServer.CONTEXT_KEY; if it is
        // absent the method returns before writing anything to the response.
        AIServer server = (AIServer) getServletConfig().getServletContext()
                .getAttribute(AIServer.CONTEXT_KEY);
        if (server == null)
            return;
        
        try {
            // The handler is built from the live request and response; its reportParams supplies
            // the decryption, report URL lookup and POST parameters used below.
            reportHandler = new ReportManager(null, null, request, response, server);
            
            
        
            // Both values get defaults just below, so the later equals and toUpperCase calls need
            // no null checks.
            String reportFlag = request.getParameter("reportFlag");
            String method = request.getMethod();
            BufferedOutputStream outputStream;
            if (method == null) {
                method = "GET";
            }
            if (reportFlag == null) {
                reportFlag = "";
            }
            
            if (!reportFlag.equals("pdfserversave")) {
            }
            
            String nameTag = request.getParameter("nameTag");
            if (nameTag != null) { // PDF 파일 다운로드
                // A value containing '+' is left undecoded, because URLDecoder would turn every
                // '+' into a space; for example 'ab%2Fc' decodes to 'ab/c' and is then rejected,
                // while 'a+b' is kept unchanged.
                if (nameTag.indexOf("+") == -1)
                    nameTag = URLDecoder.decode(nameTag, "UTF-8");
                // The check runs on the token before decryption; the thrown exception reaches only
                // the generic handler at the end of this method, which prints it.
                if (nameTag.contains("/") || nameTag.contains("\\") || nameTag.contains(".")
                        || nameTag.contains("&")) {
                    String msg = String.format("#9091 parameter bad : %s", nameTag);
                    System.out.println("#9091 "  + msg);
                    throw new Exception(msg);
                }
                
                // The decrypted text is handed to getPdfFile and opened as a filesystem path.
                nameTag = reportHandler.reportParams.getDecryptString(nameTag);
                BufferedInputStream inputStream;
                response.setContentType("application/pdf");
                
                // The content type is set before the output stream is taken; the file is then
                // copied in 1 KB chunks.
                outputStream = new BufferedOutputStream(response.getOutputStream());
                inputStream = getPdfFile(nameTag);
                try {
                    int readSize;
                    byte[] buf = new byte[1024];
                    while ((readSize = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, readSize);
                    }
                    outputStream.close();
                } finally {
                    // The input file is closed in finally, so it is released even if writing to
                    // the client fails partway.
                    inputStream.close();
                }
                // Returning here keeps the key-based relay below from running for a file download.
                return;
            }
            String key = request.getParameter("key");
            try {
                // The same '+' rule as for nameTag applies. When key is missing, indexOf throws
                // and the catch only prints it; the contains check below then throws again, and
                // the outer handler prints #9998.
                if (key.indexOf("+") == -1)
                    key = URLDecoder.decode(key, "UTF-8");
            } catch (NullPointerException e) {
                System.out.println("#9040 " +  e);
            }
            if (key.contains("/") || key.contains("\\") || key.contains(".") || key.contains("&")) {
                String msg = String.format("#9091 parameter bad : %s", key);
                System.out.println(msg);
                throw new Exception(msg);
            }
            
            // The report URL is looked up from the key, so the client never supplies the target
            // address directly.
            String orgURL = reportHandler.reportParams.getReportUrl(key);
            
            String domainName = reportHandler.server.serverConfig.getProperty("domainName");
            String ipAddress = reportHandler.server.serverConfig.getProperty("ipAddress");
            
            // The domain is swapped for the IP only when both properties are configured; every
            // occurrence of the domain text is replaced.
            if ((domainName != null) && (ipAddress != null)) {
                orgURL = orgURL.replace(domainName, ipAddress);
            }
            
            String[] orgs = orgURL.split("/");
            StringBuilder sb = new StringBuilder();
            for (int index = 3; index < orgs.length; index++) {
                sb.append("/");
                sb.append(orgs[index]);
            }
            String url = null;
            if ((reportHandler.server.serverConfig.getProperty("domainNameToLocalIpAddress") != null)
                    && (reportHandler.server.serverConfig.getProperty("domainNameToLocalIpAddress")
                            .equals("false"))) {
                url = orgURL.replace("https", "http"); // just http
            } else {
                String domain = "http://127.0.0.1:" + request.getLocalPort();
                url = domain + sb;
            }
            
            HttpURLConnection urlCon = (HttpURLConnection) new URL(url).openConnection();
            
            // Any method other than GET, compared case-insensitively, is forwarded as POST.
            if (!method.toUpperCase().equals("GET")) {
                urlCon.setRequestMethod("POST");
            } else {
                urlCon.setRequestMethod("GET");
            }
            
            String userAgent = request.getHeader("user-agent");
            urlCon.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8");
            urlCon.setRequestProperty("user-agent", userAgent);
            urlCon.setUseCaches(false);
            
            urlCon.setDoOutput(true);
            urlCon.setDoInput(true);
            /*let's make cookie string which is passed from client */
            if (request.getCookies() != null) {
                List<Cookie> cookieList = Arrays.asList(request.getCookies());
                Iterator<Cookie> iterator = cookieList.iterator();
                StringBuilder cookieString = new StringBuilder();
                while (iterator.hasNext()) {
                    Cookie cookie = iterator.next();
                    if (!cookie.getValue().equals("")) {
                        cookieString.append(cookie.getName());
                        cookieString.append("=");
                        cookieString.append(cookie.getValue());
                        cookieString.append("; ");
                    }
                }
                urlCon.setRequestProperty("Cookie", cookieString.toString());
            }
            
            if (!method.toUpperCase().equals("GET")) {
                // The POST body is the parameter string stored for this key, not the client's own
                // request body.
                String parameters = reportHandler.reportParams.getReportParameters(key, "UTF-8");
                
                PrintWriter writer = new PrintWriter(
                        new OutputStreamWriter(urlCon.getOutputStream(), "utf-8"));
                writer.write(parameters);
                writer.flush();
                writer.close();
            }
            
            // -- connection 완료 --
            
            int responseCode = urlCon.getResponseCode();
            
            // Any status other than 200 produces a UTF-8 text reply carrying the code, for example
            // 'error code : 500'; the upstream body is not read.
            if (responseCode != HttpURLConnection.HTTP_OK) // if request is not ok
            {
                System.out.println("#9060 url request responded with code[" + responseCode + "]");
                System.out.println("#9061 url=[" + url + "]");
                response.setContentType("text/html; charset=UTF-8");
                outputStream = new BufferedOutputStream(response.getOutputStream());
                outputStream.write("#9060 변환중 에라가 발생하였습니다...\n".getBytes("utf-8"));
                outputStream.write(
                        String.format("error code : %d", responseCode).getBytes("utf-8"));
                
                outputStream.flush();
                outputStream.close();
                return;
            }
            
            if (!reportFlag.equals("pdfserversave")) {
                String contentDisposition = urlCon.getHeaderField("Content-Disposition");
                if (contentDisposition == null)
                    contentDisposition = "";
                // Carriage returns and line feeds are stripped so the upstream header value cannot
                // add extra lines to this response's headers.
                contentDisposition = contentDisposition.replaceAll("\r", "");
                contentDisposition = contentDisposition.replaceAll("\n", "");
                
                response.setContentType(urlCon.getContentType());
                
                String fileDownloadToken = "success";
                // An HTML reply marks the conversion as failed: Content-Disposition is not copied
                // and the fileDownloadToken cookie is set to fail instead of success.
                if (urlCon.getContentType().indexOf("text/html") != -1) {
                    fileDownloadToken = "fail";
                } else {
                    response.setHeader("Content-Disposition", contentDisposition);
                }
                
                // Content-Encoding is copied unchanged, and the bytes below are relayed as
                // received, so a compressed upstream body reaches the browser still compressed.
                response.setHeader("Content-Encoding", urlCon.getHeaderField("Content-Encoding"));

                // 다운로드 완료 체크를 위한 부분 Start
                response.setHeader("Set-Cookie", "fileDownloadToken=" + fileDownloadToken + "; Path=/");
                // 다운로드 완료 체크를 위한 부분 End

                outputStream = new BufferedOutputStream(response.getOutputStream());
                // The whole body is buffered so its exact length can be set as Content-Length
                // before any bytes are written.
                byte[] arr = readStreamAll(urlCon.getInputStream());
                
                
                response.setContentLength(arr.length);
                outputStream.write(arr);
                outputStream.flush();
                outputStream.close();
            } else {
                // In server-save mode the reply is decoded as UTF-8 and returned as HTML text,
                // without the upstream headers or the download cookie.
                String txt = new String(readStreamAll(urlCon.getInputStream()), "utf-8");
                response.setContentType("text/html; charset=UTF-8");
                response.getWriter().write(txt);
            }
        } catch (IOException e) {
            // Each handler only prints the exception with its code; nothing is sent to the client,
            // so the response may be left empty.
            System.out.println("#9997 " + e);
        }catch (NullPointerException e) {
            System.out.println("#9998 " + e);
        }catch (Exception e) {
            System.out.println("#9999 " + e);
        }
    }
    
    /**
     * Opens the file at the given path. An IOException, such as a missing file, or a
     * NullPointerException is printed and null is returned; any other exception is printed, then
     * wrapped and rethrown.
     */
    private BufferedInputStream getPdfFile(String path) throws Exception {
        BufferedInputStream isr = null;
          try {
            isr = new BufferedInputStream(new FileInputStream(path));
        } catch (IOException e) {
            System.out.println("#9011 " + e );
        }catch (NullPointerException e) {
            System.out.println("#9012 " + e );
        }
        catch (Exception e) {
            System.out.println("#9020 " + e );
            throw new Exception(e);
        }
        
        return isr;
    }
    
    /**
     * Reads the stream to its end into memory in 512-byte chunks and returns all bytes; a read
     * error is printed and rethrown unchanged.
     */
    private byte[] readStreamAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[512];
        int readSize;
        
        BufferedInputStream reader = new BufferedInputStream(inputStream, buffer.length);
        try {
            while ((readSize = reader.read(buffer, 0, buffer.length)) != -1)
                outStream.write(buffer, 0, readSize);
        } catch (IOException e) {
            System.out.println("#9030 " + e );
            throw e;
        }
        return outStream.toByteArray();
    }
}
