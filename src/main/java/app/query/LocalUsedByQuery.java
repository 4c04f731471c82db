/*
 * Finds the uses of one local variable, identified by a cache item and an offset. Either
 * constructor checks the kind and records both values. store compiles the target and finds the
 * token at the offset and its link, then walks either the subtree of that token's owner or a range
 * of sibling tokens. During the walk, the listener checks each visited object against the target
 * and offset and records an OrderedMatch under its cache item. onFinished clears the target, so a
 * later store returns before walking.
 */
package app.query;

import app.diagram.nodes.GroupedIntNode;
import app.tree.CacheItem;
import app.tree.Composer;
import app.tree.Locator;
import app.tree.MarkedTree;
import app.tree.Resolution;
import app.tree.Token;
import app.types.TypeRelation;
import app.view.AppFiles;
import naja.buffer.ObjectCache;
import naja.table.CharString;

public class LocalUsedByQuery extends Query {

    /**
     * Holds one label per usage kind from 0 to 31. maxLabel then returns 31, so each FileFlags
     * gets 32 flags.
     */
    private static final String[] labels = new String[32];

    static {
        for(int a=0; a<labels.length; a++){
            labels[a] = app.query.tree.UsageTreeView.describeUsageKind(a);
        }
    }

    private CacheItem target;
    private int offset;

    
    /**
     * A visited object matches only if it is a Token whose cache item is the very same reference
     * as target and whose row value equals offset.
     */
    private final boolean matchesTarget(Object obj){
                if(obj instanceof Token == false) return(false);
                final Token dr = (Token) obj;
                
                final CacheItem becauseOfFlags = dr.hasFlagFour();
                if (becauseOfFlags != target) return(false);
                
                final int becauseOfOffset = dr.clearRow();
                if(becauseOfOffset != offset) return(false);
                
                return(true);
            }
    
    
    protected void store(final MarkedTree src){

        // make our filter
        final WalkListener filter = new WalkListener() {
            
            private final TokenNameFormatter.Selection cr;
            {
                cr = new TokenNameFormatter.Selection();
                bindOwner(LocalUsedByQuery.this);
            }
            
            protected void onVisit(final Token parentNode, final Object obj, int childNo) {
                
                if (childNo >= 31) childNo = 0; // kinds 31 and up are counted as kind 0
                
                if(matchesTarget(obj) == false) return;
                
                final CacheItem file = ((Token) obj).hasFlagFour();
                if (file == null) return;
                
                // Refills the reused selection from the visited token; its value and kind are read
                // on the next lines.
                TokenNameFormatter.emitEndpoint(cr.reset(),obj);
                
                final int clean = parentNode.clearRow();
                // The constructor takes (fileIndex, line, column, order), so the clamped child
                // number lands in fileIndex. FileFlags.isSet uses that field as a label index, so
                // it must stay below 32. The parent's row value becomes the order, which breaks
                // ties and keys the visualizer.
                final OrderedMatch res = new OrderedMatch(childNo,cr.value,cr.kind,clean);
                addUse(file,res);
            }

            private final void bindOwner(final LocalUsedByQuery owner){};
        };

        
        final ObjectCache cache = new ObjectCache(1000);
        final TypeRelation tf = src.acquireHelper();
        searchWith(tf, filter, cache);
    }
    
    
    
    protected void onFinished() {
        target = null;
    }

    /**
     * The result is "Uses: " followed by the grouped total count, and it is built the same way
     * whether or not the query is running.
     */
    public String getName() {

        final CharString text = GroupedIntNode.format(  super.totalCount());
        
        final StringBuffer buf = new StringBuffer();
        buf.append("Uses" + ": ");
        buf.append(text);
        return (buf.toString());
    }

    public String getDescription() {
        return ("but query hasn't finished yet");
    }

    /**
     * Needs no preparation step, because all the work happens in store.
     */
    protected boolean evaluate(final MarkedTree src) {
        return (true);
    }

    public boolean isSupported() {
        return (false);
    }

    public String[] buildLabels() {
        return (labels);
    }

    public SourceMatch.FileFlags getFuture() {
        return (new SourceMatch.FileFlags(this));
    }

    public int maxLabel() {
        return ((labels == null) ? (-1) : (labels.length - 1));
    }
    
    
    /**
     * Returns without walking when the target has been cleared, the offset names no token, or that
     * token has no link.
     */
    private final void searchWith(
    final TypeRelation tf, final WalkListener filter,
    final ObjectCache cache) {
       
        
        if (target == null) return;

        final Composer p = new Composer();
        final Resolution state = p.compile(target);
        final Token endPoint = state.nodeAt(offset);
        if (endPoint == null) return;

        final Token endPointTarget = endPoint.getLink();
        if(endPointTarget == null){
            return;
        }
        
        
        Token from = null;
        Token to = null;
        Token single = null; 


        final int epSort = endPointTarget.getKind();

        // Unless the token is kind eight and its link is of kind 6 or 7, only the owner's subtree
        // is walked. In the scoped-field case, the walk covers the range from the link to the
        // token's previous sibling instead.
        if (endPoint.isKindEight() == false || (epSort != 6 && epSort != 7)) {

            single = endPoint.getOwner();
            // With no owner, this falls back to the same range walk as the scoped-field case.
            if(single == null){
                if (AppFiles.debug) System.out.println("THIS OUGHT TO BE IMPOSSIBLE ... ASSUMIN BUG? "+single);
                from = endPointTarget;
                to = endPoint.findPreviousSibling();
             }
        } else { // use of field through scope

            from = endPointTarget;
            to = endPoint.findPreviousSibling();
        }
        
        // Exactly one walk runs. A non-null owner wins, and otherwise the from/to range is used.
        if(single != null) {
            TreeWalker.walkFrom(this, tf, target, single, filter, cache);
        }else{
            TreeWalker.walkRange(this, tf, target, from, to, filter, cache);
        }    
    }
    
    
        
    public String getKey(){
        
        final StringBuffer buf = new StringBuffer();

        buf.append(" <b>Used By - the query you'll use most often</b> ");
        
        final String line = " <p>";
        buf.append(line);
        
        buf.append(" This shows all places in source code where an <i>identifier</i>");
        buf.append(" resolves to the selected local variable (classified into <i>reads</i> and <i>writes</i>).");
        
        return(buf.toString());
    }  
 
    
    /**
     * Accepts only tokens of kind six, seven or eight. It keeps the token's cache item as target
     * and its row value as offset, the same pair matchesTarget compares against.
     */
    public LocalUsedByQuery(final Token target){
        
        if(target == null || (target.isKindSix() == false && target.isKindSeven() == false && target.isKindEight() == false)){   
            throw new RuntimeException("abuse: "+target.describe());
        }
        
        this.target = target.hasFlagFour();
        this.offset = target.clearRow();
    }
    
    /**
     * The anchor's endOffset serves as the kind check and must be 6, 7 or 8. A null anchor yields
     * 0 and is rejected. The anchor's node and startOffset become target and offset.
     */
    public LocalUsedByQuery(final Locator.Anchor anchor){
        
        final int  sort = (anchor == null)? 0 : anchor.endOffset;
        if(anchor == null || (sort != 7 && sort != 6 && sort !=8)){   
            throw new RuntimeException("abuse: "+sort);
        }
        target = anchor.node;
        offset = anchor.startOffset;
    }
    

}
