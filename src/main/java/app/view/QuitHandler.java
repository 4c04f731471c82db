/*
 * Handles a request to close a window. If other windows remain open, it only stops this window.
 * Closing the last window also saves its state, closes the exception log, shuts the runtime down
 * and ends the process. It also passes resizes on to the owner and starts or suspends the editor
 * caret blink.
 */
package app.view;

import app.board.input.InputRouter;
import editor.control.EditorFacade;

public class QuitHandler extends InputRouter {
    private final BrowserWindow owner;

    @Override
    public boolean isActive() {
        if (BrowserWindow.getActiveCount() != 1) {
            if (owner.getCurrentPage() != null) {
                owner.getCurrentPage().isLast();
            }
            owner.stopWindow();
        } else {
            // last open window: tear down the whole application
            if (owner.getCurrentPage() != null) {
                owner.getCurrentPage().isLast();
            }
            Launcher.state.save(owner);
            owner.stopWindow();
            AppFiles.closeExceptionLog();
            if (Launcher.runtime != null) {
                Launcher.runtime.shutdown();
            }
            System.exit(0);
        }
        // Reached only when other windows remain, because System.exit in the last-window branch
        // does not return.
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public void resized(int width, int height) {
        owner.setPointer(width, height);
    }

    @Override
    public void paused() {
        if (EditorFacade.currentHandler() != null
                && EditorFacade.currentHandler().getSkin() == owner) {
            EditorFacade.startCaretBlink();
        }
    }

    @Override
    public void resumed() {
        EditorFacade.suspendBlink();
    }

    public QuitHandler(BrowserWindow owner) {
        this.owner = owner;
    }
}
