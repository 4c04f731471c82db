/*
 * Defines plain holder classes, one per constant-pool entry kind, and a ConstantPool that stores
 * them in an array indexed by pool position. Numeric constants hold their value directly.
 * Reference kinds hold only int indexes naming other entries in the same array, so resolving a
 * reference means looking up entries at that index. Text constants keep the raw bytes and decode
 * them on first use.
 */
package bytecode.parse;

import naja.io.BinaryReader;
import naja.io.WriteEndSignal;

public final class ConstantPool {
   
    public static class Constant  {  
    }
    public static class Utf8Constant extends Constant {  
    	private   String text ; 
        public final  byte[] bytes; 
        
        /**
         * Decoding happens once: the first call stores the result and later calls return the
         * cached string. A decode failure surfaces as WriteEndSignal and leaves text null, so the
         * next call tries again.
         */
        public final String getText() throws WriteEndSignal {    
    	    if (text==null) 
    		text = BinaryReader.decodeUTF( bytes) ;
            return text ;
        }
        public Utf8Constant( byte[] bb) {  			 
        	bytes = bb ;  
        	text = null ;
        }
    }
    /**
     * Same bytes-plus-lazy-text layout and the same BinaryReader.decodeUTF call as Utf8Constant;
     * only the class differs, so callers can tell the two kinds apart with instanceof.
     */
    public static class ModifiedUtf8Constant extends Constant {  
    	private   String text ; 
        public final  byte[] bytes; 
        
        public final String getText() throws WriteEndSignal {    
    	    if (text==null) 
    		text = BinaryReader.decodeUTF( bytes) ;
            return text ;
        }
        public ModifiedUtf8Constant( byte[] bb) {  			 
        	bytes = bb ;  
        	text = null ;
        }
    }

    public static class IntConstant extends Constant {
        public final int value ;
        public IntConstant( int i) {  
            value = i ;
        }
    }   
    public static class FloatConstant extends Constant {
        public final float value ;
        public FloatConstant( float i) {  
            value = i ;
        }
    }   
    public static class LongConstant extends Constant {
        public final long value ;
        public LongConstant( long i) {  
            value = i ;
        }
    }   
    public static class DoubleConstant extends Constant {
        public final double value ;
        public DoubleConstant( double i) {  
            value = i ;
        }
    }   
    /**
     * Holds only the pool index of the entry that carries the class name, not the name itself.
     */
    public static class ClassRef extends Constant {
        public final int nameIndex ;
        public ClassRef( int i) {  
            nameIndex = i ; 
        }
    }   
    public static class StringRef extends Constant {
        public final int textIndex ;
        public StringRef( int i) {  
            textIndex = i ; 
        }
    }   
    /**
     * Both fields are pool indexes, one for the name entry and one for the descriptor entry.
     */
    public static class NameAndTypeRef extends Constant {
        public final int nameIndex ;
        public final int descriptorIndex ;
        public NameAndTypeRef( int i, int t) {  
            nameIndex = i ;
            descriptorIndex = t ;
        }
    }   
    /**
     * classIndex and nameAndTypeIndex point to a class entry and a name-and-type entry in the same
     * array; MethodRef and InterfaceMethodRef below use the same pair.
     */
    public static class FieldRef extends Constant {
        public final int classIndex ;
        public final int nameAndTypeIndex ;
        public FieldRef(  int c, int n) {  
            classIndex = c ;
            nameAndTypeIndex = n ;
        }
    }   
    public static class MethodRef extends Constant {
        public final int classIndex ;
        public final int nameAndTypeIndex ;
        public MethodRef( int c, int n) {  
            classIndex = c ;
            nameAndTypeIndex = n ;
        }
    }   
    public static class InterfaceMethodRef extends Constant {
        public final int classIndex ;
        public final int nameAndTypeIndex ;
        public InterfaceMethodRef( int c, int n) {  
            classIndex = c ;
            nameAndTypeIndex = n ;
        }
    }   


    
    /** the entries by pool index; index 0 stays empty */
    public Constant[] entries ;
    
    /**
     * n must include slot 0, so a pool whose entries run from 1 to 4 needs n of 5.
     */
    ConstantPool( int n ) {
        super( ) ;
        entries = new Constant[ n] ;
        entries[0] = null ;
    } 
    
}
