/*
 * Collects the entities used inside a selected target (a cache item, class, typed item, method or
 * field) and sorts each use into one of six kinds. A constructor records the target and derives
 * the owning entity from it. store builds a WalkListener and calls collectUses, which compiles
 * that entity, finds the token range covering the target and hands it to TreeWalker.walkRange. The
 * walk calls the listener for each resolved token, and the listener classifies the link and files
 * an EntityMatch under the link's own scope through addUse.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Composer;
import app.tree.FieldItem;
import app.tree.Item;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.Resolution;
import app.tree.Token;
import app.tree.TypedItem;
import app.types.TypeRelation;
import naja.buffer.ObjectCache;
import naja.table.CharString;
import app.view.AppFiles;
import app.diagram.nodes.GroupedIntNode;

public class DependsOnQuery extends Query {

	private static final boolean ENABLED_FLAG = false;
	
	/**
	 * These kind values are indexes into labels, so their order must match it; six labels give
	 * maxLabel a value of 5.
	 */
	private static final int KIND_TYPE_CREATION 		= 0;
	private static final int KIND_TYPE_NON_CREATION 		= 1;
	private static final int KIND_CONSTRUCTOR 	= 2;
	private static final int KIND_METHOD_CALL 		= 3;
	private static final int KIND_FIELD_READ 		= 4;
	private static final int KIND_FIELD_WRITE 		= 5;
	
	private static final String[] labels = {
		"uses of Types: creation",
		"uses of Types: non-creation",
		"uses of Constructors",
		"uses of Methods (calls)",
		"uses of Fields: reads",
		"uses of Fields: writes",
	};

	/**
	 * target_ is the selected object and decides which token range is walked; entity is the cache
	 * item that holds it and is what gets compiled.
	 */
	private final Object target_;
	private final CacheItem entity;
	
	
	public SourceMatch.FileFlags getFuture() {
		return new SourceMatch.FileFlags(this);
	}
	
	public int maxLabel() {
		return labels == null ? -1 : labels.length - 1;
	}
	
	protected boolean evaluate(MarkedTree tree) {
		return true;
	}
	
	protected void store(final MarkedTree tree) {
		WalkListener parseResult = new WalkListener() {
			private final TokenNameFormatter.Selection selection = new TokenNameFormatter.Selection();

			
			protected void onVisit(Token resolvedPathToken, Object link, int relation) {
				// A relation of 31 or more is folded to 0, so it matches none of the codes below;
				// for a field link that means the exception is thrown.
				int jls = relation;
				if (jls >= 31) {
					jls = 0;
				}
				int type = KIND_TYPE_NON_CREATION;
				CacheItem entity = null;
				int depth = -1;
				// The instanceof tests run in order, so a link that is a TypedItem counts as a
				// constructor even if a later test would also match it.
				if (link instanceof TypedItem) {
					type = KIND_CONSTRUCTOR;
				} else if (link instanceof MethodItem) {
					type = KIND_METHOD_CALL;
				} else if ( (link instanceof FieldItem) ) {
					if (jls == 23) { // FieldAccess R
						type = KIND_FIELD_READ;
					} else if (jls == 24) { // FieldAccess W
						type = KIND_FIELD_WRITE;
					} else {
						throw new RuntimeException("unknown jls label: " + jls);
					}
				} else if (link instanceof ClassInfo) {
					// Class links count as creation only for relations 16, 17 and 18; every other
					// relation leaves the default non-creation kind.
					if (jls == 17 || jls == 18 || jls == 16) {
						type = KIND_TYPE_CREATION;
					}
				} else {
					return;
				}
				// Item links give their scope and lineNo, while all other links reaching here are
				// cast to ClassInfo and give their binding and depth.
				if (link instanceof Item) {
					Item idlr = (Item)link;
					entity = idlr.getScope();
					depth = idlr.lineNo;
				} else {
					ClassInfo classInfo = (ClassInfo)link;
					entity = classInfo.getBinding();
					depth = classInfo.depth;
				}
				// A link without an owning entity cannot be grouped, so it produces no use.
				if (entity == null) {
					return;
				}
				
				// One Selection is reused for every visit; reset clears it before emitEndpoint
				// fills value and kind for this link.
				TokenNameFormatter.emitEndpoint(selection.reset() ,link);
				
				SourceMatch npo = new EntityMatch(
						type,
						selection.value,
						selection.kind,
						getEntity(DependsOnQuery.this),
						resolvedPathToken.clearRow()
                );
				addUse(entity,npo);		
			}
		};
		
		ObjectCache imap = new ObjectCache(1000);
		collectUses(new Composer(), tree.acquireHelper(), parseResult, imap);
	}
	protected void onFinished() {
	}


	public String getName() {
		String str = "Uses(DependsOn)";  
		if (isIdle()) {
			return str;
		} else {
			CharString ns = GroupedIntNode.format(this.totalCount());
			return str + ": " + ns; 
		}
	}
	
	public String getDescription() {
		return "hang on ...";
	}
	
	
	
	
	public String[] buildLabels() {
		return labels;
	}
	
	/**
	 * The timestamps separate compile time (t2 - t1) from the walk (t3 - t2), and they are printed
	 * only in debug mode. If compile returns null, nothing is walked, but the timings still print.
	 */
	public final void collectUses(final Composer composer, final TypeRelation resolver, final WalkListener onParse, final ObjectCache cache) {
		Object obj = this.target_;
		final CacheItem selcs = entity;
		long t1 = System.currentTimeMillis();
		Resolution compiled = composer.compile(selcs);
		long t2 = System.currentTimeMillis();
		if (compiled != null) {
			Token emt;
			Token lst;
			// A whole cache item is walked from its first node to its last. An Item or ClassInfo
			// is located by its lineNo or depth, and any other target, or a lookup that finds no
			// node, throws.
			if (obj instanceof CacheItem) {
				emt = compiled.nodeAt(0);
				lst = compiled.lastNode();
			} else {
				Token found;
				if (obj instanceof Item) {
					Item it = (Item)obj;
					found = compiled.nodeAt(it.lineNo);
				} else if (obj instanceof ClassInfo) {
					ClassInfo ci = (ClassInfo)obj;
					found = compiled.nodeAt(ci.depth);
				} else {
					throw new RuntimeException("hein?: " + obj);
				}
				if (found == null) {
					throw new RuntimeException("hein?: fon null for " + obj);
				}
				// from the start of the member's declaration to its end
				emt = found.getLink();
				lst = emt.findPreviousSibling();
			}
			TreeWalker.walkRange(this, resolver, selcs, emt, lst, onParse, cache);
		}
		long t3 = System.currentTimeMillis();
		if (AppFiles.debug) {
			System.out.println("--" + this + " timings:");
			System.out.println("\t: retrieval took: " + (t2 - t1));
			System.out.println("\t: resolution tool: " + (t3 - t2));
		}
	}

	public String getKey() {
		return 	" <b>Depends On:</b> " +
				" <p>" +
				" Juliet resolves all use sites (identifiers/super/this) syntactically located anywhere within the selected entity E" +
				" and displays all the <i>used entities</i> these identifiers refer to. CLick over a used entity" +
				" to highlight, in source code, all places (ids/super/this) within E that use it.";
	}

	/**
	 * Package-level accessors let other classes in the package read the enabled flag and the kind
	 * constants without exposing the fields.
	 */
	static boolean getEnabledFlag() {
		return ENABLED_FLAG;
	}
	static int getConstructorKind() {
		return KIND_CONSTRUCTOR;
	}
	static int getTypeCreationKind() {
		return KIND_TYPE_CREATION;
	}
	static int getTypeNonCreationKind() {
		return KIND_TYPE_NON_CREATION;
	}
	static int getMethodCallKind() {
		return KIND_METHOD_CALL;
	}
	static int getFieldWriteKind() {
		return KIND_FIELD_WRITE;
	}
	static int getFieldReadKind() {
		return KIND_FIELD_READ;
	}
	/**
	 * Returns the compiled entity; the listener passes it into every EntityMatch it builds.
	 */
	static CacheItem getEntity(DependsOnQuery dependsOnQuery) {
		return dependsOnQuery.entity;
	}
	
	/**
	 * A cache item is its own entity. The other constructors use the class binding or the member's
	 * scope, so the compiled unit is the one containing the target.
	 */
	public DependsOnQuery(CacheItem target) {
		this.target_ = target;
		entity = target;
	}
	
	public DependsOnQuery(ClassInfo target) {
		this.target_ = target;
		entity = target.getBinding();
	}
	
	public DependsOnQuery(TypedItem target) {
		this.target_ = target;
		entity = target.getScope();
	}
	
	public DependsOnQuery(MethodItem target) {
		this.target_ = target;
		entity = target.getScope();
	}
	
	public DependsOnQuery(FieldItem target) {
		this.target_ = target;
		entity = target.getScope();
	}
}
