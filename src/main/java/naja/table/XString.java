/*
 * Interns character sequences in a static chained hash table so that equal non-empty content maps
 * to one XString instance, which can then be compared by reference. Each intern path hashes its
 * input with the same per-character mix, masks the hash to a bucket, and walks that bucket with a
 * matching entryEquals. The input can be a String, a String range, a char[] slice, chars in a
 * ByteBuffer, two or three joined arrays, or an array with one char replaced. Only on a miss does
 * it copy the characters into a new XString and prepend it. Every instance also gets a sequential
 * id and is chained into a second table so findById can map ids back to strings. The static
 * initializer pre-interns keyword strings, some carrying an extra hash and type code.
 */
package naja.table;

import java.nio.ByteBuffer;

/**
 * A managed version of CharString that is interned within a XStrings Table when constructed.<br>
 * Every XString is unique, therefore (!). Two strings that have the same sequence of characters<br>
 * are not represented by two XString instances, but they always translate to the<br>
 * same and unique XString instance. (Only if they were constructed by the same hash-table of course)<br>
 * This gives several additional benefits<br>
 * <ul>
 * <li>Two strings can be compared by their address in memory (or reference in java)</li>
 * <li>a unique ordinal-number (the id) is attributed to every string</li>
 * </ul>
 *
 * The table has a fixed number of buckets; when it holds many more strings than that,
 * lookups get slower.
 */
public class XString extends CharString implements CharSequence {
  /**
   * Intern bucket count, a power of two, so a bucket index can be taken with a bit mask instead of
   * a modulo.
   */
  public static final int TABLE_SIZE = 0x40000;
  /**
   * Every intern path computes its bucket as hash & TABLE_MASK, which keeps the low 18 bits of the
   * hash. The index stays inside table only while this equals TABLE_SIZE - 1.
   */
  public static       int TABLE_MASK = 0x3FFFF;

  /**
   * Bucket heads; each bucket is a singly linked list through bucketNext, newest entry first.
   */
  public static XString[] table    = new XString[TABLE_SIZE];
  /**
   * Starts at 1 and is incremented by insertEntry once for each new entry.
   */
  public static int       internCount  = 1;
  private static final int LOCAL_TABLE_SIZE = 0x20000;
  /**
   * Id index used by findById: an instance sits in bucket id % LOCAL_TABLE_SIZE, chained through
   * localChain, so this table is keyed by id rather than by content.
   */
  private static final XString[] localTable   = new XString[LOCAL_TABLE_SIZE];
  /**
   * Must be initialized before the static block creates the first instance, which gets id 1, so 0
   * and negative ids never name a string.
   */
  private static       int    nextId = 1;

  /**
   * Field initializers run after super() and before the constructor body, so id is already set
   * when the constructor files the instance under id % localTable.length.
   */
  public final int id = nextId++;
  /**
   * Next entry in the same intern bucket; in this class only insertEntry writes it.
   */
  public XString bucketNext;
  /**
   * Next instance in the same localTable bucket; it can be final because instances are only ever
   * prepended at construction.
   */
  public final XString localChain;

  /**
   * Defaults for plain strings: not hashed, getHash gives -777, type 0 and every type test false.
   * HashedXString and TypedXString override these.
   */
  public boolean isHashed() { return false; }
  public int getHash()      { return -777; }
  public int getType()      { return  0; }
  public boolean isIntegral()    { return false; }
  public boolean isFloating()    { return false; }
  public boolean isNonBoolean()  { return false; }

  /**
   * Interns each name from StringTable.NAMES as a plain XString; the static block calls this
   * before the keyword entries.
   */
  private static void internKeywords() {
    String[] keywords = StringTable.NAMES;
    for(int smp = 0; smp < keywords.length; smp++) {
      intern(keywords[smp]);
    }
  }

  /**
   * Walks the chain at index until an entry with the same characters turns up, returning null if
   * none does. The other findEntry overloads work the same way with the entryEquals that fits
   * their input form.
   */
  private static XString findEntry(String sequence, int index) {
    XString entry = table[index];

    while((entry != null) && !entryEquals(entry, sequence)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  private static XString findEntry(char[] characterArray, int begin, int length, int index) {
    XString entry = table[index];

    while((entry != null) && !entryEquals(entry, characterArray, begin, length)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  /**
   * begin is a byte offset into buf and length a count of two-byte chars.
   */
  private static XString findEntry(ByteBuffer buf, int begin, int length, int index) {
    XString entry = table[index];

    while((entry != null) && !entryEquals(entry, buf, begin, length)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  /**
   * Looks up characterArray as if every c1 in it were c2, without building the replaced copy.
   */
  private static XString findEntry(char[] characterArray, char c1, char c2, int index) {
    return findEntry(characterArray, c1, c2, 0, characterArray.length, index);
  }

  private static XString findEntry(char[] characterArray, char c1, char c2, int begin, int length, int index) {
    XString entry = table[index];

    while((entry != null) && !entryEquals(entry, characterArray, c1, c2, begin, length)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  /**
   * Looks up firstSequence followed by secondSequence without joining them; index must come from
   * hashCharArrays over the same two arrays.
   */
  private static XString findEntry(char[] firstSequence, char[] secondSequence, int index) {
    XString entry = table[index];
    int m = firstSequence.length;
    int n = secondSequence.length;

    while((entry != null) && !entryEquals(entry, firstSequence, secondSequence, m, n)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  private static XString findEntry(char[] firstSequence, char[] secondSequence, char[] thirdSequence, int index) {
    XString entry = table[index];
    int m = firstSequence.length,
    n = secondSequence.length,
    o = thirdSequence.length;

    while((entry != null) && !entryEquals(entry, firstSequence, secondSequence, thirdSequence, m, n, o)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  private static XString findEntry(String sequence, int begin, int length, int index) {
    XString entry = table[index];

    while((entry != null) && !entryEquals(entry, sequence, begin, length)) {
      entry = entry.bucketNext;
    }
    return entry;
  }

  /**
   * Rejects on length first, then compares from the last character back to the first. The do-while
   * tests smp-- == 0 before each comparison, so for length 3 it compares indexes 2, 1, 0 and
   * returns true on the fourth pass; length 0 returns true at once.
   */
  private static boolean entryEquals(XString xString, String sequence) {
    int smp = sequence.length();
    if (xString.chars.length != smp)
      return false;
    char[] xChars = xString.chars;
    do {
      if (smp-- == 0) {
        return true;
      }
    } while (xChars[smp] == sequence.charAt(smp));

    return false;
  }

  /**
   * Character k of the candidate is read as the two bytes at begin + 2k, in the buffer's byte
   * order.
   */
  private static boolean entryEquals(XString xString, ByteBuffer buf, int begin, int len) {
    int smp = len;
    if (xString.chars.length != smp)
      return false;
    char[] xChars = xString.chars;
    do {
      if (smp-- == 0)
        return true;
    } while (xChars[smp] == buf.getChar(begin + smp * 2));

    return false;
  }

  /**
   * private mask, therefore we can expect the sequenceReference to be correct
   */
  private static boolean entryEquals(XString xString, char[] sequenceReference, int begin, int length) {
    int smp = length;
    if (xString.chars.length != smp)
      return false;
    char[] xChars = xString.chars;
    do {
      if (smp-- == 0) {
        return true;
      }
    } while (xChars[smp] == sequenceReference[begin + smp]);

    return false;
  }

  /**
   * Compares as if every c1 in the slice were c2: with c1 '.' and c2 '/', an entry "a/b" matches
   * the slice "a.b".
   */
  private static boolean entryEquals(XString xString, char[] sequenceReference, char c1, char c2, int begin, int length) {
    int smp = length;
    if(xString.chars.length != smp) {
      return false;
    }

    char[] xChars = xString.chars;
    char currentChar;

    do {
      if(smp-- == 0) {
        return true;
      }
      currentChar = sequenceReference[begin + smp];
      if(currentChar == c1) {
        currentChar = c2;
      }
    } while(xChars[smp] == currentChar);

    return false;
  }

  /**
   * Treats the two arrays as one string of length m + n. It compares the second part backward at
   * offset m in xChars, then the first part backward from index m - 1.
   */
  private static boolean entryEquals(XString xString, char[] firstSequence, char[] secondSequence, int m, int n) {
    if(xString.chars.length != (m+n))
      return false;
    char[] xChars = xString.chars;
    int smp = n;
    do {
      if(smp-- == 0) {
        smp = m;
        do {
          if (smp-- == 0)
            return true;
        } while (xChars[smp] == firstSequence[smp]);

        return false;
      }
    } while (xChars[smp+m] == secondSequence[smp]);

    return false;
  }

  /**
   * Same scheme for three parts, checked last to first at offsets length1 + length2, length1 and
   * 0.
   */
  private static boolean entryEquals(XString xstring, char[] sequence1, char[] sequence2, char[] sequence3, int length1, int length2, int length3) {
    if (xstring.chars.length != (length1+length2+length3))
      return false;
    char[] xChars = xstring.chars;
    int smp = length3;
    do {
      if(smp-- == 0) {
        smp = length2;
        do {
          if(smp-- == 0) {
            smp = length1;
            do {
              if (smp-- == 0)
                return true;
            } while (xChars[smp] == sequence1[smp]);
            return false;
          }
        } while (xChars[smp+length1] == sequence2[smp]);
        return false;
      }
    } while (xChars[smp+length1+length2] == sequence3[smp]);
    return false;
  }

  private static boolean entryEquals(XString xString, String str, int begin, int length) {
    int smp = length;
    if(xString.chars.length != smp) {
      return false;
    }

    char[] xChars = xString.chars;

    do {
      if(smp-- == 0) {
        return true;
      }
    } while(xChars[smp] == str.charAt(begin + smp));

    return false;
  }

  /**
   * Prepends to the bucket, so lookups reach this entry before older ones. The caller must already
   * have missed with findEntry, or the table would hold two entries with equal content.
   */
  private static void insertEntry(XString xstring, int index) {
    XString nextEntry = table[index];
    table[index] = xstring;
    xstring.bucketNext = nextEntry;
    ++internCount;
  }

  /**
   * Mixes each char into the running value by adding it, then hash = x + (x << 10) and hash ^=
   * hash >> 6. It finishes with += << 3, ^= >> 11 and += << 15. For "a" the running value is 98928
   * before the finishing steps, and null or "" give 0. The other hash methods apply exactly these
   * steps char by char, so equal content hashes alike whatever form it arrives in, which the
   * single table depends on.
   */
  public static int hashString(String sequence) {
    int smp = 0;
    int length = (sequence == null) ? 0 : sequence.length();
    int hashCode = 0;
    int nextChar = 0;

    do {
      if(smp >= length) {
        hashCode += hashCode << 3;
        hashCode ^= hashCode >> 0xB;
        hashCode += hashCode << 0xF;
        return hashCode;
      }
      nextChar = sequence.charAt(smp);
      ++smp;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    } while(true);
  }

  /**
   * Hashes the two Strings as if joined; a null part counts as empty.
   */
  public static int hashStrings(String firstSequence, String secondSequence) {
    int smp = 0;
    int hashCode = 0;
    int nextChar = 0;

    int length = (firstSequence == null) ? 0 : firstSequence.length();
    while(smp < length) {
      nextChar = firstSequence.charAt(smp);
      ++smp;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    smp = 0;
    length = (secondSequence == null) ? 0 : secondSequence.length();
    while(smp < length) {
      nextChar = secondSequence.charAt(smp);
      ++smp;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xB;
    hashCode += hashCode << 0xF;
    return hashCode;
  }

  public static int hashChars(char[] characterSequence) {
    return hashChars(characterSequence, 0, characterSequence.length);
  }

  /**
   * Hashes characterSequence[begin, begin + length); begin is reused as the exclusive end.
   */
  public static int hashChars(char[] characterSequence, int begin, int length) {
    int smp = begin;
    int hashCode = 0;
    int nextChar = 0;
    begin = begin+length;
    while(smp < begin) {
      nextChar = characterSequence[smp];
      ++smp;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xb;
    hashCode += hashCode << 0xf;
    return hashCode;
  }

  /**
   * Walks length two-byte chars from byte offset begin, so the end is begin + 2 * length. The
   * result equals hashChars over the same decoded chars.
   */
  public static int hashBuffer(ByteBuffer backing, int begin, int length) {
    int smp = begin;
    int hashCode = 0;
    int nextChar = 0;
    begin = begin+length*2;
    while(smp < begin) {
      nextChar = backing.getChar(smp);
      smp+=2;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xb;
    hashCode += hashCode << 0xf;
    return hashCode;
  }

  public static int hashCharsReplacing(char[] characterSequence, char c1, char c2) {
    return hashCharsReplacing(characterSequence, c1, c2, 0, characterSequence.length);
  }

  /**
   * Gives the same value as hashChars over the array with every c1 turned into c2, without
   * allocating that array.
   */
  public static int hashCharsReplacing(char[] characterSequence, char c1, char c2, int begin, int length) {
    int smp = begin;
    int hashCode = 0;
    int nextChar = 0;
    begin = begin+length;
    while(smp < begin) {
      nextChar = characterSequence[smp];
      if(nextChar == c1) {
        nextChar = c2;
      }
      ++smp;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xb;
    hashCode += hashCode << 0xf;
    return hashCode;
  }

  /**
   * Equals hashChars over the two arrays joined end to end, so concat can find an entry with the
   * combined content however it was first interned.
   */
  public static int hashCharArrays(char[] firstSequence, char[] secondSequence) {
    int hashCode = 0;
    int nextChar;
    for(char charValue : firstSequence) {
      nextChar = charValue;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    for(char charValue : secondSequence) {
      nextChar = charValue;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xb;
    hashCode += hashCode << 0xf;
    return hashCode;
  }

  public static int hashCharArrays(char[] sequence1, char[] sequence2, char[] sequence3) {
    int hashCode = 0;
    int nextChar;
    for(char charValue : sequence1) {
      nextChar = charValue;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    for(char charValue : sequence2) {
      nextChar = charValue;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    for(char charValue : sequence3) {
      nextChar = charValue;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xB;
    hashCode += hashCode << 0xF;
    return hashCode;
  }

  /**
   * Hashes chars begin to begin + length - 1 of sequence; charAt throws if that range leaves the
   * string.
   */
  public static int hashSubstring(String sequence, int begin, int length) {
    int smp = begin;
    int hashCode = 0;
    int nextChar = 0;
    begin = begin+length;
    while(smp < begin) {
      nextChar = sequence.charAt(smp);
      ++smp;
      nextChar += hashCode;
      hashCode = nextChar + (nextChar << 10);
      hashCode ^= hashCode >> 6;
    }
    hashCode += hashCode << 3;
    hashCode ^= hashCode >> 0xb;
    hashCode += hashCode << 0xf;
    return hashCode;
  }

  /**
   * Returns the one XString with sequence's content, creating and inserting it on a miss. null and
   * "" give null, so this path never creates an empty XString.
   */
  public static XString intern(String sequence) {
    if(sequence == null)
      return null;

    int length = sequence.length();
    if (length == 0)
      return null;

    int index = hashString(sequence) & TABLE_MASK;

    XString xString = findEntry(sequence, index);
    if(xString == null) {
      char[] characters = new char[length];
      sequence.getChars(0, length, characters, 0);
      xString = new XString(characters);
      insertEntry(xString, index);
    }
    return xString;
  }

  /**
   * Like intern, but a new entry is a HashedXString carrying hash; the bucket still comes from
   * hashString, not from hash. If the content already exists as a plain XString, it throws instead
   * of returning it.
   */
  private static XString internWithHash(String sequence, int hash) {
    if(sequence == null)
      return null;

    int length = sequence.length();
    if (length == 0)
      return null;

    int index = hashString(sequence) & TABLE_MASK;

    XString xString = findEntry(sequence, index);
    if(xString == null) {
      char[] characters = new char[length];
      sequence.getChars(0, length, characters, 0);
      xString = new HashedXString(characters,hash);
      insertEntry(xString, index);
    } else if (!xString.isHashed())
      throw new RuntimeException("ABUSE ABUSE ABUSE!");
    return xString;
  }

  /**
   * On a miss it creates a TypedXString with hash and type. An existing hashed entry passes the
   * isHashed check and is returned as it was created, while a plain entry makes it throw.
   */
  private static XString internTyped(String sequence, int hash, int type) {
    if (sequence == null)
      return null;

    int length = sequence.length();
    if (length == 0)
      return null;

    int index = hashString(sequence) & TABLE_MASK;

    XString xString = findEntry(sequence, index);
    if (xString == null) {
      char[] characters = new char[length];
      sequence.getChars(0, length, characters, 0);
      xString = new TypedXString(characters, hash, type);
      insertEntry(xString, index);
    } else if (!xString.isHashed())
      throw new RuntimeException("ABUSE ABUSE ABUSE!");
    return xString;
  }


  /**
   * Interns the length chars at begin without building a substring. null or length 0 gives null,
   * and a range outside the string makes charAt throw.
   */
  public static XString internRange(String sequence, int begin, int length) {
    if(sequence == null || length == 0)
      return null;

    int index = hashSubstring(sequence, begin, length) & TABLE_MASK;

    XString xString = findEntry(sequence, begin, length, index);
    if(xString == null) {
      char[] characters = new char[length];
      sequence.getChars(begin, begin + length, characters, 0);
      xString = new XString(characters);
      insertEntry(xString, index);
    }
    return xString;
  }

  /**
   * Interns the whole content of any CharString, reading its chars field directly.
   */
  public static XString internFrom(CharString string) {
    return internChars(string.chars, 0, string.chars.length);
  }

  public static XString internFromRange(CharString string, int begin, int length) {
    return internChars(string.chars, begin, length);
  }

  /**
   * Returns null for a null array or a slice that leaves it; otherwise it copies the slice on a
   * miss. length 0 passes the checks, hashes to 0, uses bucket 0 and yields one shared empty
   * XString.
   */
  public static XString internChars(char[] characterSequence, int begin, int length) {
    if(characterSequence == null)
      return null;
    if (begin < 0)
      return null;
    if (length < 0)
      return null;
    if (begin + length > characterSequence.length)
      return null;

    int index = hashChars(characterSequence, begin, length) & TABLE_MASK;

    XString xString = findEntry(characterSequence, begin, length, index);
    if(xString == null) {
      char[] characters = new char[length];
      System.arraycopy(characterSequence, begin, characters, 0, length);
      xString = new XString(characters);
      insertEntry(xString, index);
    }
    return xString;
  }

  /**
   * Reads length chars from byte offset begin with absolute getChar, so the buffer's position is
   * left as it was. No argument checks are made, and getChar throws if a read passes the limit.
   */
  public static XString internBuffer(ByteBuffer backing, int begin, int length) {

    int index = hashBuffer(backing, begin, length) & TABLE_MASK;

    XString xString = findEntry(backing, begin, length, index);
    if(xString == null) {
      char[] characters = new char[length];

      int max = begin+length;

      for (int i=0; i < length; i++)
        characters[i] = backing.getChar(begin + i * 2);

      xString = new XString(characters);
      insertEntry(xString, index);
    }
    return xString;
  }

  /**
   * The caller's hash must equal hashChars over the same slice. Otherwise the entry goes into a
   * bucket other paths never search for this content, and a second instance with equal content can
   * appear.
   */
  public static XString internCharsWithHash(char[] characterSequence, int begin, int length, int hash) {
    int index = hash & TABLE_MASK;

    XString xString = findEntry(characterSequence, begin, length, index);
    if(xString == null) {
      char[] characters = new char[length];
      System.arraycopy(characterSequence, begin, characters, 0, length);
      xString = new XString(characters);
      insertEntry(xString, index);
    }
    return xString;
  }

  /**
   * Goes through internChars, so each char value maps to one shared single-char instance.
   */
  public static XString internChar(char c) {
    return internChars(new char[]{c}, 0, 1);
  }

  /**
   * Returns the interned this + secondString; a null or empty argument returns this, and an empty
   * this returns the argument. Otherwise the joined content is hashed and matched in place, and an
   * array is built only on a miss, so "ab".concat("c") is the same instance as intern("abc").
   */
  public final XString concat(XString secondString) {
    XString firstString = this;
    if((secondString == null) || (secondString.length() == 0))
      return firstString;
    if(firstString.length() == 0)
      return secondString;

    char[] firstSequence  = firstString.chars;
    char[] secondSequence = secondString.chars;

    int index = hashCharArrays(firstSequence, secondSequence) & TABLE_MASK;

    XString result = findEntry(firstSequence, secondSequence, index);

    if(result == null) {
      char[] characterSequence = new char[firstSequence.length + secondSequence.length];
      System.arraycopy(firstSequence, 0, characterSequence, 0, firstSequence.length);
      System.arraycopy(secondSequence, 0, characterSequence, firstSequence.length, secondSequence.length);

      result = new XString(characterSequence);
      insertEntry(result, index);
    }
    return result;
  }

  /**
   * Interns this + firstSequence + secondSequence. When one argument is blank it reduces to the
   * two-part concat, and when both are it returns this.
   */
  public final XString concat(XString firstSequence, XString secondSequence) {
    boolean firstBlank  = ((firstSequence  == null) || (firstSequence.length()  == 0));
    boolean secondBlank = ((secondSequence == null) || (secondSequence.length() == 0));

    if(firstBlank && secondBlank)
      return this;
    if(firstBlank)
      return this.concat(secondSequence);
    if(secondBlank)
      return this.concat(firstSequence);

    char[] firstCharSequence  = this.chars;
    char[] secondCharSequence = firstSequence.chars;
    char[] thirdCharSequence  = secondSequence.chars;

    int index = hashCharArrays(firstCharSequence, secondCharSequence, thirdCharSequence) & TABLE_MASK;

    XString result = findEntry(firstCharSequence, secondCharSequence, thirdCharSequence, index);

    if(result == null) {
      char[] characterSequence = new char[firstCharSequence.length + secondCharSequence.length + thirdCharSequence.length];
      System.arraycopy(firstCharSequence , 0, characterSequence, 0, firstCharSequence.length);
      System.arraycopy(secondCharSequence, 0, characterSequence, firstCharSequence.length, secondCharSequence.length);
      System.arraycopy(thirdCharSequence, 0, characterSequence, firstCharSequence.length + secondCharSequence.length, thirdCharSequence.length);

      result = new XString(characterSequence);
      insertEntry(result, index);
    }
    return result;
  }

  /**
   * Returns the interned copy of this with every lastChar changed to newChar; empty content
   * returns this. Hash and lookup apply the replacement on the fly, so nothing is allocated when
   * the result already exists. If lastChar never occurs, the lookup matches the existing entry
   * with this content.
   */
  public final XString replace2(char lastChar, char newChar) {
    if((chars == null) || (chars.length == 0)) {
      return this;
    }

    int index = hashCharsReplacing(this.chars, lastChar, newChar) & TABLE_MASK;

    XString result = findEntry(this.chars, lastChar, newChar, index);

    if(result == null) {
      char[] characters = new char[chars.length];
      System.arraycopy(chars, 0, characters, 0, characters.length);

      for(int i = 0; i < characters.length; ++i)
        if(characters[i] == lastChar) {
          characters[i] = newChar;
        }

      result = new XString(characters);
      insertEntry(result, index);
    }

    return result;
  }

  /**
   * Takes end-exclusive indexes like String.substring but returns null on a bad range instead of
   * throwing. The full range returns this, and begin == end returns the empty XString from
   * internChars.
   */
  public final XString substring(int begin, int end) {
    if(begin < 0) {
      return null;
    }
    if(end > chars.length) {
      return null;
    }
    if(begin > end) {
      return null;
    }
    if(begin == 0 && end == chars.length) {
      return this;
    }
    return internChars(this.chars, begin, end - begin);
  }

  /**
   * adds the {@link java.lang.CharSequence char sequence API} to the
   * xstring.
   */
  @Override
  public CharSequence subSequence(int begin, int end) {
    // Returns a new String that is not interned; bad indexes throw from the String constructor.
    return new String(chars, begin, end-begin);
  }

  public static void main(String[] args) {
    benchmark();
  }

  /**
   * Times three phases and prints each in milliseconds: interning up to span1 distinct 21-char
   * strings stepped by nextChars, then iterations lookups of the last one via internChars, then
   * the same via intern. Memory use is estimated from the change in totalMemory after paired gc
   * calls.
   */
  public static void benchmark() {
    int smp1;
    int smp2;
    long start1;
    long start2;
    long start3;
    long start4;

    int span1 = 1000000;
    int cLength = 21;
    char[] characters = new char[cLength];
    fillWithA(characters);

    int iterations = 1000000;

    Runtime runtime = Runtime.getRuntime();
    runtime.gc();
    runtime.gc();
    long mem1 = runtime.totalMemory();

    start1 = System.currentTimeMillis();

    smp1 = 0;
    XString xstring;
    do {
      xstring = internChars(characters, 0, cLength);
      smp1++;
    } while ((smp1 != span1) && nextChars(characters));

    start2 = System.currentTimeMillis() - start1;

    runtime.gc();
    runtime.gc();
    long mem2 = runtime.totalMemory();

    long mem3 = mem2-mem1;
    System.out.println("generating "+smp1+" differnt xstrings took: "+start2);
    System.out.println("and seems to consume memory: "+(mem3/(1024*1024))+"Mb");

    start1 = System.currentTimeMillis();
    String string = new String(characters, 0, cLength);
    smp2 = 0;
    do {

      internChars(characters, 0, cLength);
      smp2++;
    } while (smp2 != iterations);

    start3 = System.currentTimeMillis() - start1;

    System.out.println("accessing one xs ("+xstring+") "+iterations+" times via char[] took: "+start3);

    start1 = System.currentTimeMillis();
    smp2 = 0;
    do {

      intern(string);
      smp2++;
    } while (smp2 != iterations);

    start4 = System.currentTimeMillis() - start1;

    System.out.println("accessing one xs ("+xstring+") "+iterations+" times via string took: "+start4);
  }

  private static void fillWithA(char[] characters) {
    for (int smp1 = 0; smp1 < characters.length; smp1++) {
      characters[smp1] = 'a';
    }
  }

  /**
   * Advances chars like an odometer over 'a' to 'z': trailing 'z's become 'a' and the char before
   * them is incremented, so "az" becomes "ba". Once every char was 'z' it returns false, leaving
   * all 'a'.
   */
  private static boolean nextChars(char[] chars) {
    char c;
    int smp = chars.length-1;
    c = chars[smp];
    while ((smp >= 0) && (chars[smp] == 'z')) {
      chars[smp] = 'a';
      smp--;
    }
    if (smp < 0)
      return false;

    chars[smp]++;
    return true;
  }

  /**
   * Walks bucket id % LOCAL_TABLE_SIZE of localTable. Ids 131072 apart share a bucket, which is
   * why each entry's id is checked. Returns null for ids below 1 or ids not found.
   */
  public static final XString findById(int id) {
    if(id <= 0)
      return null;

    int index = id % localTable.length;
    XString xString = localTable[index];
    while (xString != null) {
      if (xString.id == id) {
        return xString;
      } else {
        xString = xString.localChain;
      }
    }
    return null;
  }

  static {
    // Runs after the static fields above are set, so table, localTable and nextId already exist. A
    // keyword already interned by internKeywords as a plain entry makes internWithHash or
    // internTyped throw here.
    internKeywords();
    internWithHash("abstract", 69);
    internTyped("boolean", 82, 1);
    internWithHash("break", 51);
    internTyped("byte", 75, 2);
    internWithHash("case", 39);
    internWithHash("catch", 47);
    internTyped("char", 79, 6);
    internWithHash("class", 5);
    internWithHash("const", 13);
    internWithHash("continue", 52);
    internWithHash("default", 41);
    internWithHash("do", 42);
    internTyped("double", 81, 8);
    internWithHash("else", 49);
    internWithHash("extends", 34);
    internWithHash("final", 70);
    internWithHash("finally", 46);
    internTyped("float", 80, 7);
    internWithHash("for", 50);
    internWithHash("goto", 14);
    internWithHash("if", 48);
    internWithHash("implements", 35);
    internWithHash("import", 31);
    internWithHash("instanceof", 120);
    internTyped("int", 77, 4);
    internWithHash("interface", 6);
    internTyped("long", 78, 5);
    internWithHash("native", 71);
    internWithHash("new", 55);
    internWithHash("package", 29);
    internWithHash("private", 68);
    internWithHash("protected", 67);
    internWithHash("public", 66);
    internWithHash("return", 53);
    internTyped("short", 76, 3);
    internWithHash("static", 1);
    internWithHash("strictfp", 72);
    internWithHash("super", 58);
    internWithHash("switch", 44);
    internWithHash("synchronized", 3);
    internWithHash("this", 57);
    internWithHash("throw", 54);
    internWithHash("throws", 38);
    internWithHash("transient", 73);
    internWithHash("try", 45);
    internWithHash("void", 7);
    internWithHash("volatile", 74);
    internWithHash("while", 43);
    internWithHash("true", 90);
    internWithHash("false", 91);
    internWithHash("null", 89);
  }
  /**
   * Static initializers run in text order, so this runs after the block above.
   */
  public static final XString SLASH = intern("/");

  {
    // While the static block is running, the debug field declared below still holds its default
    // false.
    if(naja.table.XString.debug) {
      System.out.println("just created Xstring: "+new String(this.chars));
      new Throwable().fillInStackTrace().printStackTrace();
    }
  }

  /**
   * Files the instance in localTable under its id; inserting it into the intern table is left to
   * the calling intern method.
   */
  protected XString(char[] characterSequence) {
    super(characterSequence);
    int index = id % localTable.length;
    this.localChain = localTable[index];
    localTable[index] = this;
  }
  public static boolean debug = false;

  /**
   * Entry carrying an extra int hash; within this class only internWithHash creates one directly,
   * and internTyped creates the TypedXString subclass.
   */
  private static class HashedXString extends XString {
    public final boolean isHashed() { return true; }
    public final int getHash()  { return hash; }

    public final int hash;

    HashedXString(char[] characterSequence, int hash) {
      super(characterSequence);
      this.hash = hash;
    }
  }

  /**
   * Adds a type code: 2 to 6 count as integral, 7 and 8 as floating, and anything above 1 as
   * non-boolean. So "char" (6) is integral, and "boolean" (1) passes none of the tests.
   */
  private static class TypedXString extends HashedXString {
    public final int getType() {
      return type;
    }
    public final boolean isIntegral() {
      return (type >= TYPE_BYTE && type <= TYPE_CHAR);
    }
    public final boolean isFloating() {
      return (type == TYPE_FLOAT) || (type == TYPE_DOUBLE);
    }
    public final boolean isNonBoolean() {
      return (type > TYPE_BOOLEAN);
    }

    TypedXString(char[] characterSequence, int hash, int type) {
      super(characterSequence, hash);
      this.type = type;
    }

    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_BYTE    = 2;
    public static final int TYPE_SHORT   = 3;
    public static final int TYPE_INT     = 4;
    public static final int TYPE_LONG    = 5;
    public static final int TYPE_CHAR    = 6;
    public static final int TYPE_FLOAT   = 7;
    public static final int TYPE_DOUBLE  = 8;

    private final int type;
  }
}
