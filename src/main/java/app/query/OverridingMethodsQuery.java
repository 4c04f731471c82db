/*
 * Lists the methods held in a ResolutionCache's winners list as matches. setTarget must supply the
 * cache before each run. store skips null entries and adds one match per method under that
 * method's scope, using the method's line and a fixed column of 5. onFinished drops the cache, so
 * a repeated run without a new setTarget adds nothing.
 */
package app.query;

import app.diagram.nodes.GroupedIntNode;
import app.tree.MarkedTree;
import app.tree.MethodItem;

/**
 * A query that runs on a method M; it finds all methods
 * N such that N overrides M.<p>
 * 
 * The UsedByMethodQuery runs this and OverriddenMethodsQuery
 * while preparing its search.
 */
public class OverridingMethodsQuery extends Query{
    
    private static final int KIND_NONE = 0;

    private static final String[] labels = new String[]{
        "methods overriding M"
    };

    private ResolutionCache target;

    public final void setTarget(final ResolutionCache resolutions){
        target = resolutions;
    }
    
    public SourceMatch.FileFlags getFuture(){ return(new SourceMatch.FileFlags(this));}
    
    /**
     * With one label this returns 0, so each FileFlags has a single flag.
     */
    public int maxLabel(){ return((labels == null)? -1 : labels.length - 1); }
    
    protected boolean evaluate(final MarkedTree src){
        return(true);
   }   
    
    protected void onFinished(){
        target = null;
    }   
    
    protected void store(final MarkedTree src){

        // The target is copied to a local and checked once, so a cleared or replaced target
        // mid-run does not affect this loop.
        final ResolutionCache rc = target;    
        if(rc == null) return;
        
        final int count = rc.winners.size();
        for(int a=0; a<count; a++){
            
            final MethodItem item = (MethodItem) rc.winners.get(a);
            if(item == null) continue;
            
            // The zero kind fills the fileIndex slot that FileFlags uses as the label index, which
            // matches the single label at index 0.
            final SourceMatch res = new SourceMatch(KIND_NONE,item.lineNo,5);
            addUse(item.getScope(),res);
        }   
    } 
    
    /**
     * An idle query shows just the label. A running or finished one adds ": " and the grouped
     * total count.
     */
    public String getName(){
        
        String s = "methods overriding M";
        if(isIdle()) return(s);
        
        final GroupedIntNode n = new GroupedIntNode(totalCount());
        s = s + ": " + n.getText().toString();
        
        return(s);
    }
    
    public String getDescription(){ return("hang on...");}
    
    public String[] buildLabels(){ return(labels);}
   
    public String getKey(){
        
        final StringBuffer buf = new StringBuffer();

        buf.append(" <b>Methods overriding M</b> ");
        
        buf.append(" <p>");
        
        buf.append(" For any method M, this shows all methods N where");
        buf.append(" M!=N and N overrides M.");
        
        return(buf.toString());
    }  
        
    
    public OverridingMethodsQuery(){
    }
    
}
