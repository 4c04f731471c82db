package app.ui;

import app.board.input.ContainerNode;

/**
 * A panel around one view; Launcher.newFragmenter hands out its ScrollViews as panes.
 */
public abstract class Pane extends ContainerNode {
}
