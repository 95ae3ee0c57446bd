/*
 * Parses XML from a file, stream or reader into a JDOM2 Document using a fixed pool of three SAX
 * engines held in a blocking queue. Each parse takes an engine, waiting while all are busy, and
 * puts it back in a finally block, so a failed parse does not shrink the pool. The pool is filled
 * in the static initializer from one SAXBuilder with external entities turned off.
 */
package valtator.server.util;

import valtator.server.AIServer;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.SAXEngine;

public class Jdom2Parser {
  private static int parserNo = 3;
  private static BlockingQueue<SAXEngine> simpleParsers;

  private Jdom2Parser() {} // prevent instantiation

  public static Document parse(File file) throws Exception
  {
    // Blocks until another thread returns an engine, so at most three parses run at once.
    SAXEngine engine = simpleParsers.take();
    try {
      return engine.build(file);
    }
    finally
    {
      simpleParsers.put(engine);
    }
  }

  public static Document parse(InputStream stream) throws Exception
  {
    SAXEngine engine = simpleParsers.take();
    try {
      return engine.build(stream);
    }
    finally
    {
      simpleParsers.put(engine);
    }
  }

  public static Document parse(Reader reader) throws Exception
  {
    SAXEngine engine = simpleParsers.take();
    try {
      return engine.build(reader);
    }
    finally
    {
      simpleParsers.put(engine);
    }
  }

  public static boolean write(Document document)
  {
    return false;
  }

  static
  {
    SAXBuilder sb = new SAXBuilder();
    // Whitespace-only text between elements is dropped from built documents.
    sb.setIgnoringBoundaryWhitespace(true);
    // do not resolve external entities
    sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    try {
      simpleParsers = new ArrayBlockingQueue<SAXEngine>(parserNo);
      for (int i = 0; i < parserNo; i++)
      {
        // Each engine takes the builder's settings when it is built, so the features must be set
        // before this loop.
        simpleParsers.put(sb.buildEngine());
      }
    }
    catch (Exception ex) {
      AIServer.serverLogger().error("Jdom2Parser.staticInit", -1, "init fail", ex);
      // After a failure the pool is null and the error is logged.
      simpleParsers = null;
    }
  }
}
