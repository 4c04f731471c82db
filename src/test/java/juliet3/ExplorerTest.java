package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.board.input.Widget;
import app.colorize.DetailsView2;
import app.diagram.nodes.ModeSwitchNode;
import app.explorer.PackageExplorer;
import app.explorer.PageState;
import app.explorer.UsageTreeView;
import app.gate.ui.HierarchyView;
import app.query.ClassTreeBuilder;
import app.scroll.timeline.BaseTimelineView;
import app.tree.MarkedTree;
import app.ui.style.FontSet;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;

import java.io.File;

import naja.table.XString;

import org.junit.BeforeClass;
import org.junit.Test;

import ui.layout.Wrapper;

/** The package explorer's tree, its type list and hierarchy, and its source pane. */
public class ExplorerTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
        // deep has no file of its own, only a subpackage. gone is deleted by a later test.
        write("src/deep/inner/Deep.java", "package deep.inner;\n\npublic class Deep {\n}\n");
        write("src/gone/Gone.java", "package gone;\n\nclass Gone {\n}\n");
        // The new files are indexed only after a reread. The wait lasts until the last one written
        // shows up.
        onAwt(() -> window.resync());
        waitFor(() -> Launcher.getListener().findNodeMark(XString.intern("gone.Gone")) != null);
    }

    /** The explorer at the package of the type, as the source pane's Package button opens it. */
    static UsageTreeView explore(String type) throws Exception {
        onAwt(() -> {
            MarkedTree t = Launcher.getListener();
            // Names are looked up as interned XStrings.
            window.goTo(PageNode.newTreeNode(t.markOf(t.findNodeMark(XString.intern(type)).getBinding())));
        });
        // The page change completes later, so the test waits for the explorer.
        waitFor(() -> first(PackageExplorer.class) != null);
        return find(UsageTreeView.class);
    }

    static String source() {
        return text(first(PackageExplorer.class).sourceViewer);
    }

    static String title() {
        PackageExplorer e = first(PackageExplorer.class);
        // The title is the timeline view wrapped under cuControlAreaVpaId in the source header.
        return text((BaseTimelineView) ((Wrapper) e.sourceHeader.findNamed(JovView.cuControlAreaVpaId)).getChild());
    }

    @Test
    public void aPackageListsItsTypesAndATypeShowsItsSource() throws Exception {
        UsageTreeView tree = explore("tools.Tool");
        // The package row shows its type count, Tool and Toolbox.
        assertTrue(text(tree), text(tree).contains("tools:2"));
        // opened on the package with its hierarchy shown: the first click keeps that, the next lists its types
        clickOn(tree, "tools");
        waitFor(() -> tree.getSelectionKey() == UsageTreeView.MESSAGE_HIERARCHY);
        assertNotNull(first(HierarchyView.class));
        clickOn(tree, "tools");
        DetailsView2 types = find(DetailsView2.class);
        // (?s) lets .* span the line breaks of the heading.
        assertTrue(text(types), text(types).matches("(?s)Types from: .*\n\nTool\nToolbox\n"));
        clickOn(types, "Toolbox");
        waitFor(() -> source().contains("public class Toolbox extends Tool"));
        assertTrue(title(), title().contains("Toolbox.java"));
    }

    @Test
    public void aNameInTheSourcePaneOpensItsPageAlsoRightAfterAQuickClickOnAnEntry() throws Exception {
        explore("tools.Toolbox");
        // a press and release with no pause between them, as a tap or a scripted click makes
        robotClick(find(HierarchyView.class), "Toolbox", 0);
        waitFor(() -> source().contains("public class Toolbox extends Tool"));
        Object page = window.getCurrentPage();
        // the name after extends, as a click in a query page's source view opens it
        robotClick(first(PackageExplorer.class).sourceViewer, "Tool", 100);
        waitFor(() -> window.getCurrentPage() != page && "Tool".equals(window.getCurrentPage().resetRow()));
    }

    @Test
    public void aTypeOfTheHierarchyShowsItsSource() throws Exception {
        explore("tools.Toolbox");
        HierarchyView hierarchy = find(HierarchyView.class);
        clickOn(hierarchy, "Tool");
        waitFor(() -> source().contains("public class Tool"));
        assertFalse(source().contains("Toolbox"));
        // the pane's Package button opens the explorer again, at the shown file's package
        Object page = window.getCurrentPage();
        ModeSwitchNode button = (ModeSwitchNode) first(PackageExplorer.class).sourceHeader.findNamed(JovView.gotoPackageCmd);
        onAwt(() -> button.onMouseWheel(1, 1, false, false));
        waitFor(() -> window.getCurrentPage() != page && window.getCurrentPage() instanceof PageState);
        assertTrue(text(find(UsageTreeView.class)).contains("tools:2"));
    }

    @Test
    public void aPackageWithoutFilesFoldsAndUnfoldsItsSubpackages() throws Exception {
        UsageTreeView tree = explore("deep.inner.Deep");
        Object selected = tree.getSelectedNode();
        clickOn(tree, "deep");
        // Files are not shown for this package, so a click on it folds its subpackages. The next
        // click unfolds them.
        waitFor(() -> !text(tree).contains("inner"));
        clickOn(tree, "deep");
        waitFor(() -> text(tree).contains("inner:1"));
        // nothing to show for it: the selection and the hierarchy stay
        assertSame(selected, tree.getSelectedNode());
        assertNotNull(first(HierarchyView.class));
    }

    @Test
    public void aPackageGoneAtARereadShowsNoTypesAndNoSource() throws Exception {
        explore("gone.Gone");
        // The delete must succeed, or the reread would still find the type.
        assertTrue(new File(home, "src/gone/Gone.java").delete());
        onAwt(() -> window.resync());
        waitFor(() -> Launcher.getListener().findNodeMark(XString.intern("gone.Gone")) == null);
        // Back to the explorer page opened before the reread.
        onAwt(() -> window.goBack());
        UsageTreeView tree = find(UsageTreeView.class);
        assertFalse(text(tree), text(tree).contains("gone"));
        HierarchyView hierarchy = find(HierarchyView.class);
        // Without the type, the hierarchy holds only a placeholder root.
        assertEquals("dummy\n", text(hierarchy));
        // the placeholder root has no file
        clickOn(hierarchy, "dummy");
        // The title starts with obsolete when the shown node has no file.
        waitFor(() -> title().startsWith("obsolete"));
        assertEquals("", source());
    }

    @Test
    public void aResizedWindowKeepsThePageBelowTheAddressLine() throws Exception {
        explore("tools.Tool");
        int height = window.view.getHeight();
        // Grows the frame by 120 by 60 pixels.
        onAwt(() -> frame().setSize(frame().getWidth() + 120, frame().getHeight() + 60));
        // The view is laid out again only after the resize event, so the test waits for it.
        waitFor(() -> window.view.getHeight() > height);
        onAwt(() -> {
            Widget line = window.view.findNamedFrom(JovView.addressLineKey, null);
            // The explorer's top must lie at or below the bottom of the address line.
            assertTrue(first(PackageExplorer.class).getAbsoluteY() >= line.getAbsoluteY() + line.getHeight());
        });
    }

    @Test
    public void aHierarchyBuiltWhileNoSnapshotIsLoadedShowsAnEmptyView() throws Exception {
        UsageTreeView tree = explore("tools.Tool");
        // as showHierarchy builds it while a reread has released the snapshot: no tree, no root
        ClassTreeBuilder none = new ClassTreeBuilder();
        // A null tree stands for the released snapshot.
        none.buildTreeFor(null, tree.getSelectedNode());
        HierarchyView view = new HierarchyView(first(PackageExplorer.class), (FontSet) tree.getMetrics());
        // View updates run on the AWT thread.
        onAwt(() -> view.updateSelection(none, tree.getSelectedNode(), false));
        assertEquals("", text(view));
    }
}
