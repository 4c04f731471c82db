/*
 * Lists every source tree the query is given, with no filtering. The evaluate method accepts any
 * candidate, and store walks a tree with an anonymous visitor that records one new SourceMatch per
 * visited slot through addUse until the query reports cancellation. The query offers a single
 * label from a static array, and the default index matches that label's only position.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import naja.table.CharString;

public final class AllTypesQuery extends NodeQuery {

	private static final String[] extensions;
	/**
	 * Returned by getDefaultIndex; 0 is the index of the only label in extensions.
	 */
	private static final int defaultIndex = ((0));

	public SourceMatch.FileFlags getFuture() {
		return new SourceMatch.FileFlags(this);
	}

	public int maxLabel() {
		// With the one entry set in the static block, this gives 1 - 1 = 0, the highest valid
		// label index.
		return extensions == null ? -1 : extensions.length - 1;
	}

	/**
	 * Every tree passes, so what gets listed is decided only by what store visits.
	 */
	protected boolean evaluate(MarkedTree candidate) {
		return true;
	}

	static {
		extensions = new String[] { ".java files" };
	}

	protected void store(MarkedTree tree) {
		// A null tree records nothing and does not start a walk.
		if (tree == null) {
			return;
		}

		MarkedTree.Visitor visitor = new MarkedTree.Visitor() {
			{
				bindOwner(AllTypesQuery.this);
			}

			public void onTree(ItemLink tree) {
			}

			public void onSlot(CacheItem slot) {
				// Cancellation is checked before each slot; setting stop and returning leaves the
				// current slot unrecorded.
				if (isCancelled()) {
					this.stop = true;

					return;
				}

				// A fresh match object is made for each slot, so no two recorded slots share one.
				SourceMatch match = new SourceMatch(0, -1, 1);
				addUse(slot, match);
			}

			private final void bindOwner(AllTypesQuery owner) {
			}
		};

		tree.visitRecursive(visitor, false);
	}

	protected void onFinished() {
	}

	public String getName() {
		return "All Files (File Browser)";
	}

	public String getDescription() {
		return "still searching...";
	}

	public String[] buildLabels() {
		return extensions;
	}

	public String getKey() {
		return " <b>All Types, organized alphabetically (per package (and sub-packages))</b> "
				+ " <p> On the lower left, select a package (click over it twice to also select subpackages)"
				+ " and Juliet will display all the types within the selected package(s) on the right,"
				+ " organized alphabetically. You can further limit which types are displayed"
				+ " by choosing one or more of the labels displayed in the upper left"
				+ " (<i>interfaces, classes, anonymous types, etc</i>)."
				+ " <p> If you want the types organized in a type hierarchy instead, use"
				+ " the <bType Hierarchies</b> query, just above this one."
				+ " <p> <b>Note:</b> Whenever you click over the <i>Package</i> button in the source"
				+ " code area, Juliet jumps to this query to show the source file's package.";
	}

	static int getDefaultIndex() {
		return defaultIndex;
	}

	public AllTypesQuery(CharString name) {
		super(name);
	}
}
