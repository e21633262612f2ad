/*
 * Reads one MDL record per readMol call into a molecule or reaction. readMol gets the record text,
 * or reads the stream up to "M  END", splits it into lines and skips RDfile header lines. It then
 * hands the lines to readRxn or readMolfile. The fields lines, pos and lineOffset form a shared
 * cursor: line() advances pos, and error() turns pos and lineOffset into a file line number. V2000
 * fields are read by fixed columns. A V3000 body goes through the CDK reader, while its SGROUP
 * block is parsed here. 2D coordinates and data group positions are then scaled, and superatoms
 * not marked expanded are contracted.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import beldetia.marvin.io.formats.CdkMolConverter;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports MDL Molfiles (V2000, and V3000 through the CDK reader), SDfile and RDfile records and
 * Rxnfiles. 2D coordinates are scaled from the
 * MDL bond length (0.825) to the bond length of this code base (1.54).
 * A reaction is read into the root of an {@link RgMolecule} buffer (or into an
 * {@link RxnMolecule} buffer).
 */
public class MDLImport extends MolImportModule {
    /** C-C bond length in MDL files. */
    static final double MDL_BOND_LENGTH = 0.825;
    /** C-C bond length of the molecules. */
    static final double BOND_LENGTH = 1.54;

    /**
     * The current record split into lines; readMol sets it before any other reader method runs.
     */
    private String[] lines;
    /**
     * Index of the next line line() returns, which is also the count of lines consumed so far.
     */
    private int pos;
    /**
     * The record's start line count (0 without a record), added to pos in error line numbers.
     */
    private int lineOffset;

    /**
     * An RgMolecule can take both kinds of record: readMol makes a reaction or a plain Molecule
     * its root.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Returns false only when there is no record text and the stream yields no line at all;
     * otherwise it reads one molfile or reaction, or throws.
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String text = getRecordString();
        lineOffset = record != null ? record.getStartLineCount() : 0;
        if (text == null) {
            // Without a record the stream is read once and then dropped, so the next call finds
            // neither source and returns false.
            text = readAll(molInputStream);
            molInputStream = null;
            if (text == null) {
                return false;
            }
        }
        // The -1 limit keeps trailing empty lines, so the count matches the text. "\r\n" is tried
        // first so that a CRLF pair counts as one break and not two.
        lines = text.split("\r\n|\n|\r", -1);
        // The header skip below stops one line short of the end, so lines[pos] stays in range for
        // the $RXN test.
        pos = 0;
        // an RDfile record starts with its $MFMT or $RFMT line and registry numbers
        while (pos < lines.length - 1 && (lines[pos].startsWith("$MFMT")
                || lines[pos].startsWith("$RFMT") || lines[pos].startsWith("$MIREG")
                || lines[pos].startsWith("$MEREG") || lines[pos].startsWith("$RIREG")
                || lines[pos].startsWith("$REREG"))) {
            pos++;
        }
        // A reaction is first parsed into a fresh RxnMolecule. It is then copied into a
        // RxnMolecule target or set as the root of an RgMolecule; any other target is rejected
        // only after parsing.
        if (lines[pos].startsWith("$RXN")) {
            RxnMolecule rxn = new RxnMolecule();
            rxn.clearForImport("rxn");
            readRxn(rxn);
            if (mol instanceof RxnMolecule) {
                mol.clearForImport("rxn");
                copyReaction(rxn, (RxnMolecule) mol);
            } else if (mol instanceof RgMolecule) {
                mol.clearForImport("rxn");
                ((RgMolecule) mol).setRoot(rxn);
            } else {
                throw new MolFormatException("A reaction cannot be read into a "
                        + mol.getClass().getSimpleName());
            }
            return true;
        }
        // For an RgMolecule the molecule is parsed into a new Molecule set as its root, and the
        // name and dimension are copied back afterwards.
        Molecule target = mol;
        if (mol instanceof RgMolecule) {
            mol.clearForImport(formatName());
            target = new Molecule();
            ((RgMolecule) mol).setRoot(target);
        }
        target.clearForImport(formatName());
        readMolfile(target);
        if (target != mol) {
            mol.setName(target.getName());
            mol.setDim(target.getDim());
        }
        return true;
    }

    /**
     * Picks the import format name: "rdf" when the record's input format is "rdf", "sdf" when the
     * record has a non-empty property container, else "mol" (also when there is no record).
     */
    private String formatName() {
        String f = record != null ? record.getInputFormat() : null;
        if ("rdf".equals(f)) {
            return f;
        }
        return record != null && record.getPropertyContainer() != null
                && record.getPropertyContainer().size() != 0 ? "sdf" : "mol";
    }

    /**
     * Collects lines, each ending in '\n', up to and including the first "M  END". When the text
     * starts with "$RXN" it reads to the end of the stream instead, since a reaction holds one "M
     * END" per component. Returns null when not a single line was read.
     */
    private static String readAll(MolInputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String l;
        boolean any = false;
        while ((l = in.readLine()) != null) {
            sb.append(l).append('\n');
            any = true;
            if (l.startsWith("M  END") && !sb.toString().startsWith("$RXN")) {
                break;
            }
        }
        return any ? sb.toString() : null;
    }

    /**
     * Copies the components of each kind, reactants, then products, then agents, keeping their
     * order within a kind, and then the reaction name.
     */
    private static void copyReaction(RxnMolecule from, RxnMolecule to) {
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS};
        for (int t : types) {
            List<Molecule> l = new ArrayList<Molecule>();
            for (int i = 0; i < from.getComponentCount(t); i++) {
                l.add(from.getComponent(t, i));
            }
            for (Molecule m : l) {
                to.addComponent(m, t);
            }
        }
        to.setName(from.getName());
    }

    /** Creates the error of the line read last (its 1-based file line number is set). */
    private MolFormatException error(String msg) {
        MolFormatException e = new MolFormatException(msg);
        e.setLineNumberInFile(lineOffset + Math.max(pos, 1));
        return e;
    }

    /**
     * Every reader goes through here, so input ending early always ends in a MolFormatException.
     */
    private String line() throws MolFormatException {
        if (pos >= lines.length) {
            throw error("unexpected end of input");
        }
        return lines[pos++];
    }

    /**
     * Reads the $RXN header: name, program line, comment, then the counts line. Reactants sit in
     * columns 0-3 and products in 3-6; agents in 6-9 are optional and default to 0. Example:
     * counts "  2  1" gives 2 reactants, 1 product and no agents.
     */
    private void readRxn(RxnMolecule rxn) throws MolFormatException {
        line(); // $RXN
        rxn.setName(line().trim());
        line(); // program line
        line(); // comment
        String c = line();
        int nr = parseInt(c, 0, 3, "reactant count");
        int np = parseInt(c, 3, 6, "product count");
        int na = c.length() >= 9 ? parseIntOr(c, 6, 9, 0) : 0;
        for (int i = 0; i < nr + np + na; i++) {
            String l = line();
            // Lines up to the next "$MOL" are skipped; the molfile starts on the line after it.
            while (!l.startsWith("$MOL")) {
                l = line();
            }
            Molecule m = new Molecule();
            m.clearForImport("rxn");
            readMolfile(m);
            // Components are typed by their position. With nr=2 and np=1, i=0 and 1 are reactants
            // and i=2 is a product.
            int type = i < nr ? RxnMolecule.REACTANTS
                    : i < nr + np ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS;
            rxn.addComponent(m, type);
        }
    }

    /** Reads a V2000 molfile from the current line. */
    private void readMolfile(Molecule mol) throws MolFormatException {
        // The four header lines come first: name, program line, comment and counts. A counts line
        // ending in "V3000" sends the rest to readV3000, which needs exactly these four lines
        // consumed.
        String name = line();
        String prog = line();
        line(); // comment
        String counts = line();
        if (counts.trim().endsWith("V3000")) {
            readV3000(mol, name);
            return;
        }
        int na = parseInt(counts, 0, 3, "atom count");
        int nb = parseInt(counts, 3, 6, "bond count");
        // Chiral flag: columns 12-15 of the counts line equal to 1.
        boolean chiral = counts.length() >= 15 && parseIntOr(counts, 12, 15, 0) == 1;
        // Dimension code, such as "2D" or "3D", in columns 20-22 of the program line.
        String dimCode = prog.length() >= 22 ? prog.substring(20, 22) : "";
        mol.setName(name.trim().length() != 0 ? name.trim() : null);
        MolAtom[] atoms = new MolAtom[na];
        boolean hasZ = false;
        boolean hasXY = false;
        for (int i = 0; i < na; i++) {
            String l = line();
            // An atom line must reach at least the end of the symbol field (columns 31-34); this
            // also keeps the coordinate columns 0-30 in range.
            if (l.length() < 34) {
                throw error("invalid atom line: \"" + l + "\"");
            }
            double x = parseDouble(l, 0, 10);
            double y = parseDouble(l, 10, 20);
            double z = parseDouble(l, 20, 30);
            String sym = l.substring(31, Math.min(34, l.length())).trim();
            MolAtom a = createAtom(sym);
            a.setXYZ(x, y, z);
            hasZ |= z != 0;
            hasXY |= x != 0 || y != 0;
            // Mass difference in columns 34-36, applied only when the atom number is positive and
            // below MolAtom.LIST. Example: carbon's mass rounds to 12, so dm=1 gives mass number
            // 13.
            int dm = l.length() >= 36 ? parseIntOr(l, 34, 36, 0) : 0;
            if (dm != 0 && a.getAtno() > 0 && a.getAtno() < MolAtom.LIST) {
                int m = (int) Math.round(PeriodicSystem.getMass(a.getAtno())) + dm;
                a.setMassno(m);
            }
            // Charge code in columns 36-39: 1, 2 and 3 give +3, +2 and +1; 4 gives a RAD1 radical;
            // 5, 6 and 7 give -1, -2 and -3; any other value leaves the atom unchanged.
            int cc = l.length() >= 39 ? parseIntOr(l, 36, 39, 0) : 0;
            switch (cc) {
            case 1: a.setCharge(3); break;
            case 2: a.setCharge(2); break;
            case 3: a.setCharge(1); break;
            case 4: a.setRadical(MolAtom.RAD1); break;
            case 5: a.setCharge(-1); break;
            case 6: a.setCharge(-2); break;
            case 7: a.setCharge(-3); break;
            default: break;
            }
            // Valence in columns 48-51: 15 means valence 0, other positive values are used as they
            // are, and 0 sets nothing.
            int val = l.length() >= 51 ? parseIntOr(l, 48, 51, 0) : 0;
            if (val == 15) {
                a.setValenceProp(0);
            } else if (val > 0) {
                a.setValenceProp(val);
            }
            // Atom map number in columns 60-63; only positive values are set.
            int map = l.length() >= 63 ? parseIntOr(l, 60, 63, 0) : 0;
            if (map > 0) {
                a.setAtomMap(map);
            }
            atoms[i] = a;
            mol.add(a);
        }
        for (int i = 0; i < nb; i++) {
            String l = line();
            // Atom indices are 1-based in the file and become 0-based here; they are checked
            // against the atom count before use.
            int i1 = parseInt(l, 0, 3, "bond atom") - 1;
            int i2 = parseInt(l, 3, 6, "bond atom") - 1;
            int t = parseInt(l, 6, 9, "bond type");
            int st = l.length() >= 12 ? parseIntOr(l, 9, 12, 0) : 0;
            if (i1 < 0 || i1 >= na || i2 < 0 || i2 >= na) {
                throw error("invalid bond atom index");
            }
            int flags;
            // Bond types 1 to 8 become the flag value directly, and 9 becomes a coordination bond;
            // any other type fails.
            switch (t) {
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                flags = t;
                break;
            case 9:
                flags = MolBond.COORDINATION;
                break;
            default:
                throw error("invalid bond type " + t);
            }
            // Stereo in columns 9-12 counts only for single bonds (1 up, 6 down, 4 wavy) and for
            // crossed double bonds (3); other combinations are dropped.
            if (t == 1) {
                if (st == 1) {
                    flags |= MolBond.UP;
                } else if (st == 6) {
                    flags |= MolBond.DOWN;
                } else if (st == 4) {
                    flags |= MolBond.WAVY;
                }
            } else if (t == 2 && st == 3) {
                flags |= MolBond.CT_CROSSED;
            }
            mol.add(new MolBond(atoms[i1], atoms[i2], flags));
        }
        // The properties block comes after the bonds, so its CHG, ISO and RAD lines can override
        // the atom-block values read above.
        List<SuperatomSgroup> contracted = readProperties(mol, atoms);
        // "3D" or any nonzero z gives 3. Otherwise any nonzero x or y gives 2. All-zero
        // coordinates give 0 for more than one atom and 2 for a single atom or none. Example: one
        // atom at the origin gives 2.
        int dim = "3D".equals(dimCode) || hasZ ? 3 : (hasXY ? 2 : (na > 1 ? 0 : 2));
        mol.setDim(dim);
        if (dim == 2) {
            // The factor is 1.54/0.825, about 1.867, so an MDL bond of 0.825 becomes 1.54; z is
            // set to 0.
            double s = BOND_LENGTH / MDL_BOND_LENGTH;
            for (MolAtom a : atoms) {
                a.setXYZ(a.getX() * s, a.getY() * s, 0);
            }
        }
        // Must run after setDim, because data group positions are scaled only for 2D molecules.
        finishSgroups(mol, contracted);
        mol.setAbsStereo(chiral);
    }

    /**
     * Reads an extended (V3000) molfile, from its header to "M  END", through the CDK reader.
     */
    private void readV3000(Molecule mol, String name) throws MolFormatException {
        // pos-4 is the name line, so the rebuilt text given to CDK runs from the header through "M
        // END". In the same pass, entries between BEGIN SGROUP and END SGROUP are kept without
        // their "M  V30 " prefix for readSgroupsV3.
        int start = pos - 4;
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < pos; i++) {
            sb.append(lines[i]).append('\n');
        }
        List<String> sgLines = new ArrayList<String>();
        boolean inSg = false;
        while (true) {
            String l = line();
            sb.append(l).append('\n');
            if (l.startsWith("M  END")) {
                break;
            }
            // When the last kept entry ends in '-', its dash is dropped and the next line's text
            // is joined to it. Example: "1 DAT -" then "ATOMS=(1 2)" become "1 DAT ATOMS=(1 2)".
            int last = sgLines.size() - 1;
            if (l.startsWith("M  V30 BEGIN SGROUP") || l.startsWith("M  V30 END SGROUP")) {
                inSg = l.startsWith("M  V30 BEGIN");
            } else if (inSg && last >= 0 && sgLines.get(last).endsWith("-")) {
                String p = sgLines.get(last);
                sgLines.set(last, p.substring(0, p.length() - 1) + field7(l));
            } else if (inSg) {
                sgLines.add(field7(l));
            }
        }
        IAtomContainer ac;
        // Any CDK, I/O or runtime failure becomes a MolFormatException; its line number is that of
        // the "M  END" line, the last line read.
        try (MDLV3000Reader r = new MDLV3000Reader(new StringReader(sb.toString()))) {
            ac = r.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
        } catch (CDKException | IOException | RuntimeException e) {
            throw error("invalid V3000 molfile: " + e.getMessage());
        }
        CdkMolConverter.fromCdk(ac, mol);
        // The name is set after the conversion, so the header name line decides it; a blank name
        // becomes null.
        mol.setName(name.trim().length() != 0 ? name.trim() : null);
        // The conversion's dimension decides the scaling, with the same factor as for V2000.
        if (mol.getDim() == 2) {
            double s = BOND_LENGTH / MDL_BOND_LENGTH;
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom a = mol.getAtom(i);
                a.setXYZ(a.getX() * s, a.getY() * s, 0);
            }
        }
        // V3000 atom indices in the S-group entries are mapped by position, index i to atom i-1 of
        // mol.
        finishSgroups(mol, readSgroupsV3(mol, sgLines));
    }

    /** The text of a V3000 line after "M  V30 ". */
    private static String field7(String l) {
        // "M  V30 " is 7 characters long; a line with nothing after it gives "".
        return l.length() > 7 ? l.substring(7) : "";
    }

    /**
     * Scales the data group places of a 2D molecule from the MDL bond length, and contracts the
     * superatoms that are not marked expanded.
     */
    private static void finishSgroups(Molecule mol, List<SuperatomSgroup> contracted) {
        // The dim test in the loop condition skips scaling for molecules that are not 2D. Data
        // positions get the same 1.54/0.825 factor as the atoms.
        for (int i = 0; i < mol.getSgroupCount() && mol.getDim() == 2; i++) {
            if (mol.getSgroup(i) instanceof DataSgroup) {
                DataSgroup d = (DataSgroup) mol.getSgroup(i);
                d.setX(d.getX() * BOND_LENGTH / MDL_BOND_LENGTH);
                d.setY(d.getY() * BOND_LENGTH / MDL_BOND_LENGTH);
            }
        }
        for (SuperatomSgroup sg : contracted) {
            sg.contract(0);
        }
    }

    /** The superatoms of the groups read that are not marked expanded. */
    private static List<SuperatomSgroup> contractedOf(Map<Integer, Sgroup> sgs,
            List<Sgroup> expanded) {
        // The result follows HashMap iteration order, not group index order.
        List<SuperatomSgroup> res = new ArrayList<SuperatomSgroup>();
        for (Sgroup sg : sgs.values()) {
            if (sg instanceof SuperatomSgroup && !expanded.contains(sg)) {
                res.add((SuperatomSgroup) sg);
            }
        }
        return res;
    }

    /**
     * Reads the entries of a V3000 SGROUP block (continued lines joined): the groups that
     * {@link #newSgroup} creates, with ATOMS, SAP, LABEL, CONNECT, PARENT, ESTATE and the
     * FIELDNAME, FIELDINFO (units), FIELDDISP, QUERYOP and FIELDDATA keys of data groups.
     * @return the superatom groups to be shown contracted
     */
    private List<SuperatomSgroup> readSgroupsV3(Molecule mol, List<String> entries)
            throws MolFormatException {
        // Each entry has the group index, the type code and then key=value tokens. A type
        // newSgroup does not create leaves no group, so that entry's keys are skipped. Parents are
        // gathered first and linked only after all entries are read.
        Map<Integer, Sgroup> sgs = new HashMap<Integer, Sgroup>();
        List<Sgroup> expanded = new ArrayList<Sgroup>();
        Map<Sgroup, Integer> parents = new HashMap<Sgroup, Integer>();
        StringBuilder cont = new StringBuilder();
        for (String e : entries) {
            List<String> t = v30Tokens(e);
            // An entry needs at least two tokens and an integer first token to name a group;
            // otherwise idx is -1.
            int idx = t.size() > 1 ? parseIntOr(t.get(0), 0, t.get(0).length(), -1) : -1;
            if (idx >= 0) {
                newSgroup(mol, idx, t.get(1), sgs);
            }
            Sgroup sg = sgs.get(idx);
            for (int i = 2; sg != null && i < t.size(); i++) {
                // The key runs up to the first '='. A token without '=' gets key "" and keeps its
                // whole text as value.
                String k = t.get(i).substring(0, Math.max(t.get(i).indexOf('='), 0));
                String v = t.get(i).substring(k.length() + (k.length() != 0 ? 1 : 0));
                // Surrounding quotes are removed and doubled quotes collapsed. Example: "a""b"
                // becomes a"b.
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
                }
                // Only values starting with '(' are read as lists. Example: ATOMS=(3 1 2 5) gives
                // {1, 2, 5}.
                int[] n = v.startsWith("(") ? v30Ints(v) : new int[0];
                if (k.equals("ATOMS")) {
                    for (int a : n) {
                        mol.setSgroupParent(v30Atom(mol, a), sg, true);
                    }
                } else if (k.equals("SAP") && n.length >= 3) {
                    // A SAP list is (3 atom leaving-atom id); the attachment id at n[2] is set on
                    // the atom at n[0].
                    v30Atom(mol, n[0]).setAttach(n[2]);
                } else if (k.equals("LABEL")) {
                    sg.setSubscript(v);
                } else if (k.equals("CONNECT")) {
                    sg.setConnectivity(RepeatingUnitSgroup.connectivityOf(v));
                } else if (k.equals("PARENT")) {
                    parents.put(sg, parseIntOr(v, 0, v.length(), 0));
                } else if (k.equals("ESTATE") && v.equals("E")) {
                    expanded.add(sg);
                } else if (sg instanceof DataSgroup) {
                    DataSgroup d = (DataSgroup) sg;
                    if (k.equals("FIELDNAME")) {
                        d.setFieldName(v);
                    } else if (k.equals("FIELDINFO")) {
                        d.setUnits(v);
                    } else if (k.equals("QUERYOP")) {
                        d.setQueryOp(v);
                    } else if (k.equals("FIELDDISP") || k.equals("FIELDDATA")) {
                        // The value is wrapped as a V2000 SDD or SED line with the same readData
                        // columns: the 11-character prefix puts the value at column 11. FIELDDATA
                        // then completes one data line at once.
                        readData((k.equals("FIELDDISP") ? "M  SDD   0 " : "M  SED   0 ") + v, d,
                                cont);
                    }
                }
            }
        }
        // Linking after the loop lets a child come before its parent; a parent index naming no
        // group is ignored.
        for (Map.Entry<Sgroup, Integer> p : parents.entrySet()) {
            if (sgs.get(p.getValue()) != null) {
                sgs.get(p.getValue()).addChildSgroup(p.getKey());
            }
        }
        return contractedOf(sgs, expanded);
    }

    /** The atom of a 1-based V3000 atom index. */
    private MolAtom v30Atom(Molecule mol, int i) throws MolFormatException {
        // Accepts 1-based indices from 1 to the atom count and fails on any other.
        if (i < 1 || i > mol.getAtomCount()) {
            throw error("invalid atom index " + i);
        }
        return mol.getAtom(i - 1);
    }

    /** Splits a V3000 entry at the blanks outside quotes and parentheses. */
    private static List<String> v30Tokens(String e) {
        // Each '"' toggles quoting, and parentheses change the depth only outside quotes. A blank
        // splits only at depth 0 outside quotes, and runs of blanks give no empty tokens. Example:
        // 1 DAT ATOMS=(2 1 2) gives "1", "DAT" and "ATOMS=(2 1 2)".
        List<String> t = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : e.toCharArray()) {
            quoted ^= c == '"';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ' ' && !quoted && depth == 0) {
                if (cur.length() != 0) {
                    t.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() != 0) {
            t.add(cur.toString());
        }
        return t;
    }

    /** The numbers of a V3000 list "(n v1 ... vn)", without the count. */
    private int[] v30Ints(String v) throws MolFormatException {
        // After the parentheses are blanked and the text split, the leading count is skipped, not
        // compared. Example: "(2 4 7)" gives {4, 7}, and "(0)" or "()" gives an empty array.
        String[] p = v.replaceAll("[()]", " ").trim().split("\\s+");
        int[] r = new int[Math.max(p.length - 1, 0)];
        for (int i = 0; i < r.length; i++) {
            r[i] = parseInt(p[i + 1], 0, p[i + 1].length(), "list value");
        }
        return r;
    }

    /**
     * Reads the properties block up to "M  END".
     * @return the superatom groups to be shown contracted
     */
    private List<SuperatomSgroup> readProperties(Molecule mol, MolAtom[] atoms)
            throws MolFormatException {
        // Stops at "M  END", or before "$$$$" or "$MOL", stepping pos back so that line is read
        // again by the caller, as in readRxn's "$MOL" search. Running out of lines also ends the
        // block without error.
        boolean chgReset = false;
        boolean isoReset = false;
        boolean radReset = false;
        Map<Integer, Sgroup> sgs = new HashMap<Integer, Sgroup>();
        List<Sgroup> expanded = new ArrayList<Sgroup>();
        StringBuilder cont = new StringBuilder();
        while (pos < lines.length) {
            String l = line();
            if (l.startsWith("M  END") || l.startsWith("$$$$") || l.startsWith("$MOL")) {
                pos -= l.startsWith("M  END") ? 0 : 1;
                break;
            }
            // The alias text is on the next line, which is consumed even when the atom index is
            // out of range.
            if (l.startsWith("A  ")) {
                int i = parseInt(l, 3, 6, "atom index") - 1;
                String alias = line();
                if (i >= 0 && i < atoms.length) {
                    atoms[i].setAliasstr(alias);
                }
            } else if (l.startsWith("V  ")) {
                // atom value: kept as alias-like extra label
                int i = parseInt(l, 3, 6, "atom index") - 1;
                // The value text starts at column 7.
                if (i >= 0 && i < atoms.length && l.length() > 7) {
                    atoms[i].setExtraLabel(l.substring(7));
                }
            } else if (l.startsWith("M  CHG") || l.startsWith("M  ISO") || l.startsWith("M  RAD")
                    || l.startsWith("M  RGP")) {
                // The first line of each kind clears that property on all atoms, dropping the
                // atom-block values. Entries from later lines of the same kind then add up.
                String kind = l.substring(3, 6);
                int n = parseInt(l, 6, 9, "entry count");
                if (kind.equals("CHG") && !chgReset) {
                    chgReset = true;
                    for (MolAtom a : atoms) {
                        a.setCharge(0);
                    }
                } else if (kind.equals("ISO") && !isoReset) {
                    isoReset = true;
                    for (MolAtom a : atoms) {
                        a.setMassno(0);
                    }
                } else if (kind.equals("RAD") && !radReset) {
                    radReset = true;
                    for (MolAtom a : atoms) {
                        a.setRadical(MolAtom.RAD_OFF);
                    }
                }
                for (int k = 0; k < n; k++) {
                    // Entries are 8 columns each from column 9: a 4-column atom index and a
                    // 4-column value. Example: "M  CHG  2   1  -1   3   1" gives -1 on atom 1 and
                    // +1 on atom 3.
                    int o = 9 + 8 * k;
                    int i = parseInt(l, o, o + 4, "atom index") - 1;
                    int v = parseInt(l, o + 4, o + 8, "value");
                    if (i < 0 || i >= atoms.length) {
                        throw error("invalid atom index " + (i + 1));
                    }
                    MolAtom a = atoms[i];
                    if (kind.equals("CHG")) {
                        a.setCharge(v);
                    } else if (kind.equals("ISO")) {
                        a.setMassno(v);
                    } else if (kind.equals("RAD")) {
                        // Radical value 1 gives a singlet, 2 a RAD1 doublet, 3 a triplet, and any
                        // other value turns it off.
                        a.setRadical(v == 1 ? MolAtom.RAD2_SINGLET
                                : v == 2 ? MolAtom.RAD1 : v == 3 ? MolAtom.RAD2_TRIPLET
                                : MolAtom.RAD_OFF);
                    } else {
                        // An RGP entry turns the atom into an R-group atom with number v.
                        a.setAtno(MolAtom.RGROUP);
                        a.setRgroup(v);
                    }
                }
            } else if (l.startsWith("M  STY") || l.startsWith("M  SPL")
                    || l.startsWith("M  SCN")) {
                // These three share 8-column entries: the group index, then a value that is a type
                // code (STY), a parent index (SPL) or a connectivity (SCN). SCN and SPL entries
                // naming an unknown group are skipped.
                int n = parseInt(l, 6, 9, "entry count");
                for (int k = 0; k < n; k++) {
                    int o = 9 + 8 * k;
                    int sg = parseInt(l, o, o + 4, "S-group index");
                    String v = l.substring(Math.min(o + 4, l.length()),
                            Math.min(o + 8, l.length())).trim();
                    if (l.startsWith("M  STY")) {
                        newSgroup(mol, sg, v, sgs);
                    } else if (sgs.get(sg) != null && l.startsWith("M  SCN")) {
                        sgs.get(sg).setConnectivity(RepeatingUnitSgroup.connectivityOf(v));
                    } else if (sgs.get(sg) != null && sgs.get(parseIntOr(v, 0, 3, 0)) != null) {
                        sgs.get(parseIntOr(v, 0, 3, 0)).addChildSgroup(sgs.get(sg));
                    }
                }
            } else if (l.startsWith("M  SDS EXP")) {
                // Expanded group indices are 4 columns each from column 13, after a count in
                // columns 10-13.
                int n = parseInt(l, 10, 13, "entry count");
                for (int k = 0; k < n; k++) {
                    expanded.add(sgs.get(parseInt(l, 13 + 4 * k, 17 + 4 * k, "S-group index")));
                }
            } else if (l.startsWith("M  S") && l.length() > 10
                    && sgs.get(parseIntOr(l, 7, 10, 0)) instanceof DataSgroup
                    && readData(l, (DataSgroup) sgs.get(parseIntOr(l, 7, 10, 0)), cont)) {
                continue;
            } else if ((l.startsWith("M  SAL") || l.startsWith("M  SMT") || l.startsWith("M  SAP"))
                    && sgs.get(parseInt(l, 7, 10, "S-group index")) != null) {
                Sgroup sg = sgs.get(parseInt(l, 7, 10, "S-group index"));
                if (l.startsWith("M  SMT")) {
                    sg.setSubscript(l.length() > 11 ? l.substring(11).trim() : "");
                    continue;
                }
                boolean sal = l.startsWith("M  SAL");
                int n = parseInt(l, 10, 13, "entry count");
                for (int k = 0; k < n; k++) {
                    int o = 13 + (sal ? 4 : 11) * k;
                    int i = parseInt(l, o, o + 4, "atom index") - 1;
                    if (i < 0 || i >= atoms.length) {
                        throw error("invalid atom index " + (i + 1));
                    }
                    if (sal) {
                        mol.setSgroupParent(atoms[i], sg, true);
                    } else {
                        atoms[i].setAttach(parseIntOr(l, o + 8, o + 11, 1));
                    }
                }
            } else if (l.startsWith("M  ALS")) {
                // Atom in columns 7-10, list size in 10-13, a 'T' at column 14 for an exclusion
                // list, then 4-column element symbols from column 16. An out-of-range atom index
                // drops the list silently.
                int i = parseInt(l, 7, 10, "atom index") - 1;
                int n = parseInt(l, 10, 13, "list size");
                boolean not = l.length() > 14 && l.charAt(14) == 'T';
                int[] list = new int[n];
                for (int k = 0; k < n; k++) {
                    int o = 16 + 4 * k;
                    String s = l.substring(o, Math.min(o + 4, l.length())).trim();
                    list[k] = MolAtom.numOf(s);
                }
                if (i >= 0 && i < atoms.length) {
                    atoms[i].setAtno(not ? MolAtom.NOTLIST : MolAtom.LIST);
                    atoms[i].setList(list);
                }
            }
        }
        return contractedOf(sgs, expanded);
    }

    /**
     * Creates the group of an "M  STY" entry: superatom, data, polymer kinds, mixtures and
     * generic groups (multiple and multicenter groups are not read).
     */
    private static void newSgroup(Molecule mol, int idx, String code, Map<Integer, Sgroup> sgs) {
        // Scans the type codes 0 to ST_GRAFT, and a later match overrides an earlier one. With no
        // match t stays -1 and no group is created, so later lines for that index are skipped. A
        // repeated index replaces the earlier group in the map.
        int t = -1;
        for (int i = 0; i <= Sgroup.ST_GRAFT; i++) {
            t = Sgroup.typeToString(i).equals(code) ? i : t;
        }
        if (t == Sgroup.ST_SUPERATOM) {
            sgs.put(idx, new SuperatomSgroup(mol));
        } else if (t == Sgroup.ST_DATA) {
            sgs.put(idx, new DataSgroup(mol));
        } else if (Sgroup.isStructureChanging(t) && t != Sgroup.ST_MULTIPLE) {
            sgs.put(idx, new RepeatingUnitSgroup(mol, t));
        } else if (t >= 0 && t != Sgroup.ST_MULTIPLE && t != Sgroup.ST_MULTICENTER) {
            sgs.put(idx, new Sgroup(mol, t));
        }
    }

    /**
     * Reads a data group line: SDT (field name, type, units, query operator and value), SDD
     * (display), SCD (data continued) or SED (end of a data line).
     * @param cont the data continued so far
     * @return false for other lines
     */
    private boolean readData(String l, DataSgroup d, StringBuilder cont)
            throws MolFormatException {
        // The key is in columns 3-6. SDT columns: name 11-41, type 41-43, units 43-63, query
        // operator 63-65, query code to the end; empty units, operator or code become null.
        String k = l.substring(3, 6);
        if (k.equals("SDT")) {
            d.setFieldName(field(l, 11, 41));
            d.setFieldType(field(l, 41, 43));
            String u = field(l, 43, 63);
            d.setUnits(u.length() != 0 ? u : null);
            String op = field(l, 63, 65);
            d.setQueryOp(op.length() != 0 ? op : null);
            String q = field(l, 65, l.length());
            d.setQueryCode(q.length() != 0 ? q : null);
        } else if (k.equals("SDD")) {
            d.setX(parseDouble(l, 11, 21));
            d.setY(parseDouble(l, 21, 31));
            d.setDataDetached(field(l, 35, 36).equals("D"));
            d.setAbsolutePlacement(!field(l, 36, 37).equals("R"));
            d.setUnitDisplayed(field(l, 37, 38).equals("U"));
            d.setDisplayedChars(parseIntOr(l, 41, 44, 0));
            d.setDisplayedLines(parseIntOr(l, 44, 47, 0));
            d.setTag(l.length() > 51 ? l.charAt(51) : ' ');
            d.setPos(parseIntOr(l, 53, 56, 0));
        } else if (k.equals("SCD") || k.equals("SED")) {
            // Text from column 11 builds up in cont, and an SED line turns it into one data line.
            // cont is shared by all groups of one block.
            cont.append(l.length() > 11 ? l.substring(11) : "");
            if (k.equals("SED")) {
                d.addDataLine(cont.toString());
                cont.setLength(0);
            }
        } else {
            return false;
        }
        return true;
    }

    /** The trimmed columns b to e of a line ("" past its end). */
    private static String field(String l, int b, int e) {
        // The end is clipped to the line length, so a short line gives a shorter field and not an
        // exception.
        return b < l.length() ? l.substring(b, Math.min(e, l.length())).trim() : "";
    }

    /**
     * Maps special symbols: D and T become hydrogen with mass number 2 or 3; R#, A or *, Q, L and
     * LP become their query atom kinds. L lists are filled later from "M  ALS". When numOf gives
     * zero or less, the atom is a pseudo atom with the symbol as its alias.
     */
    private MolAtom createAtom(String sym) {
        if (sym.equals("D")) {
            MolAtom a = new MolAtom(1);
            a.setMassno(2);
            return a;
        }
        if (sym.equals("T")) {
            MolAtom a = new MolAtom(1);
            a.setMassno(3);
            return a;
        }
        if (sym.equals("R#")) {
            return new MolAtom(MolAtom.RGROUP);
        }
        if (sym.equals("A") || sym.equals("*")) {
            return new MolAtom(MolAtom.ANY);
        }
        if (sym.equals("Q")) {
            return new MolAtom(MolAtom.HETERO);
        }
        if (sym.equals("L")) {
            return new MolAtom(MolAtom.LIST);
        }
        if (sym.equals("LP")) {
            return new MolAtom(MolAtom.LP);
        }
        int z = MolAtom.numOf(sym);
        if (z <= 0) {
            MolAtom a = new MolAtom(MolAtom.PSEUDO);
            a.setAliasstr(sym);
            return a;
        }
        return new MolAtom(z);
    }

    /**
     * If the line ends inside the field, the field is cut at the line end; if it ends at or before
     * b, the field is missing and an error follows. Example: "  3" with columns 0-5 reads 3.
     */
    private int parseInt(String l, int b, int e, String what) throws MolFormatException {
        if (l.length() < e) {
            if (l.length() <= b) {
                throw error("missing " + what + ": \"" + l + "\"");
            }
            e = l.length();
        }
        try {
            return Integer.parseInt(l.substring(b, e).trim());
        } catch (NumberFormatException ex) {
            throw error("invalid " + what + ": \"" + l + "\"");
        }
    }

    /**
     * Any runtime failure, a bad number or a start past the line end, gives def; surrounding
     * blanks are trimmed first.
     */
    private static int parseIntOr(String l, int b, int e, int def) {
        try {
            return Integer.parseInt(l.substring(b, Math.min(e, l.length())).trim());
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /**
     * A text that does not parse as a number raises an error quoting the whole line.
     */
    private double parseDouble(String l, int b, int e) throws MolFormatException {
        try {
            return Double.parseDouble(l.substring(b, e).trim());
        } catch (NumberFormatException ex) {
            throw error("invalid coordinate: \"" + l + "\"");
        }
    }
}
