/*
 * Wraps an HttpServletResponse so callers first set the content type, charset, attachment name and
 * compression through the setters. They then call initResponse once to write the headers and open
 * the body stream, then write strings, bytes or 4-byte integers, and finally close. initResponse
 * does nothing once a stream is set, including one passed to setContentOutputStream, so settings
 * changed after that point no longer reach the headers. By default the body is gzip-compressed.
 */
package valtator.server;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * 본문 및 Header를 설정하고 출력하기 위한 Wrapper이다.
 */
public final class ContentWriter {
    private String contentType;

    private String charset = "UTF-8";

    /**
     * Set only by setTextContentType, and it decides whether the charset is appended to the
     * content type.
     */
    private boolean isTextType;

    private String attachName;

    private boolean compressing = true;

    private boolean useGZIP = true;

    private OutputStream out;

    private final HttpServletResponse response;

    public ContentWriter(HttpServletResponse response) {
        this.response = response;
    }

    /**
     * Must run before any write call, because write uses the stream it creates. A second call
     * returns at once without touching the headers.
     */
    public void initResponse() throws IOException {
        if (out != null)
            return;

        if (isTextType) {
            response.setContentType(contentType + "; charset=" + charset);
        } else {
            response.setContentType(contentType);
        }

        if (attachName != null) {
            response.setHeader("Content-Disposition", "attachment; filename=" + attachName);
        }

        // The same 16 KB size is used for the servlet response buffer and for the compressor's
        // buffer.
        final int RESPONSE_BUFFER_SIZE = 16384;

        response.setBufferSize(RESPONSE_BUFFER_SIZE);

        if (compressing) {
            // Content-Encoding is added as a header before the compressing stream wraps the
            // servlet output, so the header matches the encoded body.
            String encodingType = useGZIP ? "gzip" : "deflate";
            response.addHeader("Content-Encoding", encodingType);

            if (useGZIP)
                out = new GZIPOutputStream(response.getOutputStream(), RESPONSE_BUFFER_SIZE);
            else
                out = new DeflaterOutputStream(response.getOutputStream(), new Deflater(),
                        RESPONSE_BUFFER_SIZE) {
                    // DeflaterOutputStream does not end a Deflater passed in by the caller, so
                    // this close also calls end to release that Deflater's native memory.
                    public void close() throws IOException {
                        super.close();
                        def.end();
                    }
                };
        } else {
            out = response.getOutputStream();
        }
    }

    /**
     * Null or empty input writes nothing; text is encoded with the current charset, which defaults
     * to UTF-8.
     */
    public void write(String content) throws IOException {
        if (content != null && content.length() > 0)
            out.write(content.getBytes(charset));
    }

    public void write(byte[] content) throws IOException {
        if (content != null && content.length > 0)
            out.write(content);
    }

    /**
     * Writes the value as four little-endian bytes, so 0x01020304 goes out as 04 03 02 01. Values
     * below zero or above 0xffffffff throw IllegalArgumentException.
     */
    public void encodeUnsignedInt(long value) throws IOException {
        if ((value < 0) || (value > 0xffffffffL)) {
            throw new IllegalArgumentException();
        }

        byte[] dataBuf = new byte[4];
        dataBuf[0] = (byte) (value & 0xffL);
        dataBuf[1] = (byte) ((value & 0xff00L) >> 8);
        dataBuf[2] = (byte) ((value & 0xff0000L) >> 16);
        dataBuf[3] = (byte) ((value & 0xff000000L) >> 24);
        out.write(dataBuf);
    }

    /**
     * Flushing and closing also finishes a gzip or deflate stream; any exception, including one
     * from an unset stream, is swallowed.
     */
    public void close() {
        try {
            out.flush();
            out.close();
        } catch (Exception e) {
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setTextContentType(String contentType, String charset) {
        this.contentType = contentType;
        if (charset != null)
            this.charset = charset;

        isTextType = true;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public void disableCompressing() {
        compressing = false;
    }

    public void useDeflate() {
        useGZIP = false;
    }

    public void setHeader(String headerName, String headerValue) {
        response.setHeader(headerName, headerValue);
    }

    public void setContentOutputStream(OutputStream outStream) {
        out = outStream;
    }

    public OutputStream getContentOutputStream() {
        return out;
    }

    public HttpServletResponse getServletResponse() {
        return response;
    }
}
