package html.parser;

import naja.buffer.ObjectHashMap;
import syntax.javalexer.CharSource;

/**
  HtmlParser is a recursive descent (top-down) parser for parsing HTML documents.

  This parser basically checks if an HTML document is well-formed, and notifes the handler of its components discovered.

  @see HtmlHandler
*/
public class HtmlParser {
	/**
	 * Parses an HTML source document.  If the source document is recognized a valid HTML,
	 * notifies the components (e.g. start tag, end tag) of the document with the given handler.
	 * <code>source</code> (CharSource) must and should be set prior to this method call.
	 * If source is at EOF (unlikely, but), HtmlHandler.onEof(CharSource) will be eventually called.
	 */
	public static void parse(CharSource source, HtmlHandler handler) {
		if (source == null || handler == null) {
			throw new RuntimeException("bug: initialize the lexer first!");
		}
		source.mark();
		if (source.current() == '\uffff') {
			handler.onEof(source);
		} else if (parseWhitespaceChar(source, handler)) {
			// handled
		} else {
			source.reset();
			if (parseNewline(source, handler)) {
				// handled
			} else {
				source.reset();
				if (parseMarkup(source, handler)) {
					// handled
				} else {
					source.reset();
					if (parseText(source, handler)) {
						// handled
					} else {
						source.reset();
						handler.onUnknown(source);
					}
				}
			}
		}
	}

	///////////////////////////
	//
	// top level
	//
	///////////////////////////

	private static boolean parseText(CharSource source, HtmlHandler handler) {
		char ch = source.current();
		if (ch == '\uffff' || ch == '<') {
			return false;
		} else {
			StringBuffer valueBuf = new StringBuffer();
			while (ch != '\uffff' && ch != '<' && !isWhitespace(ch)) {
				if (ch == '&') {
					int entity = parseCharRef(source);
					if (entity == -1) {
						return false;
					} else {
						valueBuf.append((char) entity);
						ch = source.current();
					}
				} else {
					valueBuf.append(ch);
					source.advance();
					ch = source.current();
				}
			}
			handler.onText(source, valueBuf.toString());
			return true;
		}
	}

	public static boolean parseMarkup(CharSource source, HtmlHandler handler) {
		if (source.current() != '<') {
			return false;
		} else {
			source.advance();
			switch (source.current()) {
				case '/':
					source.advance();
					return parseEndTag(source, handler);
				case '!':
					source.advance();
					return parseDeclaration(source, handler);
				default:
					return parseStartTag(source, handler);
			}
		}
	}

	private static boolean parseDeclaration(CharSource source, HtmlHandler handler) {
		if (source.current() == '-') {
			return parseComment(source, handler);
		} else {
			return parseDoctype(source, handler);
		}
	}

	private static boolean parseComment(CharSource source, HtmlHandler handler) {
		char ch0 = source.current(), ch1, ch2;
		if (ch0 == '\uffff') {
			return false;
		}
		source.advance();
		ch1 = source.current();
		if (ch1 == '\uffff') {
			return false;
		}
		source.advance();
		ch2 = source.current();
		while (ch2 != '\uffff') {
			if (ch0 == '-' && ch1 == '-' && ch2 == '>') {
				source.advance();
				handler.onComment(source);
				return true;
			} else {
				ch0 = ch1;
				ch1 = ch2;
				source.advance();
				ch2 = source.current();
			}
		}
		return false;
	}

	private static boolean parseDoctype(CharSource source, HtmlHandler handler) {
		String name = parseName(source);
		if (name == null || !name.equalsIgnoreCase("DOCTYPE")) {
			return false;
		} else {
			skipWhitespace(source);
			String rootName = parseName(source), systemId, publicId;
			if (rootName == null) {
				return false;
			}
			skipWhitespace(source);
			if (source.current() == '>') {
				// short form
				systemId = null;
				publicId = null;
			} else {
				String[] tuple = parseExternalId(source);
				if (tuple == null) {
					return false;
				} else {
					publicId = tuple[0];
					systemId = tuple[1];
				}
			}
			skipWhitespace(source);
			if (source.current() != '>') {
				return false;
			} else {
				source.advance();
				handler.onDoctype(source, rootName, publicId, systemId);
				return true;
			}
		}
	}

	private static String[] parseExternalId(CharSource source) {
		String[] tuple = new String[2];

		String externalIdType = parseName(source);
		if (externalIdType == null) {
			return null;
		} else if (externalIdType.equalsIgnoreCase("SYSTEM")) {
			skipWhitespace(source);
			tuple[0] = null;
			tuple[1] = parseQuoted(source, false);
			if (tuple[1] == null) {
				return null;
			}
		} else if (externalIdType.equalsIgnoreCase("PUBLIC")) {
			skipWhitespace(source);
			tuple[0] = parseQuoted(source, true);
			skipWhitespace(source);
			tuple[1] = parseQuoted(source, false);
		} else {
			return null;
		}
		return tuple;
	}

	private static String parseQuoted(CharSource source, boolean isPublicId) {
		char ch0 = source.current(), ch1;
		if (!isQuote(ch0)) {
			return null;
		}
		StringBuffer valueBuf = new StringBuffer();
		source.advance();
		ch1 = source.current();
		while (ch1 != '\uffff' && ch1 != ch0) {
			valueBuf.append(ch1);
			source.advance();
			ch1 = source.current();
		}
		if (ch1 != ch0) {
			return null;
		} else {
			source.advance();
			return valueBuf.toString();
		}
	}

	//////////////////////////
	//
	// element
	//
	//////////////////////////

	private static boolean parseEndTag(CharSource source, HtmlHandler handler) {
		char ch = source.current();
		String name = parseName(source);
		if (name == null) {
			return false;
		} else {
			skipWhitespace(source);
			if (source.current() != '>') {
				return false;
			} else {
				source.advance();
				handler.onEndTag(source, name);
				return true;
			}
		}
	}

	private static boolean parseStartTag(CharSource source, HtmlHandler handler) {
		char ch = source.current();
		String name = parseName(source);
		if (name == null) {
			return false;
		} else {
			skipWhitespace(source);
			ch = source.current();
			ObjectHashMap attributes = null;
			// parse attributes
			if (ch != '/' && ch != '>') {
				attributes = parseAttributes(source);
				if (attributes == null) {
					return false;
				}
			}
			skipWhitespace(source);
			// parse end
			if (parseTagEnd(source)) {
				handler.onStartTag(source, name, attributes);
				return true;
			} else {
				return false;
			}
		}
	}

	private static String parseName(CharSource source) {
		char ch = source.current();
		if (!isNameStart(ch)) {
			return null;
		} else {
			StringBuffer nameBuf = new StringBuffer();
			do {
				nameBuf.append(ch);
				source.advance();
				ch = source.current();
			} while (Character.isLetterOrDigit(ch)
					|| ch == '.' || ch == '-' || ch == '_' || ch == ':');
			return nameBuf.toString();
		}
	}

	private static boolean isNameStart(char ch) {
		return Character.isLetter(ch) || ch == ':' || ch == '_';
	}

	///////////////////////////////
	//
	// attribute
	//
	///////////////////////////////

	private static ObjectHashMap parseAttributes(CharSource source) {
		char ch = source.current();
		ObjectHashMap map = null;
		if (!isNameStart(ch)) {
			return null;
		} else {
			do {
				String attrName = parseName(source), attrValue;
				if (attrName == null) {
					return null;
				}
				skipWhitespace(source);
				ch = source.current();
				if (ch == '=') {
					source.advance();
					skipWhitespace(source);
					attrValue = parseAttributeValue(source);
					if (attrValue == null) {
						return null;
					}
					skipWhitespace(source);
					ch = source.current();
				} else {
					attrValue = "";
				}
				if (map == null) {
					map = new ObjectHashMap();
				}
				map.put(attrName, attrValue);
			} while (isNameStart(ch));
		}
		return map;
	}

	private static String parseAttributeValue(CharSource source) {
		char ch = source.current();
		if (!isQuote(ch)) {
			return parseUnquotedValue(source);
		} else {
			char quote = ch;
			StringBuffer valueBuf = new StringBuffer();
			source.advance();
			ch = source.current();
			while (ch != '\uffff' && ch != quote) {
				if (ch == '<') {
					return null;
				} else if (ch == '&') {
					int code = parseCharRef(source);
					if (code == -1) {
						return null;
					} else {
						valueBuf.append((char) code);
					}
				} else {
					valueBuf.append(ch);
					source.advance();
				}
				ch = source.current();
			}
			if (ch != quote) {
				return null;
			} else {
				source.advance();
				return valueBuf.toString();
			}
		}
	}

	private static String parseUnquotedValue(CharSource source) {
		StringBuffer valueBuf = new StringBuffer();
		char ch = source.current();
		while (ch != '\uffff' && (ch == '&' || isNameChar(ch))) {
			if (ch == '&') {
				int code = parseCharRef(source);
				if (code == -1) {
					return null;
				} else {
					valueBuf.append((char) code);
				}
			} else {
				valueBuf.append(ch);
				source.advance();
			}
			ch = source.current();
		}
		return valueBuf.toString();
	}

	private static boolean isNameChar(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
				|| (ch >= '0' && ch <= '9')
				|| ch == '-' || ch == '.' || ch == '_' || ch == ':';
	}

	private static boolean isQuote(char ch) {
		return ch == '\'' || ch == '"';
	}

	////////////////////////////////
	//
	// others
	//
	////////////////////////////////

	private static int parseCharRef(CharSource source) {
		char ch = source.current();
		if (ch != '&') {
			return -1;
		} else {
			source.advance();
			if (source.current() == '#') {
				int code = parseNumericRef(source);
				if (code == -1) {
					return -1;
				}
				return (char) code;
			} else {
				String name = parseName(source);
				if (name == null) {
					return -1;
				}
				ch = source.current();
				if (ch != ';') {
					return -1;
				} else {
					source.advance();
					if ((ch = EntityTable.lookup(name)) == (char) 0xFFFF) {
						return -1;
					} else {
						return ch;
					}
				}
			}
		}
	}

	private static int parseNumericRef(CharSource source) {
		char ch;
		StringBuffer valueBuf;
		if ((ch = source.current()) != '#') {
			return -1;
		}
		valueBuf = new StringBuffer();
		source.advance();
		ch = source.current();
		while (ch != '\uffff' && ch != '\n' && ch != '\r' && ch != ';') {
			valueBuf.append(ch);
			source.advance();
			ch = source.current();
		}
		if (ch != ';') {
			return -1;
		} else {
			source.advance();
			String str = valueBuf.toString();
			int radix;
			if (str.startsWith("x")) {
				str = str.substring(1);
				radix = 16;
			} else {
				radix = 10;
			}
			try {
				return (char) Integer.parseInt(str, radix);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	////////////////////////////////
	//
	// miscellaneous
	//
	////////////////////////////////

	public static void skipWhitespace(CharSource source) {
		char ch = source.current();
		while (isWhitespace(ch)) {
			source.advance();
			ch = source.current();
		}
	}

	private static boolean parseTagEnd(CharSource source) {
		char ch = source.current();
		if (ch == '/') {
			source.advance();
			ch = source.current();
		}
		if (ch != '>') {
			return false;
		} else {
			source.advance();
			return true;
		}
	}

	///////////////////////////////
	//
	// whitespaces
	//
	///////////////////////////////

	private static boolean parseNewline(CharSource source, HtmlHandler handler) {
		char ch = source.current();
		if (ch == '\n' || ch == '\r') {
			source.advance();
			if (ch == '\r' && source.current() == '\n') {
				source.advance();
				handler.onCrlf(source);
			} else {
				handler.onNewline(source);
			}
			return true;
		} else {
			return false;
		}
	}

	private static boolean parseWhitespaceChar(CharSource source, HtmlHandler handler) {
		char ch = source.current();
		switch (ch) {
			case ' ':
				source.advance();
				handler.onSpace(source);
				return true;
			case '\u0009':
				source.advance();
				handler.onTab(source);
				return true;
			case '\f':
				source.advance();
				handler.onFormFeed(source);
				return true;
			case '\u200B':
				source.advance();
				handler.onZeroWidthSpace(source);
				return true;
			default:
				return false;
		}
	}

	///////////////////////////////
	//
	// miscellaneous
	//
	//////////////////////////////

	private static boolean isWhitespace(char ch) {
		return ch == ' ' || ch == '\u200B' || ch == '\u0009' || ch == '\f' || ch == '\r' || ch == '\n';
	}

}
