/*
 * Lists the methods held in a ResolutionCache's leftSet as matches. setTarget must hand in the
 * cache before the query runs. store walks leftSet, skips null entries, and adds one match per
 * method under that method's scope. onFinished drops the cache, so running again without a fresh
 * setTarget stores nothing.
 */
package app.query;

import app.diagram.nodes.GroupedIntNode;
import app.tree.MarkedTree;
import app.tree.MethodItem;

/**
 * A query that runs on a method M; it finds all methods
 * N such that M overrides N.<p>
 * 
 * The UsedByMethodQuery runs this and OverridingMethodsQuery
 * while preparing its search.
 */
public class OverriddenMethodsQuery extends Query{
    
    private static final int KIND_NONE = 0;

    private static final String[] labels = new String[]{
        "methods overridden by M"
    };

    private ResolutionCache target;

    public final void setTarget(final ResolutionCache resolutions){
        target = resolutions;
    }
    
    public SourceMatch.FileFlags getFuture(){ return(new SourceMatch.FileFlags(this));}
    
    /**
     * With its single label this returns 0, so FileFlags holds exactly one flag.
     */
    public int maxLabel(){ return((labels == null)? -1 : labels.length - 1); }
    
    protected boolean evaluate(final MarkedTree src){
        return(true);
    }   
    
    protected void onFinished(){
        target = null;
    }  
    
    protected void store(final MarkedTree src){

        // The target is read into a local once, so the loop works on one cache even if setTarget
        // is called again during the run.
        final ResolutionCache rc = target;    
        if(rc == null) return;
        
        final int count = rc.leftSet.size();
        for(int a=0; a<count; a++){
            
            final MethodItem item = (MethodItem) rc.leftSet.get(a);
            if(item == null) continue;
            
            // KIND_NONE sits in the fileIndex slot, which FileFlags reads as the label index; 0 is
            // the only label. The line comes from the method, and the column is fixed at 5.
            final SourceMatch res = new SourceMatch(KIND_NONE,item.lineNo,5);
            addUse(item.getScope(),res);
        }   
    }
   
    
    /**
     * While idle, only the plain label is returned. Otherwise the grouped total count is appended
     * after a colon.
     */
    public String getName(){
        
        String s = "methods overridden by M";
        if(isIdle()) return(s);
        
        final GroupedIntNode n = new GroupedIntNode(totalCount());
        s = s + ": " + n.getText().toString();
        
        return(s);
    }
    
    public String getDescription(){ return("hang on...");}
    
    public String[] buildLabels(){  return(labels);}
    
    public String getKey(){
        
        final StringBuffer buf = new StringBuffer();

        buf.append(" <b>Methods overridden by M</b> ");
        
        buf.append(" <p>");
        
        buf.append(" For any method M, this shows all methods N where");
        buf.append(" M!=N and M overrides N.");
        
        return(buf.toString());
    }  
        
    
    public OverriddenMethodsQuery(){
    }
}
