/*
 * A root pane that builds no layered, content or glass pane, ignores attempts to set them or a
 * menu bar, paints nothing and turns off double buffering. Its one active job is passing
 * component-resized events to the owning ManagedFrame, whose own processEvent drops resizes, so
 * they reach the frame's handler only through here.
 */
package naja.awt.javaimpl;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.util.Locale;

import javax.accessibility.AccessibleContext;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;

public class FrameRootPane extends JRootPane {

   public final ManagedFrame frame;

   /**
    * Super is not called, so every other enabled event is dropped and no listeners on this pane
    * are invoked.
    */
   protected void processEvent(AWTEvent event){ 
      if (event.getID() == ComponentEvent.COMPONENT_RESIZED){
         frame.forwardEvent(event);
      }
   }

   public FrameRootPane(ManagedFrame frame){
      super();
      this.frame = frame;

      this.setJMenuBar(null);

      super.setDoubleBuffered(false);

      this.enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
   }

   /**
    * The JRootPane constructor passes these results to the setters below; since those setters do
    * nothing, the null panes are never installed.
    */
   protected JLayeredPane createLayeredPane(){ return null; }
   protected Container createContentPane(){ return null; }
   protected Component createGlassPane(){ return null; }
   protected LayoutManager createRootLayout(){ return null; }

   public void setContentPane(Container contentPane){ 
   }

   public void setLayeredPane(JLayeredPane layeredPane){
   }

   public void setGlassPane(Component glassPane){
   }

   /**
    * Always hands null to super, so no menu bar is shown.
    */
   public void setJMenuBar(JMenuBar menubar){ super.setJMenuBar(null); }
   public void setMenuBar(JMenuBar menubar){ super.setMenuBar(null); }

   public Container getContentPane(){ return this.contentPane; }

   public boolean isOptimizedDrawingEnabled(){ return false; }
   public void setDefaultButton(JButton defaultButton){ }

   public AccessibleContext getAccessibleContext(){ return null; }

   public void paint(Graphics graphics){ }
   protected void paintComponent(Graphics graphics){ }
   protected void paintChildren(Graphics graphics){ }
   protected void paintBorder(Graphics graphics){ }

   public boolean isManagingFocus(){ return false; } 
   public void setLocale(Locale l){ }

}
