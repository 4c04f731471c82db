package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Item;
import app.tree.Token;

/**
 * Records visited item uses into a cache value,
 * formatting each token with a TokenNameFormatter.
 */
class ValueRecorder extends WalkListener {

    ValueRecorder(CuiCache cuicache1) {
        bindings = null;
        writer = null;
        count = 0;
        buffer = new TokenNameFormatter.Selection();
        outer = cuicache1;
    }

    /**
     * An index past 31, the last label, is folded to 0 before it is recorded.
     */
    protected void onVisit(Token chord, Object obj, int i) {
        count++;
        if (i > 31) {
            i = 0;
        }
        CacheItem scope = null;
        // Only items and classes carry a scope; any other object, or one whose scope is null, is
        // counted but not recorded.
        if (obj instanceof Item) {
            scope = ((Item)obj).getScope();
        } else if (obj instanceof ClassInfo) {
            scope = ((ClassInfo)obj).getBinding();
        } else {
            return;
        }
        if (scope == null) {
            return;
        }
        TokenNameFormatter.visitToken(buffer.reset(), chord);
        // The buffer is reset and refilled for each token, so its value and kind hold only this
        // token's name.
        CuiCache.CacheValue.addIn(writer, chord.clearRow(), i, obj, buffer.value, buffer.kind);
    }

    public CacheItem bindings;
    public CuiCache.CacheValue writer;
    public int count;
    private final TokenNameFormatter.Selection buffer;
    private final CuiCache outer;
}
