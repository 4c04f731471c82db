/*
 * Matching pattern that opens on token kind 9 and closes on kind 10.
 */
package app.pattern;

public class ParenPattern extends MatchingPattern {
  public ParenPattern(PathPattern firstChild) {
    super(firstChild, 9, 10);
  }
}
