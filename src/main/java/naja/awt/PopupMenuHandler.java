/*
 * Turns an array of MenuItemData into an AWT PopupMenu, shows it on the frame of a JavaWindow, and
 * reports the item the user picks. Separators are added as AWT separators. Checkable items become
 * CheckboxMenuItemEntry, which this object hears through ItemListener. Other items become
 * PlainMenuItem, which it hears through ActionListener. Each event is mapped back to its
 * MenuItemData and passed to the SelectionListener given to the most recent show.
 */
package naja.awt;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.ItemSelectable;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import naja.awt.javaimpl.JavaWindow;

/**
 * Shows a list of MenuItemData as an AWT popup menu and reports the chosen item to a SelectionListener.
 */
public class PopupMenuHandler
  implements
    ActionListener,
    ItemListener
{
  public final static int ITEM_KIND_PLAIN = 0;

  public final static int ITEM_KIND_SEPARATOR = 1;

  public final static int ITEM_KIND_CHECKABLE = 2;


  /**
   * The array passed to the constructor, kept as is, so later changes to it show in the next menu.
   */
  private MenuItemData[] items;


  public final MenuItemData[] getItems()
    { return items; }


  public final void show(SelectionListener listener, DragSource2 hlp, int x, int y)
    { showAtOffset(listener, hlp, x, y, 0); }


  /**
   * Does nothing when items is null. The menu is built fresh on every call from the current state
   * of each item.
   */
  public final void showAtOffset(SelectionListener listener, DragSource2 hlp, int x, int y, int shootOffset)
  {
    if (items == null)
      return;

    PopupMenu m = new PopupMenu();

    if (m == null)
      return;

    for (int i = 0; i < items.length; i ++) 
      {
      MenuItemData mi = items[i];
      // The separator flag is checked first, so a separator is never shown as a checkbox or plain
      // item.
      if (mi.separator) 
        {
        m.addSeparator();
        }
      else if (mi.checkable) 
        {
        CheckboxMenuItemEntry cmi = new CheckboxMenuItemEntry(mi);
        cmi.addItemListener(this);
        m.add(cmi);
        } 
      else 
        {
        PlainMenuItem pmi = new PlainMenuItem(mi);
        pmi.addActionListener(this);
        m.add(pmi);
        }
      }
    
    // the menu is shown relative to the source's origin
    showMenu(listener, m, hlp, x - hlp.getMin(), y - hlp.getMax());
  }


  /**
   * The cast holds because this object registers as an action listener only on PlainMenuItem
   * instances.
   */
  public void actionPerformed(ActionEvent e)
  {
    MenuItem source = (MenuItem) e.getSource();
    PlainMenuItem picked = (PlainMenuItem) source;
    MenuItemData item = picked.item;
    this.selectionListener.itemSelected(item);
  }




  /**
   * Stores the new check state on the MenuItemData before notifying, so the listener sees the
   * updated value.
   */
  public void itemStateChanged(ItemEvent e)
  {
    ItemSelectable source = e.getItemSelectable();
    CheckboxMenuItemEntry picked = (CheckboxMenuItemEntry) source;
    MenuItemData item = picked.item;
    item.checked = (e.getStateChange() == ItemEvent.SELECTED);
    this.selectionListener.itemSelected(item);
  }


  /**
   * The default itemSelected prints the item; subclasses override it to act on the choice.
   */
  public static class SelectionListener
  {
    public void itemSelected(MenuItemData item)
      { System.out.println("*****----> selected: " + item); }
  }




  /**
   * Replaced on each show, so events from an older menu go to the newest listener.
   */
  private SelectionListener selectionListener;


  /**
   * The window of hlp must be a JavaWindow. AWT's PopupMenu.show needs a parent for the menu, so
   * the menu is first added to the frame it is shown on.
   */
  private void showMenu(SelectionListener listener, PopupMenu m, DragSource2 hlp, int x, int y)
  {
    this.selectionListener = listener;

    JavaWindow jw = (JavaWindow) hlp.window;
    Component f = jw.frame;
    f.add(m);
    m.show(f, x, y);
  }


  public PopupMenuHandler(MenuItemData[] items)
    { this.items = items; }


  public static class PlainMenuItem extends MenuItem
  {
    public final MenuItemData item;

    /**
     * Copies the label and enabled flag once; later changes to the MenuItemData do not update this
     * menu item.
     */
    public PlainMenuItem(MenuItemData item)
    {
      this.item = item;
      setLabel(item.label);
      setEnabled(item.enabled);
    }
  }


  public static class CheckboxMenuItemEntry extends CheckboxMenuItem
  {
    public final MenuItemData item;

    /**
     * Also copies the check state, so the checkbox opens showing the item's current checked value.
     */
    public CheckboxMenuItemEntry(MenuItemData item)
    {
      this.item = item;
      setState(item.checked);
      setLabel(item.label);
      setEnabled(item.enabled);
    }
  }


}
