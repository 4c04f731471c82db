/*
 * Extends AccessItem with a descriptor string and decides whether the member is static or
 * instance-level from its owner and flags.
 */
package bytecode.parse;

public class MemberItem extends AccessItem {
        public String descriptor ;
	
	/**
	 * Builds "(" followed by the descriptor, name and decimal flags joined by ", "; descriptor
	 * "I", name "count" and flags 9 give "(I, count, 9".
	 */
	String describe() {
	    StringBuffer sb = new StringBuffer() ;
	    sb.append( "(") ;  
	    sb.append( descriptor) ;
	    sb.append( ", ") ;
	    sb.append( name) ;
	    sb.append( ", ") ;
	    sb.append( flags) ;
	    return sb.toString() ;
	}
        
        
	public final String getName() {
            return name ;
        }
	
	/** Used to disambiguate static and instance members. */
	public final boolean isStaticMember( ) {
	    boolean sameType = getOwner() != null ;
	    // isInstanceMember below is the mirror case.
	    return !isInterface()  && sameType && isStatic() ;
	}
	/**
	 * With no owner, or with the interface bit set, both this method and isStaticMember return
	 * false, so neither can be treated as the other's negation.
	 */
	public final boolean isInstanceMember( ) {
	    boolean sameType = getOwner() != null ;
            return !isInterface()  && sameType && !isStatic() ;
	}

	MemberItem() {
            super( ) ;
        }
	
	public MemberItem( String desc, String name, int flg) {
            super( name, flg) ;
            descriptor = desc ;
        }
}
