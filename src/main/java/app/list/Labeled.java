package app.list;

/**
 * marker for LinkedNode impl's that "have" a label
 * vs Markers that "are" a label
 */
public interface Labeled extends Tagged {}
