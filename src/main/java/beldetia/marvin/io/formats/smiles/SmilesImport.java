package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.CdkMolConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imports SMILES, SMARTS and reaction SMILES lines. In SMARTS, bracket atoms that are not SMILES
 * atoms become query atoms holding their expression (see {@link MolAtom#getQuerystr()}). A line
 * holds the SMILES string and, after white space, the molecule name; with the import option
 * {@code f<field>} (repeated, separated by commas) the words after the SMILES string are stored
 * in the named fields instead ({@code fname} sets the name). Lines starting with '#' are
 * comments.
 */
public class SmilesImport extends MolImportModule {

    /**
     * Tells whether the input is extended SMILES (the default format name); the "|...|"
     * extension after the SMILES string is read in either case.
     */
    protected boolean isExtended() {
        return false;
    }

    /** Gets the format of the input. */
    protected String getFormat() {
        String f = record != null ? record.getInputFormat() : null;
        if (f == null && molInputStream != null) {
            f = molInputStream.getFormat();
        }
        if (f == null) {
            return isExtended() ? "cxsmiles" : "smiles";
        }
        int i = f.indexOf(':');
        // Options after ':' (e.g. "smiles:f1") are not part of the format name.
        return i >= 0 ? f.substring(0, i) : f;
    }

    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line;
        String fmt = getFormat();
        if (record != null) {
            line = record.getString();
            // Clearing the record makes one record yield one molecule; the next call reads the
            // stream or returns false.
            record = null;
        } else if (molInputStream != null) {
            do {
                line = molInputStream.readLine();
            } while (line != null && line.startsWith("#"));
        } else {
            line = null;
        }
        if (line == null) {
            return false;
        }
        line = line.trim();
        // The buffer is cleared before the empty check, so an empty line gives an empty molecule
        // and true, not the end of input.
        mol.clearForImport(fmt);
        if (line.length() == 0) {
            return true;
        }
        int ws = firstWhiteSpace(line);
        String smi = ws < 0 ? line : line.substring(0, ws);
        String rest = ws < 0 ? "" : line.substring(ws).trim();
        String cx = null;
        // The extension needs a closing '|'; a lone '|' stays part of the fields or name.
        int bar = rest.startsWith("|") ? rest.indexOf('|', 1) : -1;
        if (bar > 0) {
            cx = rest.substring(0, bar + 1);
            rest = rest.substring(bar + 1).trim();
        }
        Map<Integer, String> queries = new HashMap<Integer, String>();
        Map<String, Integer> bonds = new HashMap<String, Integer>();
        // This also covers "cxsmarts".
        if (fmt.endsWith("smarts")) {
            smi = smartsToSmiles(smi, queries, bonds);
        }
        String text = cx != null ? smi + " " + cx : smi;
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        // Aromatic bonds stay aromatic, which the SINGLE_OR_AROMATIC test in setQueries depends
        // on.
        sp.kekulise(false);
        Molecule target;
        try {
            if (smi.indexOf('>') >= 0) {
                target = readReaction(sp.parseReactionSmiles(text), mol, fmt, queries, bonds);
            } else {
                IAtomContainer ac = sp.parseSmiles(text);
                target = mol;
                if (mol instanceof RgMolecule) {
                    target = new Molecule();
                    target.clearForImport(fmt);
                    ((RgMolecule) mol).setRoot(target);
                }
                CdkMolConverter.fromCdk(ac, target);
                setQueries(target, queries, bonds, 0);
            }
        } catch (InvalidSmilesException e) {
            String msg = e.getMessage();
            throw new MolFormatException("Invalid " + fmt.toUpperCase() + ": " + smi
                    + (msg != null ? " (" + msg + ")" : ""), e);
        }
        setFields(target, rest);
        // The name and properties went to the root, so they are copied to the buffer as well.
        if (target != mol) {
            mol.setName(target.getName());
            mol.setDim(target.getDim());
            for (int i = 0; i < target.getPropertyCount(); i++) {
                String k = target.getPropertyKey(i);
                mol.setProperty(k, target.getProperty(k));
            }
        }
        return true;
    }

    /**
     * Simple bracket atom of SMILES: isotope, element (not the SMARTS D, X, R, r), chirality, H count, charge,
     * map.
     */
    private static final Pattern SMILES_BRACKET_ATOM = Pattern.compile(
            "\\d*((?![DXR](?![a-z]))[A-Z][a-z]?|(?!r)[a-z]{1,2}|\\*)(@{1,2})?(H\\d*)?([+-]\\d*|\\++|-+)?(:\\d+)?");
    /** Atoms outside brackets (the organic subset, '*'; SMARTS 'A' and 'a'). */
    private static final Pattern BARE_ATOM = Pattern.compile("Cl|Br|[BCNOPSFI]|[bcnops]|\\*|[Aa]");
    /** Bond expressions the model has: a bond symbol with ring '@' or chain '!@', a list of two. */
    private static final Pattern QUERY_BOND = Pattern.compile("(?:([-=#:])[&;]?)?(!?@)|([-=:]),(?!\\3)[-=:]");
    /** A bond expression that is not a ring closure; one the model does not have is matched by CDK. */
    private static final Pattern BOND_EXPRESSION = Pattern.compile("[-=#:~@!&;,]++(?![\\d%])");
    /** The kept bond code of a bond expression kept as query string. */
    private static final int QUERY_BOND_STRING = 0xFFFF;

    /**
     * Turns SMARTS into SMILES that the parser reads: a bracket atom that is not a SMILES atom
     * (e.g. [#6;R], [C,N]) and the SMARTS atoms A and a become '*', the expression of each atom is
     * kept by atom index; the any bond '~' becomes a single bond. The unwritten (single or
     * aromatic) and '~' bonds are kept by the atom indexes they join ("i-j", i &lt; j), and so
     * are the QUERY_BOND expressions (written as '-') by their bond type and topology flags;
     * other bond expressions of more than one symbol (e.g. "=,#", "!="), also written as '-', are
     * kept as query strings by -1 - the index of the atom they lead to.
     */
    static String smartsToSmiles(String smarts, Map<Integer, String> queries,
                                 Map<String, Integer> bonds) {
        StringBuilder sb = new StringBuilder();
        int atom = 0;
        int prev = -1; // the atom the next bond starts from
        char bond = 0; // the bond symbol before the next atom, 0 if unwritten
        Deque<Integer> branches = new ArrayDeque<Integer>();
        Map<String, int[]> rings = new HashMap<String, int[]>();
        int i = 0;
        while (i < smarts.length()) {
            char c = smarts.charAt(i);
            if (c == '[') {
                // Depth counting lets recursive SMARTS such as "[$([#6]=O)]" keep their inner
                // brackets. An unclosed bracket runs to the end of the string.
                int depth = 0;
                int j = i;
                for (; j < smarts.length(); j++) {
                    char d = smarts.charAt(j);
                    if (d == '[') {
                        depth++;
                    } else if (d == ']' && --depth == 0) {
                        break;
                    }
                }
                String content = smarts.substring(i + 1, Math.min(j, smarts.length()));
                Matcher sm = SMILES_BRACKET_ATOM.matcher(content);
                // "[a]" and "[A]" would match the SMILES pattern, so they are excluded here and
                // become '*'.
                sb.append(sm.matches() && !sm.group(1).equalsIgnoreCase("a") ? "[" + content + "]" : "*");
                // Every bracket atom is kept, even a SMILES atom; setQueries tells the two kinds
                // apart.
                queries.put(atom, content);
                keepBond(bonds, prev, atom, bond);
                prev = atom++;
                bond = 0;
                i = j + 1;
                continue;
            }
            Matcher m = BARE_ATOM.matcher(smarts).region(i, smarts.length());
            if (m.lookingAt()) {
                String a = m.group();
                sb.append(a.equals("A") || a.equals("a") ? "*" : a);
                queries.put(atom, a);
                keepBond(bonds, prev, atom, bond);
                prev = atom++;
                bond = 0;
                i = m.end();
                continue;
            }
            Matcher be = BOND_EXPRESSION.matcher(smarts).region(i, smarts.length());
            // Single symbols and QUERY_BOND matches fall through to the branches below. The key -1
            // - atom names the next atom, since atom already counts it, and it never clashes with
            // the atom keys, which are 0 or above.
            if (be.lookingAt() && be.group().length() > 1 && !QUERY_BOND.matcher(be.group()).matches()) {
                queries.put(-1 - atom, be.group());
                bond = (char) QUERY_BOND_STRING;
                sb.append('-');
                i = be.end();
                continue;
            }
            Matcher qb = QUERY_BOND.matcher(smarts).region(i, smarts.length());
            if (qb.lookingAt()) {
                // For example "=@" gives 2 + 0x400 = 0x402, "-!@" gives 1 + 0x800 and "!@" alone
                // gives 0x800. For a list, "=,:" has no '-', so it becomes DOUBLE_OR_AROMATIC.
                int topo = qb.group(2) == null ? 0 : qb.group(2).equals("@") ? 0x400 : 0x800;
                bond = (char) (qb.group(3) == null ? (qb.group(1) == null ? 0 : "-=#:".indexOf(qb.group(1)) + 1) + topo
                        : qb.group().indexOf('-') < 0 ? MolBond.DOUBLE_OR_AROMATIC
                        : qb.group().indexOf('=') < 0 ? MolBond.SINGLE_OR_AROMATIC : MolBond.SINGLE_OR_DOUBLE);
                sb.append('-');
                i = qb.end();
                continue;
            }
            // A '%' ring label takes three characters, e.g. "%12". A bond written at the closing
            // digit wins over one written at the opening digit.
            String r = c == '%' ? smarts.substring(i, Math.min(i + 3, smarts.length())) : String.valueOf(c);
            if (c == '(') {
                branches.push(prev);
            } else if (c == ')') {
                prev = branches.isEmpty() ? -1 : branches.pop();
            } else if (c == '>') {
                // Atom indexes keep counting across '>', so the components can be found by offset
                // in addComponents.
                prev = -1;
            } else if (Character.isDigit(c) || c == '%') {
                // a ring bond: written at its opening or closing digit
                int[] open = rings.remove(r);
                if (open == null) {
                    rings.put(r, new int[] {prev, bond});
                } else {
                    keepBond(bonds, open[0], prev, bond != 0 ? bond : (char) open[1]);
                }
                bond = 0;
            } else {
                bond = c;
            }
            // '~' is dropped, so the parser sees an unwritten bond; keepBond has already stored it
            // as ANY.
            if (c != '~') {
                sb.append(r);
            }
            i += r.length();
        }
        return sb.toString();
    }

    /**
     * Keeps the bond of atoms i and j if it is unwritten (single or aromatic), '~' (any) or a
     * QUERY_BOND expression (its type and topology flags as the char, below ' ' or above '~'; or
     * QUERY_BOND_STRING).
     */
    private static void keepBond(Map<String, Integer> bonds, int i, int j, char bond) {
        // A bond is kept only if there is an atom it starts from; prev is -1 at the start, after
        // '>' and after an unmatched ')'. Plain written symbols ('-', '=', '/', '.') lie between '
        // ' and '~' and are left to the parser; packed QUERY_BOND codes (e.g. 0x402) and
        // QUERY_BOND_STRING lie outside that range.
        if (i >= 0 && (bond == 0 || bond == '~' || bond < ' ' || bond > '~')) {
            bonds.put(Math.min(i, j) + "-" + Math.max(i, j),
                      bond == 0 ? MolBond.SINGLE_OR_AROMATIC : bond == '~' ? MolBond.ANY : (int) bond);
        }
    }

    /**
     * Sets the SMARTS expressions of the query atoms: an element list ([C,N]) becomes a list
     * atom that keeps its query string, other expressions are kept as the query string (which the
     * search matches) with the element of a leading "#n" or element symbol if there is no ','
     * (else an any atom); an atom map (":n" at the end) and the charge of a
     * plain AND expression (e.g. "#8-") are set on the atom, and so are its H, h, D, X, Rn, rn, a
     * and A primitives, as query properties; a SMILES atom (C, c, [CH3]) keeps the atom read by
     * the parser with its H count as query property. An element symbol sets the query
     * aromaticity: aliphatic in upper case, aromatic in lower case. The kept '~' bonds become any
     * bonds, the bond expressions get their type and topology (or become query bonds of their
     * string), and the kept unwritten single bonds become single or aromatic unless an atom is
     * aliphatic.
     * @param offset SMARTS index of the first atom of mol
     */
    private static void setQueries(Molecule mol, Map<Integer, String> queries,
                                   Map<String, Integer> bonds, int offset) {
        for (Map.Entry<Integer, String> e : queries.entrySet()) {
            // This skips atoms of other reaction components and the negative keys of bond strings.
            if (e.getKey() < offset || e.getKey() - offset >= mol.getAtomCount()) {
                continue;
            }
            MolAtom a = mol.getAtom(e.getKey() - offset);
            String q = e.getValue();
            // The map is stripped first, so "[CH3:1]" is still read as a SMILES atom.
            Matcher mm = Pattern.compile(":(\\d+)$").matcher(q);
            if (mm.find()) {
                a.setAtomMap(Integer.parseInt(mm.group(1)));
                q = q.substring(0, mm.start());
            }
            Matcher sa = SMILES_BRACKET_ATOM.matcher(q);
            if (sa.matches() && !q.equalsIgnoreCase("a")) {
                // a SMILES atom as read by the parser; its H count is the total H count in SMARTS
                if (!sa.group(1).equals("*")) {
                    // 1 means aromatic (lower case) and 2 means aliphatic (upper case).
                    a.setQueryAromaticity(Character.isLowerCase(sa.group(1).charAt(0)) ? 1 : 2);
                }
                if (sa.group(3) != null) {
                    a.setQProp("H", a.getImplicitHcount());
                }
                continue;
            }
            Matcher cm = Pattern.compile("([+-])(\\d*)").matcher(q);
            // The charge is set only for an expression without '$', ',' or '!'. For example "#8-"
            // gives -1 and "N+2" gives +2.
            if (q.matches("[^$,!]*") && cm.find()) {
                int n = cm.group(2).length() > 0 ? Integer.parseInt(cm.group(2)) : 1;
                a.setCharge(cm.group(1).equals("-") ? -n : n);
            }
            // For example "C,N" or "#6,#7" becomes the list {6, 7}.
            if (q.matches("(#\\d+|[A-Z][a-z]?)(,(#\\d+|[A-Z][a-z]?))+")) {
                // an element list: a list atom, its symbols aliphatic by the query string
                String[] el = q.split(",");
                int[] list = new int[el.length];
                for (int i = 0; i < el.length; i++) {
                    list[i] = el[i].startsWith("#") ? Integer.parseInt(el[i].substring(1))
                            : MolAtom.numOf(el[i]);
                }
                a.setAtno(MolAtom.LIST);
                a.setList(list);
                a.setQuerystr(q);
                continue;
            }
            // The lookahead stops D, X and R primitives and "H" followed by a digit from being
            // read as an element. "se" and "as" become Se and As.
            Matcher m = Pattern.compile("#(\\d+)|(?![DXR](?![a-z])|H\\d)([A-Z][a-z]?)|(se|as|[bcnops])").matcher(q);
            int z = 0;
            int end = 0;
            if (m.lookingAt()) {
                String sym = m.group(3) != null ? m.group(3).substring(0, 1).toUpperCase()
                        + m.group(3).substring(1) : m.group(2);
                z = m.group(1) != null ? Integer.parseInt(m.group(1)) : MolAtom.numOf(sym);
                // Aromaticity is not set when there is a ',', because the expression is an OR.
                if (sym != null && q.indexOf(',') < 0) {
                    a.setQueryAromaticity(m.group(3) != null ? 1 : 2);
                }
                end = m.end();
            }
            a.setAtno(z > 0 && q.indexOf(',') < 0 ? z : MolAtom.ANY);
            a.setQuerystr(q);
            // Scanning starts after the element, so its letters are not read as primitives. For
            // example "#7X3" gives z = 7 and X = 3.
            Matcher pm = Pattern.compile("([HhDX])(\\d*)|([Rr])(\\d+)|([aA])").matcher(q).region(end, q.length());
            while (q.matches("[^$,!]*") && pm.find()) {
                // the primitives of an AND expression are the query properties the search reads
                String k = pm.group(1) != null ? pm.group(1) : pm.group(3) != null ? pm.group(3) : "a";
                String v = pm.group(1) != null ? pm.group(2) : pm.group(3) != null ? pm.group(4)
                        : pm.group(5).equals("a") ? "1" : "0";
                // H, h, D and X without digits count as 1. R and r always have digits. 'a' gives a
                // = 1 and 'A' gives a = 0.
                a.setQProp(k, v.isEmpty() ? 1 : Integer.parseInt(v));
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // The offset turns component indexes into SMARTS indexes, which match the keys of
            // bonds.
            int i1 = mol.indexOf(b.getAtom1()) + offset;
            int i2 = mol.indexOf(b.getAtom2()) + offset;
            Integer t = bonds.get(Math.min(i1, i2) + "-" + Math.max(i1, i2));
            if (t != null && t == QUERY_BOND_STRING) {
                // A chain bond leads to the atom with the larger index, which is why the bond
                // string is looked up by that atom.
                mol.replaceBond(b, new QueryBond(b.getAtom1(), b.getAtom2(), queries.get(-1 - Math.max(i1, i2))));
            } else if (t != null && (t != MolBond.SINGLE_OR_AROMATIC || b.getType() == MolBond.SINGLE
                    && b.getAtom1().getQueryAromaticity() != 2 && b.getAtom2().getQueryAromaticity() != 2)) {
                // The mask covers the bond type and both topology bits: 0x400 for ring and 0x800
                // for chain.
                b.setFlags(t, MolBond.TYPE_MASK | 0xc00);
            }
        }
    }

    /**
     * Builds the reaction: into the buffer if it is a reaction, else into a new reaction that
     * becomes the root of an R-group molecule buffer.
     * @return the reaction
     */
    private static Molecule readReaction(IReaction r, Molecule mol, String fmt,
                                         Map<Integer, String> queries, Map<String, Integer> bonds)
            throws MolFormatException {
        RxnMolecule rxn;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            rxn.clearForImport(fmt);
            ((RgMolecule) mol).setRoot(rxn);
        } else {
            // Only a reaction or an R-group buffer can hold a reaction.
            throw new MolFormatException("A reaction cannot be read into a "
                    + mol.getClass().getSimpleName());
        }
        int n = addComponents(r.getReactants(), rxn, RxnMolecule.REACTANTS, fmt, queries, bonds, 0);
        n = addComponents(r.getAgents(), rxn, RxnMolecule.AGENTS, fmt, queries, bonds, n);
        addComponents(r.getProducts(), rxn, RxnMolecule.PRODUCTS, fmt, queries, bonds, n);
        return rxn;
    }

    /** @return the SMARTS index of the atom after the last one of the components */
    private static int addComponents(IAtomContainerSet set, RxnMolecule rxn, int type,
                                     String fmt, Map<Integer, String> queries,
                                     Map<String, Integer> bonds, int offset) {
        for (IAtomContainer c : set.atomContainers()) {
            Molecule m = new Molecule();
            m.clearForImport(fmt);
            CdkMolConverter.fromCdk(c, m);
            // product bonds are the bonds the reaction makes: they stay as read
            setQueries(m, queries, type == RxnMolecule.PRODUCTS ? new HashMap<String, Integer>() : bonds, offset);
            // The offsets match the SMARTS only while components come in the order their atoms are
            // written: reactants, agents, products.
            offset += m.getAtomCount();
            rxn.addComponent(m, type);
        }
        return offset;
    }

    /** Creates an R-group molecule buffer, whose root can also be a reaction. */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Reads a SMILES string (optionally followed by white space and a name) into mol.
     */
    public boolean readMol(String smiles, Molecule mol) throws MolFormatException, IOException {
        initMolImport(new beldetia.marvin.io.MRecord(0, 0, 0, smiles, null, null), null);
        return readMol(mol);
    }

    private static int firstWhiteSpace(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Stores the words after the SMILES string in the fields named by the f options. */
    private void setFields(Molecule mol, String rest) {
        if (rest.length() == 0) {
            return;
        }
        List<String> fields = new ArrayList<String>();
        if (options != null) {
            for (String o : options.split(",")) {
                o = o.trim();
                // A bare "f" names no field and is ignored.
                if (o.length() > 1 && o.charAt(0) == 'f') {
                    fields.add(o.substring(1));
                }
            }
        }
        if (fields.isEmpty()) {
            // Without f options the whole rest of the line, spaces included, is the name.
            mol.setName(rest);
            return;
        }
        // The split limit gives the last field the rest of the line. For example, fields a,b and
        // "x y z" give a = "x" and b = "y z". words never outnumbers fields.
        String[] words = rest.split("\\s+", fields.size());
        for (int i = 0; i < words.length; i++) {
            String f = fields.get(i);
            if (f.equalsIgnoreCase("name")) {
                mol.setName(words[i]);
            } else {
                mol.setProperty(f, words[i]);
            }
        }
    }
}
