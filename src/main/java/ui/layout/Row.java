package ui.layout;

import app.board.input.SceneNode;

/**
 * A header row above a body: the header keeps its measured height and the body takes the rest.
 */
public class Row extends ProportionalLayout {

 public Row(SceneNode header, SceneNode body) {
 // Zero shares keep the header at its measured height, and the body takes the rest.
 super(new ProportionalItem[] {
 new ProportionalItem(header, 0, 0),
 new ProportionalItem(body, 100, 100),
 });
 }
}
