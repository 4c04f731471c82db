/*
 * Stores a member's name and its class-file access-flag word, and answers flag queries by masking
 * single bits of that word. Subclasses provide getName. The owner field is package-private and is
 * what getOwner and getClassName read.
 */
package bytecode.parse;

/** Base of named class members that carry access flags. */
public abstract class AccessItem {
	
	ClassInfo owner;

	public String name;
	public int flags;  	
	
	/**
	 * Each value is a single bit, so one flags word can carry any combination; for example, 0x0009
	 * means public and static.
	 */
	private static final int SYNTHETIC = 0x1000 ,
		PUBLIC = 0x0001 ,	
		PRIVATE = 0x0002 ,		
		PROTECTED = 0x0004 ,	
		STATIC = 0x0008 ,		
		FINAL = 0x0010 ,		
		SYNC = 0x0020 ,
		VOLATILE = 0x0040 ,		
		TRANS = 0x0080 ,	
		NATIVE = 0x0100 ,	
		INTERFACE = 0x0200 ,	
		ABSTRACT = 0x0400 ,	
		STRICT = 0x0800 ;	

        
	protected AccessItem() {}
    
	protected AccessItem( String nm, int flg) {
	    init( nm, flg, false) ;
	}
	protected AccessItem( String nm, int flg, boolean syn) {
	    init( nm, flg, syn) ;
	}
	
	protected final void init( String nm, int flg, boolean markSynthetic) {
		name = nm;
		flags = flg ;
		// The synthetic bit is ORed in after the given flags are stored, so the passed flags are
		// kept and isSynthetic becomes true.
		if (markSynthetic)  markSynthetic() ;
	}
	protected final void markSynthetic() {
            flags |= SYNTHETIC ;
        } 
	
        public abstract String getName();
        public final ClassInfo getOwner() {
            return owner ;
        }
        /** The outer class name of a member's descriptor,
         * or of the owner's internal name for a method or field;
         * null otherwise.    */
        public final String getClassName() {
            // The MemberItem test comes first, so any MemberItem subclass answers from its own
            // descriptor. The owner-based branches apply only to MethodInfo and FieldInfo objects
            // that are not MemberItems, and they return null when no owner is set.
            if (this instanceof MemberItem) 
                return ClassInfo.outerClassName( ((MemberItem)this).descriptor) ;
            else
            if (this instanceof  MethodInfo)
        	return getOwner( ) == null  ?  null
        	:    ClassInfo.outerClassName( getOwner( ).internalName) ;
            else
            if (this instanceof  FieldInfo)
        	return getOwner( ) == null  ?  null
       	: ClassInfo.outerClassName( getOwner( ).internalName) ;
            else
                return null;
        }
        
	
        public final boolean isSynthetic() {
            return (flags & SYNTHETIC) != 0;
        } 
	
        public final boolean isPublic() {
            return (flags & PUBLIC) != 0;
        }
        public final boolean isPrivate() {
            return (flags & PRIVATE) != 0;
        }
        public final boolean isProtected() {
            return (flags & PROTECTED) != 0;
        }
        public final boolean isStatic() {
            return (flags & STATIC) != 0;
        }
        public final boolean isFinal() {
            return (flags & FINAL) != 0;
        }
        public final boolean isSynchronized() {
            // Any MemberItem reports false whatever the 0x0020 bit holds; for other items the bit
            // alone decides.
            return ((!(this instanceof MemberItem)) && ((flags & SYNC) != 0)) ;
        }
        public final boolean isVolatile() {
            return (flags & VOLATILE) != 0;
        }
        public final boolean isTransient() {
            return (flags & TRANS) != 0;
        }
        public final boolean isNative() {
            return (flags & NATIVE) != 0;
        }
        public final boolean isInterface() {
            return (flags & INTERFACE) != 0;
        }
        public final boolean isAbstract() {
            return (flags & ABSTRACT) != 0;
        }
        public final boolean isStrict() {
            return (flags & STRICT) != 0;
        }
        
        
    }
