/*
 * Finds the method items of a tree that share a name with a given method item, have a matching
 * descriptor and have an owner comparable to its owner in either direction. Candidates come from
 * the tree's subscription index; each passing item goes into winners when isComparable(candidate
 * owner, item owner) holds, or into leftSet when only the reverse holds. collectExclusions also
 * drops static and private candidates. It parks package-private cases that lack bound overlap in
 * side lists, and later moves them into winners or leftSet only when another found item serves as
 * a witness. All lists are instance buffers that each call clears and refills, so results must be
 * read before the next call.
 */
package app.query;

import app.cache.PageCache;
import app.tree.ClassInfo;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.types.PathState;
import app.types.TypeRelation;
import naja.buffer.ObjectList;
import naja.table.XString;

/**
 * Looks up the method items of a tree that are related to a given method
 * item by name, descriptor and owner type.
 */

public class ResolutionCache {
    
    /**
     * Set together by setSource; a null source clears all three.
     */
    private MarkedTree store;
    private PageCache index;
    private TypeRelation matcher;
    
    /**
     * Refilled from the index on every lookup.
     */
    private final ObjectList candidates = new ObjectList(10000);
    public final ObjectList leftSet = new ObjectList(100);
    public final ObjectList winners = new ObjectList(1000);
    private final PathState scratch = new PathState();
    /**
     * always gets cleared before use.
     * promoted is for witness check
     */
    private final ObjectList promoted = new ObjectList(50),
            skipped = new ObjectList(50),
            deferred = new ObjectList(50),
            dropped = new ObjectList(50),
            extras = new ObjectList(50);

    /**
     * Besides rebinding the source, empties every buffer so no result from a previous tree
     * survives.
     */
    public final void setSource(
            MarkedTree i) {
        this.store = i;
        this.index = i == null ? null : i.getSubscriptions();
        this.matcher = i == null ? null : i.acquireHelper();
        
        
        this.candidates.clear();
        this.leftSet.clear();
        this.winners.clear();

        this.promoted.clear();
        this.skipped.clear();
        this.deferred.clear();
        this.dropped.clear();
        this.extras.clear();
    }

    /**
     * Collects the items with the same name and a matching descriptor whose
     * owner is comparable to the owner of the given item: into winners when
     * the candidate's owner comes first, else into leftSet.
     */
    public final void collectMatches(MethodItem m) {

        //fetch common values.
        TypeRelation matcher = this.matcher;
        PageCache index = this.index;

        XString name = m.nameValue;

        ObjectList candidates = this.candidates;
        ObjectList left = this.leftSet;
        ObjectList winners = this.winners;


        candidates.clear();
        left.clear();
        winners.clear();
        System.currentTimeMillis();

        //lookup methodsItems with same name
        index.forEachFlaggedRemove(name, candidates, 512);
        scratch.clear();

        //start the actual lookup
        ClassInfo owner = m.item;
        MethodItem item;
        XString descriptorString = m.parameterType;
        for (int i = 0, len = candidates.size(); i < len; ++i) {
            item = (MethodItem) candidates.get(i);
            ClassInfo tOwner = item.item;
            XString tc = item.parameterType;

            boolean tComp = false;
            boolean rComp = false;
            // Short-circuit order matters. Descriptors are checked first, then
            // isComparable(tOwner, owner), and the reverse test runs only if that fails. As a
            // result, rComp is true only when tComp is false, and an item comparable both ways
            // goes to winners. matchDescriptorPair runs last.
            if ((matcher.matchesDescriptor(descriptorString, tc)
                    &&((tComp = matcher.isComparable(tOwner, owner))
                    || (rComp = matcher.isComparable(owner, tOwner))
                    )
                    ) && matcher.matchDescriptorPair(
                    m, descriptorString, scratch,
                    item, tc)) {
                if (tComp) {
                    winners.add(item);
                } else if (rComp) {
                    left.add(item);
                }
            }
        }
    }

    /**
     * Like collectMatches, but leaves out static and private items and
     * applies the package access checks to winners and leftSet.
     */
    public final void collectExclusions(MethodItem m) {
        //fetch common values.
        TypeRelation matcher = this.matcher;
        PageCache index = this.index;

        // For a static or private method, nothing is looked up and all lists are left untouched.
        if (m.isStatic())
            ;
        else if (m.isPrivate())
            ;
        else {




            XString name = m.nameValue;

            ObjectList candidates = this.candidates;
            ObjectList leftSet = this.leftSet;
            ObjectList winners = this.winners;





            candidates.clear();
            leftSet.clear();
            winners.clear();



            //fetch common values.
            ObjectList promoted = this.promoted;
            ObjectList skipped = this.skipped;
            ObjectList deferred = this.deferred;
            ObjectList dropped = this.dropped;
            ObjectList extras = this.extras;

            //control values
            boolean subsEqual, tComp, rComp;

            //indices for loops
            int t, tlen, k;

            ClassInfo rOwner, tOwner;

            promoted.clear();
            skipped.clear();
            deferred.clear();
            dropped.clear();
            extras.clear();

            //lookup methodsItems with same name
            index.forEachFlaggedRemove(name, candidates, 512);
            scratch.clear();

            //start the actual lookup
            ClassInfo owner = m.item;
            MethodItem item;
            XString descriptorString = m.parameterType;
            tlen = candidates.size();
            t = 0;
            // When the given method is package-private, candidates whose owner comes first must
            // also overlap its bounds, or they wait for a witness.
            subsEqual = m.isPackagePrivate();
            for (; t < tlen; ++t) {
                tComp = false;
                rComp = false;
                item = (MethodItem) candidates.get(t);
                tOwner = item.item;
                XString tc = item.parameterType;

                // The same filter as collectMatches, with static and private candidates rejected
                // up front.
                if (
                        !item.isStatic() &&
                        !item.isPrivate() &&
                        matcher.matchesDescriptor(descriptorString, tc) &&
                        (
                       ( ( tComp = matcher.isComparable(tOwner, owner) ) ||
                        ( rComp = matcher.isComparable(owner, tOwner) )
                       ) ) &&
               matcher.matchDescriptorPair(m, descriptorString, scratch,
                       item, tc)) {
                    if (tComp) {
                        // Without overlap the item is parked in skipped. A winner that is not
                        // package-private and does overlap is also recorded in promoted as a
                        // possible witness.
                        if (subsEqual && !matcher.overlapsBounds(m, item)) {
                            skipped.add(item);
                        } else {
                            winners.add(item);
                            if(subsEqual && !item.isPackagePrivate() &&
                            matcher.overlapsBounds(m, item)){
                                promoted.add(item);
                            }
                        }
                    } else if (rComp) {
                        //defer to a further check below
                        if ( item.isPackagePrivate() && !matcher.overlapsBounds(m, item)) {
                        
                            deferred.add(item);
                        } else {
                            leftSet.add(item);
                        }
                    }
                }
            }
            //witness check
            dropped.clear();
            // Each skipped item whose owner is comparable to the owner of any promoted item joins
            // winners. The break keeps each skipped item from being added more than once.
            if (promoted.size() != 0) {

                for (k = skipped.size(); k-- > 0;) {
                    item = (MethodItem) skipped.get(k);
                    for (t = promoted.size(); t-- > 0;) {
                        if (matcher.isComparable(item.item, ((MethodItem) promoted.get(t)).item)) {
                            //witness found
                            dropped.add(item);
                            break;
                        }
                    }
                }
                if (dropped.size() > 0)
                    dropped.copyTo(winners);
            }
            extras.clear();
            //deferred items are added only when a left item overlaps them
            //and its owner comes first
            if (leftSet.size() != 0) {

                // Each deferred item that overlaps some leftSet item whose owner is comparable to
                // its own is appended once; the labelled continue moves on after the first match.
                // Only leftSet entries present before this step act as witnesses.
                repeat:
                for (k = deferred.size(); k-- > 0;) {
                    item = (MethodItem) deferred.get(k);
                    for (t = leftSet.size(); t-- > 0;) {
                        rOwner = ((MethodItem) leftSet.get(t)).item;
                        if (matcher.overlapsBounds(item, (MethodItem) leftSet.get(t))
                                && matcher.isComparable(rOwner, item.item)) {

                            extras.add(item);
                            continue repeat;
                        }
                    }
                }
                if (extras.size() > 0)
                    extras.copyTo(leftSet);
            }
        }
    }

    /**
     * Binds the source at construction, so the collect methods can be called right away.
     */
    public ResolutionCache(MarkedTree src) {
        super();
        setSource(src);


    }
}
