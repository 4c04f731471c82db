/*
 * A query that accepts every tree and records no uses, because store and onFinished are empty. It
 * supplies fixed name, description and key strings and one "none" label, so maxLabel returns 0.
 */
package app.query;

import app.tree.MarkedTree;
import naja.table.CharString;

public final class FindEntitiesQuery extends NodeQuery {
	
	public SourceMatch.FileFlags getFuture() {
		return new SourceMatch.FileFlags(this);
	}
	
	protected boolean evaluate(MarkedTree tree) {
		return true;
	}

	protected void store(MarkedTree tree) {
	}
	
	protected void onFinished() {
		
	}
	
	
	
	public String getName() {
		return "FindEntities (special, for fast navigation)";
	}
	
	public String getDescription() {
		return "still searching...";
	}
	
	
	private static final String[] labels = {
		"none",
	};
	
	
	public int maxLabel() {
		return labels == null ? -1 : labels.length - 1;
	}
	
	public String[] buildLabels() {
		return labels;
	}
	
	public FindEntitiesQuery(CharString query) {
		super(query);
	}
	
	public String getKey() {
		return "coucou";
	}
	
}
