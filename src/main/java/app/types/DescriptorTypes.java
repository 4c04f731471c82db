/*
 * Provides a type-system interface over interned XString type names and compact type descriptors,
 * plus static helpers that scan those descriptors. Subclasses supply the lookup and
 * tree-navigation queries as abstract methods. The final convenience methods combine those
 * queries: for example, dimensionsOf and mapTypeName first ask getDescriptorName for a descriptor
 * and then parse it with dimensions or argumentType. The static scanners all walk a descriptor
 * left to right, one type per step: a primitive letter or a '0'…';' object span, followed by any
 * run of '[' markers. They keep no state between calls.
 */
package app.types;

import app.tree.Item;
import naja.buffer.ObjectList;
import naja.table.XString;

/** 
 * Abstract type system over interned type names and compact descriptors.
 * In a descriptor an object type runs from '0' to ';', a primitive
 * type is one character, and each trailing '[' adds one array dimension.
 * */
public abstract class DescriptorTypes {
    
    /** interned names of the primitive and core library types */
    public static final XString NULL_TYPE       = XString.intern("null");
    public static final XString INT_TYPE        = XString.intern("int");
    public static final XString CHAR_TYPE       = XString.intern("char");
    public static final XString LONG_TYPE       = XString.intern("long");
    public static final XString FLOAT_TYPE      = XString.intern("float");
    public static final XString DOUBLE_TYPE     = XString.intern("double");
    public static final XString BOOLEAN_TYPE    = XString.intern("boolean");
    public static final XString BYTE_TYPE       = XString.intern("byte");
    public static final XString SHORT_TYPE      = XString.intern("short");
    
    public static final XString OBJECT_TYPE     = XString.intern(
	    "java.lang.Object");
    public static final XString CLASS_TYPE      = XString.intern(
	    "java.lang.Class");
    public static final XString STRING_TYPE     = XString.intern(
    	    "java.lang.String");
    public static final XString CLONEABLE_TYPE  = XString.intern(
    	    "java.lang.Cloneable");
    public static final XString SERIALIZABLE_TYPE = XString.intern(
    	    "java.io.Serializable");
    
    
    
    /** throws a type error */
    public final void failType() {
	// Declared void but always throws, so code after a call never runs; a caller that must return
	// a value still needs its own return or throw after the call.
	throw new RuntimeException("type error") ;
    }
    public final void failTypeWith( Object t) {
	// The message uses string concatenation, so a null argument produces "type error: null".
	throw new RuntimeException("type error: "+t) ;
    }

    public final boolean isArrayOrObject( Object ct) {
    	return isPrimitive( ct) ;
    }
    public abstract boolean isSentinel( Object ct );
    public abstract boolean isPrimitive( Object ct );
    
    public abstract Object declaringClassOf( Object ct) ;
    public abstract XString pathOf( Object ct) ;
    public abstract XString nameOf( Object ct) ;
    public abstract Object valueOf( Object ct) ;
    public abstract Object topLevelClassOfScope( Object ct );
    public abstract Object parentOf( Object ct );
    public abstract Object topLevelClassOf( Object ct );
    
    public abstract boolean hasEntry( Object ct) ;
    public final boolean isStringType( Object ct) {
	// Returns the result of hasEntry unchanged.
	return hasEntry( ct) ;
    }
    public abstract Object firstChildOf( Object ct) ;
    public abstract boolean isDescribed( Object ct) ;   
    public abstract boolean isRoot( Object ct );
    public abstract XString superName( Object ct) ;
    /** true if the type has the given name */
    public abstract boolean isSubtypeOf( Object ct, XString name) ;
    /**
     * True only when isSubtypeOf accepts the interned STRING_TYPE name for ct, so the answer
     * depends entirely on the subclass implementation.
     */
    public final boolean isStringValue( Object ct) {
	return isSubtypeOf( ct, STRING_TYPE);
    }
    public abstract boolean isConstructor( Object ct) ;
    public abstract XString outerName( Object ct) ;
    public abstract XString requireName( Object ct) ;
    public abstract XString[] superNames( Object ct )  ;
    public abstract XString[] interfaceNames( Object ct )  ;
    public abstract Object resolveMember( Object ct, XString member, Object x) ;
    public abstract void collectNamed( Object ct, XString name, ObjectList items ) ;
    public abstract boolean isMember( Object ct) ;
    public abstract boolean isNullable( Object ct) ;
    public abstract Object literalOf( Object ct) ;
    public abstract boolean isPlainType( Object ct) ;
    public abstract boolean isStatic( Object ct) ;
    public abstract boolean isClassType( Object ct) ;
    public abstract XString getNameStart( Object ct) ;
    public abstract XString otherNameOf( Object ct) ;
    public abstract Object root() ;
    public abstract boolean isPackageRef( Object ct) ;
    public abstract Object anyValue() ;   
    public abstract boolean isTerminal( Object ct );
    
    public abstract Object typeOfName( XString name) ;
    public abstract void collectOne( XString name, ObjectList items) ;
    public abstract void walkMembers( XString t_desc, ParamVisitor vis,
	     Object x1, Object x2, Object x3, Object x4) ;
    
    public abstract boolean isPublic( Object ct) ;
    public abstract boolean isPrivate( Object ct) ;
    public abstract boolean isProtected( Object ct) ;
    public abstract boolean isFieldRef( Object ct) ;
    
    public abstract boolean sameGroup( Object ct, Object that) ;
    public abstract Object findChild( Object v0, XString oper, Object r1)  ;  
    public abstract Object backwardMatch( Object v0, XString oper, Object r1)  ;
    public abstract Object nextMatch( Object v0, XString oper, Object r1) ;
    public abstract Object nextRef( Object v0, Object owner)  ;
    public abstract void bindPath( XString declaring, XString cursor, ObjectList ta_obj) ;
    public abstract void walkTypes( XString declaring, XString cursor, 
    					ParamVisitor vis,
    					Object x1, Object x2, Object x3, Object x4) ;
    public abstract boolean isResolvable( XString mode) ;
    public abstract Object fieldMember( Object v0, XString oper, Object r1)  ;
    public abstract Object findBound( Object v0, XString oper)  ;
    public abstract Object findInner( Object v0, XString oper, Object r1)  ; 
    public abstract Object nameMember( Object v0, XString oper)  ;
    
    
    
    public abstract boolean isLiteralNode( Object ct) ;
    public abstract int opcodeOf( Object ct) ;
    public abstract int subcodeOf( Object ct) ;
    public abstract Object nextOf( Object ct) ;
    public abstract Object childOf( Object ct) ;
    public abstract Object rightOf( Object ct) ;
    public abstract Object prevOf( Object ct) ;
    public abstract XString getLeftName( Object ct) ;
    public abstract XString memberNameOf( Object ct) ;
    public abstract Object argListOf( Object ct) ;
    public abstract XString stringOf( Object ct) ;
    public abstract int indexOf( Object ct) ;
    public abstract XString labelOf( Object ct) ;   
    public abstract int intValueOf( Object ct) ;
    public abstract XString getRightName( Object ct) ;
    public abstract int labelIndexOf( Object ct);
    public abstract XString memberOf( Object ct) ;
    public abstract int memberIndexOf( Object ct) ;
    
    /* ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ 
     * ~ ~ convenience methods here now ..
     * type sorts, tests, and so forth.
     * ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~ ~  */
    public final boolean isReferenceOrObject( Object ct) {
    	// A value qualifies if it is either a class-like XString or has an entry, so values that
    	// are not XString can still pass through hasEntry.
    	return isClassLike( ct) || isInstanceType( ct) ;
    }
    public final boolean isClassLike( Object ct) {
	// Only an XString whose getType() is positive qualifies; any other object gives false, and so
	// does null, because instanceof is false for null.
	return ct instanceof XString && ((XString)ct).getType( ) > 0 ;
    }
    public final boolean isInstanceType( Object ct) {
	// This is the same test as isStringType, since both forward to hasEntry.
	return hasEntry( ct) ;
    }
    public final boolean isWideOrInstance( Object ct, int darr) {
	// Any positive array depth wins before ct is examined, so darr 1 with INT_TYPE still yields
	// true; with darr 0 the answer is hasEntry(ct).
	return darr > 0 || isInstanceType( ct) ;
    }
    
    public final boolean isInterfaceType( Object ct) {
	// The isClassLike guard runs first, so the cast below is reached only for XString values and
	// anything else returns false; isIntegralType uses the same pattern.
	if (!isClassLike( ct))  return false ;
	XString s = (XString)ct ;
	return s.isNonBoolean( ) ;
    }
    public final boolean isIntegralType( Object ct) {
	if (!isClassLike( ct))  return false ;
	XString s = (XString)ct ;
	return s.isIntegral( ) ;
    }
    public final boolean isBooleanType( Object ct) {
	// Compares by reference, so only the very object stored in BOOLEAN_TYPE matches.
	return ct == BOOLEAN_TYPE ;
    }   

    public abstract XString textOf( Object ct) ;
    public abstract XString edgeAt( Object ct, int mode) ;
    public abstract XString labelOfNode( Object ct) ;
    /** array dimensions of the descriptor name, or -1 if there is none */
    public final int dimensionsOf( Object ct) {
        XString s = getDescriptorName( ct) ;
        // Returns -1 rather than 0 so that callers can tell "no descriptor name" apart from a name
        // with no array markers, which gives 0.
        if (s==null)  return -1 ;
        return dimensions( s) ;
    }
    public abstract XString getDescriptorName( Object ct) ;
    public abstract XString getSuperName( Object ct) ;
    public final int argumentCountOf( Object ct) {
        XString t = getSuperName( ct) ;
        // The getSuperName result goes straight to dimensions, so a null name yields 0 and a name
        // ending in "[[" yields 2.
        return dimensions( t) ;
    }
    /** resolves the first element type of the descriptor name */
    public final Object mapTypeName( Object ct, TypeRelation rel) {
        XString s = getDescriptorName( ct) ;
        if (s==null)  return null ;
        s = elementType( s) ;
        // Both the element name and the original ct go to rel.resolveValue; a null descriptor name
        // returns null before rel is consulted.
        return rel.resolveValue( s, ct) ;
    }
    public final Object mapReturnName( Object ct, TypeRelation rel) {
        XString s = getSuperName( ct) ;
        // Unlike mapTypeName there is no null check here: a null getSuperName result makes
        // elementType return null, and that null is still passed to rel.resolveValue.
        s = elementType( s) ;
        return rel.resolveValue( s, ct) ;
    }
    /** the first type named in the descriptor */
    public final XString elementType( XString t) { 
    	// Index 0 selects the leading type, and any '[' markers after it are not part of the
    	// returned name.
    	return argumentType( t, 0) ;    	
    }
    
    /** counts the trailing '[' markers; null means zero */
    public static int dimensions( XString ct) {
	if (ct == null)  return 0 ;
	// Scans backwards from the last character and stops at the first character that is not '[';
	// for example, "I[[" gives 2 and "0java.lang.String;" gives 0.
	int n = 0,  si = ct.length() - 1 ;
	while (ct.charAt( si --) == '[')
	    n ++ ;
	return n ;
    }
    /** number of types in the descriptor */
    public static int argumentCount( XString ct) {
    	if (ct == null)  return 0 ;
    	final int br =       '['  ,  brk =        '0'  ;
    	final int rbrk =   ';'  ;
    	// Reads the XString's chars array directly and takes that array's length as the end of the
    	// scan.
    	char[] buf = ct.chars ;
    	int n = 0, c, si ;
    	si = 0 ;
    	final int end = buf.length;
    	while (si < end) {
    	    // An object span is skipped by advancing until si sits on its ';'; the shared si++
    	    // below then steps past it, just as it steps past a one-letter primitive.
    	    if (buf[si] == brk) {
    		do {
    		si++ ;
    		c = buf[si] ;
    		}  while (c != rbrk) ;
    	    }  
    	    si++ ;
    	    // Trailing '[' markers belong to the type just counted and never add to n, so
    	    // "I0java.lang.String;[J" counts 3.
    	    while (si < end && buf[si] == br)
    		si ++ ;
    	    n++ ;
    	}
    	return n ;
    }
    
    

    /** the name of the i'th type in the descriptor, or null */
    public static final XString argumentType( XString ct, int i) {
	if (ct == null)  return null ;
	int dim = 0, offs ,  used = 0 ;
	final int br =       '['  ,  brk =        '0'  ;
	final int rbrk =   ';'  ;
	final int end;
	char c;
	int si ;
	end = ct.length() ;
	XString type = null;
	offs = si = 0 ;
	int n = 0 ;
	// Each pass parses one type: offs marks its first character, used is the position just past it
	// (past the ';' for an object), and si is the position after its '[' markers. Types before
	// index i are only skipped.
	while (n <= i) {	   
	    offs = si ;
	    c = ct.charAt( si);
	    if (c == brk) {
		while (ct.charAt( si++) != rbrk)
		    ;
	    }  else
		si ++ ;
	    used = si ;
	    while (si < end && ct.charAt( si) == br)
		si ++ ;
	    if (n != i) {
		n ++ ;
		continue ;
	    }
	    // A primitive letter is mapped to its name through Item.primitiveNameFromChar; when that
	    // gives null, the name is taken as the text between the opening '0' and the closing ';'.
	    type = Item.primitiveNameFromChar( c) ;   
	    if (type == null) {
		// Worked example: in "I0java.lang.String;[" with i 1, offs is 1 and used is 19, so the
		// arguments are 2 and 18, the positions just after '0' and of ';'.
		type = ct.substring( offs+ 1, used - 1) ;
	    }
	    dim = si - used ;
	    break ;
	}
	return type ;
    }
    /** the array dimensions of the k'th type in the descriptor */
    public static final int argumentSize( XString ct, int k) {
	if (ct == null)  return 0 ;
	int size = 0, offs ,  used = 0 ;
	final int br =       '['  ,  brk =        '0'  ;
	final int rbrk =   ';'  ;
	final int end;
	int si ;
	end = ct.length() ;
	offs = si = 0 ;
	// Mirrors argumentType's scan, but the result is the length of the '[' run after the k'th
	// type; "I0java.lang.String;[" gives 0 for k 0 and 1 for k 1.
	for (int i=0;    i<= k;    i++) {
	    offs = si ;
	    if (ct.charAt( si) == brk) {
		while (ct.charAt( si++) != rbrk)
		    ;
	    }  else
		si ++ ;
	    used = si ;
	    while (si < end && ct.charAt( si) == br)
		si ++ ;
	    if (i == k) {
		size = si - used ;
		break ;
	    }
	}
	return size ;
    }
    
    
    /** calls the visitor for each type in the descriptor */
    public static final void walkArguments( XString ct, 
    			DescriptorVisitor gt, 
        		Object ox) {
	// A null descriptor or a null visitor turns the walk into a no-op, with no callback at all.
	if (ct == null)  return ;
	if (gt == null)  return ;
	final int br =       '['  ,  brk =        '0'  ;
	final int rbrk =   ';'  ;
	final int sep =      (int)'.' ;
	int end, dim, rep, slash ,  j =0 ;
	end = ct.length() ;
	int used = 0, si =0 ; 
	char c;
	int d;
	slash =-1 ;
	while (si < end) {
	    int selm = si ;
	    c = ct.charAt( si) ;
	    if (c == brk) {
		// While an object span is skipped, slash records the position of each '.', so it ends on
		// the last one; it stays -1 for a name without dots.
		while ((d = ct.charAt( si++))!= rbrk) {
		   if (d == sep)   slash = si-1;
		}
	    }  else  { 	
		si ++ ;
	    }  
	    used = si ;
	    while (si < end && ct.charAt( si) == br)
		si ++ ;
	    // rep is the first character after '0' and used-1 is the ';' position, so the visitor gets
	    // the name's bounds within ct instead of a substring. For "0java.lang.String;" the call is
	    // visitObject(ox, ct, 1, 17, 10, 0).
	    rep = selm +1;
	    dim = si - used ;  
	    if (c != brk) {
		gt.visitPrimitive( ox, 
			    Item.primitiveNameFromChar( c), dim) ;
	    }  else  {
		gt.visitObject( ox,
			    ct, rep, used-1 , slash , dim) ;
	    }
	    j++ ;
	    // Reset here so that a dotless name following a dotted one reports -1.
	    slash = -1 ;
	}
    }
    
    
    /** callback for walkArguments */
    public static class DescriptorVisitor { 
        /**
         * Both callbacks do nothing by default, so a subclass overrides only the kinds it needs;
         * visitPrimitive receives the walker's ox as its first argument despite the parameter
         * name.
         */
        public  void visitPrimitive( Object ct, XString tk, int dim) {}
        public void visitObject( Object ct, XString tk, 
        		  int rep, int end, int slash, int dim) { }
    }   
    /** callback for visitWith and visitPair */
    public static class ParamVisitor { 
        /**
         * A no-op by default; subclasses override visit to receive callbacks, and walkMembers and
         * walkTypes each take one as a parameter.
         */
        public void visit( 
        		  Object ow,
        		  Object tk, Object ox, 
        		  Object y1, Object y2) { }
    }
    
    public abstract boolean hasNames( Object ct) ;
    
 
}
