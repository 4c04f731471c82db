/*
 * Times one pass over every compilation unit of a tree. Each unit is compiled into a Resolution
 * and, unless only resolving is asked for, its tokens are walked while ResolveState keeps a stack
 * of scopes. walkTree goes through tokens in order: open nodes go on the caller's pool, and prefix
 * nodes go on the shared smallPool. walkTreeTokens instead recurses over sibling chains and pushes
 * a scope for each prefix node. ResolveState's pool is that same static smallPool, so the two
 * share it. begin must come before enter, and each enter or pushNode needs a matching exit or
 * popNode.
 */
package app.query;

import opcode.dispatch.PropertyKinds;
import app.types.NameResolver;
import app.types.TypeRelation;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Composer;
import app.tree.ItemLink;
import app.tree.MarkedTree;
import app.tree.SyntaxNode;
import app.tree.Resolution;
import app.tree.SyntaxNode2;
import app.tree.Token;
import app.tree.TreeAdapter;
import naja.buffer.DualKeyTable;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.table.XString;
import app.colorize.SchematicTool;

public class ResolverBenchmark {

	/**
	 * Installs a fresh ResolveState as NameResolver.callback before the visit. Only the graph
	 * reset and the full visit are timed, not the setup. With only_resolve true, just the compile
	 * step runs for each unit.
	 */
	public final static void benchmarkResolve(MarkedTree tree, boolean only_resolve){
		Composer composer = new Composer();

		TypeRelation methods = tree.acquireHelper();

		ObjectCache pool = new ObjectCache(1000);
		TypeRelation.Listener listener = new TypeRelation.Listener();
		final ResolveState state = new ResolveState();
		// reset calls begin with all nulls, which clears smallPool and forgets any earlier unit.
		state.reset();

		NameResolver.callback = state;

		// The walker is constructed and dropped; only what its constructor does with the tree
		// matters here.
		new CuiWalk(tree, null, false);

		MarkedTree.Visitor visitor = new MarkedTree.Visitor() {

			@Override
			public void onTree(ItemLink link)
			{ }

			@Override
			public void onSlot(CacheItem unit)
			{
				Resolution root = resolveRoot(unit, composer);
				if (!only_resolve) walkTree(state, unit, root, methods, pool, listener);
			}

			@Override
			public void onCell(ClassInfo info)
			{ }
			
		};

		// Wall-clock milliseconds; the NameResolver counters printed afterwards come from this
		// run.
		long time = System.currentTimeMillis();
		methods.graph.reset();
		tree.visit(visitor);
		time = System.currentTimeMillis()-time;
		if (only_resolve) System.out.println("retrieving "+"WITHOUT"+" resolving all ids took: "+time);
		else System.out.println("retrieving all and resolving all ids took: "+time);
		
		System.out.println("AND STATS FROM LEX ARE:    vidfromtoken: "+NameResolver.innerCalls);
		System.out.println("AND STATS FROM LEX ARE: vidfromNONtoken: "+NameResolver.outerCalls);
		System.out.println("AND STATS FROM LEX ARE:    midfromtoken: "+NameResolver.directSeen);
		System.out.println("AND STATS FROM LEX ARE: midfromNONtoken: "+NameResolver.indirectSeen);
		System.out.println("AND STATS FROM LEX ARE:    tidfromtoken: "+NameResolver.directHits);
		System.out.println("AND STATS FROM LEX ARE: tidfromNONtoken: "+NameResolver.indirectHits);

	}

	/**
	 * The composer is reused for every unit, so result belongs to the latest compile. Null is
	 * returned when compile yields null.
	 */
	public static Resolution resolveRoot(CacheItem unit, Composer composer)
	{
		Resolution root = null;
		Object in = composer.compile(unit);
		if (in != null) root = composer.result;

		return root;
	}
	public static void walkTree(ResolveState state, CacheItem unit, Resolution root, TypeRelation methods, ObjectCache pool, TypeRelation.Listener listener)
	{
		// Global debug switch, set before each unit is walked.
		NameResolver.debugEnabled = true;
		state.begin(unit, root, methods, pool, listener);

		state.enter(unit);

		SyntaxNode2 token = root.nodeAt(0);

		int level = 0;
		SyntaxNode2 pTok = null;
		SyntaxNode2 closer = null;

		// Clearing keeps nodes left from the previous unit out of peek.
		pool.clear();
		for(; token != null; token = token.nextToken()){

			// Level tracking: after a boundary token, the top of pool is popped and level falls
			// back to the new top's level, or 0 when pool is empty. Example: A (level 1) is
			// pushed, so level is 1. B (level 3) is pushed, so level is 3. If B is a boundary, the
			// next token pops B, peeks A, and level returns to 1.
			if (pTok != null && pTok.isBoundary){

				pool.pop();
				closer = (SyntaxNode2)pool.peek();
				level = closer==null?0:closer.level;
			}
			if (token.level != 0){
				pool.push(token);
				level = token.level;
			}

			// smallPool mirrors prefix/suffix nesting. exit later requires the unit to be back on
			// top, so these pushes and pops must balance within the unit.
			if (token.isSuffixWithParent()){
				smallPool.pop();
			}else 
				if (token.isPrefixWithParent()){
					smallPool.push(token);
			}

			// Unflipped tokens are skipped, but pTok still advances so the boundary check on the
			// next token sees them.
			if (!token.setFlipped()) {
				pTok = token;
				continue;
			}

			int root1 = token.getKind();

			// Only move-kind tokens and kind 40 are probed against the type relation.
			if (PropertyKinds.isMoveKind(root1) || root1==40){
				// only the lookup itself is exercised, its result is not used
				methods.containsType(token);
			}

			pTok = token;

		}

		state.exit(unit);

	}

	/**
	 * Same level tracking as walkTree, but each declaration subkind is checked against the tree's
	 * shape and a RuntimeException is thrown when an expectation fails. Subkinds 13, 14 and 15 go
	 * to declareLocal, 11 and 16 go to declareMember, and 17 and 12 are only checked.
	 */
	public static void walkNodes(CacheItem unit, Resolution root, TypeRelation methods, ObjectCache pool, TypeRelation.Listener listener)
	{
		SyntaxNode2 token = root.nodeAt(0);

		int level = 0;
		SyntaxNode2 pTok = null;
		SyntaxNode2 closer = null;
		
		int subkind,alias;
		SyntaxNode2 first, flagged;
		SyntaxNode2 link, owner;

		pool.clear();
		for(; token != null; token = token.nextToken()){

			if (pTok != null && pTok.isBoundary){

				pool.pop();
				closer = (SyntaxNode2)pool.peek();
				level = closer==null?0:closer.level;
			}
			if (token.level != 0){
				pool.push(token);
				level = token.level;
			}

			if (!token.setFlipped()) {
				pTok = token;
				continue;
			}

			if (!token.isNameNode())
			{
				// For this/super, the linked node's kind picks an alias: 30/31 for kinds 46, 62,
				// 47, 63, and 19/20 for kinds 44, 50, 45, 51. In both groups, some ancestor
				// reached by getDepth must be of a move kind.
				if (token.isThisRef()||token.isSuperRef()){

					link = (SyntaxNode2) token.getLink();
					alias = link.getKind();
					if (alias==46||alias==62||alias==47||alias==63){

						alias = token.isThisRef()?30:31;
						owner = link;
						while (!PropertyKinds.isMoveKind(owner.getKind()) && (owner = (SyntaxNode2) owner.getDepth()) != null);
						if (owner==null) throw new RuntimeException("very weird");

						// Only the first group also requires the token's owner to be a prefix
						// node.
						SyntaxNode2 next = (SyntaxNode2) token.getOwner();
						if (!next.isPrefixNode()) throw new RuntimeException("mais zut: "+next.getText());
					}
					else
					if (alias==44 || alias==50 || alias==45 || alias==51){
						alias = token.isThisRef()?19:20;
						owner = link;
						while (!PropertyKinds.isMoveKind(owner.getKind()) && (owner = (SyntaxNode2) owner.getDepth()) != null);
						
						if (owner==null) throw new RuntimeException("very weird");
					}

				}

				pTok = token;
				continue;
			}

			subkind = token.subkind;
			if (subkind != 14 && subkind != 15 && subkind != 13){
				if (subkind != 16 && subkind != 11){

					if (subkind==17){

						flagged = (SyntaxNode2) token.printSubkind();
						first = (SyntaxNode2) token.getPreviousBar();
						// A subkind-17 name must sit after a bar of level 48.
						if (first.level != 48) throw new RuntimeException("huh?: "+first+", "+first.level);
						token.markResolved();

					} else if (subkind==12){

						// A subkind-12 name needs an owner root of kind 60 and an enclosing
						// move-kind ancestor above it.
						owner = (SyntaxNode2) token.findOwnerRoot();
						if (owner == null || owner.getKind() != 60) throw new RuntimeException("very weird");

						while ((owner = (SyntaxNode2) owner.getDepth()) != null && !PropertyKinds.isMoveKind(owner.getKind()));
						if (owner == null) throw new RuntimeException("very weird");
					}

					pTok = token;
					continue;
				}

				first = (SyntaxNode2) token.getPreviousBar();
				flagged = (SyntaxNode2) token.printSubkind();
				
				// declareMember receives the innermost open node (top of pool) and the current
				// level.
				CuiWalk.declareMember((SyntaxNode2) pool.peek(), level, token, subkind, first, flagged);

				if (subkind==16){

					// Subkind 16 requires a bar of level 52, then marks the bar declared and the
					// token resolved.
					if (first.level != 52) throw new RuntimeException("huh?: "+first+", "+first.level);
					first.markDeclared();
					token.markResolved();

				} else if (subkind==11){

					// Subkind 11 mirrors subkind 12 but expects an owner root of kind 61.
					owner = (SyntaxNode2) token.findOwnerRoot();
					if (owner == null || owner.getKind() != 61) throw new RuntimeException("very weird");

					while ((owner = (SyntaxNode2) owner.getDepth()) != null && !PropertyKinds.isMoveKind(owner.getKind()));
					if (owner == null) throw new RuntimeException("very weird");

				}
				pTok = token;
				continue;
			}

			first = (SyntaxNode2) token.getPreviousBar();
			flagged = (SyntaxNode2) token.printSubkind();
			
			CuiWalk.declareLocal((SyntaxNode2) pool.peek(), level, token, subkind, first, flagged);

			if (subkind==14){

				first.markDeclared();
				token.markResolved();

			} else if (subkind==15){

				// Whether or not the bar's owner root has kind 55, the bar ends up declared and
				// the token resolved.
				owner = (SyntaxNode2) first.findOwnerRoot();
				if (owner != null && owner.getKind() == 55){

					if (owner == null || owner.getKind() != 55){
						throw new RuntimeException("very weird "+owner+", "+(owner!=null?owner.getKind():-9999));
					}

					first.markDeclared();
					token.markResolved();
				}else{

					first.markDeclared();
					token.markResolved();

				}

			} else if (subkind==13){

				// Subkind 13 looks two owner roots up and expects kind 58. Diagnostics are printed
				// before throwing.
				owner = (SyntaxNode2) token.findOwnerRoot().findOwnerRoot();
				if (owner == null || owner.getKind() != 58){
					System.out.println("BUG ... "+owner+", "+(owner==null?99999:owner.getKind())+", cui: "+unit.getName()+", g.nv(): "+token.getKind());
					System.out.println("           : "+((SyntaxNode) owner.findOwnerRoot()).joinLeading(10));
					throw new RuntimeException("very weird "+owner+", "+(owner!=null?owner.getKind():-9999));
				}

				while ((owner = (SyntaxNode2) owner.getDepth()) != null && !PropertyKinds.isMoveKind(owner.getKind()));
				if (owner == null) throw new RuntimeException("very weird");
			}

			pTok = token;

		}

	}
	
	/**
	 * A recursive variant of walkTree: scopes are opened through ResolveState instead of pool,
	 * with the same begin, enter and exit framing.
	 */
	public static void walkTreeTokens(ResolveState state, CacheItem unit, Resolution root, TypeRelation methods, ObjectCache pool, TypeRelation.Listener listener)
	{
		NameResolver.debugEnabled = true;
		state.begin(unit, root, methods, pool, listener);

		state.enter(unit);
		visitChain(root.nodeAt(0), state);
		state.exit(unit);
	}
	/**
	 * visitChain follows nextSibling2 links. Prefix nodes open a nested scope. Other flipped
	 * tokens must be leftBounded, else it throws. visitSkipping returns the last token it handled,
	 * and the loop continues from that token's next sibling.
	 */
	public static void visitChain(SyntaxNode2 pTok, ResolveState state)
	{

		for(; pTok != null; pTok = pTok.nextSibling2()){

			if (pTok.isPrefixNode()){
				visitNode(pTok, state);
				continue;
			}

			if (!pTok.setFlipped()) continue;

			if (!pTok.leftBounded) throw new RuntimeException("assumption violation");

			pTok = visitSkipping(pTok, state);		
		}

	}
	/**
	 * A prefix end opens no scope. Otherwise the chain after the node runs inside one
	 * pushNode/popNode pair.
	 */
	private static void visitNode(SyntaxNode2 pTok, ResolveState state)
	{
		if (pTok.isPrefixEnd()){
			
			return;
		}else
			state.pushNode(pTok);

		visitChain(pTok.nextToken(), state);
		state.popNode();

	}
	/**
	 * Follows findOwner from token until null and pushes an entry for each token of kind six,
	 * seven or eight, counting them. At the end, unless leftBounded is set, that many entries are
	 * discarded. Example: kind 8, then kind 6 with the state unflagged gives a counter of 2,
	 * leftBounded false, and two discards. If the last kind-six token saw the state flagged, the
	 * entries stay on the stack.
	 */
	private static SyntaxNode2 visitSkipping(SyntaxNode2 token, ResolveState state)
	{
		boolean leftBounded = false;
		SyntaxNode2 prevToken = token;

		int scopeTerminationCounter = 0;

		for(;;){
			if (token == null){
				if (leftBounded) return prevToken;

				for(;scopeTerminationCounter-- > 0;){
					state.discard();
				}
				return prevToken;

			}
			if (token.isKindEight() || token.isKindSeven()){

				scopeTerminationCounter++;
				leftBounded = false;

				state.pushAnnotated(token, true);

			} else
			if (token.isKindSix()){

				scopeTerminationCounter++;
				state.pushAnnotated(token, !(leftBounded = state.isFlagged()));

			}else
			if (token.isPrefixNode()){

				visitNode(token, state);

			}else{

				int root = token.getKind();

				if (PropertyKinds.isMoveKind(root) || root == 40){
					// When the type is known, every prefix node from token to the end of its
					// dereference chain is visited by following findOwner. token then jumps to
					// that end, so the outer loop resumes past the chain.
					if (state.checker.containsType(token)){

						// visit every prefix node up to the end of the dereference chain
						SyntaxNode2 start = token;
						SyntaxNode2 end = (SyntaxNode2)TreeAdapter.skipDerefRight(token);
						SyntaxNode2 node = start;

						for (;;){

							if (node.isPrefixNode()) visitNode(node, state);

							if (node == end){
								token = end;
								break;
							}

							node = (SyntaxNode2)node.findOwner();

						}

					}
				}
			}

			// prevToken always holds the last non-null token, which is what gets returned.
			prevToken = token;
			token = (SyntaxNode2)token.findOwner();
		}
	}
		
	// scope stack used while resolving the identifiers of one compilation unit
	public static class ResolveState
	{
		
		// separates the entries of nested scopes on the stack
		private final static Object marker = new Object();
		// stored for entries that were looked up without a result
		private final static Object blank = new Object();

		/**
		 * The unit or node entered most recently; popNode sets it from smallPool.
		 */
		private Object current;

		/**
		 * Taken from resetRow of the latest pushed node; begin and enter clear it.
		 */
		private boolean flagged = false;

		/**
		 * Aliases the static smallPool, so every ResolveState and walkTree share one stack.
		 */
		public final ObjectCache pool = ResolverBenchmark.smallPool;
		public CacheItem currentUnit;
		public Resolution currentRoot;

		public TypeRelation checker;
		public TypeRelation.Listener listener;
		
		
		/**
		 * Lookup codes: 17 when no entry exists, 18 when one exists, even a blank one.
		 */
		public final static int FLAG_NONE = 17;
		private final static int FLAG_SOME = 18;

		/**
		 * Scope entries separated by marker objects. map and pairMap cache lookups for the current
		 * unit.
		 */
		private final ObjectCache stack = new ObjectCache(500);
		private final ObjectHashMap map = new ObjectHashMap(100);
		private final DualKeyTable pairMap = new DualKeyTable(1000);

		public final void reset(){

			begin(null, null, null, null, null);

		}

		/**
		 * Clears smallPool but not the scope tables; enter clears those.
		 */
		public final void begin(CacheItem unit, Resolution root, TypeRelation methods, ObjectCache pool, TypeRelation.Listener listener)
		{
			currentUnit = unit;
			currentRoot = root;
			checker = methods;
			this.listener = listener;

			if (this.pool != null) this.pool.reset();
			current = null;

			flagged = false;

		}

		/**
		 * Starts a unit: tables are emptied, the unit goes on smallPool and a marker opens the
		 * outermost scope.
		 */
		public final void enter(CacheItem unit)
		{
			clearStacks();

			pool.push(unit);
			current = unit;

			flagged = false;

			stack.push(marker);
		}
		public final void exit(CacheItem unit)
		{
			// smallPool must have the unit on top, meaning every node pushed since enter was
			// popped.
			if (pool.peek() != unit) throw new RuntimeException("BUG");

			pool.pop();

			Object c = null;
			while((c = stack.pop())!=marker);
			clearStacks();

		}

		private void clearStacks()
		{
			stack.clear();
			map.clear();
			pairMap.clear();

		}

		/**
		 * Opens a nested scope for a prefix node, mirrored by popNode.
		 */
		public final void pushNode(SyntaxNode2 token)
		{
			pool.push(token);
			current = token;

			flagged = token.resetRow();

			stack.push(marker);
		}

		public final boolean isFlagged()
		{
			return flagged;
		}

		public final void pushAnnotated(SyntaxNode2 token, boolean scoping)
		{

			stack.push(token);
		}

		/**
		 * Pops entries down to and including the nearest marker, closing exactly one scope.
		 */
		public final void popNode()
		{
			current = pool.pop();
		
			Object c = null;
			while(((c = stack.pop())!=marker));
		}

		/**
		 * Removes a single entry; visitSkipping calls it once per entry it pushed.
		 */
		public final void discard()
		{
			stack.pop();
		}

		/**
		 * Searches only the innermost scope, top down, stopping at its marker. Names are compared
		 * by reference, so the key must be the same XString instance. Example: with [marker, a,
		 * b], looking for a's name checks b, then returns a.
		 */
		public final SyntaxNode2 findByKey(XString key)
		{
			int size = stack.size();
			Object token = null;

			do{

				if ((token = stack.get(--size))==marker){
					return null;
				}
				if (((SyntaxNode2)token).name == key){
					return (SyntaxNode2)token;
				}

			}while(true);

		}
		/**
		 * skipSize whole scopes are passed over first. Example: with [marker, x, marker, y] and
		 * skipSize 1, y and its marker are skipped and x is searched.
		 */
		public final SyntaxNode2 findByKeyAt(XString key, int skipSize)
		{
			int size = stack.size();
			Object token = null;

			// skip the given number of enclosing scopes
			for (;skipSize != 0; skipSize--) {
				while ((token = stack.get(--size))!=marker){
				}				
			}


			do{

				if ((token = stack.get(--size))==marker){
					return null;
				}
				if (((SyntaxNode2)token).name == key){

					return (SyntaxNode2)token;

				}

			}while(true);

		}

		/**
		 * A hit adds the cached value to list unless it is blank. A blank entry still returns 18,
		 * so callers can tell a cached miss from an unknown id.
		 */
		public final int lookupKind(XString id, ObjectList list)
		{

			Object o = map.get(id);
			int code = o==null?FLAG_NONE:FLAG_SOME;

			if (o != null){
				if (o != blank){
					list.add(o);
				}
			}

			return code;

		}
		public final void putValue(XString id, ObjectList list)
		{
			// The list's first element is stored. A null list or null first element is stored as
			// blank, recording the miss.
			Object key = (list == null) ? blank : list.get(0);
			
			if (key == null) key = blank;

			map.put(id, key);

		}
		/**
		 * Same scheme as lookupKind, keyed by a pair.
		 */
		public final int lookupKeyed(Object key1, XString key2, ObjectList list)
		{

			Object o = pairMap.get(key1, key2);
			int code = o==null?FLAG_NONE:FLAG_SOME;

			if (o != null){
				if (o != blank){
					list.add(o);
				}
			}

			return code;

		}
		public final void putKeyed(Object key1, XString key2, ObjectList list)
		{
			Object key = (list == null) ? blank : list.get(0);
			
			if (key == null) key = blank;

			pairMap.put(key1, key2, key);
		}
	}

	private static ObjectCache largePool = new ObjectCache(1000);
	/**
	 * Shared by ResolveState instances and walkTree's prefix tracking.
	 */
	public static ObjectCache smallPool = new ObjectCache(100);


	/**
	 * Runs SchematicTool.traceState over every token of every unit, with the callback cleared and
	 * one tracker shared across units.
	 */
	public final static void benchmarkResolveAll(MarkedTree tree){
		Composer composer = new Composer();

		TypeRelation methods = tree.acquireHelper();

		ObjectCache pool = new ObjectCache(1000);
		final SchematicTool.StateTracker tracker = new SchematicTool.StateTracker();

		NameResolver.callback = null;

		MarkedTree.Visitor visitor = new MarkedTree.Visitor() {

			@Override
			public void onTree(ItemLink link)
			{ }

			@Override
			public void onSlot(CacheItem unit)
			{
				Resolution root = resolveRoot(unit, composer);
				SyntaxNode2 token = root.nodeAt(0);
				
				for(; token != null; token = token.nextToken()){
					SchematicTool.traceState(unit, token, methods, tracker);
				}

			}
			@Override
			public void onCell(ClassInfo info)
			{ }
			
		};

		long time = System.currentTimeMillis();
		methods.graph.reset();
		tree.visit(visitor);
		NameResolver.callback = null;
		time = System.currentTimeMillis()-time;
		System.out.println("retrieving all and resolving all ids took: "+time);
	}

	/**
	 * Every callback body is empty, so passing this listener drops all events. index starts at -1
	 * and nothing here changes it.
	 */
	public static class NullListener extends TypeRelation.Listener {

		public int index = -1;

		public void onEnter(int kind, ObjectList list)
		{

		}

		public void onExit(int kind, ObjectList list)
		{

		}

		public void onLink(Object x, Object y)
		{
		}

		public void onUnlink(Object x, Object z)
		{
		}

		public void onDescriptor(int kind, XString descriptor)
		{
		}

		public void onCandidate(Object owner, ObjectList list)
		{
		}

		public void onSkip(Object owner, ObjectList list)
		{
		}

		public void onFinish(Object owner, ObjectList list)
		{
		}

		public void onMember(int kind, ObjectList list)
		{
		}

		public void onIndex(int index)
		{
		}

		@Override
		public void onPair(Object node, Object owner, ObjectList list)
		{
		}

		@Override
		public void onPairDone(Object node, Object owner, ObjectList liste)
		{
		}
	}

}
