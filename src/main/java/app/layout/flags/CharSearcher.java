package app.layout.flags;

import app.text.core.LayoutNode;

/**
 * Marks the char slots of the root page that match a typed character in
 * either case.
 *
 * <p>Each matching char slot is linked to the previous match via
 * {@link CharSlot#link} and marked as changed; slots that were active but no
 * longer match are cleared. The first match becomes the current page.
 */
public class CharSearcher {

    /**
     * Does nothing unless at least one slot changed, so an unmatched key never forces a relayout.
     */
    static void applyChar(PagedRenderer renderer, char character) {
        if (markMatches(renderer, character)) {
            renderer.revalidate();
            renderer.getParentCopy().isEmpty();
        }
    }

    /**
     * Walks the char slots starting at the first one of the root page, links
     * the slots that match the character in either case and clears the active
     * slots that do not match.
     *
     * @return true if any slot was changed
     */
    static boolean markMatches(PagedRenderer renderer, char character) {
        // For 'a' this is 'A' and for 'A' it is 'a'; with the original this lets one test match
        // either case.
        char swapped = swapCase(character);

        // Non-char children before the first CharSlot are skipped; a root page without any
        // CharSlot changes nothing and keeps the current page.
        LayoutNode firstChar = renderer.getParentCopy().resetRow();
        while (firstChar != null && !(firstChar instanceof CharSlot)) {
            firstChar = firstChar.nextVisible();
        }
        if (firstChar == null) {
            return false;
        }

        boolean anyMarked = false;
        CharSlot firstMatch = null;
        CharSlot prevMatch  = null;
        int size = 0;

        // The walk advances through isActive(), so it ends when that returns null.
        for (CharSlot cs = (CharSlot) firstChar; cs != null; cs = cs.isActive()) {
            // The active state is read before the slot is modified, because clearing depends on
            // the state it had before this key.
            boolean wasActive = cs.hasFlagTwo();

            boolean matches = cs.matchesEither(character, swapped);

            if (matches) {
                if (firstMatch == null) firstMatch = cs;
                // size counts every slot visited, matched or not, so each match is linked with its
                // position from the first slot, e.g. the third slot gets 2.
                cs.link(prevMatch, size);
                prevMatch = cs;
                cs.setFlagEight(true);
                anyMarked = true;
            } else if (!matches && wasActive) {
                cs.clearActive();
                cs.setFlagEight(true);
                anyMarked = true;
            }
            size++;
        }

        // Set even when nothing matched, in which case the current page becomes null.
        renderer.setCurrentPage(firstMatch);
        return anyMarked;
    }

    // Swaps the case of an ASCII letter; other characters are returned as they are.
    private static char swapCase(char c) {
        // Only ASCII letters are swapped; for other letters matching depends solely on
        // matchesEither.
        if (c >= 'a' && c <= 'z') return (char) (c - 'a' + 'A');
        if (c >= 'A' && c <= 'Z') return (char) (c + 'a' - 'A');
        return c;
    }

    public final void handleChar(char character) {
    }
}
