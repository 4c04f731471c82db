package naja.awt;

/**
 * Drawing context supplied by the current toolkit.
 */
public abstract class RenderContext
{

  /**
   * Always asks the toolkit singleton, so the result follows whichever toolkit is current.
   */
  public static RenderContext current()
    { return Toolkit2.getInstance().createRenderContext(); }


}
