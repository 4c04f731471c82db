/*
 * Shows a page of up to 30 editable script slots, each stored as a numbered file in the scripts
 * directory and represented by an ObreRioQuery. Building a page scans the directory, creates any
 * missing slot from the template, and selects one slot by array position. The view pairs an editor
 * holding the selected script with its result list in a split panel. Saving writes the editor text
 * back to the slot's file and refreshes the script's title from its first line, and showEditor
 * moves the window to a fresh page. Copies and filtered pages are new ScriptsNode objects, so each
 * one rescans the directory.
 */
package app.graph.layout;

import app.view.AppFiles;
import app.view.BrowserWindow;
import app.view.FileSpec;
import app.view.JovView;
import app.view.Launcher;
import app.view.PageNode;
import app.colorize.Colorizer;
import app.obrerio.ui.LeafArea;
import app.match.search.SearchUrl;
import editor.caret.SelectionWriter;
import app.board.input.SceneNode;
import ui.layout.EdgeSplitPanel;
import app.text.core.LayoutNode;
import app.query.FindEntitiesQuery;
import app.query.ObreRioQuery;
import app.query.Query;
import app.query.SourceMatch.FileFlags;
import app.query.SupertypeNode;
import app.ui.style.FontSet;
import app.layout.flags.LayoutBits;
import naja.awt.ColorSpec;
import naja.buffer.GrowableCharBuffer;
import naja.buffer.ObjectList;
import naja.io.DesktopUtil;
import naja.table.CharString;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ScriptsNode extends BaseQuery {

    /**
     * The href of the RUN link in the header HTML built by getLink.
     */
    public static final String RUN_SCRIPT_KEY = "MESSAGE_REALLYRUNSCRIPT";

    private static final String LINE_SEPARATOR =
        System.getProperty("line.separator");

    /**
     * Default content written into each newly created slot. It begins with a line separator, so
     * its first line is empty and a fresh slot gets a title of just its bracketed number, such as
     * [4].
     */
    private static final String SCRIPT_TEMPLATE = LINE_SEPARATOR +
        "/* Edit this script: Start by giving it a name in" + LINE_SEPARATOR +
        "the first line (this name will show on the left)." + LINE_SEPARATOR +
        "When done editing, hit Ctrl+Return to execute" + LINE_SEPARATOR +
        "your script (or click over RUN above) */";

    /**
     * The editor built by the most recent buildView call. It is null until a view has been built,
     * and until then runActiveEditor does nothing.
     */
    private LeafArea editor = null;

    /**
     * This field initializer runs on every construction, copies included, before the constructor
     * body, and scans and fills the scripts directory.
     */
    ObreRioQuery[] scripts = loadScripts();


    public final void runActiveEditor() {
        if (editor == null) {
            return;
        }
        showEditor(editor);
    }

    /**
     * Leaves the current page by opening, in the editor's window, a new ScriptsNode at the current
     * main index, with hint mode switched off on its selected script. Nothing happens when the
     * editor has no root group or that group has no delegate window.
     */
    public final void showEditor(LeafArea myEditor) {
        BrowserWindow currentFrame = myEditor.findRootGroup() == null ? null :
            ((JovView) myEditor.findRootGroup()).delegate;
        if (currentFrame == null) {
            return;
        }
        ScriptsNode forceNext = new ScriptsNode(getQuerySet().mainIndex);
        ((ObreRioQuery) forceNext.findNextSibling()).setHintMode(false);
        currentFrame.goTo(forceNext);
    }

    private CharString scriptName = null;

    private LeafArea spareEditor = null;

    /**
     * Lays out the script page with the editor on one side of an EdgeSplitPanel and the result
     * list on the other. The selected query must be an ObreRioQuery, because it is cast in order
     * to parse the script text for the editor.
     */
    protected SceneNode buildView(Query web, FileFlags them,
            SupertypeNode order, boolean current,
            QueryVisualizerPanel output,
            FontSet shareAppearance) {
        NodeView card = new NodeView(output, shareAppearance);
        card.showItems(them, order, current);
        SceneNode card2 = Launcher.newFragmenter(card, 0, 0, 0, 0);

        ObreRioQuery q = (ObreRioQuery) web;
        LayoutNode textNode = q.parseFile();
        ColorSpec editorColor =
            Colorizer.BACKGROUND.blend(Launcher.colorD, 50);
        LeafArea cardEditor = new LeafArea(editorColor,
                new LeafArea.LeafContent(textNode), shareAppearance);
        cardEditor.removeLeaf();
        // Kept so that runActiveEditor can reuse this editor later.
        this.editor = cardEditor;
        SceneNode card1 = Launcher.newFragmenter(cardEditor, 1, 0, 0, 0);
        // The divider defaults to 25 but takes the position of the split panel already shown in
        // the results area, so switching scripts does not move it.
        int divider = 25;
        SceneNode card3 = output.getResultsComponent();
        if (card3 != null && card3 instanceof EdgeSplitPanel) {
            divider = ((EdgeSplitPanel) card3).getPosition();
        }
        EdgeSplitPanel cardDep = new EdgeSplitPanel(card1, card2);
        cardDep.setPosition(divider);
        return cardDep;
    }

    private SceneNode buildEmptyView(FontSet shareAppearance) {
        LeafArea cardEditor = new LeafArea(Colorizer.BACKGROUND,
                new LeafArea.LeafContent(null), shareAppearance);
        return Launcher.newFragmenter(cardEditor, 0, 0, 0, 0);
    }

    /**
     * No file or index applies to the script list, so null and -1 are passed.
     */
    public final void addSpec(QueryVisualizerPanel r, boolean only, boolean in) {
        r.showUseIndex(only, null, -1, in);
    }

    protected String getLink() {
        return "<b>Your 30 ObreRio Scripts.</b> " +
          "Select one on the left(, edit it) and " +
          "<b><a href=\"" + RUN_SCRIPT_KEY + "\">RUN</a></b> it.";
    }

    /**
     * Heading for the page: a draggable label with fixed text and no associated element.
     */
    public QueryNode findPreviousSibling() {
        CharString ref = CharString.fromString("Query results:");
        QueryNode m = new QueryNode(ref, null);
        LayoutBits.setSlotB(m, NodeStyleSheet.NODE_DRAG);
        LayoutBits.setModeTwo(m);
        return m;
    }

    private void setupNameRules(CharString qn) {
        ObreRioQuery usage = null;
        Query[] r = { usage = new ObreRioQuery(qn) };
        QuerySet arr = new QuerySet(r, usage);
        setQuerySet(arr);
    }

    /**
     * Installs the full script list as the query set with one entry selected. An index outside the
     * array, negative ones included, selects the first script. With no usable slot the set is
     * built from nulls. Example: with 30 scripts, index 30 falls back to entry 0.
     */
    private void selectScript(int selectionIdx) {
        // The directory is scanned again here rather than reading the scripts field, so the
        // selection is made from a fresh list.
        ObreRioQuery[] scripts = loadScripts();
        if (scripts != null && selectionIdx < scripts.length && selectionIdx >= 0) {
            QuerySet arr = new QuerySet(scripts, scripts[selectionIdx]);
            setQuerySet(arr);
        }
        else if (scripts != null) {
            QuerySet arr = new QuerySet(scripts, scripts[0]);
            setQuerySet(arr);
        }
        else {
            QuerySet arr = new QuerySet(null, null);
            setQuerySet(arr);
        }
    }

    public final void saveAndRun(LeafArea textArea) {
        saveScript(textArea);
    }

    /**
     * Writes the editor's full selection text into the selected script's file, then works out a
     * new title from the first line of that text. The title and the result view are refreshed only
     * when currentFrame is set and the query is not running, so a running script keeps its old
     * description.
     */
    private final void saveScript(LeafArea textArea) {
        GrowableCharBuffer sb = new GrowableCharBuffer(500);
        SelectionWriter.writeSelection(sb, textArea);
        ObreRioQuery q = (ObreRioQuery) findNextSibling();
        File f = q.getFile();
        String currentFirstLine = sb.firstLine();
        String newFirstLine =
            buildScriptTitle(f, currentFirstLine, q.getLine());
        /* keep the script file in sync with the editor text */
        if (f != null) {
            DesktopUtil.writeText(f, sb);
        }
        if (currentFrame != null && !q.isRunning()) {
            q.setDescription(newFirstLine);
            currentFrame.resultView.updateQuery(getNextBar(),
                    findNextSibling(), getPreviousBar(), false);
            currentFrame.resultView.relayout();
        }
    }

    private static final String buildScriptTitle(File f, String firstLine, int idx) {
        boolean isEmpty = 0 == f.length();
        if (firstLine != null) {
            firstLine = firstLine.trim();
        }
        if (firstLine != null && firstLine.length() == 0) {
            firstLine = null;
        }
        if (firstLine != null && firstLine.startsWith("/*")) {
            firstLine = firstLine.substring(2);
        }
        if (firstLine != null && firstLine.startsWith("//")) {
            firstLine = firstLine.substring(2);
        }
        if (firstLine != null && firstLine.endsWith("*/")) {
            firstLine =
                firstLine.substring(0, firstLine.length() - 2);
        }
        if (firstLine != null) {
            firstLine = firstLine.trim();
        }
        if (firstLine != null && firstLine.length() == 0) {
            firstLine = null;
        }
        // Text over 50 characters keeps its first 47 and gains ..., so a 60-character line becomes
        // exactly 50 characters.
        if (firstLine != null && firstLine.length() > 50) {
            firstLine = firstLine.substring(0, 47) + "...";
        }
        String pretty = "[" + String.valueOf(idx) + "]";
        if (firstLine != null) {
            pretty += " " + firstLine;
        }
        return pretty;
    }

    /**
     * Scans slots _obrerio0 to _obrerio29 in the scripts dir and creates any missing slot with the
     * template text. A path that exists but isn't a regular file is skipped, so the array can be
     * shorter than 30 and an array position need not equal the slot number shown in the title.
     * Returns null when no slot is usable.
     */
    private ObreRioQuery[] loadScripts() {
        ObreRioQuery[] ret = null;
        AppFiles.ensureScriptsDir();
        FileSpec dirSpec = FileSpec.fromDir(AppFiles.scriptsDir());
        int maxScripts = 30;
        ObjectList list = new ObjectList(maxScripts);
        String nameBase = "_obrerio";
        String ext = AppFiles.scriptExtension();
        File file = new File(dirSpec.path);
        // The template is copied into one buffer once and reused for every slot that has to be
        // created.
        GrowableCharBuffer buff = new GrowableCharBuffer(SCRIPT_TEMPLATE.length());
        buff.write(SCRIPT_TEMPLATE);
        for (int i = 0; i < maxScripts; ++i) {
            String name = nameBase + String.valueOf(i) + ext;
            File f = new File(file, name);
            boolean valid = false;
            // A missing slot is created from the template, and it counts as usable only if the
            // write succeeds.
            if (!f.exists()) {
                valid = DesktopUtil.writeText(f, buff);
            }
            else if (!f.isFile()) {
                valid = false;
            }
            else {
                valid = true;
            }
            if (valid) {
                String firstLine = null;
                // A zero-length file has no first line to read. Such a file, like an unreadable
                // one, gives a null line and so a title of only the slot number.
                boolean isEmpty = 0 == f.length();
                if (!isEmpty) {
                    try {
                        RandomAccessFile reader =
                            new RandomAccessFile(f, "r");
                        try {
                            // readLine returns the text up to the first line terminator, or null
                            // at end of file.
                            firstLine = reader.readLine();
                        }
                        finally {
                            // Closed in finally so the file handle is released even if reading
                            // throws.
                            reader.close();
                        }
                    }
                    catch (IOException e) {
                        firstLine = null;
                    }
                }
                // The slot number i, not the list position, is passed to the title and the query.
                String desc = buildScriptTitle(f, firstLine, i);
                list.add(new ObreRioQuery(f, desc, i));
            }
        }
        if (list.size() > 0) {
            ret = new ObreRioQuery[list.size()];
            list.copyInto(ret);
        }
        return ret;
    }

    public PageNode[] hasFlagTwo() {
        return null;
    }

    public boolean hasFlagFour() {
        return true;
    }

    public LayoutNode clearActive() {
        return null;
    }

    public PageNode isVisible() {
        return new ScriptsNode(this);
    }

    public String isActive() {
        return "[ObreRio Scripts]";
    }

    public String resetRow() {
        return "<<  ObreRio Scripts  >>";
    }

    /**
     * Only a FindEntitiesQuery leads to a child page, built from the text in the window's address
     * field. Any other query gives null, and so does a null panel or a panel without a root group.
     */
    protected PageNode createChildNode(QueryVisualizerPanel all, Query q) {
        if (q instanceof FindEntitiesQuery) {
            if (all == null) {
                return null;
            }
            JovView gv = (JovView) all.findRootGroup();
            if (gv == null) {
                return null;
            }
            CharString userInput = gv.getAddressField();
            return new SearchUrl(userInput);
        }
        else {
            return null;
        }
    }

    protected BaseQuery withFilter(Query q) {
        // Maps q to its position in the current query set, and an unknown query selects position
        // 0. The new page rescans the directory, so that position is applied to a fresh list.
        int idx = getQuerySet().indexOfQuery(q);
        if (idx == -1) {
            idx = 0;
        }
        return new ScriptsNode(idx);
    }

    /* **** constructors **** */
    private ScriptsNode(ScriptsNode basis) {
        // Only scriptName is copied. The copy's editor stays null until its own buildView runs,
        // and its script list comes from its own field initializer.
        super(basis);
        this.scriptName = basis.scriptName;
    }

    /**
     * Starts with no script name and selects the slot at array position initIdx, with the
     * fallbacks of selectScript.
     */
    public ScriptsNode(int initIdx) {
        this.scriptName = null;
        selectScript(initIdx);
    }
}
