/*
 * Scaled-width rule node that also records an inline flag.
 */
package app.javadoc;

import app.text.rule.ScaledWidthRule;

public class FlagNode extends ScaledWidthRule {
	public final boolean inlineFlag;

	FlagNode(int width, boolean inlineFlag) {
		super(width);
		this.inlineFlag = inlineFlag;
	}
}
