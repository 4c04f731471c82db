/*
 * Resolves dotted names segment by segment against the scope structure reached through
 * host.context, using the host's method, field, member and type lookups. The entry points split a
 * name at dots and either recurse directly (resolveChain, collectStep) or go through step. For the
 * previous segment, step records whether its results were a name prefix (kind 1), field or type
 * results (kind 2) or method results (kind 3), and it picks the next lookup from that. Single-name
 * lookups walk outward through parent scopes, or downward from a root, and stop at the first scope
 * that yields anything. Scratch lists come from separate FlagsPool instances, acquired and
 * released around each lookup, and every entry point returns null rather than an empty list.
 */
package app.types;

import app.query.ResolverBenchmark;

import naja.buffer.ObjectList;
import naja.table.XString;

/** Resolves dotted names against the scopes known to a {@link TypeRelation}. */
public class NameResolver {

    /** Segment separator. */
    private static final XString DOT = XString.intern(".");

    /** Counts calls to {@code resolveInterior}. */
    public static int innerCalls = 0;
    /** Counts non-root calls to {@code resolveWithContext}. */
    public static int outerCalls = 0;
    /** Counts root calls to {@code resolveForward}. */
    public static int directHits = 0;
    /** Counts non-root calls to {@code resolveForward}. */
    public static int indirectHits = 0;
    /** Counts root calls to {@code resolveTypedWithContext}. */
    public static int directSeen = 0;
    /** Counts non-root calls to {@code resolveTypedWithContext}. */
    public static int indirectSeen = 0;

    /** Resolution state callback; not used by this class. */
    public static ResolverBenchmark.ResolveState callback = null;
    
    /** Debug flag; not used by this class. */
    public static boolean debugEnabled = false;

    /** Step mode. */
    private static final int MODE_ONE_STEP = 1;
    /** Step mode. */
    private static final int MODE_TWO_STEP = 2;

    /** Step state. */
    private static final int MODE_NONE = 0;
    /** Step state. */
    private static final int MODE_SINGLE = 1;
    /** Step state. */
    private static final int MODE_DOUBLE = 2;
    /** Step state. */
    private static final int MODE_TRIPLE = 3;

    /** Step result kind. */
    public static final int RESULT_ONE = 1;
    /** Step result kind. */
    public static final int RESULT_TWO = 2;
    /** Step result kind. */
    public static final int RESULT_THREE = 3;

    /** Host of {@code this}. */
    private final TypeRelation host;

    /** Lists for {@code resolveWithContext} and {@code resolveInterior}. */
    private final FlagsPool pathPool = new FlagsPool();
    /** Lists for {@code resolveForward}. */
    private final FlagsPool callPool = new FlagsPool();
    /** Lists for {@code resolveTypedWithContext}. */
    private final FlagsPool fieldPool = new FlagsPool();
    /** Lists for {@code runPass} and {@code resolveChain}. */
    private final FlagsPool resultPool = new FlagsPool();
    /** Lists for {@code runReverse}. */
    private final FlagsPool varPool = new FlagsPool();
    /** Lists for {@code runSingle}. */
    private final FlagsPool typePool = new FlagsPool();
    /** Result lists for {@code resolveSuffixWith}. */
    private final FlagsPool tempPool = new FlagsPool();
    /** Prefix lists for {@code resolveSuffixWith}. */
    private final FlagsPool subPool = new FlagsPool();
    /** Lists for {@code step}. */
    private final FlagsPool listPool = new FlagsPool();
    /** Lists for {@code resolveCollect}. */
    private final FlagsPool rootPool = new FlagsPool();
    /** Lists for {@code collectStep}. */
    private final FlagsPool pathsPool = new FlagsPool();

    /**
     * Shared visitor handed to walkMembers in collectStep, which makes it append each visited
     * prefix to the pooled list passed as receiver.
     */
    private final DescriptorTypes.ParamVisitor collector = new ResultCollector();

    
    public static void bind(TypeRelation base, Object tmp) {
    }
    
    
    /**
     * Starts the outward method search at h itself and passes h again as the context argument of
     * every lookupMethod call, so h fills both roles of resolveWithContext.
     */
    private ObjectList resolveFromObject(XString fn, Object h) {
        return resolveWithContext(fn, h, h);
    }
    
    /** Looks up {@code fn} in the classes enclosing {@code imports}. */
    private ObjectList resolveWithContext(XString fn, Object imports, Object h) {
        
        // For a root scope the search descends from it via resolveInterior; any other scope climbs
        // through its parents below.
        if(host.context.isRoot(imports)) {
            return resolveInterior(fn, imports, h);
        }
        
        else {
            
            outerCalls += 1;
            
            ObjectList result = pathPool.acquire();
            
            // Climbs from the parent of imports, never imports itself. Terminal scopes are
            // skipped, and the first entry scope that yields any method stops the climb, so inner
            // matches hide outer ones. A scope that is neither an entry nor a package reference
            // reports failType and stops, and reaching a package reference ends the search with
            // nothing found.
            for(Object f = host.context.parentOf(imports); f != null; f = host.context.parentOf(f)) {

                if(host.context.isTerminal(f)) continue;
                
                else if(host.context.hasEntry(f)) {
                    
                    ObjectList t = host.lookupMethod(f, fn, h, null, false);
                    
                    if(t != null && t.size() > 0) {
                        
                        result.addAll(t);
                        
                        break;
                    }
                }
                else if(!host.context.isPackageRef(f)) {
                    
                    host.context.failType();
                    
                    break;
                }
                
                else break;
                
            }
            
            pathPool.release();
            
            // Callers receive null when no enclosing scope produced a method, never an empty list.
            return result.size() == 0 ? null : result;
        }
    }
    

    /** Walks the scopes below a root, looking up {@code fn} in each. */
    private ObjectList resolveInterior(final XString fn, Object imports, 
            final Object h) {
    
        innerCalls += 1;

        ObjectList result = pathPool.acquire();

        // Descends one level per pass: the update re-reads firstChildOf(imports), and imports
        // moves to f at the end of the body, so the loop follows the first-child chain until a
        // lookup succeeds or the chain ends. Example: root R whose first child is A, whose first
        // child is B, visits f = A with imports = R, then f = B with imports = A.
        for(Object f = host.context.firstChildOf(imports); 
                   f != null; f = host.context.firstChildOf(imports)) {
        
            Object tmp;
            
            // A name already bound in the current scope wins before anything is looked up on its
            // child f.
            if((tmp = host.context.findBound(imports, fn)) != null) {
                result.add(tmp); 
                break;
            }
            
            int flags = 0;
            
            // Then accumulate fields and/or method candidates.
            
            if(host.context.isFieldRef(f)) {
                
                if((tmp = host.context.fieldMember(f, fn, imports)) != null) {
                    result.add(tmp); 
                    break;
                }
                
                // Marks f as a field reference, so that after fieldMember misses, the nameMember
                // lookup below is still tried before descending.
                flags = 1;
            }
            else if(host.context.isLiteralNode(f)) {
                
                // For a literal node the method is looked up on the literal's value; a null value
                // or no match simply descends further.
                Object t = host.context.literalOf(f);
                
                if(t != null) {
                    
                    ObjectList mt = host.lookupMethod(t, fn, h, null, false);
                    
                    if(mt != null && mt.size() > 0) {
                        
                        result.addAll(mt);
                        
                        break;
                    }
                }
            }
            else if(!host.context.isPackageRef(f)) {
                
                // Anything that is not a field reference, literal or package reference is a type
                // failure; a package reference just ends the descent.
                host.context.failType();
                
                break;
            }
            else break;
            
            if(flags != 0) {
                
                if((tmp = host.context.nameMember(f, fn)) != null) {
                    result.add(tmp); 
                    break;
                }   
            }
            
            imports = f;
        }
        
        pathPool.release();
        
        return result.size() == 0 ? null : result;
    }
    
    private ObjectList resolveNoContext(final XString fn, Object h) {
        return resolveForward(fn, h, h);
    }
    
    /**
     * Climbs outward like resolveWithContext but collects fields. Terminal scopes are asked for a
     * member with resolveMember and entry scopes for fields via lookupField. The first package
     * reference reached hands the search to collectTypes under that package and stops, whether or
     * not it found types.
     */
    private ObjectList resolveForward(final XString fn, Object imports, final Object h) {
        
        if(host.context.isRoot(imports)) 
            directHits += 1;
        else
            indirectHits += 1;
        
        ObjectList result = callPool.acquire();
        
        ObjectList M;
        Object Q;
        
        // The update re-reads parentOf(imports), and imports becomes f at the bottom of the body,
        // so each pass moves one scope outward.
        for(Object f = host.context.parentOf(imports); 
                   f != null; f = host.context.parentOf(imports)) {
            
            if(host.context.isTerminal(f)) {
                
                if((Q = host.context.resolveMember(f, fn, imports)) != null) {
                    
                    result.add(Q); 
                    
                    break;
                }
            }
            
            else if(host.context.hasEntry(f)) {
                
                if((M = host.lookupField(f, fn, h, null, false)) != null && M.size() > 0) {
                    
                    result.addAll(M);
                    
                    break;
                }
            }
            else if(!host.context.isPackageRef(f)) {
                
                host.context.failType();
                
                break;
            }
            
            else {
                
                host.collectTypes(fn, f, h, result);
                
                break;
            }
            
            imports = f;
        }
        
        
        callPool.release();
        
        return result.size() == 0 ? null : result;
    }
    
    private ObjectList resolveTyped(final XString fn, 
            final PathState fp, Object imports) {
        
        return resolveTypedWithContext(fn, fp, imports, imports);
    }
    
    private ObjectList resolveTypedWithContext(final XString fn, 
            final PathState fp, Object imports, final Object h) {
        
        if(host.context.isRoot(imports))
            directSeen += 1;
        else
            indirectSeen += 1;
        
        ObjectList result = fieldPool.acquire();
        
        ObjectList tmp;
        
        // parentOf is applied before the first test, so the starting scope itself is never
        // searched; terminal scopes are skipped, and the first entry scope whose lookupMemberIn
        // finds members matching fp ends the climb.
        while((imports = host.context.parentOf(imports)) != null) {
            
            if(host.context.isTerminal(imports)) continue;
            
            else if(host.context.hasEntry(imports)) {
                
                tmp = host.lookupMemberIn(imports, fn, fp, h, null, false);
                
                if(tmp != null && tmp.size() > 0) {
                    
                    result.addAll(tmp);
                    
                    break;
                }
            }
            else if(!host.context.isPackageRef(imports)) {
                
                host.context.failType();
                
                break;
            }
            
            else break;
        }
        
        fieldPool.release();

        return result.size() == 0 ? null : result;
    }

    
    /** Looks for types, fields and field pairs making all the necessary checks
     * for the resolution of the input path within the given scope. */
    final ObjectList resolveDirect(XString fn, Object h) {
        // Passing null as the types makes the first segment start from resolveNoContext, the
        // outward field and type search.
        return resolveChain(null, fn, h);
    }
    
    /** Resolves {@code fn} segment by segment, reporting each segment to
     * {@code listener}. */
    final ObjectList resolveWithListener(final XString fn, Object h,
            
            final TypeRelation.Listener listener) {
        // Resolution starts at segment index 0, which is also the first index reported to the
        // listener.
        return runPass(fn, h, 0, listener);
    }
    
    
    /**
     * Runs step in one-step mode with lc set, so method lookups are skipped on the first segment
     * and on every later field-or-method segment. The list is kept only when the last segment
     * produced field or type results (kind 2).
     */
    private ObjectList runPass(final XString fn, Object h,

            int index, final TypeRelation.Listener listener) {

        ObjectList varList = resultPool.acquire();
        
        int code = step(MODE_ONE_STEP, true, varList, 0, fn, h, index, listener);
        
        resultPool.release();
        
        if(code == RESULT_TWO && varList != null && varList.size() > 0) {
            
            return varList;
        }
        else return null;
    }
    
    /** Successively accumulates in resultado the types or fields obtained
     * after inspecting a segmented field in the inputted fqms. */
    private ObjectList resolveChain(final Object types, 
            final XString path, Object h) {

        // An empty list counts as no types at all, so the segment is looked up afresh.
        final Object ttypes = types instanceof ObjectList && 
        	((ObjectList) types).size() == 0 ? null : types;

        // Reached only after a lookup step, because a name prefix is carried forward only while
        // segments remain; ttypes is then a non-empty list or null.
        if(path == null) {
            
        	ObjectList types0 = (ObjectList) ttypes;
        	
            return types0;
        }
        
        // Splits off the first segment: for "p.q.T" fp is "p" and rp is "q.T"; with no dot rp is
        // null and this is the last segment.
        int ell = path.indexOf('.');
        final boolean eq1 = ell != -1;
        final boolean eq2 = ttypes instanceof ObjectList;
        final XString fp = ell == -1 ? path : path.substring(0, ell);
        final XString rp = ell == -1 ? null : path.substring(ell + 1, path.length());

        ObjectList package0 = null; 
        boolean f = false;

        // Three sources for the segment: with no previous result the search goes outward from h, a
        // list of previous results is asked for fields named fp, and a name prefix collects types
        // named fp under it.
        if(ttypes == null)	
             package0 = resolveNoContext(fp, h);
        
        else if(eq2) {
        	
        	final ObjectList types0 = (ObjectList) ttypes;
        	
            package0 = resultPool.acquire();
            
            f = true;
            
            for(int i = 0; i < types0.size(); i++) {
                
                Object obj = types0.get(i);
                
                package0.addAll( host.lookupField(obj, fp, h, obj, false) );
            }
        }
        else {
        	
            package0 = resultPool.acquire();
            
            f = true;

            final XString prefix = (XString) ttypes;
        	
            host.collectTypes(prefix, fp, h, package0);
        }
        
        // Empty lookups become null so the branches below see only two outcomes.
        if(package0 != null && package0.size() == 0) 
            package0 = null;
        
        // A segment that found nothing may still be part of a longer package name, but only while
        // more segments follow and the previous step was not a list of results.
        boolean squiggle = eq1 && !eq2;

        if(package0 != null) {
        	
            ObjectList suffixList = resolveChain(package0, rp, h);
            
            // f marks lists taken from resultPool in this call, so each acquire here is matched by
            // exactly one release on every path.
            if(f) resultPool.release();
            
            return suffixList;
        }
        else if(package0 == null && !squiggle)
        {
            if(f) resultPool.release();
            
            return null;
        }
        else {
        	
            if(f) resultPool.release();
            
            // Extends the name prefix, e.g. prefix "p" and segment "q" give "p.q", and continues
            // only if that prefix is resolvable. Traced for "p.q.T.f": p and p.q resolve only as
            // prefixes, T under p.q yields types, f is looked up as a field on each, and the final
            // list is returned.
            XString result = ttypes == null ? fp : ((XString) ttypes).concat(DOT, fp);

            if(host.context.isResolvable(result))
                return resolveChain(result, rp, h);
            
            else return null;
        }
    }
    
    
    final ObjectList resolveBackward(final XString path, 
            Object h, TypeRelation.Listener listener) {
        
        return runReverse(null, 0, path, h, 0, listener);
    }
    
    /**
     * Two-step mode with methods allowed: the last segment may end in field or type results or in
     * method results, and any non-empty list of either kind is returned.
     */
    private ObjectList runReverse(final Object types, int c,
            
            final XString path, Object h, int index, TypeRelation.Listener listener) {
        
        ObjectList varList = varPool.acquire();

        int code = step(MODE_TWO_STEP, false, 
                varList, 0, path, h, index, listener);
        
        varPool.release();
        
        if((code == RESULT_THREE || code == RESULT_TWO) && 
                varList != null && varList.size() > 0) {
            
            return varList;
        }
        else return null;
    }
    
    
    final ObjectList resolveSimple(final XString path, Object h) {
        return runSingle(null, 0, path, h, 0, null);
    }
    
    final ObjectList resolveSimpleWithListener(final XString path, Object h,
            
            TypeRelation.Listener listener) {
        return runSingle(null, 0, path, h, 0, listener);
    }
    
    /**
     * Triple mode accepts only method results (kind 3) on the last segment; any other ending
     * returns null.
     */
    private ObjectList runSingle(final Object scratch, int index,
            
            final XString path, Object h, int index0, TypeRelation.Listener listener) {
        
        ObjectList varList = typePool.acquire();
        
        int code = step(MODE_TRIPLE, false, varList, 0, path, h, index0, listener);
        
        typePool.release();
        
        if(code == RESULT_THREE && varList != null && 
        		varList.size() > 0) return varList;
        
        else return null;
    }
    
    
    final ObjectList resolveSuffix(final XString descr, final PathState fp, Object h) {
        return resolveSuffixWith(descr, fp, h, null);
    }
    
    /** Resolves the last segment of {@code descr} as a member matching
     * {@code fp} on whatever the preceding segments resolve to. */
    final ObjectList resolveSuffixWith(final XString descr, final PathState fp, 
            
            Object imports, TypeRelation.Listener listener) {

        if(descr == null) return null;
    
        ObjectList resolution = null;
 
        // Splits at the last dot: for "a.b.m" fn is "m", the member sought, and rn is "a.b", which
        // is resolved first; without a dot rn is null.
        int ell = descr.lastIndexOf('.');
        final boolean eq2 = ell != -1;
        final XString fn = ell == -1 ? descr : descr.substring(ell + 1, descr.length());
        final XString rn = ell == -1 ? null : descr.substring(0, ell);

        resolution = tempPool.acquire();
    
        Object lhs = null;
    
        // With no prefix the member is sought in the scopes enclosing imports, and resolveTyped's
        // own result replaces the pooled list.
        if(rn == null) {
        	
            resolution = resolveTyped(fn, fp, imports);
        }
        else {
        	
            // The prefix is resolved by step in two-step mode, which here returns only 0 for no
            // result, 2 for field or type results and 3 for method results, since its last-segment
            // filter drops name prefixes.
            ObjectList frp = subPool.acquire();

            // match with variable types.

            int resolutionCode = step(MODE_TWO_STEP, false, 
                    frp, 0, rn, imports, 0, listener);
            
            subPool.release();
            
            switch(resolutionCode) {
            
            case 0:
            case 1: {
                
                break;
            }
            
            case 2: { // List

                // Each prefix result is searched for members named fn that match fp; results
                // without such members are skipped.
                for(int h = 0; h < frp.size(); h++) {

                    Object odt = frp.get(h);
                    
                    ObjectList nqtf = host.lookupMemberIn(odt, 
                        fn, fp, imports, odt, false);
        
                    if(nqtf == null || nqtf.size() <= 0) continue;

                    else {
                    
                        resolution.addAll(nqtf);
                    }
                }
                
                break;
            }
            
            case 3: { // List
                
                ObjectList subs = null;

                // For method results the element type of each result's super name is resolved
                // first, as in step's kind-3 branch; names with dimensions above zero use
                // host.context.anyValue() instead, and the members are then looked up on each
                // resolved type.
                for(int g, h = 0; h < frp.size(); h++) {

                    Object odt = frp.get(h);
                   
                    XString dt = host.context.getSuperName(odt);
                    
                    if(DescriptorTypes.dimensions(dt) > 0) {
                        
                        lhs = host.context.anyValue();                      
                    }
                    else {
                        
                        XString pts = host.context.elementType(dt);
                        
                        if(pts != null && pts.getType() == 0)
                            
                            lhs = host.resolveSimple(pts, odt);
                        
                        else lhs = null;
                    }
                        
                    
                    if(lhs == null) continue;
                    
                    else if(lhs instanceof ObjectList) {
                        
                        subs = (ObjectList) lhs;
                        
                        for(g = 0; g < subs.size(); g++) {
                        	
                            odt = subs.get(g);
                            
                            resolution.addAll(host.lookupMemberIn(odt, fn, fp, 
                                imports, odt, false));
                        }
                    }
                    
                    else { // Object
                        
                        resolution.addAll(host.lookupMemberIn(lhs, fn, 
                            fp, imports, lhs, false));
                    }
                }
                
                break;
            }
            
            default: host.context.failTypeWith("unrecognized vw: " + resolutionCode); return null;			        
            }
        } 
        
        tempPool.release();
        
        // Reports the index of the last segment to the listener.

        if(listener != null) {
            
            // Counts segments as one plus the number of dots, so "a.b.c" gives z = 3 and the
            // listener is told about index 2, the last segment.
            int z = 1; int prn = descr.indexOf('.', 0);
            
            while(prn != -1) {
                z += 1;
                prn = descr.indexOf('.', prn+1);
            }
            
            listener.index = z-1;
            
            if(resolution == null || resolution.size() == 0) {
                
                listener.onIndex(listener.index);
            }
            else {
                
                listener.onMember(listener.index, resolution);
            }
        }

        return resolution == null || resolution.size() == 0 ? 
            null : resolution;
    }

    
    private int step(int code, 
            
            boolean lc, ObjectList varList, int dq, 
            final XString fqms, Object h) {
        
        // Shorthand starting at segment index 0 with no listener.
        return step(code, lc, varList, dq, fqms, h, 0, null);
    }
    
    /** Resolves {@code fqms} one segment at a time. {@code dq} is the kind of
     * the results held in {@code varList} for the previous segment, and
     * {@code code} selects which kinds the last segment may resolve to. */
    private int step(int code, 
            
            boolean lc, ObjectList varList, 
            int dq, final XString fqms, Object h0, int index0, TypeRelation.Listener listener) {
        
        Object h = h0;
        
        // Recursion ends when no segments remain, returning the kind recorded for the last
        // segment, which the filter below has already checked.
        if(fqms == null) return dq;
        
        int ell = fqms.indexOf('.');
        final boolean eql = ell != -1;
        final XString fn = ell == -1 ? fqms : fqms.substring(0, ell);
        final XString rn = ell == -1 ? null : fqms.substring(ell + 1, fqms.length());
        final boolean opl = ell == -1;
        
        Object scratch = null;
                
        // thirdState stays 777, outside kinds 1 to 3, while the segment has no result; the
        // listener then gets onIndex.
        int thirdState = 777;

        boolean hintRestack = false;
        
        if(varList == null) throw new RuntimeException();
        
        // First segment: unless lc is set, methods in enclosing scopes are tried (kind 3), then
        // fields, members or types reached outward (kind 2), and finally fn alone as a resolvable
        // name prefix (kind 1); the first that yields anything wins.
        if(dq == MODE_NONE) {

            // A first-segment call requires an empty varList, since varList is overwritten with
            // this segment's results before recursing.
            if(varList.size() != 0) throw new RuntimeException();
         
            if(!lc) scratch = resolveFromObject(fn, h);
            
            if(scratch != null && ((ObjectList) scratch).size() > 0) {

                thirdState = RESULT_THREE;
            }
            else if((scratch = resolveNoContext(fn, h)) != null && ((ObjectList) scratch).size() > 0) {

                thirdState = RESULT_TWO;
            }
            else if(host.context.isResolvable(fn)) {
                
                scratch = fn; thirdState = RESULT_ONE;
            }
        }
            
        // Looks up methods named fn on the types of the previous results.
        
        else if(dq == MODE_TRIPLE) {
            
            final ObjectList types = varList;
            
            // hintRestack records that this call took a list from listPool, so exactly one release
            // follows below.
            hintRestack = true;
            
            scratch = listPool.acquire();
            
            ObjectList mt, steps = (ObjectList) scratch;
            
            XString odt;
            
            Object lhs;
            
            // For each previous method result, resolves the element type of its super name (or
            // anyValue for names with dimensions) and collects methods named fn on each resolved
            // type; a result is skipped when its element type is null or its getType() is not 0.
            for(int g, i = 0; i < types.size(); i++) {
                
                final Object selected = types.get(i);
                
                odt = host.context.getSuperName(selected);
                
                lhs = null;
                
                if(DescriptorTypes.dimensions(odt) > 0) {
                    
                    lhs = host.context.anyValue();                      
                }
                
                else {
                    
                    XString pts = host.context.elementType(odt);
                    
                    if(pts != null && pts.getType() == 0)
                        
                        lhs = host.resolveSimple(pts, selected);
                    
                    else lhs = null;
                }
                    
                if(lhs == null) continue;
                
                if(lhs instanceof ObjectList) {
                    
                    ObjectList subs = (ObjectList) lhs;
                    
                    for(g = 0; g < subs.size(); g++) {
                    	
                        final Object nsel = subs.get(g);
                        
                    	mt = host.lookupMethod(nsel, fn, h0, nsel, false);
                        
                        steps.addAll(mt);
                    }
                }
                else {
                    
                	mt = host.lookupMethod(lhs, fn, h0, lhs, false);
                    
                    steps.addAll(mt);
                }
            }
            
            if(steps != null && steps.size() > 0) {
                    
                thirdState = RESULT_THREE;
            }
        }
        
        // Looks up methods or fields named fn on the previous results;
        // a mix of both kinds yields no result.
        
        else if(dq == MODE_DOUBLE) {
            
            ObjectList frp, types = varList; final ObjectList steps;

            hintRestack = true;
            
            steps = (ObjectList) (scratch = frp = listPool.acquire());
            
            ObjectList nqtf, svar = null;
            
            // Methods (unless lc) are tried first on each previous result, and fields only when no
            // method matched. Once one result has produced methods and another fields, the list is
            // cleared and the segment fails; e.g. previous results X and Y, where X gives method m
            // and Y only field m, leave nothing.
            for(int i = 0; i < types.size(); i++) {
                
                final Object selected = types.get(i);
                
                svar = null;
                
                // method retrive.
                
                if(!lc) {
                    
                    svar = host.lookupMethod(selected, fn, h0, selected, false);
                }
                
                if(svar == null || svar.size() == 0) {
                	
                    nqtf = host.lookupField(selected, fn, h0, selected, false);
                    
                    if(nqtf == null || nqtf.size() == 0) continue;
                
                    if(thirdState == RESULT_THREE) {
                        
                        steps.clear();
                        thirdState = 777;
                        break;
                    }
                    
                    else {
                    	
                        steps.addAll(nqtf);
                            
                        if(steps != null && steps.size() > 0) 
                            thirdState = RESULT_TWO;
                    }
                    
                } 
                else {
                    
                    if(thirdState == RESULT_TWO) {
                        
                        steps.clear();
                        thirdState = 777;
                        break;
                    }
                    
                    else {
                        
                        steps.addAll(svar);
                        
                        if(steps != null && steps.size() > 0) 
                            thirdState = RESULT_THREE;
                    }
                }
            }
        }
        
        // Extends the name resolved so far by fn.
        
        else if(dq == MODE_SINGLE) {
        	
            ObjectList types = (ObjectList) (scratch = listPool.acquire());
            
            hintRestack = true;
            
            // After a name prefix, types named fn under that prefix give kind 2; otherwise the
            // longer prefix (for prefix "p" and segment "q", "p.q") is kept as kind 1 if
            // resolvable.
            host.collectTypes((XString) varList.get(0), fn, 
                    h0, types);
            
            if(types != null && types.size() > 0) {
                
                thirdState = RESULT_TWO;
            }
            else {
                
                XString prefixed = ((XString) varList.get(0)).concat(DOT, fn);
                
                if(host.context.isResolvable(prefixed)) {
                    
                    scratch = prefixed; thirdState = RESULT_ONE;
                }
            }
        }
        
        else {
            
            // Any other kind is a type failure and ends the resolution with 0.
            host.context.failType();
            
            return 0;
        }
        
        if(scratch != null && scratch instanceof ObjectList && ((ObjectList) scratch).size() == 0)
            
            scratch = null;
        
        if(scratch == null) thirdState = 777;
        
        // On the last segment, keep only the result kinds the mode accepts.
        
        if(opl && ((code == MODE_ONE_STEP && thirdState != RESULT_TWO) ||
                (code == MODE_TWO_STEP && thirdState != RESULT_THREE && 
                        thirdState != RESULT_TWO)||
                (code == MODE_TRIPLE && thirdState != RESULT_THREE))) {
            
            // One-step mode keeps only kind 2, two-step mode kinds 2 and 3, and triple mode only
            // kind 3; a name prefix (kind 1) is never accepted as the final result.
            thirdState = 777; scratch = null;
        }
        
        // The listener sees the segment index and its outcome: onEnter for methods, onExit for
        // field or type results, onDescriptor for a name prefix and onIndex for none, including a
        // last segment the mode rejected.
        if(listener != null) {

            listener.index = index0;
            
            if(thirdState == RESULT_THREE)

                listener.onEnter(index0, (ObjectList) scratch);
            
            else if(thirdState == RESULT_TWO)

                listener.onExit(index0, (ObjectList) scratch);
            
            else if(thirdState == RESULT_ONE)

                listener.onDescriptor(index0, (XString) scratch);
            
            else listener.onIndex(index0);
        }
        
        if(hintRestack) {
            
            listPool.release();
        }
        
        if(scratch == null) return 0;
        
        // varList now carries only this segment's results into the next call; a name prefix is
        // stored as its single element, which the kind-1 branch reads with get(0).
        varList.clear();
        
        if(scratch instanceof ObjectList)
            varList.addAll((ObjectList) scratch);
        else if(scratch != null)
            varList.add(scratch);
                    
        // Traced for "a.b" in one-step mode: a becomes a prefix (kind 1), b under it yields types
        // (kind 2), which passes the filter, and the final call returns 2 with the types in
        // varList.
        return step(code, lc, varList, thirdState, rn, h0, index0 + 1, listener);
    }

    
    public final ObjectList resolveCollect(final XString descr, 
            Object imports, TypeRelation.Listener listener) {

        ObjectList fqtypes = rootPool.acquire();
        
        collectStep(fqtypes, 0, descr, imports, 0, listener);
        
        rootPool.release();
        
        return fqtypes == null || fqtypes.size() == 0 ? 
            null : fqtypes;
    }
    
    private int collectStep(ObjectList varList, int eql,
            
            final XString fqn, Object h0, int index0, TypeRelation.Listener listener) {
        
        Object h = h0;
        
        if(fqn == null) return eql;
        
        int ell = fqn.indexOf('.');
        boolean eql1 = ell == -1;
        final XString fn = eql1 ? fqn : fqn.substring(0, ell);
        final XString rn = eql1 ? null : fqn.substring(ell + 1, fqn.length());
        
        Object scratch = null;
        
        int thirdState = 777;

        if(varList == null) throw new RuntimeException();

        // Unlike step, the first segment is never looked up: it must resolve as a name prefix,
        // otherwise the whole collection ends empty.
        if(eql == 0) {

            if(varList.size() != 0) throw new RuntimeException();
         
            if(host.context.isResolvable(fn)) {

               scratch = fn; thirdState = 1;
            }
        }
        else if(eql == 2) {
            
            // For each previous result, its path plus "." plus fn is walked, and collector appends
            // every visited prefix to freturn; thirdState is set to 2 even when nothing was added,
            // but an empty list is turned back into no result below.
            ObjectList chain = varList; final ObjectList freturn;
            
            scratch = pathsPool.acquire();
            
            freturn = (ObjectList) scratch;
            
            for(int j = 0; j < chain.size(); j++) {
                
                final Object selection = chain.get(j);
                
                final XString prefixf = host.context.pathOf(selection);
                
                final XString privatePrefix = prefixf.concat(DOT, fn);
                
                host.context.walkMembers(privatePrefix, 
                        
                    collector, freturn, null, null, null);
                
                thirdState = 2;
            }
        }
        else if(eql == 1) {

            ObjectList types;

            scratch = pathsPool.acquire();
            
            types = (ObjectList) scratch;
            
            // Same prefix handling as step's kind-1 branch: types under the prefix, else the
            // extended prefix if resolvable.
            host.collectTypes((XString) varList.get(0), 
                    fn, h0, types);
            
            if(types != null && types.size() > 0) {
                
                thirdState = 2;
            }
            else {
                
                XString prefixed = ((XString) varList.get(0)).concat(DOT, fn);
                
                if(host.context.isResolvable(prefixed)) {

                    scratch = prefixed; thirdState = 1;
                }
            }
        }
        
        else {
            
            host.context.failType();
            
            return 0;
        }
        
        if(scratch != null && scratch instanceof ObjectList && ((ObjectList) scratch).size() == 0)
            
            scratch = null;
        
        if(scratch == null) thirdState = 777;
        
        if(listener != null) { 
            
            listener.index = index0;
            
            if(thirdState == 2)

                listener.onExit(index0, (ObjectList) scratch);
            
            else if(thirdState == 1)

                listener.onDescriptor(index0, (XString) scratch);
            
            else
                
                listener.onIndex(index0);
        }
        
        // pathsPool is acquired only in states 1 and 2, so state 0 skips the release.
        if(eql != 0) pathsPool.release();
        
        if(scratch == null) return 0;
        
        varList.clear();
        
        if(scratch instanceof ObjectList)
            varList.addAll((ObjectList) scratch);
        else if(scratch != null)
            varList.add(scratch);
        
        // No mode filter applies here, so the final state is whatever the last segment produced (1
        // or 2), or 0 if any segment fails.
        return collectStep(varList, thirdState, rn, h0, index0 + 1, listener);
    }
    
    
    /**
     * The host is fixed for the life of the resolver; every lookup goes through it and its
     * context.
     */
    NameResolver(TypeRelation host) {
        this.host = host;
    }
    
    /** Adds each visited prefix to the list given as receiver. */
    public static class ResultCollector extends DescriptorTypes.ParamVisitor {

        /**
         * Only prefix and receiver are used; receiver must be an ObjectList, as the list passed by
         * collectStep is.
         */
        public final void visit(final Object prefix, 
                
                final Object receiver, final Object expected, 
                	
                final Object trv, final Object path) {
                    
            ((ObjectList) receiver).add(prefix);
        }
    }
}
