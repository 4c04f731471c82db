package app.javadoc;

import naja.buffer.ObjectHashMap;

/**
 * Encapsulate javadoc section info.
 */

public final class Section {
    /**
     * Section name.
     */

    public final String name;
    
    /**
     * Section tags.
     */
    
    public final ObjectHashMap tags;
    
    /**
     * Paragraph container for the section.
     */

    public final ParagraphLayout content;
    
    //
    // Constructor
    //

    /**
     * Construct a Section with a name and no content.
     */

    public Section(String name, ObjectHashMap tags) {
        // Leaves content null.
        this(name, tags, null);
    }
    
    /**
     * Construct a section.
     *
     * @param name section name
     * @param tags section tags
     * @param list paragraph container
     */

    public Section(String name, ObjectHashMap tags, ParagraphLayout list) {
        this.name = name;
        this.tags = tags;
        this.content = list;
    }
        
}

///
/// end of file
///
