package app.tree;

import naja.table.XString;

/**
    * ChainLink is a catalog entry hanging onto a parent.
*/
public final class ChainLink extends LinkedInfo {

    public static ChainLink create(LinkedInfo l, int dep) {
	return new ChainLink(l, dep);
    }


    /** looks through the chained siblings for a non-anonymous ClassInfo
	* named key whose depth is below dep.
    */
    public final ClassInfo findChild(XString key, int dep) {
	// Starts at the newest chained node and walks back through older ones via nextSibling.
	LinkedInfo step = getFirstChild();
	while (step != null) {
	    if (step instanceof ClassInfo && step.depth < dep) {
		ClassInfo candidate = (ClassInfo) step;
		// Names are compared by identity, so key must be the interned XString.
		if (candidate.isAnonymousClass() == false && candidate.simpleName == key) {
		    return candidate;
		}
	    }
	    step = step.getNextSibling();
	}
	return null;
    }





    private ChainLink(LinkedInfo l, int dep) {
	super(l, dep);
    }
}
