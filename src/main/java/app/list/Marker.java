package app.list;

/**
 * marker for LinkedNode impl's that "have" a label or are "attachable"
 * report LinkedNode.getChunk as the label
 */
interface Marker {}
