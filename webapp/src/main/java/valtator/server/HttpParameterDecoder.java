/*
 * Collects a request's parameters into one string map, choosing the source by method and content
 * type. The sources are the GET query string, a multipart body parsed into fields and files, the
 * servlet's own parameter map when configured, or a raw POST body. The body is decoded under a
 * charset taken from the request, an X-Requested-With header, or
 * clientURIEncoding/pageContentEncoding values. An AICipher parameter or request attribute, if
 * present, is then decrypted and merged over the map. The static init must run first, setting
 * shared encoding, switch and key values.
 */
package valtator.server;

import valtator.data.uds.NexacroDataSetHandler;
import valtator.org.apache.commons.fileupload.FileItem;
import valtator.org.apache.commons.fileupload.disk.DiskFileItem;
import valtator.org.apache.commons.fileupload.disk.DiskFileItemFactory;
import valtator.org.apache.commons.fileupload.servlet.ServletFileUpload;
import valtator.report.renderer.AICipherAES128;
import valtator.server.logging.AILogger;
import valtator.server.util.IOUtils;
import valtator.server.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class HttpParameterDecoder {
    
    /**
     * Static, so these values are shared by every decoder instance and change only through init.
     */
    private static String defaultURIEncoding;
    private static boolean useRequest;
    
    private AILogger logger;
    
    private final Map<String, String> paramMap;
    
    private FileUploader fileUploader;
    private MultipartFileUploader multipartUploader;
    
    /**
     * The encoding defaults to UTF-8 and is upper-cased. useRequest is on only when the property
     * is exactly "true", and the AES key is assigned globally even when the property is missing.
     */
    public static void init(AIServer server) {
        String config = server.serverConfig.getProperty("parameterDecoder.defaultURIEncoding");
        if (config == null) {
            defaultURIEncoding = "UTF-8";
        } else {
            defaultURIEncoding = config.toUpperCase();
        }
        
        config = server.serverConfig.getProperty("parameterDecoder.useRequest");
        useRequest = "true".equals(config);
        AICipherAES128.key = server.serverConfig.getProperty("AES128parameter");
    }
    
    /**
     * Reads the AIServer-Params header and splits it as UTF-8 into a new map; without the header
     * the map is returned empty.
     */
    public static Map<String, String> getHeaderParameters(HttpServletRequest request) {
        Map<String, String> map = new HashMap<String, String>();
        
        String params = request.getHeader("AIServer-Params");
        if (params == null)
            return map;
        
        Utils.divideParams(params, "UTF-8", map, false);
        
        return map;
    }
    
    /**
     * Keeps the given map itself rather than a copy, so setParameter and putParameter change the
     * caller's map.
     */
    public HttpParameterDecoder(Map<String, String> params) {
        paramMap = params;
    }
    
    public static HttpParameterDecoder newInstance(HttpServletRequest request, AIServer server)
            throws Exception {
        return new HttpParameterDecoder(request, server);
    }
    
    private HttpParameterDecoder(HttpServletRequest request, AIServer server) throws Exception {
        // Logging is turned on only when the request attribute ai.parameterDecoder.logging holds
        // the string "true"; otherwise logger stays null and every log call below is skipped.
        if ("true".equals((String) request.getAttribute("ai.parameterDecoder.logging")))
            logger = server.getAILogger("HttpParameterDecoder");
        
        paramMap = getParameters(request, server);
        
        // The cipher text is removed from the map so it does not appear as an ordinary parameter;
        // the request attribute is consulted only when the parameter is absent.
        String encrypted = paramMap.remove("AICipher");
        if (encrypted == null)
            encrypted = (String) request.getAttribute("AICipher");
        
        if (encrypted != null) { // 암호화된 파라미터를 복호화하여 추가
            if (logger != null)
                logger.info("Using AICipher");
            
            String plainText = AICipherAES128.decrypt(encrypted);
            // Pairs are split on '&' and then at the first '=', so 'a=1&b=x=y&c' yields a=1 and
            // b=x=y and drops c. Decrypted values are not URL-decoded and overwrite earlier
            // entries with the same name.
            StringTokenizer tokenizer = new StringTokenizer(plainText, "&");
            while (tokenizer.hasMoreTokens()) {
                String param = tokenizer.nextToken();
                
                int separator = param.indexOf('=');
                if (separator == -1)
                    continue;
                
                String key = param.substring(0, separator);
                String value = param.substring(separator + 1);
                
                paramMap.put(key, value);
            }
        }
    }
    
    public String getParameter(String name) {
        return paramMap.get(name);
    }
    
    /**
     * Returns an empty string instead of null for a missing name.
     */
    public String getParameterB(String name) {
        String value = paramMap.get(name);
        return (value == null) ? "" : value;
    }
    
    /**
     * Both iterators run over the live key set, so the map must not be changed while they are
     * used.
     */
    public Iterator<String> getParameterNames() {
        return paramMap.keySet().iterator();
    }
    
    public Enumeration<String> getParameterNamesEnum() {
        return Collections.enumeration(paramMap.keySet());
    }
    
    public Map<String, String> getParameterMap() {
        return paramMap;
    }
    
    /**
     * Stores the value only when dataSet is a NexacroDataSetHandler; any other object leaves the
     * map unchanged.
     */
    public void putParameter(String atName, String value, Object dataSet) {
        if (dataSet instanceof NexacroDataSetHandler) {
            paramMap.put(atName, value);
        }
    }
    
    public void setParameter(String key, String value) {
        paramMap.put(key, value);
    }
    
    /**
     * Returns false when the request was not multipart, because neither uploader was created.
     */
    public boolean fileUploaded(String name) {
        if (fileUploader == null)
            return multipartUploader != null && multipartUploader.fileUploaded(name);
        else
            return fileUploader.fileUploaded(name);
    }
    
    /**
     * Valid only after a multipart request has been parsed; otherwise neither uploader exists.
     */
    public void moveFile(String name, File destFile) throws IOException {
        if (fileUploader == null)
            multipartUploader.moveFile(name, destFile);
        else
            fileUploader.moveFile(name, destFile);
    }
    
    public String getOriginFileName(String name) {
        String fileName;
        if (fileUploader == null)
            fileName = multipartUploader.getOriginFileName(name);
        else
            fileName = fileUploader.getOriginFileName(name);
        
        if (fileName == null)
            return null;
        
        // Keeps only the part after the last slash or backslash, so 'C:\docs\a.pdf' becomes
        // 'a.pdf' and 'dir/b.txt' becomes 'b.txt'.
        if (fileName.indexOf('\\', 0) != -1) {
            return fileName.substring(Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/')) + 1);
        } else if (fileName.indexOf('/', 0) != -1) {
            return fileName.substring(fileName.lastIndexOf('/') + 1);
        } else {
            return fileName;
        }
    }
    
    private Map<String, String> getParameters(HttpServletRequest request, AIServer server)
            throws Exception {
        String method = request.getMethod();
        String queryString;
        String charset = null;
        
        if (logger != null)
            logger.info("Method: " + method);
        
        // Only GET and POST are accepted; any other method throws UnsupportedOperationException.
        if ("GET".equals(method)) {
            queryString = request.getQueryString();
        } else if ("POST".equals(method)) {
            String contentType = request.getContentType();
            
            if ((contentType != null) && contentType.toLowerCase().startsWith("multipart/")) {
                // Containers below Servlet 3.0 use the commons-fileupload path, which stores files
                // in server.uploadDir; newer containers use MultipartFileUploader. Either map is
                // returned as the parameter map, so AICipher merging still applies.
                if (server.servletVer < 3.0f) { // Servlet 3.0 미만
                    fileUploader = new FileUploader(request, server.uploadDir);
                    return fileUploader.paramMap;
                } else { // Servlet 3.0 이상
                    multipartUploader = new MultipartFileUploader(request);
                    return multipartUploader.getParamMap();
                }
            }
            
            // With useRequest set, the body is not read here; the container's own parameter
            // parsing is used instead.
            if (useRequest)
                return configFromRequest(request);
            
            charset = request.getCharacterEncoding();
            queryString = readBodyQueryString(request);
        } else {
            throw new UnsupportedOperationException(method);
        }
        
        if (logger != null) {
            logger.info("Raw params: " + queryString);
            logger.info("Body charset: " + charset);
        }
        
        Map<String, String> paramMap = new HashMap<String, String>();
        // An empty or missing string gives an empty mutable map, which decrypted AICipher pairs
        // can still fill.
        if ((queryString == null) || (queryString.length() == 0))
            return paramMap;
        
        {
            boolean ajaxCalled = request.getHeader("X-Requested-With") != null;
            if (logger != null)
                logger.info("ajaxCalled: " + ajaxCalled);
            
            // Ajax requests are decoded as UTF-8 unless the body declares a charset.
            if (ajaxCalled) {
                if (charset == null) {
                    Utils.divideParams(queryString, "UTF-8", paramMap, false);
                } else {
                    Utils.divideParams(queryString, charset, paramMap, false);
                }
            } else {
                if (charset == null) {
                    String clientEncoding;
                    
                    // 우선 기본 인코딩으로 디코딩해야 값을 가져올 수 있음
                    Utils.divideParams(queryString, defaultURIEncoding, paramMap, false);
                    
                    clientEncoding = paramMap.get("clientURIEncoding");
                    if (clientEncoding == null) {
                        clientEncoding = paramMap.get("pageContentEncoding");
                        
                        if (clientEncoding != null) {
                            if (logger != null)
                                logger.info("pageContentEncoding: " + clientEncoding);
                            
                            // 익스플로러(11 포함)는 pageContentEncoding으로 디코딩한다.
                            String userAgent = request.getHeader("User-Agent");
                            // For Internet Explorer user agents (MSIE or rv:11.0), the pairs are
                            // divided again with pageContentEncoding, and clientEncoding is
                            // cleared so no further pass runs.
                            if ((userAgent != null) && ((userAgent.indexOf("MSIE", 0) != -1)
                                    || (userAgent.indexOf("rv:11.0", 0) != -1))) {
                                Utils.divideParams(queryString, clientEncoding, paramMap, true);
                                clientEncoding = null;
                                
                                if (logger != null)
                                    logger.info("IE handled");
                            }
                        }
                    }
                    
                    if (clientEncoding != null) {
                        if (logger != null)
                            logger.info("clientURIEncoding: " + clientEncoding);
                        
                        // A second pass runs only when the client encoding differs from the
                        // default; for example clientURIEncoding=EUC-KR under a UTF-8 default
                        // re-divides with EUC-KR and overwrites values in the same map.
                        if (!clientEncoding.equalsIgnoreCase(defaultURIEncoding)) {
                            Utils.divideParams(queryString, clientEncoding, paramMap, false);
                            
                            if (logger != null)
                                logger.info("Applying clientURIEncoding");
                        }
                    }
                } else {
                    // ajax가 아닐때, body인코딩이있으면 그 값을 따른다.
                    Utils.divideParams(queryString, charset, paramMap, false);
                    
                    if (logger != null)
                        logger.info("Applying bodyCharset");
                }
            }
        }
        
        return paramMap;
    }
    
    /**
     * Returns null for a zero Content-Length; an unknown length (-1) starts with a 1 KB buffer
     * instead of an exact-size one.
     */
    private String readBodyQueryString(HttpServletRequest request) throws IOException {
        int contentLength = request.getContentLength();
        if (contentLength == 0)
            return null;
        
        ByteArrayOutputStream byteStream;
        if (contentLength < 0)
            byteStream = new ByteArrayOutputStream(1024);
        else
            byteStream = new ByteArrayOutputStream(contentLength);
        
        byte[] buffer = new byte[512];
        
        InputStream istream = request.getInputStream();
        int retryCount = 1;
        try {
            while (true) {
                int read = istream.read(buffer, 0, buffer.length);
                // After end of stream, reading is retried until the collected size reaches
                // Content-Length or about 500 retries have passed. A 100-byte declared body that
                // ends after 60 bytes returns those 60 bytes after the retries, and an unknown
                // length always retries that many times.
                if (read == -1) {
                    if (contentLength > 0) {
                        if ((byteStream.size() >= contentLength) || (retryCount > 500))
                            break;
                    } else {
                        if (retryCount > 500)
                            break;
                    }
                    
                    retryCount++;
                } else {
                    byteStream.write(buffer, 0, read);
                }
            }
            
            // The raw bytes are kept as US-ASCII text; the real charset is applied later, when the
            // pairs are divided.
            return byteStream.toString("US-ASCII");
        } finally {
            istream.close();
        }
    }
    
    /**
     * This method is an alternative of translating parameters method. It is
     * called if "parameterDecoder.useRequest" is set to true.
     * 
     * @param request
     *            servlet request
     * @return decoded parameters
     * @throws UnsupportedEncodingException
     *             if the client encoding is not supported
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> configFromRequest(HttpServletRequest request)
            throws UnsupportedEncodingException {
        if (logger != null)
            logger.info("Using request object");
        
        // Only the first value of each parameter is kept, and entries whose first value is null
        // are skipped.
        Map<String, String[]> requestParams = request.getParameterMap();
        if ((requestParams == null) || (requestParams.size() == 0)) {
            if (logger != null)
                logger.info("Empty parameterMap");
            
            return new HashMap<String, String>(0);
        }
        
        if (logger != null)
            logger.info("ParameterMap size: " + requestParams.size());
        
        String encoding = null;
        String requestCharset = request.getCharacterEncoding();
        
        // This is when the request carries no charset.
        if (requestCharset == null) {
            boolean ajaxCalled = request.getHeader("X-Requested-With") != null;
            if (ajaxCalled) {
                encoding = "UTF-8";
            } else {
                encoding = request.getParameter("clientURIEncoding");
                if (encoding == null)
                    encoding = defaultURIEncoding;
            }
            
            if (logger != null)
                logger.info("Client encoding: " + encoding + ";ajax=" + ajaxCalled);
        }
        
        Map<String, String> paramMap = new HashMap<String, String>(requestParams.size(), 1.0f);
        for (String key : requestParams.keySet()) {
            String[] value = requestParams.get(key);
            if ((value == null) || (value[0] == null))
                continue; // ignore empty values
                
            if (requestCharset == null) {
                // Re-decodes a value that the container read as ISO-8859-1: UTF-8 'é' arrives as
                // 'Ã©', getBytes gives C3 A9 again, and the new String turns that back into 'é'.
                paramMap.put(key, new String(value[0].getBytes("ISO-8859-1"), encoding));
            } else {
                paramMap.put(key, value[0]);
            }
        }
        
        if (logger != null) {
            String charset = (requestCharset == null) ? "ISO-8859-1" : requestCharset;
            logger.info("Applying charset: " + charset);
        }
        
        return paramMap;
    }
    
    
    private static final String []forbiddenKeywords = {"select","union","insert","delete","update","alter","drop","grant"};
    /**
     * Rejects any ';' or '--'. Inputs longer than five characters are also rejected when they
     * contain a listed keyword as a case-insensitive substring, so 'Updated' fails while the
     * four-letter 'drop' passes. The input is returned unchanged.
     */
    public static String verifyParameter(String input) {
        if (input.indexOf(';',0) != -1)
            throw new IllegalArgumentException();
        
        if (input.indexOf("--", 0) != -1)
            throw new IllegalArgumentException();

        if (input.length() > 5){
            //SQL Injection
            String lowerInput = input.toLowerCase();
            for (String keyword : forbiddenKeywords) {
                if (lowerInput.indexOf(keyword, 0) != -1)
                    throw new IllegalArgumentException();
            }

            
        }
        
        return input;
    }
    
    /**
     * Parses a multipart request with commons-fileupload. Items under 1 KB are held in memory and
     * larger ones are spooled to tempDir; each file is limited to 200 MB and the whole request to
     * 400 MB.
     */
    private static class FileUploader {
        private final File tempDir;
        private final Map<String, File> fileMap;
        private final Map<String, String> fileNameMap;
        
        private final Map<String, String> paramMap;
        
        private static final int sizeThreshold = 1024;
        private static final long fileSizeMax = 200 * 1024 * 1024;
        private static final long sizeMax = 400 * 1024 * 1024;
        
        @SuppressWarnings("unchecked")
        private FileUploader(HttpServletRequest request, File tempDir) throws Exception {
            this.tempDir = tempDir;
            
            DiskFileItemFactory factory = new DiskFileItemFactory(sizeThreshold, tempDir);
            ServletFileUpload upload = new ServletFileUpload(factory);
            
            upload.setFileSizeMax(fileSizeMax);
            upload.setSizeMax(sizeMax);
            
            List<FileItem> fields = upload.parseRequest(request);
            fileMap = new HashMap<String, File>(8, 1.0f);
            fileNameMap = new HashMap<String, String>(8, 1.0f);
            paramMap = new HashMap<String, String>();
            
            parse(fields);
        }
        
        private void parse(List<FileItem> items) throws Exception {
            for (FileItem item : items) {
                if (item.isFormField()) {
                    // Field text is read as UTF-8 and then URL-decoded again, so '+' becomes a
                    // space and %xx sequences are decoded.
                    String string = URLDecoder.decode(item.getString("UTF-8"), "UTF-8");
                    paramMap.put(item.getFieldName(), string);
                    
                    if (!item.isInMemory())
                        item.delete();
                } else {
                    // File parts with no content are deleted and not recorded, so fileUploaded
                    // returns false for them.
                    if (item.getSize() < 1) {
                        item.delete();
                        continue;
                    }
                    
                    String name = item.getFieldName();
                    // In-memory files are written to a randomly named file in tempDir, so every
                    // fileMap entry points to a file on disk; spooled items reuse their store
                    // location. A repeated field name replaces the earlier entry.
                    if (item.isInMemory()) {
                        File tempFile = new File(tempDir, UUID.randomUUID().toString().replace('-',
                                '_'));
                        item.write(tempFile);
                        fileMap.put(name, tempFile);
                    } else {
                        DiskFileItem diskItem = (DiskFileItem) item;
                        fileMap.put(name, diskItem.getStoreLocation());
                    }
                    
                    fileNameMap.put(name, item.getName());
                }
            }
        }
        
        private boolean fileUploaded(String name) {
            return fileMap.containsKey(name);
        }
        
        private void moveFile(String fileName, File dest) throws IOException {
            // Any existing destination file is deleted before the stored file is moved there.
            if (dest.exists())
                dest.delete();
            IOUtils.moveFile(fileMap.get(fileName), dest, true);
        }
        
        private String getOriginFileName(String fileName) {
            return fileNameMap.get(fileName);
        }
        
        private void cleanUp() {}
    }

}
