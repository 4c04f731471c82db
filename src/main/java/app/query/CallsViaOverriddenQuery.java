/*
 * A query that accepts every tree but records no uses of its own, because its store and onFinished
 * steps are empty. It reports the base-class total count in its name only after it stops running.
 * It offers a single label and an HTML key text for calls through overridden methods.
 */
package app.query;

import app.tree.MarkedTree;
import app.diagram.nodes.GroupedIntNode;

public class CallsViaOverriddenQuery extends Query {
	
	public SourceMatch.FileFlags getFuture() {
		return new SourceMatch.FileFlags(this);
	}
	
	static final int FLAG_UNUSED = 0;
	
	protected boolean evaluate(final MarkedTree tree) {
		return true;
	}
	
	protected void store(MarkedTree tree) {
	}
	
	protected void onFinished() {
	}
	
	
	public String getName() {
		String str = "calls via overridden methods"; 
		if (isIdle() || isRunning()) {
			return str;
		} else {
			// The count is added only once the query is neither idle nor running, so the name
			// never shows a partial tally while matching is in progress.
			String nn = new GroupedIntNode(this.totalCount()).getText().toString();
			return str + ": " + nn;
		}
	}
	
	public String getDescription() {
		return "hang on...";
	}
	
	
	private static final String[] labels = {
		"calls via overridden methods",
	};

	public int maxLabel() {
		return labels == null ? -1 : labels.length - 1;
	}

	public String[] buildLabels() {
		return labels;
	}

	

	
	public String getKey() {
		return 	" <b>Calls via overriden methods</b> " +
				" <p>" +
				" For any method M, this shows all places where an <i>identifier</i> or <i>super</i> " +
				" or <i>this</i> refers to a method N where: M!=N and M overrides N." + 
				" <p>" + 
				" In other word: this shows all potential calls of M via any of the methods M overrides" + 
				" (via overridden methods).";
	}
}
