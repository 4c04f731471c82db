/*
 * Holds a javadoc block tag as a name and its raw text in a linked list, and parses inline
 * references such as Type#member(args) into InlineTag nodes. parseBraced and parseTag split a char
 * range into name and text, while parseTagBody walks a shared CharSource through parseName,
 * parseArgs and parseArrayDims. Each of these advances the source as it goes and returns null (or
 * -1) on malformed input, leaving the source partly consumed. toContent turns a tag's text into
 * layout nodes, and buildSeeAlso gathers a comment's see tags into a "See also:" paragraph.
 */
package app.javadoc;

import app.layout.flags.LayoutBits;
import app.list.LinkedNode;
import app.list.ListOps;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.rule.ChainNode;
import html.parser.HtmlParser;
import naja.buffer.ObjectList;
import naja.table.CharString;
import naja.table.XString;
import syntax.javalexer.CharArraySource;
import syntax.javalexer.CharSource;

public final class DocTag extends LinkedNode {
	/**
	 * Interned names of the standard tags, without the leading '@', so a tag name can be matched
	 * against one shared instance per tag.
	 */
	public static final XString AUTHOR_TAG = XString.intern("author");
	public static final XString DEPRECATED_TAG = XString.intern("deprecated");
	public static final XString EXCEPTION_TAG = XString.intern("exception");
	public static final XString PARAM_TAG = XString.intern("param");
	public static final XString SEE_TAG = XString.intern("see");
	public static final XString SERIAL_TAG = XString.intern("serial");
	public static final XString SERIAL_DATA_TAG = XString.intern("serialData");
	public static final XString SERIAL_FIELD_TAG = XString.intern("serialField");
	public static final XString SINCE_TAG = XString.intern("since");
	public static final XString THROWS_TAG = XString.intern("throws");
	public static final XString VERSION_TAG = XString.intern("version");
	public static final XString INHERIT_DOC_TAG = XString.intern("inheritDoc");
	public static final XString LINK_TAG = XString.intern("link");
	public static final XString LINK_PLAIN_TAG = XString.intern("linkplain");
	public static final XString VALUE_TAG = XString.intern("value");
	public static final XString DOC_ROOT_TAG = XString.intern("docRoot");
	public final String tagName;
	public final String tagText;

	public static DocTag create(String name, String text) {
		return new DocTag(name, text);
	}

	public final DocTag next() {
		return (DocTag) this.getNext();
	}

	public final DocTag previous() {
		return (DocTag) this.getPrev();
	}

	static InlineTag setChunk(CharSource source) {
		InlineTag tag = parseTagBody(source);
		if (tag == null) {
			return null;
		} else {
			char current;
			for (current = source.current();
				 current != '\uffff' && current != '}'; current = source.current()) {
				source.advance();
			}

			if (current != '}') {
				return null;
			} else {
				source.advance();
				return tag;
			}
		}
	}

	/**
	 * Example: "Foo.Bar#baz(int[], String)" gives typeName "Foo.Bar", member "baz", hasArgs true,
	 * argNames {"int","String"} and argDims {1,0}. A reference starting with '#' leaves typeName
	 * null, so the member is later resolved against the current class.
	 */
	public static InlineTag parseTagBody(CharSource source) {
		HtmlParser.skipWhitespace(source);
		String typeName = null;
		String memberName = null;
		boolean hasArgs = false;
		String[] argNames = null;
		int[] argDims = null;
		char current = source.current();
		if (current != '#') {
			typeName = parseName(source, false);
			if (typeName == null) {
				return null;
			}

			current = source.current();
		}

		if (current == '#') {
			source.advance();
			memberName = parseName(source, true);
			if (memberName == null) {
				return null;
			}
		}

		// "()" still sets hasArgs but leaves argNames and argDims null, because parseArgs treats
		// an immediately closing parenthesis as a failure.
		if (source.current() == '(') {
			hasArgs = true;
			source.advance();
			HtmlParser.skipWhitespace(source);
			if (source.current() != ')') {
				Object[] args = parseArgs(source);
				if (args == null) {
					return null;
				}

				argNames = (String[]) args[0];
				argDims = (int[]) args[1];
			}

			HtmlParser.skipWhitespace(source);
			if (source.current() != ')') {
				return null;
			}

			source.advance();
		}

		return new InlineTag(typeName, memberName, hasArgs, argNames, argDims);
	}

	public static DocTag parseBraced(char[] chars, int offset, int length) {
		if (length >= 3 && chars != null && chars.length >= offset + length) {
			if (chars[offset] == '{' && chars[offset + 1] == '@'
					&& chars[offset + length - 1] == '}') {
				return parseTag(chars, offset + 1, offset + length - 2);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public static DocTag parseTag(char[] chars, int start, int end) {
		if (chars == null) {
			return null;
		} else {
			int limit = end;
			int pos = start;
			if (pos != limit && chars[pos] == '@') {
				int at = pos;
				pos++;
				char c;
				for (; pos <= limit && (c = chars[pos]) != ' ' && c != '\f' && c != '\t'; pos++) {
				}

				if (pos == at) {
					return null;
				}

				String name = new String(chars, at + 1, pos - (at + 1));
				String text = null;
				for (; pos <= limit && ((c = chars[pos]) == ' ' || c == '\f' || c == '\t'); pos++) {
				}

				// Only whitespace after the name leaves text null.
				if (pos <= limit) {
					text = new String(chars, pos, limit - pos + 1);
				}

				return create(name, text);
			}

			return null;
		}
	}

	/**
	 * With simple set, it reads one identifier; otherwise it joins dot-separated identifiers,
	 * allowing whitespace around each dot, so "java . util.List" becomes "java.util.List". The
	 * non-simple form also consumes whitespace after the name. A dot not followed by an identifier
	 * fails the whole name.
	 */
	private static String parseName(CharSource source, boolean simple) {
		String first = parseIdentifier(source);
		if (first == null) {
			return null;
		} else if (simple) {
			return first;
		} else {
			HtmlParser.skipWhitespace(source);
			StringBuffer buffer = new StringBuffer(200);
			buffer.append(first);

			while (source.current() == '.') {
				source.advance();
				HtmlParser.skipWhitespace(source);
				String part = parseIdentifier(source);
				if (part == null) {
					return null;
				}

				HtmlParser.skipWhitespace(source);
				buffer.append('.');
				buffer.append(part);
			}

			return buffer.toString();
		}
	}

	/**
	 * Returns parallel arrays {String[] type names, int[] array depths} and leaves the closing ')'
	 * unread for the caller. It fails on an empty list, a missing type, a bad bracket pair, or a
	 * separator other than ',' or ')'. An optional parameter name after a type is read and
	 * discarded.
	 */
	private static Object[] parseArgs(CharSource source) {
		HtmlParser.skipWhitespace(source);
		if (source.current() == ')') {
			return null;
		} else {
			ObjectList names = new ObjectList(20);
			ObjectList dims = new ObjectList(20);

			while (true) {
				HtmlParser.skipWhitespace(source);
				String name = parseName(source, false);
				if (name == null) {
					return null;
				}

				HtmlParser.skipWhitespace(source);
				int dim = parseArrayDims(source);
				if (dim < 0) {
					return null;
				}

				names.add(name);
				dims.add(new Integer(dim));
				HtmlParser.skipWhitespace(source);
				char next = source.current();
				// an optional parameter name may follow the type
				if (next != ')' && next != ',') {
					if (parseName(source, true) == null) {
						return null;
					}

					HtmlParser.skipWhitespace(source);
					next = source.current();
				}

				if (next == ')') {
					if (names.size() != 0 && names.size() == dims.size()) {
						String[] argNames = new String[names.size()];
						int[] argDims = new int[names.size()];
						names.copyInto(argNames);

						for (int i = 0; i < argDims.length; ++i) {
							argDims[i] = ((Integer) dims.get(i)).intValue();
						}

						return new Object[]{argNames, argDims};
					}

					return null;
				}

				if (next != ',') {
					return null;
				}

				source.advance();
			}
		}
	}

	/**
	 * Counts "[]" pairs, allowing whitespace inside and after them: "[ ][]" gives 2. A '[' without
	 * a matching ']' gives -1.
	 */
	private static int parseArrayDims(CharSource source) {
		int count = 0;

		for (char current = source.current(); current == '['; current = source.current()) {
			source.advance();
			HtmlParser.skipWhitespace(source);
			if (source.current() != ']') {
				return -1;
			}

			++count;
			source.advance();
			HtmlParser.skipWhitespace(source);
		}

		return count;
	}

	/**
	 * Picks the parse by the first non-blank character. A quoted string or HTML goes through
	 * ParagraphLayout, and anything else is parsed as an inline reference, which is itself a
	 * LayoutNode.
	 */
	public final LayoutNode toContent() {
		String text = this.tagText;
		if (text == null) {
			return null;
		} else {
			CharArraySource source = new CharArraySource(text.toCharArray());
			HtmlParser.skipWhitespace(source);
			char first = source.current();
			if (first == '"') {
				// The mark is set at the opening quote, so the text passed to
				// ParagraphLayout.parse is taken from there.
				source.mark();
				source.advance();

				char current;
				for (current = source.current();
					 current != '"' && !source.atEnd(); current = source.current()) {
					source.advance();
				}

				// An unterminated quote yields no content.
				if (current != '"') {
					return null;
				} else {
					source.advance();
					ParagraphLayout layout = ParagraphLayout.parse(source.text());
					// Unlinks the run of nodes from the one after resetRow() to the one before
					// isLast(), and returns the first node of that detached run.
					if (layout != null && !layout.clearLast()) {
						LayoutNode content = layout.resetRow().nextNode();
						ListOps.removeRange(content,
								layout.isLast().prevNode());
						return content;
					} else {
						return null;
					}
				}
			} else if (first == '<') {
				// HTML is parsed from the first non-blank character to the end of the text.
				ParagraphLayout layout = ParagraphLayout.parse(text.substring(
						source.getPosition(), text.length()));
				if (layout != null && !layout.clearLast()) {
					LayoutNode content = layout.resetRow().nextNode();
					ListOps.removeRange(content, layout.isLast().prevNode());
					return content;
				} else {
					return null;
				}
			} else {
				InlineTag tag = parseTagBody(source);
				if (tag == null) {
					return null;
				} else {
					return tag;
				}
			}
		}
	}

	/**
	 * Returns what follows the leading identifier when that identifier equals cs. Example: text
	 * "count the number" with cs "count" gives " the number", keeping the leading space because
	 * the simple parse does not skip it.
	 */
	final char[] textAfterTag(CharString cs) {
		String text = this.tagText;
		if (cs != null && text != null) {
			CharArraySource src = new CharArraySource(text.toCharArray());
			HtmlParser.skipWhitespace(src);
			String str = parseName(src, true);
			if (str == null) {
				return null;
			} else {
				return cs.contentEquals(str)
						? text.substring(src.getPosition(), text.length())
						.toCharArray()
						: null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Like textAfterTag, but it reads a dotted name checked with Comment.matchesClassName, and the
	 * trailing whitespace is already consumed. For example, "IOException if it fails" gives "if it
	 * fails".
	 */
	final char[] bodyAfterName(String className) {
		String text = this.tagText;
		if (className != null && text != null) {
			CharArraySource source = new CharArraySource(text.toCharArray());
			HtmlParser.skipWhitespace(source);
			String name = parseName(source, false);
			if (name == null) {
				return null;
			} else {
				return Comment.matchesClassName(className, name)
						? text.substring(source.getPosition(), text.length())
						.toCharArray()
						: null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Reuses source.buffer as scratch, clearing anything held there. The buffer collects every
	 * character read, including the first non-identifier one. Example: "abc)" fills it with
	 * "abc)", so the count is 4, last is 2 and the result is "abc", with the source left on ')'.
	 */
	public static String parseIdentifier(CharSource source) {
		if (!Character.isJavaIdentifierStart(source.current())) {
			return null;
		} else {
			source.buffer.clear();
			char first = source.current();
			source.buffer.append(first);

			char next;
			do {
				source.advance();
				next = source.current();
				source.buffer.append(next);
			} while (Character.isJavaIdentifierPart(next));

			char[] chars = source.buffer.toCharArray();
			// the buffer also holds the first character after the identifier
			int last = source.buffer.getCount() - 2;
			if (last >= 0) {
				return new String(chars, 0, last + 1);
			}

			return null;
		}
	}

	/**
	 * Inserts the see-also paragraph before node; it does nothing when the comment has no see
	 * tags.
	 */
	public static void attachSeeAlso(LayoutNode node, Comment comment) {
		ParagraphLayout seeAlso = buildSeeAlso(comment);
		if (seeAlso != null) {
			ListOps.insertBefore(node, seeAlso);
		}

	}

	/**
	 * When getSeeTags returns an array, it builds a paragraph with the constants "See also" and
	 * ":" before the container node. Each tag node is inserted as it is, preceded by a ChainNode;
	 * two tags give chain, tag1, chain, tag2.
	 */
	public static ParagraphLayout buildSeeAlso(Comment comment) {
		if (comment == null) {
			return null;
		}

		ParagraphLayout layout = null;
		LayoutNode[] seeTags = comment.getSeeTags();
		if (seeTags != null) {
			layout = new ParagraphLayout(null, 0, false, false);
			LayoutNode container = layout.isLast();
			ListOps.insertBeforeBoth(container, new ConstantNode("See also"),
					new ConstantNode(":"));
			// Both constants just inserted before the container get mode two.
			LayoutBits.setModeTwo(container.prevNode());
			LayoutBits.setModeTwo(container.prevNode().prevNode());

			for (int i = 0; i < seeTags.length; ++i) {
				ListOps.insertBefore(container, new ChainNode(false));
				ListOps.insertBefore(container, seeTags[i]);
			}
		}

		// A layout for which markLast() returns true is dropped and null is returned.
		return layout != null && layout.markLast() ? null : layout;
	}

	/**
	 * Construction goes through create.
	 */
	private DocTag(String tagName, String tagText) {
		this.tagName = tagName;
		this.tagText = tagText;
	}
}
