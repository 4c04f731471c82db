package app.list;

/**
 * the "chunk" a LinkedNode belongs to, as returned by LinkedNode.getChunk;
 * implemented by the pages (Branch) that Attachable nodes report
 */
public interface Anchor {}
