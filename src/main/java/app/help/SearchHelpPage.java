/*
 * Shows a help page explaining the search-pattern syntax, built from a fixed markup string and
 * kept scrollable across rebuilds and copies. createView parses the text into a ParagraphLayout,
 * places it in a PageView stored in _view, and scrolls to _position. isLast copies the live offset
 * back and releases the view, and isVisible makes a new page seeded with that offset.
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

	public class SearchHelpPage extends PageNode {

		/**
		 * Scroll offset restored by the next createView: 0 for a page made with the public
		 * constructor, or the copied offset for one made by isVisible.
		 */
		private int _position=0;


		// if not null, contains the doc view
		private BaseTimelineView _view = null;

		public SearchHelpPage () {	}
		/**
		 * Reached only from isVisible, which passes either the live scroll offset or 0.
		 */
		private SearchHelpPage(int pos) {
			_position = pos;
		}

		/**
		 * Builds the page's displayed label from the same title string that resetRow returns.
		 */
		public LayoutNode clearActive() {
			return new ConstantNode(CharString.fromString(resetRow()));
		}

		public String resetRow() {
			return "How does \"Search\" work?";
		}


		

		/**
		 * These hooks answer null or false for this static page.
		 */
		public String isActive() { return null; }
		public PageNode[] hasFlagTwo() { return null; }
		public boolean hasFlagFour() { return false; }

		public PageNode detach() { return null; }
		/**
		 * Copying while a view exists keeps the reader's place: at scroll 500, the copy is built
		 * with _position 500. Without a view, the copy opens at 0 even if isLast had saved an
		 * offset.
		 */
		public PageNode isVisible() {
			if (_view != null) {
				return new SearchHelpPage(_view.getScrollY());
			} else {
				return new SearchHelpPage(0);
			}
		}
		/**
		 * The window and font arguments are ignored; the text is always laid out in the large font
		 * on the base colour.
		 */
		public SceneNode createView(BrowserWindow window, FontSet fi) {

			// The text documents the pattern grammar. Dot-separated patterns before the
			// main-pattern must each be contained in the simple name of the matching enclosing
			// entity. Space-separated patterns after it must all appear in the simple or fully
			// qualified name. A main-pattern on its own lists exact matches first, then prefix
			// matches, then substring matches.
			ParagraphLayout l = 
				ParagraphLayout.parse(
						"&nbsp;<br>" +
						"&nbsp; <b>----------------Basic----------------</b><hr> "+
						" <blockquote> You " +
						"launch a search by typing a seach-pattern in the text box after the <b>Find entity:</b>  button"+
						" (use <b>Ctrl F</b> to position the caret in the text box). "+
						"<p> A search locates all <b>named java entities</b> (packages, classes,  "+ 
						"interfaces, methods and fields) which match the search pattern.  "+ 
						"To get information (source code, usage information, etc)  about any of the found "+
						"entities, click over it. "+

						"<p> Example searches (assuming your codebase includes the source code for the "+
						"standard java class libraries): "+
						"<ul> <li>\"draw&nbsp;rect\": matches draw3DRect(), drawDashedRect(), drawEtchedRect(), etc; "+
						"<li>\"component.paint\": locates Component.paint(), JComponent.paint(), paintAll(), etc; "+
						"<li>\"j.s.component.paint&nbsp;flags\": locates javax.swing.JComponent.adjustPaintFlags(), etc. "+
						"</ul> "+
						"</blockquote> "+


						"<b>----------------Details----------------</b><hr> "+
						" <blockquote> A search-pattern is a string of characters which looks like this: " +
						"<blockquote> <b>search-pattern:</b>&nbsp;&nbsp;<b>(</b>pattern&nbsp;DOT<b>)*</b>&nbsp;<b>pattern</b>&nbsp;<b>(</b>SPACE&nbsp;pattern<b>)*</b> </blockquote> "+
						"where pattern is any sequence of characters excluding DOT and SPACE ('.' and ' '), "+ 
						" and where <b>(</b>sth<b>)*</b> means 0 or more occurences of sth. The pattern in the middle "+
						"(in bold)  is called the <b>main-pattern</b>. "+

						"<p> <b>The simplest search pattern consists of a main-pattern only:</b> "+
						"<blockquote> "+
						"<b>main-pattern</b> "+
						"</blockquote> " +
						"In this case, search will find all entities e for which at least one of these is true: "+

						"<blockquote> e.simpleName().equalsIgnoreCase(main-pattern)<br> e.simpleName().startsWithIgnoreCase(main-pattern)<br> "+
						"e.simpleName().containsIgnoreCase(main-pattern) "+
						"</blockquote> "+
						"Matching entities are listed in the above order (ie first exact matches, last entities which "+
						"contain the pattern somewhere in their middle), sorted alphabetically in each subgroup." +

						"<p> <b>The main-pattern may optionally be preceded by (pattern DOT)*:</b> "+ 
						"<blockquote> "+
						"pat[n].pat[n-1]...pat[1].pat[0].<b>main-pattern</b> "+
						"</blockquote> "+
						"This means (see below for the definition of enclosingEntity()):  "+
						"<ul> "+
						"<li>First, do a search for main-pattern only, as described above. "+
						"<li>Next, for each entity e which was part of the results of that search, only keep it if <b>ALL</b> of these are true: "+
						"<blockquote> e.directlyEnclosingEntity(0).simpleName().containsIgnoreCase(pat[0])<br> "+
						"e.directlyEnclosingEntity(1).simpleName().containsIgnoreCase(pat[1])<br> "+
						"...<br> "+
						"e.directlyEnclosingEntity(n).simpleName().containsIgnoreCase(pat[n]) "+
						"</blockquote> "+
						"</ul> " +
						"That's a complicated-looking definition, "+
						"all it does is ensure that if you want to find a method called <b>paint</b> within java.awt.Component, "+
						"you can simply type <b>component.paint</b>, or <b>onent.aint</b>, and "+
						" if you want to find all types within javax.swing which start with a <b>k</b>, " +
						" you can type <b>javax.swing.k</b>, or simply <b>j.s.k</b> if you don't mind a few extra matches."+

						"<p> <b>The main-pattern may optionally be followed by (SPACE pattern)*:</b> "+
						"<blockquote> "+
						"<b>main-pattern</b>&nbsp;pat[0]&nbsp;pat[1]...pat[n] "+
						"</blockquote> "+
						"This means (see below for the definition of enclosingEntity()):  "+
						"<ul> "+
						"<li>First, do a search for main-pattern only, as described above. "+
						"<li>Next, for each entity e which was part of the results of that search, only keep it if <b>AT LEAST ONE</b> of these is true: "+
						"<blockquote> e.simpleName().containsAllOfIgnoreCase(pat[0-n])"+ 
						" e.fullyQualifiedName().containsAllOfIgnoreCase(pat[0-n]) </blockquote> " +
						"</ul>"+
						"<p> "+
						"</blockquote> "+
						
						"<b>----------------enclosingEntity(i)----------------</b><hr> "+
						" <blockquote> A java entity (found by search) may or may not have a fully "+
						" qualified name. For example a type Z declared within a method f() does not have a fully qualified name, "+
						"only the simple name Z.  "+
						
						"<p> An entity with a fully qualified name either is a top-level package, or "+
						" is directly enclosed by either a named type with a fully qualified name (the type "+
						"which contains the declaration for the entity), or by a package (in that case the entity is a top-level type).  "+

						"<p> The method <b>enclosingEntity(int level)</b> is defined like this: "+
						"<blockquote> entity.enclosingEntity(0) means entity.directlyEnclosingEntity(),"+
						"<br> entity.enclosingEntity(i) means entity.enclosingEntity(i-1).directlyEnclosingEntity() </blockquote> "+
						"</blockquote> "+

						"</blockquote> "+
						"&nbsp;"
						);
			ColorSpec spec=ColorSpec.base;

			// Replaces any previous view and scrolls it to the saved offset, so a rebuilt page
			// reopens where it was left.
			_view = new PageView(spec, l, FontSet.largeFont);
			_view.scrollToYAnimated(_position, false);

			// Returns the fragmenter directly, with arguments 15, 10, 2, 2 and no extra frame.
			return Launcher.newFragmenter(_view, 15, 10, 2, 2);
		}
		/**
		 * Saves the live offset into _position and drops the view, so hasLink answers null until
		 * createView runs again.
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
		 * Returns the view while one exists and null otherwise; both branches come down to
		 * returning _view.
		 */
		public final BaseTimelineView hasLink() {
			if (_view!=null) {
				return _view;
			} else {
				return null;
			} 
		}
		
		/**
		 * Prints a debug line only when debug output is enabled, and does nothing else.
		 */
		public void getDepth() {
			if (AppFiles.debug) {
				System.out.println("ignoring userPressedStopButton, jurl: "+this);
			}
		}

	}
