/*
 * Turns molecules, reactions and R-group structures into MRV or CML text, one string per convert
 * call, while open and close return the text that goes before and after that output. open fixes
 * two flags that every later step reads: cml, from the format name, drops the MDocument wrapper,
 * the MHead header and the graphics, and arrays, from option A, swaps the per-atom elements for
 * the attribute-array form. convert walks the structure top-down and numbers molecule elements
 * through one counter shared by all molecules of a record. Each molecule maps its atoms to ids a1,
 * a2, ..., and its bonds, stereo and S-groups refer to atoms by those ids.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exports MRV documents ({@code mrv}) and CML ({@code cml}) in the element layout read by
 * {@link MrvImport}. {@code open} gives the XML declaration and the root, each molecule is an
 * {@code MDocument} (mrv) or a {@code molecule}/{@code reaction} element (cml), and
 * {@code close} ends the root. Properties of the molecule go into a {@code propertyList}:
 * string, boolean, integer and double values as XSD scalars, integer and double arrays as
 * arrays, other kinds (molecules, documents, ...) as {@code ENTITY} scalars
 * {@code MProp:<type>:<value>}. Contracted S-groups are written expanded. Option {@code A}
 * writes the atoms and bonds in CML's array form ({@code atomArray atomID="a1 a2 ..."},
 * {@code bondArray atomRef1="..." atomRef2="..." order="..."}).
 */
public class MrvExport extends MolExportModule {
    /**
     * Set by open from the format name; when true, convert writes bare molecule or reaction
     * elements with no MDocument, MChemicalStruct or graphics, and it refuses R-group definitions.
     */
    private boolean cml;
    /**
     * Option A; when set, writeArrays writes the atoms and bonds of every molecule, and the
     * per-atom extras of writeMolecule (radicals, query features, atom parity, bond stereo) are
     * not written.
     */
    private boolean arrays;
    /**
     * Written as an MHead block by open, so it must be set before open for it to appear in the
     * output.
     */
    private MPropertyContainer globalGUIProperties = null;

    /**
     * Sets the GUI settings written into the header of the document.
     * @param mpc the settings, or null
     */
    public void setGlobalGUIProperties(MPropertyContainer mpc) {
        globalGUIProperties = mpc;
    }

    /**
     * Must run before any convert, since it sets the cml flag that convert and the S-group writers
     * depend on; the returned text opens the cml root element that close ends.
     */
    public Object open(String fmtopts) throws MolExportException {
        // Cleared before the options are handled so that an A option from an earlier export does
        // not carry over; parseOption is the only place that sets it again.
        arrays = false;
        super.open(fmtopts);
        cml = "cml".equalsIgnoreCase(getFormat());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n");
        // The header is written only for MRV and only when there is at least one setting; an empty
        // container gives no MHead element.
        if (!cml && globalGUIProperties != null && globalGUIProperties.size() != 0) {
            sb.append("<MHead>\n");
            writeProperties(globalGUIProperties, sb);
            sb.append("</MHead>\n");
        }
        return sb.toString();
    }

    /**
     * A result from nextOpt greater than idx marks an A option at idx; it takes one character, so
     * idx + 1 is the position of the next option. Every other option goes to the base class.
     */
    protected int parseOption(String opts, int idx) throws IllegalArgumentException {
        if (nextOpt(opts, idx, "A") > idx) {
            arrays = true;
            return idx + 1;
        }
        return super.parseOption(opts, idx);
    }

    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    /**
     * The output for one structure is the MDocument wrapper (MRV only), then the main molecule or
     * reaction, then the Rgroup elements, then the graphics.
     */
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        StringBuilder sb = new StringBuilder();
        if (!cml) {
            sb.append("<MDocument>\n<MChemicalStruct>\n");
        }
        // For an R-group structure the root becomes the main element; a missing root is written as
        // an empty molecule element, so the record still holds one molecule.
        Molecule main = m;
        RgMolecule rg = null;
        if (m instanceof RgMolecule) {
            rg = (RgMolecule) m;
            main = rg.getRoot() != null ? rg.getRoot() : new Molecule();
        }
        // A one-element array lets the helpers increment one shared counter, so molIDs are unique
        // across a record: a reaction with two reactants and one product gives m1, m2 and m3.
        int[] ids = {0};
        // The properties of the whole structure go only to the top element; reaction components
        // and R-group members are written with null, so they get no propertyList.
        MPropertyContainer props = m.properties();
        if (main instanceof RxnMolecule) {
            writeReaction((RxnMolecule) main, props, sb, ids);
        } else {
            writeMolecule(main, props, sb, ids);
        }
        if (rg != null) {
            // The check comes after the main structure is already in sb; the exception discards
            // that partial text with the rest of the builder.
            if (cml && rg.getRgroupCount() != 0) {
                throw new MolExportException("R-group definitions cannot be written in CML");
            }
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                sb.append("<Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append("\">\n");
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    writeMolecule(rg.getRgroupMember(i, j), null, sb, ids);
                }
                sb.append("</Rgroup>\n");
            }
        }
        if (!cml) {
            sb.append("</MChemicalStruct>\n");
            // The reaction arrow is passed on separately so that writeGraphics can write it even
            // when the document does not list it among its objects.
            MRArrow arrow = main instanceof RxnMolecule ? ((RxnMolecule) main).getItsArrow() : null;
            writeGraphics(mol.getDocument(), arrow, sb);
            sb.append("</MDocument>\n");
        }
        return sb.toString();
    }

    /**
     * Writes the line, arrow, rectangle, ellipse and text box objects of the document as
     * elements named by their class, with MPoint children (and the text of a text box); the
     * arrow of a reaction is written even if the document does not hold it.
     */
    private static void writeGraphics(MDocument doc, MRArrow arrow, StringBuilder sb) {
        // Copied into a list so that the reaction arrow can be appended once, without a duplicate
        // when the document already holds it.
        java.util.List<MObject> objs = new java.util.ArrayList<MObject>();
        for (int i = 0; doc != null && i < doc.getObjectCount(); i++) {
            objs.add(doc.getObject(i));
        }
        if (arrow != null && !objs.contains(arrow)) {
            objs.add(arrow);
        }
        for (MObject o : objs) {
            // Objects that are not MPolyline instances, which is the only kind the loop can cast
            // and write, are skipped.
            if (!(o instanceof MPolyline)) {
                continue;
            }
            MPolyline pl = (MPolyline) o;
            String tag = o instanceof MTextBox ? "MTextBox" : o instanceof MEllipse ? "MEllipse"
                    : o instanceof MRectangle ? "MRectangle" : o instanceof MRArrow ? "MRArrow"
                    : "MPolyline";
            sb.append('<').append(tag);
            // The head flags come from the last point and the tail flags from the first, matching
            // the indexes the reader uses to set them back; rectangles get neither, and zero flags
            // are left out.
            if (!(o instanceof MRectangle) && pl.getPointCount() > 0) {
                int h = pl.getArrowFlags(pl.getPointCount() - 1);
                int t = pl.getArrowFlags(0);
                if (h != 0) {
                    attr(sb, "headFlags", String.valueOf(h));
                }
                if (t != 0) {
                    attr(sb, "tailFlags", String.valueOf(t));
                }
            }
            sb.append(">\n");
            if (o instanceof MTextBox) {
                // The text goes before the MPoint children and through cdata, so markup characters
                // in it are kept as text.
                sb.append("<text>").append(cdata(((MTextBox) o).getText())).append("</text>\n");
            }
            for (int j = 0; j < pl.getPointCount(); j++) {
                DPoint3 p = pl.getPoint(j).getLocation();
                sb.append("<MPoint");
                attr(sb, "x", num(p.x));
                attr(sb, "y", num(p.y));
                // z is written only when non-zero; the reader takes a missing z as 0, so flat
                // points stay two-dimensional.
                if (p.z != 0) {
                    attr(sb, "z", num(p.z));
                }
                sb.append("/>\n");
            }
            sb.append("</").append(tag).append(">\n");
        }
    }

    private void writeReaction(RxnMolecule rxn, MPropertyContainer props, StringBuilder sb,
                               int[] ids) throws MolExportException {
        sb.append("<reaction");
        // attr skips null, so an unnamed reaction gets no title attribute.
        attr(sb, "title", rxn.getName().length() != 0 ? rxn.getName() : null);
        sb.append(">\n");
        writeProperties(props, sb);
        // The two arrays run in parallel: list element names and component types share an index. A
        // list with no components is left out entirely.
        String[] lists = {"reactantList", "agentList", "productList"};
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int t = 0; t < types.length; t++) {
            int n = rxn.getComponentCount(types[t]);
            if (n == 0) {
                continue;
            }
            sb.append('<').append(lists[t]).append(">\n");
            for (int i = 0; i < n; i++) {
                writeMolecule(rxn.getComponent(types[t], i), null, sb, ids);
            }
            sb.append("</").append(lists[t]).append(">\n");
        }
        sb.append("</reaction>\n");
    }

    private void writeMolecule(Molecule mol, MPropertyContainer props, StringBuilder sb,
                               int[] ids) throws MolExportException {
        // The expansion is done on the result of cloneMolecule rather than on mol, and every later
        // step of this method reads that expanded molecule.
        if (hasContracted(mol)) {
            mol = mol.cloneMolecule();
            mol.expandSgroups();
        }
        // The counter is incremented before use, so the first molecule of a record is m1.
        sb.append("<molecule molID=\"m").append(++ids[0]).append('"');
        attr(sb, "title", mol.getName().length() != 0 ? mol.getName() : null);
        sb.append(">\n");
        writeProperties(props, sb);
        int dim = mol.getDim();
        // Filled by whichever atom branch runs and read by the bonds and S-groups below, so it has
        // to be complete before they are written.
        Map<MolAtom, String> aid = new HashMap<MolAtom, String>();
        if (arrays && mol.getAtomCount() != 0) {
            writeArrays(mol, dim, aid, sb);
        } else if (mol.getAtomCount() != 0) {
            sb.append("<atomArray>\n");
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                // Ids are one-based positions: the third atom is a3. The reader falls back to the
                // same scheme when an atom has no id.
                String id = "a" + (i + 1);
                aid.put(a, id);
                sb.append("<atom");
                attr(sb, "id", id);
                attr(sb, "elementType", elementType(a));
                // Only dimensions 3 and 2 give coordinates; any other dimension writes none, and
                // the reader then sets the molecule to 0D.
                if (dim == 3) {
                    attr(sb, "x3", num(a.getX()));
                    attr(sb, "y3", num(a.getY()));
                    attr(sb, "z3", num(a.getZ()));
                } else if (dim == 2) {
                    attr(sb, "x2", num(a.getX()));
                    attr(sb, "y2", num(a.getY()));
                }
                // Zero charge and zero mass number are left out, so the reader keeps the defaults
                // of a new atom.
                if (a.getCharge() != 0) {
                    attr(sb, "formalCharge", String.valueOf(a.getCharge()));
                }
                if (a.getMassno() != 0) {
                    attr(sb, "isotope", String.valueOf(a.getMassno()));
                }
                // radicalName gives null for no radical or an unknown code, and attr then leaves
                // the attribute out.
                attr(sb, "radical", MrvImport.radicalName(a.getRadical()));
                if (hasAromaticBond(a)) {
                    // the hydrogens of an aromatic atom cannot always be told from its bonds
                    attr(sb, "hydrogenCount", String.valueOf(a.getImplicitHcount()));
                }
                attr(sb, "mrvAlias", a.getAliasstr());
                if (a.getAtomMap() != 0) {
                    attr(sb, "mrvMap", String.valueOf(a.getAtomMap()));
                }
                if (a.getAtno() == MolAtom.RGROUP) {
                    attr(sb, "rgroupRef", String.valueOf(a.getRgroup()));
                }
                if (a.getSetSeq() != 0) {
                    attr(sb, "mrvSetSeq", String.valueOf(a.getSetSeq()));
                }
                writeQueryFeatures(a, sb);
                // A parity is looked up only for 0D atoms with three or four bonds, the cases
                // atomRefs4 can describe; any other atom gets 0, which is neither odd nor even.
                int p = dim == 0 && (a.getBondCount() == 3 || a.getBondCount() == 4)
                        ? mol.getParity(i) : 0;
                if (p == MolAtom.PARITY_ODD || p == MolAtom.PARITY_EVEN) {
                    // CML's sign of the chiral volume of the ligands in index order, the centre
                    // standing for its implicit H: positive for the (clockwise) odd parity
                    sb.append("><atomParity");
                    // The atom start tag is closed with '>' before this child and the atom element
                    // is closed after it; atoms without a parity stay self-closing.
                    attr(sb, "atomRefs4", atomRefs4(mol, a));
                    sb.append('>').append(p == MolAtom.PARITY_ODD ? "1" : "-1")
                            .append("</atomParity></atom>\n");
                } else {
                    sb.append("/>\n");
                }
            }
            sb.append("</atomArray>\n");
        }
        // In array mode writeArrays has already written the bonds, so bond elements are skipped
        // here.
        if (!arrays && mol.getBondCount() != 0) {
            sb.append("<bondArray>\n");
            for (int i = 0; i < mol.getBondCount(); i++) {
                writeBond(mol.getBond(i), aid, dim == 0, sb);
            }
            sb.append("</bondArray>\n");
        }
        // S-groups are numbered from 1 in molecule order, giving ids sg1, sg2, ...; they follow
        // the atoms so that their atomRefs can use the aid map.
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            writeSgroup(mol.getSgroup(i), i + 1, aid, sb);
        }
        sb.append("</molecule>\n");
    }

    /**
     * Writes the atoms (id, element, coordinates, charge, mass number) and the bonds (atoms,
     * order) in CML's array form.
     */
    private static void writeArrays(Molecule mol, int dim, Map<MolAtom, String> aid,
                                    StringBuilder sb) throws MolExportException {
        // Insertion order fixes the attribute order, and each key gathers one space-separated
        // value per atom: two atoms C and O give atomID="a1 a2" elementType="C O".
        Map<String, StringBuilder> arr = new LinkedHashMap<String, StringBuilder>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            aid.put(a, "a" + (i + 1));
            add(arr, "atomID", "a" + (i + 1));
            add(arr, "elementType", elementType(a));
            if (dim == 3) {
                add(arr, "x3", num(a.getX()));
                add(arr, "y3", num(a.getY()));
                add(arr, "z3", num(a.getZ()));
            } else if (dim == 2) {
                add(arr, "x2", num(a.getX()));
                add(arr, "y2", num(a.getY()));
            }
            // Charge and mass number are written for every atom, zeros included, so that these
            // lists stay as long as atomID; the reader skips an isotope of "0".
            add(arr, "formalCharge", String.valueOf(a.getCharge()));
            add(arr, "isotope", String.valueOf(a.getMassno()));
        }
        // writeArray clears the map, so the bond pass below starts with no atom attributes left in
        // it.
        writeArray("atomArray", arr, sb);
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // The bonds use the ids that the atom pass above stored in aid.
            add(arr, "atomRef1", aid.get(b.getAtom1()));
            add(arr, "atomRef2", aid.get(b.getAtom2()));
            add(arr, "order", order(b.getType()));
        }
        // A molecule without bonds gets no bondArray, since an empty map would give a bare
        // element.
        if (mol.getBondCount() != 0) {
            writeArray("bondArray", arr, sb);
        }
    }

    /**
     * The first value starts the list and each later one is added after a space, which keeps one
     * token per atom or bond.
     */
    private static void add(Map<String, StringBuilder> arr, String name, String value) {
        StringBuilder v = arr.get(name);
        if (v == null) {
            arr.put(name, new StringBuilder(value));
        } else {
            v.append(' ').append(value);
        }
    }

    /** Writes an array element of the collected attributes and clears them. */
    private static void writeArray(String tag, Map<String, StringBuilder> arr, StringBuilder sb) {
        sb.append('<').append(tag);
        for (Map.Entry<String, StringBuilder> e : arr.entrySet()) {
            attr(sb, e.getKey(), e.getValue().toString());
        }
        sb.append("/>\n");
        arr.clear();
    }

    /** The ligands of a 0D stereo centre in index order, then the centre for an implicit H. */
    private static String atomRefs4(Molecule mol, MolAtom a) {
        // The ligands are written in ascending index order as one-based ids; with three ligands
        // the centre comes last for its implicit H. Example: ligands at indexes 2, 0 and 7 of a
        // centre at index 5 give "a1 a3 a8 a6". This sorted order is what lets the parity sign be
        // written straight from odd or even.
        int[] idx = new int[a.getBondCount()];
        for (int k = 0; k < idx.length; k++) {
            idx[k] = mol.indexOf(a.getLigand(k));
        }
        Arrays.sort(idx);
        StringBuilder r = new StringBuilder();
        for (int k : idx) {
            r.append('a').append(k + 1).append(' ');
        }
        // With four ligands the trailing space left by the loop is trimmed.
        return idx.length == 3 ? r.append('a').append(mol.indexOf(a) + 1).toString()
                : r.toString().trim();
    }

    private static boolean hasAromaticBond(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one superatom S-group is contracted; only then does writeMolecule expand a
     * clone.
     */
    private static boolean hasContracted(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the atom list ({@code mrvQueryList}, with {@code mrvNotList} for a NOT list), the
     * pseudo atom label ({@code mrvPseudo}), the query string ({@code mrvQuery}) and the integer
     * query properties ({@code mrvQueryProps="H:1;R:2"}).
     */
    private static void writeQueryFeatures(MolAtom a, StringBuilder sb) {
        int z = a.getAtno();
        // A list atom with a null list writes no list attributes.
        if ((z == MolAtom.LIST || z == MolAtom.NOTLIST) && a.getList() != null) {
            StringBuilder l = new StringBuilder();
            for (int e : a.getList()) {
                if (l.length() != 0) {
                    l.append(' ');
                }
                // The list is written as element symbols separated by spaces, which the reader
                // splits and maps back to atomic numbers.
                l.append(PeriodicSystem.getSymbol(e));
            }
            attr(sb, "mrvQueryList", l.toString());
            if (z == MolAtom.NOTLIST) {
                attr(sb, "mrvNotList", "true");
            }
        }
        if (z == MolAtom.PSEUDO) {
            // A pseudo atom always gets this attribute, empty when it has no alias, since the
            // reader relies on it to mark the atom as pseudo.
            attr(sb, "mrvPseudo", a.getAliasstr() != null ? a.getAliasstr() : "");
        }
        attr(sb, "mrvQuery", a.getQuerystr());
        StringBuilder q = new StringBuilder();
        // Only values of zero or more are written, joined as name:value pairs with ';', so H=1 and
        // R=2 give "H:1;R:2".
        for (String k : a.getQPropNames()) {
            int v = a.getQPropAsInt(k);
            if (v >= 0) {
                if (q.length() != 0) {
                    q.append(';');
                }
                q.append(k).append(':').append(v);
            }
        }
        if (q.length() != 0) {
            attr(sb, "mrvQueryProps", q.toString());
        }
    }

    /**
     * The reader maps these codes back, with two cases resolved by other attributes: "*" reads as
     * an any-atom until mrvPseudo makes it pseudo again, and "L" needs mrvQueryList.
     */
    private static String elementType(MolAtom a) throws MolExportException {
        int z = a.getAtno();
        if (z == MolAtom.LIST || z == MolAtom.NOTLIST) {
            return "L";
        }
        if (z == MolAtom.PSEUDO) {
            return "*";
        }
        if (z == MolAtom.RGROUP) {
            return "R";
        }
        if (z == MolAtom.ANY) {
            return "A";
        }
        if (z == MolAtom.HETERO) {
            return "Q";
        }
        // Any other code that PeriodicSystem does not take for an element stops the export.
        if (!PeriodicSystem.isElement(z)) {
            throw new MolExportException("Atom type " + z + " cannot be written in MRV");
        }
        return PeriodicSystem.getSymbol(z);
    }

    /** The CML bond order of a bond type. */
    private static String order(int t) {
        // Every type other than double, triple and aromatic, query bond types included, is written
        // as "1"; writeBond adds the query type separately.
        return t == MolBond.DOUBLE ? "2" : t == MolBond.TRIPLE ? "3" : t == MolBond.AROMATIC ? "A" : "1";
    }

    private static void writeBond(MolBond b, Map<MolAtom, String> aid, boolean zeroD,
                                  StringBuilder sb) {
        sb.append("<bond");
        // Both ends are looked up in aid, so the atoms must have been written first.
        attr(sb, "atomRefs2", aid.get(b.getAtom1()) + " " + aid.get(b.getAtom2()));
        int t = b.getType();
        attr(sb, "order", order(t));
        // Written for query bond types only; on reading, a known queryType replaces the flags
        // taken from order.
        attr(sb, "queryType", t == MolBond.SINGLE_OR_DOUBLE ? "SD"
                : t == MolBond.SINGLE_OR_AROMATIC ? "SA" : t == MolBond.DOUBLE_OR_AROMATIC ? "DA"
                : t == MolBond.ANY ? "Any" : null);
        // Only one bondStereo is written, chosen in this order: wedge up (W), wedge down (H),
        // wavy, crossed double bond, then 0D cis/trans.
        int st = b.getFlags() & MolBond.STEREO1_MASK;
        int ct = b.getFlags() & MolBond.CTUMASK;
        if (st == MolBond.UP) {
            sb.append("><bondStereo>W</bondStereo></bond>\n");
        } else if (st == MolBond.DOWN) {
            sb.append("><bondStereo>H</bondStereo></bond>\n");
        } else if (st == MolBond.WAVY) {
            sb.append("><bondStereo convention=\"MDL\" conventionValue=\"4\"/></bond>\n");
        } else if ((b.getFlags() & MolBond.STEREO2_MASK) == MolBond.CT_CROSSED) {
            sb.append("><bondStereo convention=\"MDL\" conventionValue=\"3\"/></bond>\n");
        } else if (zeroD && t == MolBond.DOUBLE && (ct == MolBond.CIS || ct == MolBond.TRANS)
                && b.getCTAtom1() != null && b.getCTAtom4() != null) {
            // 0D cis/trans in CML's form, seen from the reference ligands of the two ends
            sb.append("><bondStereo");
            // The four refs are the cis/trans reference ligand of the first end, the two bond
            // atoms, then the reference ligand of the other end; the reader takes the first and
            // the last of them.
            attr(sb, "atomRefs4", aid.get(b.getCTAtom1()) + " " + aid.get(b.getAtom1()) + " "
                    + aid.get(b.getAtom2()) + " " + aid.get(b.getCTAtom4()));
            sb.append('>').append(ct == MolBond.CIS ? 'C' : 'T').append("</bondStereo></bond>\n");
        } else {
            sb.append("/>\n");
        }
    }

    /**
     * Each S-group is written as a child molecule element whose role is looked up by type in
     * SGROUP_ROLES; a type outside that table is written as GenericSgroup.
     */
    private static void writeSgroup(Sgroup sg, int n, Map<MolAtom, String> aid,
                                    StringBuilder sb) {
        int type = sg.getType();
        sb.append("<molecule");
        attr(sb, "id", "sg" + n);
        attr(sb, "role", type >= 0 && type < MrvImport.SGROUP_ROLES.length
                ? MrvImport.SGROUP_ROLES[type] : "GenericSgroup");
        StringBuilder refs = new StringBuilder();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            // Atoms without an id in aid are left out of atomRefs instead of being written as
            // null.
            String id = aid.get(sg.getAtom(i));
            if (id != null) {
                if (refs.length() != 0) {
                    refs.append(' ');
                }
                refs.append(id);
            }
        }
        attr(sb, "atomRefs", refs.toString());
        // A data S-group carries its field name and data and no title; the reader ignores a title
        // on a data S-group anyway.
        if (sg instanceof DataSgroup) {
            attr(sb, "fieldName", ((DataSgroup) sg).getFieldName());
            attr(sb, "fieldData", ((DataSgroup) sg).getData());
        } else {
            if (sg instanceof MultipleSgroup) {
                attr(sb, "mult", String.valueOf(((MultipleSgroup) sg).getMultiplier()));
            } else if (type != Sgroup.ST_SUPERATOM && Sgroup.canHavePolymerSuperScript(type)) {
                int c = sg.getConnectivity();
                // Head-to-head is written as hh, head-to-tail as ht and every other connectivity
                // as eu; a missing connect reads back as ht.
                attr(sb, "connect", c == Sgroup.SCN_HEAD_TO_HEAD ? "hh"
                        : c == Sgroup.SCN_HEAD_TO_TAIL ? "ht" : "eu");
            }
            if (!(sg instanceof MultipleSgroup)) {
                attr(sb, "title", sg.getSubscript());
            }
        }
        sb.append("/>\n");
    }

    /**
     * Writes a propertyList of the properties (nothing if there are none).
     */
    private static void writeProperties(MPropertyContainer pc, StringBuilder sb)
            throws MolExportException {
        // A null or empty container writes nothing, not even an empty propertyList.
        if (pc == null || pc.size() == 0) {
            return;
        }
        sb.append("<propertyList>\n");
        String[] keys = pc.getKeys();
        for (int i = 0; i < keys.length; i++) {
            // Keys that have no property are skipped.
            MProp p = pc.get(keys[i]);
            if (p == null) {
                continue;
            }
            sb.append("<property");
            // The key goes into both dictRef and title; the reader uses dictRef first and title
            // only when dictRef is missing.
            attr(sb, "dictRef", keys[i]);
            attr(sb, "title", keys[i]);
            sb.append('>');
            String xsd = p.getPropXSDType();
            // Integer and double arrays carry their XSD type and size, and their text is escaped
            // rather than wrapped in CDATA.
            if (p instanceof MIntegerArrayProp || p instanceof MDoubleArrayProp) {
                sb.append("<array dataType=\"xsd:").append(xsd).append("\" size=\"")
                        .append(p.getPropArraySize()).append("\">")
                        .append(escape(p.convertToString("mrv", 0))).append("</array>");
            } else {
                String v = p.convertToString("mrv", 0);
                // The reader ends the type at the first colon after the "MProp:" prefix, so a type
                // must not contain a colon while the value may: type T with value "a:b" gives
                // "MProp:T:a:b".
                if ("ENTITY".equals(xsd)) {
                    v = "MProp:" + p.getPropType() + ":" + v;
                }
                sb.append("<scalar dataType=\"xsd:").append(xsd).append("\">")
                        .append(cdata(v)).append("</scalar>");
            }
            sb.append("</property>\n");
        }
        sb.append("</propertyList>\n");
    }

    /** Puts a value into CDATA; "]]>" inside is written as "]]>]]&amp;gt;&lt;![CDATA[". */
    private static String cdata(String v) {
        // Example: "a]]>b" becomes "<![CDATA[a]]>]]&gt;<![CDATA[b]]>", which an XML parser reads
        // back as "a]]>b".
        return "<![CDATA[" + v.replace("]]>", "]]>]]&gt;<![CDATA[") + "]]>";
    }

    private static void attr(StringBuilder sb, String name, String value) {
        // A null value leaves the attribute out, so callers pass optional values without checks of
        // their own.
        if (value == null) {
            return;
        }
        sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    /**
     * Only the four characters that could end or break a double-quoted attribute or element text
     * are replaced; everything else is copied unchanged.
     */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '&':
                b.append("&amp;");
                break;
            case '"':
                b.append("&quot;");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Formats a coordinate with at most 4 decimals. */
    private static String num(double d) {
        // Rounds to the nearest ten-thousandth: 1.23456 gives "1.2346" and 2 gives "2.0". Any
        // value under 0.00005 in magnitude rounds to 0 and is written "0.0".
        long l = Math.round(d * 10000);
        if (l == 0) {
            return "0.0";
        }
        return Double.toString(l / 10000.0);
    }
}
