/*
 * Stores a sequence of object/int pairs in two parallel lists that add keeps in step, plus a
 * deleted flag; pairs can be copied wholesale, compared by identity and printed.
 */
package app.types;

import app.tree.ClassInfo;

import naja.buffer.IntVector;
import naja.buffer.ObjectList;
import naja.table.XString;

public class PathState {

    boolean deleted;
    
    private final ObjectList objects;
    private final IntVector ints;
    
    { deleted = false;
    
        objects = new ObjectList(50, 50);
        ints = new IntVector(50, 50);
    }
    
    public final void clear() {

        objects.clear();
        ints.clear();
        
        this.deleted = false;
    }
    
    public final void copyFrom(PathState pts) {

        // Clearing first also resets deleted, so a reused pool entry becomes active again.
        clear();
        
        pts.objects.copyTo(this.objects);
        pts.ints.copyTo(this.ints);
    }

    public final void add(final Object fpath, final int ftp) {
    
        objects.add(fpath); ints.add(ftp);
    }
    
    public final int size() {

        return objects.size();
    }
    
    public final Object getObject(int i) {
        
        // Returns null only when the list is empty; any other index goes straight to the list.
        if(objects.size() == 0) return null;
        
        return objects.get(i);
    }
    
    public final int getInt(int i) {
        
        // -1 stands for an empty state; otherwise the index goes straight to the vector.
        if(ints.size() == 0) return -1;
        
        return ints.get(i);
    }
    
    /**
     * Compares the PathState POINTED TO BY {@code this} and the one referenced
     * by the input {@code pts}.
     */
    public final boolean equalsTo(PathState pts) {
        
        if(pts.objects.size() != this.objects.size()) return false;
        
        for(int j = 0, i, l = objects.size(); j < l; j++) { 

            // Objects are compared by reference, not equals, and each position's int must match as
            // well; two empty states are equal.
            if((i = objects.get(j) == pts.objects.get(j) ? 0 : 1) != 0) return false;

            if((i = this.ints.get(j) == pts.ints.get(j) ? 0 : 1) != 0) return false;
        }
        
        return true;
    }
    
    final String describe() {
        
        StringBuffer strbf = new StringBuffer();
        
        strbf.append("(");
        
        for(int i = 0; i < size(); i++) {
            
            if(i > 0) strbf.append(", ");
            
            final Object t = getObject(i);
             if(t instanceof XString) {
            
                strbf.append(t.toString());
            }
            else if(t instanceof ClassInfo) {
                
                final XString qname = 
                    ((ClassInfo) t).getQualifiedName();

                // A ClassInfo with no qualified name prints as its toString followed by "::anon".
                strbf.append(qname == null ? t + "::anon" : qname.toString());
            }
            
            else strbf.append("<BUG: pts.pcount() is: " + size() + ", but t("+i+") is: "+t);
            
            // The int at each position is shown as that many "[]" pairs, e.g. an XString T paired
            // with 2 prints as T[][].
            for(int j = 0; j < getInt(i); j++) strbf.append("[]");
        }
        
        strbf.append(")");
        
        return strbf.toString();
    }
}
