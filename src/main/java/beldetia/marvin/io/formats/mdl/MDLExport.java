/*
 * Turns molecules into MDL text: molfiles in V2000 or V3000, SDfile and RDfile records, and
 * Rxnfiles. open picks the flavour from the format name and resets the options, parseOption reads
 * the bond length and the V2/V3 choice, and convert builds one record per molecule: a reaction
 * goes through writeRxn, any other molecule through writeMolfile, followed by the RDfile or SDfile
 * data fields. Both molfile writers first expand contracted S-groups in a copy, scale 2D
 * coordinates to the chosen bond length, and write atoms, bonds and then S-groups. The fields set
 * in open and parseOption are read by every later convert.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Exports MDL Molfiles (V2000, or V3000 with option {@code V3}), SDfiles (molfile, data fields of
 * the molecule properties and "$$$$"), RDfiles ($MFMT or $RFMT records with $DTYPE/$DATUM
 * fields) and Rxnfiles. Option {@code b#}: C-C bond length in the
 * output (default 0.825).
 */
public class MDLExport extends MolExportModule {
    /**
     * Target C-C bond length of 2D output; 2D coordinates are multiplied by bondLength /
     * MDLImport.BOND_LENGTH.
     */
    private double bondLength = MDLImport.MDL_BOND_LENGTH;
    /**
     * Flavour flags set in open from the format name; at most one of sdf, rxn and rdf is true, and
     * none is true for a plain molfile.
     */
    private boolean sdf;
    private boolean rxn;
    private boolean rdf;
    /**
     * Set by the V2 and V3 options; chooses writeMolfileV3 over writeMolfileV2.
     */
    private boolean v3000;

    public Object open(String fmtopts) throws MolExportException {
        // Defaults are restored on each open, so a b or V3 of an earlier export does not persist
        // into this one.
        bondLength = MDLImport.MDL_BOND_LENGTH;
        v3000 = false;
        Object r = super.open(fmtopts);
        // Without a format name the output is a plain molfile; the name is lowercased, so "SDF"
        // also selects sdf.
        String f = getFormat() != null ? getFormat().toLowerCase() : "mol";
        sdf = f.equals("sdf");
        rxn = f.equals("rxn");
        rdf = f.equals("rdf");
        // The RDfile header is written once, returned here in place of the superclass result, with
        // the current time in MM/dd/yy HH:mm form.
        if (rdf) {
            return "$RDFILE 1\n$DATM    "
                    + new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).format(new Date()) + "\n";
        }
        return r;
    }

    protected int parseOption(String opts, int idx) throws IllegalArgumentException {
        // A changed index means the superclass consumed an option of its own.
        int r = super.parseOption(opts, idx);
        if (r != idx) {
            return r;
        }
        char c = opts.charAt(idx);
        if (c == 'b') {
            // Takes the digits and dots after b, so b1.5 sets 1.5 and returns the index past it; a
            // bare b gives an empty string, which Double.parseDouble rejects, reported as an
            // IllegalArgumentException.
            int e = idx + 1;
            while (e < opts.length() && (Character.isDigit(opts.charAt(e))
                    || opts.charAt(e) == '.')) {
                e++;
            }
            try {
                bondLength = Double.parseDouble(opts.substring(idx + 1, e));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid bond length option: "
                        + opts.substring(idx, e));
            }
            return e;
        }
        // A match is taken to be a result past idx; V2 and V3 both consume exactly two characters.
        if (nextOpt(opts, idx, "V2") > idx) {
            v3000 = false;
            return idx + 2;
        }
        if (nextOpt(opts, idx, "V3") > idx) {
            v3000 = true;
            return idx + 2;
        }
        // Returning idx unchanged tells the caller the option is unknown here.
        return idx;
    }

    public Object convert(Molecule mol) throws MolExportException {
        // The structure written is preconvert's result, but the data fields below are read from
        // the argument mol.
        Molecule m = preconvert(mol);
        RxnMolecule r = RxnMolecule.getReaction(m);
        StringBuilder sb = new StringBuilder();
        if (rdf) {
            // RDfile records start with $RFMT for a reaction and $MFMT otherwise.
            sb.append(r != null ? "$RFMT\n" : "$MFMT\n");
        }
        if (r != null) {
            writeRxn(r, sb);
        } else {
            // The Rxnfile flavour needs a reaction; any other molecule fails the export.
            if (rxn) {
                throw new MolExportException("Not a reaction: cannot export to Rxnfile");
            }
            // For an RgMolecule only its root structure is written.
            if (m instanceof RgMolecule) {
                m = ((RgMolecule) m).getRoot();
            }
            writeMolfile(m, m.getName(), sb);
        }
        if (rdf) {
            // Each property becomes a $DTYPE/$DATUM pair; a null value gives an empty datum.
            for (int i = 0; i < mol.getPropertyCount(); i++) {
                String key = mol.getPropertyKey(i);
                String v = mol.getProperty(key);
                sb.append("$DTYPE ").append(key).append("\n$DATUM ")
                        .append(v != null ? v : "").append('\n');
            }
        }
        if (sdf) {
            for (int i = 0; i < mol.getPropertyCount(); i++) {
                String key = mol.getPropertyKey(i);
                String v = mol.getProperty(key);
                sb.append(">  <").append(key).append(">\n");
                // An SDfile item is its header line, the value ending in a newline, and a blank
                // line; an empty or null value leaves just the header and the blank line.
                if (v != null && v.length() != 0) {
                    sb.append(v);
                    if (!v.endsWith("\n")) {
                        sb.append('\n');
                    }
                }
                sb.append('\n');
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }

    /**
     * Program line of the header block: a time stamp in MMddyyHHmm, then 3D or 2D; every dimension
     * other than 3, including 0, is labelled 2D.
     */
    private static String header(int dim) {
        String date = new SimpleDateFormat("MMddyyHHmm", Locale.US).format(new Date());
        return "  Beldetia" + date + (dim == 3 ? "3D" : "2D");
    }

    private void writeRxn(RxnMolecule r, StringBuilder sb) {
        int nr = r.getComponentCount(RxnMolecule.REACTANTS);
        int np = r.getComponentCount(RxnMolecule.PRODUCTS);
        int na = r.getComponentCount(RxnMolecule.AGENTS);
        sb.append("$RXN\n").append(r.getName() != null ? r.getName() : "").append('\n');
        sb.append(header(r.getDim())).append("\n\n");
        // Counts line with %3d fields, agents added only when there are any; e.g. 2 reactants and
        // 1 product give "  2  1".
        sb.append(String.format("%3d%3d", nr, np));
        if (na > 0) {
            sb.append(String.format("%3d", na));
        }
        sb.append('\n');
        // Components follow in the same order as the counts, each after its own $MOL line.
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        for (int t : types) {
            for (int i = 0; i < r.getComponentCount(t); i++) {
                Molecule c = r.getComponent(t, i);
                sb.append("$MOL\n");
                writeMolfile(c, c.getName(), sb);
            }
        }
    }

    /** Writes a molfile (V2000, or V3000 with the V3 option). */
    void writeMolfile(Molecule m, String name, StringBuilder sb) {
        if (v3000) {
            writeMolfileV3(m, name, sb);
        } else {
            writeMolfileV2(m, name, sb);
        }
    }

    /** Writes an extended (V3000) molfile. */
    private void writeMolfileV3(Molecule m, String name, StringBuilder sb) {
        // Collects the copy's groups that were contracted, so only groups already expanded get
        // ESTATE=E.
        List<Sgroup> contracted = new ArrayList<Sgroup>();
        m = expandedCopy(m, contracted);
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        int dim = m.getDim();
        // Only 2D coordinates are scaled to the requested bond length; 3D keeps its values and 0D
        // writes all coordinates as zero.
        double s = dim == 2 ? bondLength / MDLImport.BOND_LENGTH : 1;
        sb.append(name != null ? name : "").append('\n');
        sb.append(header(dim)).append("\n\n");
        // Counts line in V2000 layout with zero counts and the V3000 marker; the real counts go
        // into the COUNTS line.
        sb.append("  0  0  0     0  0            999 V3000\n");
        sb.append("M  V30 BEGIN CTAB\n");
        sb.append(String.format("M  V30 COUNTS %d %d %d 0 %d\n", na, nb,
                writtenSgroups(m).size(), m.isAbsStereo() ? 1 : 0));
        sb.append("M  V30 BEGIN ATOM\n");
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            String sym = symbol(a);
            // A list atom is written as its element list in brackets, e.g. [N,O] or NOT [N,O],
            // instead of L.
            if ((a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST)
                    && a.getList() != null) {
                StringBuilder l = new StringBuilder(a.getAtno() == MolAtom.NOTLIST ? "NOT [" : "[");
                int[] list = a.getList();
                for (int k = 0; k < list.length; k++) {
                    l.append(k > 0 ? "," : "").append(MolAtom.symbolOf(list[k]));
                }
                sym = l.append(']').toString();
            }
            // A pseudo atom with an alias writes the alias, quoted by v30Value when it holds
            // blanks or quotes.
            if (a.getAtno() == MolAtom.PSEUDO && a.getAliasstr() != null
                    && a.getAliasstr().length() != 0) {
                sym = v30Value(a.getAliasstr());
            }
            // Index from 1, symbol, coordinates and atom map; Locale.US keeps a dot as the decimal
            // separator.
            sb.append(String.format(Locale.US, "M  V30 %d %s %.4f %.4f %.4f %d", i + 1, sym,
                    dim == 0 ? 0 : a.getX() * s, dim == 0 ? 0 : a.getY() * s,
                    dim == 3 ? a.getZ() : 0, a.getAtomMap()));
            if (a.getCharge() != 0) {
                sb.append(" CHG=").append(a.getCharge());
            }
            if (a.getMassno() != 0) {
                sb.append(" MASS=").append(a.getMassno());
            }
            int r = a.getRadical();
            // Radical codes: RAD1 is written as 2, singlet as 1, triplet as 3; any other value
            // writes no RAD.
            if (r == MolAtom.RAD1 || r == MolAtom.RAD2_SINGLET || r == MolAtom.RAD2_TRIPLET) {
                sb.append(" RAD=").append(r == MolAtom.RAD1 ? 2 : r == MolAtom.RAD2_SINGLET ? 1 : 3);
            }
            if (a.getValenceProp() >= 0) {
                // A valence property of 0 is written as -1; negative values write no VAL.
                sb.append(" VAL=").append(a.getValenceProp() == 0 ? -1 : a.getValenceProp());
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                // Each R-group atom names one group, hence the list count of 1.
                sb.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
            }
            sb.append('\n');
        }
        sb.append("M  V30 END ATOM\n");
        if (nb > 0) {
            sb.append("M  V30 BEGIN BOND\n");
            for (int i = 0; i < nb; i++) {
                MolBond b = m.getBond(i);
                int t = b.getType();
                int f = b.getFlags();
                // CFG: on single bonds up 1, wavy 2, down 3; a crossed double bond 2; anything
                // else writes no CFG.
                int cfg = 0;
                if (t == MolBond.SINGLE) {
                    int s1 = f & MolBond.STEREO1_MASK;
                    cfg = s1 == MolBond.WAVY ? 2 : s1 == MolBond.UP ? 1 : s1 == MolBond.DOWN ? 3 : 0;
                } else if (t == MolBond.DOUBLE && (f & MolBond.CT_CROSSED) != 0) {
                    cfg = 2;
                }
                // Bond atoms are given by their 1-based positions in m.
                sb.append(String.format("M  V30 %d %d %d %d", i + 1, t,
                        m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1));
                if (cfg != 0) {
                    sb.append(" CFG=").append(cfg);
                }
                sb.append('\n');
            }
            sb.append("M  V30 END BOND\n");
        }
        // S-groups go inside the CTAB block and use the same scale for data group positions.
        appendSgroupsV3(m, contracted, s, sb);
        sb.append("M  V30 END CTAB\nM  END\n");
    }

    /**
     * Writes the SGROUP block of an extended molfile: ATOMS, XBONDS, LABEL, CONNECT, PARENT,
     * ESTATE=E for expanded superatoms, SAP, and the FIELD... keys of data groups (FIELDINFO
     * holds the units, FIELDDISP the V2000 display columns).
     */
    private static void appendSgroupsV3(Molecule m, List<Sgroup> contracted, double s,
            StringBuilder sb) {
        // Same filter as the COUNTS line, so the group numbers k + 1 match the count written
        // there.
        List<Sgroup> l = writtenSgroups(m);
        if (l.isEmpty()) {
            return;
        }
        sb.append("M  V30 BEGIN SGROUP\n");
        for (int k = 0; k < l.size(); k++) {
            Sgroup sg = l.get(k);
            StringBuilder e = new StringBuilder();
            e.append(k + 1).append(' ').append(Sgroup.typeToString(sg.getType())).append(" 0");
            StringBuilder atoms = new StringBuilder();
            int n = 0;
            // Atoms not found in m (indexOf < 0) are skipped and not counted, so the ATOMS count n
            // matches its list.
            for (int i = 0; i < sg.getAtomCount(); i++) {
                int ai = m.indexOf(sg.getAtom(i));
                if (ai >= 0) {
                    atoms.append(' ').append(ai + 1);
                    n++;
                    // SAP entries are added to e during this loop, so in the line they come before
                    // ATOMS.
                    if (sg instanceof SuperatomSgroup && sg.getAtom(i).getAttach() != 0) {
                        e.append(" SAP=(3 ").append(ai + 1).append(" 0 ")
                                .append(sg.getAtom(i).getAttach()).append(')');
                    }
                }
            }
            e.append(" ATOMS=(").append(n).append(atoms).append(')');
            // Data groups get no XBONDS.
            if (sg.getType() != Sgroup.ST_DATA) {
                MolBond[] xb = sg.findCrossingBonds();
                if (xb.length > 0) {
                    e.append(" XBONDS=(").append(xb.length);
                    for (MolBond b : xb) {
                        e.append(' ').append(m.indexOf(b) + 1);
                    }
                    e.append(')');
                }
            }
            // The parent is numbered by its position in the written list; a parent that is missing
            // or not in that list gives no PARENT.
            int p = l.indexOf(sg.getParentSgroup());
            if (p >= 0) {
                e.append(" PARENT=").append(p + 1);
            }
            if (Sgroup.canHavePolymerSuperScript(sg.getType())) {
                int c = sg.getConnectivity();
                // Any connectivity other than head-to-head or either/unknown is written as HT.
                e.append(" CONNECT=").append(c == Sgroup.SCN_HEAD_TO_HEAD ? "HH"
                        : c == Sgroup.SCN_EITHER_UNKNOWN ? "EU" : "HT");
            }
            if (sg instanceof SuperatomSgroup && !contracted.contains(sg)) {
                e.append(" ESTATE=E");
            }
            if (sg instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) sg;
                StringBuilder v2 = new StringBuilder();
                // FIELDDISP reuses the V2000 SDD text: appendData writes SDT then SDD, line [1] is
                // the SDD line, and substring(11) drops "M  SDD ", the index "  0" and its blank,
                // starting at the x value.
                appendData(d, "  0", s, v2);
                String disp = v2.toString().split("\n")[1].substring(11);
                e.append(" FIELDNAME=").append(v30Value(d.getFieldName()));
                if (d.getUnits() != null) {
                    e.append(" FIELDINFO=").append(v30Value(d.getUnits()));
                }
                e.append(" FIELDDISP=").append(v30Value(disp));
                if (d.getQueryOp() != null) {
                    e.append(" QUERYOP=").append(v30Value(d.getQueryOp()));
                }
                for (int i = 0; i < d.getDataLineCount(); i++) {
                    e.append(" FIELDDATA=").append(v30Value(d.getDataLine(i)));
                }
            } else if (sg.getSubscript().length() != 0) {
                e.append(" LABEL=").append(v30Value(sg.getSubscript()));
            }
            // lines of at most 80 characters, continued by a '-' at their end
            String t = e.toString();
            // Long entries are cut into 72-character pieces ending in '-', which with "M  V30 "
            // makes 80 characters; a 150-character entry gives pieces of 72, 72 and 6.
            for (; t.length() > 72; t = t.substring(72)) {
                sb.append("M  V30 ").append(t, 0, 72).append("-\n");
            }
            sb.append("M  V30 ").append(t).append('\n');
        }
        sb.append("M  V30 END SGROUP\n");
    }

    /** A V3000 value: quoted (with doubled quotes) if empty or holding blanks or quotes. */
    private static String v30Value(String v) {
        // Null counts as empty, which is written as two quote characters.
        if (v == null) {
            v = "";
        }
        if (v.length() != 0 && v.indexOf(' ') < 0 && v.indexOf('"') < 0) {
            return v;
        }
        // Inner quotes are doubled, so a"b becomes "a""b" with the outer quotes added.
        return '"' + v.replace("\"", "\"\"") + '"';
    }

    /**
     * The S-groups written to molfiles: superatoms, data groups, the polymer kinds and mixtures
     * (not multiple and multicenter groups).
     */
    private static List<Sgroup> writtenSgroups(Molecule m) {
        List<Sgroup> l = new ArrayList<Sgroup>();
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // Multiple and multicenter groups are dropped; all other groups are kept in molecule
            // order.
            if (sg.getType() != Sgroup.ST_MULTIPLE && sg.getType() != Sgroup.ST_MULTICENTER) {
                l.add(sg);
            }
        }
        return l;
    }

    /**
     * A molfile holds the atoms of every group: a molecule with contracted groups is written
     * through an expanded copy.
     * @param contracted gets the groups that were contracted (groups of the copy)
     */
    private static Molecule expandedCopy(Molecule m, List<Sgroup> contracted) {
        boolean any = false;
        // Marks by index each group that is expandable and not expanded.
        boolean[] c = new boolean[m.getSgroupCount()];
        for (int i = 0; i < c.length; i++) {
            Sgroup sg = m.getSgroup(i);
            c[i] = sg instanceof Expandable && !((Expandable) sg).isExpanded();
            any |= c[i];
        }
        // With no contracted group the molecule itself is written and contracted stays empty.
        if (!any) {
            return m;
        }
        // The original is left unchanged; the marks are carried over by index, so contracted holds
        // groups of the clone, the ones the S-group writers compare against.
        Molecule x = m.cloneMolecule();
        for (int i = 0; i < c.length && i < x.getSgroupCount(); i++) {
            if (c[i]) {
                contracted.add(x.getSgroup(i));
            }
        }
        // Expansion happens after the list is filled, so it still records which groups were
        // contracted.
        x.expandSgroups();
        return x;
    }

    /**
     * Writes the S-group properties of a V2000 molfile (STY, SPL, SCN, SDS EXP, SAL, SBL, SAP,
     * SMT, and SDT, SDD, SCD, SED for data groups).
     * @param s coordinate scale
     */
    private static void appendSgroups(Molecule m, List<Sgroup> contracted, double s,
            StringBuilder sb) {
        List<Sgroup> l = writtenSgroups(m);
        List<String> sty = new ArrayList<String>();
        List<String> spl = new ArrayList<String>();
        List<String> scn = new ArrayList<String>();
        List<String> exp = new ArrayList<String>();
        for (int k = 0; k < l.size(); k++) {
            Sgroup sg = l.get(k);
            // First pass: one entry per group for each header property; k + 1 is the group's
            // number in every later line.
            sty.add(String.format(" %3d %3s", k + 1, Sgroup.typeToString(sg.getType())));
            int p = l.indexOf(sg.getParentSgroup());
            if (p >= 0) {
                spl.add(String.format(" %3d %3d", k + 1, p + 1));
            }
            if (Sgroup.canHavePolymerSuperScript(sg.getType())) {
                int c = sg.getConnectivity();
                scn.add(String.format(" %3d %-3s", k + 1, c == Sgroup.SCN_HEAD_TO_HEAD ? "HH"
                        : c == Sgroup.SCN_EITHER_UNKNOWN ? "EU" : "HT"));
            }
            if (sg instanceof SuperatomSgroup && !contracted.contains(sg)) {
                exp.add(String.format(" %3d", k + 1));
            }
        }
        // entries splits long lists into lines, 8 entries each (15 for SDS EXP); 10 STY entries
        // give lines of 8 and 2.
        entries(sb, "M  STY", sty, 8);
        entries(sb, "M  SPL", spl, 8);
        entries(sb, "M  SCN", scn, 8);
        entries(sb, "M  SDS EXP", exp, 15);
        for (int k = 0; k < l.size(); k++) {
            Sgroup sg = l.get(k);
            String idx = String.format("%3d", k + 1);
            List<String> sal = new ArrayList<String>();
            List<String> sap = new ArrayList<String>();
            for (int i = 0; i < sg.getAtomCount(); i++) {
                MolAtom a = sg.getAtom(i);
                int ai = m.indexOf(a);
                // Atoms not found in m are left out of SAL and SAP.
                if (ai < 0) {
                    continue;
                }
                sal.add(String.format(" %3d", ai + 1));
                if (sg instanceof SuperatomSgroup && a.getAttach() != 0) {
                    // Looks for a neighbour outside the group; if there are several the last one
                    // found is written, if none 0 is written.
                    int out = 0;
                    for (int j = 0; j < a.getBondCount(); j++) {
                        if (!sg.hasAtom(a.getBond(j).getOtherAtom(a))) {
                            out = m.indexOf(a.getBond(j).getOtherAtom(a)) + 1;
                        }
                    }
                    // SAP entry: attachment atom, outside atom or 0, and attachment number; at
                    // most 6 per line.
                    sap.add(String.format(" %3d %3d %-2d", ai + 1, out, a.getAttach()));
                }
            }
            entries(sb, "M  SAL " + idx, sal, 15);
            // Data groups get no SBL line.
            if (sg.getType() != Sgroup.ST_DATA) {
                List<String> sbl = new ArrayList<String>();
                for (MolBond b : sg.findCrossingBonds()) {
                    sbl.add(String.format(" %3d", m.indexOf(b) + 1));
                }
                entries(sb, "M  SBL " + idx, sbl, 15);
            }
            entries(sb, "M  SAP " + idx, sap, 6);
            if (sg instanceof DataSgroup) {
                // Data groups write SDT, SDD and SCD/SED; other groups write their subscript as
                // SMT when it is not empty.
                appendData((DataSgroup) sg, idx, s, sb);
            } else if (sg.getSubscript().length() != 0) {
                sb.append("M  SMT ").append(idx).append(' ').append(sg.getSubscript())
                        .append('\n');
            }
        }
    }

    /** Writes the SDT (field), SDD (display) and SCD/SED (data lines) of a data group. */
    private static void appendData(DataSgroup d, String idx, double s, StringBuilder sb) {
        int t = d.getFieldType();
        // Field types other than the four known ones give an empty type column.
        String type = t == DataSgroup.DT_FORMATTED ? "F" : t == DataSgroup.DT_NUMERIC ? "N"
                : t == DataSgroup.DT_TEXT ? "T" : t == DataSgroup.DT_URL ? "U" : "";
        // Fixed columns: name padded or cut to 30, type to 2, units to 20, query operator to 2,
        // then the query code; the replaceAll strips trailing blanks.
        String sdt = String.format("M  SDT %s %-30.30s%-2s%-20.20s%-2.2s%s", idx,
                d.getFieldName() != null ? d.getFieldName() : "", type,
                d.getUnits() != null ? d.getUnits() : "",
                d.getQueryOp() != null ? d.getQueryOp() : "",
                d.getQueryCode() != null ? d.getQueryCode() : "");
        sb.append(sdt.replaceAll("\\s+$", "")).append('\n');
        // A displayed character count of 0 or less is written as ALL.
        int chars = d.getDisplayedChars();
        // Position scaled like the atom coordinates, then D or A for detached or attached, A or R
        // for absolute or relative placement, and U when units are shown.
        sb.append(String.format(Locale.US, "M  SDD %s %10.4f%10.4f    %c%c%c   %3s%3d    %c %d\n",
                idx, d.getX() * s, d.getY() * s, d.isDataDetached() ? 'D' : 'A',
                d.isAbsolutePlacement() ? 'A' : 'R', d.isUnitDisplayed() ? 'U' : ' ',
                chars > 0 ? String.valueOf(chars) : "ALL", d.getDisplayedLines(),
                d.getTag(), d.getPos()));
        for (int i = 0; i < d.getDataLineCount(); i++) {
            String v = d.getDataLine(i);
            // Each 69-character chunk of a long data line is an SCD line and the rest an SED line;
            // 150 characters give two SCD lines of 69 and an SED of 12.
            for (; v.length() > 69; v = v.substring(69)) {
                sb.append("M  SCD ").append(idx).append(' ').append(v, 0, 69).append('\n');
            }
            sb.append("M  SED ").append(idx).append(' ').append(v).append('\n');
        }
    }

    /** Writes property lines of at most {@code per} entries after the head and the count. */
    private static void entries(StringBuilder sb, String head, List<String> e, int per) {
        // Each line holds the head, the number of entries in %3d and the entries; an empty list
        // writes nothing.
        for (int i = 0; i < e.size(); i += per) {
            int n = Math.min(per, e.size() - i);
            sb.append(head).append(String.format("%3d", n));
            for (int k = i; k < i + n; k++) {
                sb.append(e.get(k));
            }
            sb.append('\n');
        }
    }

    /** Writes a V2000 molfile. */
    private void writeMolfileV2(Molecule m, String name, StringBuilder sb) {
        List<Sgroup> contracted = new ArrayList<Sgroup>();
        m = expandedCopy(m, contracted);
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        int dim = m.getDim();
        // Same scaling rule as the V3000 writer.
        double s = dim == 2 ? bondLength / MDLImport.BOND_LENGTH : 1;
        sb.append(name != null ? name : "").append('\n');
        sb.append(header(dim)).append("\n\n");
        // Counts line: atoms, bonds and the chiral flag.
        sb.append(String.format("%3d%3d  0  0%3d  0  0  0  0  0999 V2000\n", na, nb,
                m.isAbsStereo() ? 1 : 0));
        List<String> props = new ArrayList<String>();
        List<int[]> chg = new ArrayList<int[]>();
        List<int[]> iso = new ArrayList<int[]>();
        List<int[]> rad = new ArrayList<int[]>();
        List<int[]> rgp = new ArrayList<int[]>();
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            double x = dim == 0 ? 0 : a.getX() * s;
            double y = dim == 0 ? 0 : a.getY() * s;
            double z = dim == 3 ? a.getZ() : 0;
            String sym = symbol(a);
            int c = a.getCharge();
            // Charge code of the atom block: +3 to 1, +2 to 2, +1 to 3, -1 to 5, -2 to 6, -3 to 7,
            // any other charge 0; every nonzero charge is also listed in M  CHG.
            int cc = c == 3 ? 1 : c == 2 ? 2 : c == 1 ? 3 : c == -1 ? 5 : c == -2 ? 6
                    : c == -3 ? 7 : 0;
            if (c != 0) {
                chg.add(new int[] {i + 1, c});
            }
            if (a.getMassno() != 0) {
                iso.add(new int[] {i + 1, a.getMassno()});
            }
            int r = a.getRadical();
            if (r == MolAtom.RAD1) {
                rad.add(new int[] {i + 1, 2});
            } else if (r == MolAtom.RAD2_SINGLET) {
                rad.add(new int[] {i + 1, 1});
            } else if (r == MolAtom.RAD2_TRIPLET) {
                rad.add(new int[] {i + 1, 3});
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                rgp.add(new int[] {i + 1, a.getRgroup()});
            }
            int val = a.getValenceProp();
            // Valence column: unset 0, zero valence 15, otherwise the value itself.
            int v = val < 0 ? 0 : val == 0 ? 15 : val;
            sb.append(String.format(Locale.US,
                    "%10.4f%10.4f%10.4f %-3s 0%3d  0  0  0%3d  0  0  0%3d  0  0\n",
                    x, y, z, sym, cc, v, a.getAtomMap()));
            // The condition reduces to having an alias: any such atom gets an A line with the
            // alias on the line after it.
            if ((a.getAtno() == MolAtom.PSEUDO || a.getAliasstr() != null)
                    && a.getAliasstr() != null) {
                props.add(String.format("A  %3d\n%s\n", i + 1, a.getAliasstr()));
            }
            if ((a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST)
                    && a.getList() != null) {
                int[] l = a.getList();
                // ALS line: atom number, list size, T for a NOT list and F otherwise, then each
                // symbol padded to 4 columns.
                StringBuilder ls = new StringBuilder(String.format("M  ALS %3d%3d %c ", i + 1,
                        l.length, a.getAtno() == MolAtom.NOTLIST ? 'T' : 'F'));
                for (int k = 0; k < l.length; k++) {
                    ls.append(String.format("%-4s", MolAtom.symbolOf(l[k])));
                }
                props.add(ls.append('\n').toString());
            }
        }
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            int f = b.getFlags();
            int st = 0;
            if (t == MolBond.SINGLE) {
                int s1 = f & MolBond.STEREO1_MASK;
                // V2000 bond stereo: up 1, wavy 4, down 6 on single bonds; 3 on crossed double
                // bonds.
                st = s1 == MolBond.WAVY ? 4 : s1 == MolBond.UP ? 1 : s1 == MolBond.DOWN ? 6 : 0;
            } else if (t == MolBond.DOUBLE && (f & MolBond.CT_CROSSED) != 0) {
                st = 3;
            }
            sb.append(String.format("%3d%3d%3d%3d  0  0  0\n", m.indexOf(b.getAtom1()) + 1,
                    m.indexOf(b.getAtom2()) + 1, t, st));
        }
        // Property order: alias blocks, then CHG, RAD, ISO, RGP, then atom lists, then S-groups,
        // then M  END.
        for (String p : props) {
            if (p.startsWith("A  ")) {
                sb.append(p);
            }
        }
        appendProp(sb, "CHG", chg);
        appendProp(sb, "RAD", rad);
        appendProp(sb, "ISO", iso);
        appendProp(sb, "RGP", rgp);
        for (String p : props) {
            if (p.startsWith("M  ")) {
                sb.append(p);
            }
        }
        appendSgroups(m, contracted, s, sb);
        sb.append("M  END\n");
    }

    private static void appendProp(StringBuilder sb, String kind, List<int[]> l) {
        // At most 8 atom/value pairs per line; 9 charges give "M  CHG  8" with eight pairs and "M
        // CHG  1" with the last.
        for (int i = 0; i < l.size(); i += 8) {
            int n = Math.min(8, l.size() - i);
            sb.append("M  ").append(kind).append(String.format("%3d", n));
            for (int k = i; k < i + n; k++) {
                sb.append(String.format(" %3d %3d", l.get(k)[0], l.get(k)[1]));
            }
            sb.append('\n');
        }
    }

    private static String symbol(MolAtom a) {
        int z = a.getAtno();
        // Query and special atom kinds get their fixed MDL symbols.
        switch (z) {
        case MolAtom.RGROUP:
            return "R#";
        case MolAtom.LIST:
        case MolAtom.NOTLIST:
            return "L";
        case MolAtom.ANY:
            return "A";
        case MolAtom.HETERO:
            return "Q";
        case MolAtom.LP:
            return "LP";
        default:
            break;
        }
        // Atomic numbers outside 1 to LIST - 1 that are not special kinds have no element symbol
        // and are written as *.
        if (z <= 0 || z >= MolAtom.LIST) {
            return "*";
        }
        return PeriodicSystem.getSymbol(z, 0);
    }
}
