package app.javadoc;

import app.text.rule.ChainNode;

/**
 * Chain node holding a closed flag and depth6, starting at -1.
 */
public class ParseState extends ChainNode {
	boolean closed = false;
	int depth6 = -1;

	ParseState() {
		super(false);
	}
}
