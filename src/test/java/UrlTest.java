/*
 * Checks the static helpers of Url. resolve covers relative paths, dot segments, schemes, queries
 * and fragments, and the constructor splits host, port and path. Further checks cover file names,
 * query parameter lookup, query building with percent escapes, $-variable expansion and splitting
 * a URL into host and path. Each case gives an exact input and its expected output.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class UrlTest {
    @Test
    public void relativePathsAndDotSegments() {
        // A relative name replaces the last path segment, so c in /a/b/c gives way to d, while
        // ".." climbs out of b.
        assertEquals("http://a.org/a/b/d", Url.resolve("http://a.org/a/b/c", "d"));
        assertEquals("http://a.org/a/x", Url.resolve("http://a.org/a/b/c", "../x"));
        assertEquals("http://a.org/a/b/x", Url.resolve("http://a.org/a/b/c", "./x"));
        assertEquals("http://a.org/a/", Url.resolve("http://a.org/a/b/c", ".."));
        assertEquals("http://a.org/r", Url.resolve("http://a.org/a/b/c", "/r"));
        // A base with no scheme gets http, and an absolute or ext: reference replaces the base; an
        // empty one leaves it as it is.
        assertEquals("a base without a scheme is taken as http", "http://a.org/y", Url.resolve("a.org/x", "y"));
        assertEquals("http://b.org/z", Url.resolve("http://a.org/a", "http://b.org/z"));
        assertEquals("https://b.org/z", Url.resolve("http://a.org/a", "https://b.org/z"));
        assertEquals("ext:uip", Url.resolve("http://a.org/a", "ext:uip"));
        assertEquals("http://a.org/a", Url.resolve("http://a.org/a", ""));
    }

    @Test
    public void queriesAndFragments() {
        // Spaces in a relative query are escaped as %20, while = and & are kept.
        assertEquals("http://h/p?a%20b=c%20d&e", Url.resolve("http://h/", "p?a b=c d&e"));
        assertEquals("a query alone keeps the base directory", "http://h/a/?q=1", Url.resolve("http://h/a/b", "?q=1"));
        assertEquals("http://h/p?q#f", Url.resolve("http://h/p?q", "#f"));
        assertEquals("http://h/x#top", Url.resolve("http://h/p", "x#top"));
        // Here the fragment starts right after the port, so the host stops at the colon, and the
        // external form puts a / before the fragment.
        Url u = new Url("http://h.org:8080#a/b?c");
        assertEquals("a fragment right after the host is not part of it", "h.org", u.host);
        assertEquals("http://h.org:8080/#a/b?c", Url.toExternalForm(u));
    }

    @Test
    public void ports() {
        Url u = new Url("http://h.org:8080/x");
        assertEquals("h.org", u.host);
        assertEquals("/x", u.path);
        assertEquals("http://h.org:8080/y", Url.resolve("http://h.org:8080/x", "y"));
        try {
            // A negative port other than -1 makes the constructor throw IllegalArgumentException.
            new Url("http://h.org:-5/x");
            fail("a port below -1 is refused");
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void fileNamesAndQueryParams() {
        // The query is stripped from the name, and "file" is used when the name is empty or has no
        // slash, but a filename= parameter keeps its query.
        assertEquals("file.png", Url.getFileName("http://h/dir/file.png?x=1"));
        assertEquals("file", Url.getFileName("noslash"));
        assertEquals("file", Url.getFileName("http://h/?x"));
        assertEquals("get?filename=a.txt", Url.getFileName("http://h/get?filename=a.txt"));
        assertEquals("2", Url.getQueryParam("b", "a=1&b=2&c=3"));
        assertEquals("3", Url.getQueryParam("c", "a=1&b=2&c=3"));
        // Matching needs the whole key, so ab=1 is passed over and b=2 is found.
        assertEquals("a longer name ending in the key is not the key", "2", Url.getQueryParam("b", "ab=1&b=2"));
        assertNull(Url.getQueryParam("z", "a=1"));
        assertNull(Url.getQueryParam("a", null));
    }

    @Test
    public void buildQueryEscapesEveryKeyAndValue() {
        assertEquals("a=1&b=x%20y", Url.buildQuery(new String[]{"a", "b"}, new String[]{"1", "x y"}));
        // The escapes use lower-case hex, & and = in keys and values are escaped, and é is escaped
        // as its two UTF-8 bytes.
        assertEquals("k%26=%3d%c3%a9", Url.buildQuery(new String[]{"k&"}, new String[]{"=\u00e9"}));
        assertEquals("", Url.buildQuery(new String[0], new String[0]));
    }

    @Test
    public void expandVariables() {
        Hashtable vars = new Hashtable();
        vars.put("v", "1");
        vars.put("w", "2");
        // Both $(name) and $name are replaced, and $w ends at the dot. An unknown variable expands
        // to nothing.
        assertEquals("a=1&b=2.", Url.expandVariables("a=$(v)&b=$w.", vars));
        assertEquals("a prefix before ':' is dropped", "1", Url.expandVariables("$(p:v)", vars));
        assertEquals("x", Url.expandVariables("x$(missing)", vars));
    }

    @Test
    public void splitHostAndPath() {
        assertArrayEquals(new String[]{"a.org:80", "/x"}, Url.splitHostAndPath("http://a.org:80/x"));
        // With no path, a query starts the path part and a / inside the query does not split it,
        // while a bare host gets /.
        assertArrayEquals(new String[]{"a.org", "?q"}, Url.splitHostAndPath("a.org?q"));
        assertArrayEquals(new String[]{"a.org", "?q=a/b"}, Url.splitHostAndPath("http://a.org?q=a/b"));
        assertArrayEquals(new String[]{"a.org", "/"}, Url.splitHostAndPath("a.org"));
        assertArrayEquals(new String[]{"h", "/p"}, Url.splitHostAndPath("h:/p"));
    }
}
