package ops.range;

/**
 * Base of the tree parser's operation sets (RangeOps). It has no members.
 */
public abstract class Parsable {
}
