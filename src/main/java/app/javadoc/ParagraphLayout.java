/*
 * Builds a paragraph tree from doc text through DocParser and wraps it into lines by inserting
 * ParseState break markers, much like FlowLayout but with an indent in space widths. layoutBlock
 * clears the markers of the previous call, then, unless raw, measures nodes in order and
 * backtracks to a break point on overflow. Nested paragraphs are wrapped at the full width.
 * Afterwards it adds indent FlagNodes at line heads and x FlagNodes after each break.
 */
package app.javadoc;

import app.list.ListOps;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.Branch;
import app.text.core.LayoutNode;
import app.text.core.Spacer;
import app.text.rule.ChainNode;
import app.text.rule.ScaledWidthRule;
import app.ui.style.FontSet;

public class ParagraphLayout extends Branch {

   public boolean raw; // if true: no line wrapping
   public final int indent;
   public final boolean rightAligned;
   private boolean initialized = false;

   /**
    * The parsed tree gets raw set, so layoutBlock adds no wrap markers to it but still adds indent
    * and x flags.
    */
   public static ParagraphLayout parseRaw(String text) {
      ParagraphLayout javaDoc = new DocParser().parse(text.toCharArray());
      javaDoc.raw = true;
      return javaDoc;
   }

   public static ParagraphLayout parse(String text) {
      return new DocParser().parse(text.toCharArray());
   }

   public final void layoutLine(BaseTimelineView view, int width) {
      layoutFitted(view, (FontSet) view.getMetrics(), width);
   }

   public final void layoutLineAt(BaseTimelineView view, int width, int x) {
      layoutBlock(view, (FontSet) view.getMetrics(), width, x);
   }

   public final void layoutText(BaseTimelineView view, String text) {
      if (text == null) text = "Oh wie schoen sind 99 Luftballons im Regen";
      FontSet metrics = FontSet.largeFont;
      layoutFitted(view, metrics, metrics.glyphs[0].stringWidth(text));
   }

   public final void layoutFitted(BaseTimelineView view, FontSet metrics, int width) {
      layoutBlock(view, metrics, width, 0);
   }

   public final void layoutBlock(BaseTimelineView view, FontSet metrics, int width, int x) {
      // Markers are stripped only from the second call on, because the first call has none to
      // remove.
      if (initialized) removeMarkers();
      initialized = true;
      boolean greedy = false; // true: fill as much as possible
      LayoutNode first = resetRow();
      LayoutNode ptr = first;
      LayoutNode back = ptr;
      LayoutNode last = isLast();
      if (ptr.nextNode() == last) return;
      // Both are in pixels: with indent 2, x 3 and spaceWidth 6, lineStart is 12 and offset 18.
      // Wrapped lines then restart x1 at 30, while lines after a chain node restart it at 12.
      int lineStart = indent * metrics.glyphs[0].spaceWidth;
      int offset = x * metrics.glyphs[0].spaceWidth;
      if (!raw) {
         int x1 = lineStart, w1 = 0;
         for (; ptr != last; ptr = ptr.nextNode()) {
            // Any nested ParagraphLayout is wrapped on its own at the full width and x 0, and its
            // width is not added to x1.
            if (ptr instanceof ParagraphLayout span) {
               span.layoutFitted(view, metrics, width);
            } else if (ptr instanceof ChainNode) {
               LayoutNode prev = ptr.prevNode();
               LayoutNode next = ptr.nextNode();
               if (!(prev instanceof ChainNode) && prev instanceof Spacer) ListOps.unlink(prev);
               if (!(next instanceof ChainNode) && next instanceof Spacer) ListOps.unlink(next);
               x1 = lineStart;
            } else if (!ptr.isSentinel()) {
               w1 = ptr.measure(view, metrics, x1, 0, 0);
               if (x1 + w1 > width) {
                  LayoutNode breakAt = ptr;
                  LayoutNode lastOk = ptr;
                  if (greedy) { // enlarge chunk to next logical spot
                     while (lastOk.nextNode() != null && canBreakAfter(lastOk.nextNode())) {
                        lastOk = lastOk.nextNode();
                        if (!lastOk.isSentinel()) w1 += lastOk.measure(view, metrics, x1 + w1, 0, 0);
                     }
                  }
                  if (greedy && (width - x1 >= w1 / 2 || canBreakAfter(breakAt))) {
                     LayoutNode flag0 = lastOk.nextNode();
                     if (lastOk.nextVisible() instanceof ChainNode || lastOk.prevVisible() instanceof ChainNode)
                        continue;
                     ParseState pad = new ParseState();
                     back = pad;
                     if (flag0 instanceof Spacer) {
                        ListOps.unlink(flag0);
                        pad.closed = true;
                        if (flag0 instanceof ScaledWidthRule rule) pad.depth6 = rule.scale;
                        else pad.depth6 = 1;
                     }
                     ListOps.insertAfter(lastOk, back);
                     ptr = lastOk.nextNode();
                  } else {
                     // backtrack to previous logical chunk break
                     if (!greedy) while (canBreakAfter(breakAt) && breakAt != back) breakAt = breakAt.prevNode();
                     // No earlier break point exists on this line, so the break goes two nodes
                     // past back; without a successor the walk ends.
                     if (breakAt == back || breakAt == back.nextNode()) {
                        LayoutNode skip = back.nextNode();
                        if (skip == null) break;
                        breakAt = skip.nextNode();
                     }
                     if (breakAt instanceof ChainNode || breakAt.prevVisible() instanceof ChainNode) {
                        x1 += w1;
                        continue;
                     }
                     // A consumed spacer is recorded as closed with its scale, so removeMarkers
                     // can rebuild it as a ScaledWidthRule.
                     ParseState pad = new ParseState();
                     back = pad;
                     ListOps.insertBefore(breakAt, back);
                     if (breakAt instanceof Spacer) {
                        ListOps.unlink(breakAt);
                        pad.closed = true;
                        if (breakAt instanceof ScaledWidthRule) pad.depth6 = ((ScaledWidthRule) breakAt).scale;
                        else pad.depth6 = 1;
                     }
                     // The loop resumes after the marker and measures the moved nodes again from
                     // the new line's start.
                     ptr = back;
                  }
                  x1 = lineStart + offset;
               } else x1 += w1;
            }
         }
      }
      // A trailing break would only make an empty last line, so it is removed when wrapping was
      // done.
      if (!raw && last.prevNode() instanceof ParseState) ListOps.unlink(last.prevNode());
      // Adds an indent flag after the first node and after every chain node, but not in front of a
      // nested ParagraphLayout, which adds its own.
      if (indent > 0) {
         ptr = first;
         while (ptr != last) {
            if ((ptr == first || ptr instanceof ChainNode)
             && !(ptr.nextNode() instanceof ParagraphLayout)) ListOps.insertAfter(ptr, new FlagNode(indent, true));
            ptr = ptr.nextNode();
         }
      }
      if (x > 0) {
         ptr = first;
         while (ptr != last) {
            if (ptr instanceof ParseState) ListOps.insertAfter(ptr, new FlagNode(x, false));
            ptr = ptr.nextNode();
         }
      }
   }

   /**
    * Rejects null or textless nodes and any node directly after a visible Spacer.
    */
   private static boolean canBreakAfter(LayoutNode pt) {
      if (pt == null) return false;
      if (pt.getText() == null) return false;
      if (pt.prevVisible() instanceof Spacer) return false;
      return true;
   }

   /**
    * Deletes open markers and FlagNodes and turns each closed marker back into a ScaledWidthRule
    * of its stored scale, advancing before each unlink.
    */
   private void removeMarkers() {
      LayoutNode ptr = isVisible();
      while (ptr != null) {
         if ((ptr instanceof ParseState brk && !brk.closed)
          || ptr instanceof FlagNode) {
            LayoutNode x = ptr;
            ptr = ptr.nextNode();
            ListOps.unlink(x);
         } else if (ptr instanceof ParseState brk) {
            LayoutNode x = ptr;
            ptr = ptr.nextNode();
            ListOps.insertBefore(x, new ScaledWidthRule(brk.depth6));
            ListOps.unlink(x);
         } else ptr = ptr.nextNode();
      }
   }

   public ParagraphLayout(LayoutNode parent, int indent, boolean raw, boolean rightAligned) {
      super(parent);
      this.indent = indent;
      this.raw = raw;
      this.rightAligned = rightAligned;
      setEnabled(true);
   }
}
