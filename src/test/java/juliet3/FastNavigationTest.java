/*
 * Drives the address line's fast navigation with simulated clicks and keys against one running
 * program whose fresh home holds a single written Shape source. startProgram builds that home,
 * starts the program, waits for the sources to load and then looks up the address field. Each test
 * types into the field through search and then polls through results until the search page shows
 * the expected summary and its last expected entry. All tests share the one program and the one
 * field, so each search has to replace whatever text the previous test left behind.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.graph.layout.GlobalQuery;
import app.graph.layout.QueryResultNode;
import app.match.search.SearchUrl;
import app.match.search.SearchView;
import app.scroll.timeline.BaseTimelineView;
import app.text.core.LayoutNode;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;

import editor.control.EditorFacade;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fast navigation from the address line. */
public class FastNavigationTest {

    /**
     * The address line is looked up once at startup and is shared by every test and by search.
     */
    static SearchView address;

    @BeforeClass
    public static void startProgram() throws Exception {
        newHome();
        write("src/a/b/Shape.java", "package a.b;\n\npublic class Shape {\n    double area() {\n        return 0;\n    }\n}\n");
        start(home);
        // The lookup waits until a listener exists and counts at least three nodes, so that the
        // first search does not run before the sources are loaded.
        waitFor(() -> Launcher.getListener() != null && Launcher.getListener().countNodes() >= 3);
        address = (SearchView) window.view.findNamedFrom(JovView.addressLineKey, null);
    }

    /** The address line's text replaced by typing, as a user does. */
    static void search(String text) throws Exception {
        // A click near the right edge, halfway down, focuses the field. Ctrl+A then selects the
        // old text, so the typed text replaces it instead of being appended to it.
        click(address, address.getWidth() - 4, address.getHeight() / 2);
        key(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        type(text);
    }

    /** The results listed for the text, once the search has been through the files to the last. */
    static String results(String text, String last) throws Exception {
        // The summary's file count is "0 files" for empty text and "3 files" otherwise; "to", for
        // example, expects "Searched through 3 files for entities matching: to ".
        String files = text.isEmpty() ? "0 files" : "3 files";
        // The poll needs a search page whose view contains both the summary, with its trailing
        // space, and the last expected entry. Waiting for the last entry keeps the check from
        // passing on a listing that is still only partly filled.
        waitFor(() -> window.getCurrentPage() instanceof SearchUrl
            && window.getCurrentPage().hasLink() != null
            && textOf(window.getCurrentPage().hasLink())
                .contains("Searched through " + files + " for entities matching: " + text + " ")
            && textOf(window.getCurrentPage().hasLink()).contains(last));
        return textOf(window.getCurrentPage().hasLink());
    }

    /**
     * Line breaks become spaces, so one expected string can span several lines of the view.
     */
    static String textOf(BaseTimelineView view) {
        return text(view).replace('\n', ' ');
    }

    @Test
    public void typedNameListsEachKindAndChoosingAMatchOpensIt() throws Exception {
        search("to");
        // "to" matches a package, types, a method and a field; the Fields entry is awaited because
        // it is the last of them.
        String found = results("to", "Fields:1 topic");
        assertTrue(found, found.contains("Named Packages:1 tools"));
        assertTrue(found, found.contains("Types:2 Tool"));
        assertTrue(found, found.contains("Toolbox"));
        assertTrue(found, found.contains("Methods:1 total"));
        // qualifiers narrow the search to the members of one type
        search("tools.Toolbox.to");
        found = results("tools.Toolbox.to", "Methods:1 total");
        assertFalse(found, found.contains("Fields:"));
        // Clicking the listed method opens its page, whose resetRow is expected to give back the
        // method's name.
        clickOn(window.getCurrentPage().hasLink(), "total");
        waitFor(() -> window.getCurrentPage() instanceof QueryResultNode);
        assertEquals("total", window.getCurrentPage().resetRow());
        // its page shows the method marked in its file's source
        BaseTimelineView source = window.getCurrentPage().hasLink();
        // The poll walks the visible nodes of the source view until one flagged two or four
        // carries the text "total".
        waitFor(() -> {
            for (LayoutNode n = source.getBranch().resetRow(); n != null; n = n.nextVisible()) {
                if ((n.isFlagTwo() || n.isFlagFour()) && n.getText() != null && n.getText().toString().equals("total")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aMethodIsListedWithItsOwnersWholeName() throws Exception {
        search("area");
        String found = results("area", "Methods:1 area");
        // The spaces on both sides require the owner's qualified name to appear as a separate
        // word.
        assertTrue(found, found.contains(" a.b.Shape "));
    }

    @Test
    public void emptyFieldAndUnknownNameListNothing() throws Exception {
        search("zz");
        String found = results("zz", "zz");
        // A ":1" or ":2" would be a label followed by a count, so its absence means that no kind
        // listed any match.
        assertFalse(found, found.contains(":1") || found.contains(":2"));
        // Two backspaces erase the two letters of "zz", which leaves the field empty.
        key(KeyEvent.VK_BACK_SPACE);
        key(KeyEvent.VK_BACK_SPACE);
        assertEquals("", text(address));
        // an empty name searches no file
        results("", "Searched through 0 files for entities matching:  Click over");
    }

    @Test
    public void returnReopensTheSearchAndCtrlReturnTogglesGlobalQueries() throws Exception {
        search("size");
        results("size", "Methods:1 size");
        // The program leaves the search for the help page; Enter in the address line then runs the
        // kept text again.
        onAwt(() -> window.goTo(PageNode.help()));
        click(address, address.getWidth() - 4, address.getHeight() / 2);
        key(KeyEvent.VK_ENTER);
        results("size", "Methods:1 size");
        // The first Ctrl+Enter switches to the global query page, and the second returns to the
        // same search listing.
        key(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        waitFor(() -> window.getCurrentPage() instanceof GlobalQuery);
        key(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        results("size", "Methods:1 size");
    }

    @Test
    public void ctrlFThenTypingSearchesAsAfterAClick() throws Exception {
        // The field is emptied and the editors are reset, so that the Ctrl+F alone has to bring
        // the typing into the address line.
        search("");
        key(KeyEvent.VK_BACK_SPACE);
        onAwt(() -> EditorFacade.resetAll());
        key(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        type("Toolb");
        results("Toolb", "Toolbox");
    }
}
