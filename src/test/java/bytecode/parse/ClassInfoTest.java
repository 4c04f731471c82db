/*
 * Reads the class files of small nested types from the test's own resources and parses them with
 * ClassInfo.parse, checking names, flags, fields with their constants, methods with their
 * exception lists, and that a shallow parse leaves members out. Two tests feed broken bytes and
 * then parse a real class, so a failed parse must leave the parser able to read the next one.
 */
package bytecode.parse;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.ByteBuffer;

import naja.io.scan.BufferReader;

import org.junit.Test;

/** Reads compiled classes the way a jar in a source path is indexed. */
public class ClassInfoTest {

    /**
     * Abstract, with Runnable listed before Comparable; both facts are asserted, the interface
     * order included.
     */
    static abstract class Sample extends Number implements Runnable, Comparable {
        public static final int COUNT = 42;
        static final String NAME = "juliet";
        protected double ratio;

        void open(int port) throws java.io.IOException { }
        public void run() { }
    }

    interface Shape { }

    static class WithLambda {
        /**
         * A lambda in a field initializer; the test only needs the class to parse and its label
         * method to come through.
         */
        Runnable task = () -> { };
        String label(int n) { return "n=" + n; }
    }

    private static ClassInfo parse(Class type, boolean deep) throws Exception {
        // For Sample the name is bytecode.parse.ClassInfoTest$Sample, so this gives
        // ClassInfoTest$Sample.class, which getResourceAsStream finds next to the test class.
        String file = type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class";
        byte[] bytes;
        try (InputStream in = type.getResourceAsStream(file)) {
            bytes = in.readAllBytes();
        }
        ByteBuffer data = ByteBuffer.wrap(bytes);
        BufferReader reader = new BufferReader(data);
        // The window covers the whole array, from offset 0 to its length.
        reader.setWindow(data, 0, bytes.length);
        return ClassInfo.parse(reader, deep);
    }

    private static FieldInfo field(ClassInfo info, String name) {
        // Gives null when no field has the name, so a caller's next call then throws
        // NullPointerException.
        for (FieldInfo f : info.getFields()) if (f.getName().equals(name)) return f;
        return null;
    }

    private static MethodInfo method(ClassInfo info, String name) {
        // Matches the bare name field, while getName adds the parameter descriptor, as open(I)
        // below shows.
        for (MethodInfo m : info.getMethods()) if (m.name.equals(name)) return m;
        return null;
    }

    @Test
    public void readsHeaderFieldsAndMethods() throws Exception {
        ClassInfo info = parse(Sample.class, true);
        // Internal names use slashes between packages and $ before a nested class.
        assertEquals("bytecode/parse/ClassInfoTest$Sample", info.getInternalName());
        assertEquals("Sample", info.getSimpleName());
        assertEquals("bytecode/parse", info.getPackageName());
        assertEquals("bytecode/parse/ClassInfoTest", info.getDeclaringClassName());
        assertEquals("java/lang/Number", info.getSuperClassName());
        assertArrayEquals(new String[] {"java/lang/Runnable", "java/lang/Comparable"}, info.getInterfaceNames());
        assertTrue(info.isAbstract());
        assertFalse(info.isInterface());

        assertEquals(3, info.getFields().length);
        // A string constant's text keeps its quotes; a numeric one is just the digits.
        assertEquals("42", field(info, "COUNT").constantText());
        assertEquals("\"juliet\"", field(info, "NAME").constantText());
        assertFalse(field(info, "ratio").isConstant());
        assertEquals("D", field(info, "ratio").descriptor);
        assertTrue(field(info, "ratio").isProtected());
        assertSame(info, field(info, "ratio").getOwner());

        MethodInfo open = method(info, "open");
        assertEquals("open(I)", open.getName());
        // parameterNames holds the declared exception names here, as internal names; run declares
        // none and gives null, not an empty array.
        assertArrayEquals(new String[] {"java/io/IOException"}, open.parameterNames);
        assertNull(method(info, "run").parameterNames);
        assertTrue(method(info, "run").isPublic());
        assertTrue(method(info, "<init>").isConstructor());
    }

    @Test
    public void interfaceAndShallowParse() throws Exception {
        ClassInfo shape = parse(Shape.class, false);
        assertTrue(shape.isInterface());
        // A shallow parse leaves fields and methods null, and an interface with no superinterfaces
        // gives null interface names rather than an empty array, while the superclass still reads
        // as Object.
        assertNull(shape.getFields());
        assertNull(shape.getMethods());
        assertEquals("java/lang/Object", shape.getSuperClassName());
        assertNull(shape.getInterfaceNames());
    }

    @Test
    public void truncatedClassGivesNull() throws Exception {
        ByteBuffer data = ByteBuffer.wrap(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0});
        BufferReader reader = new BufferReader(data);
        reader.setWindow(data, 0, 6);
        // A buffer too short for a whole class gives null rather than an exception.
        assertNull(ClassInfo.parse(reader, true));
        // the shared parse state is free again for the next class
        assertNotNull(parse(Shape.class, true));
    }

    @Test
    public void lambdaClassParses() throws Exception {
        ClassInfo info = parse(WithLambda.class, true);
        assertNotNull(info);
        assertEquals("bytecode/parse/ClassInfoTest$WithLambda", info.getInternalName());
        assertNotNull(method(info, "label"));
    }

    @Test
    public void malformedClassDoesNotBlockLaterParses() throws Exception {
        // pool count 1 (empty pool), then access flags and a this-class index outside the pool
        byte[] bytes = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 0x34, 0, 1, 0, 0x21, 0, 5};
        ByteBuffer data = ByteBuffer.wrap(bytes);
        BufferReader reader = new BufferReader(data);
        reader.setWindow(data, 0, bytes.length);
        try {
            // Either a null result or a RuntimeException is accepted; only the parse that follows
            // is checked.
            ClassInfo.parse(reader, true);
        } catch (RuntimeException expected) { }
        assertNotNull(parse(Shape.class, true));
    }
}
