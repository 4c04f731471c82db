/*
 * Builds a browser window's chrome and routes its commands: a toolbar row at the top, a center
 * Wrapper (jovDelegate) that holds whichever page is shown, and a bottom strip with a status
 * banner and line numbers. Buttons send command strings into handleEvent, which forwards
 * navigation to the BrowserWindow delegate or opens popup menus whose listeners call the font, tab
 * and Javadoc setters. Those setters store the choice on the delegate (fontSet, margin,
 * prettyPrintJavadoc) and then walk the displayed node tree recursively to apply it before
 * relaying out and repainting. Static builders make the compilation-unit, declaration-info and
 * script control bars, each wrapped under a public id string. Other code then finds these bars by
 * that id, the same way getAddressField and bindTrail look up named widgets.
 */
package app.view;

import app.match.search.SearchTool;
import app.match.search.SearchUrl;
import app.match.search.SearchView;
import app.diagram.nodes.ArrowIcon;
import app.diagram.nodes.BevelBoxIcon;
import app.diagram.nodes.CheckBoxIcon;
import app.diagram.nodes.CompositeView;
import app.diagram.nodes.LeftArrowIcon;
import app.diagram.nodes.ModeSwitchNode;
import app.diagram.nodes.MultiArrowIcon;
import app.diagram.nodes.RightArrowIcon;
import app.obrerio.ui.GrepArea;
import app.obrerio.ui.GrepResultsPanel;
import app.obrerio.ui.TreeArea;
import app.obrerio.ui.TextArea;
import app.graph.layout.GlobalQuery;
import app.graph.layout.ScriptsNode;
import app.colorize.ReferenceView;
import app.colorize.HomeJump;
import app.colorize.SchematicTool;
import app.view2.CachePanel;
import app.tree.ClassInfo;
import app.tree.MarkedTree;
import app.text.core.ConstantNode;
import app.text.core.LayoutNode;
import app.scroll.timeline.BaseTimelineView;
import app.drag.SelectionTool;
import app.board.input.Bounds;
import app.board.input.ContainerNode;
import app.board.input.Widget2;
import app.board.input.SceneNode;
import app.board.input.Widget;
import app.board.input.WidgetContainer;
import ui.layout.FixedInsetBox;
import ui.layout.FlexBox;
import ui.layout.ImagePanel;
import ui.layout.ProportionalLayout;
import ui.layout.Wrapper;
import app.ui.style.FontSet;
import app.layout.flags.LayoutBits;
import app.layout.flags.PageView;
import app.javadoc.ParagraphLayout;
import naja.awt.ColorSpec;
import naja.awt.FontSpec;
import naja.awt.MenuItemData;
import naja.awt.Painter;
import naja.awt.PopupMenuHandler;
import naja.awt.Toolkit2;
import naja.io.DesktopUtil;
import naja.table.CharString;
import naja.table.XString;

public class JovView extends WidgetContainer {
  /**
   * Command strings that the toolbar's ModeSwitchNode buttons send and handleEvent compares
   * against; changing a value here changes which branch a button reaches.
   */
  public final static String jumpToImportsQueryCmd =
                                    "jumptoproblematicimportsquery";
  public final static String backCmd = "back";
  public final static String forwardCmd = "forward";
  public final static String resyncCmd = "resync";
  public final static String stopCmd = "stop";
  public final static String homeCmd = "home";
  public final static String obrerioCmd = "obrerio";
  public final static String optionsCmd = "options";
  public final static String addressCmd = "address";
  public final static String explainJurlCmd =
                      "MESSAGE_JUMPTOSEARCHEXPLAININGJURL";
  public final static String prevUseCmd =
                      "prevuse";
  public final static String nextUseCmd =
                      "nextuse";
  public final static String editCuCmd =
                      "editcu"; // edit in editor
  public final static String gotoPackageCmd =
                      "gotopackageofcu";
  public final static String infoCuCmd =
                      "infoaboutcu";
  public final static String openCuCmd =
                      "opencu";
  public final static String explainMainCmd =
                      "explain_main_query";
  public final static String backToResultsCmd =
                      "go_back_to_query_results_after_explain_main_query";
  public final static String runObrerioScriptCmd =
                      "RUNJGREPSCRIPT";
  /**
   * Shared by every builder in this class, including the static ones, so all panels start at the
   * same font until applyFont replaces it.
   */
  private final static FontSet defaultFontSize = FontSet.defaultFont;
  /**
   * Name of the SearchView built in buildQueryPanel; getAddressField looks the widget up by this
   * key.
   */
  public final static String addressLineKey = "addressline";
  /**
   * Ids passed to Wrapper so the built bars and their inner views can be located by name; each
   * *VpaId wraps the inner view and the matching *Id wraps the whole framed bar.
   */
  public final static String cuControlAreaId =
                      new String("CUCONTROLAREA");
  public final static String cuControlAreaVpaId =
                      new String("CUCONTROLAREAsVPAsDelegatingLA");
  public final static String declsLookupAreaId =
                      new String("CUDECLSLOOKUPAREA");
  public final static String declsLookupVpaId =
                      new String("CUDECLSLOOKUPAREAsVPAsDelegatingLA");
  public final static String obrerioControlAreaId = new String("JGREPCONTROLAREA");
  public final static String obrerioScriptControlAreaId =
                      new String("JGREPSCRIPTCONTROLAREA");
  public final static String newObrerioScriptMsg =
                      new String("MESSAGE_NEWJGREPSCRIPT");
  public final static String obrerioScriptNameMsg =
                      new String("MESSAGE_JGREPSCRIPTNAMEBUTTON");
  public final static String declInfoAreaId =
                      new String("DECLINFOAREA");
  public final static String declInfoAreaVpaId =
                      new String("DECLINFOAREAsVPAsDelegatingLA");

  /**
   * Tab width constant; the live tab width is kept in delegate.margin and changed through
   * setTabWidth.
   */
  public final static int defaultTabWidth = 5;

  /**
   * The window this view drives: navigation, the current page and the font, tab and Javadoc
   * settings all live on it.
   */
  public final BrowserWindow delegate;
  /**
   * The toolbar row from buildLayout, kept so the constructor can place it above the page area.
   */
  public final SceneNode rootLayout;
  /**
   * Center container whose single child is the displayed page; setDisplayable swaps it, and the
   * font, tab and Javadoc passes start from its child.
   */
  public final Wrapper jovDelegate;
  /**
   * Created last in the constructor with this view; refreshBlinker forwards to its update.
   */
  private final StatusHelper blinker;

  /**
   * Assigned in buildLinePanel to the status PageView that shows StatusHelper's banner.
   */
  PageView pieHandler;

  /**
   * Context-menu entries; they are fields because showPopupMenu updates their enabled flags and
   * its listener tells them apart by identity.
   */
  private final MenuItemData backItem =
                  MenuItemData.plainItem(true, "Back - Alt+LEFT or BACKSPACE");

  private final MenuItemData forwardItem =
                  MenuItemData.plainItem(true, "Forward - Alt+RIGHT");

  private final MenuItemData sourcepathItem =
                  MenuItemData.plainItem(true, "Sourcepath");

  private final MenuItemData changeFontItem =
                  MenuItemData.plainItem(true, "Change Font Size");

  private final MenuItemData duplicateItem =
                  MenuItemData.plainItem(true, "Duplicate Window - Ctrl+N");

  private final MenuItemData setSourcepathItem =
                  MenuItemData.plainItem(true, "Set Sourcepath");

  private final MenuItemData openInEditorItem =
                  MenuItemData.plainItem(true, "Open In Editor - Ctrl+E");

  /**
   * Entries shown in the right-click menu, in display order; the separators split navigation,
   * window and editor actions.
   */
  private final MenuItemData menuItems[] = new MenuItemData[] {
    backItem,
    forwardItem,
    MenuItemData.separator(),
    duplicateItem,
    MenuItemData.separator(),
    openInEditorItem,
  };

  private final MenuItemData menuItemsAlt[] = new MenuItemData[] {
    backItem,
    forwardItem,
    MenuItemData.separator(),
    duplicateItem,
    MenuItemData.separator(),
    openInEditorItem,
  };

  /**
   * Chosen once, when the view is built, from the licensing state reported by AppFiles.
   */
  private final PopupMenuHandler popupMenu =
    AppFiles.isUnlicensed() ? new PopupMenuHandler(menuItemsAlt) :
       new PopupMenuHandler(menuItems);

  /**
   * The page currently held by jovDelegate, or whatever getChild returns when none has been set.
   */
  public final SceneNode getDisplayable() {
    return jovDelegate.getChild();
  }

  /**
   * Returns the displayable's getX() value, so it needs a page to be set first.
   */
  public final int getDisplayWidth() {
    return getDisplayable().getX();
  }

  public final int getDisplayHeight() {
    return getDisplayable().getY();
  }

  /**
   * Does nothing but print a note when AppFiles.debug is on; the address line is not changed.
   */
  final void setDisplayableAddressTo(LayoutNode d) {
    if (AppFiles.debug) {
      System.out.println(
        "in jov.setDisplayableAddressTo, remember, you disabled address update");
    }
  }

  /**
   * Finds the query input by addressLineKey, climbs from its branch to the owning SearchTool root
   * and returns the text collected there; null when no such widget is present.
   */
  public final CharString getAddressField() {
    Widget addressLine = findNamedFrom(addressLineKey, null);
    if (addressLine == null) {
      return null;
    }
    return ((SearchTool) ((SearchView) addressLine).getBranch().findOwnerRoot()).collectMatches();
  }

  /**
   * Links the history trail panel, named "trailava" in buildTrailPanel, to the given window; does
   * nothing if the panel is not in this tree.
   */
  final void bindTrail(BrowserWindow window) {
    Widget trail = findNamedFrom("trailava", null);
    if (trail != null) {
      ((CachePanel) trail).attachTo(window);
    }
  }

  /**
   * Lays out the toolbar as one FlexBox row: back, forward, stop and home buttons, a divider,
   * resync, a divider, the trail/query/script stack, a divider and the Options button.
   */
  private final SceneNode buildLayout(
    ColorSpec border, ColorSpec color,
    ColorSpec borderColor) {
    ColorSpec fragmentBackground = border;
    ColorSpec leaderLine = border;
    ColorSpec normalBorder = border;
    ColorSpec thickBorderFill = border;
    ColorSpec selectionColor;
    // blend may return null, in which case the plain border colour is used instead.
    if ((selectionColor = border.blend(ColorSpec.SHADOW, 10))
     == null) {
      selectionColor = border;
    }
    ArrowIcon leftArrow = new ArrowIcon(true);
    LeftArrowIcon forwardIcon = new LeftArrowIcon(true);
    BevelBoxIcon pageIcon = new BevelBoxIcon(true);
    CheckBoxIcon arrow = new CheckBoxIcon(true);
    RightArrowIcon addressIcon = new RightArrowIcon(true);

    ConstantNode fc = new ConstantNode("Font");
    ConstantNode tc = new ConstantNode("Tabs");
    ConstantNode oc = new ConstantNode("Options");

    int topInset = 2;
    int leftBorderInset = 0;

    int sideInset = leftBorderInset;

    FlexBox fb = new FlexBox();

    fb.addItem(new FlexBox.Item(new ModeSwitchNode(backCmd, leftArrow, FontSet.smallFont, 7, 7,
      topInset, sideInset), 0, 0));

    fb.addItem(new FlexBox.Item(new ModeSwitchNode(forwardCmd, forwardIcon, FontSet.smallFont, 7, 7,
      topInset, sideInset), 0, 0));

    fb.addItem(new FlexBox.Item(new ModeSwitchNode(stopCmd, pageIcon, FontSet.smallFont, 5, 5,
      topInset, sideInset), 0, 0));

    fb.addItem(new FlexBox.Item(new ModeSwitchNode(homeCmd, addressIcon, FontSet.smallFont, 5, 5,
      topInset, sideInset), 0, 0));

    fb.addItem(new FlexBox.Item(buildFrame(border, color, borderColor), 0, 0));

    fb.addItem(new FlexBox.Item(new ModeSwitchNode(resyncCmd, arrow, FontSet.smallFont, 5, 5,
      topInset, sideInset), 0, 0));

    fb.addItem(new FlexBox.Item(buildFrame(border, color, borderColor), 0, 0));

    // The only toolbar item with nonzero weights, so it takes the space left over by the
    // fixed-size buttons.
    fb.addItem(new FlexBox.Item(buildTrailPanel(border, color, borderColor), 100, 1000));

    fb.addItem(new FlexBox.Item(buildFrame(border, color, borderColor), 0, 0));

    fb.addItem(new FlexBox.Item(new ModeSwitchNode(optionsCmd, oc, defaultFontSize, 5, 5, topInset,
      sideInset), 0, 0));

    return fb;
  }

  /**
   * A short vertical divider: nested inset layers in border, borderColor and color around an empty
   * ImagePanel filled with the border colour.
   */
  private final static SceneNode buildFrame(ColorSpec border, ColorSpec color,
    ColorSpec borderColor) {
    return new FixedInsetBox(2, 2, 2, 2,
      border,
      new FixedInsetBox(1, 0, 0, 0, borderColor,
          new FixedInsetBox(0, 1, 0, 0, color,
              new ImagePanel(0, 0, 0, 0, border))));
  }

  /**
   * Pairs a "Query" label button, which sends addressCmd and so opens the address menu in
   * handleEvent, with the SearchView registered under addressLineKey.
   */
  private final SceneNode buildQueryPanel(ColorSpec border, ColorSpec color,
    ColorSpec borderColor) {
    ColorSpec rgb = Launcher.colorD;
    ConstantNode sc = new ConstantNode("Query");
    int queryLabelSide = 2;
    int queryLabelTop = 2;
    int queryInputInset = 2;

    return new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ModeSwitchNode(addressCmd, sc, defaultFontSize,
          queryLabelSide, queryLabelSide, queryLabelTop, queryInputInset), 0, 0),
      new FlexBox.Item(
        new FixedInsetBox(4, 4, queryLabelTop - 1, queryInputInset - 1,
                          border,
            new FixedInsetBox(1, 0, 1, 0, border.blend(ColorSpec.SHADOW, 20),
                new FixedInsetBox(0, 1, 0, 1, border.blend(ColorSpec.SHADOW, 5),
                    new FixedInsetBox(10, 2, 1, 1, rgb,
                        new SearchView(addressLineKey, rgb,
                                           new CompositeView.ViewContainer(null),
                                           defaultFontSize))))),
              100, 100),
        });
  }

  /**
   * Same shape as the query panel, but the label sends obrerioCmd and the input is a TextArea
   * keyed "jgrepinputline".
   */
  private final SceneNode buildObrerioPanel(ColorSpec border, ColorSpec color,
    ColorSpec borderColor) {
    String obrerioLabelStr = "Obrerio(alpha--):";
    String obrerioLabelStr1 = obrerioCmd;

    String obrerioLineKey = "jgrepinputline";

    ColorSpec rgb = Launcher.colorD;
    ConstantNode sc = new ConstantNode(obrerioLabelStr);
    int queryLabelTop = 2;
    int queryInputInset = 2;

    return new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ModeSwitchNode(obrerioLabelStr1, sc, defaultFontSize, 0, 2, queryLabelTop,
          queryInputInset), 0, 0),
      new FlexBox.Item(
        new FixedInsetBox(0, 0, queryLabelTop - 1, queryInputInset - 1,
        border,
            new FixedInsetBox(1, 0, 1, 0, border.blend(ColorSpec.SHADOW, 20),
                new FixedInsetBox(0, 1, 0, 1, border.blend(ColorSpec.SHADOW, 5),
                    new FixedInsetBox(10, 2, 1, 1, rgb,
                        new TextArea(null, obrerioLineKey, rgb, defaultFontSize))))),
              100, 100),
        });
  }

  /**
   * Stacks the trail cache panel, the query panel and the script panel inside one
   * ProportionalLayout, all on the toolbar's container colour.
   */
  private final SceneNode buildTrailPanel(ColorSpec border, ColorSpec color,
    ColorSpec borderColor) {
    Toolkit2 toolkit = Toolkit2.getInstance();
    // Colours come from toolkit indices 15 and 18; the trail, container and its inner background
    // reuse index 15.
    ColorSpec containerBg = toolkit.createColor(15);
    ColorSpec bg = toolkit.createColor(18);
    ColorSpec containerColor = containerBg;
    ColorSpec trailColor = containerColor;

    return new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(
          new FixedInsetBox(0, 0, 0, 0,
        containerColor,
            new FixedInsetBox(2, 2, 1, 1, trailColor, new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
              new ProportionalLayout.ProportionalItem(
                new CachePanel("trailava", trailColor, containerBg, bg,
                               null, defaultFontSize),
                0, 0),
              new ProportionalLayout.ProportionalItem(
                buildQueryPanel(containerColor, color, borderColor),
                0, 0),
              new ProportionalLayout.ProportionalItem(buildObrerioPanel(containerColor, color, borderColor), 0, 0),
          }))),
                    100, 100),
              });
  }

  /**
   * Builds the bottom strip: the status PageView on one side and a line-number panel on the other,
   * each framed, separated by a thin ImagePanel.
   */
  private final SceneNode buildLinePanel(ColorSpec border, ColorSpec color,
    ColorSpec borderColor) {
    ColorSpec swhiteColor = border;
    int topInset = 1;
    int leftBorderInset = 0;

    int sideInset = leftBorderInset;

    // Stored in the field as a side effect, so this builder must run before anything reads
    // pieHandler; the constructor calls it while building the layout.
    pieHandler =
                    new PageView(swhiteColor, StatusHelper.makeBanner(), defaultFontSize);

    LineNumberPanel linePanel = new LineNumberPanel("linenumvpa", swhiteColor,
                    null, defaultFontSize);

    return new FixedInsetBox(0, 0, topInset, sideInset, border,
        new FlexBox(new FlexBox.Item[] {
          new FlexBox.Item(wrapWithBorder(borderColor, color, swhiteColor,
                                        pieHandler),
                100, 100),
          new FlexBox.Item(new ImagePanel(2, 0, 2, 0, 2,
                                      Integer.MAX_VALUE, border), 0, 0),
          new FlexBox.Item(wrapWithBorder(borderColor, color, swhiteColor,
                                        linePanel),
                100, 100),
        }));
  }

  /**
   * Three nested frames: 1-pixel layers in border and background, then 2-pixel padding in color
   * around the wrapped node.
   */
  private final static SceneNode wrapWithBorder(ColorSpec border,
    ColorSpec background, ColorSpec color, SceneNode wrapped) {
    return new FixedInsetBox(1, 0, 1, 0,
        border,
        new FixedInsetBox(0, 1, 0, 1,
        background,
            new FixedInsetBox(2, 2, 2, 2,
          color,
                wrapped)));
  }

  /**
   * Builds the same three-layer frame as wrapWithBorder.
   */
  private final static SceneNode wrapWithInsets(ColorSpec border,
    ColorSpec background, ColorSpec color, SceneNode wrapped) {
    return new FixedInsetBox(1, 0, 1, 0,
        border,
        new FixedInsetBox(0, 1, 0, 1,
        background,
            new FixedInsetBox(2, 2, 2, 2,
          color,
                wrapped)));
  }

  /**
   * Builds the compilation-unit bar: a name area (cuName under cuControlAreaVpaId), a divider, the
   * declaration lookup panel, then Package and Edit buttons sending gotoPackageCmd and editCuCmd.
   * byProject false sets two frame insets to 0 and true sets them to 1 and 3.
   */
  public static SceneNode buildCuPanel(SchematicTool controller,
    boolean byProject) {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;

    ColorSpec color = border;

    // Starts with a non-breaking space so the area has a line of height before any name is shown.
    PageView cuName = new PageView(color, ParagraphLayout.parse("&nbsp;"), defaultFontSize, true);

    int buttonTop = 1;
    int buttonSide = 2;

    FlexBox fb = new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ImagePanel(1, 0, 1, 0, 1, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(
        new FixedInsetBox(1, 0, buttonTop, buttonSide, border,
            new FixedInsetBox(1, 0, 1, 0, color,
                new FixedInsetBox(0, 1, 0, 1, color,
                    new FixedInsetBox(3, 2, 1, 1, color,
                        new Wrapper(cuName, cuControlAreaVpaId))))),
        100, 100),
      new FlexBox.Item(new ImagePanel(2, 0, 2, 0, 2, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(buildFrame(border, normalBorder, leaderLine), 0, 0),
      new FlexBox.Item(buildDeclsLookupPanel(controller), 0, 0),
      new FlexBox.Item(new ModeSwitchNode(gotoPackageCmd, new ConstantNode("Package"), defaultFontSize,
          2, 2, buttonTop + 2, buttonSide - 2), 0, 0),
      new FlexBox.Item(new ModeSwitchNode(editCuCmd, new ConstantNode("Edit"), defaultFontSize,
          2, 6, buttonTop + 2, buttonSide - 2), 0, 0),
    });
    // With byProject true the outer frame gets 1 and the inner frame 3 in that position.
    FixedInsetBox framed = new FixedInsetBox(1, 0, byProject ? 1 : 0, 0, normalBorder,
        new FixedInsetBox(0, 1, 0, 1, leaderLine,
            new FixedInsetBox(2, 0, byProject ? 3 : 0, 1, border, fb)));
    // Wrapped under cuControlAreaId so the whole bar can be found by name.
    return new Wrapper(framed, cuControlAreaId);
  }

  /**
   * Puts a ReferenceView bound to the given controller, registered as "finddeclsvpa", inside the
   * same sunken frame used for the query field and wraps it under declsLookupVpaId.
   */
  public static SceneNode buildDeclsLookupPanel(SchematicTool controller) {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;
    ColorSpec borderColor = Launcher.colorD;

    ReferenceView lookupView =
                new ReferenceView(controller,
                "finddeclsvpa", borderColor,
                new CompositeView.ViewContainer(null),
                defaultFontSize);

    return new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ImagePanel(1, 0, 1, 0, 1, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(
        new FixedInsetBox(1, 0, 2, 2, border,
            new FixedInsetBox(1, 0, 1, 0, border.blend(ColorSpec.SHADOW, 20),
                new FixedInsetBox(0, 1, 0, 1, border.blend(ColorSpec.SHADOW, 5),
                    new FixedInsetBox(3, 2, 1, 1, borderColor,
                        new Wrapper(lookupView, declsLookupVpaId))))),
        100, 100),
      new FlexBox.Item(new ImagePanel(2, 0, 2, 0, 2, Integer.MAX_VALUE, border), 0, 0),
    });
  }

  /**
   * Frames a LineNumberPanel like the lookup panel; unlike there, the framed item gets zero
   * weights, so it does not take up spare width.
   */
  public static SceneNode buildLineNumberPanel(SchematicTool controller) {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;
    ColorSpec borderColor = Launcher.colorD;

    LineNumberPanel lineNumbers = new LineNumberPanel("linenumvpa", borderColor, null, defaultFontSize);

    return new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ImagePanel(1, 0, 1, 0, 1, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(
        new FixedInsetBox(1, 0, 2, 2, border,
            new FixedInsetBox(1, 0, 1, 0, border.blend(ColorSpec.SHADOW, 20),
                new FixedInsetBox(0, 1, 0, 1, border.blend(ColorSpec.SHADOW, 5),
                    new FixedInsetBox(3, 2, 1, 1, borderColor, lineNumbers)))),
        0, 0),
      new FlexBox.Item(new ImagePanel(2, 0, 2, 0, 2, Integer.MAX_VALUE, border), 0, 0),
    });
  }

  /**
   * Builds the declaration info bar: a text area under declInfoAreaVpaId, a divider, then "?"
   * (explainMainCmd), previous-use and next-use buttons. underlineInset should be at least 2,
   * since the rule's end panels are sized inset - 2.
   */
  public static SceneNode buildDeclInfoPanel(boolean withUnderline, int underlineInset) {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;

    ConstantNode explainLabel = new ConstantNode("?");
    // Marks the "?" label with LayoutBits' second mode before it is placed in a button.
    LayoutBits.setModeTwo(explainLabel);

    ColorSpec color = border;
    PageView declInfo = new PageView(color, ParagraphLayout.parse("&nbsp;"), defaultFontSize, true);

    int buttonTop = 1;
    int buttonSide = 2;

    FlexBox fb = new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ImagePanel(1, 0, 1, 0, 1, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(
        new FixedInsetBox(1, 0, buttonTop, buttonSide, border,
            new FixedInsetBox(1, 0, 1, 0, color,
                new FixedInsetBox(0, 1, 0, 1, color,
                    new FixedInsetBox(3, 2, 1, 1, color,
                        new Wrapper(declInfo, declInfoAreaVpaId))))),
        100, 100),
      new FlexBox.Item(new ImagePanel(2, 0, 2, 0, 2, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(buildFrame(border, normalBorder, leaderLine), 0, 0),
      new FlexBox.Item(new ModeSwitchNode(explainMainCmd, explainLabel, defaultFontSize,
          5, 5, buttonTop, buttonSide), 0, 0),
      new FlexBox.Item(new ModeSwitchNode(prevUseCmd,
          new MultiArrowIcon(false, false, true, false, true), defaultFontSize,
          4, 4, buttonTop + 1, buttonSide - 1), 0, 0),
      new FlexBox.Item(new ModeSwitchNode(nextUseCmd,
          new MultiArrowIcon(false, false, false, true, true), defaultFontSize,
          4, 4, buttonTop + 1, buttonSide - 1), 0, 0),
    });

    ContainerNode layout;
    // Without an underline the bar is closed on every side by the three-layer frame.
    if (!withUnderline) {
      layout = new FixedInsetBox(1, 0, 1, 0, normalBorder,
          new FixedInsetBox(0, 1, 0, 1, leaderLine,
              new FixedInsetBox(2, 0, 3, 1, border, fb)));
    } else {
      int inset = underlineInset;
      // The leaderLine layer's right inset is 0 here, because the rule below supplies the edges.
      FixedInsetBox framed = new FixedInsetBox(1, 0, 1, 0, normalBorder,
          new FixedInsetBox(0, 1, 0, 0, leaderLine,
              new FixedInsetBox(2, 0, 3, 1, border, fb)));
      // a beveled rule drawn below the info area
      layout = new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
        new ProportionalLayout.ProportionalItem(framed, 0, 0),
        new ProportionalLayout.ProportionalItem(new FlexBox(new FlexBox.Item[] {
          new FlexBox.Item(new ImagePanel(1, 1, 1, 1, normalBorder), 0, 0),
          new FlexBox.Item(new ImagePanel(inset - 2, 1, inset - 2, 1, border), 0, 0),
          new FlexBox.Item(new ImagePanel(1, 1, 1, 1, leaderLine), 0, 0),
          new FlexBox.Item(new ImagePanel(0, 1, 0, 1, Integer.MAX_VALUE, 1, leaderLine), 1000, 1000),
          new FlexBox.Item(new ImagePanel(1, 1, 1, 1, leaderLine), 0, 0),
          new FlexBox.Item(new ImagePanel(inset - 2, 1, inset - 2, 1, border), 0, 0),
          new FlexBox.Item(new ImagePanel(1, 1, 1, 1, leaderLine), 0, 0),
        }), 0, 0),
      });
    }
    // Wrapped under declInfoAreaId so the bar can be found by name.
    return new Wrapper(layout, declInfoAreaId);
  }

  /**
   * A single "run query" button framed like the compilation unit bar with byProject set. It is
   * wrapped under obrerioControlAreaId so it can be found by that name.
   */
  public static SceneNode buildObrerioControlPanel() {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;
    ColorSpec color = border;

    // A stretchable empty panel pushes the button to the far end of the row.
    FlexBox fb = new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ImagePanel(2, 0, 2, 0, Integer.MAX_VALUE, Integer.MAX_VALUE, border), 0, 0),
      new FlexBox.Item(new ModeSwitchNode(runObrerioScriptCmd, new ConstantNode("run query"), defaultFontSize,
          2, 2, 1 + 1, 2 - 1), 0, 0),
    });
    boolean framedTop = true;
    FixedInsetBox framed = new FixedInsetBox(1, 0, framedTop ? 1 : 0, 0, normalBorder,
        new FixedInsetBox(0, 1, 0, 1, leaderLine,
            new FixedInsetBox(2, 0, framedTop ? 3 : 0, 1, border, fb)));
    return new Wrapper(framed, obrerioControlAreaId);
  }

  /**
   * Script header row: a "Script Name:" label, the name field (the only item with nonzero weights,
   * 100 and 1000) and a "New Script" button, wrapped under obrerioScriptControlAreaId.
   */
  public static SceneNode buildObrerioScriptPanel(GrepResultsPanel script) {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;
    ColorSpec color = border;

    int buttonTop = 1;
    int buttonSide = 2;

    FlexBox fb = new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(new ModeSwitchNode(obrerioScriptNameMsg, new ConstantNode("Script Name:"), defaultFontSize,
          2, 2, buttonTop + 1, buttonSide - 1), 0, 0),
      new FlexBox.Item(buildScriptNamePanel(script), 100, 1000),
      new FlexBox.Item(new ModeSwitchNode(newObrerioScriptMsg, new ConstantNode("New Script"), defaultFontSize,
          2, 2, buttonTop + 1, buttonSide - 1), 0, 0),
    });
    boolean framedTop = true;
    // Unlike the run-query panel, the inner frame's framed-top inset is 1 rather than 3, so this
    // bar is shorter.
    FixedInsetBox framed = new FixedInsetBox(1, 0, framedTop ? 1 : 0, 0, normalBorder,
        new FixedInsetBox(0, 1, 0, 1, leaderLine,
            new FixedInsetBox(2, 0, framedTop ? 1 : 0, 1, border, fb)));
    return new Wrapper(framed, obrerioScriptControlAreaId);
  }

  /**
   * Shows the script's name in a TreeArea bound to the given GrepResultsPanel, on a background
   * lightened fully toward HIGHLIGHT, inside the sunken frame.
   */
  private static SceneNode buildScriptNamePanel(GrepResultsPanel script) {
    ColorSpec border = Launcher.colorA;
    ColorSpec leaderLine = Launcher.colorC;
    ColorSpec normalBorder = Launcher.colorB;
    ColorSpec inputBg = border.blend(ColorSpec.HIGHLIGHT, 100);

    TreeArea nameView = new TreeArea(script, "jgrepscriptnamevpa", inputBg,
        new CompositeView.ViewContainer(null), defaultFontSize);

    return new FlexBox(new FlexBox.Item[] {
      new FlexBox.Item(
        new FixedInsetBox(1, 0, 1, 1, border,
            new FixedInsetBox(1, 0, 1, 0, border.blend(ColorSpec.SHADOW, 20),
                new FixedInsetBox(0, 1, 0, 1, border.blend(ColorSpec.SHADOW, 5),
                    new FixedInsetBox(3, 2, 1, 1, inputBg, new Wrapper(nameView))))),
        100, 100),
      new FlexBox.Item(new ImagePanel(2, 0, 2, 0, 2, Integer.MAX_VALUE, border), 0, 0),
    });
  }

  /**
   * Replaces the shown page, then applies the window's current font to the new tree before
   * refreshing, so a page built with the default font picks up the user's size.
   */
  public final void setDisplayable(SceneNode displayable) {
    jovDelegate.setCenter(displayable);
    applyFont(jovDelegate, delegate.fontSet);
    jovDelegate.refreshSkin();
  }

  /**
   * Depth-first walk. Container nodes are only descended into, never updated themselves. Leaves
   * that are BaseTimelineViews take the font unless their current metrics are the tiny size, so
   * tiny-font views keep their size.
   */
  public static void applyFont(SceneNode node, FontSet font) {
    if (node instanceof ContainerNode) {
      for (SceneNode child = ((ContainerNode) node).getFirstChild(); child != null;
           child = child.getNextSibling2()) {
        applyFont(child, font);
      }
      return;
    }
    if (node instanceof BaseTimelineView
        && ((FontSet) ((BaseTimelineView) node).getMetrics()).getKind() != FontSet.sizeTiny) {
      ((BaseTimelineView) node).setMetricsAndScroll(font, false);
    }
  }

  /**
   * Same walk as applyFont; each SchematicTool leaf gets the width through
   * SchematicTool.attachIndexSetter on its branch.
   */
  public static void applyTabWidth(SceneNode node, int tabWidth) {
    if (node instanceof ContainerNode) {
      for (SceneNode child = ((ContainerNode) node).getFirstChild(); child != null;
           child = child.getNextSibling2()) {
        applyTabWidth(child, tabWidth);
      }
      return;
    }
    if (node instanceof SchematicTool) {
      SchematicTool.attachIndexSetter(((BaseTimelineView) node).getBranch(), tabWidth);
    }
  }

  /**
   * Same walk; each SchematicTool leaf gets the flag on its branch and then has its content set
   * again from that branch so the change shows.
   */
  public static void applyJavadocPrettyPrint(SceneNode node, boolean prettyPrint) {
    if (node instanceof ContainerNode) {
      for (SceneNode child = ((ContainerNode) node).getFirstChild(); child != null;
           child = child.getNextSibling2()) {
        applyJavadocPrettyPrint(child, prettyPrint);
      }
      return;
    }
    if (node instanceof SchematicTool) {
      SchematicTool.attachFlagSetter(((BaseTimelineView) node).getBranch(), prettyPrint);
      ((BaseTimelineView) node).setContent(false, ((BaseTimelineView) node).getBranch());
    }
  }

  /**
   * Works on a copy of the widget's metrics, then steps it with nextFont.
   */
  public static FontSet nextFontOf(BaseTimelineView widget) {
    return nextFont((FontSet) widget.getMetricsCopy());
  }

  // steps to the next larger size, wrapping around to the smallest
  public static FontSet nextFont(FontSet font) {
    // The kind's next link gives the following size; the last kind has none, hence the fallback
    // below.
    FontSet.FontKind size = font.getKind().next;
    if (size == null) {
      size = FontSet.sizeSmall;
    }
    return font.forKind(size);
  }

  public final SceneNode getCurrentDisplayable() {
    return jovDelegate.getChild();
  }

  private final void resync() {
    delegate.resync();
  }

  /**
   * Dispatches a command string from a child widget. Returns true when the string matched a
   * branch, even if nothing changed (e.g. back with no history), and false after logging an
   * unknown message.
   */
  public boolean handleEvent(Widget source, String msg, Object arg) {
    if (msg.equals(stopCmd)) {
      delegate.stopLoading();
      PageNode page = delegate.getCurrentPage();
      if (page != null) {
        page.getDepth();
      }
      return true;
    }
    if (msg.equals(homeCmd)) {
      // Does not navigate again when the home page is already shown.
      if (!(delegate.getCurrentPage() instanceof HomeJump)) {
        delegate.goTo(PageNode.home());
      }
      return true;
    }
    if (msg.equals(resyncCmd)) {
      resync();
      return true;
    }
    if (msg.equals(backCmd)) {
      if (delegate.canGoBack()) {
        delegate.goBack();
      }
      return true;
    }
    // "up", "font", "float" and "tabs" are literal commands rather than the constants above.
    if (msg.equals("up")) {
      if (delegate.canGoUp()) {
        delegate.goUp();
      }
      return true;
    }
    if (msg.equals(forwardCmd)) {
      if (delegate.canGoForward()) {
        delegate.goForward();
      }
      return true;
    }
    if (msg.equals("font")) {
      cycleFontSize();
      return true;
    }
    if (msg.equals("float")) {
      delegate.toggleFloating();
      return true;
    }
    if (msg.equals("tabs")) {
      // Entry i stands for i + 2 spaces per tab, so the entries cover widths 2 to 8.
      final MenuItemData[] tabItems = {
        MenuItemData.checkItem(true, false, "2 Spaces per Tab in Source Code"),
        MenuItemData.checkItem(true, false, "3 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, false, "4 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, false, "5 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, false, "6 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, false, "7 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, false, "8 Spaces per Tab     \"      "),
      };
      // The current margin selects the checked entry: margin 4 checks tabItems[2]. This needs
      // margin between 2 and 8.
      tabItems[delegate.margin - 2].checked = true;
      PopupMenuHandler tabMenu = new PopupMenuHandler(tabItems);
      tabMenu.show(new PopupMenuHandler.SelectionListener() {
        public void itemSelected(MenuItemData item) {
          // Finds the picked entry by identity: picking tabItems[3] gives 2 + 3 = 5.
          int width = 2;
          for (int i = 0; i < tabItems.length; i++) {
            if (tabItems[i] == item) {
              width += i;
            }
          }
          setTabWidth(width);
        }
      }, delegate, delegate.getMin() + source.getX(),
         delegate.getMax() + source.getY() + source.getHeight());
      return true;
    }
    if (msg.equals(optionsCmd)) {
      // Builds one menu with three groups (font size, tab width, Javadoc style) and checks the
      // entry matching each current setting.
      int tabWidth = delegate.margin;
      MenuItemData tabSeparator = MenuItemData.separator();
      // not part of the menu, so its index lies just before the font items
      MenuItemData fontMarker = MenuItemData.separator();
      MenuItemData javadocSeparator = MenuItemData.separator();
      final FontSet currentFont = delegate.fontSet;
      FontSet.FontKind size = currentFont.getKind();
      // Group positions matter: the listener finds the chosen group by comparing the item's index
      // with the separator indices computed below.
      final MenuItemData[] optionItems = {
        MenuItemData.checkItem(true, size == FontSet.sizeSmall, "S  fonts"),
        MenuItemData.checkItem(true, size == FontSet.sizeMedium, "M  fonts"),
        MenuItemData.checkItem(true, size == FontSet.sizeLarge, "L  fonts"),
        MenuItemData.checkItem(true, size == FontSet.sizeHuge, "XL fonts"),
        tabSeparator,
        MenuItemData.checkItem(true, tabWidth == 2, "2 Spaces per Tab in Source Code"),
        MenuItemData.checkItem(true, tabWidth == 3, "3 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, tabWidth == 4, "4 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, tabWidth == 5, "5 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, tabWidth == 6, "6 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, tabWidth == 7, "7 Spaces per Tab     \"      "),
        MenuItemData.checkItem(true, tabWidth == 8, "8 Spaces per Tab     \"      "),
        javadocSeparator,
        MenuItemData.checkItem(true, delegate.prettyPrintJavadoc, "Pretty-Print Javadoc Comments"),
        MenuItemData.checkItem(true, !delegate.prettyPrintJavadoc, "Don't Pretty-Print Javadoc Comments"),
      };
      final int fontStart = fontMarker.indexIn(optionItems);
      // If indexIn yields the array position, the tab separator is 4 and the Javadoc separator is
      // 12.
      final int tabStart = tabSeparator.indexIn(optionItems);
      final int javadocStart = javadocSeparator.indexIn(optionItems);
      PopupMenuHandler optionsMenu = new PopupMenuHandler(optionItems);
      optionsMenu.show(new PopupMenuHandler.SelectionListener() {
        public void itemSelected(MenuItemData item) {
          int index = item.indexIn(optionItems);
          // A font item gives index - fontStart of 1 to 4, mapped to small, medium, large and huge
          // in that order; any other offset falls back to small.
          if (index > fontStart && index < tabStart) {
            FontSet.FontKind chosen = null;
            switch (index - fontStart) {
              case 1:
                chosen = FontSet.sizeSmall;
                break;
              case 2:
                chosen = FontSet.sizeMedium;
                break;
              case 3:
                chosen = FontSet.sizeLarge;
                break;
              case 4:
                chosen = FontSet.sizeHuge;
                break;
              default:
                break;
            }
            if (chosen == null) {
              chosen = FontSet.sizeSmall;
            }
            FontSet font = currentFont.forKind(chosen);
            setFontSet(font);
          } else if (index > tabStart && index < javadocStart) {
            // With tabStart 4, the entry at 5 gives 2 + 5 - 5 = 2 and the entry at 11 gives 8.
            int width = 2 + index - (tabStart + 1);
            setTabWidth(width);
          } else if (index > javadocStart
              && (index == javadocStart + 1) != delegate.prettyPrintJavadoc) {
            toggleJavadocPrettyPrint();
          }
        }
      }, delegate, delegate.getMin() + source.getX(),
         delegate.getMax() + source.getY() + source.getHeight());
      return true;
    }
    if (msg.equals(addressCmd)) {
      // Menu for the Query label. Each entry navigates only when the matching page type is not
      // already shown.
      final MenuItemData fastNavItem =
          MenuItemData.plainItem(true, "Fast Navigation   // Ctrl+Return toggles...");
      final MenuItemData globalQueriesItem =
          MenuItemData.plainItem(true, "Global Queries    //...between these 2.");
      final MenuItemData scriptsItem = MenuItemData.plainItem(true, "ObreRio Scripts");
      MenuItemData[] addressItems = {fastNavItem, globalQueriesItem, MenuItemData.separator(), scriptsItem};
      PopupMenuHandler addressMenu = new PopupMenuHandler(addressItems);
      addressMenu.show(new PopupMenuHandler.SelectionListener() {
        public void itemSelected(MenuItemData item) {
          PageNode current = delegate.getCurrentPage();
          int onQueryPage = !(current instanceof SearchUrl)
              && !(current instanceof GlobalQuery) ? 0 : 1;
          if (item == fastNavItem) {
            if (!(current instanceof SearchUrl)) {
              delegate.goTo(PageNode.newDocNode(JovView.this));
            }
          } else if (item == globalQueriesItem) {
            // When a global query page is already open, it is rebuilt from the address field text
            // with the same scope and put in place of the current page instead of navigating.
            if (!(current instanceof GlobalQuery)) {
              delegate.goTo(PageNode.globalQuery(JovView.this));
            } else {
              GlobalQuery query = (GlobalQuery) current;
              CharString address = getAddressField();
              GlobalQuery requery = new GlobalQuery(address, query.getState().scope);
              delegate.replaceCurrent(requery);
            }
          } else if (item == scriptsItem && !(current instanceof ScriptsNode)) {
            delegate.goTo(PageNode.obrerioScripts());
          }
        }
      }, delegate, delegate.getMin() + source.getX(),
         delegate.getMax() + source.getY() + source.getHeight());
      return true;
    }
    if (msg.equals(explainJurlCmd)) {
      // Opens the explanation page at the delegate's current depth and offset.
      delegate.openAt(PageNode.searchExplanation(), delegate.getDepth(), delegate.getOffset());
      return true;
    }
    if (msg.equals("specifysourcepath")) {
      delegate.goTo(PageNode.sourcepath());
      return true;
    }
    if (msg.equals("specifysourcepathinnew")) {
      delegate.openInNewWindow(PageNode.sourcepath());
      return true;
    }
    if (msg.equals("julietwebsitehome")) {
      DesktopUtil.openUrl("http://www.vendor.example/product");
      return true;
    }
    if (msg.equals(obrerioCmd)) {
      // Navigates to a new GrepArea and prints a console note.
      delegate.goTo(new GrepArea());
      System.out.println("ok, implement obrerio");
      return true;
    }
    if (msg.equals("help")) {
      delegate.goTo(PageNode.help());
      return true;
    }
    if (msg == editCuCmd) {
      delegate.editCompilationUnit();
      return true;
    }
    if (msg == gotoPackageCmd) {
      delegate.gotoPackageOfCompilationUnit();
      return true;
    }
    if (msg != null && msg.equals(infoCuCmd)) {
      // Opens the info page at the current depth and offset; nothing happens when the delegate
      // returns null.
      PageNode info = delegate.getCompilationUnitInfo();
      if (info != null) {
        delegate.openAt(info, delegate.getDepth(), delegate.getOffset());
      }
      return true;
    }
    if (msg != null && msg.equals(jumpToImportsQueryCmd)) {
      // Builds the problematic-imports query bound to this view and opens it at the current
      // position.
      GlobalQuery query = PageNode.problematicImportsQuery(this);
      delegate.openAt(query, delegate.getDepth(), delegate.getOffset());
      return true;
    }
    if (msg != null && msg.equals("cptn:nw:java.util.regex.Pattern")) {
      // Looks up java.util.regex.Pattern in the class index and opens it in a new window; returns
      // true even when the index or the class is missing.
      MarkedTree index = Launcher.getListener();
      if (index != null) {
        ClassInfo entry = index.findNodeMark(XString.intern("java.util.regex.Pattern"));
        if (entry != null) {
          delegate.openInNewWindow(PageNode.newClassNode(entry));
        }
      }
      return true;
    }
    System.out.println("received UNKNOWN message: " + msg);
    return false;
  }

  public ColorSpec createCanvas() {
    return null;
  }

  /**
   * Moves are ignored; presses and releases refresh every view before anything else.
   */
  public final void mouseMoved(Widget source, int x, int y, boolean shift, boolean control) {}

  public final void mousePressed(Widget source, int x, int y, boolean shift, boolean control) {
    invalidateAll();
  }

  public final void mouseReleased(Widget source, int x, int y, boolean shift, boolean control) {
    invalidateAll();
    // Refreshes first, then lets the widget act on the click at the release point.
    source.onMouseClicked(x, y, shift, control);
  }

  public final void mouseClicked(Widget source, int x, int y, boolean shift, boolean control) {
    // A SelectionTool holding a selected handle keeps the click for itself, so this view neither
    // refreshes nor forwards it.
    if (!(source instanceof SelectionTool) || !((SelectionTool) source).hasSelectedHandle()) {
      invalidateAll();
      source.onMouseClicked(x, y, shift, control);
    }
  }

  // A child's right press: the page menu on release, the view's scroll drag on a move.
  public final void onChildHoverStart(Widget kid, int x, int y, boolean shift, boolean control) {
    ResizeHandle.attachResize(kid, x, y, shift, control);
  }

  public final void showPopupMenu(Widget kid) {
    if (AppFiles.debug) {
      System.out.println("piepop(kid), kid is: " + kid);
    }
    if (kid instanceof SchematicTool && AppFiles.debug) {
      System.out.println(" todo: add Open & Open in New Window");
    }
    getCurrentDisplayable();
    // Enabled flags are refreshed on every open, since the shared MenuItemData objects persist
    // between shows.
    backItem.enabled = delegate.canGoBack();
    forwardItem.enabled = delegate.canGoForward();
    openInEditorItem.enabled = delegate.canEditCompilationUnit();
    PopupMenuHandler.SelectionListener listener = new PopupMenuHandler.SelectionListener() {
      // Matches the chosen entry by identity against the item fields.
      public void itemSelected(MenuItemData item) {
        if (item == backItem) {
          delegate.goBack();
        } else if (item == forwardItem) {
          delegate.goForward();
        } else if (item == sourcepathItem) {
          if (!(delegate.getCurrentPage() instanceof HomeJump)) {
            delegate.goTo(PageNode.home());
          }
        } else if (item == duplicateItem) {
          delegate.duplicateWindow();
        } else if (item == openInEditorItem) {
          delegate.editCompilationUnit();
        } else if (item == changeFontItem) {
          cycleFontSize();
        } else if (item == setSourcepathItem) {
          delegate.goTo(PageNode.sourcepath());
        }
      }
    };
    // Opens at the delegate's getMin and getMax plus its current depth and offset.
    popupMenu.showAtOffset(listener, delegate, delegate.getMin() + delegate.getDepth(),
        delegate.getMax() + delegate.getOffset(), 1);
  }

  public final void invalidateAll() {
    invalidate(this);
  }

  /**
   * Refreshes every view inside the root group of the given widget; does nothing when that root is
   * not a WidgetContainer.
   */
  public static void invalidateContainerOf(Widget kid) {
    Widget2 host = kid.findRootGroup();
    if (host instanceof WidgetContainer) {
      invalidate((WidgetContainer) host);
    }
  }

  public static void invalidate(WidgetContainer container) {
    invalidate(container, false);
  }

  /**
   * A null container is a no-op. Otherwise each top-level child is refreshed, and with reload true
   * each view is also revalidated.
   */
  public static void invalidate(WidgetContainer container, boolean reload) {
    if (container != null) {
      for (SceneNode node = container.getFirstChild3(); node != null; node = node.getNextSibling2()) {
        invalidateNode(node, reload);
      }
      return;
    }
  }

  private static void invalidateTree(SceneNode node) {
    invalidateNode(node, false);
  }

  /**
   * Descends into containers. Each BaseTimelineView leaf is moved to its own current scroll
   * position, which re-applies it without changing it.
   */
  private static void invalidateNode(SceneNode node, boolean reload) {
    if (node instanceof ContainerNode) {
      for (SceneNode child = ((ContainerNode) node).getFirstChild(); child != null;
           child = child.getNextSibling2()) {
        invalidateNode(child, reload);
      }
      return;
    }
    if (node instanceof BaseTimelineView) {
      ((BaseTimelineView) node).moveTo(false, ((BaseTimelineView) node).getScrollY());
      if (reload) {
        ((BaseTimelineView) node).revalidate();
      }
    }
  }

  /**
   * The new size is stored on the window, then applied to the shown page. The wrapper's own bounds
   * are set again unchanged before repainting, so the contents are laid out with the new metrics.
   */
  public final void cycleFontSize() {
    delegate.fontSet = nextFont(delegate.fontSet);
    applyFont(jovDelegate.getChild(), delegate.fontSet);
    jovDelegate.setBounds(jovDelegate.getOffsetX(), jovDelegate.getOffsetY(),
        jovDelegate.getWidth(), jovDelegate.getHeight());
    jovDelegate.paintSkin();
  }

  /**
   * Same steps as cycleFontSize, but with an explicit font from the options menu.
   */
  public final void setFontSet(FontSet font) {
    delegate.fontSet = font;
    applyFont(jovDelegate.getChild(), delegate.fontSet);
    jovDelegate.setBounds(jovDelegate.getOffsetX(), jovDelegate.getOffsetY(),
        jovDelegate.getWidth(), jovDelegate.getHeight());
    jovDelegate.paintSkin();
  }

  private boolean tabRelayoutEnabled() {
    return true;
  }

  private void setTabWidth(int tabWidth) {
    // The margin is stored before the enable check, so the tabs menu shows the new width even when
    // no relayout happens.
    delegate.margin = tabWidth;
    if (!tabRelayoutEnabled()) {
      return;
    }
    applyTabWidth(jovDelegate.getChild(), tabWidth);
    jovDelegate.setBounds(jovDelegate.getOffsetX(), jovDelegate.getOffsetY(),
        jovDelegate.getWidth(), jovDelegate.getHeight());
    jovDelegate.paintSkin();
  }

  private void toggleJavadocPrettyPrint() {
    // Flips the flag stored on the window, then reapplies it to every SchematicTool in the shown
    // page and relays out.
    delegate.prettyPrintJavadoc = !delegate.prettyPrintJavadoc;
    applyJavadocPrettyPrint(jovDelegate.getChild(), delegate.prettyPrintJavadoc);
    jovDelegate.setBounds(jovDelegate.getOffsetX(), jovDelegate.getOffsetY(),
        jovDelegate.getWidth(), jovDelegate.getHeight());
    jovDelegate.paintSkin();
  }

  final void refreshBlinker() {
    blinker.update();
  }

  public static void drawBevel(Painter g, int x, int y, int width, int height) {
    drawBevel(g, x, y, width, height, true, true);
  }

  /**
   * Fills the rectangle with colorA, draws the left edge and optional top in colorB and the right
   * edge and optional bottom in colorC. With x 0 and width 10 the right edge is at x 9.
   */
  public static void drawBevel(Painter g, int x, int y, int width, int height,
    boolean drawTop, boolean drawBottom) {
    ColorSpec fill = Launcher.colorA;
    ColorSpec light = Launcher.colorB;
    ColorSpec dark = Launcher.colorC;
    g.setColor(fill);
    g.fillRect(x, y, width, height);
    g.setColor(light);
    g.drawLine(x, y, x, y + height - 1);
    if (drawTop) {
      g.drawLine(x, y, x + width - 1, y);
    }
    g.setColor(dark);
    g.drawLine(x + width - 1, y, x + width - 1, y + height);
    if (drawBottom) {
      g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }
  }

  /**
   * Like drawBevel but always draws all four edges: left and top light, bottom and right dark.
   */
  public static void drawInsetBevel(Painter g, int x, int y, int width, int height) {
    ColorSpec fill = Launcher.colorA;
    ColorSpec light = Launcher.colorB;
    ColorSpec dark = Launcher.colorC;
    g.setColor(fill);
    g.fillRect(x, y, width, height);
    g.setColor(light);
    g.drawLine(x, y, x, y + height);
    g.drawLine(x, y, x + width - 1, y);
    g.setColor(dark);
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y, x + width - 1, y + height);
  }

  static FontSet getDefaultFont() {
    return defaultFontSize;
  }

  /**
   * Places three stacked parts in a ProportionalLayout: the framed toolbar, the page area around
   * jovDelegate (initially empty) and the bottom strip. delegate is assigned before the builders
   * run.
   */
  public JovView(BrowserWindow window, ColorSpec background) {
    ColorSpec border = Toolkit2.getInstance().createColor(15);
    Toolkit2.getInstance().createColor(20);
    Toolkit2.getInstance().createColor(16);
    border.blend(ColorSpec.SHADOW, 20);
    border.blend(ColorSpec.HIGHLIGHT, 50);
    ColorSpec borderColor = Launcher.colorC;
    ColorSpec color = Launcher.colorB;
    delegate = window;
    rootLayout = buildLayout(border, color, borderColor);
    jovDelegate = new Wrapper(null, "JovsDelegate");
    appendChild(new FixedInsetBox(0, 0, 0, 0, border,
        new ProportionalLayout(new ProportionalLayout.ProportionalItem[] {
          new ProportionalLayout.ProportionalItem(
            new FixedInsetBox(0, 0, 0, 1, borderColor,
                new FixedInsetBox(1, 1, 1, 1, border, rootLayout)), 0, 0),
          new ProportionalLayout.ProportionalItem(
            new FixedInsetBox(1, 0, 0, 0, borderColor,
                new FixedInsetBox(0, 1, 0, 1, color, jovDelegate)), 0, 0),
          new ProportionalLayout.ProportionalItem(
            new FixedInsetBox(0, 0, 2, 0, border, buildLinePanel(border, color, borderColor)), 0, 0),
        })));
    // Created last, after the layout it works with is attached.
    blinker = new StatusHelper(this);
  }

  /**
   * A node that paints drawBevel over its own bounds, with optional top and bottom edges; measure
   * reports inset as several of its bounds values, with Integer.MAX_VALUE as the last.
   */
  public static class BevelBox extends SceneNode {
    private final int inset;

    public void measure(Bounds bounds) {
      bounds.setAll(inset, 0, inset, 0, inset, Integer.MAX_VALUE);
    }

    public void paint(Painter g, int x, int y, int areaX, int areaY, int areaWidth, int areaHeight) {
      JovView.drawBevel(g, x, y, getWidth(), getHeight(), drawTop, drawBottom);
    }

    public BevelBox() {
      inset = 5;
    }

    public BevelBox(boolean drawTop, boolean drawBottom) {
      this(drawTop, drawBottom, 5);
    }

    /**
     * Field initializers run before any constructor body, so the no-argument constructor keeps
     * both edges on and the three-argument one overwrites them.
     */
    private boolean drawTop = true;
    private boolean drawBottom = true;

    public BevelBox(boolean drawTop, boolean drawBottom, int inset) {
      this.drawTop = drawTop;
      this.drawBottom = drawBottom;
      this.inset = inset;
    }
  }

  /**
   * A node that paints drawInsetBevel over its bounds; measure reports fixed values of 5 and
   * Integer.MAX_VALUE.
   */
  public static class BevelSeparator extends SceneNode {
    public static final int INSET = 5;

    public void measure(Bounds bounds) {
      bounds.setAll(0, 5, 0, 5, Integer.MAX_VALUE, 5);
    }

    public void paint(Painter g, int x, int y, int areaX, int areaY, int areaWidth, int areaHeight) {
      JovView.drawInsetBevel(g, x, y, getWidth(), getHeight());
    }
  }
}
