/*
 * Builds a package explorer with three panes: a package tree, a detail pane that shows either a
 * file outline or a class hierarchy, and a source viewer under a title header. Events from the
 * tree, hierarchy and outline views are routed through handleEvent. Those that pick a member, unit
 * or type all end in showUnitAt, which loads or reuses a source snapshot, writes the header title
 * and highlights the target line. Divider positions are static and so shared by every instance;
 * createContent applies them, and saveDividerPositions stores them back. createContent must run
 * first, since it assigns the fields the other methods use.
 */
package app.explorer;

import app.view.JovView;
import app.view.SettingsStore;
import app.view.BrowserWindow;
import app.view.Launcher;
import app.colorize.DetailsView2;
import app.colorize.SchematicTool;
import app.colorize.JavaJump;
import app.colorize.DetailsView;
import app.colorize.Colorizer;
import app.gate.ui.HierarchyView;

import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import editor.control.EditorFacade;
import app.board.input.SceneNode;
import app.board.input.Widget;
import ui.layout.SplitPanel;
import ui.layout.ImagePanel;
import ui.layout.Wrapper;
import ui.layout.ProportionalLayout;
import ui.layout.EdgeSplitPanel;
import app.tree.CacheItem;
import app.tree.TreeNode;
import app.tree.SyntaxNode;
import app.tree.ClassInfo;
import app.query.ClassTreeBuilder;
import app.ui.style.FontSet;
import app.javadoc.ParagraphLayout;
import app.layout.flags.PageView;
import naja.awt.ColorSpec;
import naja.table.XString;

public class PackageExplorer extends Wrapper {
    /**
     * Static, so a position saved by one explorer is what the next one starts with; the first
     * value comes from SettingsStore.
     */
    public static int treeDivider = SettingsStore.pbaTopLeftLeftPercent;
    /**
     * Passed to setCollapseFirst when dividers are applied; saving always resets it to false.
     */
    private static boolean treeContinuous = false;
    public static int sourceDivider = SettingsStore.pbaTbTopPercent;
    UsageTreeView packageTree;
    Wrapper detailPanel;
    public SceneNode sourceHeader;
    public SchematicTool sourceViewer;
    public SplitPanel treeSplit;
    public EdgeSplitPanel sourceSplit;
    /**
     * The line node whose second flag is currently set, kept so the old highlight can be cleared
     * when a new line is shown.
     */
    private LayoutNode highlightedNode = null;

    /**
     * Overrides the starting values createContent gives the splits (34 px, collapse-first on, 66)
     * with the stored static values, so both split fields must already be assigned.
     */
    private void applyDividerPositions() {
        int treeDividerValue = treeDivider;
        boolean continuous = PackageExplorer.treeContinuous;
        int sourceDividerValue = PackageExplorer.sourceDivider;
        treeSplit.setPositionPixels(treeDividerValue);
        treeSplit.setCollapseFirst(continuous);
        sourceSplit.setPosition(sourceDividerValue);
    }

    /**
     * Does nothing until createContent has built both splits.
     */
    public final void saveDividerPositions() {
        if (treeSplit != null && sourceSplit != null) {
            treeDivider = treeSplit.getPosition();
            treeContinuous = false;
            sourceDivider = sourceSplit.getPosition();
            return;
        }
    }

    /**
     * Puts the tree and detail pane side by side in a SplitPanel, then places that next to the
     * header-plus-viewer stack in an EdgeSplitPanel, which becomes the returned content.
     */
    final SceneNode createContent(FontSet environment, PageState options, BrowserWindow session) {
        boolean withHeader = true;
        ColorSpec hierarchyBackground = HierarchyView.defaultStyle;
        UsageTreeView tree = new UsageTreeView(environment, "Packages", false, false, 1);
        SceneNode treeFrame = Launcher.newFragmenter(tree, 0, 0, 0, 0);
        packageTree = tree;
        Wrapper detail = new Wrapper(new ImagePanel(0, 0, 0, 0, tree.getBackground()));
        detailPanel = detail;
        // An anchor with a null source stands for no loaded unit, so showUnitAt finds no current
        // unit until one is shown.
        SyntaxNode.Anchor emptyBuffer = new SyntaxNode.Anchor(null);
        SchematicTool viewer = new SchematicTool(null, 0, Colorizer.BACKGROUND, emptyBuffer, environment, session.margin);
        sourceViewer = viewer;
        SceneNode viewerFrame = Launcher.newFragmenter(viewer, 15, 0, 0, 0);
        // The header is stored in sourceHeader as it is built; showUnitAt later looks up the title
        // pane inside it by JovView.cuControlAreaVpaId.
        ProportionalLayout sourceStack = new ProportionalLayout(new ProportionalLayout.ProportionalItem[]{new ProportionalLayout.ProportionalItem(sourceHeader = JovView.buildCuPanel(viewer, withHeader), 0, 0),
                new ProportionalLayout.ProportionalItem(viewerFrame, 100, 100)});
        SplitPanel split = new SplitPanel(treeFrame, detail);
        // These starting values are replaced by applyDividerPositions a few steps below.
        split.setPositionPixels(34);
        split.setCollapseFirst(true);
        EdgeSplitPanel outerSplit = new EdgeSplitPanel(split, sourceStack);
        outerSplit.setPosition(66);
        // False here, since the header is always built.
        outerSplit.compact = !withHeader;
        treeSplit = split;
        sourceSplit = outerSplit;
        applyDividerPositions();
        return outerSplit;
    }

    /**
     * Dispatches on the source's type first; a known source with an unknown message returns false
     * without trying the generic messages. Messages are compared with ==, so they match only the
     * same string instance, such as the interned literal.
     */
    public boolean handleEvent(Widget source, String message, Object payload) {
        if (source instanceof UsageTreeView) {
            UsageTreeView tree = (UsageTreeView) source;
            FontSet environment = (FontSet) tree.getMetrics();
            // Builds an outline of the selected package node's types and puts it in the detail
            // pane in place of whatever was there.
            if (message == "MESSAGE_FILEVIEW") {
                DecoratedBranch outline = DetailsView2.buildTypesTree(tree.getSelectedNode());
                DetailsView2 fileView = new DetailsView2(this, outline, DetailsView2.defaultStyle, environment);
                detailPanel.setCenter(Launcher.newFragmenter(fileView, 2, 0, 0, 0));
                detailPanel.refreshSkin();
                return true;
            }
            if (message == "MESSAGE_HIERARCHY") {
                showHierarchy(tree.getSelectedNode(), true);
                return true;
            }
            return false;
        }
        if (source instanceof HierarchyView) {
            FontSet environment = (FontSet) ((HierarchyView) source).getMetrics();
            if (message == "SELECTED_Ti") {
                ClassTreeBuilder.Node member = (ClassTreeBuilder.Node) payload;
                // Tab width falls back to 8 when there is no owning JovView or it has no
                // delegate.
                int tabWidth = 8;
                if (findRootGroup() != null && ((JovView) findRootGroup()).delegate != null) {
                    tabWidth = ((JovView) findRootGroup()).delegate.margin;
                }
                showMember(true, member, tabWidth);
                return true;
            }
            return false;
        }
        if (source instanceof DetailsView) {
            FontSet environment = (FontSet) ((DetailsView) source).getMetrics();
            if (message == "SELECTED_Cui") {
                CacheItem unit = (CacheItem) payload;
                int tabWidth = 8;
                if (findRootGroup() != null && ((JovView) findRootGroup()).delegate != null) {
                    tabWidth = ((JovView) findRootGroup()).delegate.margin;
                }
                showUnit(true, unit, tabWidth);
                return true;
            }
            return false;
        }
        if (source instanceof DetailsView2) {
            FontSet environment = (FontSet) ((DetailsView2) source).getMetrics();
            if (message == "SELECTED_Tinfo") {
                ClassInfo typeInfo = (ClassInfo) payload;
                int tabWidth = 8;
                if (findRootGroup() != null && ((JovView) findRootGroup()).delegate != null) {
                    tabWidth = ((JovView) findRootGroup()).delegate.margin;
                }
                showTypeInfo(true, typeInfo, tabWidth);
                return true;
            }
            return false;
        }
        // Forwarded to every child of the detail pane, so the outline or hierarchy currently shown
        // there handles it.
        if (message == "prevuse") {
            detailPanel.broadcastEvent(message, payload);
            return true;
        }
        if (message == "nextuse") {
            detailPanel.broadcastEvent(message, payload);
            return true;
        }
        // Assumes the root group is a JovView with a delegate set.
        if (message == "editcu") {
            ((JovView) findRootGroup()).delegate.editCompilationUnit();
            return true;
        }
        return false;
    }

    public ColorSpec getBackgroundColor() {
        return null;
    }

    /**
     * Invalidates the enclosing container.
     */
    public final void close() {
        JovView.invalidateContainerOf(this);
    }

    /**
     * Acts only when the listener has a root mark. The type is marked only if it lies inside that
     * focus tree; otherwise the selection is cleared. Clearing selectionFlag also turns off the
     * related-row styling in PackageTreeStyles.applyStyles.
     */
    final void selectUnit(TreeNode type) {
        if (Launcher.getListener() != null && Launcher.getListener().rootMark != null) {
            TreeNode focusType = Launcher.getListener().rootMark;
            TreeNode markedType = null;
            if (focusType != null && UsageTreeView.containsNode(type, focusType)) {
                markedType = type;
            }
            packageTree.selectedNode = markedType;
            packageTree.selectionFlag = false;
            packageTree.setNode(focusType);
            showHierarchy(type, true);
            return;
        }
    }

    /**
     * Builds a fresh class tree for the type and shows it in the detail pane with the tree's
     * current selection. When relayout is true the root group must be a JovView, whose displayable
     * is resized and repainted.
     */
    final void showHierarchy(TreeNode type, boolean relayout) {
        ClassTreeBuilder hierarchy = new ClassTreeBuilder();
        hierarchy.buildTreeFor(Launcher.getListener(), type);
        HierarchyView hierarchyView = new HierarchyView(this, (FontSet) packageTree.getMetrics());
        hierarchyView.updateSelection(hierarchy, packageTree.getSelectedNode(), false);
        SceneNode hierarchyFrame = Launcher.newFragmenter(hierarchyView, 0, 0, 0, 0);
        detailPanel.setCenter(hierarchyFrame);
        if (relayout) {
            ((JovView) findRootGroup()).getDisplayable().syncCanvasSize();
            ((JovView) findRootGroup()).getDisplayable().refreshSkin();
        }
    }

    /**
     * A null member passes a null unit on, which shows the obsolete title.
     */
    public final void showMember(boolean refresh, ClassTreeBuilder.Node member, int tabWidth) {
        showUnit(refresh, member == null ? null : member.cls.getBinding(), tabWidth);
    }

    /**
     * The type's depth serves as the line to jump to, and -1 means no jump.
     */
    private final void showTypeInfo(boolean refresh, ClassInfo typeInfo, int tabWidth) {
        int line = -1;
        if (typeInfo != null) {
            line = typeInfo.depth;
        }
        showUnitAt(refresh, typeInfo == null ? null : typeInfo.getBinding(), line, tabWidth);
    }

    public final void showUnit(boolean refresh, CacheItem unit, int tabWidth) {
        int line = -1;
        ClassInfo primaryType = unit == null ? null : unit.getChildren();
        if (primaryType != null) {
            line = primaryType.depth;
        }
        showUnitAt(refresh, unit, line, tabWidth);
    }

    /**
     * Picks the buffer in one of three ways: none for a null unit, the viewer's current buffer if
     * the unit is already shown (no new snapshot), or a new snapshot. In the last case the unit
     * becomes the snapshot's source, so the title names that one.
     */
    private final void showUnitAt(boolean refresh, CacheItem unit, int line, int tabWidth) {
        CacheItem shownUnit = null;
        if (sourceViewer.getBranch() instanceof SyntaxNode.Anchor) {
            shownUnit = ((SyntaxNode.Anchor) sourceViewer.getBranch()).source;
        }
        SyntaxNode.Anchor buffer;
        if (unit == null) {
            buffer = null;
        } else if (shownUnit == unit) {
            buffer = (SyntaxNode.Anchor) sourceViewer.getBranch();
        } else {
            buffer = JavaJump.createSnapshot(unit, false, tabWidth);
            if (buffer != null) {
                unit = buffer.source;
            }
        }
        String title;
        // The title links to "infoaboutcu" with the unit name in bold, then two spaces and the
        // owner's full name. If the unit is null or no snapshot could be made, the obsolete notice
        // is shown instead.
        if (unit != null && buffer != null) {
            XString path = unit.owner == null ? null : unit.owner.getFullName();
            title = new StringBuffer().append("<a href=\"").append("infoaboutcu").append("\"><b>").append((Object) unit.name)
                    .append("</b></a>").append("&nbsp;&nbsp;").append(path == null ? "" : path.toString()).toString();
        } else {
            title = "<i><b>obsolete</b>, press refresh to rerun the query</i>";
        }
        // The title pane is looked up by id inside the header that createContent stored; if it has
        // no child, the title is skipped.
        PageView titlePane = (PageView) ((Wrapper) sourceHeader.findNamed(JovView.cuControlAreaVpaId)).getChild();
        if (titlePane != null) {
            titlePane.setContent(refresh, new DecoratedBranch(ParagraphLayout.parseRaw(title)));
        }
        // With a null unit only the title changes, and the viewer keeps its content.
        if (unit != null) {
            if (buffer == null) {
                SyntaxNode.Anchor emptyBuffer = new SyntaxNode.Anchor(null);
                sourceViewer.setContent(false, emptyBuffer);
            } else {
                // Editors are reset before the new buffer is enabled and shown.
                EditorFacade.resetAll();
                buffer.setEnabled(true);
                sourceViewer.setContent(false, buffer);
                // If no node is found for the line, the view is refreshed as is and the old
                // highlight is still cleared, because it differs from null; highlightedNode then
                // becomes null.
                if (line >= 0) {
                    LayoutNode lineNode = JavaJump.findTarget(0, sourceViewer, line, true);
                    if (lineNode != null) {
                        lineNode.setFlagTwo(true);
                    } else {
                        sourceViewer.refreshCurrent();
                    }
                    // only one line stays highlighted at a time
                    if (highlightedNode != null && highlightedNode != lineNode) {
                        highlightedNode.setFlagTwo(false);
                    }
                    highlightedNode = lineNode;
                } else {
                    sourceViewer.refreshCurrent();
                }
            }
        }
        // setContent is always called with false above, so this is the only repaint, and it runs
        // only on request.
        if (refresh) {
            sourceViewer.refreshSkin();
        }
    }

    /**
     * The content is built before the constructor returns, so every field that createContent sets
     * is usable afterwards.
     */
    public PackageExplorer(FontSet environment, PageState options, BrowserWindow session) {
        super(null);
        setCenter(createContent(environment, options, session));
    }
}
