package app.javadoc;

/**
 * Emit sections on complete.
 */

public class TagSink {

    /**
     * Section sink.
     */

    private final HtmlTreeBuilder sink;

    /**
     * If we've got a sink, send it.
     *
     * @param f section to hand to the sink, if there is one
     */

    public void handle(Section f) {
        // The no-argument constructor leaves sink null, so handle then discards sections.
        if (sink != null)
            sink.finishElement(f);
    }

    //
    // Constructors
    //

    TagSink() {
        sink = null;
    }

    TagSink(HtmlTreeBuilder sink) {
        this.sink = sink;
    }

}

///
/// end of file
///
