/*
 * Finds all uses of one target, which may be a cache item, class, typed item, field or method.
 * evaluate creates a UseFinder, has it visit the target according to its type, and lets a subclass
 * extend the search in prepare. It then records how many entries directUses holds. store compiles
 * each of those cache items and walks its whole node range with the finder as listener, counting
 * scanned files and stopping on cancellation. getName and getDescription report the running total
 * and the progress.
 */
package app.query;

import app.diagram.nodes.GroupedIntNode;
import app.diagram.nodes.GroupedLongNode;
import app.tree.CacheItem;
import app.tree.ClassInfo;
import app.tree.Composer;
import app.tree.FieldItem;
import app.tree.MarkedTree;
import app.tree.MethodItem;
import app.tree.Resolution;
import app.tree.Token;
import app.tree.TypedItem;
import app.types.TypeRelation;
import app.view.AppFiles;
import naja.buffer.ObjectCache;
import naja.buffer.SlotIterator;

public class UsedByQuery extends Query{
        
    /**
     * Holds one label per usage kind from 0 to 31, so maxLabel returns 31 and FileFlags gets 32
     * flags.
     */
    private static final String[] labels = new String[32];

    static {
        for(int a=0; a<labels.length; a++){
            labels[a] = app.query.tree.UsageTreeView.describeUsageKind(a);
        }
    }
    
    private static final boolean VERBOSE = false;
    
    protected final Object target;
    /**
     * Only matters when the target is a ClassInfo. There it picks between uses of the type itself
     * and uses of anything declared in its body.
     */
    private boolean bodyOnly;

    /**
     * Set by evaluate. getDescription measures elapsed time from it while no file has been scanned
     * yet.
     */
    private long startTime;    
    
    /**
     * totalFiles is fixed by evaluate from directUses. scannedFiles grows in store, and
     * getDescription shows the difference.
     */
    private int totalFiles;
    private int scannedFiles ;
    
    /**
     * Created in evaluate, read by store and dropped in onFinished, so store depends on evaluate
     * having run first.
     */
    private UseFinder state;
    
    {
        bodyOnly = false;
        totalFiles = 0;
        scannedFiles = 0;
    }
   
    public SourceMatch.FileFlags getFuture(){ return(new SourceMatch.FileFlags(this));}
    
    public int maxLabel(){ return((labels == null)? -1 : labels.length - 1); }
    
    /**
     * Subclasses override this to build the finder with extra collaborators.
     */
    protected UseFinder createState(final MarkedTree src){ return new UseFinder(this,src);}
    
  
    /**
     * Runs after the target has been visited and before directUses is counted; here it does
     * nothing.
     */
    protected void prepare(final MarkedTree src,final UseFinder state){ 
    
    }

    /**
     * CacheItem is tested first. A ClassInfo goes to visitNodeDeep when bodyOnly is set and to
     * visitClass otherwise. Any type outside the five accepted ones throws.
     */
    protected final boolean evaluate(final MarkedTree src){
       
       startTime = System.currentTimeMillis(); 
       
       state = createState(src);
        
       if (target instanceof CacheItem) {
           final CacheItem cacheItem = (CacheItem) target;
            state.visitStatements(cacheItem);
        }else if(target instanceof ClassInfo){
           
            final ClassInfo type = (ClassInfo) target;
            if(bodyOnly){
                state.visitNodeDeep(type,false);
            }
            else{
                state.visitClass(type);
            }  
        } else if (target instanceof TypedItem){
            state.visitTypedItem((TypedItem) target);
        }else if (target instanceof FieldItem) {
            state.visitField((FieldItem) target);
        }else if(target instanceof MethodItem){
            state.visitMethod((MethodItem) target);
        } else {
           throw new RuntimeException("unknown: "+target);
        }
        
        prepare(src,state);
        
        totalFiles = state.directUses.getCount();
        return(true);
    }
  
    protected void onFinished(){
        state = null;
    }
   
    protected void store(final MarkedTree src){
        
        // This local shadows the field, so debug timing here does not disturb the elapsed time
        // that getDescription reports.
        long startTime = 0;
        if(AppFiles.debug){
            startTime = System.currentTimeMillis();
        }
        
        final ObjectCache cache = new ObjectCache(1000);
        
        final Composer p = new Composer();
        final SlotIterator iter = state.directUses.values();
        
        final TypeRelation tf = src.acquireHelper();
        
        
        // A null iterator scans nothing. Cancellation is checked after each item, so the file in
        // progress is always finished before stopping.
        if(iter != null) for(;iter.hasNext(); ){
            final CacheItem item =  (CacheItem) iter.next();
            
            searchTarget(item,p,tf,state,cache);
            
            scannedFiles++; 
            if(isCancelled()) break;
        }
        
        // Statistics print only when every file was scanned, meaning the loop was not cancelled
        // early.
        if(AppFiles.debug &&  scannedFiles == totalFiles ){
            
            final long tatime = System.currentTimeMillis() - startTime;
            System.out.println("NEW UsedByQuery - analysis proper (w/o cu retr. and overriding methods etc) took: "+tatime);
            
            System.out.println("NEW UsedByQuery - resolvedStuff: "+state.visitCount);
            System.out.println("NEW UsedByQuery - wantedStuff: "+state.matchCount);
            System.out.println("NEW UsedByQuery - rejectedStuff: "+(state.visitCount - state.matchCount));
        }
    }
    
    /**
     * The prefix depends on the target type and bodyOnly. While idle, only the prefix is returned.
     * A count of 1 gives, for example, "UsedBy: used once only". Any other count gives "used", the
     * grouped count and "times".
     */
    public String getName(){
        
        String s = "";  
        if(target instanceof CacheItem){
            
             s = "UsedBy";
        }else if(target instanceof ClassInfo){
            
           if(bodyOnly) {
               s = "UsedBy (T's body)";
           }else
           {
               s = "UsedBy (T)";
           }
        }else{
           s = "UsedBy";
        }
        
        if(isIdle()) return(s);
        
        final GroupedIntNode n = new GroupedIntNode(totalCount());
        s += ": used ";
        // A count of one gives "used once only".
        if(n.getValue() == 1) s += "once only";
        else s = s + n.getText().toString() + " times";
        
        return(s);
    }
    
    /**
     * Before the first file is scanned, the description shows the milliseconds elapsed since
     * evaluate. After that, it shows the files still to scan. For example, with 10 total and 4
     * scanned it reports the grouped form of 6.
     */
    public String getDescription(){
        
        String s = "";
        if(scannedFiles <=0){
            
            final String text = GroupedLongNode.format(System.currentTimeMillis() - startTime).toString();
             s = "query being prepared, elapsed ms: "+text;
             return(s);
        }
        
        final GroupedIntNode n = new GroupedIntNode(totalFiles-scannedFiles);
        s = s + "but must scan ";
        s = s + n.getText().toString() + " more files";
        
        return(s);
    }
    
    public boolean isSupported(){ return(false);}
    
    public String[] buildLabels(){ return(labels);}
  
    /**
     * Compiles one cache item and walks from its first node to its last, which covers the whole
     * compiled unit. It returns early when the query is cancelled or compilation yields null.
     */
    private  void searchTarget(final CacheItem ruj,final Composer p,final TypeRelation tf, final WalkListener state,final ObjectCache cache) {

        Token from = null;
        Token to = null;
      
        final Resolution pcr = p.compile(ruj);
       
        if(isCancelled()) return;
       
        if(pcr == null) return;
        
        
        from = pcr.nodeAt(0);
        to = pcr.lastNode();
        
        TreeWalker.walkRange(  this,tf,ruj,  from,to,  state, cache);  
        
        return;  
    }

    
    
    /**
     * Replays each cached slot into the finder through onAccessDetailed, passing a null parent and
     * true. A value without slots adds nothing.
     */
    private void addResults(final CacheItem ruj,final CuiCache.CacheValue result,final UseFinder state){

        CuiCache.CacheValue.Slot[] slots = (CuiCache.CacheValue.Slot[]) result.entries;
        if(slots == null) return;

        for(int a=0; a<slots.length; a++){
            final CuiCache.CacheValue.Slot slot = slots[a];
            state.onAccessDetailed(null,slot.value,slot.kind, true, ruj, slot.end, slot.flags, slot.start);
        }
    }

    
   
    /**
     * Returns help text as an HTML fragment, with paragraphs joined by " <p>" and the two type
     * variants in a list.
     */
    public String getKey(){
        
        final StringBuffer buf = new StringBuffer();

        buf.append(" <b>Used By - the query you'll use most often</b> ");
        
        final String line = " <p>";
        buf.append(line);
        
        buf.append(" If you run the UsedBy query over a .java file F, it will show you");
        buf.append(" all places which refer to any of the entities declared in the file");
        buf.append(" (ie all places in source code where an <i>identifier</i> or <i>super</i> ");
        buf.append(" or <i>this</i> points to any of the types, methods, constructors and fields");
        buf.append(" declared anywhere within F).");
        
        buf.append(line);
        
        buf.append(" If you run it over E (where E is a method, constructor, field or local variable)");
        buf.append(" it will show all places in source code where an <i>identifier</i> or <i>super</i> ");
        buf.append(" or <i>this</i> resolves to E. <b>Note:</b> for methods, it is often not good");
        buf.append(" enough to know where they are directly called from, there might be");
        buf.append(" no direct calls but lots of calls via overridden methods. That's why for methods");
        buf.append(" you can choose not only the UsedBy query, but also among three others (calls via overridden");
        buf.append(" methods, methods overridden by M, methods overriding M).");
        
        buf.append(line);
        
        buf.append(" If you run it over a type (class or interface) T, there are two cases: ");
        
        buf.append(" <ul>");
        
        buf.append(" <li> UsedBy (T): shows places which use T (ie all places in source code where");
        buf.append(" an <i>identifier</i> or <i>super</i> or <i>this</i> points to T).");
        
        buf.append(" <li> UsedBy (T's body): shows all places where an an <i>identifier</i> or <i>super</i> or <i>this</i> refers to any of the ");
        buf.append(" methods, constructors, types and fields declared anyhwere within T's body (this");
        buf.append(" includes anywhere within types declared within T).");
        
        buf.append(" </ul>");
        
        buf.append(line);
        
        buf.append(" What makes this query especially useful is that Juliet does not simply show");
        buf.append(" <b>where</b> the using identifier/super/this sits (within which ");
        buf.append(" innermost enclosing file, class, interface, static or instance initializer, constructor, method or field),");
        buf.append(" but also shows <b>how the used entity is used</b>:");
        
        buf.append(line);
        
        buf.append(" Juliet classifies the use by its syntactic context. For example \"<i>new String(...)</i>\"");
        buf.append(" and \"<i>if(anObj instanceof String)...</i>\" both use java.lang.String, but instead of simply telling you that there are 2 uses of String, Juliet");
        buf.append(" will tell you that there is one \"new T\" use and one \"instanceof T\" use. This");
        buf.append(" lets you very quickly answer questions like \"show me all writes to this field\"");
        buf.append(" or \"where is T instantiated\" or \"are there any anonymous subtypes of T\",");
        buf.append(" because you can focus on only those uses which are of interest.");
        
        
        return(buf.toString());
    }
    
    /**
     * Each target type has its own constructor, so evaluate's type dispatch sees the declared
     * type. Only the two-argument ClassInfo form sets bodyOnly, and the one-argument form passes
     * false.
     */
    public UsedByQuery(final CacheItem target){
        this.target = target;
    }
    
    public UsedByQuery(final ClassInfo type){
        this(type,false);
    }
    
    public UsedByQuery(final ClassInfo target,final boolean bodyOnly){
       
        this.target = target;
        this.bodyOnly = bodyOnly;
    }
    
    public UsedByQuery(final TypedItem target){
        this.target = target;
    }
    
    public UsedByQuery(final MethodItem target){
        this.target = target;
    }
    
    public UsedByQuery(final FieldItem target){
    
        this.target = target;
    }
    
    
    
}
