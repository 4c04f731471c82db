/*
 * Keeps the view's selection in step with the caret. The selection lives on the view as a start
 * node with a 1-based start position and an end node with an end position. Every node inside it
 * carries flag two, while flag eight marks nodes for repaint. moveCaretCore chooses to clear,
 * re-set, grow or shrink either end from the caret, the moving end and the direction. Each helper
 * flips flags on the affected run of visible nodes and revalidates when its rev argument is true.
 */
package editor.caret;

import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;

final class SelectionUpdater {

	private SelectionUpdater() { }
	
	static void moveCaret(final LayoutNode newPos, final int newPosI, final boolean extend) {
		moveCaretCore(newPos, newPosI, extend);
	}
	
	private static void moveCaretCore (final LayoutNode newPos, final int newPosI, final boolean extend) {
		final BaseTimelineView			editView	= CaretController.getTextView();
		final LayoutNode    movingFrom      = CaretController.getMovingEnd();
		final int movingFromIndex = CaretController.getMovingEndIndex();
		final boolean isForward	= CaretController.isMovingForward();
		LayoutNode	caretPos	= CaretController.getCaretBlock();
		int			caretPosI	= CaretController.getCaretIndex();
		// New position equal to the moving end means nothing moved.
		if (  (movingFrom==newPos) && (movingFromIndex==newPosI)  )
			return;
		// Moving end equal to the caret means the selection is empty, so it is cleared and
		// blinking resumes.
		if (  (movingFrom==caretPos) && (movingFromIndex==caretPosI)  ) {
			clearSelection(editView);
			CaretBlinker.activate();
			return;
		}
		else if (  caretPos==newPos && caretPosI==newPosI  ) {
			CaretBlinker.suspend();
			if (isForward)
				setSelectionRange(true, editView, caretPos, caretPosI, movingFrom, movingFromIndex);
			else
				setSelectionRange(true, editView, movingFrom, movingFromIndex, caretPos, caretPosI);
			return;
		}
		else if (extend) {
			if (isForward) {
				// Checks whether the moving end lies strictly between the caret and the new
				// position. If not, the end is pushed forward to the moving end; otherwise the end
				// is pulled back to it.
				if (!isBetween(movingFrom, movingFromIndex,   caretPos, caretPosI,   newPos, newPosI))
					moveSelectionEndCore(true, editView,	movingFrom, movingFromIndex);
				else
					extendSelectionToCore(true, editView,	movingFrom, movingFromIndex);
			}
			else {
				// Pulls the end back to the caret, then rebuilds the whole range from the moving
				// end to the caret.
				extendSelectionToCore(true, editView,	caretPos, caretPosI);
				setSelectionRange(true, editView, 
								  movingFrom, movingFromIndex,
								  caretPos, caretPosI);
			}
		}
		else if (!extend) {
			if (!isForward) {
				// Checks whether the moving end lies strictly between the new position and the
				// caret. If not, the start grows backwards to the moving end; otherwise the start
				// moves forward to it.
				if (!isBetween(movingFrom, movingFromIndex,   newPos, newPosI,   caretPos, caretPosI))
					shiftSelectionCore(true, editView,	movingFrom, movingFromIndex);
				else
					moveSelectionStartCore(true, editView,	movingFrom, movingFromIndex);
				} 
			else {
				moveSelectionStartCore(true, editView,	caretPos, caretPosI);
				setSelectionRange(true, editView, 
								  caretPos, caretPosI,
								  movingFrom, movingFromIndex);
			}
		}
	}
	
		/**
		 * True when (dito, coco) lies strictly between (isFrom, fC) and (hinTo, hC). Example, all
		 * one node with fC 2 and hC 5: coco 3 is true and coco 5 is false. Across nodes, only the
		 * offset matters in an end node, and any node between the two ends counts.
		 */
		static boolean isBetween(LayoutNode dito, int coco, LayoutNode isFrom, int fC, LayoutNode hinTo, int hC) {
		if (  (isFrom==hinTo) && (isFrom!=dito)  ) return false;
		if (  (isFrom==hinTo) && (isFrom==dito)  )
			return coco>fC && coco<hC;
		else {
			if (dito == isFrom)
				return coco>fC;
			if (dito == hinTo)
				return coco<hC;
			for (LayoutNode moFlaMoo=isFrom.nextVisible() ; moFlaMoo!=null && moFlaMoo!=hinTo  ;  moFlaMoo=moFlaMoo.nextVisible()) {
				if (moFlaMoo==dito)
					return true;
			} }
		return false;
	}
	
	final static void clearSelection (final BaseTimelineView editView) {
		if (editView == null) return; final LayoutNode from = editView.selectionStart; final LayoutNode to = editView.selectionEnd;
		// Both ends must be set or both null; a half-set selection throws.
		if (    ((from==null && to!=null)) || (from!=null && to==null)   )
			throw new RuntimeException("bug ahoi, in TSM.undoExistingSelection()");
		if (from==null)
			return;
		LayoutNode n = from;
		// Clears flag two and requests repaint on every node from start to end. The end must be
		// reachable from the start by visible steps, or it throws.
		for(  ;  true;  ) {
			n.setFlagTwo(false);
			n.setFlagEight( true );
			if (n==to) {
				editView.selectionStart = null;
				editView.selectionEnd = null;
				if (from.prevVisible() != null) {
					from.prevVisible();
					n.setFlagEight( true );
				}
				editView.revalidate();
				return;
			}
			else  {
				if (n.nextVisible()==null)
					throw new RuntimeException("zut, started with from, to: "+from+", "+to+" and now over: "+n );
				n=n.nextVisible();
			}
		}
	}
	
	
	final static void setSelection (BaseTimelineView editView, LayoutNode from, int fromIndex, LayoutNode to, int toIndex) {
		setSelectionRange(true, editView, from, fromIndex, to, toIndex);
	}
	final static void setSelectionRange (boolean rev, BaseTimelineView editView, LayoutNode start, int startPos, LayoutNode end, int len) {
		if (start==end && startPos==len)
			return;
		if (start==null || end==null)  return;
		// Turns a caret offset into a 1-based character index. Example: start length 4, offset 4
		// gives 5, which is past the node, so selection begins at character 1 of the next visible
		// node.
		startPos++;
		if (startPos > start.getLength()) {
			start = start.nextVisible();
			startPos = 1;
		}

		LayoutNode n = start;
		for(  ;  (n!=null) && (n!=end)  ;  n=n.nextVisible()  ) ;
		editView.selectionStart = start;
		editView.selectionStartPos = startPos;
		editView.selectionEnd = end;
		editView.selectionEndPos = len;
		n = start;
		// Marks start through end selected; the walk also stops at null if end is never reached.
		grossStart:
			for(  ;  n!=null  ;  ) {
				n.setFlagTwo(true);
				n.setFlagEight( true );
				if (n==end) break grossStart;
				n=n.nextVisible();
			}
		if (start.prevVisible() != null) {
			start.prevVisible().setFlagEight( true );
		}
		if (rev)
			editView.revalidate();
	}

	final static void extendSelectionTo (BaseTimelineView editView, LayoutNode to, int toIndex) {
		extendSelectionToCore(true, editView, to, toIndex);
	}
	final static void extendSelectionToCore (boolean rev, BaseTimelineView editView, LayoutNode to, int toIndex) {
		LayoutNode	from = editView.selectionStart;
		// Rebuilds the caret form of the anchor from the 1-based start. Position 1 gives offset 0,
		// which is taken as the end of the previous visible node.
		int	fromIndex = editView.selectionStartPos - 1;
		if (fromIndex == 0) {
			from = from.prevVisible();
			fromIndex	= from.getLength();
		}
		if (   (to==from) &&  (toIndex==fromIndex)   ) {
			clearSelection(editView);
			return;
		}
		LayoutNode n = to.nextVisible(); to.setFlagEight( true  ); 

		// Only when the end moves to a different node are the nodes after to, up to the old end,
		// deselected; the walk needs the old end reachable from to.
		if (  (to!=editView.selectionEnd)  )
			grossEnd:
			for(  ;  ;  ) {
				n.setFlagTwo(false);
				n.setFlagEight( true );
				if (n==editView.selectionEnd)
					break grossEnd;
				n=n.nextVisible();
			}
		LayoutNode nn = editView.selectionEnd;
		editView.selectionEnd = to;
		editView.selectionEndPos = toIndex;
		nn = editView.selectionEnd;
		if (nn.prevVisible() != null) {
			nn.prevVisible().setFlagEight( true );
		}
		if (rev)
			editView.revalidate();
	}
	
	final static void moveSelectionEnd (BaseTimelineView editView, LayoutNode to, int toIndex) {
		moveSelectionEndCore(true, editView, to, toIndex);
	}
	final static void moveSelectionEndCore (boolean rev, BaseTimelineView editView, LayoutNode to, int toIndex) {
		LayoutNode n = editView.selectionEnd;
		for(  ;  n!=to  ;  n=n.nextVisible()  )
			;
		n = editView.selectionEnd;
		// Marks the old end through to as selected, so to must be at or after the old end.
		grossEnd:	for(  ;  ;  ) {
			n.setFlagTwo(true);
			n.setFlagEight( true );
			if (n==to)
				break grossEnd;
			n=n.nextVisible();
		}
		// the node before the previous end gets repainted
		LayoutNode nn = editView.selectionEnd;
		editView.selectionEnd = to;
		editView.selectionEndPos = toIndex;
		if (nn.prevVisible() != null) {
			nn.prevVisible().setFlagEight( true );
		}
		if (rev)
			editView.revalidate();
	}
	
	final static void moveSelectionStart (BaseTimelineView editView, LayoutNode from, int fromIndex) {
		moveSelectionStartCore(true, editView, from, fromIndex);
	}
	final static void moveSelectionStartCore (boolean rev, BaseTimelineView editView, LayoutNode from, int fromIndex) {
		// Start reaching the end position leaves nothing selected, so the selection is cleared.
		if (from == editView.selectionEnd && fromIndex == editView.selectionEndPos) {
			clearSelection(editView);
			return;
		}
		LayoutNode n = from;
		// Same offset-to-1-based conversion as setSelectionRange, rolling over to the next visible
		// node past the node's length.
		int nI = fromIndex + 1;
		if (nI > n.getLength()) {
			n = n.nextVisible();
			nI = 1;
		}
		
		// Deselects nodes from the old start up to, but not including, the new start node, so the
		// new start must follow the old one.
		for(  LayoutNode m = editView.selectionStart  ;  m!=n  ;  m=m.nextVisible()  ) {
			m.setFlagTwo(false);
			m.setFlagEight( true );
		}
		n.setFlagEight( true );
		// the node before the previous start gets repainted
		LayoutNode nn = editView.selectionStart;
		editView.selectionStart = n;
		editView.selectionStartPos = nI;
		if (nn.prevVisible() != null) {
			nn.prevVisible().setFlagEight( true );
		}
		if (rev)
			editView.revalidate();
	}
	
	final static void shiftSelection (BaseTimelineView editView, LayoutNode to, int toIndex) {
		shiftSelectionCore(true, editView, to, toIndex);
	}
	final static void shiftSelectionCore (boolean rev, BaseTimelineView editView, LayoutNode to, int toIndex) {
		LayoutNode n = to;
		// Converts to a 1-based start as elsewhere, then marks the new start node back through the
		// old start as selected; the new start must precede the old one.
		int nI = toIndex + 1;
		if (nI > n.getLength()) {
			n = n.nextVisible();
			nI = 1;
		}
		for(  LayoutNode m = n  ;  m!=editView.selectionStart  ;  m=m.nextVisible()  )
			;
	
		grossStart:
			for(  LayoutNode m = n  ;  m!=null  ;  m=m.nextVisible()  ) {
				m.setFlagTwo(true);
				m.setFlagEight( true );
				if (m==editView.selectionStart) break grossStart;
			}
		LayoutNode nn = editView.selectionStart;
		editView.selectionStart = n;
		editView.selectionStartPos = nI;
		nn = editView.selectionStart;
		if (nn.prevVisible() != null) {
			nn.prevVisible().setFlagEight( true );
		}
		if (rev)
			editView.revalidate();
	}
	
	}
