package naja.awt;

/**
 * Describes one entry of a popup menu.
 */
public class MenuItemData
{
  /**
   * Factories build items through the private constructor; only checkItem sets checkable to true.
   */
  public static MenuItemData separator()
    { return new MenuItemData(true, false, false, false, null); }


  public static MenuItemData plainItem(boolean enabled, String label)
    { return new MenuItemData(false, enabled, false, false, label); }


  /**
   * Shown as a checkbox whose state is checked.
   */
  public static MenuItemData checkItem(boolean enabled, boolean checked, String label)
    { return new MenuItemData(false, enabled, true, checked, label); }


  public final boolean separator;
  /** the item is enabled if == true. */
  public boolean enabled = true;
  /** the item is shown as a checkbox whose state is that of checked. */
  public final boolean checkable;
  /** the check state of a checkable item. */
  public boolean checked = false;
  /**
   * May be changed after creation; originalLabel keeps the first value.
   */
  public String label;
  /** the label the item was created with. */
  public String originalLabel;


  /**
   * @return the index of this MenuItemData in the array items[], or -1 if items is null or does not contain it.
   */
  public final int indexIn(MenuItemData[] items)
  {
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] == this) {
          return i;
        }
      }
    }

    return -1;
  }


  private MenuItemData(boolean separator, boolean enabled, boolean checkable, boolean checked, String label)
  {
    this.separator = separator;
    this.enabled = enabled;
    this.checkable = checkable;
    this.checked = checked;
    this.label = label;
    this.originalLabel = label;
  }


}
