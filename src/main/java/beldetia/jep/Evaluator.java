/*
 * Compiles Chemical Terms text into a ready ChemJEP parser. The constructor reads an XML
 * configuration once into maps of function specs, macros and constants, plus the code-assist data.
 * Each compile call then builds a new parser, registers the standard and configured constants and
 * a new instance of every configured function and alias, and only then rewrites the expression.
 * That order matters because the rewriter asks the parser which names are functions or variables.
 * Rewriting tokenizes the text, turns the extra syntax into the parser's own and expands macros by
 * text substitution, recursing up to a fixed depth.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.nfunk.jep.function.PostfixMathCommandI;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Compiles Chemical Terms expressions. The functions, plugins, macros and
 * constants come from a configuration: the default one shipped as the
 * resource <code>evaluator.xml</code> beside this class, or a file.
 * <p>
 * Configuration elements (root <code>Evaluator</code>):
 * <ul>
 * <li><code>&lt;Function ID="name" Class="..." [Args="a, b"] [Aliases="n1, n2"]&gt;</code>
 *     a function class, made anew for each compiled expression with the
 *     constructor that takes the given arguments (numbers, booleans or text);
 *     <code>&lt;Property name="" value=""/&gt;</code> children are passed to
 *     <code>ChemFunction.setParameters</code>;</li>
 * <li><code>&lt;Plugin ID="name" Class="plugin class" [JAR="path"]&gt;</code> a
 *     calculator plugin run by the <code>Plugin</code> function, with its
 *     <code>Property</code> children as plugin parameters;</li>
 * <li><code>&lt;Condition ID="name" Class="MolCondition class"/&gt;</code> a
 *     molecule condition;</li>
 * <li><code>&lt;Macro ID="name" Params="p1=default1, p2" Expression="..."/&gt;</code>
 *     a function written as an expression: a call is replaced by the
 *     expression with its parameters replaced by the arguments (or their
 *     defaults);</li>
 * <li><code>&lt;Constant ID="name" Value="..."/&gt;</code> a constant.</li>
 * </ul>
 * Each of the first four may have the children (or attributes)
 * <code>Description, Parameters, ReturnType, Category</code> (repeatable),
 * <code>Example, MoleculeExample, ReactionExample</code> and
 * <code>Param name type [mandatory] [multiple]</code> for code assist.
 * A function whose class cannot be loaded is left out.
 * <p>
 * Besides the parser's own syntax (<code>&amp;&amp; || ! == "text" f(x)</code>)
 * expressions may use <code>and</code>, <code>or</code>, <code>not</code>,
 * single-quoted text, a function name without parentheses
 * (<code>mol</code> = <code>mol()</code>), the member form
 * <code>x.f</code> = <code>f(x)</code> and <code>x.f(a)</code> =
 * <code>f(x, a)</code>, and atom selection
 * <code>select([?] : condition)</code>, where <code>[?]</code> stands for the
 * atom being tested (the same as <code>filter("condition")</code> with
 * <code>atom()</code> for <code>[?]</code>).
 */
public class Evaluator {

    /** The default configuration resource, beside this class. */
    public static final String DEFAULT_CONFIG = "evaluator.xml";

    /**
     * Limit on preprocess depth: each macro expansion preprocesses its result at depth + 1, so a
     * macro that calls itself, directly or through another macro, fails with a ParseException once
     * depth reaches 33 instead of recursing without end.
     */
    private static final int MAX_MACRO_DEPTH = 32;

    /**
     * Keyed by configuration ID in file order, so compile registers functions in that order; a
     * later element with the same ID replaces the spec but keeps the first one's position.
     */
    private final Map<String, FunctionSpec> functions = new LinkedHashMap<String, FunctionSpec>();
    /**
     * The rewriter looks up macros before functions, so a macro hides a configured function of the
     * same name in both bare and call form.
     */
    private final Map<String, Macro> macros = new LinkedHashMap<String, Macro>();
    /**
     * A value is a Double when the Value attribute parses as a number, otherwise the text itself;
     * every compiled parser gets all of them.
     */
    private final Map<String, Object> constants = new LinkedHashMap<String, Object>();
    /**
     * Holds functions, plugins, conditions and macros by ID; conditions are recorded with the
     * FUNCTION kind. getFunctionData hands out this table itself, not a copy.
     */
    private final Hashtable<String, CTFunctionData> functionData = new Hashtable<String, CTFunctionData>();
    /**
     * Constant values as text, for getSymbolTable only; a configured constant named pi or e
     * replaces the seeded text.
     */
    private final Hashtable<String, String> symbolTable = new Hashtable<String, String>();
    /**
     * When null, FunctionSpec.create skips the setStandardizer step.
     */
    private Standardizer standardizer = null;

    /**
     * Creates an evaluator with the default configuration.
     * @throws ParseException if the configuration cannot be read
     */
    public Evaluator() throws ParseException {
        this(null, null);
    }

    /**
     * @param config the configuration file, null for the default one
     * @throws ParseException if the configuration cannot be read
     */
    public Evaluator(File config) throws ParseException {
        this(config, null);
    }

    /**
     * @param config the configuration file, null for the default one
     * @param standardizer the standardizer handed to the match functions
     * @throws ParseException if the configuration cannot be read
     */
    public Evaluator(File config, Standardizer standardizer) throws ParseException {
        this.standardizer = standardizer;
        // Seeded before the configuration is read, so a configured constant with the same ID
        // overwrites these entries.
        symbolTable.put("pi", Double.toString(Math.PI));
        symbolTable.put("e", Double.toString(Math.E));
        InputStream in = null;
        try {
            // A file is read as given; the default resource is found with
            // Class.getResourceAsStream, which resolves the plain name relative to this class's
            // package.
            if (config != null) {
                in = new FileInputStream(config);
            } else {
                in = Evaluator.class.getResourceAsStream(DEFAULT_CONFIG);
                // getResourceAsStream gives null rather than throwing for a missing resource, so
                // the absence is reported here explicitly.
                if (in == null) {
                    throw new ParseException("Configuration not found: " + DEFAULT_CONFIG);
                }
            }
            // A file that cannot be opened throws FileNotFoundException, an IOException, which the
            // catch below turns into a ParseException like any read failure.
            readConfig(in);
        } catch (IOException e) {
            throw new ParseException("Cannot read configuration: " + e.getMessage(), e);
        } finally {
            // Runs on success and failure alike; a failing close is ignored so it cannot hide the
            // exception that is already on its way out.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Compiles an expression for evaluation in the given context.
     * @param expr the expression
     * @param contextClass a <code>ChemContext</code> subclass, or null
     * @return the compiled expression
     * @throws ParseException on a syntax error or an unknown function
     */
    public ChemJEP compile(String expr, Class contextClass) throws ParseException {
        if (expr == null) {
            throw new ParseException("No expression.");
        }
        // A new parser for every call, because the function instances created below are bound to
        // this parser through setJEP and cannot serve two compiled expressions.
        ChemJEP jep = new ChemJEP(contextClass);
        jep.addStandardFunctions();
        jep.addStandardConstants();
        // Configured constants are added after the standard ones, on every compile.
        for (Map.Entry<String, Object> c : constants.entrySet()) {
            jep.addConstant(c.getKey(), c.getValue());
        }
        for (FunctionSpec spec : functions.values()) {
            // Each alias gets its own instance from a separate create call instead of sharing f,
            // keeping the one-parser-per-instance rule.
            PostfixMathCommandI f = spec.create(this, jep);
            jep.addFunction(spec.name, f);
            for (String alias : spec.aliases) {
                jep.addFunction(alias, spec.create(this, jep));
            }
        }
        // Must follow the registration above: the rewriter decides between f and f() and rejects
        // undefined calls by querying this parser's functions and variables.
        String text = preprocess(expr, jep, 0);
        jep.compile(text);
        // Parse errors are read back through hasError and getErrorInfo after compiling.
        if (jep.hasError()) {
            String msg = jep.getErrorInfo().trim();
            // The parser's column numbers refer to the rewritten text, so it is appended whenever
            // it differs; for example "a and b" is rewritten to "a && b".
            if (!text.trim().equals(expr.trim())) {
                // the parser's columns refer to the rewritten text
                msg += "\n(in the expression as rewritten: " + text.trim() + ")";
            }
            throw new ParseException(msg);
        }
        return jep;
    }

    /**
     * @return the functions, plugins and macros of the configuration by name
     */
    public Hashtable<String, CTFunctionData> getFunctionData() {
        // The live table; changes a caller makes are seen by this evaluator.
        return functionData;
    }

    /**
     * @return the constants by name, with their values as text
     */
    public Hashtable<String, String> getSymbolTable() {
        return symbolTable;
    }

    // ------------------------------------------------------------ configuration

    private void readConfig(InputStream in) throws ParseException, IOException {
        // Only direct children of the root are configuration elements; any other tag is an error
        // that aborts the whole read.
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references stay as reference nodes in the DOM instead of being replaced by
            // their text.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            root = db.parse(in).getDocumentElement();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new ParseException("Cannot read configuration: " + e.getMessage(), e);
        } catch (org.xml.sax.SAXException e) {
            throw new ParseException("Invalid configuration: " + e.getMessage(), e);
        }
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, whitespace and comment nodes between elements are skipped.
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) nodes.item(i);
            String tag = e.getTagName();
            // DOM getAttribute gives an empty string for a missing attribute, so missing and blank
            // IDs both fail here.
            String id = e.getAttribute("ID").trim();
            if (id.length() == 0) {
                throw new ParseException("Configuration element <" + tag + "> without ID.");
            }
            if ("Constant".equals(tag)) {
                String value = e.getAttribute("Value").trim();
                constants.put(id, toConstant(value));
                symbolTable.put(id, value);
            } else if ("Macro".equals(tag)) {
                // The expression may be an Expression attribute or an Expression child element; an
                // empty attribute falls through to the child.
                String body = text(e, "Expression");
                if (body == null) {
                    throw new ParseException("Macro without expression: " + id);
                }
                // A missing Params attribute reads as an empty string, giving a macro without
                // parameters.
                macros.put(id, new Macro(id, e.getAttribute("Params"), body));
                functionData.put(id, readData(e, id, CTFunctionData.MACRO));
            } else if ("Function".equals(tag) || "Plugin".equals(tag) || "Condition".equals(tag)) {
                // The spec resolves its classes in its constructor; configuration mistakes such as
                // a missing Class or an unmatched Args list throw and abort the read, while an
                // absent class only makes the spec unavailable.
                FunctionSpec spec = new FunctionSpec(tag, id, e);
                if (!spec.isAvailable()) {
                    // Skipped entries are also kept out of functionData, so code assist lists only
                    // functions whose classes load.
                    continue; // its classes are not there
                }
                functions.put(id, spec);
                functionData.put(id, readData(e, id, "Plugin".equals(tag)
                        ? CTFunctionData.PLUGIN_FUNCTION : CTFunctionData.FUNCTION));
            } else {
                throw new ParseException("Unknown configuration element: <" + tag + ">");
            }
        }
    }

    /**
     * "2.5" gives the Double 2.5 and "1e3" gives 1000.0; text that Double.valueOf rejects, such as
     * "abc", stays a String.
     */
    private static Object toConstant(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Builds the code-assist record from direct children and attributes of the element; the
     * Category attribute comes first, then Category children in document order.
     */
    private static CTFunctionData readData(Element e, String id, int type) {
        CTFunctionData d = new CTFunctionData(id, type);
        d.setDescription(text(e, "Description"));
        d.setParameters(text(e, "Parameters"));
        d.setReturnType(text(e, "ReturnType"));
        d.setGeneralExample(text(e, "Example"));
        d.setMoleculeContextExample(text(e, "MoleculeExample"));
        d.setReactionContextExample(text(e, "ReactionExample"));
        List<String> cats = new ArrayList<String>();
        String cat = e.getAttribute("Category").trim();
        if (cat.length() > 0) {
            cats.add(cat);
        }
        List<UserParam> params = new ArrayList<UserParam>();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element c = (Element) children.item(i);
            if ("Category".equals(c.getTagName())) {
                cats.add(c.getTextContent().trim());
            } else if ("Param".equals(c.getTagName())) {
                // mandatory and multiple are true only for the text "true" in any case; an absent
                // attribute reads as "" and gives false.
                params.add(new UserParam(c.getAttribute("name"), c.getAttribute("type"),
                        "true".equalsIgnoreCase(c.getAttribute("mandatory")),
                        "true".equalsIgnoreCase(c.getAttribute("multiple"))));
            }
        }
        d.setCategories(cats.toArray(new String[cats.size()]));
        d.setUserParams(params.toArray(new UserParam[params.size()]));
        return d;
    }

    /** The text of an attribute, or else of the first child element, of that name. */
    private static String text(Element e, String name) {
        // An attribute wins over a child element of the same name, and an empty attribute counts
        // as absent; attribute text is returned untrimmed, child text trimmed.
        String a = e.getAttribute(name);
        if (a.length() > 0) {
            return a;
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) n).getTagName())) {
                return n.getTextContent().trim();
            }
        }
        // Neither present gives null, which the CTFunctionData setters store as is.
        return null;
    }

    private static List<String> split(String list) {
        // "a, ,b" gives [a, b]: items are trimmed, blanks dropped, and null gives an empty list.
        List<String> l = new ArrayList<String>();
        if (list != null) {
            for (String s : list.split(",")) {
                if (s.trim().length() > 0) {
                    l.add(s.trim());
                }
            }
        }
        return l;
    }

    /**
     * How to make one configured function: its class, constructor arguments
     * and parameters.
     */
    private static class FunctionSpec {
        /**
         * The configuration tag (Function, Plugin or Condition); resolve and create branch on it.
         */
        final String kind;
        final String name;
        final String className;
        final String jar;
        final List<String> args;
        final List<String> aliases;
        /**
         * Filled from Property elements; for plugins they go into the constructor arguments, for
         * other ChemFunctions into setParameters.
         */
        final Properties props = new Properties();
        Class<?> cls = null;
        /**
         * Left null by resolve when a needed class cannot be loaded, which marks the spec
         * unavailable.
         */
        Constructor<?> ctor = null;
        /**
         * Built once at configuration time and reused for every instance create makes.
         */
        Object[] ctorArgs = null;

        FunctionSpec(String kind, String name, Element e) throws ParseException {
            this.kind = kind;
            this.name = name;
            className = e.getAttribute("Class").trim();
            if (className.length() == 0) {
                throw new ParseException("<" + kind + "> without Class: " + name);
            }
            jar = e.getAttribute("JAR").trim();
            args = split(e.getAttribute("Args"));
            aliases = split(e.getAttribute("Aliases"));
            // getElementsByTagName finds Property elements at any depth below the element, not
            // only direct children; a missing value attribute gives "".
            NodeList children = e.getElementsByTagName("Property");
            for (int i = 0; i < children.getLength(); i++) {
                Element p = (Element) children.item(i);
                props.setProperty(p.getAttribute("name"), p.getAttribute("value"));
            }
            // Classes are loaded while the configuration is read, not at compile time.
            resolve();
        }

        boolean isAvailable() {
            return ctor != null;
        }

        /** Finds the classes and the constructor; leaves ctor null if a class is missing. */
        private void resolve() throws ParseException {
            try {
                // Without a JAR the plugin class must load now, otherwise ClassNotFoundException
                // leaves the function out; with a JAR the class is not checked here and the path
                // goes to the Plugin function.
                if ("Plugin".equals(kind)) {
                    if (jar.length() == 0) {
                        Class.forName(className); // the plugin itself
                    }
                    cls = Class.forName("beldetia.jep.function.Plugin");
                    ctor = cls.getConstructor(String.class, String.class, String.class, Properties.class);
                    ctorArgs = new Object[] {name, className, jar.length() == 0 ? null : jar, props};
                } else if ("Condition".equals(kind)) {
                    // The condition is instantiated once, with its no-argument constructor, and
                    // that one object sits in ctorArgs, so every MolConditionFunction created
                    // later shares it.
                    Object cond = Class.forName(className).getDeclaredConstructor().newInstance();
                    if (!(cond instanceof MolCondition)) {
                        throw new ParseException("Not a MolCondition: " + className);
                    }
                    cls = Class.forName("beldetia.jep.function.MolConditionFunction");
                    ctor = cls.getConstructor(String.class, MolCondition.class);
                    ctorArgs = new Object[] {name, cond};
                } else {
                    // Either of the two function interfaces is accepted; create wraps classes of
                    // the second one.
                    cls = Class.forName(className);
                    if (!PostfixMathCommandI.class.isAssignableFrom(cls)
                            && !org.nfunk.jep.function.PostfixMathCommandI.class.isAssignableFrom(cls)) {
                        throw new ParseException("Not a function class: " + className);
                    }
                    // Takes the first public constructor whose arity equals the Args count and
                    // whose types the texts convert to; Args="2, true" matches (int, boolean).
                    // Class.getConstructors returns constructors in no particular order.
                    for (Constructor<?> c : cls.getConstructors()) {
                        Class<?>[] types = c.getParameterTypes();
                        if (types.length != args.size()) {
                            continue;
                        }
                        Object[] values = convert(types, args);
                        if (values != null) {
                            ctor = c;
                            ctorArgs = values;
                            break;
                        }
                    }
                    if (ctor == null) {
                        throw new ParseException("No constructor of " + className + " takes: " + args);
                    }
                }
            } catch (ClassNotFoundException | LinkageError e) {
                ctor = null;
            } catch (ReflectiveOperationException e) {
                throw new ParseException("Cannot create " + className, e);
            }
        }

        private static Object[] convert(Class<?>[] types, List<String> args) {
            // Returns null on any mismatch so resolve tries the next constructor: "1.5" fits a
            // double parameter but not an int one.
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    String a = args.get(i);
                    Class<?> t = types[i];
                    if (t == double.class || t == Double.class) {
                        values[i] = Double.valueOf(a);
                    } else if (t == int.class || t == Integer.class) {
                        values[i] = Integer.valueOf(a);
                    } else if (t == boolean.class || t == Boolean.class) {
                        // Checked before Boolean.valueOf, which would read any other text as false
                        // and match wrongly.
                        if (!a.equalsIgnoreCase("true") && !a.equalsIgnoreCase("false")) {
                            return null;
                        }
                        values[i] = Boolean.valueOf(a);
                    } else if (t == String.class) {
                        values[i] = a;
                    } else if (a.equals("null") && !t.isPrimitive()) {
                        values[i] = null;
                    } else {
                        return null;
                    }
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return values;
        }

        /** A new instance, bound to the parser it will run in. */
        PostfixMathCommandI create(Evaluator evaluator, ChemJEP jep) throws ParseException {
            Object f;
            try {
                // A new instance for each compiled parser, always from the same ctorArgs.
                f = ctor.newInstance(ctorArgs);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // The constructor's own exception is unwrapped so the message names the real
                // cause.
                throw new ParseException("Cannot create function " + name + ": " + e.getCause(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new ParseException("Cannot create function " + name, e);
            }
            if (f instanceof ChemFunction) {
                ChemFunction cf = (ChemFunction) f;
                cf.setJEP(jep);
                // Plugins already received the properties through their constructor, so
                // setParameters is only for other ChemFunctions, and only when Property elements
                // exist.
                if (!"Plugin".equals(kind) && !props.isEmpty()) {
                    cf.setParameters(props);
                }
            }
            if (f instanceof EvaluatorFunction) {
                ((EvaluatorFunction) f).setEvaluator(evaluator);
            }
            // Any function with a public setStandardizer(Standardizer) method gets the
            // standardizer by reflection; functions without one are left as they are.
            if (evaluator.standardizer != null) {
                invoke(f, "setStandardizer", Standardizer.class, evaluator.standardizer);
            }
            if (f instanceof PostfixMathCommandI) {
                return (PostfixMathCommandI) f;
            }
            // Classes of the second parser library's interface are adapted through Wrapper so they
            // register like the project's own.
            return new Wrapper((org.nfunk.jep.function.PostfixMathCommandI) f);
        }

        private static void invoke(Object f, String method, Class<?> type, Object value) throws ParseException {
            try {
                // getMethod finds only public methods, with exactly the Standardizer parameter
                // type.
                Method m = f.getClass().getMethod(method, type);
                m.invoke(f, value);
            } catch (NoSuchMethodException e) {
                // the function takes no such setting
            } catch (ReflectiveOperationException e) {
                throw new ParseException("Cannot set " + method, e);
            }
        }
    }

    /** Runs a function of the parser library under the project's function interface. */
    private static class Wrapper extends beldetia.nfunk.jep.function.PostfixMathCommand {
        private final org.nfunk.jep.function.PostfixMathCommandI f;

        Wrapper(org.nfunk.jep.function.PostfixMathCommandI f) {
            this.f = f;
            // The parameter count is copied once at construction; the checks below ask the wrapped
            // function directly.
            numberOfParameters = f.getNumberOfParameters();
        }

        public void setCurNumberOfParameters(int n) {
            super.setCurNumberOfParameters(n);
            // Keeps the wrapper's and the wrapped function's current argument count in step.
            f.setCurNumberOfParameters(n);
        }

        public boolean checkNumberOfParameters(int n) {
            return f.checkNumberOfParameters(n);
        }

        public void run(java.util.Stack s) throws ParseException {
            try {
                f.run(s);
            } catch (org.nfunk.jep.ParseException e) {
                // Turns the library's exception into the project's ParseException so callers
                // handle one type.
                throw new ParseException(e.getMessage(), e);
            }
        }
    }

    /** A function written as an expression. */
    private static class Macro {
        final String name;
        final List<String> params = new ArrayList<String>();
        final List<String> defaults = new ArrayList<String>();
        final String body;

        Macro(String name, String paramList, String body) {
            this.name = name;
            this.body = body;
            // "p1=default1, p2" gives params [p1, p2] and defaults ["default1", null]; both lists
            // share indexes.
            for (String p : split(paramList)) {
                int eq = p.indexOf('=');
                params.add(eq < 0 ? p : p.substring(0, eq).trim());
                defaults.add(eq < 0 ? null : p.substring(eq + 1).trim());
            }
        }
    }

    // ------------------------------------------------------------ syntax

    private static final int IDENT = 0;
    /**
     * Token kinds: identifiers, numbers, quoted text with the quotes removed, operators, and ANY
     * for the "[?]" placeholder.
     */
    private static final int NUMBER = 1;
    private static final int STRING = 2;
    private static final int OP = 3;
    private static final int ANY = 4; // [?]

    private static class Token {
        final int type;
        final String text;
        /**
         * start and end are character offsets into the tokenized text, end exclusive; they cut raw
         * argument text and give 1-based columns in messages.
         */
        final int start;
        final int end;

        Token(int type, String text, int start, int end) {
            this.type = type;
            this.text = text;
            this.start = start;
            this.end = end;
        }

        boolean is(String s) {
            // Only operator tokens match, so quoted text such as "(" never counts as a
            // parenthesis.
            return type == OP && text.equals(s);
        }
    }

    /**
     * Scanned in order and the first match wins, so longer operators come before their prefixes:
     * "<=" before "<", "[?]" before "[".
     */
    private static final String[] OPERATORS = {
        "&&", "||", "==", "!=", "<=", ">=", "[?]",
        "+", "-", "*", "/", "%", "^", "<", ">", "=", "!", "(", ")", ",", ":", ".", "[", "]", ";"
    };

    private static List<Token> tokenize(String s) throws ParseException {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                // An identifier starts with a letter or underscore and continues with letters,
                // digits or underscores.
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
                    j++;
                }
                tokens.add(new Token(IDENT, s.substring(i, j), i, j));
                i = j;
            } else if (Character.isDigit(c)
                    || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                // A number is a run of digits and dots, so "1.2.3" is one NUMBER token; a dot
                // followed by a letter is the member operator instead.
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                // The exponent is taken only when a digit follows: "2e5" is one token, while
                // "2e+x" gives the number 2, then e, + and x.
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
                        k++;
                    }
                    if (k < n && Character.isDigit(s.charAt(k))) {
                        j = k;
                        while (j < n && Character.isDigit(s.charAt(j))) {
                            j++;
                        }
                    }
                }
                tokens.add(new Token(NUMBER, s.substring(i, j), i, j));
                i = j;
            } else if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (j < n && s.charAt(j) != c) {
                    // A backslash makes the next character literal and is itself dropped, so \'
                    // keeps a quote inside single-quoted text.
                    if (s.charAt(j) == '\\' && j + 1 < n) {
                        j++;
                    }
                    sb.append(s.charAt(j));
                    j++;
                }
                // Running off the end means no matching closing quote; the closing quote must be
                // the same character as the opening one.
                if (j >= n) {
                    throw new ParseException("Unterminated string at column " + (i + 1) + ": " + s.substring(i));
                }
                tokens.add(new Token(STRING, sb.toString(), i, j + 1));
                i = j + 1;
            } else {
                String op = null;
                for (String o : OPERATORS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    // Any other character, such as '#', is rejected with its 1-based column.
                    throw new ParseException("Unexpected character '" + c + "' at column " + (i + 1) + ".");
                }
                tokens.add(new Token("[?]".equals(op) ? ANY : OP, op, i, i + op.length()));
                i += op.length();
            }
        }
        return tokens;
    }

    private static String quote(String s) {
        // Backslashes are doubled before quotes are escaped, otherwise the backslashes added for
        // quotes would be doubled too; 'it"s' becomes "it\"s".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Rewrites the documented syntax to the parser's own and expands macros.
     */
    private String preprocess(String expr, ChemJEP jep, int depth) throws ParseException {
        if (depth > MAX_MACRO_DEPTH) {
            throw new ParseException("Macros nested too deep: " + expr);
        }
        // The Rewriter's depth is passed to expand, which preprocesses macro bodies one level
        // deeper.
        Rewriter r = new Rewriter(expr, tokenize(expr), jep, depth);
        String out = r.sequence();
        // sequence stops at an unmatched closer, so at top level "a)" leaves ")" unread and fails
        // here at column 2.
        if (r.pos < r.tokens.size()) {
            Token t = r.tokens.get(r.pos);
            throw new ParseException("Unexpected \"" + t.text + "\" at column " + (t.start + 1) + ".");
        }
        return out;
    }

    private class Rewriter {
        final String src;
        final List<Token> tokens;
        final ChemJEP jep;
        final int depth;
        /**
         * Index of the next unread token, shared by all rewriting methods as they consume tokens.
         */
        int pos = 0;

        Rewriter(String src, List<Token> tokens, ChemJEP jep, int depth) {
            this.src = src;
            this.tokens = tokens;
            this.jep = jep;
            this.depth = depth;
        }

        Token peek(int k) {
            return pos + k < tokens.size() ? tokens.get(pos + k) : null;
        }

        /** Rewrites tokens up to (not including) an unmatched ")", "]", "," or ":". */
        String sequence() throws ParseException {
            // Operator grammar is not checked here; operators are copied with spaces around them
            // and precedence is left to the parser.
            StringBuilder sb = new StringBuilder();
            while (pos < tokens.size()) {
                Token t = peek(0);
                if (t.is(")") || t.is("]") || t.is(",") || t.is(":")) {
                    break;
                }
                if (t.type == IDENT && isKeyword(t.text)) {
                    // The keywords match in any case; "not a" becomes " !a".
                    String k = t.text.toLowerCase();
                    sb.append("and".equals(k) ? " && " : "or".equals(k) ? " || " : " !");
                    pos++;
                } else if (t.type == OP && !t.is("(") && !t.is("[") && !t.is(".")) {
                    sb.append(' ').append(t.text).append(' ');
                    pos++;
                } else {
                    sb.append(primary());
                }
            }
            return sb.toString();
        }

        boolean isKeyword(String s) {
            return s.equalsIgnoreCase("and") || s.equalsIgnoreCase("or") || s.equalsIgnoreCase("not");
        }

        /** A primary with its member calls: x, f(...), (...), literal, x.f, x.f(...). */
        String primary() throws ParseException {
            Token t = peek(0);
            String text;
            if (t.type == NUMBER) {
                text = t.text;
                pos++;
            } else if (t.type == STRING) {
                // Text in either quote style reaches the parser double-quoted.
                text = quote(t.text);
                pos++;
            } else if (t.type == ANY) {
                // "[?]" is legal only as select's placeholder or inside its condition, which
                // select reads as raw tokens without calling primary.
                throw new ParseException("\"[?]\" outside select(...) at column " + (t.start + 1) + ".");
            } else if (t.is("(")) {
                pos++;
                text = "(" + sequence() + ")";
                expect(")", t);
            } else if (t.is("[")) {
                pos++;
                List<String> items = arguments("]", t);
                text = "[" + String.join(", ", items) + "]";
            } else if (t.type == IDENT) {
                pos++;
                Token next = peek(0);
                // A name directly followed by "(" is a call; otherwise it is a bare name.
                if (next != null && next.is("(")) {
                    pos++;
                    text = call(t, null, next);
                } else {
                    text = name(t, null);
                }
            } else {
                throw new ParseException("Unexpected \"" + t.text + "\" at column " + (t.start + 1) + ".");
            }
            // member form: x.f or x.f(args)
            while (peek(0) != null && peek(0).is(".")) {
                Token dot = peek(0);
                Token f = peek(1);
                if (f == null || f.type != IDENT) {
                    throw new ParseException("Function name expected after \".\" at column " + (dot.start + 1) + ".");
                }
                pos += 2;
                Token open = peek(0);
                if (open != null && open.is("(")) {
                    pos++;
                    text = call(f, text, open);
                } else {
                    text = name(f, text);
                }
            }
            return text;
        }

        void expect(String op, Token from) throws ParseException {
            Token t = peek(0);
            // The message points at the opening token, whose column is known, rather than where
            // the closer was expected.
            if (t == null || !t.is(op)) {
                throw new ParseException("Missing \"" + op + "\" for \"" + from.text + "\" at column "
                        + (from.start + 1) + ".");
            }
            pos++;
        }

        /** Comma-separated rewritten arguments up to the closing token. */
        List<String> arguments(String close, Token open) throws ParseException {
            List<String> args = new ArrayList<String>();
            // "()" or "[]" gives no arguments; otherwise each argument is rewritten by sequence,
            // so nested syntax is converted too.
            if (peek(0) != null && peek(0).is(close)) {
                pos++;
                return args;
            }
            while (true) {
                args.add(sequence().trim());
                Token t = peek(0);
                if (t != null && t.is(",")) {
                    pos++;
                    continue;
                }
                expect(close, open);
                return args;
            }
        }

        /** A bare name: a function without parentheses or a variable. */
        String name(Token t, String receiver) throws ParseException {
            String n = t.text;
            // A macro name without parentheses is expanded as well, the receiver becoming its
            // first argument: "x.m" equals "m(x)".
            if (macros.containsKey(n)) {
                List<String> raw = new ArrayList<String>();
                if (receiver != null) {
                    raw.add(receiver);
                }
                return expand(macros.get(n), raw);
            }
            if (receiver != null) {
                return n + "(" + receiver + ")";
            }
            // A registered function that is not also a variable gets empty parentheses; other
            // names are left for the parser as variables or constants.
            if (jep.getFunction(n) != null && jep.getVar(n) == null) {
                return n + "()";
            }
            return n;
        }

        /** A call; the opening parenthesis is already read. */
        String call(Token f, String receiver, Token open) throws ParseException {
            // A configured macro named select takes over from the built-in atom selection.
            if ("select".equals(f.text) && macros.get("select") == null) {
                return select(receiver, open);
            }
            Macro m = macros.get(f.text);
            if (m != null) {
                // Macros get the arguments' source text, not rewritten text, because expand
                // substitutes text and preprocesses the result as a whole.
                List<String> raw = rawArguments(open);
                if (receiver != null) {
                    raw.add(0, receiver);
                }
                return expand(m, raw);
            }
            // Unknown call names fail here, unlike bare names, which are passed on unchanged.
            if (jep.getFunction(f.text) == null) {
                throw new ParseException("Undefined function: " + f.text);
            }
            List<String> args = arguments(")", open);
            if (receiver != null) {
                args.add(0, receiver);
            }
            return f.text + "(" + String.join(", ", args) + ")";
        }

        /** The source text of each argument, for macro expansion. */
        List<String> rawArguments(Token open) throws ParseException {
            List<String> raw = new ArrayList<String>();
            // An empty list "()" gives no arguments.
            if (peek(0) != null && peek(0).is(")")) {
                pos++;
                return raw;
            }
            while (true) {
                int from = pos;
                // sequence is run only to find where the argument ends, its output is discarded;
                // an empty argument, as in "m(a,,b)", fails below.
                sequence();
                if (pos == from) {
                    throw new ParseException("Missing argument at column " + (open.start + 1) + ".");
                }
                // The argument spans from its first token's start to its last token's end, keeping
                // the original spacing and quote style.
                raw.add(src.substring(tokens.get(from).start, tokens.get(pos - 1).end));
                Token t = peek(0);
                if (t != null && t.is(",")) {
                    pos++;
                    continue;
                }
                expect(")", open);
                return raw;
            }
        }

        String expand(Macro m, List<String> raw) throws ParseException {
            // Fewer arguments than parameters fall back to defaults; more is an error.
            if (raw.size() > m.params.size()) {
                throw new ParseException("Too many arguments for " + m.name + ": " + raw.size());
            }
            List<Token> body = tokenize(m.body);
            StringBuilder sb = new StringBuilder();
            int last = 0;
            for (int i = 0; i < body.size(); i++) {
                Token t = body.get(i);
                int p = t.type == IDENT ? m.params.indexOf(t.text) : -1;
                // A parameter name right after "." is a member function name, not a parameter, and
                // is kept as is; names inside quoted text are never IDENT tokens and are never
                // replaced.
                boolean member = i > 0 && body.get(i - 1).is(".");
                if (p < 0 || member) {
                    continue;
                }
                // With body "x*x" and argument "a+1", each x becomes "(a+1)", giving
                // "(a+1)*(a+1)": the parentheses keep the argument's own precedence.
                String value = p < raw.size() ? raw.get(p) : m.defaults.get(p);
                if (value == null) {
                    throw new ParseException("Missing argument " + m.params.get(p) + " for " + m.name + ".");
                }
                // Copies the body text between the previous substitution and this token; the
                // offsets are valid because the tokens came from m.body itself.
                sb.append(m.body, last, t.start).append('(').append(value).append(')');
                last = t.end;
            }
            sb.append(m.body.substring(last));
            // The result is wrapped in parentheses and preprocessed one level deeper, so nested
            // macros and the extra syntax in arguments are rewritten too.
            return "(" + preprocess(sb.toString(), jep, depth + 1) + ")";
        }

        /**
         * <code>select([args,] [?] : condition)</code> gives
         * <code>filter([args,] "condition")</code> with <code>atom()</code>
         * for <code>[?]</code>.
         */
        String select(String receiver, Token open) throws ParseException {
            // "x.select([?] : a([?]) > 0)" becomes filter(x, "a(atom()) > 0"); any arguments
            // before the placeholder are rewritten normally and each must be followed by a comma.
            List<String> args = new ArrayList<String>();
            if (receiver != null) {
                args.add(receiver);
            }
            while (true) {
                Token t = peek(0);
                if (t == null) {
                    throw new ParseException("Missing \"[?] :\" in select at column " + (open.start + 1) + ".");
                }
                // Only "[?]" immediately followed by ":" opens the condition.
                if (t.type == ANY && peek(1) != null && peek(1).is(":")) {
                    pos += 2;
                    break;
                }
                args.add(sequence().trim());
                expect(",", open);
            }
            int from = pos;
            Set<Integer> anyAt = new HashSet<Integer>();
            int level = 0;
            // Condition tokens are only scanned, not rewritten; parentheses are counted so a ")"
            // inside the condition does not end it, while brackets are not counted.
            while (pos < tokens.size()) {
                Token t = peek(0);
                if (t.is("(")) {
                    level++;
                } else if (t.is(")")) {
                    if (level == 0) {
                        break;
                    }
                    level--;
                } else if (t.type == ANY) {
                    anyAt.add(pos);
                }
                pos++;
            }
            if (pos == from) {
                throw new ParseException("Missing condition in select at column " + (open.start + 1) + ".");
            }
            StringBuilder cond = new StringBuilder();
            // Rebuilt from the source text with every "[?]" replaced by atom(); the text ends at
            // the last token, so trailing spaces are dropped.
            int last = tokens.get(from).start;
            for (int i = from; i < pos; i++) {
                if (anyAt.contains(i)) {
                    Token t = tokens.get(i);
                    cond.append(src, last, t.start).append("atom()");
                    last = t.end;
                }
            }
            cond.append(src, last, tokens.get(pos - 1).end);
            expect(")", open);
            // the condition is checked now, so a syntax error shows at compile time
            compile(cond.toString(), beldetia.jep.context.AtomContext.class);
            args.add(quote(cond.toString()));
            return "filter(" + String.join(", ", args) + ")";
        }
    }
}
