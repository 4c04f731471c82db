package ui.layout;

import app.board.input.Bounds;
import app.scroll.timeline.BaseTimelineView;
import app.scroll.timeline.HorizontalItem;
import app.scroll.timeline.VerticalItem;
import app.ui.Pane;
import naja.awt.Painter;

/**
 * Shows a timeline view with its vertical scroll bar on the right and its horizontal one below,
 * inside four margins painted in the view's background. A bar takes room only while the view's
 * content overflows that way; the scroll pane's cursor fills the corner where both bars meet.
 */
public class ScrollView extends Pane {
 public final ScrollPane scrollPane;
 private final BaseTimelineView view;
 private final VerticalItem vertical;
 private final HorizontalItem horizontal;
 private final int left;
 private final int top;
 private final int right;
 private final int bottom;

 public void onBeforePaint(Painter painter, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
 painter.setColor(view.getBackground());
 painter.fillRect(x, y, getWidth(), getHeight());
 }

 public void layoutChildren(int width, int height) {
 // Margins wider than the panel give no room instead of a negative size.
 final int w = Math.max(0, width - left - right);
 final int h = Math.max(0, height - top - bottom);
 // The bars lie over the view's right and bottom edges, where they draw the view's rows under
 // their markers, so the view takes the whole room whichever bars show.
 view.setBounds(left, top, w, h);
 // The bar is as wide as the header size, capped at the room, and 0 while nothing lies below.
 // Example: room 10 and header 16 give 10.
 final int barWidth = view.canScrollDown() ? Math.min(w, view.getHeaderSize()) : 0;
 final int barHeight = view.canScrollRight() ? Math.min(h, view.getFooterSize()) : 0;
 // The vertical bar stops above the horizontal one, so the corner square belongs to neither.
 vertical.setBounds(left + w - barWidth, top, barWidth, h - barHeight);
 horizontal.setBounds(left, top + h - barHeight, w - barWidth, barHeight);
 // Zero in size unless both bars show, since it is barWidth by barHeight.
 scrollPane.thumb.setBounds(left + w - barWidth, top + h - barHeight, barWidth, barHeight);
 }

 /**
  * The view's sizes grown by the margins and by the room of both bars.
  */
 public void measure(Bounds bounds) {
 view.measure(bounds);
 // Room for both bars is always counted, even when layout shows neither.
 final int dx = left + right + view.getHeaderSize();
 final int dy = top + bottom + view.getFooterSize();
 // Only the maxima go through saturatedAdd, so a very large maximum stays within int range.
 bounds.setAll(bounds.prefX + dx, bounds.prefY + dy, bounds.minX + dx, bounds.minY + dy,
 Bounds.saturatedAdd(bounds.maxX, dx), Bounds.saturatedAdd(bounds.maxY, dy));
 }

 /**
  * The four numbers are the margins left, top, right and bottom, in pixels.
  */
 public ScrollView(BaseTimelineView view, int left, int top, int right, int bottom) {
 this.view = view;
 this.left = left;
 this.top = top;
 this.right = right;
 this.bottom = bottom;
 // The bars are built around the view, before it is given them as header and footer.
 this.vertical = new VerticalItem(view);
 this.horizontal = new HorizontalItem(view);
 this.scrollPane = new ScrollPane(view.getBackground());
 // The scroll pane must exist before setAdapter, which takes its cursor.
 view.setHeader(vertical);
 view.setFooter(horizontal);
 view.setAdapter(this);
 // Earlier children are drawn on top and take the pointer first, so the bars come before the view.
 appendChild(vertical);
 appendChild(horizontal);
 appendChild(scrollPane.thumb);
 appendChild(view);
 }
}
