/*
 * Keeps the per-thread context holder passed at construction and runs a binding step on it.
 */
package app.tree;

class ContextBinder
{

    private final ParseContext.ContextHolder holder;


    ContextBinder(ParseContext.ContextHolder holder)
    {
        this.holder = holder;
        bindContext(holder);
    }

    private final void bindContext(ParseContext.ContextHolder holder)
    {
    }

}
