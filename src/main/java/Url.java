/*
 * Parses a location into scheme, authority, user info, host, port, path, query and fragment, and
 * resolves relative locations against a base Url. The private constructor trims the text, picks up
 * a recognised scheme, copies fields from the base when the scheme is absent or the same, and
 * splits off the fragment. It then calls parseInto, which escapes the query, reads the authority,
 * builds and normalises the path and writes everything back into the fields. toExternalForm turns
 * the fields back into text, and resolve chains the two steps; the other static helpers encode,
 * split and query URL strings on their own.
 */
import java.util.Hashtable;

public final class Url {
  private String scheme;
  public String host;
  /**
   * -1 stands for no explicit port; parseInto resets it to -1 before reading a port from the
   * authority.
   */
  private int port = -1;
  /**
   * Holds the path followed by "?" and the query when a query is set, rebuilt at the end of
   * parseInto.
   */
  private String file;
  private String query;
  private String authority;
  public String path;
  private String userInfo;
  private String fragment;

  /**
   * Parses the given text as a URL. Only the http, https and wtai
   * schemes are recognised as schemes.
   */
  public Url(String location) {
    // A null base means nothing is inherited, so any field the text does not supply stays null, or
    // -1 for the port.
    this(null, location);
  }

  /**
   * Construct a URL object from the given location, resolving it
   * against the given base URL when it is relative.
   *
   * @param base the URL to resolve against, or null
   * @param location a non-null string to use to make the URL
   */
  private Url(Url base, String location) {
    String protocol;
    int start, i;
    char c;

    // make canonical:
    int len = location.length();
    // Characters at or below a space are dropped at both ends; len and start then bound all later
    // parsing, while location itself is never cut.
    while (len > 0 && location.charAt(len-1) <= ' ') {
      len--;
    }
    start = 0;
    while (start < len && location.charAt(start) <= ' ') {
      start++;
    }
    // A location that starts with '#' skips the scheme scan, so a fragment is never read as a
    // scheme.
    boolean fragmentOnly = start < location.length() &&
        location.charAt(start) == '#';
    protocol = null;
    for (i = start; !fragmentOnly && i < len && (c = location.charAt(i)) != '/'; i++) {
      if (c == ':') {
        String p = location.substring(start, i).toLowerCase();
        if ("http".equals(p) || "wtai".equals(p) || "https".equals(p)) {
          protocol = p;
          start = i + 1;
        }
        break;
      }
    }
    this.scheme = protocol;
    // inherit from base if required:
    boolean inherited = false;
    if (base != null && (protocol == null || protocol.equals(base.scheme))) {
      // When the base path is absolute, a location with the base's own scheme is treated as
      // relative too, so its missing parts are taken from the base.
      if (base.path != null && base.path.startsWith("/")) {
        protocol = null;
      }
      if (protocol == null) {
        this.scheme = base.scheme;
        this.authority = base.authority;
        this.userInfo = base.userInfo;
        this.host = base.host;
        this.port = base.port;
        this.file = base.file;
        this.path = base.path;
        inherited = true;
      }
    }

    // extract fragment if there:
    int hash = location.indexOf('#', start);
    // The fragment ends at the trimmed length, and len is pulled back to the '#' so that parseInto
    // never sees the fragment.
    if (hash >= 0) {
      this.fragment = location.substring(hash + 1, len);
      len = hash;
    }
    // if inheriting everything except possibly path, query and fragment,
    // inherit those too if not set:
    if (inherited && start == len) {
      // For a location that is empty or only "#x", the base query is kept, and the base fragment
      // is kept only when the location gives none.
      this.query = base.query;
      if (this.fragment == null) {
        this.fragment = base.fragment;
      }
    }

    // this is passed as the base, so parseInto starts from the fields just inherited or left null
    // and overwrites only what the text supplies.
    this.parseInto(this, location, start, len);
  }

  /**
   * Percent-encodes the given text, leaving common URL punctuation
   * characters unescaped.
   */
  private static String escapeUnsafe(String s) {
    String escaped = s;
    try {
      escaped = encodeWith(s, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
    } catch (Exception e) {
      return s;
    }
    return escaped;
  }

  /**
   * Works on local copies of base's fields and writes them all back at the end, so base's values
   * survive wherever the text does not replace them.
   */
  private void parseInto(Url base, String url, int start, int len) {
    String authority = base.authority;
    String userInfo = base.userInfo;
    String host = base.host;
    int port = base.port;
    String query = base.query;
    String fragment = base.fragment;
    String path = base.path;
    boolean buildpath = false;
    // set when the location begins with its query:
    boolean queryOnly = false;
    // extract query if there:
    if (start < len) {
      // check for query:
      int qu = url.indexOf('?');
      // True for a location such as "?a=1", whose '?' sits exactly at start; it later cuts the
      // inherited path back to its directory.
      queryOnly = qu == start;
      // A '?' at or beyond len lies inside the fragment and is ignored.
      if (qu != -1 && qu < len) {
        String qa = url.substring(qu+1, len);
        if (!GeneralUtils.isEmpty(qa)) {
          StringBuffer queryqb = new StringBuffer();
          String[] queryParams = GeneralUtils.split(qa, "&");

          for (int count = 0; count < queryParams.length; count++) {
            int indexOfEquals = -1;
            if ((indexOfEquals = queryParams[count].indexOf('=')) != -1) {
              // ok, we have a query param, do the key separately
              // from value.
              String first = queryParams[count].substring(0, indexOfEquals);
              String second = queryParams[count].substring(indexOfEquals + 1);

              // Key and value are escaped separately, so the '=' between them is kept and '%'
              // stays in the allowed list, which leaves escapes already in the text alone. For
              // example "q=a b" becomes "q=a%20b". A parameter with no '=' is copied unchanged.
              first = escapeUnsafe(first);
              second = escapeUnsafe(second);

              queryqb.append(first);
              queryqb.append('=');
              queryqb.append(second);
            } else {
              queryqb.append(queryParams[count]);
            }

            if (count != (queryParams.length - 1)) {
              queryqb.append('&');
            }
          }
          qa = queryqb.toString();
        }
        query = qa;

        if (len > qu) {
          len = qu;
        }
        // url is cut at the '?' so the authority and path steps below cannot read into the query.
        url = url.substring(0, qu);
      }
    }
    // extract host, port and parse and absolutize path:
    if (start <= len-2 && url.charAt(start)=='/' && url.charAt(start + 1)=='/') {
      start += 2;
      int ds;
      // The authority ends at the next '/', or else at '?', or else at len, and never past len,
      // where the fragment begins.
      if ((ds = url.indexOf('/', start)) < 0 &&
          (ds = url.indexOf('?', start)) < 0 || ds > len) {
        ds = len;
      }
      // extract host/port:
      host = authority = url.substring(start, ds);
      int j;
      if ((j = authority.indexOf('@')) != -1) {
        userInfo = authority.substring(0, j);
        host = authority.substring(j+1);
      } else {
        userInfo = null;
      }
      if (host != null) {
        int portSep = host.indexOf(':');
        port = -1;
        if (portSep >= 0) {
          if (host.length() > portSep+1) {
            port = GeneralUtils.parsePort(host.substring(portSep+1));
          }
          // A parsed port of 0 leaves the colon and port text in host, while "h:" with nothing
          // after the colon keeps port at -1 and strips the colon. A value below -1 throws
          // IllegalArgumentException.
          if (port != 0) {
            host = host.substring(0, portSep);
          }
        }
      } else {
        host = "";
      }
      if (port < -1) {
        throw new IllegalArgumentException();
      }
      start = ds;
      // A non-empty authority clears the inherited path, so "//other/x" does not reuse the
      // directory of the base.
      if (authority != null && authority.length() > 0) {
        // Reset base path.
        path = "";
      }
    }
    if (host == null) {
      host = "";
    }
    // parse the path:
    if (start < len) {
      if (url.charAt(start) == '/') {
        // absolute path
        path = url.substring(start, len);
      } else if (path != null && path.length() > 0) {
        // relative path
        buildpath = true;
        // The relative text is appended to the directory of the current path. For example base
        // path "/a/b.html" and location "c.html" give "/a/c.html". A path with no '/' under an
        // authority gets a "/" between the two parts.
        int p = path.lastIndexOf('/');
        String dirPath = path.substring(0, p+1);
        String j = "";
        if (p == -1 && authority != null) {
          j = "/";
        }
        path = dirPath + j + url.substring(start, len);
      } else {
        // no path on base - leave it out
        String s = (authority != null) ? "/" : "";
        path = s + url.substring(start, len);
      }
    } else if (queryOnly && path != null) {
      // For a query-only location the path is cut back to its directory, so "/a/b.html" with "?q"
      // becomes "/a/".
      int lastSlash = path.lastIndexOf('/');
      if (lastSlash < 0) {
        lastSlash = 0;
      }
      path = path.substring(0, lastSlash) + "/";
    }
    if (path == null) {
      path = "";
    }
    // Only paths built from a relative location are normalised. The first step rewrites "/a/./b"
    // as "/a/b".
    if (buildpath) {
      String part2 = "/./";
      int i2 = -1;
      while ((i2 = path.indexOf(part2)) >= 0) {
        path = new StringBuffer(path.substring(0,i2)).append(path.substring(i2 + 2)).toString();
      }
      part2 = "/../";
      mainloop:
      while (true) {
        // The match must lie after index 0, so a leading "/../" is left for the root check below.
        // Each match removes the segment before it, so "/a/b/../c" becomes "/a/c", and the scan
        // restarts from the beginning after every removal.
        for (i2 = 0; (i2 = path.indexOf(part2, i2)) > 0; i2 += 3) {
          int prev = path.lastIndexOf('/', i2 - 1);
          if (prev >= 0) {
            path = new StringBuffer().append(path.substring(0, prev)).append(path.substring(i2 + 3)).toString();
            continue mainloop;
          }
        }
        break;
      }
      part2 = "/..";
      i2 = 0;
      // A trailing ".." drops the segment before it, so "/a/b/.." becomes "/a/".
      while (path.endsWith(part2) && (i2 = path.lastIndexOf('/', path.indexOf(part2)-1)) >= 0) {
        path = path.substring(0, i2 + 1);
      }
      part2 = "./";
      if (path.startsWith(part2) && path.length() > 2) {
        path = path.substring(2);
      }
      part2 = "/.";
      if (path.endsWith(part2)) {
        path = path.substring(0, path.length()-1);
      }
    }
    // keep the path from climbing above the root.
    if (path.startsWith("/../")) {
      // "/../x" becomes "/x". Only one leading "/.." is removed here.
      path = path.substring(3, path.length());
    }

    // The scheme is copied as the constructor set it; parseInto never changes it.
    String sch = base.scheme;
    String frag = fragment;
    String qry = query;
    String pth = path;
    String usr = userInfo;
    String auth = authority;
    int prt = port;
    String hst = host;
    String scheme = sch;

    // copy the result back to 'this':
    base.scheme = scheme;
    base.host = hst;
    base.port = prt;
    base.file = qry == null ? pth : pth + "?" + qry;
    base.userInfo = usr;
    base.path = pth;
    base.fragment = frag;
    base.query = qry;
    base.authority = auth;
  }

  /**
   * Canonical respresentation of a URL object as a string.
   */
  public static String toExternalForm(Url u) {
    // The buffer is sized in advance, and one character for ':' is counted even when there is no
    // scheme. Port and user info are written only as part of the authority string, never from host
    // or port.
    int len = (u.scheme == null ? 0 : u.scheme.length()) + 1;
    if (u.authority != null && u.authority.length() > 0) {
      len += 2 + u.authority.length();
    }
    if (u.path != null) {
      len += u.path.length();
    }
    if (u.query != null) {
      len += 1 + u.query.length();
    }
    if (u.fragment != null) {
      len += 1 + u.fragment.length();
    }
    StringBuffer buf = new StringBuffer(len);
    if (u.scheme != null) {
      buf.append(u.scheme); buf.append(":");
    }
    if (u.authority != null && u.authority.length() > 0) {
      buf.append("//");
      buf.append(u.authority);
    }
    if (u.path != null) {
      // An empty path is written as "/", so an authority is always followed by a slash.
      buf.append(u.path.length() == 0 ? "/" : u.path);
    }
    if (u.query != null) {
      buf.append('?');
      buf.append(u.query);
    }
    if (u.fragment != null) {
      buf.append("#");
      buf.append(u.fragment);
    }
    return buf.toString();
  }

  /**
   * Works on the bytes from GeneralUtils.toBytes. A space becomes %20 and a newline becomes %0A;
   * ASCII letters, digits, '.', '-', '_', '*' and any byte listed in includechars are kept, and
   * every other byte becomes '%' plus lowercase hex. Empty input gives "", and on an exception the
   * text is returned unchanged.
   */
  public static final String encodeWith(String url, String includechars) {
    if (GeneralUtils.isEmpty(url)) {
      return "";
    }
    String utf8 = url;
    try {
      StringBuffer sb = new StringBuffer();
      byte bytes[] = GeneralUtils.toBytes(url);
      for (int i = 0; i < bytes.length; i++) {
        byte b = bytes[i];
        if (b == 32) {
          sb.append("%20");
        } else if (b == 0x0A) {
          sb.append("%0A");
        } else if ((b >= 0x30 && b <= 0x39) || // '0'..'9'
            (b >= 0x41 && b <= 0x5A) ||       // 'A'..'Z'
            (b >= 0x61 && b <= 0x7A) ||       // 'a'..'z'
            (b == 0x2E) || (b == 0x2D) ||     // '.', '-'
            (b == 0x5F) || (b == 0x2A)) {     // '_', '*'
          sb.append((char) b);
        } else if (includechars != null &&
                   includechars.indexOf(b) != -1) {
          sb.append((char) b);
        } else {
          sb.append('%');
          // For a negative byte such as -61, toHexString gives "ffffffc3", so only the last two
          // digits "c3" are kept; a single digit such as "9" gets a leading zero.
          String s = Integer.toHexString(b);
          if (s.length() < 2) {
            sb.append('0');
          } else if (s.length() > 2) {
            s = s.substring(s.length()-2);
          }
          sb.append(s);
        }
      }
      utf8 = sb.toString();
    } catch (Exception e) {
    }
    return utf8;
  }

  /**
   * Parse a filename if available in the uriString. If no filename
   * 'file' is returned.
   */
  public static String getFileName(String uristring) {
    // The last split part is taken only when the split gives more than one part; otherwise the
    // name stays "file".
    String[] filename =
      GeneralUtils.split(uristring, "/", false);
    String filepath = "file";
    if (filename.length != 1) {
      filepath = filename[filename.length-1];
    }
    try {
      int indexOfFilename1 = -1;
      // If "filename=" appears anywhere in the text, the last part keeps its query; otherwise it
      // is cut at '?', and a part that starts with '?' falls back to "file".
      if (uristring.indexOf("filename=") != -1) {}
      else if ((indexOfFilename1 = filepath.indexOf("?")) != -1) {
        if (indexOfFilename1 > 0) {
          filepath = filepath.substring(0, indexOfFilename1);
        } else {
          filepath = "file";
        }
      }
    } catch (Exception e) {
      filepath = "file";
    }
    return filepath;
  }

  public static final String getQueryParam(String key, String query) {
    String queryValue = null;
    int indexOfKey = -1;
    // The value runs from the first "key=" at the start or after a '&' to the next '&' or the end,
    // and is not decoded. Null is returned when the key is absent or the query is null.
    key = key+"=";
    if (query == null) {}
    else if ((indexOfKey = ("&" + query).indexOf("&" + key)) != -1) {
      String substr = query.substring(indexOfKey + key.length(), query.length());
      // There is no & as separator.
      int indexOfAnd = substr.indexOf("&");
      if (indexOfAnd == -1) {
        return substr;
      }
      queryValue = substr.substring(0, indexOfAnd);
    }
    return queryValue;
  }

  /**
   * Each key and value is fully escaped, with no extra characters allowed, and the pairs are
   * joined by '&'; the final '&' is removed. values must have at least as many entries as keys.
   */
  public static final String buildQuery(String[] keys, String[] values) {
    String language = "";
    if (keys == null || keys.length == 0) {
      return language;
    }
    StringBuffer sb = new StringBuffer();
    int n = keys.length;
    for (int i = 0; i < n; i++) {
      sb.append(encodeWith(keys[i], null));
      sb.append("=");
      sb.append( encodeWith(values[i], null));
      sb.append("&");
    }
    sb.deleteCharAt(sb.length() - 1);
    return sb.toString();
  }

  public static final String resolve(String url, String resolveThis) {
    if (resolveThis == null || resolveThis.length() == 0) {
     return url;
   }
   // if its an absolute uri, just return it.
   String cleaned = resolveThis.trim();
   if (cleaned != null
       && (cleaned.startsWith("http://")
       || cleaned.startsWith("ext:")
       || cleaned.startsWith("tel:"))) {
     return cleaned;
   }
   if (url.indexOf("://") == -1 && !url.startsWith("ext:")) {
     url = "http://" + url;
   }
   Url u = new Url(url);
   return Url.toExternalForm(new Url(u, cleaned));
  }

  /**
   * Replaces $(name) and $name references with values from the map;
   * any prefix before ':' in a name is ignored.
   */
  public static final String expandVariables(String in, Hashtable map) {
   char[] inp = in.toCharArray();
   int c = 0;
   int inpLen = in.length();
   StringBuffer op = new StringBuffer(inpLen);
   boolean nextChar;
   // State 1 copies ordinary characters; state 2 collects a name after '$'. The loop ends when
   // state 1 reaches the end of the input.
   int state = 1;
   do {
     nextChar = false;
     switch (state) {
     case 1:
       if (c < inpLen) {
         char c2 = inp[c++];
         if (c2 == '$') {
           state = 2;
           nextChar = true;
         } else if (c2 == -1) {
           nextChar = false;
         } else {
           op.append((char) c2);
           nextChar = true;
         }
       }
       break;
     case 2:
       // '(' is skipped and ')' ends the name, while letters, digits, ':' and '_' are added to it.
       // A '$' inside a name goes straight to the output. Any other character is pushed back so
       // state 1 copies it.
       StringBuffer id = new StringBuffer();
       while (c < inpLen) {
         char c2 = inp[c++];
         if (c2 == ')') {
           break;
         } else if (c2 == '(') {
           continue;
         } else {
           if (c2 == -1) {
             break;
           } else if (c2 == '$') {
             op.append((char) c2);
           } else if (GeneralUtils.isAlphaNum((char) c2) ||
               c2 == ':' || c2 == '_') {
             id.append((char) c2);
           } else {
             c--;
             break;
           }
         }
       }
       String key = id.toString();

       int pidx = key.indexOf(':');
       // For "a$(x:y)b" the collected name is "x:y", the lookup key is "y", and with y mapped to
       // "1" the output is "a1b". A name with no entry in the map is dropped from the output.
       if (pidx > 0) {
         key = key.substring(pidx + 1,  key.length());
       }
       String xform = (String) map.get(key);
       if (xform != null) {
         op.append(xform);
       }
       state = 1;
       nextChar = true;
       break;
     default:
       break;
     }
   } while (nextChar);
   return op.toString();
  }


  public static final String[] splitHostAndPath(String urlString) {
   String host = null;
   String path = null;
   String newString = urlString;
   int indexOfProtocol = -1;
   // A "://" counts as a scheme separator only within the first six characters.
   if ((indexOfProtocol = newString.indexOf("://")) != -1 && indexOfProtocol < 6) {
     newString = newString.substring(indexOfProtocol + 3);
   }
   int indexOfPath = -1;
   int indexOfQuery = newString.indexOf("?");
   if ((indexOfPath = newString.indexOf("/")) > 0 && (indexOfQuery < 0 || indexOfPath < indexOfQuery)) {
     host = newString.substring(0, indexOfPath);
     path = newString.substring(indexOfPath);
     if (path == null || path.length() == 0) {
       path = "/";
     }
   } else {
    if (indexOfQuery > 0) {
      host = newString.substring(0, indexOfQuery);
      path = newString.substring(indexOfQuery);
    } else {
      host = newString;
      path = "/";
    }
   }
   String resp[] = new String[2];
   if (host != null && host.endsWith(":")) {
     host = host.substring(0, host.length() - 1);
   }
   resp[0] = host;
   resp[1] = path;
   return resp;
  }
}
