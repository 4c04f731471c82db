/*
 * Extends a source match with an integer order. The order breaks ties between matches at the same
 * line and column and also serves as the visualizer key. A non-OrderedMatch compared against it
 * always counts as smaller, and getEntity just defers to the base class.
 */
package app.query;

import app.graph.layout.QueryVisualizerPanel;
import app.tree.CacheItem;

public class OrderedMatch extends SourceMatch{
    
    private final int order;

    protected final int compareKind(final SourceMatch res){
        if(res instanceof OrderedMatch == false) return 1;
        
        final OrderedMatch a = (OrderedMatch) res;
        if(order > a.order) return 1;
        if(order < a.order) return -1;
        
        return(0);
    }
    
    public  CacheItem getEntity(final NodeChain state) {
        return super.getEntity(state);
    }
    
    public QueryVisualizerPanel.UseCallback createKey(){
        
        return (new QueryVisualizerPanel.IndexUseCallback(order));
    }
    
    public OrderedMatch(final int fileIndex,final int line,final int column,final int order){
       
        super(fileIndex,line,column);
        this.order = order;
    }
}
