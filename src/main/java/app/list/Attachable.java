package app.list;

/**
 * marker for LinkedNode impl's that "can be attached"
 * to a Marker, capable of updating LinkedNode.setChunk
 */
public interface Attachable extends Marker {}
