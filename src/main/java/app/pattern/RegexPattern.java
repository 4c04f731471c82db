/*
 * Base for patterns that test one token's text against a regular expression compiled with
 * canonical equivalence. Subclasses choose the text through textOf. match calls isInside after
 * each test so subclasses can drop per-match state. The one-argument constructor matches tokens of
 * any kind, and the other limits matching to one kind.
 */
package app.pattern;

import app.tree.SyntaxNode2;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class RegexPattern extends PathPattern {
  private boolean matchAnyType = false;
  
  private final int type2;

  private final String regex;
  
  private Matcher matcher;
  
  public PathPattern getBoxContainer() {
    RegexPattern copy = (RegexPattern)clone();
    // Each copy compiles its own Matcher, because reset and matches keep state inside the Matcher.
    copy.matcher = compile(this.regex);
    return copy;
  }

  /**
   * A null regex or an invalid one gives a null matcher, which makes match fail for every token
   * instead of throwing.
   */
  private Matcher compile(String text) {
    Matcher matcher = null;
    if (text != null) {
      try {
        Pattern pattern = Pattern.compile(text, Pattern.CANON_EQ);
        Matcher m = pattern.matcher("");
        matcher = m;
      } catch (PatternSyntaxException pse) {
        matcher = null;
      } 
    }
    return matcher;
  }

  public final SyntaxNode2 match(SyntaxNode2 tokenA, SyntaxNode2 tokenB) {
    if (this.matcher == null) {
      return null;
    }

    if (tokenA == null || !(this.matchAnyType || tokenA.kind == this.type2)) {
      return null;
    }

    CharSequence text = textOf(tokenA);
    // isInside is not called on this path, because textOf returned nothing.
    if (text == null) {
      return null;
    }

    this.matcher.reset(text);
    // matches needs the whole text to match, so the regex ab fails on the text abc.
    boolean state = this.matcher.matches();
    isInside();
    return state ? tokenA : null;
  }

  protected abstract CharSequence textOf(SyntaxNode2 tokenA);

  protected abstract void isInside();

  protected RegexPattern(String startText) {
    this.matchAnyType = true;

    this.type2 = -1;
    this.regex = startText;
    this.matcher = compile(startText);
  }

  protected RegexPattern(int type, String startText) {
    this.type2 = type;
    this.regex = startText;
    this.matcher = compile(startText);
  }
}
