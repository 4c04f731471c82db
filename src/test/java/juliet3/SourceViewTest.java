package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.colorize.ReferenceView;
import app.diagram.nodes.CompositeView;
import app.graph.layout.QueryResultNode;
import app.layout.flags.BasePainter;
import app.layout.flags.ColorSet;
import app.layout.flags.LayoutBits;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.LayoutNode;
import app.tree.ClassInfo;
import app.tree.DocTag;
import app.tree.SyntaxNode;
import app.view.FileSpec;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;

import java.awt.event.KeyEvent;
import java.io.File;

import naja.awt.ColorSpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The source view of a compilation unit, as its class's query page shows it. */
public class SourceViewTest {

    static ClassInfo shape;
    static QueryResultNode page;
    static BaseTimelineView view;

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
        write("vsrc/v/Shape.java", "package v;\n\n/**\n * A shape with a <b>side</b>, see {@link Shape}.\n"
            + " */\npublic class Shape {\n    int side = 42;\n    String name;\n\n    public int area() {\n"
            + "        return side * side;\n    }\n}\n");
        load(FileSpec.fromDir(new File(home, "vsrc").getPath()));
        waitFor(() -> type(Launcher.getListener(), "v.Shape") != null);
        shape = type(Launcher.getListener(), "v.Shape");
    }

    @Before
    public void openUnit() throws Exception {
        // A new page for each test, so no earlier test's state carries over.
        page = PageNode.newClassNode(shape);
        onAwt(() -> window.goTo(page));
        // The view exists and shows "area", so the page is laid out before a test starts.
        waitFor(() -> page.hasLink() != null && node("area", 1) != null);
        view = page.hasLink();
    }

    /** The nth visible node of the current page's source view with the text; null if none. */
    static LayoutNode node(String text, int nth) {
        BaseTimelineView v = window.getCurrentPage().hasLink();
        for (LayoutNode n = v == null ? null : v.getBranch().resetRow(); n != null; n = n.nextVisible()) {
            // --nth counts only matching nodes, so 1 is the first; String.valueOf turns a null
            // text into "null".
            if (text.equals(String.valueOf(n.getText())) && --nth == 0) {
                return n;
            }
        }
        return null;
    }

    /** The text colour and the background the view paints the node with. */
    static ColorSpec[] colours(String text) throws Exception {
        // The private field layers is read from the view by reflection.
        java.lang.reflect.Field f = BasePainter.class.getDeclaredField("layers");
        f.setAccessible(true);
        ColorSet[] layers = (ColorSet[]) f.get(view);
        LayoutNode n = node(text, 1);
        // Index 0 is the text colour and index 1 the background.
        return new ColorSpec[] {LayoutBits.getDownColor(n, layers), LayoutBits.getLeftColor(n, layers)};
    }

    static int contrast(ColorSpec[] c) {
        int r = c[0].red() - c[1].red(), g = c[0].green() - c[1].green(), b = c[0].blue() - c[1].blue();
        // The distance between the colours in RGB: 0 for equal colours, up to 441 for black on
        // white.
        return (int) Math.sqrt(r * r + g * g + b * b);
    }

    /** The visible text of the doc comment, one space after each node. */
    static String doc() {
        StringBuilder b = new StringBuilder();
        for (LayoutNode n = view.getBranch().resetRow(); n != null; n = n.nextVisible()) {
            if (n.getParentPage() instanceof DocTag && n.getText() != null) {
                b.append(n.getText()).append(' ');
            }
        }
        return b.toString();
    }

    /** The texts of the visible tokens marked as found or selected. */
    static String marked() {
        StringBuilder b = new StringBuilder();
        for (LayoutNode n = view.getBranch().resetRow(); n != null; n = n.nextVisible()) {
            b.append(n instanceof SyntaxNode && n.isFlagTwo() ? n.getText() + " " : "");
        }
        return b.toString();
    }

    static void clickNode(LayoutNode n) throws Exception {
        Position at = new Position();
        // The click waits until the node is laid out and at holds its offsets, then lands 2 pixels
        // inside it.
        waitFor(() -> view.findVisible(n, at).node == n);
        click(view, at.offsetX + 2, at.offsetY + 2);
    }

    /** A click in the declaration lookup field of the source view's header, then the text typed. */
    static void lookUp(String text) throws Exception {
        ReferenceView field = find(ReferenceView.class);
        // the hand comes from the source text, as after reading it
        click(view, view.getWidth() - 4, view.getHeight() - 4);
        // The click goes near the right end of the field, past any text in it.
        click(field, field.getWidth() - 4, field.getHeight() / 2);
        type(text);
    }

    static void togglePrettyPrint() throws Exception {
        // The private method is invoked by reflection on the AWT thread; its failure is rethrown
        // unchecked.
        java.lang.reflect.Method m = JovView.class.getDeclaredMethod("toggleJavadocPrettyPrint");
        m.setAccessible(true);
        onAwt(() -> {
            try {
                m.invoke(window.view);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void tokensAreColouredByKind() throws Exception {
        // the class header, a method name, a field's statement, a name not in the snapshot, doc text
        ColorSpec[][] kinds = {colours("class"), colours("area"), colours("int"), colours("String"), colours("A")};
        for (int i = 0; i < kinds.length; i++) {
            // Each kind must be readable on its background, and its pair of colours must differ
            // from every earlier kind's.
            assertTrue(i + ": " + kinds[i][0] + " on " + kinds[i][1], contrast(kinds[i]) > 150);
            for (int j = 0; j < i; j++) {
                assertFalse(i + " like " + j, kinds[i][0].equals(kinds[j][0]) && kinds[i][1].equals(kinds[j][1]));
            }
        }
        // the doc comment's leading star is faded into its background
        assertTrue(contrast(colours("*")) < 30);
    }

    @Test
    public void javadocPrettyPrintedWhenTheSettingIsOn() throws Exception {
        String pretty = "/** * A shape with a side , see Shape . */ ";
        // Without pretty printing, the tags show as their own tokens, joined here by spaces.
        String raw = "/** * A shape with a < b > side < / b > , see { @ link Shape } . */ ";
        assertEquals(pretty, doc());
        togglePrettyPrint();
        assertEquals(raw, doc());
        // A reopened page keeps the raw setting.
        openUnit();
        assertEquals(raw, doc());
        // Toggling again restores the pretty form this test began with.
        togglePrettyPrint();
        assertEquals(pretty, doc());
    }

    @Test
    public void lookupFieldFindsADeclarationAndReturnTheNextMatch() throws Exception {
        lookUp("are");
        waitFor(() -> node("area", 1).isFlagTwo());
        // Three backspaces erase "are". The first "side" is in the doc comment, so the field's
        // declaration is the second.
        lookUp("\b\b\bside");
        waitFor(() -> node("side", 2).isFlagTwo());
        // Return goes on to the next match, in the method's body, which opens to show it
        key(KeyEvent.VK_ENTER);
        // The third "side" is the first one in area's body.
        waitFor(() -> node("side", 3) != null && node("side", 3).isFlagTwo() && !node("side", 2).isFlagTwo());
    }

    @Test
    public void lookupReturnAfterTheViewLostItsSourceFindsNothing() throws Exception {
        lookUp("side");
        waitFor(() -> node("side", 2).isFlagTwo());
        ReferenceView field = find(ReferenceView.class);
        // the view is cleared, as a query page does when its unit cannot be read; then Return
        onAwt(() -> {
            field.content.setContent(false, new SyntaxNode.Anchor(null));
            ((CompositeView.ViewContainer) field.getBranch()).findOwnerRoot().defaultTarget();
        });
        assertNull(node("side", 1));
    }

    @Test
    public void lookupOfANameNotInTheFileFindsNothing() throws Exception {
        String before = marked();
        lookUp("zzz");
        key(KeyEvent.VK_ENTER);
        // There is no change to wait for, so a short pause comes before checking that nothing
        // moved.
        Thread.sleep(300);
        assertEquals("zzz", text(find(ReferenceView.class)));
        assertEquals(before, marked());
    }

    @Test
    public void clickOnAnIdentifierOpensItsQueryPage() throws Exception {
        lookUp("side");
        key(KeyEvent.VK_ENTER);
        waitFor(() -> node("side", 3) != null && node("side", 3).isFlagTwo());
        clickNode(node("side", 3));
        waitFor(() -> window.getCurrentPage() instanceof QueryResultNode && window.getCurrentPage() != page);
        assertEquals("side", window.getCurrentPage().resetRow());
    }

    @Test
    public void clickOnAKeywordOrAnUnresolvedNameOpensNothing() throws Exception {
        // "int" is a keyword; "String" is not in the snapshot.
        clickNode(node("int", 1));
        clickNode(node("String", 1));
        Thread.sleep(300);
        assertSame(page, window.getCurrentPage());
    }

    @Test
    public void clickOnAFoldedBodyOpensItAndOnItsBraceFoldsIt() throws Exception {
        // The content length is taken while the body is folded.
        int folded = view.getContentLength();
        clickNode(node("{...}", 1));
        // the scroll range follows the opened and the closed body
        waitFor(() -> node("return", 1) != null && view.getContentLength() > folded);
        // The second "{" is the opened body's brace, after the class's own.
        clickNode(node("{", 2));
        waitFor(() -> node("return", 1) == null && node("{...}", 1) != null && view.getContentLength() == folded);
    }
}
