/*
 * String helpers for a servlet application: timestamp formatting, parsing key=value and line-based
 * text, splitting, decoding and encoding query strings, reading cookies, escaping text for XML
 * attributes, and percent-encoding URLs. Each method is static and works only on its arguments and
 * the three shared formatters.
 */
package valtator.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class Utils
{
  /**
   * Shared formatters: seconds resolution, milliseconds, and a file-name form without spaces or
   * colons.
   */
  private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", null, null);
  private static final FastDateFormat dateMilliFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS", null, null);
  private static final FastDateFormat dateFilenameFormat = FastDateFormat.getInstance("yyyyMMdd-HHmmss", null, null);

  public static String currDateStr()
  {
    return dateFormat.format(System.currentTimeMillis());
  }

  public static String currDateMilliStr()
  {
    return dateMilliFormat.format(System.currentTimeMillis());
  }

  public static String currDateFilenameStr()
  {
    return dateFilenameFormat.format(System.currentTimeMillis());
  }

  /**
   * Reads key=value lines, trimming both sides and splitting at the first '='. Example: " a = b=c
   * " gives key "a" and value "b=c". Lines without '=' or starting with '#' are skipped, and a
   * later duplicate key overwrites an earlier one.
   */
  public static Properties constructProperties(String source)
  {
    if (source == null)
      return null;

    BufferedReader reader = new BufferedReader(new StringReader(source));
    Properties target = new Properties();
    while(true)
    {
      String line = null;
      try { line = reader.readLine(); }
      catch (IOException ex) { break; }
      if (line == null)
        break;

      int index = line.indexOf('=');
      // An empty line has no '=', so charAt(0) is never reached for it.
      if (index == -1 || line.charAt(0) == '#')
        continue;

      // The post-increment makes the key end before '=' and the value start after it.
      try { target.setProperty(line.substring(0, index++).trim(), line.substring(index).trim()); } catch (IndexOutOfBoundsException ex) { }
    }

    return target;
  }

  /**
   * Returns each trimmed, non-empty line in order, or null for null input.
   */
  public static ArrayList constructLineList(String source)
  {
    if (source == null)
      return null;

    BufferedReader reader = new BufferedReader(new StringReader(source));
    ArrayList target = new ArrayList();
    while(true)
    {
      String line = null;
      try { line = reader.readLine(); }
      catch (IOException ex) { break; }
      if (line == null)
        break;

      line = line.trim();
      if (line.length() == 0)
        continue;
      target.add(line);
    }

    return target;
  }

  /**
   * Splits on '&' and skips tokens without '='. With utf8Encode, the value is only re-decoded from
   * ISO-8859-1 bytes into the given encoding and %20 becomes a space. Otherwise URLDecoder turns
   * '+' into a space and decodes %xx escapes. An unsupported encoding keeps the value unchanged.
   */
  public static void divideParams(String query, String encoding, Map<String, String> params, boolean utf8Encode)
  {
    StringTokenizer st = new StringTokenizer(query, "&");
    while(st.hasMoreTokens())
    {
      String param = st.nextToken();
      int eq = param.indexOf('=');
      if (eq == -1)
        continue;

      String key = param.substring(0, eq);
      String value = param.substring(eq + 1);

      try
      {
        if (utf8Encode)
        {
          // Example: the two chars U+00C3 U+00A9 become bytes C3 A9, which UTF-8 decodes to é.
          value = new String(value.getBytes("ISO-8859-1"), encoding);
          if (value.indexOf("%20", 0) != -1)
            value = value.replace("%20", " ");
        }
        else
          value = URLDecoder.decode(value, encoding);
      }
      catch (UnsupportedEncodingException ex) { }
      catch (IllegalArgumentException ex) { continue; } // a malformed escape: this value is skipped
      params.put(key, value);
    }
  }

  //encodes criteria values (after '=' characters) using the given encoding
  public static String encodeQueryString(String query, String encoding) throws UnsupportedEncodingException
  {
    // Names are copied as they are and only values are encoded; pairs without '=' are dropped.
    // Example: "q=a b&x" gives "q=a+b".
    StringBuilder result = new StringBuilder(query.length() * 2);

    StringTokenizer st = new StringTokenizer(query, "&");
    boolean firstParam = true;
    while(st.hasMoreTokens())
    {
      String rawParam = st.nextToken();
      int eq = rawParam.indexOf('=', 0);
      if (eq == -1)
        continue;
      String paramName = rawParam.substring(0, eq);
      String paramValue = rawParam.substring(eq + 1);
      paramValue = URLEncoder.encode(paramValue, encoding);

      if (firstParam)
        firstParam = false;
      else
        result.append('&');


      result.append(paramName).append('=').append(paramValue);
    }

    return result.toString();
  }

  /**
   * Returns the first cookie with this name, URL-decoded as UTF-8 when asked, or null when none
   * matches or there are no cookies.
   */
  public static String getCookie(String name, boolean urlDecode, HttpServletRequest request)
  {
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (name.equals(cookie.getName()))
        {
          String value = cookie.getValue();
          if (urlDecode)
          {
            try { return URLDecoder.decode(value, "UTF-8"); }
            catch (UnsupportedEncodingException ex) { }
          }

          return value;
        }
      }
    }

    return null;
  }

  public static boolean isNumberChar(char chr)
  {
    return chr >= '0' && chr <= '9';
  }

  /**
   * Replaces &, ' and < with numeric character references.
   */
  public static String escapeToAttrValues(String source)
  {
    String target = source;
    if (source == null)
      return target;

    // '&' is replaced first, so the ampersands added by the later replacements are not escaped
    // again.
    if (source.indexOf('&', 0) != -1)
      source = target = source.replace("&", "&#38;");
    if (source.indexOf('\'', 0) != -1)
      source = target = source.replace("'", "&#39;");
    if (source.indexOf('<', 0) != -1)
      source = target = source.replace("<", "&#60;");

    return target;
  }

  /**
   * Newlines become &#10; after the attribute escaping.
   */
  public static String escapeMultiLineText(String source)
  {
    if (source == null)
      return null;
    String target = escapeToAttrValues(source);
    if (target.indexOf('\n', 0) != -1)
      target = target.replace("\n", "&#10;");
    return target;
  }

  public static String encodeHttpURL(String source, String encoding) throws UnsupportedEncodingException
  {
    int scheme = source.indexOf("://", 0);
    if (scheme == -1)
      return source;
    // The search starts after "://". A URL with no '/' after the host is returned unchanged.
    int domain = source.indexOf('/', scheme +3);
    if (domain == -1)
      return source;

    int len = source.length();
    StringBuilder builder = new StringBuilder(len * 2);
    int start = domain + 1;
    builder.append(source.substring(0, start));

    boolean beforeParams = true;
    int i = start;
    for (; i < len; i++)
    {
      char chr = source.charAt(i);
      if (beforeParams)
      {
        if (chr == '/' || chr == '?')
        {
          builder.append(URLEncoder.encode(source.substring(start, i), encoding).replace("+", "%20"));
          builder.append(chr);
          start = i +1;
          if (chr == '?')
            beforeParams = false;
        }
        else if (chr == '#')
        {
          builder.append(URLEncoder.encode(source.substring(start, i), encoding).replace("+", "%20"));
          builder.append('#');
          builder.append(URLEncoder.encode(source.substring(i +1), encoding));
          start = len;
          break;
        }
      }
      else
      {
        if (chr == '=' || chr == '&')
        {
          builder.append(URLEncoder.encode(source.substring(start, i), encoding));
          builder.append(chr);
          start = i +1;
        }
        else if (chr == '#')
        {
          builder.append(URLEncoder.encode(source.substring(start, i), encoding));
          builder.append('#');
          builder.append(URLEncoder.encode(source.substring(i +1), encoding));
          start = len;
          break;
        }
      }
    }

    // Encodes the text after the last separator. Only a path tail gets '+' replaced by %20.
    if (start < len)
    {
      String rest = URLEncoder.encode(source.substring(start), encoding);
      builder.append(beforeParams ? rest.replace("+", "%20") : rest);
    }

    return builder.toString();
  }
}
