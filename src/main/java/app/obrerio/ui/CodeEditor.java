/*
 * An edit mode that hands edits to a Parser and then asks the current scripts page to save and run
 * the target view, and that parses strings or char arrays into chains of layout nodes through one
 * reused buffer. handleEvent records the target view. startNode, endNode and navigateDefault read
 * that target, so handleEvent has to run before startNode or endNode. The navigation methods build
 * fresh rule nodes on every call and keep no state of their own.
 */
package app.obrerio.ui;

import app.view.JovView;
import app.view.PageNode;
import app.graph.layout.ScriptsNode;
import editor.control.EditMode;
import editor.caret.CaretController;
import syntax.javalexer.JavaLexer2;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.scroll.timeline.BaseTimelineView;
import app.tree.Resolution;
import app.list.ListOps;
import naja.buffer.GrowableCharBuffer;

public class CodeEditor extends EditMode {

   /**
    * Static, so one value is shared by every instance; only isForced and setForced touch it.
    */
   private static boolean flag = false;

   /**
    * Set by handleEvent; startNode and endNode dereference it without a null check.
    */
   public BaseTimelineView target = null;

   /**
    * A scratch buffer reused by findByName and parseChars. After a parse that leaves more than
    * 10000 chars in it, it is replaced by a new 1000-char buffer, so one large input does not keep
    * large storage alive.
    */
   private GrowableCharBuffer buffer = new GrowableCharBuffer(1000);

   private final Resolution sourceBuffer = new Resolution(1000);

   private final JavaLexer2 helper = new JavaLexer2();

   private final Parser parser = new Parser();

   public boolean canHandle(Branch timelineView) {
      return false;
   }

   public boolean isEnabled() {
      return true;
   }

   public LayoutNode firstChild() {
      return null;
   }

   public LayoutNode lastChild() {
      return null;
   }

   public LayoutNode nextNode() {
      // Returns no node while the caret controller reports a selection, and otherwise a new
      // GridRule on each call.
      if (CaretController.hasSelection()) {
         return null;
      }
      return new GridRule();
   }

   public LayoutNode prevNode() {
      return new FullWidthRule();
   }

   public LayoutNode navigateDefault(boolean mode, boolean compile, boolean forwardsEdgeDeletion) {
      // When mode is true, the only effect is on the scripts page and null is returned; otherwise
      // a fresh ChainNode is returned.
      if (mode) {
         // let the current scripts page show the editor for this target
         if (target != null && target.findRootGroup() != null) {
            // The root group is cast to JovView, so a root group of any other type throws
            // ClassCastException here.
            PageNode delegateApp = ((JovView) target.findRootGroup()).delegate.getCurrentPage();
            if (delegateApp instanceof ScriptsNode) {
               ((ScriptsNode) delegateApp).showEditor((LeafArea) target);
            }
         }
         return null;
      }
      return new ChainNode(false);
   }

   public LayoutNode findChar(char l) {
      return new CharNode(l);
   }

   public boolean hasSelection() {
      return true;
   }

   /**
    * Acts only when midLine is a ChainNode with no next node and rightNode is false. It copies the
    * run of GridRule and FullWidthRule nodes that opens the left node's line, stopping after left
    * itself or at the first non-rule node, and links the copies after midLine. For a line Grid,
    * Full, text with left on the text, two copies are made. midLine is returned in every case.
    */
   public LayoutNode clampTo(LayoutNode midLine, LayoutNode leftNode, boolean rightNode) {
      boolean canBackwards = true;
      if (canBackwards && midLine.nextNode() == null && midLine instanceof ChainNode && !rightNode) {
         // Since nextNode is already known to be null, this throws whenever midLine still has a
         // previous node, so the chain node must arrive unlinked.
         if (midLine.prevNode() != null || midLine.nextNode() != null) {
            throw new RuntimeException("that cometh as a surprise to me");
         }

         LayoutNode left = leftNode;
         if (!(left instanceof ChainNode) || (!(left.nextVisible() instanceof ChainNode) && left.nextVisible() != null)) {
            // copy the leading grid/full-width rules of the line, up to the left node
            LayoutNode todo = null;
            LayoutNode fob = left.firstInLine();
            LayoutNode last = fob;
            LayoutNode todo2 = null;
            while (last instanceof GridRule || last instanceof FullWidthRule) {
               if (last instanceof GridRule) {
                  todo2 = new GridRule();
               } else if (last instanceof FullWidthRule) {
                  todo2 = new FullWidthRule();
               }

               if (todo2 != null) {
                  ListOps.insertAfter(todo, todo2);
                  todo = todo2;
               }

               todo2 = null;

               if (last == left) {
                  break;
               }
               last = last.nextVisible();
            }

            // link the copied rules, from their first one, after the mid line
            if (todo != null) {
               LayoutNode head = todo;
               // Walks back from the last copy to the first so that the whole chain is inserted at
               // once.
               while (head.prevNode() != null) {
                  head = head.prevNode();
               }
               LayoutNode mid = midLine;
               ListOps.insertAfter(mid, head);
               return mid;
            }
         }
      }

      return midLine;
   }

   public void handleEvent(LayoutNode leftNode, LayoutNode midLine, Branch first, BaseTimelineView last) {
      this.target = last;

      // Re-parses the edited lines and recolors the branch before the page is asked to save and
      // run.
      parser.processRange(leftNode, midLine, first, last, true);

      // let the current scripts page save and run this target
      if (target != null && target.findRootGroup() != null) {
         PageNode delegateApp = ((JovView) target.findRootGroup()).delegate.getCurrentPage();
         if (delegateApp instanceof ScriptsNode) {
            ((ScriptsNode) delegateApp).saveAndRun((LeafArea) target);
         }
      }
   }

   /**
    * Despite its name, this parses the given text and returns the head of the resulting node
    * chain, or null when the parse builds nothing.
    */
   public final LayoutNode findByName(String result) {
      buffer.clear();
      buffer.write(result);
      LayoutNode node = parseBuffer(buffer);
      if (buffer.getLength() > 10000) {
         buffer = new GrowableCharBuffer(1000);
      }
      return node;
   }

   public final LayoutNode parseChars(char[] source) {
      this.buffer.clear();
      this.buffer.write(source);
      LayoutNode node = parseBuffer(buffer);
      if (buffer.getLength() > 10000) {
         buffer = new GrowableCharBuffer(1000);
      }
      return node;
   }

   private final LayoutNode parseBuffer(GrowableCharBuffer charBuf) {
      return parser.parseBuffer(charBuf);
   }

   public static boolean isForced() {
      return flag;
   }

   public static void setForced(boolean forced) {
      CodeEditor.flag = forced;
   }

   public boolean isEditing() {
      return false;
   }

   public boolean canSelect(LayoutNode invoker) {
      return false;
   }

   public void onActivate(Branch parent, BaseTimelineView invokee) {
   }

   /**
    * Returns the head link of the target's parent copy; needs target set by handleEvent.
    */
   public LayoutNode startNode() {
      return target.getParentCopy().resetRow();
   }

   /**
    * Returns the tail link of the same parent copy.
    */
   public LayoutNode endNode() {
      return target.getParentCopy().isLast();
   }
}
