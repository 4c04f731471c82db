/*
 * Records a match at a file index, line and column that also carries a cache item and an integer
 * position. When two matches share a line and column, compareKind orders them by entity name and
 * then by position. The visualizer key is built from the position instead of the line.
 */
package app.query;

import app.graph.layout.QueryVisualizerPanel;
import app.tree.CacheItem;

public class EntityMatch extends SourceMatch{
    
    private final CacheItem entity;

    private final int position;

    /**
     * Any other match type compares as greater, returning 1. Names are compared only when the two
     * items differ by reference, and equal names fall through to the position check.
     */
    protected final int compareKind(final SourceMatch res){
        if(res instanceof EntityMatch == false) return 1;
        
        final EntityMatch a = (EntityMatch) res;
        if(entity != a.entity){
            final int cc = Integer.signum(entity.name.compareTo(a.entity.name));
            if(cc != 0) return cc;
        }
        
        if(position > a.position) return 1;
        if(position < a.position) return -1;
        
        return(0);
    }
    
    public  CacheItem getEntity(final NodeChain state) {
        return entity;
    }
    
    public QueryVisualizerPanel.UseCallback createKey(){
        
        return (new QueryVisualizerPanel.IndexUseCallback(position));
    }
    
    public EntityMatch(final int fileIndex,final int line,final int column,final CacheItem item, final int position){
       
        super(fileIndex,line,column);
        this.entity = item;
        this.position = position;
    }
}
