/*
 * Splices a detached chain of layout nodes into the text, either at the caret or in place of the
 * current selection. It then puts the caret back at the same character count, measured from an
 * anchor node that lies before the inserted run. The owning EditMode gates the insert, shapes the
 * chain through clampTo and is told about the result through handleEvent. The caret blinker is
 * suspended before any change, and the caret is set only after the view has been moved to its
 * current scroll position.
 */
package editor.caret;

import editor.control.EditMode;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.HeadLink;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.scroll.timeline.BaseTimelineView;
import app.list.ListOps;
import app.view.AppFiles;

final class Inserter
{
	private Inserter() { }
	public static void applyInsert( Branch editRoot,
				       LayoutNode insert,
				       boolean retainSelection
	) {
		doInsert( editRoot, insert, retainSelection );
	}	   
	static void doInsert( Branch editRoot,
					       LayoutNode insert,
					       boolean retainSelection
	) {

		EditMode clusterOwner = editRoot.findOwnerRoot();
		
		if (clusterOwner == null)
			return;
		if (!clusterOwner.isEnabled())
			return;
		
		// The chain must be passed by its head: a node that already has a predecessor is rejected
		// with an exception.
		if (insert.prevNode() != null)  throw new RuntimeException( "get lost: ["+ insert.prevNode() + "]<-->[" + insert + "]" );

		CaretBlinker.suspend();
		
		final BaseTimelineView editView	= CaretController.getTextView();
		LayoutNode insertParent			= CaretController.getCaretBlock();
		int insertTargetIndex			= CaretController.getCaretIndex();
		final LayoutNode movingTo       = CaretController.getMovingEnd();
		CaretController.isMovingForward();
		boolean selectionInImmutableBlock = false;
		// With a selection present, the walk from selection start to end looks for a ChainNode, or
		// a HeadLink or TailLink whose hasFlagTwo().isFlagTwo() is false. The selection is then
		// deleted, and the node that deletion returns becomes the insertion point.
		if (movingTo != null) {
			LayoutNode		now		= editView.selectionStart;
			LayoutNode		to		= editView.selectionEnd;
			wholeSelection:
			for(  ;  ;  )  {
				if (now instanceof ChainNode) {
					selectionInImmutableBlock = true;
					break wholeSelection;
				}
				else if (now instanceof HeadLink) {
					final HeadLink aCombi = (HeadLink)now;
					if (!aCombi.hasFlagTwo().isFlagTwo()) {
						selectionInImmutableBlock = true;
						break wholeSelection;
					}
				}
				else if (now instanceof TailLink) {
					final TailLink aCombi = (TailLink)now;
					if (!aCombi.hasFlagTwo().isFlagTwo()) {
						selectionInImmutableBlock = true;
						break wholeSelection;
					}
				}
				if (now == to)	break wholeSelection;
				now = now.nextVisible(); 
			}
			insertParent = SelectionDeleter.deleteSelection( editView );
			insertParent.getLength();
		}
		else {
			// A caret at the very end of its node inserts straight after it; otherwise walkItems
			// resolves the node to insert after from the caret offset.
			if (insertTargetIndex != insertParent.getLength()) {
				insertParent		= editView.walkItems(insertParent, insertTargetIndex);
				insertParent.getLength();
			}
		}
		if (!selectionInImmutableBlock) {
			if (insert instanceof ChainNode && insert.nextNode() == null)		{
				selectionInImmutableBlock = true;
			} else {
				for (LayoutNode findB=insert;findB!=null;findB=findB.nextNode())
					if (findB instanceof ChainNode) {
						selectionInImmutableBlock = true;
						break;
					}
			}
		}


		LayoutNode here						= insertParent;
		insertParent				= here.unwrap();


		final LayoutNode insertedNode			= clusterOwner.clampTo( insert, insertParent, retainSelection);

		// Both neighbours are read before splicing, because the old successor is what marks where
		// the inserted run stops.
		final LayoutNode stillLastTarget		= insertParent.nextVisible();
		final LayoutNode insertAfter			= insertParent.nextNode();

		ListOps.insertAfter(insertParent, insertedNode);

		LayoutNode stillLast;
		// With no old successor, the inserted chain's last node is found by walking to its end;
		// otherwise it is the node just before the old successor.
		if (insertAfter == null)
			for(  stillLast = insertedNode ;  stillLast.nextNode()!=null;  stillLast=stillLast.nextNode()  ) ;
		else
			stillLast = insertAfter.prevNode();
		if (stillLast instanceof AbstractLink)
			throw new RuntimeException("how's this possible??");
			
		// Walks back over visible nodes to the nearest ChainNode or to the first visible node. The
		// caret is later rebuilt from this anchor and a character count rather than from the
		// inserted node objects.
		LayoutNode stillFirst = stillLast;
		for(  ;  stillFirst.prevVisible()!=null;  stillFirst=stillFirst.prevVisible()  )
			if (stillFirst instanceof ChainNode)
				break;

		// Counts characters from the anchor up to, but not including, the node that followed the
		// insertion point before the splice; empty nodes add nothing.
		int stillLength = 0;
		for(  LayoutNode moFlaMoo=stillFirst ; moFlaMoo!=stillLastTarget ; moFlaMoo=moFlaMoo.nextVisible()  )
			if (!moFlaMoo.isEmpty())
				stillLength += moFlaMoo.getLength();

		EditMode.setSpecialMode(false);
		clusterOwner.handleEvent( insertedNode, stillLast, editRoot, editView );
		// find the node and offset that lie stillLength characters after stillFirst
		LayoutNode now = stillFirst; int before = 0; int newLength = (now.isEmpty() ? 0 : now.getLength());
		int nowI;
		// Example: stillLength 5, anchor length 3, next length 4. Since 3<5 the loop advances, so
		// before is 3 and newLength is 7. Then 7>=5 gives nowI 2. If the visible nodes run out
		// first, the caret lands at the end of the last one.
		for (  ;  ;  ) {
			if (newLength >= stillLength) {
				nowI			= stillLength - before;
				break;
			}
			if (now.nextVisible()==null) {
				nowI			= now.getLength();
				break;
			}
			now	= now.nextVisible();
			before = newLength;
			newLength += now.getLength();
		}
		final LayoutNode left	= now;
		final int leftI			= nowI;
		editView.moveTo( true, editView.getScrollY() );
		if (AppFiles.debug) System.out.println( "INSERTER: ALSO: correctified immutable handling and caret resetting, apply same in DELETER!! search for 31072002 in here" );

		CaretController.setCaretBlock(left, leftI);
	} 
}
