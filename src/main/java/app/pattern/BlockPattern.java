/*
 * Matching pattern that opens on token kind 4 and closes on kind 37.
 */
package app.pattern;

public class BlockPattern extends MatchingPattern {
  public BlockPattern(PathPattern firstChild) {
    super(firstChild, 4, 37);
  }
}
