/*
 * Searches a reference view's token layout for a text and highlights the match, stepping to
 * further matches on repeated calls. reset takes the search text from the owner's own row of nodes
 * and starts over, while defaultTarget repeats the last text and continues from the current match.
 * Each search runs NodeFinder in three modes that look at different groups of tokens, moving to
 * the next mode and rescanning from the start when a mode finds nothing. updateSelection unflags
 * the previous match, then flags, selects and repaints the new one.
 */
package app.colorize;

import app.diagram.nodes.NodeFactory;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.AbstractLink;
import app.text.core.Branch;
import app.text.core.CharNode;
import app.text.core.ConstantNode;
import app.text.core.DecoratedBranch;
import app.text.core.LayoutNode;
import app.text.rule.FullWidthRule;
import app.tree.NameBinding;
import app.tree.SyntaxNode;
import app.tree.Token;
import naja.buffer.GrowableCharBuffer;
import naja.table.CharString;
import naja.table.XString;

public class SelectionTracker extends NodeFactory
   {
   /**
    * Reused across searches; its mode and fallback carry over between calls unless a reset clears
    * them.
    */
   private final NodeFinder finder=new NodeFinder();
   /**
    * Last match and the text it was found for; updateCurrent continues from currentNode only while
    * the text stays the same.
    */
   private LayoutNode currentNode=null;
   private CharString lastText=null;

   /**
    * Concatenates the owner's visible nodes from the start of its row: characters of CharNode
    * entries and the text of other nodes, skipping links and nested branches; returns null when
    * there is no owner or branch.
    */
   public final CharString extractText()
      {
      GrowableCharBuffer buff=new GrowableCharBuffer(200);
      Branch root=owner==null? null: owner.getBranch();
      if (root==null) return null;
      LayoutNode node=root.resetRow();
      while (node!=null)
         {
         if (node instanceof CharNode)
            buff.appendChar(((CharNode)node).character);
         else if (node instanceof AbstractLink || node instanceof Branch)
            ; // ignored
         else if (node.getText()!=null)
            buff.appendText(node.getText());
         node=node.nextVisible();
         }
      return (buff.toText());
      }

   @Override
   public LayoutNode prevNode()
      {
      return (new FullWidthRule());
      }

   @Override
   public LayoutNode findChar(char ch)
      { return (new CharNode(ch)); }

   /**
    * Steps to the next match of the last text without resetting, and always returns null.
    */
   @Override
   public LayoutNode defaultTarget()
      {
      updateSelection(lastText,false);
      return (null);
      }

   @Override
   public void handleEvent(LayoutNode moverNode,LayoutNode nextNode,Branch container,BaseTimelineView viewer)
      { /* do nothing */ }

   /**
    * Trims the search text and wraps it in a ConstantNode, or returns null when it is null, empty
    * or blank; for example "  abc " becomes a node for "abc".
    */
   public static final LayoutNode canSelect(CharString search)
      {
      if (search!=null)
         {
         String s=search.toString().trim();
         search=s==null || s.length()==0? null: CharString.fromString(s);
         }
      return (search==null || search.length()==0? null: new ConstantNode(search));
      }

   public void reset()
      {
      CharString text=extractText();
      updateSelection(text,true);
      }

   /**
    * Does nothing unless the owner is a ReferenceView with content. The old match is unflagged
    * before searching so that only one token stays highlighted, and a new match is selected and
    * flagged only when it is a Token.
    */
   public final void updateSelection(CharString text,boolean reset)
      {
      SchematicTool field=(owner instanceof ReferenceView? ((ReferenceView)owner).content: null);
      if (field==null) return;
      LayoutNode node=currentNode;
      if (node!=null) setNodeState((Token)node,false);
      updateCurrent(field,text,reset);
      node=currentNode;
      if (node!=null && node instanceof Token)
         {
         JavaJump.selectTarget(field,node);
         setNodeState((Token)node,true);
         }
      if (field.getAdapter()!=null) field.getAdapter().refreshSkin();
      }

   /**
    * A separator token is treated as a NameBinding, and every visible node from its leftNode
    * through its rightNode, inclusive, gets flag two; any other token is flagged alone.
    */
   private void setNodeState(Token token,boolean state)
      {
      if (token==null) return;
      if (token.isSeparator())
         {
         NameBinding bind=(NameBinding)token;
         for (LayoutNode node=bind.leftNode; node!=null; node=node.nextVisible())
            {
            node.setFlagTwo(state);
            if (node==bind.rightNode) break;
            }
         }
      else token.setFlagTwo(state);
      }

   /**
    * Forgets the current match when it belongs to a different viewer, so a search never continues
    * from a node of another view.
    */
   private void invalidateCache(BaseTimelineView viewer)
      {
      if (currentNode!=null && currentNode.getBoxContainer()!=viewer)
         currentNode=null;
      }

   /**
    * The current match is kept only for the same viewer, the same non-null text and no reset;
    * otherwise the search starts at the beginning of the row.
    */
   private void updateCurrent(BaseTimelineView viewer,CharString key,boolean reset)
      {
      invalidateCache(viewer);
      if (key==null || lastText==null || !key.contentEquals(lastText))
         currentNode=null;
      if (reset) currentNode=null;
      LayoutNode node=null;
      if (currentNode==null)
         node=findNode(viewer.getParentCopy(),null,key,reset);
      else
         node=findNode(viewer.getParentCopy(),currentNode,key,reset);
      lastText=key;
      currentNode=node;
      }

   /**
    * A node that is no longer in any box container is treated like no node, and the search
    * restarts at the row start.
    */
   private LayoutNode findNode(DecoratedBranch parent,LayoutNode node,CharString key,boolean reset)
      {
      LayoutNode begin=parent.resetRow();
      node=node==null||node.getBoxContainer()==null || reset ? begin: node;
      return (searchNode(true,parent,node,key,reset));
      }

   /**
    * Runs one pass of the finder from begin in its current mode, and fallback records the first
    * match since the last reset. A pass without a match moves FIRST to SECOND or SECOND to THIRD
    * and rescans from the row start. A failed THIRD pass returns null if nothing was ever found;
    * otherwise it resets to FIRST and allows one more round of passes, which lets the search wrap
    * around. Example: text matching only a plain name fails in FIRST and SECOND, and THIRD then
    * finds it.
    */
   private LayoutNode searchNode(boolean allowRestart,DecoratedBranch parent,LayoutNode begin
         ,CharString key,boolean reset)
      {
      if (begin==null || key==null)
         return (null);
      if (reset) { finder.mode=NodeFinder.MODE_FIRST; finder.fallback=null; }
      finder.searchText=key;
      finder.found=null;
      finder.counter=0;
      Branch.acceptFrom(begin,finder);
      if (finder.fallback==null) finder.fallback=finder.found;
      if (finder.found!=null)
         return (finder.found);
      if (finder.found==null && finder.fallback==null && finder.mode==NodeFinder.MODE_THIRD)
         return (null);
      if (finder.found==null && finder.mode!=NodeFinder.MODE_THIRD)
         {
         int m=finder.mode;
         if (m==NodeFinder.MODE_FIRST) m=2;
         else if (m==NodeFinder.MODE_SECOND) m=NodeFinder.MODE_THIRD;
         else if (m==NodeFinder.MODE_THIRD) m=NodeFinder.MODE_FIRST;
         finder.mode=m;
         return (searchNode(allowRestart,parent,parent.resetRow(),key,false));
         }
      finder.mode=NodeFinder.MODE_FIRST;
      return (!allowRestart? null:
         searchNode(false,parent,parent.resetRow(),key,false));
      }

   /**
    * Visitor that stops at the first Token matching the current mode. FIRST checks tokens passing
    * isKindOneToNine that are package, import, star-import or isKindOneOrTwo tokens, searching
    * their getNextBar text. SECOND checks non-name tokens whose default width is 83 to 88,
    * searching their SyntaxNode text. THIRD checks name tokens that are none of those declaration
    * kinds.
    */
   public static class NodeFinder extends Branch.Visitor
      {
      public static final int MODE_FIRST=1;
      public static final int MODE_SECOND=2;
      public static final int MODE_THIRD=3;

      public LayoutNode found, fallback;
      public CharString searchText=null;
      public int mode=0;

      int counter=0;

      @Override
      public boolean shouldEnter(Branch branch)
         { return (true); }

      @Override
      public void visitElement(LayoutNode node)
         {
         if (!(node instanceof Token)) return;
         Token token=(Token)node;
         int code=token.getDefaultWidth();
         XString other=null;
         if (token.isKindOneToNine() && mode==MODE_FIRST)
            {
            if (token.isPackageDecl() || token.isKindOneOrTwo()
                  || token.isImportDecl() || token.isStarImport())
               {
               other=token.getNextBar();
               // Setting stopped ends the traversal at the first hit and leaves it in found.
               if (other!=null && other.indexOf(searchText, 0)!=-1)
                  { found=node; stopped=true; }
               }
            }
         else if (mode==MODE_THIRD && token.isNameNode())
            {
            if (!token.isPackageDecl() && !token.isKindOneOrTwo()
                     && !token.isImportDecl() && !token.isStarImport())
               {
               other=token.getNextBar();
               if (other!=null && other.indexOf(searchText, 0)!=-1)
                  { found=node; stopped=true; }
               }
            }
         else if (mode==MODE_SECOND)
            {
            if (!token.isNameNode()
                  && (code==83 || code==84
                  || code==85 || code==86
                  || code==87 || code==88))
               {
               other=((SyntaxNode)token).text;
               if (other!=null && other.indexOf(searchText, 0)!=-1)
                  { found=node; stopped=true; }
               }
            }
         }
      }
   }
