/*
 * Follows a stream of HTML start and end tag events and keeps two stacks: the open block elements,
 * rooted at a ROOT sentinel, and the open inline formatting elements. A block start tag first pops
 * open elements that cannot hold it, using the child lists in blockTags, and then pushes itself; a
 * block end tag pops back to its match. Formatting start and end tags push onto or pop the second
 * stack, and the whole stack is then rescanned to rebuild formatFlags and contentMode. The latest
 * tag name, its attributes and whether it was a closing tag stay readable in public fields, and
 * currentTagKind maps that name to a small integer kind.
 */
package app.colorize;

import app.javadoc.NameValueList;
import app.javadoc.Section;
import app.javadoc.Spec;
import app.javadoc.TagStack;
import html.parser.HtmlHandlerAdapter;
import naja.buffer.ObjectHashMap;
import syntax.javalexer.CharSource;

/**
 * HTML handler that tracks the open block tags and the nested inline formatting tags,
 * deriving the current format flags and content mode from them.
 */

public class HtmlTagParser extends HtmlHandlerAdapter
   {
   /**
    * Shared empty child list that canCloseTag tests by identity; an open element carrying it may
    * hold any new tag except DT, DD and LI.
    */
   private static final String[] noTags  = new String[0];

   /**
    * inlineInfo, closeInfo and hrInfo have equal contents and are told apart only by reference in
    * onStartTag and onEndTag, so each must stay a distinct instance.
    */
   private static final Spec     inlineInfo  = new Spec(0,false,null);
   private static final Spec     closeInfo   = new Spec(0,false,null);
   private static final Spec     hrInfo      = new Spec(0,false,null);
   /**
    * These markers carry no data; inlineTags values are compared against them by identity to
    * choose what a start or end tag does.
    */
   private static final Object   fontStyleMarker = new Object();   // formatting tags
   private static final Object   imageMarker     = new Object();   // <IMG> tag
   private static final Object   breakMarker     = new Object();   // <BR> tag
   private static final Object   objectMarker    = new Object(); // embedded objects and form controls

   /**
    * Block elements mapped to a Spec of indent, block flag and the child names that may nest
    * inside them; a null child list means any new block tag closes the element, as with P, PRE and
    * the headings.
    */
   private static final NameValueList blockTags=new NameValueList(100);

   static
      {
      // A UL, whose child list names LI, stays open when an LI starts, while an LI, with noTags,
      // is popped by the next LI, so sibling items never nest.
      blockTags.put("UL", new Spec(0,true,new String[]{"LI"}));
      blockTags.put("OL", new Spec(0,true, new String[]{"LI"}));
      blockTags.put("DL", new Spec(0,true, new String[]{"DT", "DD"}));
      blockTags.put("DIR", new Spec(0,true, new String[]{"LI"}));
      blockTags.put("MENU", new Spec(0,true, new String[]{"LI"}));
      blockTags.put("DT", new Spec(0,false, null ));
      blockTags.put("DD", new Spec(4,true, noTags));
      blockTags.put("LI", new Spec(4,true, noTags));
      blockTags.put("P", new Spec(0,true, null));
      blockTags.put("PRE", new Spec(0,true, null));
      blockTags.put("BLOCKQUOTE", new Spec(4,true, noTags));
      blockTags.put("ADDRESS", new Spec(4,true, new String[]{"P"}));
      blockTags.put("DIV", new Spec(0,false, noTags));
      blockTags.put("CENTER", new Spec(0,false, noTags));
      blockTags.put("H1", new Spec(0,true, null));
      blockTags.put("H2", new Spec(0,true, null));
      blockTags.put("H3", new Spec(0,true, null));
      blockTags.put("H4", new Spec(0,true, null));
      blockTags.put("H5", new Spec(0,true, null));
      blockTags.put("H6", new Spec(0,true, null));
      blockTags.put("NOSCRIPT", new Spec(0,true, noTags));
      blockTags.put("NOFRAMES", new Spec(0,true, noTags));
      /**
       * BALANCED TAGS
       */
      blockTags.put("FORM", closeInfo);
      // FORM, TABLE and FIELDSET only close implied elements when they start and are never pushed,
      // so their end tags change nothing either.
      blockTags.put("TABLE", closeInfo);
      blockTags.put("FIELDSET", closeInfo);
      /**
       * EMPTY TAGS
       */
      blockTags.put("HR", hrInfo);
      // HR, through hrInfo, closes implied elements but is not pushed; ISINDEX, mapped to
      // inlineInfo, leaves the stack untouched on start.
      blockTags.put("ISINDEX", inlineInfo);
      }

   /**
    * Inline elements mapped to a marker; only entries mapped to fontStyleMarker are pushed onto or
    * popped from the formatting stack, and the others match but cause no change.
    */
   private static final NameValueList inlineTags=new NameValueList(100);

   static
      {
      // font styles:
      inlineTags.put("TT", fontStyleMarker);
      inlineTags.put("I", fontStyleMarker);
      inlineTags.put("B", fontStyleMarker);
      inlineTags.put("U", fontStyleMarker);
      inlineTags.put("S", fontStyleMarker);
      inlineTags.put("STRIKE", fontStyleMarker);
      inlineTags.put("BIG", fontStyleMarker);
      inlineTags.put("SMALL", fontStyleMarker);
      // phrase styles:
      inlineTags.put("EM", fontStyleMarker);
      inlineTags.put("DFN", fontStyleMarker);
      inlineTags.put("VAR", fontStyleMarker);
      inlineTags.put("CITE", fontStyleMarker);
      inlineTags.put("CODE", fontStyleMarker);
      inlineTags.put("SAMP", fontStyleMarker);
      inlineTags.put("KBD", fontStyleMarker);
      inlineTags.put("STRONG", fontStyleMarker);
      inlineTags.put("ABBR", fontStyleMarker);
      inlineTags.put("ACRONYM", fontStyleMarker);
      // special markup:
      inlineTags.put("A", fontStyleMarker);
      inlineTags.put("Q", fontStyleMarker);
      inlineTags.put("SUB", fontStyleMarker);
      inlineTags.put("SUP", fontStyleMarker);
      // SPAN, BDO, FONT and BASEFONT use inlineInfo rather than a marker, and onStartTag and
      // onEndTag treat that exactly like objectMarker.
      inlineTags.put("SPAN", inlineInfo);
      inlineTags.put("BDO", inlineInfo);
      inlineTags.put("FONT", inlineInfo);
      inlineTags.put("BASEFONT", inlineInfo);
      // images:
      inlineTags.put("IMG", imageMarker);
      // line-breaking:
      inlineTags.put("BR", breakMarker);
      // objects:
      inlineTags.put("APPLET", objectMarker);
      inlineTags.put("OBJECT", objectMarker);
      inlineTags.put("IFRAME", objectMarker);
      inlineTags.put("SCRIPT", objectMarker);
      inlineTags.put("MAP", objectMarker);
      // form controls:
      inlineTags.put("INPUT", inlineInfo); // selection and form control elements:
      inlineTags.put("SELECT", objectMarker);
      inlineTags.put("TEXTAREA", objectMarker);
      inlineTags.put("LABEL", objectMarker);
      inlineTags.put("BUTTON", objectMarker);
      }

   /**
    * Kind codes returned by currentTagKind; KIND_ZERO is returned for any tag absent from
    * kindByTag.
    */
   public static final int KIND_ZERO = 0;
   public static final int KIND_ONE = 1;
   public static final int KIND_TWO = 2;
   public static final int KIND_THREE = 3;
   public static final int KIND_FOUR = 4;
   public static final int KIND_FIVE = 5;

   private static final Integer BOXED_ZERO = new Integer(KIND_ZERO);
   private static final Integer BOXED_ONE = new Integer(KIND_ONE);
   private static final Integer BOXED_TWO = new Integer(KIND_TWO);
   private static final Integer BOXED_THREE = new Integer(KIND_THREE);
   private static final Integer BOXED_FOUR = new Integer(KIND_FOUR);
   private static final Integer BOXED_FIVE = new Integer(KIND_FIVE);

   /**
    * Tag name to boxed kind; most listed tags map to one, with LI, TABLE, A and Q singled out as
    * two, three, four and five.
    */
   private static final NameValueList kindByTag =new NameValueList(200);

   static
      {
      NameValueList table=kindByTag;
      // lists and paragraphs:
      table.put("UL", BOXED_ONE);
      table.put("OL", BOXED_ONE);
      table.put("DL", BOXED_ONE);
      table.put("DIR", BOXED_ONE);
      table.put("MENU", BOXED_ONE);
      table.put("DT", BOXED_ONE);
      table.put("DD", BOXED_ONE);
      table.put("LI", BOXED_TWO);
      table.put("P", BOXED_ONE);
      table.put("PRE", BOXED_ONE);
      table.put("BLOCKQUOTE", BOXED_ONE);
      table.put("ADDRESS", BOXED_ONE);
      table.put("DIV", BOXED_ONE);
      table.put("CENTER", BOXED_ONE);
      // headers:
      table.put("H1", BOXED_ONE);
      table.put("H2", BOXED_ONE);
      table.put("H3", BOXED_ONE);
      table.put("H4", BOXED_ONE);
      table.put("H5", BOXED_ONE);
      table.put("H6", BOXED_ONE);
      // tables:
      table.put("TABLE", BOXED_THREE);
      table.put("TR", BOXED_ONE);
      table.put("TD", BOXED_ONE);
      table.put("TH", BOXED_ONE);
      table.put("CAPTION", BOXED_ONE);
      // block elements:
      table.put("HR", BOXED_ONE); // ruler
      // text and phrase elements:
      table.put("TT", BOXED_ONE);
      table.put("I", BOXED_ONE);
      table.put("B", BOXED_ONE);
      table.put("U", BOXED_ONE);
      // font styling:
      table.put("BIG", BOXED_ONE);
      table.put("SMALL", BOXED_ONE);
      // phrase styling:
      table.put("EM", BOXED_ONE);
      table.put("DFN", BOXED_ONE);
      table.put("VAR", BOXED_ONE);
      table.put("CITE", BOXED_ONE);
      table.put("CODE", BOXED_ONE);
      table.put("SAMP", BOXED_ONE);
      table.put("KBD", BOXED_ONE);
      table.put("STRONG", BOXED_ONE);
      table.put("ABBR", BOXED_ONE);
      table.put("ACRONYM", BOXED_ONE);
      // special marks:
      table.put("A", BOXED_FOUR);
      table.put("Q", BOXED_FIVE);
      table.put("SPAN", BOXED_ONE);
      table.put("BDO", BOXED_ONE);
      // font modifiers:
      table.put("FONT", BOXED_ONE);
      table.put("BASEFONT", BOXED_ONE);
      // line breaking:
      table.put("BR", BOXED_ONE);
      }

   /**
    * Open block elements; the ROOT section pushed by the constructor stays at the bottom because
    * closeImpliedTags stops at size one and popOne refuses to pop it.
    */
   private final TagStack openElements;
   /**
    * Open font and phrase tags in start order, each with its attributes; computeFormatting derives
    * every flag from this stack.
    */
   private final TagStack activeFormatting;
   /**
    * These fields describe the last tag event; onEndTag nulls currentAttributes, so attributes are
    * available only after a start tag.
    */
   public boolean closingTag;
   public String currentTagName;
   public ObjectHashMap currentAttributes;
   /**
    * Outputs recomputed by updateContentMode: formatFlags holds the 0 to 7 code from
    * encodeFormatState and contentMode holds one of the three mode codes.
    */
   public int formatFlags = 0;
   public int contentMode = 0;

   /**
    * Scratch results of the last computeFormatting scan, all reset to false at the start of each
    * scan.
    */
   private boolean emphasized = false;
   private boolean bold = false;
   private boolean monospace = false;
   private boolean codeLike = false;
   private boolean isLink = false;
   private int linkDepth = 0;

   @Override
   public void onDoctype(CharSource source,String name,String publicID,String systemID)
      { /* do nothing */ }

   @Override
   public void onComment(CharSource source)
      { /* do nothing */ }

   /**
    * Drops the last tag's name and attributes, so currentTagKind returns KIND_ZERO until the next
    * tag event.
    */
   public final void clearCurrentTag()
      {
      currentTagName = null;
      currentAttributes = null;
      }

   /**
    * Looks up the last tag name in kindByTag; for example LI gives 2, TABLE gives 3, and an
    * unlisted or null name gives 0.
    */
   public final int currentTagKind()
      {
      Integer boxedKind = null;
      if (currentTagName != null)
         boxedKind = (Integer)kindByTag.get(currentTagName);
      if (boxedKind == null)
         boxedKind = BOXED_ZERO; // unknown
      return (boxedKind.intValue());
      }

   @Override
   public void onStartTag(CharSource source,String name,ObjectHashMap attributes)
      {
      // The tag is recorded before dispatch, so readers of the public fields see it whether or not
      // it changes any stack.
      closingTag = false;
      currentTagName = name;
      currentAttributes = attributes;
      Object match = null;
      Object effect = null;
      // Block tags are checked first, so a name present in both maps would be handled as a block;
      // no shown entry is in both.
      if ((match = blockTags.get(name)) != null)
         {
         Spec how = (Spec)match;
         if (how == inlineInfo)
            ; // inline tag - do nothing
         else if (how == hrInfo || how == closeInfo)
            {
            closeImpliedTags(name);
            if (how == closeInfo)
               ;
            if (how != hrInfo)
               ;
            }
         else insertTag(name, how);
         } // end if is a block tag
      else if ((effect = inlineTags.get(name)) != null)
         {
         // Only formatting tags alter state; images, breaks, objects and inline-info tags fall
         // through with no effect.
         if (effect == inlineInfo || effect == objectMarker)
            ;
         else if (effect == fontStyleMarker)
            pushStartTag(name, attributes);
         else if (effect == imageMarker)
            ;
         else if (effect == breakMarker)
            ;
         }
      }

   @Override
   public void onEndTag(CharSource source,String name)
      {
      closingTag = true;
      currentTagName = name;
      currentAttributes = null;
      Object match = null;
      Object effect = null;
      // A block end tag pops the open-element stack back to that name, except for ISINDEX and the
      // balanced tags, which are ignored.
      if ((match = blockTags.get(name)) != null)
         {
         Spec how = (Spec)match;
         if (how == inlineInfo || how == closeInfo)
            ; // inline or balanced tag - do nothing
         else pushOpenTag(name);
         }
      else if ((effect = inlineTags.get(name)) != null)
         {
         if (effect == inlineInfo || effect == objectMarker)
            ;
         else if (effect == fontStyleMarker)
            popEndTag(name);
         }
      }

   /**
    * Packs the three flags into 0 to 7: four for monospace, plus three for bold and emphasis
    * together, two for bold alone or one for emphasis alone; bold monospace text, for example,
    * gives 4 + 2 = 6.
    */
   private int encodeFormatState(boolean bold,boolean em,boolean mono)
      {
      int bits = 0;
      if (mono)
         bits += 4;
      if (bold && em)
         bits += 3;
      else if (bold)
         bits += 2;
      else if (em)
         bits += 1;
      return (bits);
      }

   private int currentFormatState()
      {
      return (encodeFormatState(bold, emphasized, monospace));
      }

   /**
    * Rebuilds every flag from scratch by scanning the whole formatting stack, so closing a tag
    * needs no record of which flags it set, and a B anywhere in the stack keeps bold on. TT alone
    * sets monospace, CODE, VAR, SAMP and KBD set codeLike instead, and tags such as U, BIG or SUB
    * are matched but set nothing.
    */
   private void computeFormatting()
      {
      emphasized = false;
      bold = false;
      monospace = false;
      codeLike = false;
      isLink = false;
      int size = activeFormatting.size();
      for (int i = 0; i < size; i++)
         {
         String t = activeFormatting.get(i).name;
         ObjectHashMap hm = activeFormatting.get(i).tags;
         if (t == null)
            ;
         else if (t.equalsIgnoreCase("B") // font styling:
               || t.equalsIgnoreCase("STRONG")) // phrase styling
            bold = true;
         else if (t.equalsIgnoreCase("I") || t.equalsIgnoreCase("EM") || t.equalsIgnoreCase("DFN")
               || t.equalsIgnoreCase("CITE")) emphasized = true;
         else if (t.equalsIgnoreCase("TT")) monospace = true;
         else if (t.equalsIgnoreCase("CODE") || t.equalsIgnoreCase("VAR")
               || t.equalsIgnoreCase("SAMP")
               || t.equalsIgnoreCase("KBD")) codeLike = true;
         else if (t.equalsIgnoreCase("U") // font styling:
               || t.equalsIgnoreCase("S") || t.equalsIgnoreCase("STRIKE")
               || t.equalsIgnoreCase("BIG") || t.equalsIgnoreCase("SMALL")
               // phrase styling:
               || t.equalsIgnoreCase("ABBR") || t.equalsIgnoreCase("ACRONYM")) ; // do nothing
         else if (t.equalsIgnoreCase("A")) // special markup:
            {
            // An A counts as a link only when it carries an href, looked up under the lowercase
            // key and then the uppercase key; an anchor without one sets nothing.
            if (hm != null)
               {
               String href = (String)hm.get("href");
               if (href == null)
                  href = (String)hm.get("HREF");
               if (href != null)
                  isLink = true;
               } // end if has attributes
            } // end if link
         else if (t.equalsIgnoreCase("Q")
               || (t.equalsIgnoreCase("SUB") || t.equalsIgnoreCase("SUP")) || t
                  .equalsIgnoreCase("SPAN") || t.equalsIgnoreCase("BDO") || t
                  .equalsIgnoreCase("FONT")) ;
         } // end for nested stack
      updateContentMode();
      }

   /**
    * A link takes precedence over code, and code or a PRE on top of the open-element stack takes
    * precedence over the default. Only the top element is checked, so a PRE counts only while no
    * other block is open inside it. Block tag events do not call this method, so contentMode
    * follows a PRE start or end only at the next formatting change or at a direct call.
    */
   public void updateContentMode()
      {
      formatFlags = currentFormatState();
      // content mode codes: 21 for links, 22 for code or preformatted text, 18 otherwise
      if (isLink)
         contentMode = 21;
      else if (!codeLike && (openElements.peek() == null || !isInPre()))
         contentMode = 18;
      else contentMode = 22;
      }

   /**
    * Pushes the tag with its attributes and rescans; linkDepth counts only anchors that have an
    * href, using the same two-key lookup as computeFormatting.
    */
   private void pushStartTag(String name,ObjectHashMap attributes)
      {
      activeFormatting.push(new Section(name, attributes));
      computeFormatting();
      if (name.equalsIgnoreCase("A"))
         {
         String href = null;
         if (attributes != null)
            {
            href = (String)attributes.get("href");
            if (href == null) href = (String)attributes.get("HREF");
            }
         if (href != null) linkDepth++;
         }
      }

   /**
    * Pops the formatting stack back to the named tag through TagStack.popTo, lowers linkDepth on
    * any A end tag while it is positive, and then rescans.
    */
   private void popEndTag(String name)
      {
      activeFormatting.popTo(name);
      if (name.equalsIgnoreCase("A") && linkDepth > 0) linkDepth--;
      computeFormatting();
      }

   /**
    * Implied elements are closed first, so a new P ends an open P before it is pushed; the indent
    * and flags in how are not stored in the Section.
    */
   private void insertTag(String name,Spec how)
      {
      closeImpliedTags(name);
      Section current = new Section(name, null, null);
      openElements.push(current);
      }

   /**
    * Pops from the top until an element accepts name or only ROOT remains. Example: with ROOT, UL
    * and LI open, a new LI pops the old LI, whose noTags list refuses LI, and stops at UL, whose
    * list names LI, so the new LI is pushed onto ROOT, UL.
    */
   private void closeImpliedTags(String name)
      {
      while (openElements.size() != 1
            && !canCloseTag(name, openElements.peek().name))
         popOne();
      }

   /**
    * Answers whether openTag may stay open around a new name: ROOT always may; an element missing
    * from blockTags or with a null child list never may; a noTags element may unless name is DT,
    * DD or LI; otherwise name must appear in the child list, ignoring case.
    */
   private boolean canCloseTag(String name,String openTag)
      {
      Spec spec = (Spec)blockTags.get(openTag);
      if (openTag.equals("ROOT"))
         return (true);
      if (spec == null) return (false);
      String[] children = spec.args;
      if (children == null)
         return (false);
      else if (children == noTags)
         {
         return (!(name.equalsIgnoreCase("DT")
         || name.equalsIgnoreCase("DD") || name.equalsIgnoreCase("LI")));
         }
      else
         {
         for (int i = 0; i < children.length; i++)
            {
            if (children[i] != null
                  && children[i].equalsIgnoreCase(name)) return (true);
            }
         return (false);
         }
      }

   /**
    * Removes one open element, never the ROOT sentinel, and passes it to handlePre.
    */
   private void popOne()
      {
      if (openElements.size() == 1) return;
      Section cur = openElements.pop();
      handlePre(cur);
      }

   final void handlePre(Section cur)
      {
      if (cur.name.equalsIgnoreCase("PRE")) ;
      }

   /**
    * Handles a block end tag by popping back to the matching open element through TagStack.popTo.
    */
   private void pushOpenTag(String tag)
      {
      openElements.popTo(tag, null);
      }

   /**
    * Reports the Spec block flag, with false for a name not in blockTags; DT, DIV and CENTER are
    * registered with false.
    */
   private static boolean isBlockTag(String name)
      {
      Spec spec = (Spec)blockTags.get(name);
      if (spec == null) return (false);
      return (spec.block);
      }

   /**
    * Returns the registered indent: four for DD, LI, BLOCKQUOTE and ADDRESS, and zero for other or
    * unknown names.
    */
   static int tagIndent(String name)
      {
      Spec spec = (Spec)blockTags.get(name);
      if (spec == null) return (0);
      return (spec.indent);
      }

   /**
    * Looks only at the top of the open-element stack; updateContentMode checks peek for null
    * before calling this.
    */
   private boolean isInPre()
      {
      Section cur = null;
      cur = openElements.peek();
      return (cur.name.equalsIgnoreCase("PRE"));
      }

   /**
    * Seeds the block stack with ROOT, which closeImpliedTags and canCloseTag depend on.
    */
   public HtmlTagParser()
      {
      openElements = new TagStack(100);
      activeFormatting = new TagStack(100);
      openElements.push(new Section("ROOT", null, null));
      }
   }
