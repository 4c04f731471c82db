/*
 * Lays out a toolbar row for a SchematicTool: the panel from JovView.buildCuPanel(owner, false) at
 * weight 0, followed by the tool inside a fragmenter created with 15, 0, 0, 0 at weight 100. The
 * constructor stores the tool before building the row, and refresh only invalidates the enclosing
 * container.
 */
package app.colorize;

import app.view.Launcher;
import app.view.JovView;
import ui.layout.Wrapper;
import ui.layout.ProportionalLayout;
import app.board.input.SceneNode;
import naja.awt.ColorSpec;

public class ToolbarPanel extends Wrapper
{
    static final int DEFAULT_GAP = 0;

    public final SchematicTool tool;

    final SceneNode buildLayout(SchematicTool owner)
    {
        SceneNode bar = Launcher.newFragmenter(owner, 15, 0, 0, 0);
        
        SceneNode tabs0; 
        ProportionalLayout row = new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
            new ProportionalLayout.ProportionalItem(tabs0 = JovView.buildCuPanel(owner, false), 0, 0),
            new ProportionalLayout.ProportionalItem(bar, 100, 100),
        });
        
        owner.getBackground();
        return row;
    }
    
    public ColorSpec getBackgroundColor() { return null; }
    public final void refresh() 
    { 
        JovView.invalidateContainerOf(this); 
    }

    public ToolbarPanel(SchematicTool owner)
    {
        super(null);
        {
            this.tool = owner;
            setCenter(buildLayout(owner));
        }
    }
}
