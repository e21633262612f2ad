/*
 * Serves requests on one port through two lookups: getStaticMapping turns a request path into a
 * mounted resource path plus an optional TextProcessor, and getStaticAction turns it into a fresh
 * Action clone whose parameters come from the query string. run accepts sockets and hands each to
 * a new ServerConnection. One Session, built by the callback at construction, is shared by all
 * requests and claims matching query parameters before the action sees them. The state field
 * orders the calls: mappings and actions are registered while it is 0, run moves it to 1, and 2
 * ends the accept loop.
 */
package beldetia.clustering.server;

import beldetia.clustering.tools.simplexml.create.HTMLCreator;
import beldetia.marvin.modelling.util.ArrayUtil;
import beldetia.util.IntVector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Server<S extends Server.Session> {

    /**
     * Streams a mapped resource from rd to wr and receives the server's session, so the output can
     * depend on session parameters.
     */
    public static interface TextProcessor {

        public void process(BufferedReader rd, PrintStream wr, Session s);
    }

    public static class SimpleProcessor implements TextProcessor {

        /**
         * Hook called once per input line; subclasses override it to rewrite single lines.
         */
        public void printLine(PrintStream wr, String line) {
            wr.println(line);
        }

        /**
         * Copies until readLine returns null; any exception is printed to stderr and swallowed, so
         * the copy simply stops early.
         */
        public void process(BufferedReader rd, PrintStream wr, Session s) {
            try {
                String l;
                while ((l = rd.readLine()) != null) {
                    printLine(wr, l);
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * One registered mapping: prefix is matched against the request path without leading slashes,
     * mount is the path that replaces it, complete chooses exact match over prefix match, and
     * processor may be null.
     */
    public static class StaticMap {

        String prefix;
        String mount;
        boolean complete;
        TextProcessor processor;

        public StaticMap(String prefix, String mount, boolean complete, TextProcessor proc) {
            this.prefix = prefix;
            this.mount = mount;
            this.complete = complete;
            this.processor = proc;
        }

        /**
         * Result of a successful lookup: the resolved path, the mapping's processor and the
         * server's shared session.
         */
        public static class MapResult<S extends Session> {

            public String mapped = null;
            public TextProcessor processor = null;
            public S session = null;
        }
    }

    /**
     * Holds view settings as parameter descriptors; getStaticAction offers every query parameter
     * to the session first, so a name such as bodyFontSize is consumed here and never reaches the
     * action.
     */
    public static class Session extends Action {

        /**
         * Created during field initialisation, which runs Session's overrides of getActionForNewPD
         * and postProcessNewPD, so the descriptor has no owning action and starts at 10.
         */
        Action.IParamDescriptor bodyFontSize = addIParamDescriptor("bodyFontSize", 10);

        ////////////////////////////////////////////////////////////////////////
        // Session is not an action so initClone is dummy, but abstract
        @Override
        public Action initClone() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void execute(ServerConnection conn) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        Action getActionForNewPD() {
            // With no owner the descriptor's getChangedLink must be given an action, as
            // fontSizeChangeLinks does; given none it throws NullPointerException.
            return null;
        }

        @Override
        void postProcessNewPD(Action.ParamDescriptorBase d) {
            super.postProcessNewPD(d);
            // Without this the current value would stay 0 until reset; plain actions are reset
            // only when getStaticAction resets their clone.
            d.reset();
        }

        ////////////////////////////////////////////////////////////////////////
        // Session views/features
        /**
         * Creates a text with decrease/increase links for the font size
         * parameter.
         */
        public String fontSizeChangeLinks(Action a) {
            // The neighbouring sizes are clamped to 1..1000; example: current 1 gives 1 and 2, so
            // the decrease link keeps the same size.
            int cv = bodyFontSize.getCurrentValue();
            int lv = cv - 1;
            int hv = cv + 1;
            if (lv < 1) {
                lv = 1;
            }
            if (hv > 1000) {
                hv = 1000;
            }
            // Since bodyFontSize is not among a's descriptors, each link is a's own link with
            // every parameter of a, plus bodyFontSize with the new value at the end.
            return "<a href=\"" + bodyFontSize.getChangedLink(a, "" + lv) + "\">"
                    + ""
                    + "<img src=\"/static/icons/decfs16.png\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Decrease font size\"/>"
                    + "</a>&nbsp;<a href=\"" + bodyFontSize.getChangedLink(a, "" + hv) + "\">"
                    + "<img src=\"/static/icons/incfs16.png\" border=\"0\" style=\"vertical-align:middle;\" alt=\"Increase font size\"/>"
                    + ""
                    + "</a>";
        }
    }

    Log log = LogFactory.getLog(Server.class);
    final int port;
    /**
     * Searched in insertion order and the first match wins, so the exact static/style.css entry
     * registered first takes priority over the generic static/ prefix.
     */
    Vector<StaticMap> staticMaps = new Vector<StaticMap>();
    /**
     * Parallel to staticAction: index i of each belongs together, and setStaticAction appends to
     * both.
     */
    Vector<String> staticActionPrefix = new Vector<String>();
    Vector<Action> staticAction = new Vector<Action>();
    String emptyRedirect = null;
    /**
     * The one session shared by every request and every action clone; null when no callback is
     * given.
     */
    S session;
    NewSessionCallback<S> nscb;

    public interface NewSessionCallback<S extends Session> {

        public S initSession();
    }

    /**
     * The default registrations below pass the state check because field initialisers, including
     * state = 0, run before this body.
     */
    public Server(int port, NewSessionCallback<S> nscb) {
        if (log.isDebugEnabled()) {
            log.debug("Server constructed. Port: " + port);
        }
        this.port = port;
        this.nscb = nscb;
        if (this.nscb != null) {
            this.session = nscb.initSession();
        } else {
            this.session = null;
        }
        setStaticMapping("static/style.css", "/beldetia/clustering/server/content/style.css", true, new SimpleProcessor() {

            // Set by process before the lines are copied, since printLine receives no session.
            Session s = null;

            @Override
            public void printLine(PrintStream wr, String line) {
                if (line.indexOf("/* THIS_LINE_CONTAINS_BODY_FONTSIZE */") >= 0) {
                    wr.println("\tfont-size: " + s.bodyFontSize.getCurrentValue() + "px; /* replaced font size */");
                } else {
                    super.printLine(wr, line);
                }
            }

            @Override
            public void process(BufferedReader rd, PrintStream wr, Session s) {
                this.s = s;
                super.process(rd, wr, s);
            }
        });
        // Prefix mapping: static/icons/x.png resolves to
        // /beldetia/clustering/server/content/icons/x.png with no processor.
        setStaticMapping("static/", "/beldetia/clustering/server/content/", false, null);
        setStaticMapping("favicon.ico", "/beldetia/clustering/server/content/favicon.ico", true, null);
        setStaticAction("exit", new ActionExit());
    }
    /**
     * 0 while registering, 1 while run listens, 2 once a stop is requested.
     */
    int state = 0;

    public void setEmptyRedirect(String addr) {
        this.emptyRedirect = addr;
    }

    public void setStaticMapping(String prefix, String mount, boolean completeMatch, TextProcessor proc) {
        if (log.isDebugEnabled()) {
            log.debug("Add static map \"" + prefix + "\" mapped to \"" + mount + "\" complete: " + completeMatch);
        }
        // Registration is allowed only before run; entries are appended, so call order sets match
        // priority.
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        StaticMap smi = new StaticMap(prefix, mount, completeMatch, proc);
        staticMaps.add(smi);
    }

    public void setStaticAction(String prefix, Action action) {
        if (log.isDebugEnabled()) {
            log.debug("Add static action map \"" + prefix + "\" to \"" + action);
        }
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        // Stored on the prototype so getClone copies it to each clone, and appendActionLink builds
        // links as a slash plus this prefix.
        action.prefix = prefix;
        staticActionPrefix.add(prefix);
        staticAction.add(action);
    }

    public void stopListening() {
        // run tests the state only after accept returns, so the loop ends once the next connection
        // has been accepted.
        state = 2;
    }

    StaticMap.MapResult<S> getStaticMapping(String req) throws UnsupportedEncodingException {
        // Example: "//static/a.css" becomes "static/a.css" before matching.
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticMaps.size(); i++) {
            StaticMap smi = staticMaps.get(i);
            String p = smi.prefix;
            if (smi.complete) {
                if (req.equals(p)) {
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<S>();
                    ret.mapped = smi.mount;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            } else {
                if (req.startsWith(p)) {
                    // sure can contain unwanted when cases like
                    // "/static////////////" come out
                    String m = smi.mount;
                    // The rest after the prefix is joined to mount and then URL-decoded as UTF-8,
                    // so encoded dots are decoded before the segment check; example:
                    // static/icons/a%20b.png gives /beldetia/clustering/server/content/icons/a
                    // b.png.
                    String mapped = URLDecoder.decode(m + req.substring(p.length()), "UTF-8");
                    if (hasParentSegment(mapped)) {
                        // Returning null makes such a path look like no match at all.
                        return null;
                    }
                    StaticMap.MapResult<S> ret = new StaticMap.MapResult<S>();
                    ret.mapped = mapped;
                    ret.processor = smi.processor;
                    ret.session = session;
                    return ret;
                }
            }
        }
        return null;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both slash and backslash; only a segment that is exactly ".." counts, so
        // "a/..b" passes.
        for (String seg : path.split("[/\\\\]")) {
            if (seg.equals("..")) {
                return true;
            }
        }
        return false;
    }

    Action getStaticAction(String req) {
        while (req.startsWith("/")) {
            req = req.substring(1);
        }
        for (int i = 0; i < staticActionPrefix.size(); i++) {
            String p = staticActionPrefix.get(i);
            // Plain prefix match with the first registered prefix winning, so "exit" also matches
            // "exit?confirm=true" and "exitnow".
            if (req.startsWith(p)) {
                // clone if such is exist
                Action a = staticAction.get(i).getClone(session);
                // The request gets its own clone bound to the shared session, reset so the name is
                // cleared and every descriptor holds its default before the query is applied.
                a.reset();
                // fetch parameters
                int qmi = req.indexOf('?');
                if (qmi >= 0) {
                    String params = req.substring(qmi + 1);
                    // Pairs are split on "&" and the text is used as it stands, with no URL
                    // decoding.
                    StringTokenizer tok = new StringTokenizer(params, "&");
                    // TODO implement escaping rules, url encoding
                    while (tok.hasMoreTokens()) {
                        String nt = tok.nextToken();
                        String pn = nt;
                        String pv = null;
                        int eqi = nt.indexOf("=");
                        // eqi > 0 means a token without "=" or starting with "=" is passed whole
                        // as the name with a null value; example: "confirm" gives name confirm and
                        // value null.
                        if (eqi > 0) {
                            pn = nt.substring(0, eqi);
                            pv = nt.substring(eqi + 1);
                        }
                        if (session != null) {
                            // The session has first claim; only names it does not accept fall
                            // through to the action.
                            if (session.setParam(pn, pv)) {
                                continue; // did it
                            }
                        }
                        // A false result, meaning the action has no such parameter, is ignored.
                        a.setParam(pn, pv);
                    }
                }
                return a;
            }
        }
        return null;
    }

    public void run() throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("run listening loop");
        }
        // run can start only once, from the registration state.
        if (state != 0) {
            throw new UnsupportedOperationException();
        }
        state = 1;
        ServerSocket srv = new ServerSocket(port);
        while (state == 1) {
            Socket s = srv.accept();
            // Each accepted socket gets its own ServerConnection, which is handed this server for
            // the lookups.
            new ServerConnection(this, s).start();
        }
        if (log.isDebugEnabled()) {
            log.debug("listening loop finished");
        }
    }

    /**
     * Inner class so execute can set the enclosing server's state to 2; stopping needs the query
     * parameter confirm=true.
     */
    public class ActionExit extends Action {

        /**
         * A fresh clone from initClone starts unconfirmed, and reset does not touch this flag.
         */
        boolean confirmed = false;

        @Override
        public void reset() {
            super.reset();
        }

        @Override
        public boolean setParam(String name, String value) {
            // Only the exact value "true" confirms; any other name or value returns false so the
            // caller treats it as not handled.
            if (name.equals("confirm") && "true".equals(value)) {
                confirmed = true;
                return true;
            }
            return false;
        }

        @Override
        public void execute(ServerConnection conn) {
            // Unconfirmed, a page with a link to /exit?confirm=true is shown; confirmed, state
            // becomes 2, which ends run's loop after its next accept.
            if (confirmed) {
                state = 2;
                HTMLCreator resp = conn.respondHTML(false, "Stop server");
                resp.h1("Stop server");
                resp.text("Server stop requested");
                resp.p("Please refresh data");
                resp.close();
            } else {
                HTMLCreator resp = conn.respondHTML(false, "Stop server");

                resp.h1("Stop server");
                resp.p("Stop server?");
                resp.text("<center><a href=\"/exit?confirm=true\">Stop</A> | <a href=\"/\">No, take me to the start page</a></center>");
                resp.close();
            }
        }

        @Override
        public Action initClone() {
            // The new instance belongs to the same enclosing server as this one.
            return new ActionExit();
        }
    }

    /**
     * Base for request handlers: a prototype registered under a prefix is cloned per request, its
     * parameter descriptors take parsed query values, and getLink renders the current or changed
     * values back into a URL.
     */
    public static abstract class Action<S extends Session> {

        /**
         * Named, typed parameter: parse sets it from query text, getValueString renders it for
         * links, reset restores its default, and getClone builds a new descriptor with the same
         * name and default for another action.
         */
        public static interface ParamDescriptor {

            public String getName();

            public String getValueString();

            public void parse(String value);

            public void reset();

            public ParamDescriptor getClone(Action clonedA);

            public String getChangedLink(String changedValue);

            public String getChangedLink(Action a, String changedValue);
        }

        public static abstract class ParamDescriptorBase implements ParamDescriptor {

            final Action action;
            final String name;

            public ParamDescriptorBase(Action action, String name) {
                this.action = action;
                this.name = name;
            }

            public String getChangedLink(String changedValue) {
                return getChangedLink(null, changedValue);
            }

            public String getChangedLink(Action a, String changedValue) {
                // Exactly one of a and the owning action must be non-null: both null throws
                // NullPointerException and both set throws UnsupportedOperationException.
                if (a == null && action == null) {
                    throw new NullPointerException();
                }
                if (a != null && action != null) {
                    throw new UnsupportedOperationException();
                }
                Action aa = a == null ? action : a;

                // The chosen action builds its link with this descriptor given the changed value.
                return aa.getLink(this, changedValue);
            }

            public String getName() {
                return name;
            }
        }

        public static class DParamDescriptor extends ParamDescriptorBase {

            final double defaultValue;
            /**
             * Stays 0 until reset or parse runs, as the add methods do not set it.
             */
            double currentValue = 0;

            public String getChangedLink(double newValue) {
                return getChangedLink("" + newValue);
            }

            public String getValueString() {
                return "" + currentValue;
            }

            public DParamDescriptor(String name, double defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public double getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(double v) {
                currentValue = v;
            }

            public void reset() {
                currentValue = defaultValue;
            }

            public void parse(String s) {
                try {
                    // Unparsable or null text falls back to the default instead of failing.
                    currentValue = Double.parseDouble(s);
                } catch (Exception e) {
                    reset();
                }
            }

            public ParamDescriptor getClone(Action clonedA) {
                // The copy starts at 0, not at the default, until it is reset.
                return new DParamDescriptor(name, defaultValue, clonedA);
            }
        }

        public static class IParamDescriptor extends ParamDescriptorBase {

            final int defaultValue;
            /**
             * Stays 0 until reset or parse; example: Session's reset gives bodyFontSize 10.
             */
            int currentValue = 0;

            public String getChangedLink(int newValue) {
                return getChangedLink("" + newValue);
            }

            public String getChangedLink(Action a, int newValue) {
                return getChangedLink(a, "" + newValue);
            }

            public String getValueString() {
                return "" + currentValue;
            }

            public ParamDescriptor getClone(Action clonedA) {
                return new IParamDescriptor(name, defaultValue, clonedA);
            }

            public IParamDescriptor(String name, int defaultValue, Action a) {
                super(a, name);
                this.defaultValue = defaultValue;
            }

            public int getCurrentValue() {
                return currentValue;
            }

            public void setCurrentValue(int v) {
                currentValue = v;
            }

            public void reset() {
                currentValue = defaultValue;
            }

            public void parse(String s) {
                try {
                    // Example: "12" gives 12, while "abc" or a null value gives the default.
                    currentValue = Integer.parseInt(s);
                } catch (Exception e) {
                    reset();
                }
            }
        }

        /**
         * Integer list written as comma-separated text; fixedSize keeps the length of the
         * defaults, otherwise the parsed text sets the length.
         */
        public static class IAParamDescriptor extends ParamDescriptorBase {

            int[] defaults;
            int[] values;
            boolean fixedSize;

            public IAParamDescriptor(String name, int[] defaultValues, Action a, boolean fixedSize) {
                super(a, name);
                this.defaults = defaultValues;
                // Holds zeros of the defaults' length until reset; defaults is stored as passed.
                this.values = new int[defaults.length];
                this.fixedSize = fixedSize;
            }

            public int[] getCurrentValue() {
                // Returns the held array itself, so changes by the caller alter the parameter;
                // getCurrentValueClone goes through ArrayUtil.clone instead.
                return values;
            }

            public int[] getCurrentValueClone() {
                return ArrayUtil.clone(getCurrentValue());
            }

            public static String getValueString(int[] a, int pos, int posv) {
                StringBuffer b = new StringBuffer();
                // Joins a with commas, writing posv at index pos; pos equal to a.length appends
                // posv and pos -1 changes nothing. Example: a={3,4}, pos 1, posv 9 gives "3,9";
                // pos 2, posv 5 gives "3,4,5"; an empty array with pos 0 gives "5".
                for (int i = 0; i < a.length; i++) {
                    if (i != 0) {
                        b.append(',');
                    }
                    if (i == pos) {
                        b.append(posv);
                    } else {
                        b.append(a[i]);
                    }
                }
                if (pos == a.length) {
                    if (a.length > 0) {
                        b.append(',');
                    }
                    b.append(posv);
                }
                return b.toString();
            }

            public String getValueString() {
                return getValueString(values, -1, -1);
            }

            public String getValueString(int pos, int newV) {
                return getValueString(values, pos, newV);
            }

            public String getValueString(int append) {
                return getValueString(values, values.length, append);
            }

            public String getChangedLink(int[] newValues) {
                // With pos -1 the 0 is never written; the array is rendered as given.
                return getChangedLink(getValueString(newValues, -1, 0));
            }

            public void parse(String s) {
                try {
                    StringTokenizer tok = new StringTokenizer(s, ",");
                    if (fixedSize) {
                        // Missing trailing entries become 0 and extra tokens are ignored; example:
                        // with three defaults, "7,8" gives {7,8,0}.
                        for (int i = 0; i < values.length; i++) {
                            if (tok.hasMoreTokens()) {
                                values[i] = Integer.parseInt(tok.nextToken());
                            } else {
                                values[i] = 0;
                            }
                        }
                    } else {
                        IntVector v = new IntVector();
                        while (tok.hasMoreTokens()) {
                            v.add(Integer.parseInt(tok.nextToken()));
                        }
                        // The length follows the token count, so an empty text gives an empty
                        // array; a bad number anywhere ends in reset.
                        values = v.toArray();
                    }
                } catch (Exception e) {
                    reset();
                }
            }

            public void reset() {
                // After a variable-length parse the lengths can differ and the array is replaced
                // with ArrayUtil.clone of the defaults; otherwise the existing array is
                // overwritten in place.
                if (defaults.length != values.length) {
                    values = ArrayUtil.clone(defaults);
                } else {
                    for (int i = 0; i < defaults.length; i++) {
                        values[i] = defaults[i];
                    }
                }
            }

            public ParamDescriptor getClone(Action clonedA) {
                return new IAParamDescriptor(name, defaults, clonedA, fixedSize);
            }
        }
        String name = null;
        String prefix = null;
        S session = null;
        /**
         * Created by the first add call; null means no parameters, and the link and reset code
         * both allow that.
         */
        Vector<ParamDescriptor> pds = null;

        public IParamDescriptor addIParamDescriptor(String name, int defv) {
            if (pds == null) {
                pds = new Vector<ParamDescriptor>();
            }
            // Descriptors are kept in call order, which is the order they take in links;
            // getActionForNewPD decides the owner and postProcessNewPD runs after the descriptor
            // is stored.
            IParamDescriptor ret = new IParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public DParamDescriptor addDParamDescriptor(String name, double defv) {
            if (pds == null) {
                pds = new Vector<ParamDescriptor>();
            }
            DParamDescriptor ret = new DParamDescriptor(name, defv, getActionForNewPD());
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        public IAParamDescriptor addIAParamDescriptor(String name, int[] defv, boolean strict) {
            if (pds == null) {
                pds = new Vector<ParamDescriptor>();
            }
            IAParamDescriptor ret = new IAParamDescriptor(name, defv, getActionForNewPD(), strict);
            pds.add(ret);
            postProcessNewPD(ret);
            return ret;
        }

        /**
         * Hook with nothing to do here; Session overrides it to reset new descriptors.
         */
        void postProcessNewPD(ParamDescriptorBase d) {
        }

        /**
         * Returns the Action object to be stored in a newly added
         * ParamDescriptor.
         */
        Action getActionForNewPD() {
            return this;
        }

        public abstract Action initClone();

        public final Action getClone(S session) {
            // Only prefix and session are carried over; the clone's descriptors come from its own
            // construction, with fresh current values.
            Action ret = initClone();
            ret.prefix = this.prefix;
            ret.session = session;
            return ret;
        }

        public boolean isSingle() {
            return false;
        }

        public void reset() {
            // Clears the name and returns every descriptor to its default.
            name = null;
            if (pds != null) {
                for (int i = 0; i < pds.size(); i++) {
                    pds.get(i).reset();
                }
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLink() {
            return getLink((ParamDescriptor) null, null);
        }

        void appendActionLink(StringBuffer b) {
            // Example: prefix "exit" gives "/exit".
            b.append('/');
            b.append(prefix);
        }

        public S getSession() {
            return session;
        }

        void appendSingleParameter(StringBuffer b, ParamDescriptor param, String newValue) {
            // Picks "?" or "&" by searching the buffer for a "?" already written; a null newValue
            // writes the descriptor's current value.
            if (b.indexOf("?") < 0) {
                b.append('?');
            } else {
                b.append('&');
            }
            b.append(param.getName());
            b.append('=');
            if (newValue == null) {
                b.append(param.getValueString());
            } else {
                b.append(newValue);
            }
        }

        void appendActionParameters(StringBuffer b, ParamDescriptor changed, String newValue) {
            boolean paramAppended = false;
            if (pds != null) {
                if (pds.size() > 0) {
                    for (int i = 0; i < pds.size(); i++) {
                        ParamDescriptor pd = pds.get(i);
                        // Skips changed by identity and writes it last with newValue, so it moves
                        // to the end. Example: descriptors a=1 and b=2 with b changed to 5 give
                        // "?a=1&b=5"; a changed descriptor outside pds is just added at the end.
                        if (changed != null) {
                            if (changed == pd) {
                                // not append this param
                                continue;
                            }
                        }
                        if (paramAppended) {
                            b.append('&');
                        } else {
                            paramAppended = true;
                            b.append('?');
                        }
                        b.append(pd.getName());
                        b.append('=');
                        b.append(pd.getValueString());
                    }
                }
            }
            if (changed != null) {
                if (paramAppended) {
                    b.append('&');
                } else {
                    paramAppended = true;
                    b.append('?');
                }
                b.append(changed.getName());
                b.append('=');
                b.append(newValue);
            }
        }

        void appendActionParameters(StringBuffer b, ParamDescriptor[] changed, String[] newValue) {
            boolean paramAppended = false;
            if (pds != null) {
                if (pds.size() > 0) {
                    for (int i = 0; i < pds.size(); i++) {
                        ParamDescriptor pd = pds.get(i);
                        // Each descriptor found by identity in changed is skipped here and written
                        // later from the arrays.
                        if (changed != null) {
                            boolean c = false;
                            for (int j = 0; j < changed.length; j++) {
                                if (changed[j] == pd) {
                                    c = true;
                                    break;
                                }
                            }
                            if (c) {
                                // not append this param
                                continue;
                            }
                        }
                        if (paramAppended) {
                            b.append('&');
                        } else {
                            paramAppended = true;
                            b.append('?');
                        }
                        b.append(pd.getName());
                        b.append('=');
                        b.append(pd.getValueString());
                    }
                }
            }
            if (changed != null) {
                // Changed descriptors are written in array order, each with the newValue entry at
                // the same index.
                for (int i = 0; i < changed.length; i++) {
                    if (paramAppended) {
                        b.append('&');
                    } else {
                        paramAppended = true;
                        b.append('?');
                    }
                    b.append(changed[i].getName());
                    b.append('=');
                    b.append(newValue[i]);
                }
            }
        }

        public String getLink(ParamDescriptor changed, String newValue) {
            // Link is "/" plus prefix plus the query; example: prefix exit with no descriptors
            // gives "/exit".
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return b.toString();
        }

        public String getLink(ParamDescriptor[] changed, String[] newValue) {
            StringBuffer b = new StringBuffer();
            appendActionLink(b);
            appendActionParameters(b, changed, newValue);
            return b.toString();
        }

        public boolean setParam(String name, String value) {
            // The first descriptor with that name parses the value and true is returned even if
            // parsing fell back to the default; false when nothing matches, the name is null or
            // there are no descriptors.
            if (pds != null && name != null) {
                for (int i = 0; i < pds.size(); i++) {
                    ParamDescriptor pd = pds.get(i);
                    if (name.equals(pd.getName())) {
                        pd.parse(value);
                        return true;
                    }
                }
            } else {
                return false;
            }
            return false;
        }

        /**
         * Attention! Implementations should not write out HTTP headers if HEAD
         * was not requested!!!
         */
        public abstract void execute(ServerConnection conn);

        public void executeHead(ServerConnection conn) {
            // The default only calls respondHTML with true and null and writes nothing further.
            conn.respondHTML(true, null);
        }
    }
}
