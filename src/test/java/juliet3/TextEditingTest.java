/*
 * Drives the address line, a one-line SearchView, with synthetic mouse and key events from
 * UserDriver, after a single program start for the class. Each test first empties the field, then
 * types, moves the caret, selects text or uses the system clipboard, and checks the field's text.
 * EditorFacade.resetAll, run on the AWT thread, takes the caret away so that keys with no caret
 * and clicks from elsewhere can be checked. All tests share one window and the real system
 * clipboard.
 */
package juliet3;

import static juliet3.UserDriver.*;
import static org.junit.Assert.*;

import app.match.search.SearchView;
import app.view.JovView;

import editor.control.EditorFacade;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text editing in the one-line fields (the address line); ScriptsTest edits scripts. */
public class TextEditingTest {

    static final int CTRL = InputEvent.CTRL_DOWN_MASK;
    static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;

    static SearchView address;

    @BeforeClass
    public static void startProgram() throws Exception {
        start();
        // The field is looked up by its name once and then reused by every test.
        address = (SearchView) window.view.findNamedFrom(JovView.addressLineKey, null);
    }

    static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    static void setClipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /** The address line emptied and the caret in it, as a click beside its text leaves it. */
    static void emptyAddressLine() throws Exception {
        // A click 4 px inside the right edge puts the caret in the field; Ctrl+A and Backspace
        // then clear it, and the assert guarantees each test starts from an empty field.
        click(address, address.getWidth() - 4, address.getHeight() / 2);
        key(KeyEvent.VK_A, CTRL);
        key(KeyEvent.VK_BACK_SPACE);
        assertEquals("", text(address));
    }

    @Test
    public void addressLineTakesTypingCaretMovesSelectionAndTheClipboard() throws Exception {
        emptyAddressLine();
        // Removing the caret first makes the next click the case of an empty line clicked from
        // elsewhere.
        onAwt(() -> EditorFacade.resetAll());
        // the tester's case: a click on the empty address line, then typing
        click(address, address.getWidth() / 2, address.getHeight() / 2);
        type("abc def");
        assertEquals("abc def", text(address));
        // Ctrl+Left moves the caret from the end to the start of "def" (offset 4), so X goes in
        // front of it.
        key(KeyEvent.VK_LEFT, CTRL);
        type("X");
        assertEquals("abc Xdef", text(address));
        // Two Shift+Left presses select " X" (offsets 3 to 5); Ctrl+C copies it and Ctrl+X cuts
        // it, leaving "abcdef" with the caret at 3.
        key(KeyEvent.VK_LEFT, SHIFT);
        key(KeyEvent.VK_LEFT, SHIFT);
        key(KeyEvent.VK_C, CTRL);
        assertEquals(" X", clipboard());
        key(KeyEvent.VK_X, CTRL);
        assertEquals("abcdef", text(address));
        // Right moves the caret to 4, and the paste gives "abcd Xef" with the caret after X.
        // Backspace then removes X and Delete removes 'e'.
        key(KeyEvent.VK_RIGHT);
        key(KeyEvent.VK_V, CTRL);
        assertEquals("abcd Xef", text(address));
        key(KeyEvent.VK_BACK_SPACE);
        key(KeyEvent.VK_DELETE);
        assertEquals("abcd f", text(address));
        // a drag from beside the text leftwards selects, and typing replaces the selection
        drag(address, address.getWidth() - 4, 2, address.getHeight() / 2, address.getHeight() / 2);
        type("Z");
        assertEquals("Z", text(address));
    }

    @Test
    public void keysWithNoCaretChangeNothing() throws Exception {
        emptyAddressLine();
        type("kept");
        onAwt(() -> EditorFacade.resetAll());
        setClipboard("pasted");
        type("x");
        key(KeyEvent.VK_BACK_SPACE);
        key(KeyEvent.VK_V, CTRL);
        key(KeyEvent.VK_LEFT, SHIFT);
        assertEquals("kept", text(address));
    }

    @Test
    public void pasteOfNothingChangesNothingAndLineBreaksAreLeftOut() throws Exception {
        emptyAddressLine();
        type("ab");
        // An empty clipboard pastes nothing; then "c\nd\te" pastes as "cde", with the newline and
        // tab dropped.
        setClipboard("");
        key(KeyEvent.VK_V, CTRL);
        assertEquals("ab", text(address));
        setClipboard("c\nd\te");
        key(KeyEvent.VK_V, CTRL);
        assertEquals("abcde", text(address));
    }

    @Test
    public void backspaceAtTheStartAndDeleteAtTheEndChangeNothing() throws Exception {
        emptyAddressLine();
        // On the empty line both keys do nothing. After "ab" the caret is at the end, so Delete
        // does nothing; after two Lefts it is at the start, so Backspace does nothing and Delete
        // removes 'a'.
        key(KeyEvent.VK_BACK_SPACE);
        key(KeyEvent.VK_DELETE);
        type("ab");
        key(KeyEvent.VK_DELETE);
        key(KeyEvent.VK_LEFT);
        key(KeyEvent.VK_LEFT);
        key(KeyEvent.VK_BACK_SPACE);
        assertEquals("ab", text(address));
        key(KeyEvent.VK_DELETE);
        assertEquals("b", text(address));
    }

    @Test
    public void aClickOnTheAddressLineFromElsewhereSelectsItsText() throws Exception {
        emptyAddressLine();
        type("old");
        // the caret elsewhere
        onAwt(() -> EditorFacade.resetAll());
        // A click near the left edge while the caret is elsewhere selects all of "old", so typing
        // replaces it.
        click(address, 2, address.getHeight() / 2);
        type("new");
        assertEquals("new", text(address));
    }
}
