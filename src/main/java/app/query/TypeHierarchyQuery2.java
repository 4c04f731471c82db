/*
 * Describes how a target class relates to its supertypes and subtypes. store builds a
 * ClassTreeBuilder hierarchy for the target, keeps it in the public hierarchy field and then makes
 * two passes. First, a visitor over the non-root nodes files each subtype as overriding or not
 * overriding, along with the methods listed on the refs of the node's chain. Second, a loop over
 * the root's refs sorts the base's methods by the bits in ref.kind and files the methods in each
 * ref's left list. getName reads the resulting per-kind counts only after the query finishes.
 */
package app.query;

import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.table.CharString;
import app.diagram.nodes.GroupedIntNode;

public class TypeHierarchyQuery2 extends Query {
	
	/**
	 * These kinds are indexes into labels, in the same order; getName adds several of them
	 * together.
	 */
	private static final int OVERRIDDEN_IN_SUPERTYPES = 0;
	private static final int OVERRIDING_IN_BASE = 1;
	private static final int OVERRIDDEN_BY_SUBTYPES = 2;
	private static final int OVERRIDING_AND_OVERRIDDEN = 3;
	private static final int OVERRIDING_IN_SUBTYPES = 4;
	private static final int SUBTYPES_OVERRIDING = 5;
	private static final int SUBTYPES_NOT_OVERRIDING = 6;
	
	static int getSubtypesOverridingKind() {
		return SUBTYPES_OVERRIDING;
	}
	
	static int getSubtypesNotOverridingKind() {
		return SUBTYPES_NOT_OVERRIDING;
	}
	
	static int getOverridingInSubtypesKind() {
		return OVERRIDING_IN_SUBTYPES;
	}
	
	public SourceMatch.FileFlags getFuture() {
		return new SourceMatch.FileFlags(this);
	}
	
	protected boolean evaluate(final MarkedTree tree) {
		return true;
	}
	
	protected void store(final MarkedTree tree) {
		final ClassInfo targetClz = target_;
		ClassTreeBuilder treeBuilder = new ClassTreeBuilder();
		treeBuilder.buildTree(tree, targetClz, null);
				
		hierarchy = treeBuilder;
		final ClassTreeBuilder.Node root = hierarchy.root;
		final TokenNameFormatter.Selection selection = new TokenNameFormatter.Selection();
		final ObjectList found = new ObjectList();
		// Both maps are sized from the hierarchy's node count.
		final ObjectHashMap visited = hierarchy.nodeMap.size() == 0 ? null : 
			new ObjectHashMap(hierarchy.nodeMap.size(),10.0F);
		final ObjectHashMap visitedMethods = hierarchy.nodeMap.size() == 0 ? null : 
			new ObjectHashMap(hierarchy.nodeMap.size(),10.0F);
		root.accept(new ClassTreeBuilder.Node.NodeVisitor() {
			private final ClassTreeBuilder.Node rootNode = root;
			
			{
				bindOwner(TypeHierarchyQuery2.this);
			}

			public void visit(ClassTreeBuilder.Node node) {
				// The root's own relations come from the refs loop after the visit, so the visitor
				// skips it.
				if (node == rootNode) {
					return;
				}
				ClassInfo clazz = node.cls;
				// A class reached through more than one node is handled only for its first node.
				if (visited.get(clazz) != null) {
					return;
				}
				visited.put(clazz,clazz);
				found.clear();
				ClassTreeBuilder.Node cur = node;
				// The loop follows nextNode from node until it returns to node, gathering refs
				// from every node in that chain; it relies on the chain leading back to node.
				do {
					ObjectList refs = cur.refs;
					if (refs != null && refs.size() > 0) {
						for (int i = 0; i < refs.size(); i ++) {
							ClassTreeBuilder.Ref ref = (ClassTreeBuilder.Ref)refs.get(i);
							// visitedMethods is shared by all classes, so a method already
							// reported for one subtype is not added to found for a later subtype.
							// If that later subtype has no other new method, it is filed as not
							// overriding.
							if (visitedMethods.get(ref.member) == null) {
								visitedMethods.put(ref.member,ref.member);
								found.add(ref.member);
							}
						}  
						
					}
					cur = cur.nextNode();
				} while (cur != node);
				// A subtype counts as overriding only if at least one new method was found in its
				// chain.
				int kind = SUBTYPES_NOT_OVERRIDING;
				if (found.size() > 0) {
					kind = SUBTYPES_OVERRIDING;
				}
				CacheItem arrivingAtThisPointTI = clazz.getBinding();
				TokenNameFormatter.emitEndpoint(selection.reset(),clazz);
				SourceMatch ums = new SourceMatch(kind,selection.value,selection.kind);
				addUse(arrivingAtThisPointTI,ums);
				// Each newly found method is filed under its own scope as a method in a subtype
				// that overrides one in the base.
				if (found.size() > 0) {
					int count2 = 0;
					int li2 = found.size();
					while (count2 < li2) {
						MethodItem item = (MethodItem)found.get(count2); 
						{
							int ks = OVERRIDING_IN_SUBTYPES;
							CacheItem tr = item.getScope();
							TokenNameFormatter.emitEndpoint(selection.reset(),item);
							SourceMatch npo = new SourceMatch(ks, selection.value, 
                                    selection.kind);
							addUse(tr,npo);
						}
						count2 ++;
					}
				}
			}

			private final void bindOwner(final TypeHierarchyQuery2 owner) {
			}
		});
		// overriders keeps each left-list method to a single entry across all of the root's refs.
		ObjectHashMap overriders = new ObjectHashMap(500,3.0F);
		ObjectList refs = root.refs;
		if (refs != null && refs.size() > 0) {
			for (int count = 0; count < refs.size(); count ++) {
				ClassTreeBuilder.Ref ref = (ClassTreeBuilder.Ref)refs.get(count); 
				int kind = 0;
				// ref.kind is read as bits. 2 alone means the base method overrides, 4 alone means
				// it is overridden, and 6 (2|4) means both. Any other value, such as 0, skips the
				// ref together with its left list.
				if (ref.kind == 2) { //base meth overrides meth in supertypes
					kind = OVERRIDING_IN_BASE;
				} else if (ref.kind == 4) { //subtype method overrides meth in base
					kind = OVERRIDDEN_BY_SUBTYPES;
				} else if (ref.kind == (2|4)) { 
					kind = OVERRIDING_AND_OVERRIDDEN;
				} else {
					continue;
				}
				MethodItem m = ref.member;
				CacheItem tr = m.getScope();
				int ks = kind;
				TokenNameFormatter.emitEndpoint(selection.reset(),m);
				SourceMatch npo = new SourceMatch(ks, selection.value, 
                            selection.kind);
				addUse(tr,npo);
				if (ref.left != null && ref.left.size() > 0) {
					int count2 = 0;
					while (count2 < ref.left.size()) {
						// Left-list methods are filed with kind 0, the methods in supertypes that
						// the base overrides, and each one only once.
						m = (MethodItem)ref.left.get(count2);
						if (overriders.get(m) == null) {
							overriders.put(m,m);
							TokenNameFormatter.emitEndpoint(selection.reset(),m);
							tr = m.getScope();
							npo = new SourceMatch(0, selection.value, selection.kind);
							addUse(tr,npo);
						}
						count2 ++;
					}
				}
			}
		}
	}

	protected void onFinished() {
	}
	
	public TypeHierarchyQuery2(ClassInfo target) {
		target_ = target;
	}
	
	
	public String getName() {
		// Once finished, the subtype figure is the sum of the two subtype kinds. For example, 3
		// overriding and 2 not overriding give "5 subtypes"; the base figure adds the three
		// base-method kinds.
		if ( (isFinished() == false) ) {
			return "TypeHierarchy & Methods";
		} else {
			CharString str;
			str = GroupedIntNode.format(countOf(SUBTYPES_OVERRIDING) + countOf(SUBTYPES_NOT_OVERRIDING));
			String nns = str.toString();
			str = GroupedIntNode.format(countOf(OVERRIDING_IN_BASE) + countOf(OVERRIDDEN_BY_SUBTYPES) + countOf(OVERRIDING_AND_OVERRIDDEN));
			String nns2 = str.toString();
			return "TypeHierarchy(" + nns + " subtypes) & Methods(" + nns2 + " interesting in base)";
		}
	}
	
	public String getDescription() {
		return "hang on...";
	}
	
	
	private final String[] labels = {
		"methods (in supertypes) overridden by methods in base",
		"methods (in BASE) overriding methods in supertypes",
		"methods (in BASE) overridden by methods in subtypes",
		"methods (in BASE) overriding & overridden",
		"methods (in subtypes) overriding methods in base",
		"subtypes overriding methods in base",
		"subtypes not overriding methods in base",
	};

	
	
	public int maxLabel() {
		return labels == null ? -1 : labels.length - 1;
	}
	
	public String[] buildLabels() {
		return labels;
	}
	
	private ClassInfo target_;
	/**
	 * This field stays null until store has built the hierarchy.
	 */
	public ClassTreeBuilder hierarchy;
	
	public String getKey() {
		return 
		" <b>How does T interact with its supertypes and (direct and indirect) subtypes?</b> " + 
		" <p>" +
		" This query does several things: if all labels are selected (automatically when you" +
		" choose the query), it displays a <b>type hierarchy</b> containing T, its supertypes, and all" +
		" of its direct and indirect subtypes. It can also show you how T's declared methods interact" +
		" with its super and subtypes (which methods override and/or are overridden, and by whom), for example" +
		" you can select the \"<i>subtypes overriding methods in base</i>\" label to only see those subtypes" +
		" which override one or more of T's methods.";
	}
	
	
}
