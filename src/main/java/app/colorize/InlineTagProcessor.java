/*
 * Walks a doc tag's layout nodes line by line, from the node returned by resetRow to the tail
 * returned by isLast, and marks each node through LayoutBits. On each line it skips a comment
 * asterisk, handles a leading @see block tag by parsing and resolving its reference, and then
 * scans the remaining nodes for "<...>" markup, "{@link ...}" and "{@linkplain ...}" inline tags,
 * and "&name;" entities. Each resolved reference gets an InlineTag inserted before it and its
 * range marked; in strict mode that range is wrapped in SplitNode instances, and entities and some
 * markup also get a plain TextNode inserted after them. The tag's state field records the mode of
 * the last pass. A later call strips the inserted InlineTag and TextNode nodes, resets the state
 * to 0, and runs a fresh pass.
 */
package app.colorize;

import app.javadoc.Comment;
import app.javadoc.InlineTag;
import app.diagram.nodes.SplitNode;
import app.layout.flags.LayoutBits;
import app.list.ListOps;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.text.core.TailLink;
import app.text.rule.ChainNode;
import app.text.rule.DelimiterRule;
import app.text.rule.FullWidthRule;
import app.text.rule.GridRule;
import app.tree.CacheItem;
import app.tree.DocTag;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.types.TypeRelation;
import app.view.AppFiles;
import app.view.Launcher;
import app.view.StatusHelper;
import html.parser.HtmlParser;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;
import syntax.javalexer.CharArraySource;
import syntax.javalexer.JavaLexer;

/**
 * Processes the inline parts of a javadoc tag's nodes: @see references,
 * link and linkplain inline tags, html markup and character entities
 * such as &amp;lt; and &amp;gt;.
 */
public class InlineTagProcessor {
	
	// removes the inline tags and text nodes inserted by an earlier pass
	private static void stripInlineNodes(
			DocTag tag) {
		LayoutNode node;
		TailLink tail;
		node = tag.resetRow();
		tail = tag.isLast();
		// For a SplitNode the walk jumps to the node returned by hasFlagFour and then steps past
		// it, so the nodes it wraps are not visited one by one.
		while (node != tail) {
			if (node instanceof SplitNode) {
				node = ((SplitNode) node).hasFlagFour();
			} else if (node instanceof InlineTag ||
				node instanceof TextNode) {
				LayoutNode nodeCopy = node;
				// Stepping back to the predecessor before unlinking lets the nextNode call at the
				// end of the loop continue from a node that is still in the list.
				node = node.prevNode();
				ListOps.unlink(nodeCopy);
			}
			node = node.nextNode();
		}
	}

	/**
	 * Same as processInlineTagsReporting with verbose off, so references that fail to resolve are
	 * not printed.
	 */
	public static void processInlineTags(
			boolean strict, CacheItem cui, DocTag tag) {
		processInlineTagsReporting(strict, cui, tag, false);
	}

	/**
	 * State 0 means no pass has run, and the first branch does a full pass. Any nonzero state on
	 * entry, whichever mode it records, leads to stripping the inserted nodes, resetting the state
	 * to 0, and calling this method again. That second call then takes the first branch and
	 * returns, so each call ends after exactly one pass in the requested mode.
	 */
	public static void processInlineTagsReporting(
			boolean strict, CacheItem cui, DocTag tag, boolean verbose) {

		final MarkedTree tree = Launcher.getListener();
		final TypeRelation tr = tree.acquireHelper();
		// Nothing to do for a missing tag or an empty one, with nothing between its start and its
		// end.
		if (tag == null
				|| tag.clearLast()) {
			return;
		}
		
		if (tag.state == 0) { // first time
			// The value 1 records a strict pass and 2 a non-strict one; the checks after this
			// branch read this value on the next call.
			tag.state = strict ? 1 : 2;
			final TailLink lastNodeOfJDTag = tag.isLast();
			int taggedLayoutMode = 1;
			// One source, one buffer and one html parser are reused for every reference and markup
			// run in the tag, and each use clears or resets them first. The parser is the same
			// object across lines, so state it keeps from earlier markup still applies to later
			// lines.
			final CharArraySource source = new CharArraySource();
			final GrowableCharBuffer strBuf = new GrowableCharBuffer(500);
			final HtmlTagParser htmlParser = new HtmlTagParser();
			LayoutNode lineNode = tag.resetRow();
			// Each iteration handles one line. The inner scan stops at the tail, which ends the
			// pass, or at a ChainNode, and the next line starts after that ChainNode.
			while (true) {
				LayoutNode cn = lineNode;
				final LayoutNode asterisk = Comment
						.findAsteriskNode(cn);
				// A leading asterisk gets slot B value 20 and is skipped, so the '@' check starts
				// at the first content node.
				if (asterisk != null) {
					LayoutBits.setSlotB(
							asterisk,
							20);
					cn = asterisk.nextVisible();
				}
				LayoutNode nn = cn;
				// block tag such as @see at the start of the line
				final LayoutNode atNextNonBlankNode = findAtTag(
						nn,
						lastNodeOfJDTag);
				if (atNextNonBlankNode != null) {
					LayoutBits.setModeTwo(
							atNextNonBlankNode);
					nn = atNextNonBlankNode
							.nextVisible();
					if (nn != lastNodeOfJDTag
							&& (nn instanceof ChainNode) == false) {
						strBuf.clear();
						// The word after '@' counts as a block tag name only if it is a single
						// ConstantNode whose text is a Java identifier. Otherwise appendIdentifier
						// returns null and the line is scanned as plain content.
						final LayoutNode nodeAfterWord = appendIdentifier(
								nn, strBuf, lastNodeOfJDTag);
						if (nodeAfterWord != null) {
							final String javaDocTagName = strBuf
									.toString();
							LayoutBits.setModeThree(nodeAfterWord);
							nn = nodeAfterWord.nextVisible();
							if (javaDocTagName != null
									&& (javaDocTagName
											.equals("throws") == false &&
									javaDocTagName
											.equals("exception") == false)) {
								if (javaDocTagName
										.equals("see")) {
									// For @see, the rest of the tag after the name is collected
									// into the buffer, with whitespace rules written as spaces or
									// tabs, and parsed as the tag body. The collected text runs up
									// to the tag's end or to a line starting with '@'.
									// nextTextNode holds the last node collected.
									strBuf.clear();
									final LayoutNode afterSpace = nodeAfterWord
											.nextVisible();
									LayoutNode nextTextNode = null;
									if (afterSpace != null
											&& afterSpace != lastNodeOfJDTag)
										nextTextNode = appendUntilEnd(
												afterSpace,
												strBuf,
												lastNodeOfJDTag);
									source.setSource(strBuf);
									final InlineTag htmlTag = app.javadoc.DocTag
											.parseTagBody(source);
									if (htmlTag != null) {
										// parseReference walks the same reference over the layout
										// nodes, so the range to mark is known as nodes rather
										// than as buffer offsets; a null result means the nodes
										// did not form a reference.
										final LayoutNode seeNodeFound = parseReference(
												nodeAfterWord,
												lastNodeOfJDTag);
										tag.resetState();
										htmlTag.resolve(
												tree,
												tr,
												cui,
												JavaJump.resolveSource(tag));
										// Nodes are inserted only when clearActive is non-null
										// after resolve. Otherwise the layout keeps only the mode
										// marks already set on '@' and the tag name.
										if (nextTextNode != null
												&& htmlTag.clearActive() != null) { 
											if (1 == 0) {
												htmlTag.flagged = true;
												ListOps.insertBefore(
														afterSpace,
														htmlTag);
												nn = wrapRangeSpan(
														false,
														afterSpace,
														nextTextNode,
														24,
														25);
											} else if (seeNodeFound != null) {
												final LayoutNode afterInlineToken = nextTextNode(
														nodeAfterWord,
														lastNodeOfJDTag);
												// When AppFiles.debug is set, a reference with no
												// text node after the tag name throws; otherwise the
												// reference is skipped.
												if (afterInlineToken == null && AppFiles.debug)
													throw new RuntimeException();

												if (afterInlineToken != null) {
													// Here binding equals strict, because
													// afterInlineToken is already known to be non-null.
													// In strict mode the tag is not flagged, and the
													// range is wrapped in SplitNodes.
													final boolean binding = strict
															&& afterInlineToken != null;
													htmlTag.flagged = !binding;
													ListOps.insertBefore(
															afterInlineToken,
															htmlTag);
													// Every node from the first text after the name up
													// to the reference's last node gets slot B 24, and
													// that last node gets 25.
													nn = wrapRangeSpan(
															binding,
															afterInlineToken,
															seeNodeFound,
															24,
															25);
													// A bound tag also marks the InlineTag node itself
													// with the same values, without wrapping it.
													if (htmlTag.flagged == false 
															&& binding) {
														wrapRangeSpan(
																false,
																htmlTag,
																htmlTag,
																24,
																25);
													}
												}
											}
										}
									} else if (verbose && htmlTag != null
											&& htmlTag.clearActive() == null) {
										System.out
												.println("FAILED TO RESOLVE javadoc inline link: "
														+ htmlTag
																.hasFlagTwo());
										System.out
												.println("    --> JAVADOCTAG: "
														+ javaDocTagName
														+ ", "
														+ strBuf.toString());
										final int linePos = StatusHelper
												.getDepthOf(
														nn,
														SyntaxNode.findAnchorOf(tag));
										System.out
												.println("    --> cui & line: "
														+ cui.getRelativePath()
														+ ", "
														+ linePos);
									}
								} else if(javaDocTagName.equals("deprecated")) {
									
								}
							}
						}
					}
				}

				// html markup, inline tags and entities up to the end of the line
				for (; nn != lastNodeOfJDTag
						&& (nn instanceof ChainNode) == false; nn = nn.nextVisible()) {
					final CharString str = nn
							.getText();

					boolean handled = false;
					// Markup runs from '<' to the first node whose text is '>'. If no such node
					// appears before the tail, close is null and '<' is treated as plain content.
					if (str != null
							&& str.contentEquals("<")) {
						final LayoutNode inlineStart = nn;
						strBuf.clear();
						final LayoutNode close = appendUntil(
								strBuf, inlineStart,
								">",
								lastNodeOfJDTag);
						if (close != null) {
							source
									.setSource(strBuf);
							htmlParser
									.clearCurrentTag();
							if (HtmlParser
									.parseMarkup(
											source,
											htmlParser)) {
								handled = true;
								boolean preserve = false;
								LayoutNode plainStr = null;
								// Only strict mode looks at the tag kind. Kinds 1, 2 and 5 keep
								// the markup wrapped in SplitNodes, and kind 5 (always) or kind 2
								// (on an opening tag) also inserts a TextNode. A kind outside 0 to
								// 5 throws.
								if (strict) {
									switch (htmlParser
											.currentTagKind()) {
									case 0:
									case 3:
									case 4:
										break;
									case 1:
										preserve = true;
										break;
									case 2:
										preserve = true;
										if (htmlParser.closingTag == false) {
											plainStr = new TextNode(
													"o");
											LayoutBits
													.setSlotB(
															plainStr,
															18);
											LayoutBits.setModeTwo(plainStr);
										}
										break;
									case 5:
										preserve = true;
										plainStr = new TextNode(
												"\"");
										LayoutBits
												.setSlotB(
														plainStr,
														18);
										break;
									default:
										throw new RuntimeException(
												"unhandled, deal with it");
									}
								}
								// Every node of the markup gets slot B 23, and nn becomes the
								// closing '>' or its SplitNode.
								nn = wrapRange(
										preserve,
										inlineStart,
										close,
										23);
								// The inserted TextNode becomes the current node with handled
								// cleared, so the content-mode step below marks it as well.
								if (plainStr != null) {
									ListOps.insertAfter(
											nn,
											plainStr);
									nn = plainStr;
									handled = false;
								}
							} else {
								handled = false;
							}
						}
					} else if (str != null
							&& str
									.contentEquals("{")) {
						// An inline tag needs '@' as the very next visible node after '{'. The
						// text up to the first '}' node is then split by parseBraced into a name
						// and a body.
						LayoutNode cs2 = nn
								.nextVisible();
						if (cs2 == lastNodeOfJDTag)
							cs2 = null;

						final CharString afterStr = cs2 == null ? null
								: cs2
										.getText();
						if (afterStr != null
								&& afterStr
										.contentEquals("@")) {
							final LayoutNode inlineStart = nn;
							strBuf.clear();
							final LayoutNode close = appendUntil(
									strBuf,
									inlineStart,
									"}",
									lastNodeOfJDTag);
							if (close != null) {
								final app.javadoc.DocTag htmlTag = app.javadoc.DocTag
										.parseBraced(
												strBuf.getChars(),
												0,
												strBuf.getLength());
								if (htmlTag != null) {
									String tagName = htmlTag.tagName;
									// Only link and linkplain are resolved. Any other inline tag
									// still counts as handled, but nn stays at '{', so only '{' is
									// left without the content mode and the nodes inside are
									// scanned as plain content.
									if (tagName != null
											&& (tagName
													.equals("link")
											|| tagName
													.equals("linkplain"))) {
										strBuf.clear();
										strBuf.write(htmlTag.tagText);
										source.setSource(strBuf);
										final InlineTag inlineStruct = app.javadoc.DocTag
												.parseTagBody(source);
										if (inlineStruct != null) {
											// The walk starts two nodes after '{', at the tag
											// name, so parseReference begins with the text
											// following the name and is bounded by the closing
											// brace.
											parseReference(
													inlineStart.nextVisible()
															.nextVisible(),
													close);

											// do binding
											tag.resetState();
											inlineStruct
													.resolve(
															tree,
															tr,
															cui,
															JavaJump
																	.resolveSource(tag));
											if (inlineStruct
													.clearActive() != null) {
												final boolean binding = strict;
												inlineStruct.flagged = !binding;
												// The InlineTag goes before '{', and the whole
												// braced range, braces included, is marked with 24,
												// with 25 on '}'.
												ListOps.insertBefore(
														inlineStart,
														inlineStruct);
												nn = wrapRangeSpan(
														binding,
														inlineStart,
														close,
														24,
														25);
												if (inlineStruct.flagged == false
														&& binding) {
													wrapRangeSpan(
															false,
															inlineStruct,
															inlineStruct,
															24,
															25);
												}
											} else {
												// An unresolved link moves nn to '}', so its inner
												// nodes are left without the content mode.
												nn = close;
											}
										}
										// With verbose on, a link that failed to parse or resolve
										// is printed together with its name and text, the file's
										// relative path, and the depth that StatusHelper gives for
										// '{' relative to the tag's anchor.
										if (verbose) {
											if (inlineStruct == null
													|| inlineStruct
															.clearActive() == null) {
												if (inlineStruct == null) {
													System.out
															.println("FAILED TO PARSE javadoc inline link: ");
												} else
													System.out
															.println("FAILED TO RESOLVE javadoc inline link: "
																	+ inlineStruct
																			.hasFlagTwo());
												System.out
														.println("    --> JAVADOCTAG: "
																+ htmlTag.tagName
																+ ", "
																+ htmlTag.tagText);
												final int linePos = StatusHelper
														.getDepthOf(
																inlineStart,
																SyntaxNode.findAnchorOf(tag));
												System.out
														.println("    --> cui & line: "
																+ cui.getRelativePath()
																+ ", "
																+ linePos);
											}
										}
									}
									handled = true;
								} else
									handled = false;
							}
						} else
							handled = false;
					} else if (str != null
							&& str
									.contentEquals("&")) {
						// An entity needs three visible nodes in a row: '&', a node with text, and
						// ';'.
						final LayoutNode cs2 = nn
								.nextVisible();
						if (cs2 != null
								&& cs2 != lastNodeOfJDTag
								&& cs2
										.getText() != null) {
							final LayoutNode afterColon = cs2
									.nextVisible();
							if (afterColon != null
									&& afterColon
											.getText() != null
									&& afterColon
											.getText()
											.contentEquals(
													";")) {
								final CharString symbol = cs2
										.getText();
								final CharString plain;
								// Known names map to plain text; for example, lt gives "<" and le
								// gives "<=". An unknown name maps to null, but its three nodes
								// are still marked with 23 and counted as handled.
								if (symbol
										.contentEquals("nbsp")) {
									plain = CharString
											.fromString(" ");
								} else if (symbol
										.contentEquals("lt")) {
									plain = CharString
											.fromString("<");
								} else if (symbol
										.contentEquals("gt")) {
									plain = CharString
											.fromString(">");
								} else if (symbol
										.contentEquals("amp")) {
									plain = CharString
											.fromString("&");
								} else if (symbol
										.contentEquals("quot")) {
									plain = CharString
											.fromString("\"");
								} else if (symbol
										.contentEquals("sect")) {
									plain = CharString
											.fromString(
													"\u00A7");
								} else if (symbol
										.contentEquals("le")) {
									plain = CharString
											.fromString("<=");
								} else if (symbol
										.contentEquals("times")) {
									plain = CharString
											.fromString("x");
								} else if (symbol
										.contentEquals("plusmn")) {
									plain = CharString
											.fromString("+-");
								} else
									plain = null;

								final LayoutNode trasplant;
								if (plain != null
										&& strict) {
									trasplant = new TextNode(
											plain);
									LayoutBits
											.setSlotB(
													trasplant,
													18);
								} else
									trasplant = null;
								// end is the ';' node.
								final LayoutNode start = nn;
								final LayoutNode end = cs2.nextVisible();
								final boolean wrap = strict && trasplant != null;
								// In strict mode, the plain text goes after ';' as a TextNode with
								// slot B 18, and the entity is wrapped. nn then moves to the new
								// node with handled false, so that node takes the content mode.
								if (wrap && trasplant != null) {
									nn = trasplant;
									ListOps.insertAfter(
											end,
											trasplant);
									wrapRange(
											wrap,
											start,
											end,
											23);
									handled = false;
								} else {
									nn = wrapRange(
											false,
											start,
											end,
											23);
									handled = true;
								}
							}
						}
					}
					// This step covers nodes that no handler consumed, as well as inserted
					// TextNodes. When the mode is 18, any slot B value already on the node is left
					// unchanged.
					if (handled == false) {
						// apply the current html content mode to the node
						htmlParser
								.updateContentMode();
						LayoutBits
								.writeMode(
										nn,
										htmlParser.formatFlags
								);
						if (htmlParser.contentMode != 18) {
							LayoutBits.setSlotB(nn, htmlParser.contentMode);
						}
					}
				}
				if (nn == lastNodeOfJDTag) {
					// mark the doc tag's bounds
					LayoutBits
							.setSlotB(
									tag.resetRow(),
									19);
					LayoutBits
							.setSlotB(
									tag.isLast(),
									19);
					return;
				}
				// Here nn is the ChainNode that stopped the scan.
				lineNode = nn.nextVisible();
				taggedLayoutMode++;
			}
		}
		if (tag.state == 1 && strict == false) {
			stripInlineNodes(tag);
			tag.state = 0;
			InlineTagProcessor.processInlineTagsReporting(strict, cui, tag, verbose);
			return;
		} else if (tag.state == 2 && strict == true) {
			stripInlineNodes(tag);
			tag.state = 0;
			InlineTagProcessor.processInlineTagsReporting(strict, cui, tag, verbose);
			return;
		}
		stripInlineNodes(tag);
		tag.state = 0;
		InlineTagProcessor.processInlineTagsReporting(strict, cui, tag, verbose);
	}

	/**
	 * Only a single ConstantNode holding a Java identifier is accepted, and its text is appended;
	 * a name spread over several nodes is not joined.
	 */
	private static LayoutNode appendIdentifier(final LayoutNode from,
			GrowableCharBuffer strBuf, final LayoutNode root) {
		if (from == root) 
			return null;
		if(from instanceof ConstantNode) {
			if (JavaLexer.isJavaIdentifier(from.getText())) {
				strBuf.appendText(from.getText());
				return from;
			}
			
		}
		return null;
	}

	private static LayoutNode findAtTag(final LayoutNode cn,
			final LayoutNode root) {
		LayoutNode nn;
		nn = cn;
		// GridRule, DelimiterRule and FullWidthRule nodes are skipped. The first other node is
		// returned only if its text is '@', and null is returned at the root or at a null link.
		while (nn != root && nn != null) {
			if (nn instanceof GridRule == false 
					&& nn instanceof DelimiterRule == false
					&& nn instanceof FullWidthRule == false)
				break;
			nn = nn.nextVisible();
		}
		if (nn == null || nn == root)
			return null;
		final CharString cs1 = nn.getText();
		if (cs1 != null && cs1.contentEquals("@"))
			return nn;
		return null;
	}

	private static LayoutNode nextNonBlank(final ChainNode cn,
			final LayoutNode root) {
		// Same as nextNode, but without the check for a following '@' line.
		return nextNode(cn, root, false);
	}

	/**
	 * Returns the first node after the chain node that is not a whitespace
	 * rule, descending into following chains; null at the root or at an
	 * '@' tag.
	 */
	private static LayoutNode skipInlineGroup(ChainNode cn, LayoutNode root) {
		LayoutNode nn;
		{
			nn = nextNode(cn, root, true);
			while (nn != null && nn != root) {
				if (nn instanceof GridRule || nn instanceof FullWidthRule
						|| nn instanceof DelimiterRule) {
					nn = nn.nextVisible();
					continue;
				}
				if (nn instanceof ChainNode) {
					// Another ChainNode recurses, so a run of consecutive ChainNodes is crossed in
					// one call.
					return skipInlineGroup((ChainNode) nn, root);
				}
				break;
			}
			if (nn == root)
				return null;
			return nn;
		}
	}

	/**
	 * Returns the node after the chain node, skipping a leading comment
	 * asterisk; with blocky set, null if an '@' tag follows.
	 */
	private static LayoutNode nextNode(final ChainNode cn, LayoutNode root,
			boolean blocky) {
		LayoutNode nn;
		nn = cn.nextVisible();
		if (nn == null || nn == root)
			return null;
		{
			LayoutNode asterisk = null;
			{
				asterisk = Comment.findAsteriskNode(nn);
				if (asterisk != null) {
					nn = asterisk.nextVisible();
				}
			}
			if (nn == root)
				return null;
		}
		// blocky lets callers stop before a line that begins a new block tag.
		if (blocky && findAtTag(nn, root) != null)
			return null;
		return nn;
	}

	private static LayoutNode appendUntilEnd(
			final LayoutNode start, 
			GrowableCharBuffer str, final LayoutNode root) {
		// Text is collected from start to the root, crossing line ends through skipInlineGroup,
		// which stops at a line starting with '@'. Whitespace rules become ' ' or '\t'. The last
		// node visited, whitespace rules included, is returned, or null if none is visited.
		LayoutNode lastNonWS, nn, cn;
		cn = start;
		lastNonWS = null;
		while (true) {
			if (cn instanceof ChainNode) {
				cn = skipInlineGroup((ChainNode) cn, root);
				if (cn == null)
					break;
			}
			if (cn == null || cn == root)
				break;
			CharString cs1;
			if ((cs1 = cn.getText()) != null) {
				str.appendText(cs1);
			} else if (cn instanceof FullWidthRule) {
				str.appendChar(' ');
			} else if (cn instanceof GridRule) {
				str.appendChar('\t');
			} else if (cn instanceof DelimiterRule) {
				str.appendChar(' ');
			} 
			lastNonWS = cn;
			nn = cn.nextVisible();
			if (nn == null || nn == root)
				break;
			cn = nn;
		}
		return lastNonWS;
	}

	private static LayoutNode nextTextNode(final LayoutNode start,
			final LayoutNode root) {
		LayoutNode nn, cn;
		// Returns the first node after start that has text, crossing line ends. It returns null
		// when start is null or the root, at the root, or before a line starting with '@'.
		if (start == root || start == null)
			return null;
		cn = start.nextVisible();

		while (true) {
			if (cn instanceof ChainNode) {
				cn = skipInlineGroup((ChainNode) cn, root);
				if (cn == null)
					break;
			}
			if (cn == null || cn == root)
				break;
			if (cn.getText() != null)
				return cn;
			nn = cn.nextVisible();
			if (nn == null || nn == root)
				break;
			cn = nn;
		}
		return null;
	}

	/**
	 * Parses a reference such as Type, Type#member or #member(args) that
	 * follows the node, returning its last node or null.
	 */
	private static LayoutNode parseReference(LayoutNode node,
			LayoutNode root) {
		LayoutNode direct = null;
		node = nextTextNode(node, root);
		CharString cs2;
		cs2 = node == null ? null : node.getText();
		// Any first text other than '#' is read as a type name, followed by an optional '#' and
		// member name and then an optional argument list. For example, 'List', '#', 'add', '(',
		// 'E', ')' returns the ')' node, 'List' alone returns 'List', and '(' without a closing
		// ')' returns null.
		if (cs2 != null && cs2.contentEquals("#") == false) {
			final LayoutNode typeEnd = walkQualifiedName(node, root, false);
			if (typeEnd == null)
				return null;
			direct = typeEnd;
			node = nextTextNode(typeEnd, root);
			cs2 = node == null ? null : node.getText();
		}
		if (cs2 != null && cs2.contentEquals("#")) {
			final LayoutNode member = nextTextNode(node, root);
			if (member == null)
				return null;
			direct = walkQualifiedName(member, root, true);
			if (direct == null)
				return null;
			node = nextTextNode(direct, root);
		}
		cs2 = node == null ? null : node.getText();
		// may have arguments
		if (cs2 != null && cs2.contentEquals("(")) {
			LayoutNode arg = nextTextNode(node, root);
			CharString cs3;
			for (cs3 = arg == null ? null : arg.getText(); cs3 != null
					&& cs3.contentEquals(")") == false; cs3 = arg == null ? null : arg.getText()) {
				arg = nextTextNode(arg, root);
			}
			if (cs3 == null || cs3.contentEquals(")") == false)
				return null;
			direct = arg;
		}
		
		return direct;
	}
	
	private static LayoutNode walkQualifiedName(LayoutNode node,
			LayoutNode root, boolean criteriaPassed) {
		if(node == null)
			return null;
		CharString cs1 = node.getText();
		// With criteriaPassed set, the single identifier node is returned. Otherwise '.'-separated
		// parts are followed and the last part is returned; for example, 'java', '.', 'util' gives
		// 'util'.
		if (cs1 != null && JavaLexer.isJavaIdentifier(cs1)) {
			if (criteriaPassed)
				return node;
			LayoutNode last = node;
			LayoutNode denotesStart;
			for (LayoutNode node2 = nextTextNode(node, root); node2 != null
					&& node2.getText().contentEquals("."); node2 = nextTextNode(denotesStart, root)) {
				denotesStart = nextTextNode(node2, root);
				final CharString cs2 = node.getText();
				if (cs2 == null || JavaLexer.isJavaIdentifier(cs2) == false)
					return null;
				last = denotesStart;
			}
			return last;
		}
		return null;
	}

	/**
	 * Appends the text of the nodes from the given node up to the first
	 * node whose text equals the given string, and returns that node, or
	 * null if the root is reached first.
	 */
	private static LayoutNode appendUntil(GrowableCharBuffer buf,
			final LayoutNode node, final String start,
			final LayoutNode root) {
		LayoutNode _node, nodeAsterisk, cn = node;
		{
			CharString cs1; 
			while (cn != null) {
				// At a ChainNode the walk moves to the next line and skips its asterisk, so the
				// buffer gets no text from the line break or the asterisk.
				if (cn instanceof ChainNode) {
					
					cn = cn.nextVisible();
					if (cn == null || cn == root)
						return null;
					if ((nodeAsterisk = Comment.findAsteriskNode(cn)) != null) {
						cn = nodeAsterisk.nextVisible();
						if (cn == null || cn == root)
							return null;
					}
				}

				if ((cs1 = cn.getText()) != null) {
					buf.appendText(cs1);
				} else if (cn instanceof FullWidthRule) {
					buf.appendChar(' ');
				} else if (cn instanceof GridRule) {
					buf.appendChar('\t');
				} else if (cn instanceof DelimiterRule) {
					buf.appendChar(' ');
				}

				// The match is on one node's text, so the terminator must be a node of its own;
				// for example, '<', 'b', '>' fill the buffer with "<b>" and return the '>' node.
				if (cs1 != null && cs1.contentEquals(start)) {
					return cn;
				}
				_node = cn.nextVisible();
				if (_node == null || _node == root)
					return null;
				_node.getText();
				cn = _node;
			}
			return null;

		}
	}

	private static LayoutNode findNextContent(final LayoutNode node,
			final LayoutNode root, boolean blocky) {
		// Returns the first node after node that is not a whitespace rule, following ChainNodes
		// through nextNode with the given blocky setting. It returns null at the root or when
		// nextNode returns null.
		if (node == root || node == null)
			return null;
		
		LayoutNode cn;
		cn = node.nextVisible();
		while(cn != null && cn != root) {
			if ((cn instanceof GridRule == false && 
					cn instanceof FullWidthRule == false
					&& cn instanceof DelimiterRule == false)
					== false) {
				cn = cn.nextVisible();
				continue;
			}
			if (cn instanceof ChainNode) {
				cn = nextNode((ChainNode) cn, root, blocky);
				continue;
			}
			return cn;
		}
		return null;
	}

	
	private static LayoutNode wrapRange(boolean wrap, 
			final LayoutNode cn, final LayoutNode cn2, final int type) {
		// Uses the same slot B value for every node in the range, including the last one.
		return wrapRangeSpan(wrap, cn, cn2, type, type);
	}
	
	private static LayoutNode wrapRangeSpan(boolean wrap, 
			LayoutNode cn, final LayoutNode cn2, final int type, final int type2) {
		// Every non-ChainNode from cn to cn2 gets type, and the last one marked, cn2 itself unless
		// cn2 is a ChainNode, gets type2 as well. For example, 'Foo', '#', 'bar' with 24 and 25
		// leaves 24, 24 and 25. At a ChainNode the walk enters the next line, marks its asterisk
		// with 20, and skips the leading whitespace rules. With wrap set, each marked node gets a
		// SplitNode, and the walk continues from that SplitNode. cn2 must be reachable through
		// nextVisible, because the loop returns only there.
		LayoutNode targeted = null;
		LayoutNode nodeAsterisk;
		while (true) {
			if (cn instanceof ChainNode) {
				cn = cn.nextVisible();
				if (cn != null && cn != cn2) {
					if((nodeAsterisk = Comment.findAsteriskNode(cn)) != null) {
						LayoutBits.setSlotB(nodeAsterisk, 20);
						cn = nodeAsterisk.nextVisible();
						if (cn != null || cn != cn2) {
							while ((cn instanceof GridRule || 
			    		    	   cn instanceof DelimiterRule || 
			    		    	   cn instanceof FullWidthRule) && cn != cn2) {
			    		    	cn = cn.nextVisible();
			    		    }
						}
					}
				}
			}
			LayoutNode current = cn;
			if (cn instanceof ChainNode == false) {
				LayoutBits.setSlotB(cn, type);
				targeted = cn;
				if (wrap) {
					final SplitNode hsp = new SplitNode(cn);
					hsp.hasFlagTwo();
					current = cn;
					cn = hsp;
				}
			}
			if (current == cn2) {
				if (targeted != null) {
					LayoutBits.setSlotB(targeted, type2);
				}
				return cn;
			}
			cn = cn.nextVisible();
		}
	}

	/**
	 * Inserted plain text uses this subclass so that stripInlineNodes can find and unlink it by
	 * type.
	 */
	static class TextNode extends ConstantNode {

		public TextNode(CharString text) {
			super(text);
		}
		
		public TextNode(String string) {
			super(string);
		}
		
	}

}
