/*
 * Keeps the browser's persisted state in one lazily created instance: the last page list, a
 * recently-seen page list, a capped history of page sets with their deduced locations, and window
 * and layout values held in static fields. load reads each part from the properties file under its
 * own key prefix. save rebuilds the whole file from the current tree, the recent list, the stored
 * sets and the browser window. getRecentPages and updateSet merge the tree's current children into
 * the in-memory lists, and the writers store those lists in their current order. If the file
 * cannot be loaded, load writes one holding the defaults.
 */
package app.view;

import app.explorer.PackageExplorer;
import app.graph.layout.QueryVisualizerPanel;
import naja.awt.Toolkit2;
import naja.buffer.ArraySorter;
import naja.buffer.ObjectComparator;
import naja.buffer.ObjectHashMap;
import naja.buffer.ObjectList;
import naja.buffer.PropertyFile;
import naja.table.XString;
import app.ui.style.FontSet;
import app.tree.IndexedFile;
import app.tree.MarkedTree;

public class SettingsStore {

    /**
     * Cap on stored page sets; trimSets drops everything past the newest this many.
     */
    private static final int MAX_SETS = 21;

    /**
     * Cap on recent entries kept by getRecentPages, except when every entry shares one timestamp.
     */
    private static final int MAX_PAGES = 25;

    /**
     * These defaults apply until readSettings overrides them. writeSettings copies the live values
     * from the browser before saving.
     */
    public static FontSet fontSize = FontSet.smallFont;

    public static int pointSize = 8;

    public static boolean prettyPrintJavadocComments = true;

    public static int windowX = 200;

    public static int windowY = 68;

    public static int windowWidth = 440;

    public static int windowHeight = 700;

    public static int uiqraTopLeftTbTopPercent = 75;

    public static int uiqraTopLeftLeftPercent = 34;

    public static int uiqraTbTopPercent = 66;

    public static int pbaTopLeftLeftPercent = 34;

    public static int pbaTbTopPercent = 66;

    private static SettingsStore instance = null;

    /**
     * Filled from the ml_ keys at load. writePageList saves the tree's children instead, so this
     * list changes only when load runs.
     */
    private final ObjectList pageList = new ObjectList(20);

    /**
     * Maps each ElementSet to itself. A lookup with any set holding the same pages therefore
     * returns the stored instance, with its own time and deduced locations.
     */
    private final ObjectHashMap locationSets = new ObjectHashMap(100);

    /**
     * CacheEntry items pairing a page with the time it was last seen. The list can hold several
     * entries for one page until getRecentPages collapses them.
     */
    private final ObjectList recentEntries = new ObjectList(50);

    /**
     * Returns the loaded pages in order, skipping nulls and repeats found through the map lookup.
     * Returns null when nothing remains; for example, [A, null, B, A] gives [A, B].
     */
    public final FileSpec[] getPages() {
        if (this.pageList.size() == 0) {
            return null;
        }
        ObjectList list =
            new ObjectList(this.pageList.size());
        ObjectHashMap seen = new ObjectHashMap(50);
        int i = 0;
        for (; i < this.pageList.size(); i++) {
            FileSpec spec = (FileSpec) this.pageList.get(i);
            if (spec == null) {
                continue;
            }
            if (seen.get(spec) != null) {
                continue;
            }
            seen.put(spec, spec);
            list.add(spec);
        }
        FileSpec[] result = null;
        int count = list.size();
        if (count > 0) {
            result = new FileSpec[count];
            for (i = 0; i < count; i++) {
                result[i] = (FileSpec) list.get(i);
            }
        }
        return result;
    }

    private void clearPageList() {
        this.pageList.clear();
    }

    private void addPlainPage(String path) {
        FileSpec spec = new FileSpec(false, path, null);
        this.pageList.add(spec);
    }

    private void addPageWithValue(String path, String suffix) {
        FileSpec spec = new FileSpec(true, path, suffix);
        this.pageList.add(spec);
    }

    /**
     * Writes one ml_fdp, ml_pr and ml_ij triple per child of the current tree, at indices 0..n-1.
     * With no tree or no children, nothing is written.
     */
    private void writePageList(PropertyFile props) {
        MarkedTree tree = Launcher.getListener();
        if (tree == null) {
            return;
        }
        IndexedFile[] list = tree.getChildren();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            IndexedFile query = list[i];
            props.setIndexedProperty("ml_fdp", i, query.filePath);
            props.setIndexedProperty("ml_pr", i, query.prefix);
            // The archive flag is stored as "t" or "f", the form every reader here checks for.
            props.setIndexedProperty(
                "ml_ij",
                i,
                "" + (query.isJar() ? "t" : "f"));
        }
    }

    /**
     * Reads triples from index 0 up to the first missing ml_fdp. A missing ml_ij counts as a plain
     * page.
     */
    private void readPageList(PropertyFile props) {
        clearPageList();
        int i = 0;
        for (;;) {
            String fdp =
                props.getIndexedPropertyOrDefault("ml_fdp", i, null);
            String prefix =
                props.getIndexedPropertyOrDefault("ml_pr", i, null);
            String isJarFile =
                props.getIndexedPropertyOrDefault("ml_ij", i, "f");
            boolean isJar = isJarFile.equals("t");

            if (fdp == null) {
                return;
            }
            // An empty prefix is turned back into null, so it matches a spec written without one.
            if ((prefix != null) && (prefix.length() == 0)) {
                prefix = null;
            }

            // Only archive pages keep the prefix; plain pages drop it.
            if (isJar) {
                addPageWithValue(fdp, prefix);
            } else {
                addPlainPage(fdp);
            }
            i++;
        }
    }

    /**
     * Collapses the recent list to one entry per page, adds the tree's current children stamped
     * with the current time, trims to MAX_PAGES, and returns the pages, or null when there are
     * none. It rewrites recentEntries in place, which writeRecent relies on.
     */
    public final synchronized FileSpec[] getRecentPages() {
        ObjectHashMap map =
            new ObjectHashMap(125);
        if (this.recentEntries != null) {
            for (int i = 0; i < this.recentEntries.size(); i++) {
                CacheEntry entry = (CacheEntry) this.recentEntries.get(i);
                if (entry.page != null) {

                    // When a page appears more than once, the later time wins; with equal times
                    // the first entry seen stays.
                    CacheEntry alreadyExists = (CacheEntry) map.get(entry.page);
                    if ((alreadyExists == null)
                        || (alreadyExists.time < entry.time)) {
                        map.put(entry.page, entry);
                    }
                }
            }
        }
        // The map's values replace the list, leaving one entry per page and dropping entries with
        // a null page.
        this.recentEntries.clear();
        map.visitValues(this.recentEntries);

        MarkedTree tree = Launcher.getListener();

        if (tree != null) {

            IndexedFile[] paths = tree.getChildren();
            // Every current page gets this same timestamp, which makes it newer than any loaded
            // entry.
            long currentTime = System.currentTimeMillis();
            if (paths != null) {
                for (int i = 0; i < paths.length; i++) {
                    IndexedFile p = paths[i];
                    if (p != null) {

                        FileSpec check = FileSpec.fromSpec(p);
                        if (p != null) {

                            CacheEntry e =
                                CacheEntry.createEntry(
                                    check,
                                    currentTime);
                            CacheEntry alreadyExists =
                                (CacheEntry) map.get(check);
                            // Removing the older entry for the same page keeps the list at one
                            // entry per page.
                            if (alreadyExists != null) {
                                this.recentEntries.remove(alreadyExists);
                            }
                            map.put(check, e);
                            this.recentEntries.add(e);
                        }
                    }
                }
            }
        }

        // For example, 30 entries with differing times are sorted and the last 5 removed, leaving
        // the 25 newest. If all 30 carry one timestamp, none are removed.
        if (this.recentEntries.size() > MAX_PAGES) {
            // newest entries first
            this.recentEntries.sort(
                new ObjectComparator() {

                    public int compare(
                        final Object a,
                        final Object b) {
                        CacheEntry entryA = (CacheEntry) a;
                        CacheEntry entryB = (CacheEntry) b;
                        long ta = entryA.time;
                        long tb = entryB.time;
                        return tb < ta
                            ? -1
                            : tb == ta ? 0 : 1;
                    }
                });

            // drop the oldest entries unless all share one timestamp
            CacheEntry s =
                (CacheEntry) this.recentEntries.get(0);
            CacheEntry ss =
                (CacheEntry) this.recentEntries.last();
            // After the newest-first sort, equal first and last times mean that every entry has
            // the same time.
            if (s.time != ss.time) {

                int num =
                    this.recentEntries.size() - MAX_PAGES;
                while (num-- > 0) {
                    this.recentEntries.removeLast();
                }
            }
        }
        // The result keeps the list's order: newest first if the trim sorted it, otherwise the
        // order left by the merge.
        FileSpec[] result = null;
        if (this.recentEntries.size() == 0) {
            result = null;
        } else {
            result = new FileSpec[this.recentEntries.size()];
        }
        for (int i = 0; i < this.recentEntries.size(); i++) {
            result[i] =
                ((CacheEntry) this.recentEntries.get(i))
                    .page;
        }
        return result;
    }

    /**
     * Stores the tree's collected keys on the stored set that matches the tree's current children,
     * adding that set if it is new. A tree with no children changes nothing.
     */
    public final void updateDeducedPages(MarkedTree tree) {
        ElementSet set = findOrCreateSet(tree);
        if (set == null) {
            return;
        }
        XString[] locArray = tree.collectKeys();
        set.deducedLocations = locArray;
    }

    /**
     * Builds a set from the tree's children and returns the stored equal set if there is one;
     * otherwise it stores the new set, stamped now, and returns it. Returns null when the tree has
     * no children.
     */
    private ElementSet findOrCreateSet(MarkedTree tree) {

        IndexedFile[] paths = tree.getChildren();
        if ((paths == null) || (paths.length == 0)) {
            return null;
        }
        ObjectList specs =
            new ObjectList(paths.length);
        for (int i = 0; i < paths.length; i++) {
            FileSpec spec = FileSpec.fromSpec(paths[i]);
            specs.add(spec);
        }
        long nowTime = System.currentTimeMillis();
        ElementSet ls = ElementSet.create(specs, nowTime);
        if (ls == null) {
            return null;
        }
        ElementSet existingSet =
            (ElementSet) this.locationSets.get(ls);
        if (existingSet != null) {

            return existingSet;
        }
        this.locationSets.put(ls, ls);
        return ls;
    }

    /**
     * Looks up a stored set with the same pages. Time 0 does not matter because time takes no part
     * in equals or hashCode. ElementSet.create sorts and dedupes the given list in place.
     */
    public final ElementSet findSet(ObjectList pages) {

        ElementSet test = ElementSet.create(pages, 0);
        if (test == null) {
            return null;
        }
        ElementSet existingSet =
            (ElementSet) this.locationSets.get(test);
        return existingSet;
    }

    /**
     * Records the tree's current pages as the newest set. If an equal set already has deduced
     * locations, they are reused and pushed back to the tree through rebuildOrder; otherwise they
     * are collected from the tree.
     */
    public final synchronized void updateSet() {

        MarkedTree tree = Launcher.getListener();
        if (tree == null) {
            return;
        }

        IndexedFile[] paths = tree.getChildren();
        if (paths == null) {
            return;
        }
        ObjectList pages =
            new ObjectList(paths.length);

        long nowTime = System.currentTimeMillis();
        for (int i = 0; i < paths.length; i++) {
            IndexedFile p = paths[i];
            if (p == null) {
                continue;
            }
            FileSpec check = FileSpec.fromSpec(p);
            if (check == null) {
                continue;
            }
            pages.add(check);
        }
        ElementSet ls = ElementSet.create(pages, nowTime);
        if (ls == null) {
            return;
        }
        XString[] locArray = null;
        ElementSet existingSet =
            (ElementSet) this.locationSets.get(ls);
        // A stored set without deduced locations is treated like a new one, so the tree order is
        // read rather than rebuilt.
        if ((existingSet == null)
            || (existingSet.deducedLocations == null)) {
            locArray = tree.collectKeys();
        } else {
            locArray = existingSet.deducedLocations;
            tree.rebuildOrder(locArray);
        }
        ls.deducedLocations = locArray;
        // Putting the new set over the equal stored one gives it the fresh time, which moves it to
        // the front of getSortedSets before trimSets enforces MAX_SETS.
        this.locationSets.put(ls, ls);
        trimSets();
    }

    /**
     * Returns all stored sets newest first, or null when the map is empty. trimSets and
     * writeLocationSets both depend on this order.
     */
    public final synchronized ElementSet[] getSortedSets() {
        if (this.locationSets.getCount() == 0) {
            return null;
        }
        ElementSet[] obj =
            new ElementSet[this.locationSets.getCount()];
        this.locationSets.copyValuesInto(obj);
        ArraySorter.sort(obj, new ObjectComparator() {

            public int compare(final Object a, final Object b) {
                ElementSet lsA = (ElementSet) a;
                ElementSet lsB = (ElementSet) b;
                if (lsA.time < lsB.time) {
                    return 1;
                } else if (lsA.time > lsB.time) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return obj;
    }

    /**
     * Reads locset0, locset1 and so on until one has no pages, then trims to MAX_SETS.
     */
    private void readLocationSets(PropertyFile props) {
        int num = 0;
        long nowTime = System.currentTimeMillis();
        FileSpec.SpecComparator comparator =
            new FileSpec.SpecComparator();
        for (;;) {
            ElementSet ls = readLocationSet(num++, props, nowTime);
            if (ls == null) {
                break;
            }
            // A set equal to one already read is skipped, so the lower index wins. Because
            // writeLocationSets numbers sets newest first, that is the newer copy.
            if (this.locationSets.get(ls) == null) {
                this.locationSets.put(ls, ls);
            }
        }
        trimSets();
    }

    // keeps only the MAX_SETS most recent sets
    private void trimSets() {
        if (this.locationSets.getCount() <= MAX_SETS) {
            return;
        }
        // The count check above ensures that this array is not null.
        ElementSet[] sets = getSortedSets();
        if (sets.length <= MAX_SETS) {
            return;
        }
        this.locationSets.clear();
        for (int i = 0; i < MAX_SETS; i++) {
            this.locationSets.put(sets[i], sets[i]);
        }
    }

    /**
     * Reads the set stored under the prefix locset<num>. Returns null when its first _fdp is
     * missing, which ends readLocationSets.
     */
    private ElementSet readLocationSet(
        final int num,
        final PropertyFile props,
        final long nowTime) {

        ObjectList pages =
            new ObjectList(20);

        ObjectList deducedLocations =
            new ObjectList(20);

        final String prefix = "locset" + Integer.toString(num);
        String timeStr =
            props.getPropertyOrDefault(prefix + "_ls", "0");
        // A missing _ls reads as "0" and stays 0, and an unparseable one becomes nowTime - 1.
        // Every value is clamped to [0, nowTime - 1], so a loaded set is older than any set
        // created after load.
        long newSetTime =
            parseLongClamped(timeStr, 0, nowTime - 1, nowTime - 1);
        for (int i = 0;; i++) {
            String fdp =
                props.getIndexedPropertyOrDefault(
                    prefix + "_fdp",
                    i,
                    null);
            String prefixProp =
                props.getIndexedPropertyOrDefault(
                    prefix + "_pr",
                    i,
                    null);
            String isJarProp =
                props.getIndexedPropertyOrDefault(
                    prefix + "_ij",
                    i,
                    "f");
            boolean isJar = isJarProp.equals("t");
            if (fdp == null) {
                break;
            }
            if ((prefixProp != null) && (prefixProp.length() == 0)) {
                prefixProp = null;
            }
            FileSpec check = new FileSpec(isJar, fdp, prefixProp);
            pages.add(check);
        }
        if (pages.size() == 0) {
            return null;
        }
        // Deduced locations are read from index 0 up to the first missing entry and interned as
        // XString.
        for (int i = 0;; i++) {
            String indexedValue =
                props.getIndexedPropertyOrDefault(
                    prefix + "_deducedolocp",
                    i,
                    null);
            if (indexedValue == null) {
                break;
            }
            deducedLocations.add(
                XString.intern(indexedValue));
        }
        ElementSet ls = null;
        XString[] deducedArray = null;
        if (deducedLocations.size() > 0) {
            deducedArray = new XString[deducedLocations.size()];
            // If the copy reports failure, the set is kept with no deduced locations.
            if (!deducedLocations.copyInto(deducedArray)) {
                deducedArray = null;
            }
        }
        // pages is non-empty here, so create returns a set rather than null.
        ls = ElementSet.create(pages, newSetTime);
        ls.deducedLocations = deducedArray;
        return ls;
    }

    /**
     * Numbers sets newest first from locset0, which readLocationSets relies on to keep the newest
     * copy of each set.
     */
    private synchronized void writeLocationSets(PropertyFile props) {

        ElementSet[] sets = getSortedSets();
        if (sets == null) {
            return;
        }

        for (int i = 0; i < sets.length; i++) {
            writeLocationSet(i, sets[i], props);
        }
    }

    /**
     * Writes the time under _ls and one _fdp, _pr and _ij triple per page, in the set's sorted
     * order. Each non-null deduced location goes under _deducedolocp at its array index.
     */
    private synchronized void writeLocationSet(
        final int num,
        final ElementSet ls,
        final PropertyFile props) {
        if (ls == null) {
            return;
        }
        final String prefix = "locset" + Integer.toString(num);
        props.setProperty(prefix + "_ls", String.valueOf(ls.time));
        for (int i = 0; i < ls.pages.length; i++) {
            FileSpec spec = ls.pages[i];
            props.setIndexedProperty(prefix + "_fdp", i, spec.path);
            props.setIndexedProperty(prefix + "_pr", i, spec.suffix);
            props.setIndexedProperty(
                prefix + "_ij",
                i,
                "" + (spec.archive ? "t" : "f"));
        }
        if (ls.deducedLocations != null) {
            for (int i = 0; i < ls.deducedLocations.length; i++) {
                XString l = ls.deducedLocations[i];
                if (l != null) {
                    props.setIndexedProperty(
                        prefix + "_deducedolocp",
                        i,
                        l.toString());
                }
            }
        }
    }

    private void clearRecent() {
        this.recentEntries.clear();
    }

    /**
     * Plain recent pages carry no prefix, matching addPlainPage.
     */
    private void addRecent(String fdp, long time) {
        FileSpec check = new FileSpec(false, fdp, null);
        CacheEntry e = CacheEntry.createEntry(check, time);
        this.recentEntries.add(e);
    }

    private void addRecentWithValue(
        String fdp,
        String prefix,
        long time) {
        FileSpec check = new FileSpec(true, fdp, prefix);
        CacheEntry e = CacheEntry.createEntry(check, time);
        this.recentEntries.add(e);
    }

    private synchronized void writeRecent(PropertyFile props) {
        // merges the current pages into the recent list and trims it
        getRecentPages();
        // Writes mrs_fdp, mrs_pr, mrs_ij and mrs_ls at each entry's list index; these are the four
        // keys readRecent reads back.
        for (int num = 0; num < this.recentEntries.size(); num++) {
            CacheEntry e =
                (CacheEntry) this.recentEntries.get(num);
            if (e == null) {
                continue;
            }
            if (e.page == null) {
                continue;
            }
            props.setIndexedProperty(
                "mrs_fdp",
                num,
                e.page.path);
            props.setIndexedProperty("mrs_pr", num, e.page.suffix);
            props.setIndexedProperty(
                "mrs_ij",
                num,
                "" + (e.page.archive ? "t" : "f"));
            props.setIndexedProperty(
                "mrs_ls",
                num,
                String.valueOf(e.time));
        }
    }

    /**
     * Rebuilds recentEntries from the mrs_ keys, starting at index 0 and stopping at the first
     * missing mrs_fdp. Duplicate pages are kept here; the next getRecentPages collapses them.
     */
    private void readRecent(PropertyFile props) {
        clearRecent();
        int i = 0;
        long nowTime = System.currentTimeMillis();

        for (;;) {

            String fdp =
                props.getIndexedPropertyOrDefault("mrs_fdp", i, null);
            String prefix =
                props.getIndexedPropertyOrDefault("mrs_pr", i, null);
            String ij = props.getIndexedPropertyOrDefault("mrs_ij", i, "f");
            boolean isJar = ij.equals("t");

            String lastSeen =
                props.getIndexedPropertyOrDefault("mrs_ls", i, "0");

            // Times are clamped to [0, nowTime - 1]. A missing mrs_ls gives 0, and an unparseable
            // or future one gives nowTime - 1, so pages stamped with the current time later count
            // as newer.
            long time =
                parseLongClamped(
                    lastSeen,
                    0,
                    nowTime - 1,
                    nowTime - 1);

            if (fdp == null) {
                break;
            }
            if ((prefix != null) && (prefix.length() == 0)) {
                prefix = null;
            }
            if (isJar) {
                addRecentWithValue(fdp, prefix, time);
            } else {
                addRecent(fdp, time);
            }
            i++;
        }
    }

    /**
     * With a browser, first copies its font, margin, Javadoc flag, position, size and the panels'
     * divider values into the static fields. With null, as when load finds no readable file, it
     * writes the current static values. Each value is then written under its own key.
     */
    private void writeSettings(BrowserWindow browser, PropertyFile props) {
        if (browser != null) {
            SettingsStore.fontSize = browser.fontSet;
            SettingsStore.pointSize = browser.margin;
            SettingsStore.prettyPrintJavadocComments = browser.prettyPrintJavadoc;
            SettingsStore.windowX = browser.getX();
            SettingsStore.windowY = browser.getY();
            SettingsStore.windowWidth = browser.getSize();
            SettingsStore.windowHeight = browser.getLimit();
            SettingsStore.uiqraTopLeftTbTopPercent =
                QueryVisualizerPanel.savedRootDivider;
            SettingsStore.uiqraTopLeftLeftPercent =
                QueryVisualizerPanel.savedInnerDivider;
            SettingsStore.uiqraTbTopPercent =
                QueryVisualizerPanel.savedBottomDivider;
            SettingsStore.pbaTopLeftLeftPercent =
                PackageExplorer.treeDivider;
            SettingsStore.pbaTbTopPercent =
                PackageExplorer.sourceDivider;
        }
        // The font size is stored by name, so fontSizeName and parseFontSize must stay inverse to
        // each other.
        props.setProperty(
            "sfs_",
            fontSizeName(SettingsStore.fontSize));
        props.setProperty("spt_", String.valueOf(SettingsStore.pointSize));
        props.setProperty(
            "prettyPrintJavadocComments_",
            SettingsStore.prettyPrintJavadocComments
                ? "true"
                : "false");
        props.setProperty("winx_", String.valueOf(SettingsStore.windowX));
        props.setProperty("winy_", String.valueOf(SettingsStore.windowY));
        props.setProperty(
            "winw_",
            String.valueOf(SettingsStore.windowWidth));
        props.setProperty(
            "winh_",
            String.valueOf(SettingsStore.windowHeight));
        props.setProperty(
            "uiqra_toplefttbTopPercent_",
            String.valueOf(SettingsStore.uiqraTopLeftTbTopPercent));
        props.setProperty(
            "uiqra_toplrLeftPercent_",
            String.valueOf(SettingsStore.uiqraTopLeftLeftPercent));
        props.setProperty(
            "uiqra_tbTopPercent_",
            String.valueOf(SettingsStore.uiqraTbTopPercent));
        props.setProperty(
            "pba_toplrLeftPercent_",
            String.valueOf(SettingsStore.pbaTopLeftLeftPercent));
        props.setProperty(
            "pba_tbTopPercent_",
            String.valueOf(SettingsStore.pbaTbTopPercent));
    }

    /**
     * Each value falls back to its current static value when missing or unparseable, and is then
     * clamped. Positions stay at least 50 pixels inside the screen: on a screen 1920 pixels wide,
     * a saved winx_ of 5000 becomes 1870. Sizes are capped at the screen size, and dividers at 10
     * to 90 percent.
     */
    private void readSettings(PropertyFile props) {
        Toolkit2 kit = Toolkit2.getInstance();
        int width = kit.getScreenWidth();
        int height = kit.getScreenHeight();
        SettingsStore.fontSize =
            parseFontSize(
                props.getProperty("sfs_"),
                SettingsStore.fontSize);
        SettingsStore.pointSize =
            parseIntClamped(
                props.getProperty("spt_"),
                2,
                8,
                SettingsStore.pointSize);
        // Only the exact text "true" enables this; a missing key defaults to true.
        SettingsStore.prettyPrintJavadocComments =
            (props.getPropertyOrDefault(
                "prettyPrintJavadocComments_",
                "true").equals("true"));
        SettingsStore.windowX =
            parseIntClamped(
                props.getProperty("winx_"),
                0,
                width - 50,
                SettingsStore.windowX);
        SettingsStore.windowY =
            parseIntClamped(
                props.getProperty("winy_"),
                0,
                height - 50,
                SettingsStore.windowY);
        SettingsStore.windowWidth =
            parseIntClamped(
                props.getProperty("winw_"),
                0,
                width,
                SettingsStore.windowWidth);
        SettingsStore.windowHeight =
            parseIntClamped(
                props.getProperty("winh_"),
                0,
                height,
                SettingsStore.windowHeight);
        SettingsStore.uiqraTopLeftTbTopPercent =
            parseIntClamped(
                props.getProperty("uiqra_toplefttbTopPercent_"),
                10,
                90,
                SettingsStore.uiqraTopLeftTbTopPercent);
        SettingsStore.uiqraTopLeftLeftPercent =
            parseIntClamped(
                props.getProperty("uiqra_toplrLeftPercent_"),
                10,
                90,
                SettingsStore.uiqraTopLeftLeftPercent);
        SettingsStore.uiqraTbTopPercent =
            parseIntClamped(
                props.getProperty("uiqra_tbTopPercent_"),
                10,
                90,
                SettingsStore.uiqraTbTopPercent);
        SettingsStore.pbaTopLeftLeftPercent =
            parseIntClamped(
                props.getProperty("pba_toplrLeftPercent_"),
                10,
                90,
                SettingsStore.pbaTopLeftLeftPercent);
        SettingsStore.pbaTbTopPercent =
            parseIntClamped(
                props.getProperty("pba_tbTopPercent_"),
                10,
                90,
                SettingsStore.pbaTbTopPercent);
    }

    /**
     * Creates and loads the single instance under the class lock, so concurrent first calls load
     * it only once.
     */
    public static SettingsStore getInstance() {
        synchronized (SettingsStore.class) {
            if (SettingsStore.instance == null) {
                SettingsStore.instance = new SettingsStore();
                SettingsStore.instance.load();
            }
            return SettingsStore.instance;
        }
    }

    /**
     * If the file cannot be loaded, saves the defaults at once and returns, leaving the in-memory
     * lists empty.
     */
    public final synchronized void load() {
        String p = AppFiles.propertiesPath();
        PropertyFile props = new PropertyFile();
        if (!(props.loadFile(p))) {

            save(null);
            return;
        }
        readPageList(props);
        readRecent(props);
        readLocationSets(props);
        readSettings(props);
    }

    /**
     * Starts from an empty PropertyFile, so the saved file holds only the keys these four writers
     * set. writeRecent also trims recentEntries in memory.
     */
    public final synchronized void save(BrowserWindow browser) {
        PropertyFile props = new PropertyFile();
        writePageList(props);
        writeRecent(props);
        writeLocationSets(props);
        writeSettings(browser, props);
        props.saveFile(AppFiles.propertiesPath());
    }

    /**
     * Maps font kinds to stored names, for example sizeMedium to "SMALLpp". Unknown kinds are
     * saved as "SMALL".
     */
    private static String fontSizeName(
        final FontSet mode) {
        FontSet.FontKind fs = mode.getKind();
        if (fs == FontSet.sizeSmall) {
            return "SMALL";
        } else if (fs == FontSet.sizeMedium) {
            return "SMALLpp";
        } else if (fs == FontSet.sizeLarge) {
            return "MEDIUM";
        } else if (fs == FontSet.sizeHuge) {
            return "LARGE";
        } else {
            return "SMALL";
        }
    }

    /**
     * Inverse of fontSizeName: "SMALLpp" gives mediumFont, and null or an unknown name gives
     * defaultValue.
     */
    private static FontSet parseFontSize(
        final String s,
        final FontSet defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        FontSet fs = null;
        if (s.equals("SMALL")) {
            fs = FontSet.smallFont;
        } else if (s.equals("SMALLpp")) {
            fs = FontSet.mediumFont;
        } else if (s.equals("MEDIUM")) {
            fs = FontSet.largeFont;
        } else if (s.equals("LARGE")) {
            fs = FontSet.hugeFont;
        }
        if (fs != null) {
            return fs;
        } else {
            return defaultValue;
        }
    }

    /**
     * Null or non-numeric text takes defaultVal, and every result, the default included, is
     * clamped to [min, max]. When max is below min the result is min; for example, a screen 30
     * pixels wide gives a max of -20, so winx_ becomes 0.
     */
    private static int parseIntClamped(
        final String text,
        final int min,
        final int max,
        final int defaultVal) {
        int value = 0;
        if (text == null) {
            value = defaultVal;
        } else {
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException ex) {
                value = defaultVal;
            }
        }
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Works like parseIntClamped for long values; text that neither parser accepts takes
     * defaultValue before clamping.
     */
    private static long parseLongClamped(
        final String text,
        final long min,
        final long max,
        final long defaultValue) {
        long value = 0;
        if (text == null) {
            value = defaultValue;
        } else {
            try {
                value = Long.parseLong(text);
            } catch (NumberFormatException ex) {
                try {
                    value = Integer.parseInt(text);
                } catch (NumberFormatException ex2) {
                    value = defaultValue;
                }
            }
        }
        return Math.max(Math.min(value, max), min);
    }

    private SettingsStore() {
    }

    /**
     * Pairs a page with the time it was last seen; createEntry returns null for a null page.
     */
    public static class CacheEntry {

        public final FileSpec page;

        public final long time;

        public static CacheEntry createEntry(FileSpec spec, long time) {
            if (spec == null) {
                return null;
            }
            CacheEntry entry = new CacheEntry(spec, time);
            return entry;
        }

        private CacheEntry(FileSpec spec, long time) {
            this.page = spec;
            this.time = time;
        }
    }
}
