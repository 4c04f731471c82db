/*
 * Keeps a one-line help text in the host's status area matched to the widget that has focus.
 * update asks selectionChanged whether the focused root widget or its scroll-position node changed
 * since the last call, and only then does chooseHelp pick a help routine. It chooses by widget
 * type, by the name of the owning ModeSwitchNode, or by the widget's mode. The routines write
 * through showHelp into host.pieHandler and repaint it, with the banner as the usual fallback.
 * getDepthOf and findNodeAt convert between a layout node and its 1-based line in a Branch by
 * counting ChainNode line breaks, and ArgShifter uses findNodeAt to place a line given by a
 * client.
 */
package app.view;

import app.board.input.SceneNode;
import app.board.input.Widget;
import app.colorize.ReferenceView;
import app.colorize.SchematicTool;
import app.diagram.nodes.ModeSwitchNode;
import app.explorer.UsageTreeView;
import app.gate.ui.GateNode;
import app.gate.ui.GateWrapper;
import app.gate.ui.HierarchyView;
import app.graph.layout.BaseQuery;
import app.graph.layout.NodeView;
import app.graph.layout.QueryView;
import app.javadoc.ParagraphLayout;
import app.layout.flags.PageView;
import app.match.search.SearchView;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.Position;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.tree.ClassInfo;
import app.tree.FormalParamNode;
import editor.control.EditorFacade;

/**
 * Shows a context help line in the status area for the widget that currently has the focus.
 */
 public final class StatusHelper {

  public final ParagraphLayout banner = makeBanner();
  
  private final JovView host;

  /**
   * Root widget seen at the last update; null when nothing has focus or the focus is on the status
   * area itself.
   */
  private Widget selection;

  /**
   * Holds the scroll-position node from the last update, so the next update can tell whether it
   * moved.
   */
  private final Position caretOwner = new Position();

  LayoutNode currentRoot = null;

  private int counter = 0;

  int index;

  class Placeholder {}

  /**
   * Remembers the focused widget and caret position.
   * @return true if either changed since the last call
   */
  private boolean selectionChanged() {
   Widget currentView = host.delegate.getRootComponent();
   Position currentArea;
   // Focus on the status area itself counts as no selection, so chooseHelp shows the banner there.
   if (host.pieHandler != null && currentView == host.pieHandler) {
     currentView = null;
     currentArea = null;
   }
   else {
    currentArea = (currentView instanceof BaseTimelineView) ? ((BaseTimelineView)currentView).getScrollHandle() : null;
   }
   // For example, the same timeline view with its scroll handle moved from one node to another
   // counts as changed, as does leaving a timeline view for a widget that has no scroll handle.
   boolean changed = currentView != selection || 
                ( currentArea  == null && caretOwner.node != null) || 
                ( currentArea != null && currentArea.node != caretOwner.node );
                
   selection = currentView;
   // Copying comes after the comparison, because the comparison needs the previous node.
   caretOwner.copyFrom(currentArea);
   return changed;
  }

  final void update() {
    // Help is chosen and repainted only on a change, not on every update.
    if ( selectionChanged() ) {
      chooseHelp();
    }
    reset();
 }

  private final void reset() {
  }

  private final void showLineNumber(int ln) {
    // The line number goes into the widget named "linenumvpa" in the host, whichever of the two
    // supported kinds it is.
    Widget linenum = Widget.findNamedIn("linenumvpa",host,null);
    ParagraphLayout lnWord = ParagraphLayout.parseRaw(String.valueOf(ln));
    if (linenum instanceof PageView) {
      PageView linenumVpa = (PageView)linenum;
      linenumVpa.disposeHandle(lnWord);
      linenumVpa.paintSkin();
    }
    else if (linenum instanceof ReferenceView) {
      ReferenceView refControl = (ReferenceView)linenum;
      // A ReferenceView is written only while the editor's current handler is its content and the
      // editor is active; otherwise a diagnostic line is printed.
      if (EditorFacade.currentHandler() == refControl.content && EditorFacade.isActive()) {
        refControl.replaceLines(new ConstantNode(String.valueOf(ln)));
        refControl.paintSkin();
      } else {
        System.out.println(new StringBuffer(" merde, non, caretOwningVpa is: ").append(EditorFacade.currentHandler()));
      }
    }
  }

  private final void showHelp(ParagraphLayout line) {
    // Without a status area, every help request is ignored.
    if (host.pieHandler == null) {
     return;
    }
    host.pieHandler.disposeHandle(line);
    host.pieHandler.paintSkin();
  }

  private void showSelectionInfo() {
    if (host.pieHandler == null) {
     return;
    }
    host.pieHandler.disposeHandle( ParagraphLayout.parseRaw(new StringBuffer().append("<b>").append(selection).append("</b>, ")
                                                              .append((caretOwner!=null) ? caretOwner.node : null)
                                     .toString()));
    host.pieHandler.paintSkin();
  }

  private void chooseHelp() {
   // Checks run in order: no selection gives the banner, then a widget whose setChunk on the root
   // layout returns true gets navigation help, then a BaseQuery page gets browser help. Anything
   // else gets the banner.
   if (selection == null) {
    showBanner();
   } 
   else if (selection != null && selection.setChunk(host.rootLayout)) {
      showNavigationHelp();
   } else if ( host.delegate.getCurrentPage() instanceof BaseQuery ) {
      showBrowserHelp();
   }
   else showHelp(banner);
  }

  private void showBanner() {
    showHelp(banner); 
  }

  private void showSelectedInfo() {
    showSelectionInfo();
  }
  private void showCaretInfo() {
    showSelectionInfo();
  }
  private void handleDeclarationEvent(SceneNode node) {
    showSelectionInfo();
  }
  private void handleUseEvent(SceneNode node) {
    showSelectionInfo();
  }

  /**
   * Each help line is parsed once when the instance is built and is reused on every display.
   */
  private final ParagraphLayout backHelp = ParagraphLayout.parseRaw("(<b>Alt LeftArrow</b> or <b>BACKSPACE</b>) Go <b>back</b> to the previous \"page\".");
  private final ParagraphLayout forwardHelp = ParagraphLayout.parseRaw("(<b>Alt RightArrow</b>) Go <b>forward</b> to the next \"page\".");
  private final ParagraphLayout refreshHelp  = ParagraphLayout.parseRaw("<b>Refresh</b>: looks at all monitored dirs and updates the snapshot.");
  private final ParagraphLayout stopHelp = ParagraphLayout.parseRaw("<b>Stop</b> updating the current page/ running the current query.");
  private final ParagraphLayout homeHelp = ParagraphLayout.parseRaw("<b>Home</b> lets you change where Juliet looks for source code.");
  private final ParagraphLayout packageBrowserHelp = ParagraphLayout.parseRaw("Go to the <b>package browser</b>.");
  private final ParagraphLayout optionsHelp = ParagraphLayout.parseRaw("Set the default font size & spaces per tab in source code, etc.");
  private final ParagraphLayout addressHelp = ParagraphLayout.parseRaw("<b>Click to jump</b> to all available global queries.");
  private final ParagraphLayout inputHelp = ParagraphLayout.parseRaw("(<b>Ctrl F</b> positions caret in here): enter some input (see what happens), also try <b>Return</b> and <b>Ctrl+Return</b>.");

  private final ParagraphLayout hierarchyHelp = ParagraphLayout.parseRaw("Press to display package members as a <b>hierarchy</b> or <b>alphabetically</b> (click repeatedly to toggle between the two views)."); 
  private final ParagraphLayout prevClassHelp = ParagraphLayout.parseRaw("Click (<b>Alt ArrowUp</b>) to see the source code for the previous class or interface.");
  private final ParagraphLayout nextClassHelp= ParagraphLayout.parseRaw("Click (<b>Alt ArrowDown</b>) to see the source code for the next class or interface.");
  private final ParagraphLayout editHelp = ParagraphLayout.parseRaw("Click (<b>Ctrl E</b>) to open this file in your editor (unless the file is in a zip) (specify which editor in Juliet.bat/juliet.sh).");
  private final ParagraphLayout packageOfFileHelp = ParagraphLayout.parseRaw("Click to jump to the package browser, pointed to the package this file is part of.");

  private final ParagraphLayout searchHelp = ParagraphLayout.parseRaw("Search for declarations in the current file. Hit RETURN to cycle through all matches.");
  private final ParagraphLayout declarationHelp = ParagraphLayout.parseRaw("Click to jump to the corresponding declaration. Hold down <b>Ctrl</b> while clicking to open a new window.");
  private final ParagraphLayout usesHelp = ParagraphLayout.parseRaw("Click to jump to all uses of this declaration. Hold down <b>Ctrl</b> while clicking to open a new window.");
  private final ParagraphLayout unresolvedHelp = ParagraphLayout.parseRaw("Lookup <b>couldn't resolve</b> this one. Make sure all source code files for your classpath are known to Juliet.");

  private final ParagraphLayout packageScopeHelp = ParagraphLayout.parseRaw("Click to only show uses in this package (and subpackages - click repeatedly to toggle between the two).");
  private final ParagraphLayout usageAreaHelp = ParagraphLayout.parseRaw("This area shows <b>where</b> (in which packages) uses of the selected kind occur. Click over a package to filter.");
  private final ParagraphLayout multiSelectHelp = ParagraphLayout.parseRaw("Try <b>LeftMouseClick</b> and <b>Ctrl+LeftMouseClick</b> for multiple selections (within a query).");
  private final ParagraphLayout usageKindHelp = ParagraphLayout.parseRaw("Click to only show uses of this kind. [This area shows <b>how</b> this entity is used.]");
  private final ParagraphLayout directUsesHelp = ParagraphLayout.parseRaw("Click to show all direct uses. (Excludes: indirect subtypes, overriding methods and (calls via) overridden methods).");
  private final ParagraphLayout runQueryHelp = ParagraphLayout.parseRaw("Click to run the query shown in the popup for this entity.");
  private final ParagraphLayout hideResultsHelp = ParagraphLayout.parseRaw("Click to hide the query results.");
  private final ParagraphLayout detailsHelp = ParagraphLayout.parseRaw("Click to see details in source & try <b>PgUp|PgDown</b>. (<i>To scroll normally with PgUp/PgDown, press <b>Ctrl</b></i>).");

  private final ParagraphLayout prevUseHelp = ParagraphLayout.parseRaw("Click (<b>PgUp</b>) to see the previous use (use <b>Ctrl+</b>PgUp to scroll src up).");
  private final ParagraphLayout nextUseHelp = ParagraphLayout.parseRaw("Click (<b>PgDown</b>) to see the next use (use <b>Ctrl+</b>PgDown to scroll src down).");

  // help for the main application controls
  private void showNavigationHelp() {
    // A button inside a ModeSwitchNode is known by the owner's name, and a name not listed gets
    // the banner. Without an owner, only a SearchView gets help, and any other widget leaves the
    // line unchanged.
    ModeSwitchNode owner = ModeSwitchNode.findOwner(selection);
    if (owner != null) {
      String s = owner.getName();
      if (s == "back") 
        showHelp(backHelp);
      else if (s == "forward")
        showHelp(forwardHelp);
      else if (s == "resync")
        showHelp(refreshHelp);
      else if (s == "stop")
        showHelp(stopHelp);
      else if (s == "home")
        showHelp(homeHelp);
      else if (s == "options")
        showHelp(optionsHelp);
      else if (s == "address")
        showHelp(addressHelp);
      else showHelp(banner);
    }
    else if (selection instanceof SearchView) {
      showHelp(inputHelp);
    }
  }

 /**
  * Help while a source page is shown. A UsageTreeView or HierarchyView counts only when a caret
  * node exists. Then come named buttons, a ReferenceView, and finally a SchematicTool, for which
  * the line number and declaration help are shown.
  */
 private void showOverviewHelp() {  
  LayoutNode caretNode = (caretOwner==null) ? null : caretOwner.node;
   ModeSwitchNode owner = ModeSwitchNode.findOwner(selection);
   if ((caretNode != null) && (selection instanceof UsageTreeView)) 
   { 
     if (((UsageTreeView)selection).isPopupShown())
       showHelp(hierarchyHelp);
     else
       showHelp(banner);
   } 
   else if ( (caretNode != null) && (selection instanceof HierarchyView) ) 
    showPackageAndFile((HierarchyView)selection);
   else if (owner != null) {
      String s = owner.getName();
      if ( s == "prevuse" ) 
        showHelp(prevClassHelp);
      else if ( s == "nextuse" ) 
        showHelp(nextClassHelp);
      else if ( s == "editcu" ) 
        showHelp(editHelp);
      else if ( s == "gotopackageofcu" ) 
        showHelp(packageOfFileHelp);
      else showHelp(banner);
    }
    else if (selection instanceof ReferenceView) {
      showHelp(searchHelp);
    }
    else if ( (caretNode != null) && (selection instanceof SchematicTool) )
      showDeclarationLine(caretNode,(SchematicTool)selection);
    else showHelp(banner);
 }

 /**
  * Despite its name, it returns the 1-based line of node within the view's branch copy, by way of
  * getDepthOf.
  */
 public static int getNestingDepth(LayoutNode node, BaseTimelineView view) {
  return getDepthOf(node, view.getParentCopy());
 }

 /**
  * Walks back from the given node to the head of the branch, counting line breaks.
  * @return the 1-based line number of the node
  */
 public static int getDepthOf(LayoutNode start, Branch branch) {
	// Walks backwards with prevNode and adds one for each ChainNode except start. A nested
	// HeadLink jumps to its page and a nested Branch jumps to its last node, so their contents are
	// crossed as a unit. Only reaching the branch's own head ends the walk, so start must lie
	// inside branch.
	LayoutNode node = start;
	int depth = 1;
	HeadLink top = branch.resetRow();

	while (true) {
		if ((node != start) && (node instanceof ChainNode)) {
			++depth;
		} else if (node instanceof HeadLink) {
			if (node == top)  {
				return depth;
		 	}
			else 
				node = ((HeadLink)node).getPage();
		} else if ((node != start) && (node instanceof Branch)) {
			node = ((Branch)node).isLast();
		} 
		node = node.prevNode();
	}
 }

 /**
  * @return the first node on the given 1-based line, or null if the branch ends before it
  */
 public static LayoutNode findNodeAt(int lineNumber, Branch branch) {
	 // Walks forwards from the branch head, adding one per ChainNode, entering nested Branches at
	 // their first row and leaving nested TailLinks after their page. For lineNumber 3 it passes
	 // two ChainNodes and returns the node after the second. A lineNumber below 1 is never
	 // reached, so the walk runs to the end and returns null.
	 int line = 1;
	 LayoutNode first = branch.resetRow();
	 TailLink last = branch.isLast();
	 LayoutNode node = first;
	while  (line != lineNumber) {
		if (node instanceof ChainNode) {
			line++;
			node = node.nextNode();
		} 
		else if (node instanceof TailLink) {
			if (node == last)  {
				return null;
		 	}
			else 
				node = ((TailLink)node).getPage().nextNode();
		} else if (node instanceof Branch) {
			node = ((Branch)node).resetRow();
		} else {
		   node = node.nextNode();
		}
	} 
 
	return node;
 }

  /**
   * tool must also be a BaseTimelineView, since it is cast to one for the line count.
   * columnNumberImplement is fixed at 3 and is only printed.
   */
  private void showDeclarationLine(LayoutNode node, SchematicTool tool) {
    int lnNumber = getNestingDepth(node, (BaseTimelineView)tool);
    int columnNumberImplement = 3;
    if (AppFiles.debug) {
      System.out.println("REDO linenum AND tempReallyCrapShowLineNum!! doesn't scale at all");

      System.out.println(new StringBuffer().append("BB ").append(node).append(" Ln ").append(lnNumber).append(" Col ").append(columnNumberImplement));

      if (node instanceof FormalParamNode) {
        FormalParamNode param = (FormalParamNode)node;
        System.out.println(new StringBuffer(" it's an id, isuage is: ").append(param.getSubcategory()));
      }
    }
    showLineNumber(lnNumber);
    // The tool's mode chooses between jumping to the declaration, listing uses, or reporting an
    // unresolved name.
    if (tool.isModeTwo())
      showHelp(declarationHelp);
    else if (tool.isModeOne())
        showHelp(usesHelp);
    else if (tool.isModeThree())
      showHelp(unresolvedHelp);
    else showHelp(banner);
  }

  private void showPackageAndFile(HierarchyView view) {

    LayoutNode target = view.getHoverCell();
    // Only the GateWrapper and GateNode kinds of hover cell carry a ClassInfo; any other cell gets
    // the banner.
    if ( (target instanceof GateWrapper) || (target instanceof GateNode))  {
      String fileName = "<obsolete>";
      String packageName = "<obsolete>";
    try {
      // Any Throwable while reading the class or its binding leaves both texts as "<obsolete>",
      // which are still shown.
      ClassInfo ref = (target instanceof GateWrapper) ? ((GateWrapper)target).source.cls : ((GateNode)target).node.cls;
      fileName = ref.getBinding().getRelativePath();
      packageName = ref.getName().toString();
    } catch (Throwable t) {
      fileName = "<obsolete>";
      packageName = "<obsolete>";
    }

    // A null relative path falls through to the banner instead of showing the line.
    if (fileName != null) {
          showHelp(ParagraphLayout.parseRaw( new StringBuffer()
                          .append("[Package: <b>").append(packageName)
                          .append("</b>]&nbsp;&nbsp;&nbsp;[File: <b>")
                          .append(fileName)
                          .append("</b>]")
                          .append("&nbsp;&nbsp;&nbsp;")
                          .append("(click to see source code)")
                          .toString() ));
          return;
    }
  }
    showHelp(banner);
  }

 // help while a query page is active
 private void showBrowserHelp() {
  // Help while a query page is shown. A QueryView gets multi-selection help even without a caret
  // node. A NodeView's mode chooses between running a query, hiding results and showing details,
  // and a mode not listed gets the banner.
  LayoutNode caretNode = (caretOwner==null) ? null : caretOwner.node;
  ModeSwitchNode owner = ModeSwitchNode.findOwner(selection);
  if (selection instanceof UsageTreeView)  {
    if (((UsageTreeView)selection).isPopupShown())
      showHelp(packageScopeHelp);
    else
      showHelp(usageAreaHelp);
  } 
  else if (selection instanceof QueryView) {
   QueryView queryVpa = (QueryView)selection;
     showHelp(multiSelectHelp);
  }
  else if ( (caretNode != null) && (selection instanceof HierarchyView) ) {
     showPackageAndFile((HierarchyView)selection); 
  } else if ( (caretNode != null) && (selection instanceof NodeView) )  {
   NodeView overview = (NodeView)selection;
   if (overview.isModeOne())
    showHelp(runQueryHelp);
   else if (overview.isModeTwo())
    showHelp(hideResultsHelp);
   else if (overview.isModeThree()) 
    showHelp(detailsHelp);
   else
    showHelp(banner);
  } else if (owner != null) {
      String s = owner.getName();
      if ( s == "prevuse" ) 
        showHelp(prevUseHelp);
      else if ( s == "nextuse" ) 
        showHelp(nextUseHelp);
      else if ( s == "editcu" ) 
        showHelp(editHelp);
      else if ( s == "gotopackageofcu" ) 
        showHelp(packageOfFileHelp);
      else showHelp(banner);
  } 
    else if (selection instanceof ReferenceView) {
      showHelp(searchHelp);
    }
    else if ( (caretNode != null) && (selection instanceof SchematicTool) ) { 
     showDeclarationLine(caretNode,(SchematicTool)selection);
    }
    else showHelp(banner);
 }

  /**
   * Static, so it can run while the banner field is being initialized; the text includes
   * AppFiles.locale.
   */
  final static ParagraphLayout makeBanner() {
   return ParagraphLayout.parseRaw(new StringBuffer().append("Juliet ").append(AppFiles.locale).append(" by&nbsp;<a href=\"julietwebsitehome\">vendor-site.example</a>").toString());
  }

 
 StatusHelper(JovView host) {
  this.host = host;
 };
}
