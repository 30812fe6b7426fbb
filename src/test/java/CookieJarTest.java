/*
 * Checks that parseSetCookie turns a Set-Cookie value into Object[]{name, value, path, domain}, or
 * null when its domain is refused, and how the jar drops expired cookies, replaces a cookie of the
 * same name and builds the Cookie header for a host and path.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class CookieJarTest {
    /**
     * Parses each header for host, leaves out refused ones and adds the rest to a new jar in one
     * call.
     */
    static CookieJar jar(String host, String... setCookies) {
        CookieJar jar = new CookieJar();
        Vector v = new Vector();
        for (String c : setCookies) {
            Object[] cookie = CookieJar.parseSetCookie(c, host);
            if (cookie != null) v.addElement(cookie);
        }
        jar.addCookies(v);
        return jar;
    }

    @Test
    public void attributes() {
        Object[] c = CookieJar.parseSetCookie("a=1; Path=/x; Domain=.h.org; Version=1", "www.h.org");
        assertEquals("a", c[0]);
        assertEquals("1", c[1]);
        assertEquals("/x", c[2]);
        assertEquals(".h.org", c[3]);
        // An attribute-less word with no '=' is passed over, so b=2 becomes the cookie; domain
        // defaults to the host.
        Object[] plain = CookieJar.parseSetCookie("flag; b=2", "h.org");
        assertEquals("b", plain[0]);
        assertEquals("the path defaults to the root", "/", plain[2]);
        assertEquals("h.org", plain[3]);
        assertNull("a domain the host is not under is refused", CookieJar.parseSetCookie("a=1; Domain=other.org", "h.org"));
        assertNull(CookieJar.parseSetCookie("a=1; Domain=org", "h.org"));
    }

    @Test
    public void expiry() {
        // The expected header keeps zero=3, so a Max-Age of 0 does not drop the cookie here, while
        // an Expires in the past does.
        CookieJar jar = jar("h.org", "old=1; Expires=Wed, 09 Jun 2021 10:18:14 GMT",
                "new=2; Expires=Wed, 09 Jun 2100 10:18:14 GMT", "zero=3; Max-Age=0", "age=4; Max-Age=60");
        assertEquals("new=2;zero=3;age=4;", jar.getCookieHeader("h.org", "/"));
    }

    @Test
    public void replacingAndDeleted() {
        // A second a replaces the first and comes after b, and an empty path still matches.
        CookieJar jar = jar("h.org", "a=1", "b=2", "a=3");
        assertEquals("b=2;a=3;", jar.getCookieHeader("h.org", ""));
        Vector deleted = new Vector();
        // A past Expires for an existing name removes that cookie.
        deleted.addElement(CookieJar.parseSetCookie("b=deleted; Expires=Wed, 09 Jun 2021 10:18:14 GMT", "h.org"));
        jar.addCookies(deleted);
        assertEquals("a=3;", jar.getCookieHeader("h.org", "/"));
        assertEquals("a header with attributes alone sets no cookie", "late=2;", jar("h.org", "Path=/", "late=2").getCookieHeader("h.org", "/"));
    }

    @Test
    public void headerPerPathAndParentDomain() {
        CookieJar jar = jar("www.h.org", "root=1", "deep=2; Path=/a", "wide=3; Domain=.h.org");
        // The expected order puts the /a cookie first; /b only gets the root-path and domain
        // cookies.
        assertEquals("deep=2;root=1;wide=3;", jar.getCookieHeader("www.h.org", "/a/b"));
        assertEquals("root=1;wide=3;", jar.getCookieHeader("www.h.org", "/b"));
        assertEquals("wide=3;", jar.getCookieHeader("mail.h.org", "/a"));
        assertEquals("", jar.getCookieHeader("other.org", "/"));
        assertEquals("a host's own cookie stays with the host", "wide=3;", jar.getCookieHeader("mail.www.h.org", "/"));
        // A Domain without its leading dot still covers subdomains of it.
        CookieJar undotted = jar("h.org", "bare=4; Domain=h.org");
        assertEquals("bare=4;", undotted.getCookieHeader("h.org", "/"));
        assertEquals("bare=4;", undotted.getCookieHeader("www.h.org", "/"));
        // Removing the .h.org domain drops only the cookie set for that domain.
        jar.removeDomain(".h.org");
        assertEquals("root=1;", jar.getCookieHeader("www.h.org", "/"));
    }
}
