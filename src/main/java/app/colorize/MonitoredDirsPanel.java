/*
 * Builds a page holding a status message above two DetailsView lists of the active tree's
 * directories: monitoredView from buildDirsListing(mt, false) and deducedView from
 * buildDirsListing(mt, true), each framed in its own color. The host supplies the active tree.
 * refreshContent later replaces both listings and the status text inside the existing views rather
 * than rebuilding the layout. mode holds one of two string constants compared by identity, and
 * handleEvent switches it and invalidates the enclosing container. The constructor sets mode to
 * null, so isMonitoredMode returns false until an action calls setMode.
 */
package app.colorize;

import app.view.Launcher;
import app.view.JovView;
import app.view.AppFiles;
import app.browser.nodes.SrcPathSelectionBrowser;
import app.browser.nodes.SourceSelectionStyles;
import ui.layout.Wrapper;
import ui.layout.ProportionalLayout;
import ui.layout.FixedInsetBox;
import ui.layout.ImagePanel;
import app.board.input.Widget;
import app.drag.Handle;
import app.board.input.SceneNode;
import app.layout.flags.PageView;
import app.javadoc.ParagraphLayout;
import app.scroll.timeline.BaseTimelineView;
import app.diagram.nodes.GroupedLongNode;
import app.tree.MarkedTree;
import app.tree.IndexedFile;
import app.text.core.DecoratedBranch;
import app.ui.style.FontSet;
import naja.awt.ColorSpec;

/**
   Wrapper showing the monitored directories, the deduced locations of
   top-level packages and a snapshot status message.
*/

public class MonitoredDirsPanel extends Wrapper
{
    private static final String MONITORED_MODE = "monitoreddirs";
    private static final String DEDUCED_MODE = "deducedtlpcs";

    private String mode = MONITORED_MODE;

    /**
     * Compares by reference, so only the MONITORED_MODE constant itself selects the browser
     * default. Null or any other string gives the deduced background.
     */
    private static ColorSpec pickColor(String mode)
    {
        return (mode == MONITORED_MODE 
                ? SrcPathSelectionBrowser.defaultStyle
                : SourceSelectionStyles.DEFAULT_BACKGROUND);
    }

    /**
     * Source of the active tree for getActiveTree; it is assigned in the constructor before any
     * content is built.
     */
    private final HomeJump host;

    DetailsView monitoredView;
    DetailsView deducedView;

    /**
     * Kept so that refreshContent can move fresh status text into the existing row.
     */
    PageView snapshotRow;

    public final boolean isMonitoredMode() { return mode == MONITORED_MODE; }

    public final void setMode(String pMode)
    {
        mode = pMode;
        refresh();
    }

    /** The snapshot the home page is building, else the launcher's tree. */
    final MarkedTree getActiveTree() { return host.getLink(); }
    
    Handle statusHandle;

    private SceneNode buildContent(FontSet fonts)
    {
        ColorSpec selectedColor = pickColor(MONITORED_MODE);
        ColorSpec nullColor = pickColor(DEDUCED_MODE);
        ColorSpec backgroundColor = ColorSpec.WHITE;

        MarkedTree mt = getActiveTree();
        IndexedFile[] rootDirs = (mt == null ? null : mt.getChildren());

        DecoratedBranch border = 
            DetailsView.buildDirsListing(mt, false);
        monitoredView =
            new DetailsView(this, border, selectedColor, fonts);

        DecoratedBranch listing =
            DetailsView.buildDirsListing(mt, true);
        deducedView =
            new DetailsView(this, listing, nullColor, fonts);

        PageView message = buildStatus(backgroundColor, fonts);
        snapshotRow = message;
        String path = " Among the watched locations, these sublocations sseem to contain top-level "
            + " packages. Lookup will proceed in the shown order --> rearrange by dragging up or down. "
            + " This is similar to setting a standard sourcepath, except that you don't have to know "
            + " where top-level packages are, Juliet discovers it for you. ";
        PageView info = new PageView(backgroundColor, ParagraphLayout.parse(path), fonts);

        SceneNode welcome = 
            Launcher.newFragmenter((BaseTimelineView)message, 0, 0, 0, 0);
        SceneNode descript = 
            Launcher.newFragmenter((BaseTimelineView)info, 0, 0, 0, 0);
		
		// Each cluster's frame color is its view's background blended 10 with black.
		ColorSpec als = monitoredView.getBackground().blend(ColorSpec.BLACK, 10);
		ColorSpec dls = deducedView.getBackground().blend(ColorSpec.BLACK, 10);
		
		ColorSpec ams = pickColor(MONITORED_MODE);
		// asat and bsat take the mode color for the active list and the darkened frame color for
		// the other list. With mode null, as after construction, the deduced branches apply.
		ColorSpec asat = (mode == MONITORED_MODE ? ams : als);
		ColorSpec aslt = als;
		ColorSpec bms = pickColor(DEDUCED_MODE);
		ColorSpec bsat = (mode != MONITORED_MODE ? bms : dls);
		ColorSpec bslt = dls;
		
		if (mode == MONITORED_MODE) {
			ams.blend(ColorSpec.BLACK, 0);
			asat.blend(ColorSpec.BLACK, 0);
			bms.blend(ColorSpec.WHITE, 50);
			bslt.blend(ColorSpec.WHITE, 50);
		} else {
			bms.blend(ColorSpec.BLACK, 0);
			bsat.blend(ColorSpec.BLACK, 0);
			ams.blend(ColorSpec.WHITE, 50);
			aslt.blend(ColorSpec.WHITE, 50);
		}

        SceneNode monitoredCluster =
            new FixedInsetBox(1, 1, 1, 1, als,
                Launcher.newFragmenter(monitoredView, 0, 0, 0, 0));
        SceneNode deducedCluster =
            new FixedInsetBox(1, 1, 1, 1, dls,
                Launcher.newFragmenter(deducedView, 0, 0, 0, 0));
       
        // Insets of 20 on every side surround six rows: the status, a spacer, the monitored
        // cluster, a spacer, the deduced cluster and a spacer. Only the two clusters get weights
        // 100 and 100; the other rows get 0.
        return new FixedInsetBox(20, 20, 20, 20, backgroundColor,
            new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
                /// row 1
                new ProportionalLayout.ProportionalItem(welcome, 0, 0),
                /// row 2
                new ProportionalLayout.ProportionalItem(new ImagePanel(0, 6, 0, 6, backgroundColor),
                                           0, 0),
                /// row 3
                new ProportionalLayout.ProportionalItem(monitoredCluster, 100, 100),
                /// row 4
                new ProportionalLayout.ProportionalItem(new ImagePanel(0, 3, 0, 3, backgroundColor),
                                           0, 0),
                /// row 5
                new ProportionalLayout.ProportionalItem(deducedCluster, 100, 100),
                /// row 6
                new ProportionalLayout.ProportionalItem(new ImagePanel(0, 6, 0, 6, backgroundColor),
                                           0, 0)
            }));
    }

    /**
       Builds the message.
       
       @return the message
    */
    private PageView buildStatus(ColorSpec pBackgroundColor, FontSet fonts)
    {
        MarkedTree mt = getActiveTree();
        // A new snapshot is being built when the host's tree is not the launcher's tree.
        boolean building = (mt != Launcher.getListener());
        boolean updating = (mt == null ? false : mt.isUpdating());
        long remainingDays = Launcher.remainingDaysRoundedUp();
        String remaining = new GroupedLongNode(remainingDays).getText().toString();
        String remaining4 = (remainingDays == 1 ? "day" : "days");
        long elapsedDays = Launcher.elapsedDaysRoundedUp();
        new GroupedLongNode(elapsedDays).getText().toString();
        String elapsed3 = (elapsedDays == 1 ? "day" : "days");
        boolean expired = Launcher.isExpired();
        // The counter's fields carry the totals: endLine is the sloc count, startLine the number
        // of .java files, and depth2 the number of types.
        SourceNode slocCounter = DetailsView.countSources(mt);
        int slocs = slocCounter.endLine;
        int java_files = slocCounter.startLine;
        int types = slocCounter.depth2;
        GroupedLongNode tempNode = new GroupedLongNode(slocs);
        String slocs_str = tempNode.getText().toString();
        tempNode = new GroupedLongNode(java_files);
        String java_files_str = tempNode.getText().toString();
        tempNode = new GroupedLongNode(types);
        String types_str = tempNode.getText().toString();
		
        String nm = AppFiles.locale;
        String text = "";
        // The welcome block appears only when fewer than 365 days remain. It offers the update
        // link only within 15 elapsed days. It shows the short tutorial link when the tree has
        // children, and a boxed first-use notice otherwise. Example: one remaining day reads "1
        // day".
        if (remainingDays < 365) {
            text += " Welcome. This release (version " + nm+ ") will expire in " + remaining + " " + remaining4
                + ".";
            if (elapsedDays < 15) text += " You can check&nbsp;<a href=\"julietwebsitehome\"><b>vendorsite</b>.example</a> for an update.";
		
            if (mt != null && mt.getChildren() != null) {
                text += " &nbsp;<a href=\"help\">Click here for a quick tutorial.</a> ";
            } else {
                text += " <blockquote>" 
                    + " <p>&nbsp;"
                    + " <blockquote><b>You have to first tell Juliet where to look for sourcecode!</b> </blockquote>"
                    + " <blockquote><b><a href=\"help\">First-time users:&nbsp;&nbsp;please click here for a quick tutorial.</a></b></blockquote> "
                    + " <p>&nbsp;<p>&nbsp;<p> "
                    + " </blockquote>";
            }
            text += " <p> ";
        }
        String mm = null;

        // monitored dirs
        if (updating) {
            text += " <b><i>Wait</i> ... busy updating the snapshot</b>:";
        } else if (building) {
            text += " <b><i>Wait</i> ... busy building a new snapshot</b>:";
        } else {
            text += " The&nbsp;<a href=\"specifysourcepath\"><b>directories you told Juliet to monitor for .java files</b></a> "
                + " currently contain: ";
        }

        text += " <blockquote> "
            + " <b>" + slocs_str + "</b> slocs (source code lines, not counting comments)<br>"
            + " <b>" + types_str + "</b> types (not including anonymous types)<br>"
            + " <b>" + java_files_str + "</b> .java files"
            + " </blockquote> ";

        // missing imports

        if (building == false) {
            MissingPackageChecker lookup = new MissingPackageChecker();
            String quickLink = "jumptoproblematicimportsquery";
            if (lookup.hasMissingPackages(Launcher.getListener()))
                text += " <b>NOTE</b>: some files have import declarations which refer to packages or types that " +
                    " Juliet cannot find within the monitored " +
                    " dirs.&nbsp;<a href=\"" + quickLink + "\"><b>Click here</b> to see which files.</a> ";
        }

        if (mm != null) text += "(&nbsp;<a href=\"help\">Click here for a <b>quick tutorial</b>.</a>&nbsp;)";

        PageView node = null;
        // An expired release replaces all the text built so far with the expiry message.
        if (expired == false)
            node = new PageView(pBackgroundColor, ParagraphLayout.parse(text), fonts);
        else {
            text = " Welcome to Juliet. <b>This release</b> (version " + nm + ") "
                + "<b>has expired</b>. "
                + " Please download a more recent version from:&nbsp;&nbsp; <a href=\"julietwebsitehome\"><b>vendorsite</b>.example</a>";
            ParagraphLayout message = ParagraphLayout.parse(text);
            node = new PageView(pBackgroundColor, message, fonts);
        }
        
        return node;
    }

    /**
     * Each recognised action stores the constant itself, which keeps mode usable for the identity
     * checks elsewhere. Other actions return false.
     */
    public boolean handleEvent(Widget source, String action, Object data)
    {
        if (action.equals(MONITORED_MODE)) {
            setMode(MONITORED_MODE);
            return true;
        } else if (action.equals(DEDUCED_MODE)) {
            setMode(DEDUCED_MODE);
            return true;
        } 
		return false;
    }
    
    public ColorSpec getBackgroundColor() { return null; }
    public final void refresh() 
    { 
        JovView.invalidateContainerOf(this); 
    }

    /**
       Refresh the contents of this panel.
    */
    
    public final void refreshContent()
    {
        int modeIndex = (mode == MONITORED_MODE ? 0 : 1);
        MarkedTree mt = getActiveTree();
		
        // Both listings are rebuilt from the current active tree and handed to the existing views
        // through setParentAndMoveAt.
        DecoratedBranch listing =
            DetailsView.buildDirsListing(mt, false);
        monitoredView.setParentAndMoveAt(false, listing,
            100000);
        DecoratedBranch deducedListing =
            DetailsView.buildDirsListing(mt, true);
        deducedView.setParentAndMoveAt(false, deducedListing,
            100000);
        // A temporary PageView is built with the row's current background and metrics, and only
        // its branch moves into snapshotRow, so the row keeps its place in the layout. snapshotRow
        // must already have been set by buildContent.
        PageView message = buildStatus(snapshotRow.getBackground(),
            (FontSet)snapshotRow.getMetrics());
        snapshotRow.setContent(false, message.getBranch());
    }

    public MonitoredDirsPanel(HomeJump pHost, FontSet fonts)
    {
        super(null);
        {
            // host is set before buildContent because getActiveTree reads it.
            this.host = pHost;
            mode = null;
            this.setCenter(buildContent(fonts));
        }
    }
}
