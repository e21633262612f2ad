/*
 * Parses a task configuration once, from a ".."-separated string or from XML, into an ordered list
 * of StandardizerData, then applies it to molecules in place. Each standardize call runs the tasks
 * in list order and records which ones ran. It skips tasks switched off by id and tasks restricted
 * to groups other than the active one. If setAtomIndexQuery is set before the call, it also leaves
 * each resulting atom's index from before the call. The active group, the inactive ids and the
 * index request belong to one instance; newInstance gives another instance that shares the parsed
 * task list but not these settings.
 */
package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings molecules to a standard form by a list of tasks applied in order. The configuration is
 * a string of tasks separated by "..", each task optionally restricted to groups with
 * "task@group1,group2" (then it runs only while one of its groups is active, see
 * {@link #setActiveGroup(String)}). Tasks:
 * <ul>
 * <li>aromatize (general), aromatize:b (basic), aromatize:l (loose), dearomatize,
 *     addexplicith (or hydrogenize), removeexplicith;</li>
 * <li>clean, clean:2, clean:3 (coordinates in that dimension);</li>
 * <li>keeplargest, removesmallest, removelargest, keepsmallest (fragments, by atom count; with
 *     ":mass" by mass);</li>
 * <li>contractsgroups, expandsgroups, ungroupsgroups;</li>
 * <li>clearstereo, absolutestereo:set, absolutestereo:clear;</li>
 * <li>neutralize, clearisotopes, unmap, removeatomvalues, removeattacheddata,
 *     removergroupdefinitions;</li>
 * <li>transform:reaction, a mapped reaction SMILES (like
 *     <code>[N+:1](=O)[O-:2]&gt;&gt;[N:1](=O)=[O:2]</code>) performed at each of its hits in turn
 *     (no groups can be given to it in the string form).</li>
 * </ul>
 * Task ids are the task texts in lower case (without the groups).
 * <p>
 * The configuration may also be XML: the child elements of
 * <code>StandardizerConfiguration/Actions</code> are the tasks, named by the element (an
 * <code>Action</code> element by its <code>Act</code> attribute), with the task argument in a
 * <code>Method</code> attribute (the reaction of a <code>Transformation</code> in its
 * <code>Structure</code> attribute), the id in <code>ID</code> and the groups in <code>Groups</code>:
 * <pre>
 * &lt;StandardizerConfiguration&gt;&lt;Actions&gt;
 *   &lt;Action ID="aromatize" Act="aromatize"/&gt;
 *   &lt;RemoveExplicitH ID="RemoveExplicitH" Groups="target"/&gt;
 * &lt;/Actions&gt;&lt;/StandardizerConfiguration&gt;
 * </pre>
 */
public class Standardizer implements beldetia.jep.Standardizer {
    /**
     * Parsed once by the constructor and never changed afterwards; instances made by newInstance
     * share this same list, including each transform task's ReactionPerformer.
     */
    private final List<StandardizerData> tasks;
    /**
     * Kept in lower case to match the lower-case groups of the tasks; null lets only tasks without
     * groups run.
     */
    private String activeGroup = null;
    /**
     * Lower-case task ids or bare task names (the text before the first colon), as isActive
     * matches them.
     */
    private HashSet<String> inactive = new HashSet<String>();
    private boolean atomIndexQuery = false;
    /**
     * Result of the last standardize call; null unless atomIndexQuery was set for that call.
     */
    private int[] newToOld = null;
    /**
     * Ids of the tasks that ran in the last standardize call; it is cleared at the start of each
     * call.
     */
    private final List<String> applied = new ArrayList<String>();

    /**
     * @param cfg the configuration string
     * @throws StandardizerException if a task is unknown
     */
    public Standardizer(String cfg) throws StandardizerException {
        tasks = parse(cfg);
    }

    /**
     * Copies the inactive set so that changes on one instance do not reach the other; applied and
     * newToOld start empty and null.
     */
    private Standardizer(Standardizer s) {
        tasks = s.tasks;
        activeGroup = s.activeGroup;
        inactive = new HashSet<String>(s.inactive);
        atomIndexQuery = s.atomIndexQuery;
    }

    /** A standardizer of the same tasks, with its own active group and inactive tasks. */
    public static Standardizer newInstance(Standardizer s) {
        return new Standardizer(s);
    }

    private static List<StandardizerData> parse(String cfg) throws StandardizerException {
        List<StandardizerData> l = new ArrayList<StandardizerData>();
        // With no configuration the task list is empty, so standardize leaves molecules unchanged.
        if (cfg == null) {
            return l;
        }
        // A configuration whose first non-blank character is '<' is read as XML; anything else is
        // read as the ".." string form.
        if (cfg.trim().startsWith("<")) {
            return parseXml(cfg);
        }
        // Splits on the literal two-dot separator: "aromatize..keeplargest@target" gives two
        // tasks, and empty pieces such as one from a trailing ".." are skipped.
        for (String t : cfg.split("\\.\\.")) {
            t = t.trim();
            if (t.length() == 0) {
                continue;
            }
            HashSet groups = null;
            // Checked before the '@' and ':' handling, so an '@' or ':' inside the reaction is not
            // taken as a group separator or an argument. The argument keeps its case, while the id
            // is lower-cased.
            if (t.toLowerCase().startsWith("transform:")) {
                l.add(task(t.toLowerCase(), "transform", t.substring("transform:".length()), null));
                continue;
            }
            int at = t.indexOf('@');
            // Everything after the first '@' is the group list. For example, "clean:2@Target,
            // Query" gives the groups {target, query} and the task text "clean:2".
            if (at >= 0) {
                groups = new HashSet<String>();
                for (String g : t.substring(at + 1).split(",")) {
                    groups.add(g.trim().toLowerCase());
                }
                t = t.substring(0, at).trim();
            }
            String id = t.toLowerCase();
            // The name ends at the first colon and the argument is the rest. "keeplargest:mass"
            // gives the name keeplargest and the argument mass; with no colon the argument is "".
            int colon = id.indexOf(':');
            String name = colon < 0 ? id : id.substring(0, colon);
            String arg = colon < 0 ? "" : id.substring(colon + 1);
            l.add(task(id, name, arg, groups));
        }
        return l;
    }

    private static List<StandardizerData> parseXml(String cfg) throws StandardizerException {
        List<StandardizerData> l = new ArrayList<StandardizerData>();
        org.w3c.dom.Document doc;
        try {
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(cfg)));
        } catch (Exception e) {
            throw new StandardizerException("Invalid standardizer configuration: " + e.getMessage());
        }
        // Actions elements are found at any depth; every element child of each one becomes a task,
        // in document order, while text and comment nodes are skipped.
        org.w3c.dom.NodeList actions = doc.getElementsByTagName("Actions");
        for (int a = 0; a < actions.getLength(); a++) {
            for (org.w3c.dom.Node n = actions.item(a).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof org.w3c.dom.Element)) {
                    continue;
                }
                org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                // An Action element is named by its Act attribute; any other element is named by
                // its tag. A missing attribute reads as "" from the DOM.
                String name = e.getTagName().equals("Action") ? e.getAttribute("Act") : e.getTagName();
                name = name.toLowerCase();
                String arg = e.getAttribute("Method").toLowerCase();
                // Matches by prefix, so a Transformation element, lower-cased to "transformation",
                // is taken as well. Its reaction comes from the Structure attribute with its case
                // kept.
                if (name.startsWith("transform")) {
                    name = "transform";
                    arg = e.getAttribute("Structure");
                }
                // A colon in the name overrides the Method attribute. For example,
                // Act="aromatize:b" gives the name aromatize and the argument b.
                int colon = name.indexOf(':');
                if (colon >= 0) {
                    arg = name.substring(colon + 1);
                    name = name.substring(0, colon);
                }
                String id = e.getAttribute("ID");
                // With no ID attribute the id is built as name or name:arg. A given ID is stored
                // as written, and isActive lower-cases it when comparing.
                if (id.length() == 0) {
                    id = arg.length() == 0 ? name : name + ":" + arg;
                }
                HashSet<String> groups = null;
                if (e.getAttribute("Groups").trim().length() > 0) {
                    groups = new HashSet<String>();
                    // Groups may be separated by commas, whitespace or both, and are lower-cased
                    // like the active group.
                    for (String g : e.getAttribute("Groups").split("[,\\s]+")) {
                        if (g.length() > 0) {
                            groups.add(g.toLowerCase());
                        }
                    }
                }
                String full = arg.length() == 0 ? name : name + ":" + arg;
                // task() receives the name:arg text, which error messages quote and the ACTION
                // branch passes on as data. The ID attribute replaces only the stored id
                // afterwards.
                StandardizerData t = task(full, name, arg, groups);
                t.id = id;
                l.add(t);
            }
        }
        return l;
    }

    private static StandardizerData task(String id, String name, String arg, HashSet groups)
            throws StandardizerException {
        // The measure matters only for the four fragment-removal tasks: an argument starting with
        // "mass" measures fragments by mass, and any other argument counts atoms.
        int measure = arg.startsWith("mass") ? StandardizerData.RMEASURE_MOL_MASS
            : StandardizerData.RMEASURE_ATOM_COUNT;
        if (name.equals("transform")) {
            beldetia.struc.RxnMolecule rxn = new beldetia.struc.RxnMolecule();
            try {
                // The SMILES is read once here, so a bad reaction fails the constructor instead of
                // a later standardize call.
                new beldetia.marvin.io.formats.smiles.SmilesImport().readMol(arg, rxn);
            } catch (java.io.IOException e) {
                throw new StandardizerException("Invalid transformation \"" + arg + "\": " + e.getMessage());
            }
            // The reactant side must be exactly one component, because transform() searches the
            // fused reactant side as a single query.
            if (rxn.getReactantCount() != 1 || rxn.getProductCount() == 0) {
                throw new StandardizerException("A transformation needs one reactant and its products: " + arg);
            }
            ReactionPerformer p = new ReactionPerformer();
            // The schema is fixed once, and the same performer is reused by every standardize call
            // that runs this task.
            p.setSchema(rxn);
            return new StandardizerData(StandardizerData.REACTION, id, p, groups);
        } else if (name.equals("aromatize") || name.equals("dearomatize") || name.equals("hydrogenize")
                || name.equals("addexplicith")) {
            // These four names share one task type; the whole id text, such as "aromatize:b", is
            // passed on as the action's data.
            return new StandardizerData(StandardizerData.ACTION, id, id, groups);
        } else if (name.equals("removeexplicith")) {
            return new StandardizerData(StandardizerData.IMPLH, id, groups);
        } else if (name.equals("clean")) {
            // Only the argument "3" gives three dimensions; any other argument, including none or
            // "2", gives two.
            int dim = arg.equals("3") ? 3 : 2;
            return new StandardizerData(StandardizerData.CLEAN, id, dim, StandardizerData.CLEAN_FULL,
                null, groups);
        } else if (name.equals("keeplargest")) {
            return new StandardizerData(StandardizerData.REMOVAL, id,
                StandardizerData.RMETHOD_KEEP_LARGEST, measure, groups);
        } else if (name.equals("removesmallest")) {
            return new StandardizerData(StandardizerData.REMOVAL, id,
                StandardizerData.RMETHOD_REMOVE_SMALLEST, measure, groups);
        } else if (name.equals("removelargest")) {
            return new StandardizerData(StandardizerData.REMOVAL, id,
                StandardizerData.RMETHOD_REMOVE_LARGEST, measure, groups);
        } else if (name.equals("keepsmallest")) {
            return new StandardizerData(StandardizerData.REMOVAL, id,
                StandardizerData.RMETHOD_KEEP_SMALLEST, measure, groups);
        } else if (name.equals("contractsgroups")) {
            return new StandardizerData(StandardizerData.SGROUPS, id, StandardizerData.SGROUPS_CONTRACT, groups);
        } else if (name.equals("expandsgroups")) {
            return new StandardizerData(StandardizerData.SGROUPS, id, StandardizerData.SGROUPS_EXPAND, groups);
        } else if (name.equals("ungroupsgroups")) {
            return new StandardizerData(StandardizerData.SGROUPS, id, StandardizerData.SGROUPS_UNGROUP, groups);
        } else if (name.equals("clearstereo")) {
            return new StandardizerData(StandardizerData.CLEARSTEREO, id,
                StandardizerData.CLEARSTEREO_CHIRALITY | StandardizerData.CLEARSTEREO_DOUBLEBOND, groups);
        } else if (name.equals("absolutestereo")) {
            // Only the argument "clear" clears absolute stereo; any other argument, including
            // none, sets it.
            return new StandardizerData(StandardizerData.ABSOLUTESTEREO, id, arg.equals("clear")
                ? StandardizerData.ABSOLUTESTEREO_CLEAR : StandardizerData.ABSOLUTESTEREO_SET, groups);
        } else if (name.equals("neutralize")) {
            return new StandardizerData(StandardizerData.NEUTRALIZE, id, groups);
        } else if (name.equals("clearisotopes")) {
            return new StandardizerData(StandardizerData.CLEARISOTOPES, id, groups);
        } else if (name.equals("unmap")) {
            return new StandardizerData(StandardizerData.UNMAPATOMS, id, groups);
        } else if (name.equals("removeatomvalues")) {
            return new StandardizerData(StandardizerData.REMOVEATOMVALUES, id, groups);
        } else if (name.equals("removeattacheddata")) {
            return new StandardizerData(StandardizerData.REMOVEATTACHEDDATA, id, groups);
        } else if (name.equals("removergroupdefinitions")) {
            return new StandardizerData(StandardizerData.REMOVERGROUPDEFINITIONS, id, groups);
        }
        // One unknown task makes the whole configuration fail, since the constructor passes this
        // exception on.
        throw new StandardizerException("Unknown standardizer task: \"" + id + "\"");
    }

    /** Sets the group whose tasks run (tasks without groups always run); null: none. */
    public void setActiveGroup(String group) {
        activeGroup = group == null ? null : group.toLowerCase();
    }

    /** Switches off the tasks of the given ids (separated by ".." or ","). */
    public void setInactiveTasks(String ids) {
        inactive.clear();
        if (ids != null) {
            // Accepts both separators, so "clean..keeplargest" and "clean,keeplargest" switch off
            // the same two tasks.
            for (String s : ids.split("\\.\\.|,")) {
                if (s.trim().length() > 0) {
                    inactive.add(s.trim().toLowerCase());
                }
            }
        }
    }

    /** Switches every task on again. */
    public void clearInactiveTasks() {
        inactive.clear();
    }

    /** Asks for the new-to-old atom index map of the next standardization. */
    public void setAtomIndexQuery(boolean b) {
        atomIndexQuery = b;
    }

    /**
     * The original index of each atom of the last standardized molecule (-1 for added atoms),
     * or null if it was not asked for.
     */
    public int[] getNewToOld() {
        return newToOld;
    }

    /** The ids of the tasks applied in the last standardization. */
    public String[] getAppliedTaskIDs() {
        return applied.toArray(new String[applied.size()]);
    }

    /**
     * Applies the active tasks to the molecule, in place.
     * @return the molecule
     * @throws SearchException if a task fails
     */
    public Molecule standardize(Molecule mol) throws SearchException {
        applied.clear();
        // Keyed by atom identity, so atoms that survive the tasks are found again even after
        // reordering; atoms added by a task are absent and map to -1.
        Map<MolAtom, Integer> old = new IdentityHashMap<MolAtom, Integer>();
        if (atomIndexQuery) {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                old.put(mol.getAtom(i), i);
            }
        }
        for (StandardizerData t : tasks) {
            // Tasks are checked just before they run, so settings changed between calls take
            // effect on the next call.
            if (!isActive(t)) {
                continue;
            }
            try {
                apply(t, mol);
            } catch (RuntimeException e) {
                throw new StandardizerException("Standardizer task \"" + t.id + "\" failed: " + e);
            }
            applied.add(t.id);
        }
        if (atomIndexQuery) {
            // For example, removing atom 0 from a three-atom molecule gives {1, 2}.
            newToOld = new int[mol.getAtomCount()];
            for (int i = 0; i < newToOld.length; i++) {
                Integer o = old.get(mol.getAtom(i));
                newToOld[i] = o == null ? -1 : o.intValue();
            }
        } else {
            // Reset so that a map from an earlier call is never returned for this one.
            newToOld = null;
        }
        return mol;
    }

    private boolean isActive(StandardizerData t) {
        String id = t.id.toLowerCase();
        // The id is matched both whole and by the part before its first colon, so switching off
        // "clean" also switches off "clean:3".
        if (inactive.contains(id) || inactive.contains(id.split(":")[0])) {
            return false;
        }
        // A grouped task runs only when the active group is one of its groups; a task without
        // groups runs unless it is switched off.
        return t.groups == null || (activeGroup != null && t.groups.contains(activeGroup));
    }

    private static void apply(StandardizerData t, Molecule mol) throws SearchException {
        switch (t.type) {
        case StandardizerData.REACTION:
            transform(t.performer, mol);
            break;
        case StandardizerData.ACTION:
            switch (t.data) {
            case StandardizerData.ACT_AROMATIZE_BASIC:
                mol.aromatize(MoleculeGraph.AROM_BASIC);
                break;
            case StandardizerData.ACT_AROMATIZE_LOOSE:
                mol.aromatize(MoleculeGraph.AROM_LOOSE);
                break;
            case StandardizerData.ACT_AROMATIZE_GENERAL:
                mol.aromatize(MoleculeGraph.AROM_GENERAL);
                break;
            case StandardizerData.ACT_DEAROMATIZE:
                mol.dearomatize();
                break;
            case StandardizerData.ACT_HYDROGENIZE:
                mol.hydrogenize(true);
                break;
            }
            break;
        case StandardizerData.IMPLH:
            mol.hydrogenize(false);
            break;
        case StandardizerData.CLEAN:
            // A dimension of 0 or less falls back to two.
            mol.clean(t.dim > 0 ? t.dim : 2, null);
            break;
        case StandardizerData.REMOVAL:
            removeFragments(mol, t.rmethod, t.rmeasure);
            break;
        case StandardizerData.SGROUPS:
            if (t.flags == StandardizerData.SGROUPS_CONTRACT) {
                mol.contractSgroups();
            } else if (t.flags == StandardizerData.SGROUPS_EXPAND) {
                mol.expandSgroups();
            } else {
                mol.ungroupSgroups();
            }
            break;
        case StandardizerData.CLEARSTEREO:
            for (int i = 0; i < mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                // Clears the bond stereo flags through STEREO_MASK; the atom loop below then sets
                // every parity to 0.
                b.setFlags(0, MolBond.STEREO_MASK);
            }
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.setParity(i, 0);
            }
            break;
        case StandardizerData.ABSOLUTESTEREO:
            mol.setAbsStereo(t.flags == StandardizerData.ABSOLUTESTEREO_SET);
            break;
        case StandardizerData.NEUTRALIZE:
            neutralize(mol);
            break;
        case StandardizerData.CLEARISOTOPES:
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setMassno(0);
            }
            break;
        case StandardizerData.UNMAPATOMS:
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setAtomMap(0);
            }
            break;
        case StandardizerData.REMOVEATOMVALUES:
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setExtraLabel(null);
            }
            break;
        case StandardizerData.REMOVEATTACHEDDATA:
            // Walks backwards so that removing an Sgroup does not shift the indexes still to be
            // visited; Sgroups of other kinds stay.
            for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
                Sgroup sg = mol.getSgroup(i);
                if (sg instanceof DataSgroup) {
                    mol.removeSgroup(sg);
                }
            }
            break;
        case StandardizerData.REMOVERGROUPDEFINITIONS:
            if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                // Walks backwards for the same reason; a molecule that is not an RgMolecule is
                // left unchanged.
                for (int i = rg.getRgroupCount() - 1; i >= 0; i--) {
                    rg.removeRgroup(i);
                }
            }
            break;
        default:
            break;
        }
    }

    /** Performs a transformation at each of its hits, until there is none. */
    private static void transform(ReactionPerformer p, Molecule mol) throws SearchException {
        beldetia.sss.search.StructureSearch s = new beldetia.sss.search.StructureSearch();
        // The query is the fused reactant side, whose atom order the hits must follow for
        // performReaction.
        s.setQuery(p.getReactantSide());
        // Runs at most atom count + 1 rounds, so a transformation whose product still matches its
        // reactant side cannot loop forever.
        for (int n = mol.getAtomCount() + 1; n > 0; n--) {
            // The target is set again each round, because the last reaction changed the molecule.
            s.setTarget(mol);
            int[] hit = s.findFirst();
            // Only the first hit is used each round; the next round searches the changed molecule
            // again.
            if (hit == null || !p.performReaction(mol, hit)) {
                break;
            }
        }
    }

    /** Removes (or keeps) the smallest or largest fragments. */
    private static void removeFragments(Molecule mol, int method, int measure) {
        int[] ids = mol.getFragIds();
        int n = 0;
        for (int id : ids) {
            // Fragment ids start at 0, so the fragment count is the largest id + 1; with fewer
            // than two fragments nothing is removed.
            n = Math.max(n, id + 1);
        }
        if (n < 2) {
            return;
        }
        double[] size = new double[n];
        for (int i = 0; i < ids.length; i++) {
            MolAtom a = mol.getAtom(i);
            // By mass, each fragment adds its atoms' masses plus 1.008 for each implicit hydrogen;
            // by count, each atom adds 1.
            size[ids[i]] += measure == StandardizerData.RMEASURE_MOL_MASS
                ? a.getMass() + a.getImplicitHcount() * 1.008 : 1;
        }
        double min = size[0];
        double max = size[0];
        for (double s : size) {
            min = Math.min(min, s);
            max = Math.max(max, s);
        }
        boolean[] remove = new boolean[n];
        // Ties are treated alike. For sizes {3, 5, 5}: removesmallest drops the 3, keeplargest
        // drops the 3, removelargest drops both 5s, and keepsmallest keeps only the 3. For sizes
        // {4, 4}, none of the four methods removes anything.
        for (int f = 0; f < n; f++) {
            switch (method) {
            case StandardizerData.RMETHOD_REMOVE_SMALLEST:
                remove[f] = size[f] == min && min != max;
                break;
            case StandardizerData.RMETHOD_KEEP_LARGEST:
                remove[f] = size[f] != max;
                break;
            case StandardizerData.RMETHOD_REMOVE_LARGEST:
                remove[f] = size[f] == max && min != max;
                break;
            case StandardizerData.RMETHOD_KEEP_SMALLEST:
                remove[f] = size[f] != min;
                break;
            default:
                break;
            }
        }
        // The atom array and the fragment ids are both taken before any removal, so index i refers
        // to the same atom in both.
        MolAtom[] atoms = mol.getAtomArray();
        for (int i = atoms.length - 1; i >= 0; i--) {
            if (remove[ids[i]]) {
                mol.removeAtom(atoms[i]);
            }
        }
    }

    /**
     * Neutralizes charged atoms that have no oppositely charged neighbour: a positive atom gives
     * up a hydrogen, a negative atom takes one.
     */
    private static void neutralize(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int c = a.getCharge();
            if (c == 0) {
                continue;
            }
            boolean zwitter = false;
            for (int j = 0; j < a.getBondCount(); j++) {
                // A neighbour with the opposite charge makes the product of the charges negative.
                // In [N+](=O)[O-], for example, both charged atoms are kept.
                zwitter |= a.getBond(j).getOtherAtom(a).getCharge() * c < 0;
            }
            // A negative atom is always neutralized, but a positive one only if it has an implicit
            // hydrogen to give up. For example, the N of [NH3+]C becomes neutral.
            if (!zwitter && (c < 0 || a.getImplicitHcount() > 0)) {
                a.setCharge(0);
                a.setImplicitHcount(-1);
            }
        }
        // Runs once, after all charges are changed, over the whole molecule.
        mol.valenceCheck();
    }

    @Override
    public String toString() {
        // Lists the task ids in run order, whether or not they are active.
        List<String> ids = new ArrayList<String>();
        for (StandardizerData t : tasks) {
            ids.add(t.id);
        }
        return "Standardizer" + Arrays.toString(ids.toArray());
    }
}
