/*
 * Static helpers for reading and writing files, copying streams, copying and moving files,
 * searching a web application's resource tree, creating uniquely named files and deleting
 * directory trees. The readers collect the whole content in memory through a ByteArrayOutputStream
 * fed by 4096-byte reads, and close their stream even on failure while ignoring close errors.
 * copyFile and moveFile hand the byte transfer to copyFully. createUniqueFile takes its timestamp
 * from Utils.currDateFilenameStr.
 */
package valtator.server.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

public class IOUtils
{
  /**
   * The UTF-8 byte order mark, compared with the first three bytes of a file.
   */
  private static final byte[] bom = {(byte)0xEF, (byte)0xBB, (byte)0xBF};

  //-------------------------------------------------------------
  // I/O based methods
  //-------------------------------------------------------------

  public static String readTextFile(File fileObj, String encoding) throws IOException
  {
    BufferedInputStream stream = null;
    ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream(8192);
    try
    {
      final int bufferSize = 4096;
      stream = new BufferedInputStream(new FileInputStream(fileObj), 8192);
      byte[] buffer = new byte[bufferSize];
      boolean firstBuffer = true;
      int numBytes;
      while ((numBytes = stream.read(buffer, 0, bufferSize)) != -1)
      {
        //filter out UTF8 preamble
        if (firstBuffer)
        {
          firstBuffer = false;
          // Only the first chunk is checked, and only when the encoding is UTF-8 in any letter
          // case. In a file shorter than three bytes, the unread bytes of the fresh buffer are
          // zero and never match. Example: a first read of 100 bytes that starts with the mark
          // writes 97 bytes, from offset 3.
          if ("UTF-8".equalsIgnoreCase(encoding) && buffer[0] == bom[0] && buffer[1] == bom[1] && buffer[2] == bom[2])
          {
            arrayOutput.write(buffer, 3, numBytes - 3);
            continue;
          }
        }
        arrayOutput.write(buffer, 0, numBytes);
      }

      // A null encoding decodes with the platform default charset. An unknown charset name throws
      // UnsupportedEncodingException.
      if (encoding == null)
        return arrayOutput.toString();
      else
        return arrayOutput.toString(encoding);
    }
    finally
    {
      if (stream != null)
      {
        try { stream.close(); }
        catch (IOException ex) { }
      }
    }
  }

  public static byte[] readFile(File fileObj) throws IOException
  {
    if (!fileObj.isFile())
      throw new IllegalArgumentException("Not a file");
    // The length only sizes the output buffer. Files larger than 200 * 1024 * 1024 = 209,715,200
    // bytes are refused before any reading.
    int length = (int) fileObj.length();
    if (length > 200 * 1024 * 1024)
      throw new UnsupportedOperationException("Exceeded file-size limit");
    return readStreamAll(new FileInputStream(fileObj), length);
  }

  public static byte[] readStreamAll(InputStream stream, int totalLength) throws IOException
  {
    stream = new BufferedInputStream(stream, 8192);

    // A length of zero or less, for an unknown size, falls back to an initial capacity of 8192.
    // The length never limits reading, which always runs to the end of the stream.
    if (totalLength < 1)  //possibly multipart
      totalLength = 8192;

    ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream(totalLength);
    try
    {
      final int bufferSize = 4096;
      byte[] buffer = new byte[bufferSize];

      int numBytes;
      while ((numBytes = stream.read(buffer, 0, bufferSize)) != -1)
        arrayOutput.write(buffer, 0, numBytes);

      return arrayOutput.toByteArray();
    }
    finally
    {
      // Closing the buffered wrapper also closes the caller's stream.
      try { stream.close(); }
      catch (IOException ex) { }
    }
  }

  public static void writeFile(File file, byte[] data, boolean append) throws IOException
  {
    BufferedOutputStream out = null;
    try
    {
      out = new BufferedOutputStream(new FileOutputStream(file, append), 4096);
      // Data of up to 4096 bytes is written in one call. An empty array writes nothing, but the
      // file is still created, or truncated when append is false.
      if (data.length <= 4096)
        out.write(data, 0, data.length);
      else
      {
        int offset = 0;
        // Writes 4096-byte slices, flushing after each. Example: 10000 bytes go out as 4096, 4096
        // and 1808, then len becomes 0 and the loop ends.
        for (int len = 4096; len > 0; len = data.length - offset)
        {
          if (len > 4096)
            len = 4096;
          out.write(data, offset, len);
          out.flush();
          offset += len;
        }
      }
    }
    finally
    {
      if (out != null)
        try { out.close(); } catch (IOException ex) {}
    }
  }

  /**
   * Returns the number of bytes copied. Nothing is flushed explicitly, so with closeStreams false
   * the caller must flush or close a buffered output. With true, both streams are closed even when
   * a read or write throws.
   */
  public static long copyFully(InputStream in, OutputStream out, boolean closeStreams) throws IOException
  {
    byte[] buffer = new byte[4096];
    long count = 0;
    try
    {
      int numBytesRead;
      while ((numBytesRead = in.read(buffer)) != -1)
      {
        out.write(buffer, 0, numBytesRead);
        count += numBytesRead;
      }

      return count;
    }
    finally
    {
      if (closeStreams)
      {
        try { in.close(); }
        catch (IOException ex) { }
        try { out.close(); }
        catch (IOException ex) { }
      }
    }
  }

  public static void copyFile(File fileFrom, File fileTo) throws IOException
  {
    // The result of delete is ignored. If the target cannot be opened, the input is closed before
    // rethrowing. Otherwise copyFully closes both streams.
    if (fileTo.exists())
      fileTo.delete();

    InputStream in = new BufferedInputStream(new FileInputStream(fileFrom));
    OutputStream out;
    try { out = new BufferedOutputStream(new FileOutputStream(fileTo)); }
    catch (IOException ex) { in.close(); throw ex; }
    copyFully(in, out, true);
  }

  public static void moveFile(File fileFrom, File fileTo, boolean deleteOrig) throws IOException
  {
    if (fileTo.exists())
      fileTo.delete();

    // renameTo reports failure by returning false rather than throwing. The copy then leaves the
    // original in place until the deleteOrig step.
    if (!fileFrom.renameTo(fileTo)) //fall back to copying if the rename fails
    {
      copyFully(
        new BufferedInputStream(new FileInputStream(fileFrom)),
        new BufferedOutputStream(new FileOutputStream(fileTo)),
        true);
    }

    // After a successful rename fileFrom no longer exists, so deleteOrig only matters after a
    // copy.
    if (deleteOrig && fileFrom.exists())
      fileFrom.delete();
  }

  /**
   * Depth-first search. All entries of a directory are checked, in the set's iteration order,
   * before any subdirectory is entered, and the first path ending in ext wins. Returns null when
   * the prefix has no resources or nothing matches. With saveFilename, the matching path is stored
   * in the context attribute before the stream is returned.
   */
  public static InputStream findResourceStream(String prefixPath, String ext, ServletContext context, boolean saveFilename)
  {
    Set<String> pathSet = context.getResourcePaths(prefixPath);
    if (pathSet == null)
      return null;

    List<String> subdirList = new ArrayList<String>(pathSet.size());
    for (String path : pathSet)
    {
      if (path.endsWith(ext))
      {
        //match found
        if (saveFilename)
          context.setAttribute("valtator.filePath", path);
        return context.getResourceAsStream(path);
      }

      // getResourcePaths marks directories with a trailing slash, so only those are searched
      // recursively.
      if (path.charAt(path.length() -1) == '/')  //only consider sub-directories
        subdirList.add(path);
    }

    for (String subdir : subdirList)
    {
      InputStream stream = findResourceStream(subdir, ext, context, saveFilename);
      if (stream != null)
        return stream;
    }

    return null;
  }

  //-------------------------------------------------------------
  // Filesystem based methods
  //-------------------------------------------------------------

  public static File createUniqueFile(File dirPath, String fileName, String fileExt) throws IOException
  {
    // Builds fileName-<yyyyMMdd-HHmmss> plus fileExt, which must include its own dot. If that name
    // is taken it tries -1, -2 and so on, e.g. report-<stamp>.csv, then report-<stamp>-1.csv.
    // createNewFile creates atomically, so two callers in the same second get different files.
    StringBuilder builder = new StringBuilder(fileName.length() + 16);
    builder.append(fileName);
    builder.append('-');
    builder.append(Utils.currDateFilenameStr());
    String baseName = builder.toString();

    File result = new File(dirPath, baseName + fileExt);
    for (int i = 1; !result.createNewFile(); i++)
      result = new File(dirPath, baseName + '-' + i + fileExt);

    return result;
  }
  
  /**
   * Returns -1 when the path is not a regular file, 0 when reading is denied or not possible, and
   * 1 when readable. The security manager is checked first, so a denied path gives 0 even if it
   * does not exist.
   */
  public static int checkFileReadability(String filePath)
  {
    SecurityManager secMgr = System.getSecurityManager();
    if (secMgr != null)
    {
      try
      {
        secMgr.checkRead(filePath);
      }
      catch (SecurityException ex)
      {
        return 0;
      }
    }

    File file = new File(filePath);
    if (!file.isFile())
      return -1;
    if (!file.canRead())
      return 0;

    return 1;
  }

  /**
   * Returns false for a regular file and true when nothing exists at the path. It stops at the
   * first child that cannot be deleted, leaving earlier deletions done. A null listing, when the
   * directory cannot be read, also gives false.
   */
  public static boolean deleteDirectory(File dir)
  {
    if (dir.isFile())
      return false;

    if (!dir.exists())
      return true;

    File[] children = dir.listFiles();
    if (children == null)
      return false;
    for (File child : children)
    {
      if (child.isFile())
      {
        if (!child.delete())
          return false;
      }
      else
      {
        if (!deleteDirectory(child))
          return false;
      }
    }

    return dir.delete();
  }

}
