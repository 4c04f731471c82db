package app.explorer;

import app.MainWindow;
import app.Preferences;
import app.Session;
import app.Workbench;
import app.code.FileView;
import app.code.SourceViewer;
import app.code.Sources;
import app.code.UnitListView;
import app.code.ViewerMode;
import app.gate.ui.HierarchyView;

import core.doc.Document;
import core.doc.Node;
import core.event.Dispatcher;
import core.gui.Component;
import app.board.input.Widget;
import core.gui.layout.HorizontalSplit;
import core.gui.layout.Margin;
import core.gui.layout.Panel;
import core.gui.layout.Stack;
import core.gui.layout.VerticalSplit;
import core.model.CompilationUnit;
import core.model.JavaType;
import core.model.SourceText;
import core.model.TypeInfo;
import core.model.hierarchy.TypeHierarchy;
import core.text.Environment;
import core.text.html.HtmlParser;
import core.text.style.DocumentPane;
import naja.awt.Tint;
import naja.io.FilePath;

/**
 * Split-pane layout that shows a package tree beside a detail panel, with a source viewer below
 * both. Divider positions live in static fields, so every instance shares them and each new
 * instance reopens where the last one was saved.
 */
public class PackageExplorer extends Panel {
    public static int treeDivider = Preferences.packagesTreeDivider;
    private static boolean treeContinuous = false;
    public static int sourceDivider = Preferences.packagesSourceDivider;
    PackageTree packageTree;
    Panel detailPanel;
    public Widget sourceHeader;
    public SourceViewer sourceViewer;
    public HorizontalSplit treeSplit;
    public VerticalSplit sourceSplit;
    private Node highlightedNode = null;

    private void applyDividerPositions() {
        int treeDividerValue = treeDivider;
        boolean continuous = PackageExplorer.treeContinuous;
        int sourceDividerValue = PackageExplorer.sourceDivider;
        treeSplit.setDividerLocation(treeDividerValue);
        treeSplit.setContinuousLayout(continuous);
        sourceSplit.setDividerLocation(sourceDividerValue);
    }

    /**
     * Has no effect until createContent has built both splits. Continuous layout is stored as
     * false, even though createContent turns it on just before applying the saved values.
     */
    public final void saveDividerPositions() {
        if (treeSplit != null && sourceSplit != null) {
            treeDivider = treeSplit.getDividerLocation();
            treeContinuous = false;
            sourceDivider = sourceSplit.getDividerLocation();
            return;
        }
    }

    final Widget createContent(Environment environment, ExplorerOptions options, Session session) {
        boolean withHeader = true;
        Tint hierarchyBackground = HierarchyView.BACKGROUND;
        PackageTree tree = new PackageTree(environment, "Packages", false, false, 1);
        Widget treeFrame = Workbench.frame(tree, 0, 0, 0, 0);
        packageTree = tree;
        Panel detail = new Panel(new Margin(0, 0, 0, 0, tree.tint()));
        detailPanel = detail;
        SourceText.Buffer emptyBuffer = new SourceText.Buffer(null);
        SourceViewer viewer = new SourceViewer(null, 0, ViewerMode.READ_ONLY, emptyBuffer, environment, session.sourceSettings);
        sourceViewer = viewer;
        Widget viewerFrame = Workbench.frame(viewer, 15, 0, 0, 0);
        // The header is stored in sourceHeader as it is built; showUnitAt later looks up the title
        // pane inside it by MainWindow.HEADER.
        Stack sourceStack = new Stack(new Stack.Entry[]{new Stack.Entry(sourceHeader = MainWindow.createHeader(viewer, withHeader), 0, 0),
                new Stack.Entry(viewerFrame, 100, 100)});
        HorizontalSplit split = new HorizontalSplit(treeFrame, detail);
        split.setDividerLocation(34);
        split.setContinuousLayout(true);
        VerticalSplit outerSplit = new VerticalSplit(split, sourceStack);
        outerSplit.setDividerLocation(66);
        // withHeader is always true here, so expandFirst is always false.
        outerSplit.expandFirst = !withHeader;
        treeSplit = split;
        sourceSplit = outerSplit;
        // Must run after the hard-coded 34 and 66 defaults and the continuous flag are set,
        // because it overwrites all three with the shared static values.
        applyDividerPositions();
        return outerSplit;
    }

    public boolean handleMessage(Component source, String message, Object payload) {
        if (source instanceof PackageTree) {
            PackageTree tree = (PackageTree) source;
            Environment environment = (Environment) tree.environment();
            // Messages are compared with ==, so a match needs the very same string instance, such
            // as an interned literal; a string with equal text built at runtime falls through.
            if (message == "MESSAGE_FILEVIEW") {
                Document outline = FileView.outline(tree.selectedType());
                FileView fileView = new FileView(this, outline, FileView.LAYOUT, environment);
                detailPanel.setContent(Workbench.frame(fileView, 2, 0, 0, 0));
                detailPanel.revalidate();
                return true;
            }
            if (message == "MESSAGE_HIERARCHY") {
                showHierarchy(tree.selectedType(), true);
                return true;
            }
            return false;
        }
        if (source instanceof HierarchyView) {
            Environment environment = (Environment) ((HierarchyView) source).environment();
            if (message == "SELECTED_Ti") {
                TypeHierarchy.Member member = (TypeHierarchy.Member) payload;
                // Tab width falls back to 8 when there is no owning MainWindow or it has no
                // editor.
                int tabWidth = 8;
                if (owner() != null && ((MainWindow) owner()).editor != null) {
                    tabWidth = ((MainWindow) owner()).editor.tabWidth;
                }
                showMember(true, member, tabWidth);
                return true;
            }
            return false;
        }
        if (source instanceof UnitListView) {
            Environment environment = (Environment) ((UnitListView) source).environment();
            if (message == "SELECTED_Cui") {
                CompilationUnit unit = (CompilationUnit) payload;
                int tabWidth = 8;
                if (owner() != null && ((MainWindow) owner()).editor != null) {
                    tabWidth = ((MainWindow) owner()).editor.tabWidth;
                }
                showUnit(true, unit, tabWidth);
                return true;
            }
            return false;
        }
        if (source instanceof FileView) {
            Environment environment = (Environment) ((FileView) source).environment();
            if (message == "SELECTED_Tinfo") {
                TypeInfo typeInfo = (TypeInfo) payload;
                int tabWidth = 8;
                if (owner() != null && ((MainWindow) owner()).editor != null) {
                    tabWidth = ((MainWindow) owner()).editor.tabWidth;
                }
                showTypeInfo(true, typeInfo, tabWidth);
                return true;
            }
            return false;
        }
        // These messages arrive from sources other than the four view types handled above. A
        // message from one of those types returns false before reaching here.
        if (message == "prevuse") {
            detailPanel.forward(message, payload);
            return true;
        }
        if (message == "nextuse") {
            detailPanel.forward(message, payload);
            return true;
        }
        if (message == "editcu") {
            ((MainWindow) owner()).editor.editCompilationUnit();
            return true;
        }
        return false;
    }

    public Tint backgroundTint() {
        return null;
    }

    public final void close() {
        MainWindow.closeView(this);
    }

    /**
     * Does nothing unless the project has a focus type. The type is marked only when the tree
     * contains both it and the focus type. The tree then shows the focus type, and the hierarchy
     * is built for the given type.
     */
    final void showType(JavaType type) {
        if (Workbench.project() != null && Workbench.project().focusType != null) {
            JavaType focusType = Workbench.project().focusType;
            JavaType markedType = null;
            if (focusType != null && PackageTree.contains(type, focusType)) {
                markedType = type;
            }
            packageTree.markedType = markedType;
            packageTree.markRelated = false;
            packageTree.display(focusType);
            showHierarchy(type, true);
            return;
        }
    }

    final void showHierarchy(JavaType type, boolean relayout) {
        TypeHierarchy hierarchy = new TypeHierarchy();
        hierarchy.compute(Workbench.project(), type);
        HierarchyView hierarchyView = new HierarchyView(this, (Environment) packageTree.environment());
        // The view highlights the tree's current selection, which can be a different type from the
        // one whose hierarchy was computed.
        hierarchyView.show(hierarchy, packageTree.selectedType(), false);
        Widget hierarchyFrame = Workbench.frame(hierarchyView, 0, 0, 0, 0);
        detailPanel.setContent(hierarchyFrame);
        // The explicit invalidate before revalidate makes the whole window lay out again, not just
        // the detail panel.
        if (relayout) {
            ((MainWindow) owner()).layoutRoot().invalidate();
            ((MainWindow) owner()).layoutRoot().revalidate();
        }
    }

    public final void showMember(boolean refresh, TypeHierarchy.Member member, int tabWidth) {
        showUnit(refresh, member == null ? null : member.unit, tabWidth);
    }

    private final void showTypeInfo(boolean refresh, TypeInfo typeInfo, int tabWidth) {
        int line = -1;
        if (typeInfo != null) {
            line = typeInfo.line;
        }
        showUnitAt(refresh, typeInfo == null ? null : typeInfo.unit(), line, tabWidth);
    }

    public final void showUnit(boolean refresh, CompilationUnit unit, int tabWidth) {
        int line = -1;
        TypeInfo primaryType = unit == null ? null : unit.primaryType();
        if (primaryType != null) {
            line = primaryType.line;
        }
        showUnitAt(refresh, unit, line, tabWidth);
    }

    /**
     * Loads a unit into the viewer and scrolls to a line. Passing a null unit leaves the viewer
     * content as it is and shows an "obsolete" title. A line below 0 means no target line, and the
     * view scrolls back to the start.
     */
    private final void showUnitAt(boolean refresh, CompilationUnit unit, int line, int tabWidth) {
        CompilationUnit shownUnit = null;
        if (sourceViewer.document() instanceof SourceText.Buffer) {
            shownUnit = ((SourceText.Buffer) sourceViewer.document()).unit;
        }
        SourceText.Buffer buffer;
        if (unit == null) {
            buffer = null;
        } else if (shownUnit == unit) {
            buffer = (SourceText.Buffer) sourceViewer.document();
        } else {
            buffer = Sources.load(unit, false, tabWidth);
            if (buffer != null) {
                // The loaded buffer's unit replaces the requested one, so the title and the
                // same-unit check use the loaded unit.
                unit = buffer.unit;
            }
        }
        String title;
        if (unit != null && buffer != null) {
            FilePath path = unit.file == null ? null : unit.file.path();
            title = new StringBuffer().append("<a href=\"").append("infoaboutcu").append("\"><b>").append((Object) unit.name)
                    .append("</b></a>").append("&nbsp;&nbsp;").append(path == null ? "" : path.toString()).toString();
        } else {
            title = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
        }
        DocumentPane titlePane = (DocumentPane) ((Panel) sourceHeader.find(MainWindow.HEADER)).content();
        if (titlePane != null) {
            titlePane.setDocument(refresh, new Document(HtmlParser.parse(title)));
        }
        if (unit != null) {
            if (buffer == null) {
                // If loading fails, the viewer is cleared and the title reads "obsolete".
                SourceText.Buffer emptyBuffer = new SourceText.Buffer(null);
                sourceViewer.setDocument(false, emptyBuffer);
            } else {
                // Pending events are dispatched before the buffer is marked loaded and attached.
                Dispatcher.flush();
                buffer.setLoaded(true);
                sourceViewer.setDocument(false, buffer);
                if (line >= 0) {
                    Node lineNode = Sources.findLine(0, sourceViewer, line, true);
                    if (lineNode != null) {
                        lineNode.setHighlighted(true);
                    } else {
                        // The requested line was not found, so the view scrolls back to the start;
                        // the old highlight is still cleared below.
                        sourceViewer.resetScroll();
                    }
                    // only one line stays highlighted at a time
                    if (highlightedNode != null && highlightedNode != lineNode) {
                        highlightedNode.setHighlighted(false);
                    }
                    highlightedNode = lineNode;
                } else {
                    sourceViewer.resetScroll();
                }
            }
        }
        if (refresh) {
            sourceViewer.component().revalidate();
        }
    }

    public PackageExplorer(Environment environment, ExplorerOptions options, Session session) {
        super(null);
        setContent(createContent(environment, options, session));
    }
}
