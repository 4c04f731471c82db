/*
 * Reads monitored directories and jars into a MarkedTree through load, which also writes snapshot
 * files under home/snapshots. One program and home serve all tests, so each test uses its own
 * directory or jar name to keep its inputs apart. The tests cover the first parse and the snapshot
 * names. They also cover which files a later read takes from a snapshot and which it parses again,
 * including deleted files, new directories and broken sources. The rest check UTF-16 sources with
 * byte order marks, empty directories, stale or corrupt snapshots, locators across models, and
 * reads past a snapshot's end.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.tree.ClassInfo;
import app.tree.IndexedFile;
import app.tree.Locator;
import app.tree.MarkedTree;
import app.view.FileSpec;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The monitored directories and jars read into the model and the snapshots. */
public class SnapshotTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
    }

    static File snapshots() {
        return new File(home, "snapshots");
    }

    @Test
    public void directoryAndJarAreParsedIntoTheModelAndSnapshots() throws Exception {
        File src = write("src1/p/A.java", "package p;\npublic class A {\n  int count;\n  public int size() { return count; }\n}\n")
            .getParentFile().getParentFile();
        write("src1/p/q/B.java", "package p.q;\npublic class B extends p.A { }\n");
        // The .class entry holds bytes that are not a class file; the model still ends with three
        // types, A, B and C.
        File jar = jar("lib1.jar", "r/C.java", "package r;\nclass C { void run() { } }\n",
                "r/C.class", "\u00ca\u00fe not java");
        MarkedTree tree = load(FileSpec.fromDir(src.getPath()), FileSpec.fromPathAndSuffix(jar.getPath(), null));
        // One child per FileSpec passed to load: the directory and the jar.
        assertEquals(2, tree.getChildren().length);
        assertEquals(3, tree.countNodes());
        ClassInfo a = type(tree, "p.A");
        assertEquals("size", names(a.methods));
        assertEquals("count", names(a.fields));
        assertNotNull(type(tree, "p.q.B"));
        assertEquals("run", names(type(tree, "r.C").methods));
        // Snapshot files are named after their source with an underscore after it.
        String written = String.join(" ", snapshots().list());
        assertTrue(written, written.contains("src1_") && written.contains("lib1.jar_"));
    }

    @Test
    public void snapshotIsReadBackAndOnlyAChangedFileParsedAgain() throws Exception {
        File src = new File(home, "src2");
        File b = write("src2/s/B.java", "package s;\nclass B { }\n");
        long stamp = b.lastModified();
        load(FileSpec.fromDir(src.getPath()));
        // same size and date: the snapshot's unit stands, the file is not read
        write("src2/s/B.java", "package s;\nclass D { }\n").setLastModified(stamp);
        MarkedTree tree = load(FileSpec.fromDir(src.getPath()));
        assertNotNull(type(tree, "s.B"));
        assertNull(type(tree, "s.D"));
        // A stamp 10 s later makes the file count as changed, so the next load parses it and finds
        // D.
        b.setLastModified(stamp + 10000);
        tree = load(FileSpec.fromDir(src.getPath()));
        assertNull(type(tree, "s.B"));
        assertNotNull(type(tree, "s.D"));
        // A fourth load with no change reads D from the snapshot the third one wrote.
        assertNotNull(type(load(FileSpec.fromDir(src.getPath())), "s.D"));
    }

    @Test
    public void aDeletedFileAndANewDirectoryAreSeenAtTheNextRead() throws Exception {
        File src = new File(home, "src6");
        // Dup stands in both files: it stays while one of them does
        File gone = write("src6/v/Gone.java", "package v;\nclass Gone { }\nclass Dup { int one; }\n");
        write("src6/v/Stays.java", "package v;\nclass Stays { }\nclass Dup { int two; }\n");
        load(FileSpec.fromDir(src.getPath()));
        // Dup is still declared in Stays.java, so it must survive this deletion.
        assertTrue(gone.delete());
        // A subdirectory that did not exist at the first read.
        write("src6/v/w/New.java", "package v.w;\nclass New { }\n");
        MarkedTree tree = load(FileSpec.fromDir(src.getPath()));
        assertNull(type(tree, "v.Gone"));
        assertNotNull(type(tree, "v.Stays"));
        assertNotNull(type(tree, "v.Dup"));
        assertNotNull(type(tree, "v.w.New"));
    }

    @Test
    public void aFileThatDoesNotParseLeavesTheOthers() throws Exception {
        File src = new File(home, "src3");
        write("src3/t/Good.java", "package t;\nclass Good { int g; }\n");
        write("src3/t/Bad.java", "package t;\nclass Bad { void f( }\n)))} {{ \"unterminated\n/* open comment");
        MarkedTree tree = load(FileSpec.fromDir(src.getPath()));
        assertNotNull(type(tree, "t.Good"));
        assertEquals(2, tree.countNodes());
    }

    @Test
    public void aUtf16FileWithAByteOrderMarkIsParsed() throws Exception {
        String text = "package w;\n/* " + "x".repeat(600) + " */\npublic class Le {\n  int size() { return 1; }\n}\n";
        new File(home, "src7/w").mkdirs();
        // Each file starts with U+FEFF in its own byte order; the BE copy renames Le to Be, so
        // both types can be looked up.
        java.nio.file.Files.write(new File(home, "src7/w/Le.java").toPath(), ("\uFEFF" + text).getBytes("UTF-16LE"));
        java.nio.file.Files.write(new File(home, "src7/w/Be.java").toPath(), ("\uFEFF" + text.replace("Le", "Be")).getBytes("UTF-16BE"));
        MarkedTree tree = load(FileSpec.fromDir(new File(home, "src7").getPath()));
        assertEquals("size", names(type(tree, "w.Le").methods));
        assertEquals("size", names(type(tree, "w.Be").methods));
    }

    @Test
    public void anEmptyDirectoryGivesAnEmptyModel() throws Exception {
        File src = new File(home, "src4");
        src.mkdirs();
        MarkedTree tree = load(FileSpec.fromDir(src.getPath()));
        // An empty directory still yields one child, with no types under it.
        assertEquals(1, tree.getChildren().length);
        assertEquals(0, tree.countNodes());
    }

    @Test
    public void aStaleJarSnapshotIsParsedAgainAndACorruptOneDeleted() throws Exception {
        File jar = jar("lib5.jar", "u/E.java", "package u;\nclass E { }\n");
        load(FileSpec.fromPathAndSuffix(jar.getPath(), null));
        // Same jar name with new contents, so the snapshot from the first load is stale.
        jar("lib5.jar", "u/F.java", "package u;\nclass F { int f; }\n");
        // A file in the snapshot directory that cannot be read as a snapshot must be removed by
        // the next load.
        File corrupt = write("snapshots/junk.xcpm", "not a snapshot");
        MarkedTree tree = load(FileSpec.fromPathAndSuffix(jar.getPath(), null));
        assertNull(type(tree, "u.E"));
        assertNotNull(type(tree, "u.F"));
        assertFalse(corrupt.exists());
    }

    @Test
    public void aTypeKeptFromAnEarlierReadIsFoundAgainInTheNextModel() throws Exception {
        File src = write("src8/m/A.java", "package m;\nclass A { }\nclass B { }\n").getParentFile().getParentFile();
        ClassInfo b = type(load(FileSpec.fromDir(src.getPath())), "m.B");
        // The locator is built from B's binding in the first model, then resolved in a second one.
        Locator kept = Locator.forCell(b.getBinding(), b);
        MarkedTree tree = load(FileSpec.fromDir(src.getPath()));
        // Each load yields new ClassInfo objects, so only the locator links the two.
        assertNotSame(b, type(tree, "m.B"));
        assertSame(type(tree, "m.B"), kept.lookupValue(tree));
    }

    /**
     * The timeout turns a hang into a test failure.
     */
    @Test(timeout = 10000)
    public void aReadPastTheEndOfASnapshotFailsRatherThanHangs() throws Exception {
        File src = write("src9/n/A.java", "package n;\nclass A { }\n").getParentFile().getParentFile();
        IndexedFile snapshot = load(FileSpec.fromDir(src.getPath())).getChildren()[0];
        // Starting 8 bytes before the end, a 64-byte read runs 56 bytes past it, so it must return
        // false.
        assertFalse(snapshot.read(ByteBuffer.allocate(64), (int) snapshot.file.length() - 8, 64));
    }
}
