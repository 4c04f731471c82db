/*
 * Static entry points for caret-driven edits. Most of them look up the caret's line and the
 * EditMode that owns it, and stop quietly when either is missing. They then ask that mode for a
 * node chain, pass it to Inserter.applyInsert and reset the mode. trimSelection instead selects
 * the visible content of the caret line. syncAll copies the selection and then deletes it through
 * RangeDeleter.
 */
package editor.caret;

import editor.control.EditMode;
import app.text.core.Branch;
import app.text.core.DecoratedBranch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;

public final class EditActions {    

	private EditActions() { }

	/**
	 * Selects the caret line's visible content from index 1 of its first row to the end of the
	 * node before its last. When an earlier visible node exists, it first climbs parent pages up
	 * to the view's root copy, keeping the outermost one whose visible block maps to a line. A
	 * line whose first row is directly followed by its last has nothing to select.
	 */
	static public void trimSelection() {
		if (!CaretController.hasCaret())  return;
		Branch trimLine		= CaretController.getCaretLine();
		LayoutNode trimStart 		= trimLine.resetRow() ;
		LayoutNode trimEnd			= trimLine.isLast();
		if (trimStart.prevVisible() != null) {
			DecoratedBranch bRoot = CaretController.getTextView().getParentCopy();
			Branch trimLineN = trimLine; Branch nodeN = trimLine.getParentPage();
			findingVisiblePrevLine:
			for(  ;  nodeN != null;  nodeN = nodeN.getParentPage()  ) {
				if (CaretController.findLineOfBlock(nodeN.isVisible()) != null)
					trimLineN = nodeN;
				if (nodeN == bRoot)
					break findingVisiblePrevLine;
			}
			trimLine		= trimLineN;
		}
		trimStart		= trimLine.resetRow() ;
		trimEnd			= trimLine.isLast();
		if (trimStart.nextVisible() == trimEnd){
			return;
		}
		// resetRow is cast to HeadLink here, so the chosen line's first row must be one.
		CaretController.placeCaretAndEnd((HeadLink)trimStart,	1,
				 trimEnd.prevVisible(), trimEnd.prevVisible().getLength());
	}

	static public void refresh() {
		SelectionWriter.copySelection();
	}
	
	
	/**
	 * The only caller that passes retainSelection true, and the owner must also be enabled before
	 * the paste node is requested.
	 */
	static public void insertAtCaret() {
		Branch clusterRoot=CaretController.getCaretLine();
		if (clusterRoot==null)
			return;
		EditMode clusterOwner = clusterRoot.findOwnerRoot();
		if (clusterOwner==null)
			return;
		if (!clusterOwner.isEnabled())
			return;
		
		LayoutNode paste = SelectionWriter.pasteNode(clusterOwner);
		if (paste==null)
			return;
		Inserter.applyInsert(clusterRoot, paste, true);
		clusterOwner.reset();
	}

	/**
	 * Deletes only when the owning mode reports a selection; the range is resolved from the caret
	 * block's line.
	 */
	static public void syncAtCaret() {
		LayoutNode caretPos = CaretController.getCaretBlock();
		Branch line=CaretController.getLineOfBlock(caretPos);
		EditMode clusterOwner = null;
		if (line!=null)
			clusterOwner = line.findOwnerRoot();
		if (clusterOwner==null)
			return;
		if (!clusterOwner.hasSelection())
			return;
		RangeDeleter.deleteRange( line );
		clusterOwner.reset();
	}
	
	/**
	 * Copies before deleting so the selected content is kept in the selection store before it
	 * leaves the text.
	 */
	public static void syncAll() {
		if (!CaretController.hasSelection())
			return;
		refresh();
		sync();
	}
	
	public static void sync() {
		syncAtCaret();
	}

	/**
	 * A delete goes through the same insert path as typing, using the node the owner returns from
	 * nextNode.
	 */
	static public void deleteChar() {
		LayoutNode node = CaretController.getCaretBlock();
		Branch line = CaretController.getLineOfBlock(node);
		EditMode clusterOwner = null;
		if (line!=null)
			clusterOwner = line.findOwnerRoot();
		LayoutNode deleteNode = null;
		if (clusterOwner!=null)
			deleteNode=clusterOwner.nextNode();
		applyChange(line, clusterOwner, deleteNode);
	}
	
	public static void flushPending() {
	}
	
	/**
	 * The three flags are passed straight to navigateDefault, and whatever node it returns is
	 * inserted without retaining the selection.
	 */
	static public void setSelection(boolean atCaret, boolean forwards, boolean mute) {
		LayoutNode node = CaretController.getCaretBlock();
		Branch line = CaretController.getLineOfBlock(node);
		EditMode clusterOwner = null;
		if (line!=null)
			clusterOwner = line.findOwnerRoot();
		if (clusterOwner==null)
			return;
		LayoutNode		insert=clusterOwner.navigateDefault(atCaret, forwards, mute);
		if (insert==null)
			return;
		Inserter.applyInsert(line, insert, false);
		clusterOwner.reset();
	}
	
	static public void typeChar(char key) {
		LayoutNode node = CaretController.getCaretBlock();
		Branch line = CaretController.getLineOfBlock(node);
		EditMode clusterOwner = null;
		if (line!=null)
			clusterOwner = line.findOwnerRoot();
		LayoutNode insert = null;
		if (clusterOwner!=null)
			insert=clusterOwner.findChar(key);
		applyChange(line, clusterOwner, insert);
	}
	
	/**
	 * Null owner or null node means the mode had nothing to apply, so the text and the mode are
	 * left untouched.
	 */
	private static void applyChange(Branch clusterRoot, EditMode clusterOwner, LayoutNode insert ) {
		if (clusterOwner==null)
			return;
		if (insert==null)
			return;
		Inserter.applyInsert(clusterRoot, insert, false);
		clusterOwner.reset();
	}
}
