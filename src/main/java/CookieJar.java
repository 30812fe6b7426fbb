import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Represents a collection of cookies.
 */
public final class CookieJar {

  /**
   * Keyed by domain. Contains hashtables.
   * keyed on path whose value are single path vectors
   * tanked with cookies.
   */
  private Hashtable cookies = new Hashtable();

  /**
   * Clear all stored cookies.
   */
  public final void clearAll() {
    cookies.clear();
  }

  private static final String MONTHS[] = {"jan", "feb", "mar", "apr", "may",
                                             "jun", "jul", "aug", "sep", "oct",
                                             "nov", "dec"};

  /**
   * The first name=value pair that is not a known attribute becomes the cookie. Tokens without '='
   * are ignored. Returns null when no pair names a cookie, or when the Domain attribute does not
   * match reqdomain. A Domain attribute is kept with a leading dot. The path defaults to "/".
   */
  public static Object[] parseSetCookie(String cookie, String reqdomain) {
    Object[] cookieObj = new Object[5];
    // {name, value, path, domain, {expires, max-age expiry}}
    cookieObj[4] = new long[] {0,0};

    String[] tokens = GeneralUtils.split(cookie, ";");
    for (int i = 0; i < tokens.length; i++) {
      String pair = tokens[i];
      String key, value;
      int ie = -1;
      if ((ie = pair.indexOf("=")) != -1) {
        key = pair.substring(0, ie);
        value = pair.substring(ie+1, pair.length());
        key = key == null ? "" : key.trim();
        value = value == null ? "" : value.trim()  ;

        if (GeneralUtils.isEmpty(key)) {
          continue;
        }

        String lowerKey = key.toLowerCase();
        if ("path".equals(lowerKey)) {
          cookieObj[2] = value;
        } else if ("domain".equals(lowerKey)) {
          cookieObj[3] = value;
        } else if ("expires".equals(lowerKey)) {
          ((long[])cookieObj[4])[0] = parseHttpDate(value);
        } else if ("max-age".equals(lowerKey)) {
          int number = GeneralUtils.parsePort(value);
          // A max-age of zero or less leaves the expiry at 0, meaning unset.
          if (number > 0) {
            ((long[])cookieObj[4])[1] = System.currentTimeMillis() + number * 1000L;
          }
        } else if ("version".equals(lowerKey)) {
          // version attribute is ignored
        } else {
          // if value already set, don't care.
          if (cookieObj[0] == null || ((String)cookieObj[0]).length() == 0) {
            cookieObj[0] = key;
            cookieObj[1] = value;
          }
        }
      }
    }

    if (cookieObj[3] == null || ((String) cookieObj[3]).length() == 0) {
      cookieObj[3] = reqdomain;
    } else if (!domainMatches(reqdomain, (String) cookieObj[3])) {
      return null;
    } else if (((String) cookieObj[3]).charAt(0) != '.') {
      cookieObj[3] = "." + cookieObj[3];
    }

    if (cookieObj[2] == null || ((String) cookieObj[2]).length() == 0) {
      cookieObj[2] = "/";
    }

    if (cookieObj[0] == null || ((String) cookieObj[0]).length() == 0) {
      return null;
    }

    return cookieObj;
  }

  // True when the host is the given domain or lies beneath it.
  private static boolean domainMatches(String host, String domain) {
    if (host == null || domain == null) {
      return false;
    }
    String h = host.toLowerCase();
    String d = domain.toLowerCase();
    if (d.startsWith(".")) {
      d = d.substring(1);
    }
    if (d.length() == 0) {
      return false;
    }
    if (h.equals(d)) {
      return true;
    }
    return d.indexOf('.') != -1 && h.endsWith("." + d);
  }

  /**
   * The key is the domain string as stored: the host, or the Domain attribute with a leading dot.
   */
  public final void removeDomain(String domain) {
    cookies.remove(domain);
  }

  /**
   * Add the given vector of cookies to the internal store.
   * If the vector is empty, nothing happens.
   * @param elements The vector of cookie arrays as returned by
   *                 {@link #parseSetCookie(String, String)}
   */
  public final void addCookies(Vector elements) {
    // A cookie with the same name at the same domain and path replaces the old one. An expired
    // cookie is dropped, unless its value is "deleted": then it removes the stored cookie and is
    // not itself stored.
    if (elements == null || elements.size() == 0) {
      return;
    }

    Object[] cval;
    for (int i = 0; i < elements.size(); i++) {
      cval = (Object[]) elements.elementAt(i);

      if (!isUnexpired(cval)) {
        if ("deleted".equals(cval[1])) {}
        else {continue;}
      }

      Hashtable pmap = null;
      if (cookies.containsKey(cval[3])) {
        pmap = (Hashtable) cookies.get(cval[3]);
      } else {
        pmap = new Hashtable();
        cookies.put(cval[3], pmap);
      }

      if (pmap == null) {
        continue;
      }

      Vector s;
      if (pmap.isEmpty() || !pmap.containsKey(cval[2])) {
        s = new Vector();
        pmap.put(cval[2], s);
      } else {
        s = (Vector) pmap.get(cval[2]);
      }

      // remove the cookie if it exists.
      for (int j = 0; j < s.size(); j++) {
        Object[] ocookie = (Object[]) s.elementAt(j);
        if (ocookie[0].equals(cval[0])) {
          s.removeElementAt(j);
          break;
        }
      }

      if ("deleted".equals(cval[1])) {
        continue;
      }

      s.addElement(cval);
    }
  }

  /**
   * @param domain The hostname
   * @param path The path portion
   * @return A string containing the Cookie: header value.
   */
  public final String getCookieHeader(String domain, String path) {
    // Produces "a=1;b=2;", with a ';' after every pair including the last. An empty path means
    // "/".
    Vector objs = new Vector();
    if (GeneralUtils.isEmpty(path)) {
      path = "/";
    }
    collectCookies(domain, path, objs);

    StringBuffer stb = new StringBuffer();
    for (int i = 0; i < objs.size(); i++) {
      Object[] ar = (Object[]) objs.elementAt(i);
      StringBuffer sb = new StringBuffer();
      if ( (ar[0] != null) && (((String)ar[0]).length() > 0)) {
        sb.append(ar[0]);
        sb.append("=");
        ar[1] = (ar[1] == null) ? "" : ar[1];
        sb.append(ar[1]);
        sb.append(";");
      }
      stb.append(sb.toString());
    }

    return stb.toString();
  }

  private void collectCookies(final String domainParam,
                final String pathParam,
                final Vector objs) {
    String domain = domainParam;
    do {
      if (cookies.isEmpty()) {
        break;
      }
      Hashtable map = null;
      if ((map = (Hashtable) cookies.get(domain)) == null || map.isEmpty()) {
        // no cookies for any path under the domain?
      } else {
        String path = pathParam;
        do {
          if (map.containsKey(path)) {
            Vector gmap = (Vector) map.get(path);
            for (int i = 0; i < gmap.size(); i++) {
              if (isUnexpired((Object[]) gmap.elementAt(i))) {
                objs.addElement(gmap.elementAt(i));
              }
            }
          }
          // while path is not the root path..
          if (!path.equals("/") && path.length() > 1) {
            int i = 0;
            if ((i = path.lastIndexOf('/')) != -1) {
              if (i == 0) {
                path = "/";
              } else {
                path = path.substring(0, i);
              }
            } else {
              break;
            }
            continue;
          } else {
            break;
          }
        } while (true);
      }
      int i = -1;
      int startat = (domain.length() > 0 && (domain.charAt(0) == '.')) ? 1 : 0;
      // After the host itself comes the host with a leading dot, then each dotted parent.
      if (startat == 0) {
        domain = "." + domain;
        continue;
      }
      if (  (i = domain.indexOf('.', startat)) == -1) {
        break;
      }
      domain = domain.substring(i, domain.length());
      continue;
    } while (true);
  }

  public final void readSetCookies(final String domain, HttpConnection conn) {
    Vector vc = new Vector();
    Object[] vca;

    try {
      int i = 0;
      String key;
      String value;

      // Only header indices 0 to 15 are scanned. Any exception discards every cookie from this
      // response, since addCookies runs only after the loop.
      for (; i < 16; i++) {
        if (  (key = conn.getHeaderFieldKey(i)) == null ||
            key.length() == 0) {
          continue;
        }

        if ("set-cookie".equals(key.toLowerCase())) {
          value = conn.getHeaderField(i);
          if ((vca = parseSetCookie(value, domain)) != null) {
            vc.addElement(vca);
          }
        }
      }

      addCookies(vc);
    } catch (Throwable t) {}
  }

  public final void sendCookies(String hst, String pth,
                                  HttpConnection conn) {
    try {
      String cHeader = getCookieHeader(hst, pth);

      // No Cookie header is set when nothing matches.
      if (cHeader == null || cHeader.length() == 0) {
        return ;
      }

      conn.setRequestProperty("Cookie", cHeader);
    } catch (Throwable t) {}
  }

  // Parses dates of the form "Wed, 09 Jun 2021 10:18:14 GMT"; returns 0 on failure.
  private static long parseHttpDate(String value) {

    try {
      String value1 = value;

      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

      // The offsets come from the comma and the first space, so they only fit this fixed-width
      // layout with a three-letter day name and a two-digit day. Any parse error returns 0, which
      // isUnexpired reads as no expiry.
      int si=0;
      int ei=value1.indexOf(',');
      si = ei + 2;
      ei += value1.indexOf(' ');
      int date = Integer.parseInt(value1.substring(si, ei));
      ei++;si=ei;
      ei = si + value1.indexOf(' ');
      String month = value1.substring(si, ei-1);

      int mm = -1;
      for (int mCounter = 0; mCounter < MONTHS.length; mCounter++) {
        if (month.toLowerCase().equals(MONTHS[mCounter])) {
          mm = mCounter;
          break;
        }
      }

      if (mm == -1) {
        // fall back to the current month when the name is not recognised.
        mm = Calendar.getInstance().get(Calendar.MONTH);
      }

      si=ei;
      ei = si + value1.indexOf(' ');
      int yyyy = Integer.parseInt(value1.substring(si, ei));
      ei++;si=ei;
      ei = value1.indexOf(':');
      int hh = Integer.parseInt(value1.substring(si, ei));
      ei++;si=ei;
      ei += 2;
      int min = Integer.parseInt(value1.substring(si, ei));
      ei++;
      int sec = Integer.parseInt(value1.substring(ei, ei+2));

      cal.set(Calendar.DATE, date);
      cal.set(Calendar.MONTH, mm);
      cal.set(Calendar.YEAR, yyyy);
      cal.set(Calendar.HOUR_OF_DAY, hh);
      cal.set(Calendar.MINUTE, min);
      cal.set(Calendar.SECOND, sec);

      return cal.getTime().getTime();
    } catch (Throwable t) {}

    return 0;
  }

  private static boolean isUnexpired(Object[] cookie) {

    long now = System.currentTimeMillis();
    // Zero in either slot means unset. A cookie with both at 0 never expires. Otherwise every set
    // time must still be in the future.
    long maxage = ((long[]) cookie[4])[1];

    if (maxage > 0) {
      if (now - maxage > 0) {
        return false;
      }
    }
    long expiry = ((long[]) cookie[4])[0];
    if (expiry > 0) {
      if (now - expiry > 0) {
        return false;
      }
    }
    return true;
  }
}
