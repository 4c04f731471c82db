/*
 * Does nothing: isActive always reports true, and release and finalize call an empty method.
 */
package naja.io;

public final class FinalizeGuard
{
  public final boolean isActive() { return true; }

  public final void release()
  {
    noop();
  }

  private final void noop()
  {
  }

  public final void finalize()
  {
    noop();
  }
}
