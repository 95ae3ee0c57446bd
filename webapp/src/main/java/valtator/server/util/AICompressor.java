package valtator.server.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 응답 데이타를 문자열변수에 담았다가 한꺼번에 압축한다. 출력 스트림에 한번만 write 한다.
 */
public class AICompressor
{
	private final int scheme;
	private final OutputStream out;
	private final String enc;
	private final StringBuffer buf;
	private final ByteArrayOutputStream bytes;
	
	private static int bufSize = 1024;
	private static final char NL = 0x000A;	// '\n'

	public static final int COMP_DEFLATE = 1;
	public static final int COMP_GZIP = 2;
	public static final String COMP_DEFLATE_STR = "deflate";
	public static final String COMP_GZIP_STR = "gzip";

	/**
	 * @param scheme 압축스킴. COMP_DEFLATE, COMP_GZIP 등
	 * @param out 출력스트림
	 * @param enc 출력 인코딩
	 * @param size 버퍼의 초기 크기. 0 이하이면 기본 크기를 사용한다.
	 */
	public AICompressor(int scheme, OutputStream out, String enc, int size)
	{
		this.scheme = scheme;
		this.out = out;
		this.enc = enc;
		bytes = null;
		if (size <= 0)
			buf = new StringBuffer();
		else
			buf = new StringBuffer(size);
	}
	
	/**
	 * @param scheme 압축스킴. COMP_DEFLATE, COMP_GZIP 등
	 * @param out 출력스트림
	 * @param size 버퍼의 초기 크기. 0 이하이면 기본 크기를 사용한다.
	 */
	public AICompressor(int scheme, OutputStream out, int size)
	{
		this.scheme = scheme;
		this.out = out;
		this.enc = null;
		buf = null;
		if (size <= 0)
			bytes = new ByteArrayOutputStream(90*1024/30);
		else
			bytes = new ByteArrayOutputStream(size);
	}
	
	
	public void print(String s)
	{
		buf.append(s);
	}
	
	public void println(String s)
	{
		buf.append(s).append(NL);
	}


	public void write(byte b[])
	{
		try {
			bytes.write(b);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/*
	 * 한번에 압축할 정도의 데이타 사이즈가 주어진다고 본다.
	 * 응답되어야 할 데이타가 너무 크면 이 데이타를 담아놓기 위한 변수의 크기도 커진다. 
	 * 따라서 response stream 에 직접 스트림을 연결해야 한다면 버퍼링된 데이타를 지원하는 다른 압축로직이 필요하다.
	 */
	public void finish() throws IOException
	{
		if (buf != null) {
			byte[] a = buf.toString().getBytes(enc);
			if (scheme == COMP_DEFLATE)
				writeBulkDeflate(out, a);
			else if (scheme == COMP_GZIP)
				writeBulkGzip(out, a);
		} else {
			if (scheme == COMP_DEFLATE)
				writeBulkDeflate(out, bytes.toByteArray());
			else if (scheme == COMP_GZIP)
				writeBulkGzip(out, bytes.toByteArray());
		}
	}
	
	
	/**
	 * @return COMP_DEFLATE, COMP_GZIP
	 */
	public static int confirmCompressionSchemeName(String schemeName)
	{
		if (COMP_DEFLATE_STR.equals(schemeName))
			return COMP_DEFLATE;
		if (COMP_GZIP_STR.equals(schemeName))
			return COMP_GZIP;
		return COMP_DEFLATE;
	}


	public static void writeBulkGzip(final OutputStream os, final byte[] bytes) throws IOException
	{
		GZIPOutputStream gz = new GZIPOutputStream(os, bufSize);
		gz.write(bytes, 0, bytes.length);
		gz.finish();
	}
	
	
	public static void writeBulkDeflate(final OutputStream os, final byte[] bytes) throws IOException
	{
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(bytes);
		d.finish();	// 입력을 모두 소진하면 deflation 이 완료된다.
		byte[] buf = new byte[bufSize];
		int len;
		while ((len = d.deflate(buf, 0, bufSize)) != 0)
			os.write(buf, 0, len);
		d.end();
	}


	/*
	 * 수신측에서 전송규약에 따라서 압축해제해야 하는 경우 사용한다.
	 */
	public static byte[] decompress(InputStream is, int scheme) throws IOException
	{
		InputStream inStream = null;
		if (scheme == COMP_GZIP)
			inStream = new BufferedInputStream(new GZIPInputStream(is));
		else if (scheme == COMP_DEFLATE)
			inStream = new BufferedInputStream(new InflaterInputStream(is));
		else
			return null;
		
		byte[] buf = new byte[512];
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		int len = 0;
		try {
			while ((len = inStream.read(buf, 0, 512)) != -1)
				os.write(buf, 0, len);
		} finally {
			inStream.close();	// closes is too
		}
		return os.toByteArray();
	}
}
