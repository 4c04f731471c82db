/*
 * A JFrame whose events, paints and periodic ticks all go to its JavaWindow context's event
 * handler instead of Swing's normal processing. A static daemon timer runs every 50 ms and, while
 * holding the shared frame list, posts each visible, non-iconified frame's TickEvent, stamped with
 * the current time, onto the system event queue. Frames join that list when constructed and leave
 * it in dispose. Paint events reach the handler through a toolkit-wide listener, and resize events
 * through the FrameRootPane installed by frameInit.
 */
package naja.awt.javaimpl;

import app.view.AppFiles;
import naja.awt.Rect;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

public class ManagedFrame extends JFrame {

   private final static Timer refreshTimer;
   /**
    * Registry of live frames shared with the timer thread; add, remove and the timer's walk all
    * lock on the list itself.
    */
   private final static LinkedList frames;

   /**
    * One event object per frame, reused for every tick with only its time rewritten.
    */
   private final TickEvent tickEvent;

   static {
      Toolkit.getDefaultToolkit().setDynamicLayout(true);
      // Sees paint events for every component in the application and passes on only those whose
      // source is a ManagedFrame.
      Toolkit.getDefaultToolkit().addAWTEventListener(
         new AWTEventListener() {
            {
               init();
            }

            public void eventDispatched(AWTEvent event) {
               Object source = event.getSource();
               if (source instanceof ManagedFrame){
                  ((ManagedFrame) source).context.eventHandler.handleMessage(event);
               }
            }

            private final void init() { }
         },
         AWTEvent.PAINT_EVENT_MASK);

      refreshTimer = new Timer(true);
      TimerTask tickTask = new TimerTask() {
         {
            init();
         }

         public void run() {

            // One timestamp is shared by all frames in this round.
            long time = System.currentTimeMillis();
            EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
            ListIterator i = ManagedFrame.getFrameList().listIterator(0);
            synchronized (ManagedFrame.getFrameList()){
               try{
                  ManagedFrame managedFrame = null;
                  while (i.hasNext()){
                     managedFrame = (ManagedFrame) i.next();
                     if (managedFrame.isVisible() && !managedFrame.isIconified()) {
                        TickEvent tick = ManagedFrame.getTickEvent(managedFrame);
                        tick.setTime(time);
                        q.postEvent(tick);
                     }
                  }
               } catch (ConcurrentModificationException e){
                  // A change to the list during the walk ends this round early; frames not yet
                  // reached wait for the next tick.
                  if (AppFiles.debug) System.out.println(e);
               }
            }
         }

         private final void init() { }
      };
      // First run at once, then every 50 ms, about 20 ticks a second.
      refreshTimer.scheduleAtFixedRate(tickTask, 0, 50);

      frames = new LinkedList();
   }

   private FrameRootPane rootPane;

   private Insets insets;

   /**
    * Content geometry subtracts the border insets, re-read on each call: a frame at x 100, width
    * 800, with left and right insets of 8 gives content x 108 and content width 784.
    */
   public final int getContentX(){
      return getX() + updateInsets().left;
   }

   public final int getContentY(){
      return getY() + updateInsets().top;
   }

   public final int getContentWidth(){
      return getWidth() - updateInsets().left - updateInsets().right;
   }

   public final int getContentHeight(){
      return getHeight() - updateInsets().top - updateInsets().bottom;
   }

   /**
    * The point is relative to the content area's top-left corner, not to the screen or the frame.
    */
   public final boolean containsPoint(int x, int y){
      return Rect.containsPoint(0, 0, this.getContentWidth(), this.getContentHeight(), x, y);
   }

   final Insets updateInsets(){ return insets = getInsets();
   }

   public final int getFrameX(){ return getX();
   }

   public final int getFrameY(){ return getY();
   }

   public final int getFrameWidth(){ return getWidth();
   }

   public final int getFrameHeight(){ return getHeight();
   }

   public final boolean isIconified() {
      return (getExtendedState() & Frame.ICONIFIED) != 0;
   }

   public final void makeVisible(){ setVisible(true); };
   public final void hideFrame(){ setVisible(false); };
   public final void closeFrame(){ setVisible(false); dispose(); };

   public final void iconify(){ setExtendedState(getExtendedState() | Frame.ICONIFIED); };
   public final void maximize(){ setExtendedState(getExtendedState() | Frame.MAXIMIZED_BOTH); };

   public final void setFrameTitle(String title) {
      super.setTitle(title); 
   }

   /**
    * Leaving the registry first stops the timer from ticking this frame.
    */
   public final void dispose(){
      synchronized (frames) {
         frames.remove(this);
      }
      super.dispose();
   }

   /**
    * The JFrame constructor calls this before this class's constructor body runs, so context is
    * still null here; only the FrameRootPane is installed, in place of JFrame's usual setup.
    */
   protected void frameInit() {
      setRootPane((rootPane = new FrameRootPane(this)));
   }

   private boolean ready;
   private Dimension minimumSize;
   private Dimension preferredSize;
   private Dimension maximumSize;
   private Rectangle bounds;
   private Graphics graphics;
   /**
    * Registers the frame, so ticks are posted for it as soon as it becomes visible.
    */
   private final void initState(){

      synchronized (frames){ frames.add(this); }

      this.insets = null;
      this.ready = false;
      this.minimumSize = null;
      this.preferredSize = null;
      this.maximumSize = null;
      this.bounds = new Rectangle();

   }

   final JavaWindow context;

   public boolean useSlowScroll(){
      System.out.println("incredible? can't access device clip, resorting to slow scroll");
      return true;
   }

   public ManagedFrame(JavaWindow context) {
      initState();
      this.context = context;

      Image juliet = ImageLoader.loadImage("16x16_julieticon_blue.gif");
      if (juliet == null && AppFiles.debug)
         System.out.println("missing 16x16 juliet icon");

      this.setIconImage(juliet);
      this.setIgnoreRepaint(false);

      // Enables every event mask so processEvent sees all event kinds.
      this.enableEvents(Long.MAX_VALUE);

      tickEvent = new TickEvent(this);

      // Empty traversal key sets keep Tab and similar keys from moving focus, so they come through
      // as ordinary key events.
      setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
         Collections.EMPTY_SET);
      setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
         Collections.EMPTY_SET);
      setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS,
         Collections.EMPTY_SET);

      new DragDrop.CustomDropTarget(this);

   }

   /**
    * These return the stored sizes as they are; initState sets all three to null and nothing here
    * changes them.
    */
   public Dimension getMinimumSize(){ return minimumSize; }
   public Dimension getPreferredSize(){ return preferredSize; }
   public Dimension getMaximumSize(){ return maximumSize; }

   public void paint(Graphics g){
   }

   protected void paintContent(Graphics g){ }

   protected void paintOverlay(Graphics g){ }
   protected void paintForeground(Graphics g){ }

   public boolean isCustomPainting(){ return false; }
   
   public void setLocale(Locale l){
   }

   /**
    * Resizes are dropped here because the root pane forwards them; everything else goes straight
    * to the handler without super, so registered listeners are not called.
    */
   protected final void processEvent(AWTEvent event){
      if (event.getID() == ComponentEvent.COMPONENT_RESIZED){
         return;
      }

      context.eventHandler.handleMessage(event);
   }

   final void forwardEvent(AWTEvent event){
      context.eventHandler.handleMessage(event);
   }

   static LinkedList getFrameList(){ return frames; }

   static TickEvent getTickEvent(ManagedFrame frame){ return frame.tickEvent; }

   /**
    * The timer thread calls setTime just before posting this event.
    */
   public static class TickEvent extends AWTEvent {

      public static final int TICK_ID = 2000;

      public long time = 0;
      public final void setTime(long time){ this.time = time; }

      public TickEvent(ManagedFrame frame){ super(frame, TICK_ID); }

   }

}
