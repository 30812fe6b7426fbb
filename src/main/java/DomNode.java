/**
 * Plain node record with no methods: parent, child, sibling and previous-node links, tag and
 * attribute strings, offsets, row and column span, kind, flags and depth.
 */
public final class DomNode {
    short startOffset = -1;
    short endOffset = -1;
    DomNode parentNode = null;
    DomNode childNode = null;
    DomNode siblingNode = null;
    DomNode prevNode = null;
    String tagName = null;
    String attrValue = null;
    byte kind = -1;
    byte flags = -1;
    Object value = null;
    int depth = 0;
    short rowStart = -1;
    short colStart = -1;
    short rowEnd = -1;
    short colEnd = -1;
}
