/*
 * Shows the application's help text as a scrollable page and keeps its scroll offset across
 * rebuilds and copies. createView or buildQuickGuide parses a fixed markup string into a
 * ParagraphLayout, puts it in a PageView stored in _view, scrolls it to _position and returns the
 * wrapped scene node. isLast later copies the live scroll offset back into _position and drops the
 * view, while isVisible makes a fresh page seeded with the current offset. Both builders share
 * _view and _position, so the view built last is the one whose offset gets saved.
 */
package app.help;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.Launcher;
import app.view.PageNode;
import naja.awt.ColorSpec;
import naja.table.CharString;
import app.board.input.SceneNode;
import ui.layout.FixedInsetBox;
import ui.layout.ImagePanel;
import ui.layout.ProportionalLayout;
import app.ui.style.FontSet;
import app.layout.flags.Theme;
import app.layout.flags.PageView;
import app.javadoc.ParagraphLayout;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

/**
 * A page node with static content: several inherited hooks answer null or false, and the real
 * behaviour lies in the title, the two view builders and the scroll bookkeeping.
 */
public class HelpPage extends PageNode {

	/**
	 * Vertical scroll offset to restore when a view is next built; it starts at 0, is set by the
	 * private constructor, and is refreshed from the live view in isLast.
	 */
	private int _position=0;


	// if not null, contains the doc view
	private BaseTimelineView _view = null;

	public HelpPage () {	}
	/**
	 * Called only from isVisible, to make a copy that opens at the given scroll offset.
	 */
	private HelpPage(int pos) {
		_position = pos;
	}

	/**
	 * Wraps the title from resetRow in a constant layout node, so the displayed label and the
	 * plain title string cannot drift apart.
	 */
	public LayoutNode clearActive() {
		return new ConstantNode(CharString.fromString(resetRow()));
	}

	public String resetRow() {
		return "Help";
	}

	/**
	 * A static text page has nothing to report here, so each of these hooks answers null or false.
	 */
	public String isActive() { return null; }
	public PageNode[] hasFlagTwo() { return null; }
	public boolean hasFlagFour() { return false; }

	public PageNode detach() { return null; }
	/**
	 * Copies the page. While a view exists, the copy starts at its current scroll offset: a view
	 * scrolled to 340 yields a copy whose createView scrolls to 340. With no view, the copy starts
	 * at 0, not at the offset saved by isLast.
	 */
	public PageNode isVisible() {
		if (_view != null) {
			return new HelpPage(_view.getScrollY());
		} else {
			return new HelpPage(0);
		}
	}
	/**
	 * Builds the full help view. The window and font arguments are not used, because the text is
	 * always set in the large font.
	 */
	public SceneNode createView(BrowserWindow window, FontSet fi) {

		// The markup is parsed again on every call. The href values are short keys rather than web
		// addresses, so changing them changes what a click on that link names.
		ParagraphLayout l = 
			ParagraphLayout.parse(
					" <b>(I) Juliet needs to know 2 things</b> "+
					" <ul> <li><b>1.</b> where (in which directories and/or jar/zip/war/ear files to find "+
					"the source code you are interested in (</b>your codebase</b>); "+
					"<li><b>2.</b> where to find the source code which is used by your codebase.  </ul> "+
					"Why? Because Juliet only knows how to read .java files, not .class files.  "+
					"When Juliet sees \"new Thread(null)\" somewhere within your code, Juliet can't know which constructor is invoked  "+
					"unless Juliet can find a file  which declares Thread. It's not as if you couldn't use "+
					"Juliet if you don't have all depended-on source files, but Juliet won't be able to fully "+
					"understand your code if you don't (when Juliet visualizes code, all unresolvable identifiers " +
					" will be shown in red). "+

					"<p> <b>(II) How to use Juliet - Very Quick Guide</b> "+

					" <p> Click&nbsp;<b><a href=\"specifysourcepathinnew\">here</a></b> to open Juliet's file system browser in "+ 
					" a new window. Use it to find and select the equivalent of <i>C:/j2sdk1.4.1/src.zip</i> on your machine (the standard java libs). "+
					"When done, click the yellow Continue button (still in the file system browser window) "+
					"and watch Juliet build  and save a snapshot of the selected code (the next time you start Juliet it will be faster). "+
					"From now on Juliet will  work from that snapshot until  you either tell Juliet to resynchronize with the original (by using the  "+
					"Refresh button - right to the Home button) or until you restart Juliet (it resynchronizes automatically on start-up). "+

					"<p> Juliet works liks any web-browser: <i>back</i>, <i>forward</i>, "+
					"<i>Ctrl+N</i> (duplicate the current window) and <i>links</i> all work as expected "+
					"(you can drag and drop links from one window to another, or simply click over them to jump, "+
					"or click over them while holding down Ctrl to open them in a new window). "+

					"<p> Press Ctrl+N to duplicate this window. In the new window, move your mouse over the text entry field "+
					"(to the right of the Query button). See what the help message, displayed at the very bottom of that window, says. "+
					
					"<p> Click once in the text entry field, and type <i>thread</i>: you see that Juliet found java.lang.Thread, which you can click over. Do that now: "+
					"<blockquote> <b>The green view</b> lets you choose which query you want to run on the "+
					"selected entity (in this case, because you just jumped to Thread, the UsedBy query for Thread is already selected), "+
					"and - depending on the query - it further let's you filter the query results:  " +
					"click over the <i>methods returning T</i> label, then hold Ctrl down while you click over the <i>fields of type T</i> label. " +
					" Click the <i>?</i> button (top right corner of the main window, under Options) to see what the UsedBy query does. " +
					"You can click or drag over any other  available query in the green window: try the <i>Type Hierarchy & Methods</i> query. "+
					"Again, use <i>?</i> for an explanation. <p> <b>The blue view</b>  shows which packages contain the currently "+
					"selected query results  and lets you filter them by package (click once or twice over a package to see all matches within it and within subpackages). "+
					" <p> <b>The yellow view</b> shows the currently selected query results (that pass the current green and blue "+
					"view's filter settings). All displayed results are links and can be dragged over other windows, but you can also just click over them to show the source in the white window. "+ 
					"Note that each of the displayed results may <i>contain</i> several more detailed query results, use Ctrl+PgDown/PgUp to scroll through them all (watch the white source code window). "+
					"In addition, you can expand the results for recursive queries. "+
					"<p> <b>The white view</b> (bottom) displays source code: blocks and comments can be collapsed and exploded,  using and declaring identifiers can be clicked over, "+
					"the file name is hyperlinked and can be clicked over (each click will browse through code and update the relevant queries in the green window) and last but not least "+
					"links within javadoc comments also are browsable. Edit (Ctrl+E) opens the current file in the editor you specified " + 
					" in your Juliet.bat or juliet.sh script (if the while is not within an archive). "+
					"<p> </blockquote>"+

					"<p> More queries: there are several global queries accessible from the Query button (choose Global Queries), and there is ObreRio, accessible from the same Query menu. Play with them, and use the ? button to have each query explained. <p>"+ 
					"About scrolling: the fastest way to scroll is to right-drag (press the right mouse button and hold down while moving) the mouse anywhere over a viewport (in here), or to use the mouse wheel. "+
					"The right-drag scroll has one huge advantage (apart from being fast):  press Ctrl+F, type <i>component</i>, click over java.awt.Component and choose the TypeHierarchy query in the green window. Now move the mouse over the 204 subtypes in the yellow window: as you move  the mouse over each type, Juliet highlights its supertypes. If you right-drag, the supertypes stay  highlit while you scroll them into view. This works with other tree views as well."+
					"&nbsp;"
					);
		// The background blends the tutorial theme colour with the base colour by 15.
		ColorSpec spec=Theme.tutorialsTopVpbGc.blend(ColorSpec.base, 15);

		// Replaces any earlier view, including one from buildQuickGuide, and restores the offset
		// kept in _position, so a rebuilt page reopens where the reader left it.
		_view = new PageView(spec, l, FontSet.largeFont);
		_view.scrollToYAnimated(_position, false);

		// The fragmenter holds the scrolling view. Below, it is framed by a box whose colour is
		// the view's own background blended toward shade by 10.
		SceneNode fragmenter = Launcher.newFragmenter(_view, 0, 0, 2, 2);
		// The outer padding uses the plain base colour. The framed view takes the first
		// proportional item with weights 100 and 100, and the image strip takes the second with
		// weights 0 and 0.
		ColorSpec base = ColorSpec.base;
		// thin tinted frame around the text, followed by a spacer strip
		return new FixedInsetBox(20, 20, 20, 20, base,
				new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
						new ProportionalLayout.ProportionalItem(new FixedInsetBox(1, 1, 1, 1, _view.getBackground().blend(ColorSpec.shade, 10), fragmenter), 100, 100),
						new ProportionalLayout.ProportionalItem(new ImagePanel(0, 6, 0, 6, base), 0, 0)}));
	}

	/**
	 * Builds the shorter quick-guide view the same way as createView, but on the plain base colour
	 * and without the outer frame. It also overwrites _view, so if it ran last, isLast saves this
	 * view's offset.
	 */
	public SceneNode buildQuickGuide(BrowserWindow window, FontSet fi) {
		ParagraphLayout l = 
			ParagraphLayout.parse(
					"&nbsp;<br>&nbsp;<b>Very quick guide:</b> "+
					"<ul><li>Before using Juliet you must tell it where to look for  sourcecode!"+
					"&nbsp;<a href=\"specifysourcepathinnew\"><b>Click here to open the file browser in a new window</b></a>. "+
					"Explore your harddrives and select directories and entries in zip/jar files which you want "+
					"Juliet to monitor for .java files by clicking over their name. When you are done, click the yellow "+
					"Continue button in the bottom-right corner." +

					"<li>When using Juliet, imagine you are using a web-browser: <b>back</b>, "+
					"<b>forward</b> and <b>Ctrl N</b> (duplicate the current window) work as expected. "+
					"Nearly all links (sth which takes you to a new page when clicking over it) "+
					"can be made to  <b>open in a new window</b> "+
					"by holding down <b>Ctrl</b> while clicking them. "+

					"<li>At the very bottom of each window, Juliet "+
					"displays  a concise help message, depending on where the mouse cursor is." +

					"<li>The most powerful and fastest way to navigate is by typing a search "+
					"pattern in the <b>Find entity:</b> textbox. "+
					"Try it now in the window you opened above (or in a duplicate of this one, use <b>Ctrl N</b>) (or in this one, and then use "+
					"<b>back</b> to come back here). <b>Find out more</b> about "+ 
					" how search works by clicking over the <b>Find entity:</b> button."+
					
					"<li>When you are on a page which visualizes a source code file, Edit (<b>Ctrl+E</b>) "+
					"opens the file in your favourite editor (the editor you specified when starting up Juliet, in your Juliet.bat or juliet.sh script). "+
					"This only works if the file is not within a zip/jar." +
					
					"<li>The fastest way to scroll is to right-drag the mouse anywhere "+
					"over a viewport (in here), or to use the mouse wheel.</ul>"+

					"<b>Problems / feedback / more info:</b> "+
					"<ul><li>Try&nbsp;"+
					"<a href=\"julietwebsitehome\"><b>codeatlas</b>.example</a> for more information and  contact details. If you have any "+
					"ideas on how to improve Juliet, they will be very much appreciated.</ul>"+
					"&nbsp;");

		ColorSpec spec=ColorSpec.base;

		_view = new PageView(spec, l, FontSet.largeFont);
		_view.scrollToYAnimated(_position, false);

		// Unlike createView, returns the fragmenter itself, with arguments 15, 10, 2, 2 in place
		// of 0, 0, 2, 2.
		return Launcher.newFragmenter(_view, 15, 10, 2, 2);
	}

	/**
	 * Saves the live scroll offset into _position and releases the view. After this, hasLink
	 * answers null until a builder runs again, and the next build reopens at the saved offset.
	 */
	public void isLast() {
		if (_view != null) {
			_position = _view.getScrollY();
		} else {
			_position = 0;
		}
		_view=null;
	}
	/**
	 * Returns the current view, or null when none has been built or isLast has released it; both
	 * branches come down to returning _view.
	 */
	public final BaseTimelineView hasLink() {
		if (_view!=null) {
			return _view;
		} else {
			return null;
		} 
	}
	
	/**
	 * Only logs, and only when debug output is on; the page has nothing to stop.
	 */
	public void getDepth() {
		if (AppFiles.debug) {
			System.out.println("ignoring userPressedStopButton, jurl: "+this);
		}
	}

}
