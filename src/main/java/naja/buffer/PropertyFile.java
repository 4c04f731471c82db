package naja.buffer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import naja.io.FileSink;
import naja.io.FileUtil;

/**
 * Properties are kept as String keys and String values in the inherited hash map. One char buffer
 * is shared by load and store, so an instance must not load or store from two threads at once.
 */
public class PropertyFile extends ObjectHashMap
{
private static char[] hexDigits = {'0','1','2','3','4','5','6','7',
										'8','9','A','B','C','D','E','F'};

/** shared buffer */
private final GrowableCharBuffer buffer = new GrowableCharBuffer(2000);


/**
 * Store properties to the specified file.
 * @see #saveFileWithComments
 */
public final boolean saveFile(String filename) {
	return saveFileWithComments(filename, null);
}


/** 
 * Store properties to the specified file, possibly with comments.
 * @param filename properties file name
 * @param comments comment string to output into the properties file
 */
public final boolean saveFileWithComments(String filename, String comments) {

	// The file is created first when it is missing. Either a failed create or a failed open
	// returns false and nothing is written.
	if(!FileUtil.isFile(filename) && !FileUtil.createFile(filename)) return false;

	// Use single open-file sink
	FileSink sink = new FileSink();
	if(!sink.openTruncate(filename)) return false;
	// The whole text is built in memory and written with one writeBuffer call.
	boolean ret = store(sink, comments);

	// The sink is closed even when store reports a failure.
	sink.close();
	
	return ret;
}


/**
 * Load properties from the specified file.
 * 
 * @return True if the file is found and successfully read
 * or false if there is a read error or the file isn't found
 */
public final boolean loadFile(String filename) {

	// A missing file and a read error both give false. Pairs read before the error stay in the
	// map.
	FileInputStream is = null;
	boolean success = true;
	
	try {
		is = new FileInputStream(filename);
		// Each byte is taken as one Latin-1 char, so a multi-byte UTF-8 file reads as separate
		// chars.
		load(new DataInputStream(is));
	}
	catch(FileNotFoundException ex) {
		success = false;
	}
	catch(IOException ex) {
		success = false;
	}
	finally {
		if(is != null) {
			try {
				is.close();
			}
			catch(IOException ex) {
				// ignore
			}
		}
	}
	
	return success;
}

/**
 * Reads a property list (key and element pairs) from the input 
 * stream. The stream is assumed to be using the ISO 8859-1 character 
 * encoding; that is each byte in the stream is a Latin 1 character.
 * Characters not in Latin1, and certain special characters, are 
 * represented in keys and elements using Unicode escapes as defined 
 * in section 3.3 of
 * The Java Language Specification . 
 *
 * @param      in   the input stream.
 * @exception  IOException  if an error occurred when reading
 * from the input stream.
 * @throws NullPointerException if <code>in</code> is null. 
 */
public void load(DataInputStream in) throws IOException
{
	String key,element;
	final GrowableCharBuffer buf = this.buffer;

	// Every entry reuses the shared buffer, and it is cleared again before each key and each
	// value.
	buf.clear();
	int c = in.read();

	for(;;) {
		buf.clear();
		switch(c) {
		case -1:
			// End of stream ends the parse even when a key has no value yet.
			return;
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			c = in.read();
			continue;
		// A comment is recognised only where a key could start. A '#' inside a value is kept.
		case '#':
		case '!':
			// skip the comment line
			do {
				c = in.read();
			} while((c >= 0) && (c != '\n') && (c != '\r'));
			continue;
		default:
			// read key
			while((c >= 0) && (c != '=') && (c != ':') && (c != ' ') && (c != '\t') &&
				(c != '\n') && (c != '\r')) {
				buf.appendChar((char)c);
				c = in.read();
			}
			
			// skip whitespace and a single = or :
			while((c == ' ') || (c == '\t')) c = in.read();
			// Only one separator is eaten, so "a==b" gives the value "=b".
			if((c == '=') || (c == ':')) c = in.read();
			while((c == ' ') || (c == '\t')) c = in.read();
			
			// A line holding only a key still stores that key with an empty value.
			key = buf.toString();
			buf.clear();

			while((c >= 0) && (c != '\n') && (c != '\r')) {
				// next holds the char that follows the decoded one. An escape reads ahead, so next
				// carries that lookahead into the following round.
				int next = 0;
				if(c == '\\') {
					switch(c = in.read()){
						case 'n':
							c = '\n';
							next = in.read();
							break;
						case 'r':
							c = '\r';
							next = in.read();
							break;
						case 't':
							c = '\t';
							next = in.read();
							break;
						case 'u': {
							int digit;
							do { digit = in.read(); } while(digit == 'u');

							int value = 0;
							hex:
							for(int i = 0; i < 4; i++) {
								next = in.read();
								switch(digit) {
								case '0':
								case '1':
								case '2':
								case '3':
								case '4':
								case '5':
								case '6':
								case '7':
								case '8':
								case '9':
									value = (value << 4) + digit - '0';
									break;
								case 'A':
								case 'B':
								case 'C':
								case 'D':
								case 'E':
								case 'F':
									value = (value << 4) + 10 + digit - 'A';
									break;
								case 'a':
								case 'b':
								case 'c':
								case 'd':
								case 'e':
								case 'f':
									value = (value << 4) + 10 + digit - 'a';
									break;
								default:
									break hex;
								}
								digit = next;
							}
							c = value;
							break;
						}
						// A backslash before CR joins lines when LF or whitespace follows.
						// Otherwise the char after the CR is handled as a normal char.
						case '\r':
							c = in.read();
							if((c != '\n') && (c != ' ') && (c != '\t')) continue;
							// fall through
						case '\n':
							// line continuation: skip leading whitespace of the next line
							do {
								c = in.read();
							} while((c == ' ') || (c == '\t'));
							// The continue skips the append, so the line break itself never goes
							// into the value.
							continue;
						
						default:
							// Some other 2 char escape, eg "\\\\" or "\\/",
							// keeps the escaped char itself.
							next = in.read();
							break;
					}
				}
				else {
					next = in.read();
				}

				buf.appendChar((char)c);
				c = next;

			}

			element = buf.toString();
			// A key seen again replaces the earlier value, so the last one in the file wins.
			if(element == null) element = new String();
			
			put(key,element);
		}
	}
	
}


/**
 * Insertion sort by compareTo. It costs O(n²) over the key count but gives a stable order in the
 * output file. Equal strings go after the ones already there.
 */
private void insertSorted(ObjectList list, String s) 
{
	for(int i=0;i<list.size();i++) {
		String t = (String)list.get(i);
		
		if(t.compareTo(s) > 0) {
			list.insertAt(s, i);
			return;
		}
	}
	list.add(s);
}

/**
 * Write the hashtable as a property file,
 * either to a file, and optional comment string can be placed at the
 * beginning of the file.
 * @see naja.io.FileSink
 */
public boolean store(FileSink sink, String comments) {
	boolean ret = true;
	String key,element;

	final GrowableCharBuffer buf = this.buffer;
	buf.clear();

	// Comment text is written as given. A line break inside it would start a line that load treats
	// as a pair.
	if(comments != null) {
		buf.appendChar('#');
		buf.write(comments);
		buf.write("\r\n");
	}

	if(getCount() > 0) {
		// Store keys in alphabetical order
		ObjectList keylist = new ObjectList(getCount());

		for(SlotIterator keys = this.keys();keys.hasNext();) {
			insertSorted(keylist, (String)keys.next());
		}

		int count = keylist.size();

		for(int i=0;i<count;i++) {
			key = (String)keylist.get(i);
			buf.write(key);
			buf.appendChar('=');
		
			element = (String)get(key);
			
			// a leading space is escaped so that load keeps it
			boolean headspace = true;
			for(int j=0,len=element.length();j<len;j++) {
				final char c = element.charAt(j);
				
				switch(c) {
					case '\\':
						buf.appendChar('\\');
						buf.appendChar('\\');
						break;
					case '\n':
						buf.appendChar('\\');
						buf.appendChar('n');
						break;
					case '\r':
						buf.appendChar('\\');
						buf.appendChar('r');
						break;
					case '\t':
						buf.appendChar('\\');
						buf.appendChar('t');
						break;
					default:
						if( ((int)c < 0x20 || c >=0x7F) ||
							(headspace && c == ' ')) {
							buf.appendChar('\\');
							buf.appendChar('u');
							// The high nibble comes first. 0x1234 gives the digits "1234".
							buf.appendChar(hexDigit((c >> 12) & 0xF));
							buf.appendChar(hexDigit((c >>  8) & 0xF));
							buf.appendChar(hexDigit((c >>  4) & 0xF));
							buf.appendChar(hexDigit( c        & 0xF));
						}
						else {
							buf.appendChar(c);
						}
				}
				headspace = false;
			}
			buf.write("\r\n");
		}
	}

	// Failure is reported only through the writeBuffer result. The buffer is cleared either way.
	if(sink.writeBuffer(buf) == -1) ret = false;
	buf.clear();
	return ret;
}


public String getProperty(String key) {
	return (String)super.get(key);
}

/**
 * The index is simply appended to the key: ("item", 3) reads "item3". So ("a", 12) and ("a1", 2)
 * name the same key.
 */
public String getIndexedProperty(String key,int index) {
	String n = Integer.toString(index);
	return (String)super.get(key + n);
}

public String getPropertyOrDefault(String key,String def) {
	String v = getProperty(key);
	return (v == null) ? def : v;
}

public String getIndexedPropertyOrDefault(String key,int index,String def) {
	String v = getIndexedProperty(key,index);
	return (v == null) ? def : v;
}

public Object setProperty(String key,String value) {
	return put(key, value);
}

public Object setIndexedProperty(String key,int index,String value) {
	String n = Integer.toString(index);
	String fullKey = key + n;
	
	// A null value is stored as an empty string, because the map holds Strings only.
	if(value == null) value = "";

	return put(fullKey, value);
}


/**
 * Create an enumeration of all the property names.
 */
public SlotIterator propertyNames() {
	ObjectHashMap copy = new ObjectHashMap();
	copyPropertiesInto(copy);
	return copy.keys();
}

/**
 * List the key/value pairs to the specified buffer.
 */
public void listProperties(GrowableCharBuffer buf)
{
	buf.write("-- listing properties --");
	buf.write("\r\n");
	ObjectHashMap copy = new ObjectHashMap();
	copyPropertiesInto(copy);

	for(SlotIterator keys = copy.keys();keys.hasNext();) {
		String key = (String)keys.next();
		String value = (String)copy.get(key);

		if(value.length() > 40) {
			// Values longer than 40 chars are cut to 37 chars plus "...", which makes 40 in total.
			value = value.substring(0,37) + "...";
		}

		buf.write( key + "=" + value);
		buf.write("\r\n");
	}
}

private void copyPropertiesInto(ObjectHashMap copy)
{
	for(SlotIterator keys = this.keys();keys.hasNext();) {
		String key = (String)keys.next();
		copy.put(key, this.get(key));
	}
}


private static char hexDigit(int nibble)
	{
		// Only the low 4 bits are used, so any int yields a valid digit.
		return hexDigits[nibble & 0xF];
	
	}

}
