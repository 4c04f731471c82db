/*
 * Extends the used-by search for a method with queries for its overriding and overridden methods.
 * prepare runs after the base evaluate has visited the method. It builds one ResolutionCache from
 * the source and collects exclusions for the method, then runs both sub-queries on that cache.
 * Finally it passes leftSet to the use finder and runs the calls-via-overridden query, whose
 * instance also goes into the finder created by createState.
 */
package app.query;

import app.tree.MarkedTree;
import app.tree.MethodItem;

public class UsedByMethodQuery extends UsedByQuery {

    public final OverridingMethodsQuery overridingQuery; 
    public final OverriddenMethodsQuery overriddenQuery; 

    public final CallsViaOverriddenQuery flags;
    
    
    protected UseFinder createState(final MarkedTree mt){ return(new UseFinder(this, flags, mt));}
    
    
    /**
     * Each sub-query needs setTarget before runWith, because it reads the cache in store and drops
     * it in onFinished. visitOverridingMethods is called only after both sub-queries have run.
     */
    protected void prepare(final MarkedTree src,final UseFinder state){
        
        if(target instanceof MethodItem == false){
            throw new RuntimeException("foul play: "+target);
        }
        final MethodItem item = (MethodItem) target; 
       
        final ResolutionCache rc = new ResolutionCache(src);
        rc.setSource(src);
        rc.collectExclusions(item);
       
        overridingQuery.setTarget(rc); 
        overridingQuery.runWith(null);
        
        overriddenQuery.setTarget(rc);
        overriddenQuery.runWith(null);  
        
        state.visitOverridingMethods(item,rc.leftSet);  
        if(flags != null) flags.runWith(null);
    }
     
    protected void onFinished(){
        super.onFinished();
    }  
    
    /**
     * All three sub-queries are created here and kept for the query's lifetime; prepare reuses
     * them on every evaluation.
     */
    public UsedByMethodQuery(final MethodItem target){
        
        super(target);
        
        flags = new CallsViaOverriddenQuery();
        
        overridingQuery = new OverridingMethodsQuery(); 
        overriddenQuery = new OverriddenMethodsQuery();    
    }
}
