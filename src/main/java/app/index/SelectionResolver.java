package app.index;

/**
 * Resolves a selection (the kind and value TokenNameFormatter works out for an endpoint) found
 * between two offsets of a context into a result. Only TokenNameFormatter.resolveSelection uses it.
 */
public abstract class SelectionResolver {

    /**
     * start and end bound the selection in context. value and kind are the ones TokenNameFormatter
     * works out.
     */
    public abstract Result resolve(Object context, int start, int end, int value, int kind);

    /**
     * What a resolver hands back for one selection.
     */
    public static class Result {
    }
}
