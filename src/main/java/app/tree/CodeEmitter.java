package app.tree;

import syntax.javalexer.JavaLexer2;
import app.text.core.Branch;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import naja.buffer.ObjectCache;
import naja.buffer.ObjectList;
import naja.table.XString;
import app.list.ListOps;

/**
 * Turns scanner events into syntax nodes and, when a token builder is set,
 * into token nodes attached to those syntax nodes.
 *
 * <p>Events this builder does not need are ignored.
 */
public class CodeEmitter extends OpcodeInterpreter.CommandSink
{

	/** Node kind that opens a block and becomes the new pending block. */
	private static final int KIND_OPEN = 11;
	private static final int KIND_83 = 83;
	private static final int KIND_84 = 84;
	private static final int KIND_85 = 85;
	private static final int KIND_86 = 86;
	private static final int KIND_87 = 87;
	private static final int KIND_88 = 88;
	/** Node kind that closes the innermost pending block. */
	private static final int KIND_CLOSE = 12;
	private static final int KIND_24 = 24;
	/** Token kind emitted in place of {@link #TOKEN_FLAGGED_COMMENT}. */
	private static final int TOKEN_COMMENT = 22;
	private static final int KIND_20 = 20;
	private static final int KIND_18 = 18;
	private static final int KIND_19 = 19;
	private static final int KIND_17 = 17;
	/** Kind of a preceding node that makes the following name strong. */
	private static final int KIND_DECL_PREFIX = 32;
	private static final int TOKEN_FLAGGED_COMMENT = 23;
	private static final int KIND_2 = 2;
	/** Kind of the name nodes created by emitTag. */
	private static final int KIND_NAME = 8;
	private static final int KIND_21 = 21;

	private final JavaLexer2 builder = new JavaLexer2();

	/**
	 * Collects the token nodes produced through a
	 * {@link JavaLexer2.TokenBuilder} into a detachable list.
	 */
	public static class LiteralWriter extends JavaLexer2.TokenListener
	{
		public JavaLexer2.TokenBuilder writer;
		
		private final Branch tree = new Branch(null);
		private final LayoutNode head = tree.resetRow();
		private final LayoutNode tail = tree.isLast();
		
		/**
		 * Detaches the collected nodes and returns the first one, or null if
		 * nothing was collected.
		 */
		public final LayoutNode takeNode()
		{
			// The list sits between two sentinel nodes; when head links straight to tail, nothing
			// was collected.
			LayoutNode first = head.nextNode();
			if (first == tail)
				return null;
			// The range is unlinked so the caller owns the returned chain and the next tokens
			// start a fresh list.
			ListOps.removeRange(first, tail.prevNode());
			return first;
		}
		/**
		 * Appends one node before the tail sentinel.
		 */
		private final void push(LayoutNode node)
		{
			ListOps.insertBefore(tail, node);
		}

		/**
		 * Discards the collected nodes and sets the builder used for new tokens.
		 */
		public final void setWriter(JavaLexer2.TokenBuilder writer) {
			// Any tokens left over from an earlier scan are dropped before the new builder takes
			// over.
			takeNode();
			this.writer = writer;
		}

		public void onTokenChars(int kind, char[] chars, int from, int to) {
			// Whitespace-like tokens carry an opcode and no text; 16 is the token kind used here
			// and in emitOp for that purpose.
			push(writer.buildToken(16, kind, null, 0, 0));
		}

		/**
		 * Emits a text-bearing token built from the given characters.
		 */
		public void onTokenText(int kind, XString str, char[] chars, int from, int to) {
			push(writer.buildToken(kind, 0, chars, from, to));
		}

		/**
		 * Ignored.
		 */
		public void onTokenStart(int tokenId, boolean ok) {
			
		}
		/**
		 * Ignored.
		 */
		public void onTokenEnd(int tokenId, boolean ok) {
			
		}
	}

	private final LiteralWriter valueWriter = new LiteralWriter();

	/** Root node for the current build operation. */
	private Resolution root = null;
	/** Most recently created node. */
	private SyntaxNode2 current = null;
	/** Innermost open block; open blocks are chained through {@code outer}. */
	private SyntaxNode2 pending = null;
	/** Parent passed when the next node is created. */
	private SyntaxNode2 tail = null;
	/** Most recently started block. */
	private SyntaxNode2 lastBlock = null;

	/** Nodes opened by emitOneA and not yet closed. */
	public final ObjectCache activeNodes = new ObjectCache(100);
	/** Nodes collected while closing groups in emitOneB. */
	public final ObjectList deadNodes = new ObjectList(100);

	/** Optional index recorder for accepted syntax events. */
	private Visitor listener = null;
	/**
	 * When set, nodes are created together with their resolved names.
	 */
	private boolean emitMode = false;
	/** Token builder; while null no token nodes are produced. */
	private JavaLexer2.TokenBuilder writerFactory = null;
	
	
	private final Branch nodeBuilder = new Branch(null);
	private final LayoutNode entryNode = nodeBuilder.resetRow();
	private final LayoutNode sentinel = nodeBuilder.isLast();
	
	/**
	 * Detaches the pending token nodes and returns the first one, if any.
	 */
	private final LayoutNode takeNode() {
		LayoutNode n = entryNode.nextNode();
		if (n == sentinel)
			return null;
		ListOps.removeRange(n, sentinel.prevNode());
		return n;
	}

	/** Appends one token node to the pending list. */
	private final void pushNode(LayoutNode node) {
		ListOps.insertBefore(sentinel, node);
	}

	/** Clears all builder state. */
	public final void reset() {
		begin(null, null, false, null);
	}

	/**
	 * Prepares the builder for one parse without a listener.
	 */
	public final void start(Resolution root, boolean emitMode, JavaLexer2.TokenBuilder writer) {
		begin(root, null, emitMode, writer);
	}

	/**
	 * Initializes all state for one syntax-tree build.
	 *
	 * <p>`emitMode` makes new nodes carry their names; a non-null `listener`
	 * is flushed before use.
	 */
	public final void begin
		(Resolution root, Visitor listener, boolean emitMode, JavaLexer2.TokenBuilder writerFactory) {
		activeNodes.clear();
		deadNodes.clear();
		this.root = root;
		if (this.root != null) {
			this.root.root = null;
			this.root.reset(false);
		}
		this.current = null;
		this.pending = null;
		this.tail = null;
		this.lastBlock = null;
		this.emitMode = emitMode;
		this.writerFactory = writerFactory;
		// Token nodes left over from a previous parse are dropped, so they cannot attach to the
		// first new node.
		takeNode();

		this.listener = listener;
		// The listener is flushed, so ids recorded in an earlier build do not leak into this one.
		if (this.listener != null)
			this.listener.flush();
	}

	/**
	 * Resolves an id through the global string table.
	 */
	protected XString idOf(int id) {
		return XString.findById(id);
	}

	public void emitOneA(int kind) {
		current.leftBounded = true;
		activeNodes.push(current);
	}

	public void emitOneB(int kind) {
		current.rightBounded = true;
		// This pops the node pushed by the matching emitOneA. The loop walks siblings forward
		// until it reaches the current node and marks each one as a group start. Calls must be
		// balanced, or the pop fails or the walk runs off the siblings.
		SyntaxNode2 node = (SyntaxNode2) activeNodes.pop();
		while (true) {
			node.isGroupStart = true;
			
			// Each walked node with an item-role kind is collected once.
			if(node.isItemRoleKind())
				deadNodes.add(node);
			if (node == current)
				break;
			node = node.nextSibling2();
		}
	}

	public void applyDelta(int level_diff, int info) {
		this.current.level = info;
	}

	public void emitOneC(int info) {
		this.current.isBoundary = true;
	}

	public void begin() {}


	public void end() {
		// Unlink the chain of blocks that are still open.
		SyntaxNode2 p = pending;
		// Blocks that are still open at the end are unlinked from one another, leaving no outer
		// chain from an unclosed block.
		while (p != null) {
			SyntaxNode2 par = p.parent8;
			p.parent8 = null;
			p = par;
		}
		if(writerFactory != null) {
			LayoutNode n = takeNode();
			// Tokens after the last node are kept on the root, so trailing whitespace and comments
			// are not lost.
			root.root = n;
		}
	}

	public void writeSpace(int level_diff) {
		emitOp(level_diff);
	}
	public void writeTab(int level_diff) {
		emitOp(level_diff);
	}
	public void writeFormFeed(int level_diff) {
		emitOp(level_diff);
	}
	public void writeCarriageReturn(int level_diff) {
		emitOp(level_diff);
	}
	public void writeNewline(int level_diff) {
		emitOp(level_diff);
	}
	public void emitQuadA(int i_1, int i_2, int i_3, int i_4) {
		this.emitTag(i_3, i_4);
	}

	public void emitFiveA
		(int i_1, int i_2, int i_3, int i_4, int i_5) {
		this.emitTag(i_4, i_5);
	}

	public void emitSixA
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitTag(i_5, i_6);
	}

	public void emitSevenA(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6, int i_7) {
		this.emitTag(i_6, i_7);
	}

	public void emitSixB
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitNodeF(i_1, i_6);
	}

	public void emitSixC
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitNodeF(i_1, i_6);
	}

	public void emitSixD
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitNodeF(i_1, i_6);
	}

	public void emitSixE
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitNodeF(i_1, i_6);
	}

	public void emitSixF
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitNodeG(i_1, i_6);
	}

	public void emitSixG
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitNodeG(i_1, i_6);
	}

	public void emitPairB(int count_, int tp) {
		this.setNodeCount(tp);
	}

	public void emitSixH
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitIdNode(i_1, i_6);
	}
	
	public void emitOneD(int alias_depth) {
		this.newNode(alias_depth);
	}
	public void emitSixI
		(int i_1, int i_2, int i_3, int i_4, int i_5, int i_6) {
		this.emitMarkerOp(i_1);
	}
	public void indentSpace(int alias_depth) {
		emitSimpleOp(alias_depth);
	}
	public void indentTab(int alias_depth) {
		emitSimpleOp(alias_depth);
	}
	public void indentFormFeed(int alias_depth) {
		emitSimpleOp(alias_depth);
	}
	public void indentCarriageReturn(int alias_depth) {
		emitSimpleOp(alias_depth);
	}
	public void indentNewline(int alias_depth) {
		emitSimpleOp(alias_depth);
	}

	public void emitTripleA(int i_1, int i_2, int type_kind) {
		emitTypeOp(type_kind);
	}
	public void emitQuadB(int i_1, int i_2, int i_3, int type_kind) {
		emitTypeOp(type_kind);
	}

	public void emitFiveB
		(int i_1, int i_2, int i_3, int i_4, int type_kind) {
		emitTypeOp(type_kind);
	}

	public void emitSixJ
		(int i_1, int i_2, int i_3, int i_4, int i_5, int type_kind) {
		emitTypeOp(type_kind);
	}
	public void emitClose(int tokenId) {
		emitCheckedStep(tokenId);
	}
	private void emitOp(int opcode) {
		if (this.writerFactory == null)
			return;
		pushNode(writerFactory.buildToken(16, opcode, null, 0, 0));
	}
	private void emitSimpleOp(int opcode) {
		if(this.writerFactory == null)
			return;
		this.valueWriter.onTokenChars(opcode, null, 0, 0);
	}
	
	private void emitTypeOp(int type_kind) {
		XString typeName = null;
		if (this.writerFactory != null) {
			// The name is looked up at most once, and only when either the writer or the listener
			// needs it.
			typeName = idOf(type_kind);
			valueWriter.push(new ConstantNode(typeName));
		}
		if (this.listener != null) {
			if (typeName == null)
				typeName = idOf(type_kind);
			listener.markTypeId(typeName);
		}
	}

	private void emitMarkerOp(int tokenId) {
		if(this.writerFactory != null)
			this.valueWriter.setWriter(this.writerFactory);
	}

	private void emitCheckedStep(int tokenId) {
		if(this.writerFactory != null) {
			LayoutNode literal = valueWriter.takeNode();
			boolean isComment = tokenId == TOKEN_FLAGGED_COMMENT;
			// A flagged comment is emitted with token kind 22 and the comment flag set. Any other
			// token id is passed through unchanged with the flag cleared.
			pushNode(writerFactory.buildToken(16, isComment ? 22 : tokenId, isComment, literal));
		}
	}
	
	/**
	 * Attaches the pending token nodes to a new node and updates the block
	 * stack for opening and closing kinds.
	 */
	void linkNode(int kind_, SyntaxNode2 node_) {
		// Tokens gathered since the previous node become this node's leading tokens.
		node_.leftType = takeNode();
		node_.resetLinks();
		int stmt_tp = 0;
		if (kind_ == KIND_OPEN) {
			// An opening node is pushed onto the block chain and becomes the parent of the nodes
			// that follow it.
			this.current.parent8 = this.pending;
			this.pending = this.current;
			this.tail = this.current;
		}
		else if (kind_ == KIND_CLOSE) {
			// A closing node links to the block it closes. That block's outer link then points at
			// the closer, and the block below it becomes pending. Without an open block, only the
			// closer's outer link is set.
			this.current.parent8 = this.pending;
			if (this.pending != null) {
				SyntaxNode2 outer = this.pending.parent8;
				this.pending.parent8 = this.current;
				this.pending = outer;
			}
			// After a close, the closer itself is the parent of the next node.
			this.tail = node_;
		}
		// When a block is closed, the enclosing owner is restored, so the nodes that follow belong
		// to the surrounding block again.
		if (kind_ == KIND_CLOSE
			&& node_.parent8 != null)
			this.lastBlock = node_.parent8.owner;
		node_.owner = this.lastBlock;
	}
	private final SyntaxNode2 newNode(int kind_) {
		// root must be set before any node event arrives; reset() clears it, and a node event
		// after that would dereference null.
		this.current = this.root.addNode(this.tail, kind_);
		linkNode(kind_, this.current);
		return this.current;
	}
	private final SyntaxNode2 newNodeWithId(int kind_, int id_) {
		XString name_ = idOf(id_);
		if (name_ == null)
			this.current = this.root.addNode(this.tail, kind_);
		else
			this.current = this.root.addNode(this.tail, kind_, name_);
		linkNode(kind_, this.current);
		return this.current;
	}
	private final SyntaxNode2 newNodeAt(int kind_, int id_, XString nameX_) {
		XString name_ = nameX_;
		if (name_ == null)
			this.current = this.root.addNode(this.tail, kind_);
		else
			this.current = this.root.addNode(this.tail, kind_, name_);
		linkNode(kind_, this.current);
		return  this.current;
	}
	private final void emitTag(int idOp, int roleOf8) {
		XString name_ = idOf(idOp);
		newNodeAt(8, idOp, name_);
		if(listener != null)
		{
			SyntaxNode2 prev = this.current.previousSibling();
			// A name is strong when the node right before it is a declaration prefix.
			boolean strong = prev != null && prev.kind == KIND_DECL_PREFIX;
			listener.markIdKind(name_, roleOf8, strong);
		}
		this.current.subkind = roleOf8;
		// Nodes of subkind 6 are chained into the current block's list.
		if (this.current.subkind == 6) {
			// lastBlock.cachedFirst heads a linked list of subkind-6 names, linked through
			// cachedLast. This requires an open block, or lastBlock is null.
			this.current.cachedLast = lastBlock.cachedFirst;
			this.lastBlock.cachedFirst = this.current;
		}
	}
	private final void emitIdNode(int kind_, int id_)
	{
		newNodeWithId(kind_, id_);
		if (this.listener != null)
			this.listener.visitId(idOf(id_));
	}
	private final void setNodeCount(int i_1) {
		newNode(KIND_OPEN);
		this.current.role = i_1;
		this.lastBlock = this.current;
	}

	private final void emitNodeF(int kind_, int id_) {
		if (this.emitMode)
			newNodeWithId(kind_, id_);
		else
			newNode(kind_);

		if (this.listener != null)
			this.listener.markStrongId(idOf(id_));
	}
	private final void emitNodeG(int kind_, int id_) {
		if (this.emitMode)
			newNodeWithId(kind_, id_);
		else
			newNode(kind_);
		if (this.emitMode && this.writerFactory != null) {
			
			XString name = null;
			XString valueX = idOf(id_);
			// Empty names are treated as absent, so no literal is attached.
			if (valueX != null && valueX.length() > 0)
				name = valueX;
			LayoutNode literal = null;
			if (name != null) {
				// Scan the text between the first and the last character.
				char[] src = name.chars;
				// Only the characters between the first and the last are scanned. For example, for
				// a 5-character name the scan covers indexes 1 to 4, with the end excluded. Names
				// of length 2 or less give a null literal.
				int end = src.length - 1;
				int start = 1;
				if (end > start) {
					valueWriter.setWriter(writerFactory);
					this.builder.scanWithListenerNested
						(src, start, end, valueWriter, false);
					literal = valueWriter.takeNode();
				}
				// rightType is set whenever the name is non-empty, even when the literal is null.
				this.current.rightType = literal;
				literal = null;
			}
		}
		if (this.listener != null)
			this.listener.markWeakId(idOf(id_));
	}
	
}
