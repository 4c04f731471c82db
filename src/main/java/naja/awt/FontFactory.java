/*
 * Builds MeasuredFont instances through MeasuredFont.loadFont and caches them in a static map
 * keyed by name, style and size. getFont is synchronized on the class, so callers on different
 * threads share one cache.
 */
package naja.awt;

import naja.buffer.ObjectHashMap;

/**
 * Loads fonts on demand and caches them by name, style and size.
 */
public final class FontFactory
{
  /**
   * Must be declared before defaultFont, because static fields initialize in source order and
   * getFont uses this map.
   */
  private static ObjectHashMap fontCache = new ObjectHashMap(50);

  /**
   * Null if the toolkit cannot load this font.
   */
  private static FontSpec defaultFont = getFont("Verdana", FontSpec.STYLE_PLAIN, 10);


  public static final synchronized MeasuredFont getFont(String name, int style, int size)
  {
    // Example key: "Verdana_0_10" for plain Verdana at size 10.
    String key = name + "_" + Integer.toString(style) + "_" + Integer.toString(size);
    MeasuredFont result;

    if ((result = (MeasuredFont) fontCache.get(key)) == null) {

      result = MeasuredFont.loadFont(name, style, size);

      // A failed load is not cached, so the next call for the same key tries to load again.
      if (result != null) {
        fontCache.put(key, result);
      }
    }

    return result;
  }


  public static FontSpec getDefaultFont()
    { return defaultFont; }


}
