/*
 * Represents one query hit as a file index, line and column, with a public next link for chaining
 * hits. resolveWith looks up the element at that line and column within a NodeChain's cache item
 * and dispatches it to a MatchVisitor by runtime type. compareWith orders hits by line, column, a
 * subclass-specific kind and then file index. FileFlags holds one boolean per label of its owning
 * query, and isSet tests a match by using its fileIndex as the label index.
 */
package app.query;

import app.graph.layout.QueryVisualizerPanel;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.MethodItem;
import app.tree.TypedItem;
import naja.table.XString;

public class SourceMatch{
    
    public SourceMatch next;
    
    public final int fileIndex;

    public final int line;
    public final int column;

    public final Object getElement(final NodeChain state){
        return(resolveWith(state,null));
    }
    
    /**
     * A null chain or null cache item calls visitEmpty and returns null. Otherwise the type checks
     * run in order: ClassInfo first, then Item, split into TypedItem, MethodItem and FieldItem
     * with other Items going to visitObject. CacheItem comes next, and anything else, including a
     * null lookup result, goes to visitObject. Because TypedItem is tested first, an object that
     * is also a MethodItem goes to visitClass.
     */
    public final Object resolveWith(final NodeChain state, final MatchVisitor caller){
        
        if(state == null || state.state == null){
            if(caller != null) caller.visitEmpty();
            return(null);
        }
        
        final Object res = TokenNameFormatter.selectEndpoint(state.state,line,column);

        if(caller != null){

            if(res instanceof ClassInfo){

                final ClassInfo type = (ClassInfo) res;
                caller.visitType(type);
            }else if(res instanceof Item){
                if(res instanceof TypedItem){
                    final TypedItem uk = (TypedItem) res;
                    caller.visitClass(uk);
                }else if(res instanceof MethodItem){
                    final MethodItem m = (MethodItem) res;
                    caller.visitMethod(m);
                }else if(res instanceof FieldItem){
                    final FieldItem k = (FieldItem) res;
                    caller.visitField(k);
                }else{
                    caller.visitObject(res);
                }
            }else if(res instanceof CacheItem){
                final CacheItem ruj = (CacheItem) res;
                caller.visitUsedBy(ruj);
            }else {
                caller.visitObject(res);
            }
        }
        return(res);
    }
    
    /**
     * The base version returns the chain's cache item. EntityMatch overrides this to return the
     * item it stored itself.
     */
    public CacheItem getEntity(final NodeChain state) {
        return (state == null)? null : state.state;
    }
    
    public final boolean sameLocation(final SourceMatch a){
        return a.line == line && a.column == column;
    }
    
    public final int compareWith(final SourceMatch a){
        
        if(line > a.line) return +1;
        if(line < a.line) return -1;
        
        if(column > a.column) return +1;
        if(column < a.column) return -1;
        
        final int fromKind = compareKind(a);
        if(fromKind == 1) return +1;
        if(fromKind == -1) return -1;
        
        if(fileIndex > a.fileIndex) return +1;
        if(fileIndex < a.fileIndex) return -1;
        
        return(0);
    }
    
    /**
     * By default, all kinds are equal, so ordering falls through to the file index.
     */
    protected int compareKind(final SourceMatch a){
       return 0;
    }
    
    /**
     * The base key uses the line; subclasses key on their own position or order.
     */
    public QueryVisualizerPanel.UseCallback createKey(){
        return (new QueryVisualizerPanel.IndexUseCallback(line));
    }
    
    
    public SourceMatch(final int fileIndex,final int line,final int column){
       
        this.fileIndex = fileIndex;
        
        this.line = line;
        this.column = column;
    }

    
    public interface SourceLocated{
        public XString getSource();    
    }
    
    /**
     * Every method is empty, so a subclass overrides only the cases it cares about.
     */
    public static class MatchVisitor {
    
        public void visitEmpty(){}
        
        public void visitObject(final Object result){}
        
        public void visitUsedBy(final CacheItem ruj){} 
        
        public void visitType(final ClassInfo node){}
        
        public void visitClass(final TypedItem uk){} 
        
        public void visitMethod(final MethodItem node){}

        public void visitField(final FieldItem k){}
     
    }
    
    public static class FileFlags{
            
        protected final boolean[] flags;
        
        public final Query owner;
        
        /**
         * Copies nothing when given null or the flags of a different query.
         */
        public final void copyFrom(final FileFlags a){
            
            if(a == null || a.owner != owner) return;
            for(int i=0; i<flags.length; i++) flags[i] = a.flags[i];
        }
        
        public final void clear(){ fill(false);}
        
        public final void setAll(){ fill(true);}
        
        public final boolean isAllSet(){
            
            for(int i=0; i<flags.length; i++){
               if(flags[i] != true) return(false);
            }
            return(true);
        }
            
        public final void fill(final boolean value){
            
            for(int i=0; i<flags.length; i++) flags[i] = value;
        }
        
        /**
         * Out-of-range indices are ignored here and in toggleFlag. isFlagSet reports false for
         * them.
         */
        public final void setFlag(final int index,final boolean value){
            if(index < 0 || index >= flags.length) return;
            flags[index] = value;
        }
        
        public final void toggleFlag(final int index){
            if(index < 0 || index >= flags.length) return;
            flags[index] = !flags[index];
        }
        
        public final boolean isFlagSet(final int index){
            if(index < 0 || index >= flags.length ) return(false);
            return(true == flags[index]);
        }
        /**
         * The match's fileIndex is the flag index. A match with fileIndex 40 against 32 flags
         * gives false, as does a null match.
         */
        public boolean isSet(final SourceMatch defaultItem){
            if(defaultItem == null) return(false);
            
            int index = defaultItem.fileIndex;
            
            if(index < 0 || index >= flags.length ) return(false);
            return(true == flags[index]);
        }
        
        
        /**
         * The array is sized maxLabel() + 1, for example 32 flags when maxLabel is 31, and every
         * flag starts cleared.
         */
        public FileFlags(final Query owner){
        
            this.owner = owner;
            flags  = new boolean[owner.maxLabel()+1];
            clear();
        }
    }
}
