/*
 * Immutable singly linked cell that pairs a Layer with the cell after it.
 */
package app.board.input;

final class ChildLink {
    public final ChildLink next;
    public final Layer item;

    public ChildLink(Layer item, ChildLink next) {
        this.item = item;
        this.next = next;
    }
}
