/*
 * Builds and hosts the source-location chooser: a SourceSelectionTree browser at the top, the list
 * of currently chosen locations below it, and Cancel and Continue buttons. buildLayout creates the
 * tree, keeps it in the selector field and stacks these parts inside one bordered proportional
 * layout, which each constructor sets as the wrapper's centre. handleEvent receives the button
 * tags and the selection-change keys that the tree dispatches. On cancel it sends the root view
 * home, and on continue it sends the view on to the next page.
 */
package app.browser.nodes;

import app.board.input.SceneNode;
import app.board.input.Widget;
import app.diagram.nodes.ModeSwitchNode;
import app.javadoc.ParagraphLayout;
import app.layout.flags.PageView;
import app.text.core.ConstantNode;
import app.ui.style.FontSet;
import app.view.JovView;
import app.view.FileSpec;
import app.view.Launcher;
import app.view.PageNode;
import naja.awt.ColorSpec;
import ui.layout.ColoredBorder;
import ui.layout.FlexBox;
import ui.layout.FlexBox.Item;
import ui.layout.ImagePanel;
import ui.layout.ProportionalLayout;
import ui.layout.ProportionalLayout.ProportionalItem;
import ui.layout.Wrapper;

public class SourceSelectionPanel extends Wrapper {
	/**
	 * SourceSelectionTree dispatches one of these two tags after a jar-set press, choosing by
	 * whether its selected paths are then empty or not. handleEvent consumes both.
	 */
	static final String CHANGED_NOTEMPTY_KEY = "CHANGED_CURRENT_SELECTIONS_NOTEMPTY";
	static final String CHANGED_EMPTY_KEY = "CHANGED_CURRENT_SELECTIONS_EMPTY";

	private final static int PHASE_0 = 0;
	private final static int PHASE_1 = 1;
	private final static int PHASE_2 = 2;
	private final static int PHASE_3 = 3;

	private int mode = PHASE_0;

	public SourceSelectionTree selector;

	/**
	 * path may be null, as the one-argument constructor passes. The tree itself fills the upper
	 * list area and its fileTree fills the lower "selected locations" area.
	 */
	final SceneNode buildLayout(FontSet fonts, FileSpec[] path) {
		ColorSpec bg = SourceSelectionStyles.DEFAULT_BACKGROUND;
		ColorSpec borderColor = SourceSelectionStyles.borderColor;
		ColorSpec frameColor = SourceSelectionStyles.focusColor;
		ColorSpec gcBg2 = ColorSpec.MIDDLE;

		// initialize selector
		SourceSelectionTree selector = new SourceSelectionTree(path, SourceSelectionTree.createSourceSelectionTree(), bg,
				fonts);
		this.selector = selector;
		SceneNode source = Launcher.newFragmenter(selector, 0, 0, 0, 0);

		// labels
		PageView src = new PageView(gcBg2,
				ParagraphLayout.parse("Use the file-system browser below to tell Juliet where " + "to look for java source code. You "
						+ "can select directories and " + "(entries in) zip/jar files <i>by " + "clicking over them</i>."),
				fonts);
		PageView chosen_filesSection = new PageView(gcBg2,
				ParagraphLayout.parse("<b>Currently&nbsp;selected&nbsp;" + "locations:</b>&nbsp;"
						+ "<i>(click&nbsp;over&nbsp;any&nbsp;to&nbsp;remove)</i>"),
				fonts);
		new PageView(gcBg2,
				ParagraphLayout.parse("<b>Next:&nbsp;&nbsp;</b> " + "Press continue to make Juliet " + "look at all " + "<i>.java</i> " + "files " + "(directly and indirectly) " + "contained in your current "
						+ "selection."),
				fonts);

		// selected locations
		SceneNode target = Launcher.newFragmenter(selector.fileTree, 0, 0, 0, 0);

		// button colours
		ColorSpec topBorder = gcBg2.blend(ColorSpec.TOP, 12);
		ColorSpec bottomBorder = topBorder.blend(ColorSpec.BOTTOM, 10);
		ColorSpec cancelTop = topBorder;
		ColorSpec cancelBottom = bottomBorder;
		ColorSpec continueTop = topBorder;
		ColorSpec continueBottom = bottomBorder;
		gcBg2.blend(ColorSpec.MIDDLE, 100);
		gcBg2.blend(ColorSpec.BOTTOM, 30);

		// The 20 margin border holds a vertical proportional stack. Zero-weight items keep their
		// natural size, while the two list areas, each with weight 100, share the remaining
		// height. In the button row, the leading filler with weight 10000 pushes both buttons to
		// the right edge.
		return new ColoredBorder(20, gcBg2, new ProportionalLayout(new ProportionalItem[] {
				new ProportionalItem(src, 0, 0),
				new ProportionalItem(new ImagePanel(0, 10, 0, 10, gcBg2), 0, 0),
				new ProportionalItem(new FlexBox(new Item[] {
						new Item(new ProportionalLayout(new ProportionalItem[] {
								new ProportionalItem(new ColoredBorder(1, bg.blend(ColorSpec.BOTTOM, 10), source), 100, 100),
								new ProportionalItem(new ImagePanel(0, 10, 0, 10, gcBg2), 0, 0),
								new ProportionalItem(chosen_filesSection, 0, 0),
								new ProportionalItem(new ImagePanel(0, 10, 0, 10, gcBg2), 0, 0),
								new ProportionalItem(new ColoredBorder(1,
										selector.fileTree.getBackgroundCopy().blend(ColorSpec.BOTTOM, 10), target), 100, 100) }),
								0, 100000) }),
						100, 100000),
				new ProportionalItem(new ImagePanel(0, 5, 0, 5, gcBg2), 0, 0),
				// buttons
				new ProportionalItem(new FlexBox(new Item[] {
						new Item(new ImagePanel(0, 0, 0, 0, gcBg2), 10000, 100000),
						new Item(new ModeSwitchNode("cancel", new ConstantNode("Cancel"), fonts, gcBg2, cancelBottom, 1,
								cancelTop, 5, 5, 3, 3), 0, 0),
						new Item(new ImagePanel(5, 0, 5, 0, gcBg2), 0, 0),
						new Item(new ModeSwitchNode("continue", new ConstantNode("Continue"), fonts, gcBg2, continueBottom, 1,
								continueTop, 20, 20, 3, 3), 0, 0) }),
						0, 0) }));
	}

	/**
	 * The tags come from the buttons and from SourceSelectionTree's dispatches. It returns true
	 * for these four tags and false for any other, so that others can handle it. It expects the
	 * root group to be a JovView; otherwise the cast throws ClassCastException.
	 */
	public boolean handleEvent(Widget src, String tag, Object o) {
		if (tag.equals("cancel")) {
			JovView p = (JovView) findRootGroup();
			p.delegate.goTo(PageNode.home());
			return true;
		} else if (tag.equals("continue")) {
			JovView p = (JovView) findRootGroup();
			// The next page is derived from this panel through PageNode.continueFrom.
			p.delegate.goTo(PageNode.continueFrom(this));
			return true;
		} else if (tag.equals(CHANGED_NOTEMPTY_KEY)) {
			return true;
		} else if (tag.equals(CHANGED_EMPTY_KEY)) {
			return true;
		} else
			return false;
	}

	@Override
	public ColorSpec getBackgroundColor() {
		return null;
	}

	public final void closeWindow() {
		JovView.invalidateContainerOf(this);
	}

	/**
	 * Passes null as the path, while the two-argument form hands its array straight to the tree.
	 */
	public SourceSelectionPanel(FontSet fonts) {
		super(null);
		setCenter(buildLayout(fonts, null));
	}

	public SourceSelectionPanel(FontSet fonts, FileSpec[] path) {
		super(null);
		setCenter(buildLayout(fonts, path));
	}
}
