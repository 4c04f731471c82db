/*
 * Parses a class-file byte stream in one forward pass and reports what it reads to a
 * ClassEventVisitor instead of building a model. read wraps readBody, which reads the header,
 * calls readConstants for the pool, then reads the header counts, two member tables through
 * readMethod and readField, and finally the trailing attributes. For each constant and member, the
 * visitor's read method decides who consumes the bytes. When it returns true the reader skips
 * them, so the visitor must have read nothing; when it returns false the visitor must have read
 * exactly that entry. Any misstep leaves the stream misaligned for everything after it.
 */
package bytecode.parse;

import naja.io.BinaryReader;
import naja.io.StopSignal;

public final  class ClassReader
	{
	/**
	 * FLAG_SUPER and FLAG_SYNCHRONIZED share 0x0020; which meaning applies depends on whether the
	 * flags belong to a class or to a method.
	 */
	public static final short 
		FLAG_SYNTHETIC = 0x1000  , 
		FLAG_PUBLIC = 0x0001  , 
		FLAG_PRIVATE = 0x0002  , 
		FLAG_PROTECTED = 0x0004  , 
		FLAG_STATIC = 0x0008  , 
		FLAG_FINAL = 0x0010  , 
		FLAG_SYNCHRONIZED = 0x0020  , 
		FLAG_SUPER = 0x0020  , 
		FLAG_VOLATILE = 0x0040  , 
		FLAG_TRANSIENT = 0x0080  , 
		FLAG_NATIVE = 0x0100  , 
		FLAG_INTERFACE = 0x0200  , 
		FLAG_ABSTRACT = 0x0400  , 
		FLAG_STRICT = 0x0800 ;   
	
	/** constant pool tags */
	private static final int TAG_UTF8 = 1;
	private static final int TAG_UNUSED = 2 ;       
	private static final int TAG_INTEGER = 3 ;  
	private static final int TAG_FLOAT = 4 ;        
	private static final int TAG_LONG = 5 ;         
	private static final int TAG_DOUBLE = 6 ;       
	private static final int TAG_CLASS = 7 ;        
	private static final int TAG_STRING = 8 ;       
	private static final int TAG_FIELDREF = 9 ;        
	private static final int TAG_METHODREF = 10 ;      
	private static final int TAG_INTERFACE_METHODREF = 11 ;
	private static final int TAG_NAME_AND_TYPE = 12 ;  
	private static final int TAG_METHOD_HANDLE = 15 ;
	private static final int TAG_METHOD_TYPE = 16 ;
	private static final int TAG_INVOKE_DYNAMIC = 18 ;
    
    /** Read a class from a stream, calling visitor's methods
     * on read events.  
     * Returns false when the input or visitor is null or reading fails.
     * */
    public static boolean read( BinaryReader in,
                ClassEventVisitor visit) {
        // Null arguments are rejected before anything is read, so the stream position is unchanged
        // in that case.
        if (in==null)  return false ;
        if (visit==null)  return false ;
        try {
            readBody( in,   visit) ;
        }  catch (ReadException | StopSignal | ClassCastException | ParseException en ) {
            // Any of these failures aborts the parse. Visitor events already delivered are not
            // undone, so a visitor must tolerate a partial sequence when read returns false.
            return false ;
        }
        return true;
    }
    
    /** shared parse failure signal */
    public final static class ParseException extends Exception {
        private ParseException() {
            super() ;
        }
        /**
         * Because the constructor is private and INSTANCE is shared, every ParseException is the
         * same object, and its stack trace was captured at class initialization rather than where
         * it is thrown.
         */
        public final static ParseException INSTANCE = new ParseException() ;
    }
        
    static void readBody( BinaryReader in ,
                ClassEventVisitor visit
                ) throws ReadException, StopSignal, ClassCastException, ParseException {
       
       // Java evaluates arguments left to right, so the int is read first and then the two
       // unsigned shorts, in that order.
       visit.visitVersion(
                in.readInt(),
                in.readUnsignedShort(), 
        	in.readUnsignedShort()
        	); 	
        readConstants( in, visit) ;
        // Three unsigned shorts go one each to visitFieldCount, visitFieldStart and
        // visitMethodStart, in stream order.
        visit.visitFieldCount( in.readUnsignedShort()) ;
        visit.visitFieldStart( in.readUnsignedShort()) ;
        
        visit.visitMethodStart( in.readUnsignedShort()) ;
        final int na = in.readUnsignedShort() ;
        // na entries follow, and each is a single unsigned short handed to visitAttribute together
        // with its position i.
        visit.visitAttributeCount( na) ;
        int ti ;
        for (int i= 0;  i<na;  i++) {
            ti = in.readUnsignedShort() ;
            visit.visitAttribute( i, ti) ;
        }
        visit.visitAttributesEnd() ;
        // If the visitor wants no more, parsing stops here and read still returns true; the rest
        // of the stream is left unread.
        if (visit.needsMore()) 
           ; 
        else
            return ;
        // Members are read with readMethod first and then readField; both entry kinds share one
        // shape: flags, name, descriptor, attribute count, then attributes.
        final int nm = in.readUnsignedShort() ;
        visit.visitInterfaceStart( nm) ;
        for (int i=0;   i<nm;   i++)  {
            readMethod( i, in, visit) ;
        }
        visit.visitMethodEnd( ) ;
        final int nf = in.readUnsignedShort() ;
        visit.visitClassEnd(  nf) ;
        for (int i=0;   i<nf;   i++)  {
            readField( i, in, visit) ;
        }
        visit.visitAllEnd( ) ;
        final int ns = in.readUnsignedShort( ) ;
        visit.visitConstantEnd( ns) ;
        
        int cnst ;
        int len ;
        // The reader never skips trailing attributes itself, so readAttributeBody must consume
        // exactly len bytes or the next attribute header is read from the wrong place.
        for (int i = 0;   i<ns;   i++) {
            cnst = in.readUnsignedShort() ;
            len = in.readInt( ) ;
            visit.readAttributeBody( i, cnst, len, in) ;            
        }
        visit.visitEnd() ;
    }
    
    private static void readConstants( BinaryReader in,
            ClassEventVisitor visit) throws  ReadException, StopSignal {
        // The count includes the unused slot 0, so a value of 5 means entries 1 through 4 are
        // read.
        int counts =  (in.readUnsignedShort())  ;   
        visit.visitCount( counts) ;
        int tag ;
        // Slot 0 has no bytes in the stream, but visitTag still announces it so that the visitor's
        // slot numbering starts at 0.
        visit.visitTag( 0);
        int i = 1;
        while (i < counts) {
            // The tag is one byte. A tag with no case below, including TAG_UNUSED (2), ends the
            // parse through ReadException.
            tag = in.readByte() ;
            switch (tag) {
                case TAG_UTF8 :
                    // For UTF8, on a true return the reader reads the two-byte length itself and
                    // skips that many bytes; the fixed skips below match each tag's payload size,
                    // such as 4 for an integer and 8 for a long.
                    if (visit.readUtf8( i, in) )
                        in.skip( in.readUnsignedShort() ) ;
                    break ;
                case TAG_INTEGER :
                    if (visit.readInteger( i, in) )
                        in.skip( 4) ;
                    break ;
                case TAG_FLOAT :
                    if (visit.readFloat( i, in) )
                        in.skip( 4) ;
                    break ;
                case TAG_LONG:
                    if (visit.readLong( i, in) )
                        in.skip( 8) ;
                    break ;
                case TAG_DOUBLE :
                    if (visit.readDouble( i, in) )
                        in.skip( 8) ;
                    break ;
                case TAG_CLASS:
                    if (visit.readClassRef( i, in) )
                        in.skip( 2) ;
                    break ;
                case TAG_STRING :
                    if (visit.readStringRef( i, in) )
                        in.skip( 2) ;
                    break ;
                case TAG_FIELDREF :
                    if (visit.readFieldRef( i, in) )
                        in.skip( 4) ;
                    break ;
                case TAG_METHODREF :
                    if (visit.readMethodRef( i, in))
                        in.skip( 4) ;
                    break ;
                case TAG_INTERFACE_METHODREF :
                    if (visit.readInterfaceMethodRef( i, in) )
                        in.skip( 4) ;
                    break ;
                case TAG_NAME_AND_TYPE :
                    if (visit.readNameAndType( i, in) )
                        in.skip( 4) ;
                    break ;
                case TAG_METHOD_HANDLE :
                    if (visit.readMethodHandle( i, in) )
                        in.skip( 3) ;
                    break ;
                // Method-type and invoke-dynamic entries reach no visitor method; their 2 and 4
                // payload bytes are skipped unconditionally.
                case TAG_METHOD_TYPE :
                    in.skip( 2) ;
                    break ;
                case TAG_INVOKE_DYNAMIC :
                    in.skip( 4) ;
                    break ;
                default:
                    throw ReadException.INSTANCE ;
                }
            if (tag==TAG_LONG || tag==TAG_DOUBLE) 
                // long and double constants take two pool slots
                { i++; visit.visitTag( i); }
            // For example, with a long at index 3, visitTag(4) reports the occupied second slot
            // and the next tag read is for index 5.
            i++ ;
        }
	// Called only after every pool slot has been read, so from here on the visitor can rely on the
	// full constant table.
	visit.visitClassStart() ; 
    }
    
    
    private static void readMethod( int m_idx, 
            BinaryReader in,
            ClassEventVisitor visit
            ) throws StopSignal, ParseException {
        // body 
        int flags = in.readUnsignedShort() ;
        int name = in.readUnsignedShort() ;
        int desc = in.readUnsignedShort() ;
        // attributes
        int num_tr = in.readUnsignedShort() ;   
        // On false the visitor has consumed all num_tr attributes itself; on true, skipAttributes
        // reads past them.
        if (visit.readMethodBody( m_idx,  flags, name, desc, num_tr, in) )
            skipAttributes( num_tr,  in) ;
    }
    private static void readField( int f_idx, 
            BinaryReader in,
            ClassEventVisitor visit) throws StopSignal, ParseException {
        int flags = in.readUnsignedShort() ;
        int name = in.readUnsignedShort() ;
        int d = in.readUnsignedShort() ;
        int num_tr = in.readUnsignedShort() ;	
        if (visit.readFieldBody( f_idx, flags, name, d, num_tr, in) )
            skipAttributes( num_tr, in) ;
    }
    private static void skipAttributes( 
            int num_tr,
            BinaryReader in) throws StopSignal {       
        // Each attribute is a two-byte name index, then a four-byte length, then that many bytes;
        // only the length is used here.
        for (int i= 0;  i<num_tr;  i++) {
            // attribute name index
            in.readUnsignedShort() ;
            // skip attribute
            in.skip( in.readInt()) ;
        }
    }
    
    /** shared signal for an unknown constant tag */
    private static class ReadException extends Exception {
	/**
	 * Like ParseException, this is a single shared instance, and it is thrown only for an unknown
	 * constant tag.
	 */
	public static final ReadException INSTANCE = new ReadException() ;
    }
    
    }
