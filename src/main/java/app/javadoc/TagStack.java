package app.javadoc;

import naja.buffer.ObjectList;

/**
 * Stack of sections.
 */

public final class TagStack {

    /**
     * Tag stack.
     */
    
    private final ObjectList items;
    
    public void push(Section section) {
        items.add(section);
    }
    
    /**
     * An empty stack returns null rather than failing.
     */
    public Section pop() {
        if (items.size() == 0)
            return null;
        Section ret = peek();
        items.removeLast();
        return ret;
    }
    
    public void popTo(String tagName) {
        popTo(tagName, null);
    }
    
    /**
     * If a section with the given name is on the stack, pop it
     * and every section above it, handing each to the sink.
     *
     * @param tagName tag name to match
     * @param sink section sink, or null
     */
    
    public void popTo(String tagName, TagSink sink) {
        // The search runs from the top, so the nearest matching section is closed,
        // case-insensitively.
        for (int i = items.size() - 1; i >= 0; --i) {
            
            if (((Section) items.get(i)).name != null &&
                ((Section) items.get(i)).name.equalsIgnoreCase(tagName)) {
                // The match and everything above it are popped top first; with no match, nothing
                // is popped.
                int count = items.size() - i; // peel off count frames
                for (int j = count; j > 0; --j) {
                    Section frame = (Section) items.last();
                    items.removeLast();
                    if (sink != null)
                        sink.handle(frame);
                }
                return;
            }
            
        }
        
    }
    
    public final Section peek() {
        return (Section) items.last();
    }

    public final int size() {
        return items.size();
    }

    public final Section get(int index) {
        return (Section) items.get(index);
    }

    //
    // Constructor
    //

    public TagStack(int depth) {
        items = new ObjectList(depth);
    }

}

///
/// end of file
///
