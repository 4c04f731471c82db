package app.list;

/**
 * marker for LinkedNode impl's that "are" a label,
 * vs Markers that "have" a label
 */
interface Tagged extends Marker {}
