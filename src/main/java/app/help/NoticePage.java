/*
 * Shows a short notice page whose message depends on a flag fixed at construction: one text for
 * modified monitored files, another for an expired build. It follows the same lifecycle as the
 * other static pages. createView builds a PageView into _view at the saved offset, isLast saves
 * the offset and drops the view, and isVisible copies the page with the same flag and the live
 * offset.
 */
package app.help;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.Launcher;
import app.view.PageNode;
import naja.awt.ColorSpec;
import naja.table.CharString;
import app.board.input.SceneNode;
import app.ui.style.FontSet;
import app.layout.flags.PageView;
import app.javadoc.ParagraphLayout;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

public class NoticePage extends PageNode {

	private int _position=0;


	// if not null, contains the doc view
	private BaseTimelineView _view = null;

	/**
	 * Chooses the message in createView; copies made by isVisible carry it over unchanged.
	 */
	private final boolean _modified;

	public NoticePage () { this(false); }
	public NoticePage(boolean modified) { this(modified, 0); }
	private NoticePage(boolean modified, int pos) {
		_position = pos;
		_modified=modified;
	}

	public LayoutNode clearActive() {
		return new ConstantNode(CharString.fromString(resetRow()));
	}

	public String resetRow() {
		return "<Oops>";
	}


	

	public String isActive() { return null; }
	public PageNode[] hasFlagTwo() { return null; }
	public boolean hasFlagFour() { return false; }

	public PageNode detach() { return null; }
	public PageNode isVisible() {
		if (_view != null) {
			return new NoticePage(_modified, _view.getScrollY());
		} else {
			return new NoticePage(_modified, 0);
		}
	}
	public SceneNode createView(BrowserWindow window, FontSet fi) {

		ParagraphLayout l = 
			_modified?
			ParagraphLayout.parse("&nbsp;<br>&nbsp;<ul><li><b>Some of the monitored source code files have been modified.</b> <a href=\"julietwebsitehome\"><b>Please check codeatlas.example for a version that supports changing codebases</a>.</b></ul>&nbsp;<br>&nbsp;<br>&nbsp;<br>"):
			ParagraphLayout.parse("&nbsp;<br>&nbsp;<ul><li><b>This version has expired.</b> <li><b><a href=\"julietwebsitehome\">Please download a more recent version from codeatlas.example</a>.</b></ul>&nbsp;<br>&nbsp;<br>&nbsp;<br>")
			;
		// The background is the base colour shaded by 10 and then tinted by 15, set in the huge
		// font, and the fragmenter gets 30 on each of its four arguments.
		_view =
			new PageView(ColorSpec.base.blend(ColorSpec.shade, 10).blend(ColorSpec.tint, 15), l, FontSet.hugeFont);
		_view.scrollToYAnimated(_position, false);

		return Launcher.newFragmenter(_view, 30, 30, 30, 30);
	}

	public void isLast() {
		if (_view != null) {
			_position = _view.getScrollY();
		} else {
			_position = 0;
		}
		_view=null;
	}
	public final BaseTimelineView hasLink() {
		if (_view!=null) {
			return _view;
		} else {
			return null;
		} 
	}
	public void getDepth() {
		if (AppFiles.debug) {
			System.out.println("ignoring userPressedStopButton, jurl: "+this);
		}
	}

}
