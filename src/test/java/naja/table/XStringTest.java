/*
 * Checks that interning equal text from a literal, a fresh String copy or a char-array slice
 * yields one shared XString whose id findById resolves, while different text gets another object
 * and id.
 */
package naja.table;

import static org.junit.Assert.*;

import org.junit.Test;

/** Interned names are compared by identity and found again by id all over the model. */
public class XStringTest {

    @Test
    public void oneObjectAndOneIdPerText() {
        XString a = XString.intern("getQualifiedName");
        char[] chars = "xgetQualifiedNamex".toCharArray();
        // Offset 1 and length 16 skip the padding x characters, selecting exactly
        // "getQualifiedName".
        XString b = XString.internChars(chars, 1, 16);
        assertSame(a, b);
        assertSame(a, XString.intern(new String("getQualifiedName")));
        assertSame(a, XString.findById(a.id));
        assertEquals("getQualifiedName", a.toString());

        XString c = XString.intern("getQualifiedNames");
        assertNotSame(a, c);
        assertNotEquals(a.id, c.id);
        assertNull(XString.intern(""));
        // Id 0 resolves to no name.
        assertNull(XString.findById(0));
    }
}
