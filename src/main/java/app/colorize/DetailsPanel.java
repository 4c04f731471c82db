/*
 * Builds a panel that shows one DetailsView over a listing made from the given catalog. The
 * constructor passes the result of createView to setCenter. createView stores the new view in
 * timeline and wraps it in a fragmenter, then in a one-item ProportionalLayout with weights 100
 * and 100, and then in a ColoredBorder of 5. refresh only invalidates the enclosing container.
 */
package app.colorize;

import app.view.Launcher;
import app.view.JovView;
import app.tree.ItemLink;
import app.tree.IndexedFile;
import app.tree.MarkedTree;
import app.text.core.DecoratedBranch;
import ui.layout.Wrapper;
import ui.layout.ColoredBorder;
import ui.layout.ProportionalLayout;
import app.board.input.SceneNode;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;

/**
   Wrapper containing a details panel.
*/

public class DetailsPanel extends Wrapper
{
    DetailsView timeline;

    final SceneNode createView(FontSet fonts,
                               ColorSpec backgroundColor, 
                               ItemLink catalog)
    {
        // The border takes the background color unchanged.
        ColorSpec borderColor = backgroundColor;
        MarkedTree tree = Launcher.getListener();
        IndexedFile[] rootJavadocs = (tree == null ? null : tree.getChildren());

        DecoratedBranch listing =
            DetailsView.buildListing(catalog);
        // The view is kept in timeline so the panel still holds it after construction.
        timeline =
            new DetailsView(this, listing, 
                                     backgroundColor, fonts);
        return new ColoredBorder(5, borderColor,
            new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
                new ProportionalLayout.ProportionalItem(Launcher.newFragmenter(timeline, 0, 0, 0, 0),
                                           100, 100)
            }));
    }

    public ColorSpec getBackgroundColor() { return null; }
    public final void refresh() 
    { 
        // Invalidates the container holding this panel; the view itself is not rebuilt here.
        JovView.invalidateContainerOf(this); 
    }

    public DetailsPanel(FontSet fonts, 
                        ColorSpec backgroundColor,
                        ItemLink catalog)
    {
        super(null);
        {
            setCenter(createView(fonts, backgroundColor, catalog));
        }
    }
}
