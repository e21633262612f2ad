/*
 * Imports a vMeta record into a Molecule. readMol first builds atoms for every group in the
 * VMNRecord. Group 0 goes straight into the target molecule, and every other group, in the
 * multi-group path, goes into its own molecule that later becomes an R-group of an RgMolecule. It
 * then adds the bonds, resolves R-group attachment points through the record's group connection
 * table, and turns position variations into multicenter sgroups and repeating units and moieties
 * into bracketed repeating-unit sgroups. Temporary QProps (FRAGID, GROUPID, ONC, NU, M…) carry
 * state between these steps and are cleared once used. Per-atom attributes are kept as
 * VMN_-prefixed QProps that the public getAttributeValue helpers read back. initMolImport(MRecord,
 * String) must run before readMol, because it sets the record and the optional companion data.
 */
package beldetia.marvin.io.formats.vmn;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.peptide.PeptideReader;
import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.Environment;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConfigUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * vMeta import class.
 */

public class VMNImport extends MolImportModule {
    private static final String NL = "\n";
    private static final String TAB = "\t";

    private static final String ATTACH_ATOM = "ATTACH_ATOM";
    private static final String ATTACH_BONDTYPE = "ATTACH_BONDTYPE";
    private static final String FRAGID = "FRAGID";
    private static final String ONC = "ONC";
    private static final String GROUPID = "GROUPID";
    private static final String ATTRIBUTE_PREFIX = "VMN_";
    private static final String AMN = "AMN";
    private static final String REPUNIT_PREFIX = "M";

    private static final int ATTACH_ATOM_STRLEN = ATTACH_ATOM.length();
    private static final int ATTACH_BONDTYPE_STRLEN = ATTACH_BONDTYPE.length();
    private static final int ATTRIBUTE_PREFIX_STRLEN = ATTRIBUTE_PREFIX.length();

    /**
     * Sentinel parent for attachments whose parent atom cannot be resolved; setAttachment compares
     * against it by identity and then skips setting an order on the parent.
     */
    private static final MolAtom UNKNOWN_PARENT_ATOM = new MolAtom(131);
    private static final Logger logger = Logger.getLogger(VMNImport.class.getName());

    /**
     * Loaded lazily on the first abbreviation lookup and shared by all instances through the
     * static field.
     */
    private static volatile AbbrevGroupCollection abbrevGroups = null;
    private static final String ABBREV_GROUP_FILE = "vmn.abbrevgroup";

    /**
     * Set by initMolImport; every read step in readMol dereferences it, so readMol fails with a
     * null record.
     */
    private VMNRecord record = null;
    /**
     * Lookup table from the companion AMN file, or null when that file is absent; setAttributes
     * skips all NU handling when it is null.
     */
    private VMNData data = null;
    /**
     * A single reader shared by all instances, used only to turn three-letter codes into residue
     * superatoms.
     */
    private static volatile PeptideReader peptideReader = new PeptideReader();

    // index: group ID (from VMNRecord.Group.ID)
    private MolAtom[][] groupMolAtoms = null;
    /**
     * Target molecule per group ID, parallel to groupMolAtoms: the main molecule for group 0, a
     * separate molecule for each R-group until addRGroup nulls it.
     */
    private Molecule[] groupMols = null;

    /*
     * @see beldetia.marvin.io.MolImportModule#initMolImport(beldetia.marvin.io.MRecord,
     *      java.lang.String)
     */
    public void initMolImport(MRecord mr, String fileName) throws IOException {
        // The cast assumes the record came from the vMeta reader; any other MRecord type throws
        // ClassCastException here.
        this.record = (VMNRecord)mr;
        this.data = null;

        if (fileName != null) {
            // The companion file name drops the last four characters and adds a matching-case
            // extension: "x.VMN" gives "x.AMN" and "x.vmn" gives "x.amn". Any name not ending in
            // ".VMN" is treated like the lower-case form.
            String amnFileName = fileName.endsWith(".VMN") ? fileName.substring(0, fileName.length() - 4) + ".AMN"
                    : fileName.substring(0,
                            fileName.length() - 4) + ".amn";

            if (new File(amnFileName).exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(
                        amnFileName));

                // The whole file is read as text and parsed by VMNData; when no companion file
                // exists, data stays null from the reset above.
                this.data = new VMNData(ConfigUtils.getContent(reader));
            }
        }
    }

    /*
     * @see beldetia.marvin.io.MolImportModule#initMolImport(beldetia.formats.MolInputStream)
     */
    public void initMolImport(MolInputStream is) throws IOException {
    }

    /*
     * @see beldetia.marvin.io.MolImportModule#setOptions(java.lang.String)
     */
    public void setOptions(String options) {
    }

    /*
     * @see beldetia.marvin.io.MolImportModule#readMol(beldetia.struc.Molecule)
     */
    public boolean readMol(Molecule mol) throws IOException {
        // Must come before readGroups, because setAttributes reads these attributes from the group
        // atoms while atoms are created.
        setRecordAtomAttributes();
        mol.clearForImport("vmn");
        mol.setDim(2); // the atoms get 2D coordinates
        mol.setName(this.record.molID);

        // Arrays are indexed directly by group ID, so they are sized one past the largest ID; IDs
        // with no group leave null slots.
        final int maxGroupID = getMaxGroupID() + 1;

        groupMolAtoms = new MolAtom[maxGroupID][];
        groupMols = new Molecule[maxGroupID];

        // After this call groupMolAtoms and groupMols hold the atom map and target molecule for
        // each group, which every later step indexes by group ID.
        readGroups(mol);

        if (mol instanceof RgMolecule) {
            addRGroups((RgMolecule)mol);
        }

        // Runs after the R-groups are added, so getRAtom can find the R atoms created for groups
        // in the scaffold.
        readPositionVariations(mol);

        CleanUtil.arrangeComponents(mol);

        // Create repeating unit and moiety sgroups
        readRepeatingUnits(mol);
        readMoieties(mol);
        // Sgroups are contracted only after all repeating-unit and moiety brackets exist, so the
        // brackets enclose the expanded atoms.
        mol.contractSgroups();
        mol.setGUIContracted(true);

        // Set v2000-type attachments on atoms from QProps
        clearQProps(mol);
        // clearQProps has to run after addRGroups, because setAttachment reads the GROUPID and ONC
        // values that it removes.
        mol.setGUIContracted(false);
        AttachmentUtil.convertToOld(mol);

        // Crossing bonds are recomputed after attachments have been converted, and before
        // fixSuperatomSgroupCoordinates reads the attach atoms.
        setSuperatomSgroupAttachAtoms(mol);

        fixSuperatomSgroupCoordinates(mol);

        mol.valenceCheck();

        // For debugging only
        if (logger.isLoggable(Level.FINE)) {
            fillAtomLabels(mol);
            logAttributes(mol);
        }

        return true;
    }

    // Update SuperatomSgroup attach points, find crossing bonds
    private static void setSuperatomSgroupAttachAtoms(Molecule mol) {
        // Iterates from the last sgroup down; only superatom sgroups are touched.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);

            if (sg.getType() == Sgroup.ST_SUPERATOM) {
                ((SuperatomSgroup)sg).updateSgroupCrossings();
            }
        }
    }

    /*
     * For superatom sgroups containing separate fragments where the superatom
     * atom's (i.e. invented atom) coordinates coincide with one of the
     * attachatoms (or coordinates become collinear after contracting sgroups),
     * the border of the superatom label is unclear. Set the coordinates of the
     * subfragment and the invented superatom so that this wil not happen.
     */
    private static void fixSuperatomSgroupCoordinates(Molecule mol) {
        // Tolerance for treating two x coordinates as equal; the nudge below moves an atom by
        // twice this amount.
        final double EPS = 0.00001;

        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);

            if (sg.getType() == Sgroup.ST_SUPERATOM) {
                MolAtom[] attachAtoms = ((SuperatomSgroup)sg).getAttachAtoms();

                if (attachAtoms.length == 2) {
                    MolAtom superAtomInvented = ((SuperatomSgroup)sg).getSuperAtom();

                    // The 2 attach atoms are in the same fragment
                    if (attachAtoms[0] == attachAtoms[1]) {
                        // The whole sgroup graph is shifted by the offset from the attach atom to
                        // the invented atom; for example, with the invented atom at (2, 1, 0) and
                        // the attach atom at (0.5, 1, 0), the translation is (1.5, 0, 0).
                        MoleculeGraph sgMg = sg.getSgroupGraph();
                        CTransform3D trans = new CTransform3D();
                        trans.setTranslation(superAtomInvented.getX() -
                                attachAtoms[0].getX(),
                                superAtomInvented.getY() -
                                attachAtoms[0].getY(),
                                superAtomInvented.getZ() -
                                attachAtoms[0].getZ());
                        sgMg.transform(trans);
                    } else { // The 2 attach atoms are in different fragments

                        // Attach atom 0 is pushed left of the invented atom and attach atom 1 to
                        // the right. For example, with the invented atom at x = 1.0 and attach 0
                        // at x = 1.000003, attach 0 moves to 0.99998.
                        for (int j = 0; j <= 1; j++) {

                            // If attach atom is collinear (X-wize) with
                            // superatom invented atom
                            if (Math.abs(attachAtoms[j].getX() -
                                            superAtomInvented.getX()) < EPS) {
                                if (j == 0) {
                                    attachAtoms[0].setX(superAtomInvented.getX() -
                                        2.0 * EPS);
                                } else {
                                    attachAtoms[1].setX(superAtomInvented.getX() +
                                        2.0 * EPS);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the bookkeeping QProps used while resolving attachments, across the graph union so
     * R-group member atoms are included.
     */
    private static void clearQProps(Molecule mol) {
        MoleculeGraph mg = mol.getGraphUnion();

        for (int i = mg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mg.getAtom(i);
            atom.setQProp(FRAGID, null);
            atom.setQProp(GROUPID, null);
            atom.setQProp(ONC, null);
        }
    }

    /*
     * Atom attributes stored in atom record need to be set in vMeta group
     * records.
     */
    private void setRecordAtomAttributes() {
        // Each attribute names its group by array index and its atom by a 1-based number; for
        // example, group 0 and atom 3 land on groups[0].atoms[2].
        for (int i = 0; i < this.record.atomAttributes.length; ++i) {
            final VMNRecord.AtomAttribute a = this.record.atomAttributes[i];

            this.record.groups[a.group].atoms[a.atom - 1].addAttribute(a.type,
                    a.value);
        }
    }

    /**
     * Returns 0 when every group ID is 0 or there are no groups, so the per-group arrays always
     * get at least one slot.
     */
    private int getMaxGroupID() {
        int maxGroupID = 0;

        for (int i = 0; i < this.record.groups.length; ++i) {
            maxGroupID = Math.max(this.record.groups[i].ID, maxGroupID);
        }

        return maxGroupID;
    }

    /**
     * Reads records from groups.
     * 
     * @param mol molecule to extend
     * @throws MolFormatException if the record has R-groups but mol is not an RgMolecule
     */
    private void readGroups(Molecule mol) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logGroupConnections(this.record);
        }

        // A record holding only group 0 is read into the molecule as is, with no RgMolecule
        // requirement.
        if ((this.record.groups.length == 1) && (this.record.groups[0].ID == 0)) {
            readAtoms(mol, this.record.groups[0]);
            readBonds(this.record.groups[0]);
        } else if (mol instanceof RgMolecule) {
            // Create group molecules
            RgMolecule rmol = (RgMolecule)mol;

            // All groups' atoms are created before any bonds, so each group's atom map and target
            // molecule exist when readBonds looks them up.
            for (int i = 0; i < this.record.groups.length; ++i) {
                final VMNRecord.Group group = this.record.groups[i];

                if (group.ID == 0) {
                    // add atoms to molecule directly
                    readAtoms(rmol, group);
                } else {
                    // add atoms to dummy structures
                    readRGroupAtoms(group);
                }
            }

            // Add bonds to group molecules or to the main molecule.
            for (int i = 0; i < this.record.groups.length; ++i) {
                final VMNRecord.Group group = this.record.groups[i];
                readBonds(group);
            }
        } else {
            // Reached for a multi-group record, or a single group with a nonzero ID, when the
            // target is not an RgMolecule.
            throw new MolFormatException(
                    "Rgroups can only be added to an RgMolecule.");
        }
    }

    /**
     * Reads attachments.
     * 
     * @param mol main molecule containing at least one R-group.
     */
    private void addRGroups(RgMolecule mol) throws IOException {
        // For each group other than 0, attachments are read while its molecule still exists,
        // because addRGroup then splits the molecule and clears its slot.
        for (int i = 0; i < this.record.groups.length; ++i) {
            final VMNRecord.Group group = this.record.groups[i];

            if (group.ID != 0) {
                readAttachments(mol, group);
                addRGroup(mol, group.ID);
            }
        }
    }

    /**
     * amap[i] holds the atom made from group-level atom number i + 1, which is how readBonds and
     * readAttachment translate 1-based numbers into atoms.
     */
    private void readAtoms(Molecule mol, VMNRecord.Group group) {
        MolAtom[] amap = new MolAtom[group.atoms.length];

        for (int i = 0; i < group.atoms.length; i++) {
            amap[i] = createAtom(mol, group.atoms[i]);
            setAttributes(amap[i], group.atoms[i], group.ID);
        }

        this.groupMolAtoms[group.ID] = amap;
        this.groupMols[group.ID] = mol;
    }

    /**
     * Each R-group gets a fresh 2D molecule, prepared the same way as the main one, which
     * readAtoms records as that group's target.
     */
    private void readRGroupAtoms(VMNRecord.Group group) {
        Molecule rgMol = new Molecule();
        rgMol.clearForImport("vmn");
        rgMol.setDim(2);
        readAtoms(rgMol, group);
    }

    private void readBonds(VMNRecord.Group group) {
        // Holds aromatic bonds until every bond of the group has been added, when they are given
        // their type.
        ArrayList dat = new ArrayList();

        Molecule mol = this.groupMols[group.ID];
        MolAtom[] amap = this.groupMolAtoms[group.ID];

        for (int j = 0; j < group.atoms.length; j++) {
            final VMNRecord.Atom atom1 = group.atoms[j];
            final MolAtom newatom1 = amap[j];

            for (int k = 0; k < atom1.bonds.length; k++) {
                final VMNRecord.Bond bond = atom1.bonds[k];

                // bond.ligand is a 1-base group-level atom number
                int l = bond.ligand - 1;

                // Each bond is listed on both of its atoms, so it is created only from the
                // lower-numbered end. A ligand of 0 gives l = -1; such an entry is an R-group
                // attachment, handled in readAttachments instead.
                if (l >= 0 && l > j) {
                    // a bond between two actual atoms

                    // group-level atom number -> atom index in amap[]
                    MolAtom newatom2 = amap[l];
                    MolBond newbond = new MolBond(newatom1, newatom2);
                    int type = getMolBondType(bond.type);

                    // Aromatic bonds are collected and their type is set only after every bond of
                    // the group exists, as the following comment says.
                    if (type == MolBond.AROMATIC) {
                        // type is set after all bonds have been added
                        dat.add(newbond);
                    } else {
                        newbond.setType(type);
                    }

                    // hasFirst is true when newatom1 comes before newatom2 in the molecule, and it
                    // decides which wedge value the stereo code maps to.
                    final boolean hasFirst = mol.indexOf(newatom1) < mol.indexOf(newatom2);
                    newbond.setFlags(getMolBondStereo1(bond.stereo, hasFirst), MolBond.STEREO1_MASK);

                    mol.add(newbond);

                    // Forming a real bond to a superatom uses up one of its free attachment
                    // points, so the counters on its atoms are lowered.
                    if (newatom1 instanceof SgroupAtom) {
                        decreaseAttachments((SgroupAtom)newatom1);
                    }

                    if (newatom2 instanceof SgroupAtom) {
                        decreaseAttachments((SgroupAtom)newatom2);
                    }
                }
            }
        }

        for (Iterator i = dat.iterator(); i.hasNext();) {
            ((MolBond)i.next()).setType(MolBond.AROMATIC);
        }
    }

    /**
     * Reads attachment points, and attaches the R-group's id onto the appropriate
     * atoms.
     * 
     * @param mol molecule to extend
     * @param group group to read attachment data from
     */
    private void readAttachments(RgMolecule mol, VMNRecord.Group group) {
        // Fragment IDs of the group molecule are stored as FRAGID on each atom, so
        // findGroupConnections can match a connection's child atom to the fragment of the
        // attaching atom.
        Molecule cpt = this.groupMols[group.ID];

        int[] fragids = cpt.findComponentIds();

        for (int i = cpt.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = cpt.getAtom(i);
            int fragid = fragids[i];

            atom.setQProp(FRAGID, fragid);
        }

        MolAtom[] amap = this.groupMolAtoms[group.ID];

        for (int j = 0; j < group.atoms.length; j++) {
            final VMNRecord.Atom atm = group.atoms[j];
            final MolAtom newatom1 = amap[j];

            for (int k = 0; k < atm.bonds.length; k++) {
                final VMNRecord.Bond bond = atm.bonds[k];

                // A ligand of 0 marks an attachment bond, whose negative type packs both the
                // attachment order and the bond type.
                if (bond.ligand == 0) {
                    final int onc = getONC(bond.type);
                    final int type = getMolBondType(getBondType(bond.type));
                    final int g0 = findGroupConnections(group.ID,
                            newatom1.getQPropAsInt(FRAGID));

                    // ONC and GROUPID are stored before readAttachment, because setAttachment
                    // reads them back from the atom.
                    newatom1.setQProp(ONC, onc);
                    newatom1.setQProp(GROUPID, group.ID);

                    this.readAttachment(newatom1, group.ID, g0, onc, type);
                }
            }
        }
    }

    /**
     * recursive call
     */
    private void readAttachment(MolAtom newatom, int groupID, int g0, int onc,
            int type) {
        if (g0 == -1) {
            logger.fine("readAttachment: groupID=" + groupID + 
                       " g0=" + g0 + " onc=" + onc +
                       " - attachment point cannot be read");
            setAttachment(newatom, UNKNOWN_PARENT_ATOM, type, groupID);
            return;
        }

        logger.fine("readAttachment: groupID=" + groupID + " g0=" +
                   g0 + " onc=" + onc);

        // g0 is the first connection row for this group and fragment, and onc counts from 1; for
        // example, g0 = 4 and onc = 2 select row 5.
        final VMNRecord.GroupConnection conn = this.record.groupConnections[g0 +
                onc - 1];

        if (conn.child != groupID) {
            logger.fine("readAttachment: groupID=" + groupID + " g0=" + g0 +
                       " onc=" + onc +
                        " - inconsistent attachment data: conn.child (" +
                        conn.child + ") != groupID (" + groupID + ")");
            setAttachment(newatom, UNKNOWN_PARENT_ATOM, type, groupID);
            return;
        }

        // A positive parentAtom is a 1-based atom number in the parent group. A negative one sends
        // the lookup to the parent's own connection rows, with -parentAtom as the order; for
        // example, -2 continues with onc 2 in the parent group.
        int parent = conn.parent;
        int parentAtom = conn.parentAtom;
        assert parentAtom != 0;

        if (parentAtom > 0) {
            setAttachment(newatom, this.groupMolAtoms[parent][parentAtom - 1],
                          type, groupID);
        } else {
            logger.fine("groupID=" + groupID + " - redirecting to parent table, parentID=" +
                       parent);
            this.readAttachment(newatom, parent, this.findGroupConnections(parent),
                    -parentAtom, type);
        }
    }

    /**
     * The attach order comes from the ONC QProp and the group ID used for the order from the
     * GROUPID QProp, both set in readAttachments. After a redirect, the groupID argument can
     * differ from that QProp.
     */
    private static void setAttachment(MolAtom newatom, MolAtom parentAtom,
            int type, int groupID) {
        int qpropGroupID = newatom.getQPropAsInt(GROUPID);
        int qpropONC = newatom.getQPropAsInt(ONC);

        AttachmentUtil.setAttach(newatom, qpropONC);
        if (parentAtom != UNKNOWN_PARENT_ATOM) {
            AttachmentUtil.setOrder(parentAtom, qpropGroupID, qpropONC, groupID);
        }

        // The parent atom and bond type are kept as QProps only when FINE logging is on, for
        // fillAtomLabel to show.
        if (logger.isLoggable(Level.FINE)) {
            newatom.setQProp(ATTACH_ATOM + qpropONC, parentAtom);
            newatom.setQProp(ATTACH_BONDTYPE + qpropONC, type);
        }
    }

    private void readPositionVariations(Molecule mol) {
        // always one scaffold ...
        MolAtom[] molAtoms = this.groupMolAtoms[0];

        // ... with multiple positional variations
        for (int i = 0; i < this.record.positionVariations.length; i++) {
            final VMNRecord.PositionVariation variation = 
                this.record.positionVariations[i];

            for (int j = 0; j < variation.groups.length; ++j) {
                int id = variation.groups[j];
                // A new multicenter sgroup is built over the same scaffold atoms for every R-group
                // ID listed in the variation.
                MulticenterSgroup multiSg = new MulticenterSgroup(mol);

                // create multicenter
                int[] atoms = variation.atoms;

                for (int k = 0; k < atoms.length; k++) {
                    mol.setSgroupParent(molAtoms[atoms[k] - 1], multiSg, true);
                }

                multiSg.addCentralAtom();

                // create bond between multicenter atom and R atom
                MolAtom multiAtom = multiSg.getCentralAtom();
                // getRAtom returns the highest-indexed atom with that R-group ID, or null when
                // there is none; in that case the multicenter sgroup is left unbonded and a
                // warning is logged.
                MolAtom rAtom = getRAtom(id, mol);

                if (rAtom != null) {
                    mol.add(new MolBond(rAtom, multiAtom));
                } else {
                    logger.warning("readPositionVariations: no R-atom with ID: " +
                            id);
                }
            }
        }
    }

    /**
     * The scaffold is processed first, then every member of every R-group, since NU QProps can sit
     * on atoms of either.
     */
    private void readRepeatingUnits(Molecule mol) {
        readRepeatingUnits0(mol);

        if (mol instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule)mol;

            for (int i = rmol.getRgroupCount() - 1; i >= 0; i--) {
                for (int j = rmol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    readRepeatingUnits0(rmol.getRgroupMember(i, j));
                }
            }
        }
    }

    private void readRepeatingUnits0(Molecule mol) {
        int atomcount = mol.getAtomCount();

        for (int i = 0; i < atomcount; i++) {
            // NU is -1 unless setAttributes stored a unit number of 100 or more together with its
            // name under "M" + number.
            int nu_qprop = mol.getAtom(i).getQPropAsInt("NU");

            if (-1 != nu_qprop) {
                // For NU 101 the key is "M101", whose QProp holds the unit name used as the
                // bracket subscript.
                String mkey = REPUNIT_PREFIX + nu_qprop;
                String subscript = (String)mol.getAtom(i).getQProp(mkey);

                // Create new repeating unit Sgroup
                RepeatingUnitSgroup rusg = new RepeatingUnitSgroup(mol, "ht",
                        2);

                // The scan starts at i and clears NU on each matching atom, so every unit number
                // produces exactly one sgroup, at its first atom.
                for (int j = i; j < atomcount; j++) {
                    MolAtom nu_atom = mol.getAtom(j);

                    if (nu_qprop == nu_atom.getQPropAsInt("NU")) {
                        mol.setSgroupParent(nu_atom, rusg, true);

                        // An atom belonging to a superatom also moves that superatom's sgroup
                        // under the repeating unit as a child.
                        if (nu_atom instanceof SgroupAtom) {
                            setParentSgroup(((SgroupAtom)nu_atom).getSgroup(),
                                    rusg);
                        }

                        nu_atom.setQProp(mkey, null);
                        nu_atom.setQProp("NU", null);
                    }
                }

                // Multicenter central atoms join the unit before the bracket coordinates are
                // generated, so the brackets can account for them.
                addCentralAtoms(mol, rusg);
                DrawingUtil.generateBracketCoords(rusg, 1);
                rusg.setSubscript(subscript);
            }
        }
    }

    private void readMoieties(Molecule mol) {
        // Moiety atom numbers index group 0's atoms, and fragids from mol are read at those same
        // indices.
        MolAtom[] atoms = this.groupMolAtoms[0];
        int[] fragids = null;

        for (int i = 0; i < this.record.moieties.length; i++) {
            final VMNRecord.Moiety moiety = this.record.moieties[i];

            // Only moieties whose coefficient range is not exactly 1 to 1 get a bracket; for
            // example, min 2 and max 4 give the subscript "2-4".
            if ((moiety.minCoefficient != 1) || (moiety.maxCoefficient != 1)) {
                if (fragids == null) {
                    // Fragment IDs are computed once, on first need, and reused for later
                    // moieties.
                    fragids = mol.getFragIds();
                }

                RepeatingUnitSgroup rusg = new RepeatingUnitSgroup(mol,
                        2);

                // The whole fragment that contains the moiety's first atom is put inside the
                // bracket.
                int fragid = fragids[moiety.firstAtom - 1];

                for (int j = 0; j < atoms.length; j++) {
                    if (fragids[j] == fragid) {
                        mol.setSgroupParent(atoms[j], rusg, true);

                        if (atoms[j] instanceof SgroupAtom) {
                            setParentSgroup(((SgroupAtom)atoms[j]).getSgroup(),
                                    rusg);
                        }
                    }
                }

                addCentralAtoms(mol, rusg);
                DrawingUtil.generateBracketCoords(rusg, 1);
                rusg.setSubscript("" + moiety.minCoefficient + "-" +
                    moiety.maxCoefficient);
            }
        }
    }

    /**
     * Detaches sg from any previous parent before adding it to rusg, so the sgroup ends up with a
     * single parent.
     */
    private static void setParentSgroup(Sgroup sg, Sgroup rusg) {
        Sgroup psg = sg.getParentSgroup();

        if (psg != null) {
            psg.removeChildSgroup(sg);
        }

        rusg.addChildSgroup(sg);
    }

    /**
     * Checks every multicenter sgroup in the molecule against this one repeating unit.
     */
    private static void addCentralAtoms(Molecule mol, RepeatingUnitSgroup rusg) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);

            // The central atom of a multicenter group is added only when every center atom lies
            // inside the repeating unit.
            if (sg.getType() == Sgroup.ST_MULTICENTER) {
                boolean in = true;

                for (int j = sg.getAtomCount() - 1; j >= 0; j--) {
                    if (!rusg.hasAtom(sg.getAtom(j))) {
                        in = false;

                        break;
                    }
                }

                if (in) {
                    mol.setSgroupParent(((MulticenterSgroup)sg).getCentralAtom(),
                        rusg, true);
                }
            }
        }
    }

    /**
     * Scans from the last atom down and returns the first match, so the highest-indexed atom wins
     * when several share an ID.
     */
    private static MolAtom getRAtom(int id, Molecule mol) {
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = mol.getAtom(i);

            if (a.getRgroup() == id) {
                return a;
            }
        }

        return null;
    }

    /**
     * Runs only when FINE logging is on, and writes QProp details into each atom's extra label.
     */
    private static void fillAtomLabels(Molecule mol) {
        MoleculeGraph mg = mol.getGraphUnion();

        for (int i = mg.getAtomCount() - 1; i >= 0; i--) {
            fillAtomLabel(mol, mg.getAtom(i));
        }
    }

    @SuppressWarnings({"all"})
    private static void fillAtomLabel(Molecule mol, MolAtom atom) {
        // Keys starting with "ATTACH_ATOM" end in the attach order and are paired with the
        // same-numbered ATTACH_BONDTYPE key. VMN_ keys show attribute values by their short name.
        for (Iterator it = atom.getQPropNames().iterator(); it.hasNext();) {
            String qpropName = (String)it.next();

            if (qpropName.startsWith(ATTACH_ATOM)) {
                MolAtom parentAtom = (MolAtom)atom.getQProp(qpropName);
                int id = Integer.parseInt(qpropName.substring(ATTACH_ATOM_STRLEN));
                int bondtype = atom.getQPropAsInt(ATTACH_BONDTYPE +
                        id);

                fillAtomLabel(mol, atom, id, parentAtom, bondtype);
            } else if (qpropName.startsWith(ATTRIBUTE_PREFIX)) {
                fillAtomLabel(atom, qpropName.substring(ATTRIBUTE_PREFIX_STRLEN),
                        atom.getQPropAsInt(qpropName));
            }
        }
    }

    private static void fillAtomLabel(Molecule mol, MolAtom atom, int id,
            MolAtom parentAtom, int bondtype) {
        // Produces text such as "2:a5:b1", meaning order 2, parent at 1-based index 5 in mol, and
        // bond type 1.
        fillAtomLabel(atom, "" + id + ":a" + (mol.indexOf(parentAtom) + 1) +
            ":b" + bondtype);
    }

    private static void fillAtomLabel(MolAtom atom, String step, int value) {
        fillAtomLabel(atom, step + "=" + value);
    }

    private static void fillAtomLabel(MolAtom atom, String step, String value) {
        fillAtomLabel(atom, step + "=" + value);
    }

    /**
     * Appends to any existing extra label with "; " between entries; for example, "MU=2-5"
     * followed by "SP=3" gives "MU=2-5; SP=3".
     */
    private static void fillAtomLabel(MolAtom atom, String s) {
        StringBuffer buf = new StringBuffer();

        String l = atom.getExtraLabel();

        if (l != null) {
            buf.append(l + "; ");
        }

        buf.append(s);
        atom.setExtraLabel(new String(buf));
    }

    /**
     * Add contents of a group to the molecule as an R-group.
     * 
     * @param mol molecule to extend
     * @param id group id determining the corresponding rgroup id
     */
    private void addRGroup(RgMolecule mol, int id) {
        // Each disconnected fragment of the group molecule becomes a separate member of the
        // R-group with the same ID.
        Molecule[] frags = this.groupMols[id].convertToFrags();

        for (int i = 0; i < frags.length; ++i) {
            frags[i].setGUIContracted(true);
            mol.addRgroup(id, frags[i]);
        }

        // Clearing the slot means readAttachments and readBonds must not run for this group
        // afterwards.
        this.groupMols[id] = null; // free memory!
    }

    private MolAtom createAtom(Molecule mol, VMNRecord.Atom newatom) {
        MolAtom atom = null;
        // numOf returns 0 when the type is not an element symbol; the type is then tried in turn
        // as an R-group reference, a peptide code, an abbreviation, and finally an alias atom
        // holding the text.
        int an = MolAtom.numOf(newatom.type);

        if (an == 0) {
            // Types such as "G3" give R-group 3; "G" on its own, or "G" followed by non-digits,
            // gives 0.
            int gid = getRGroupID(newatom.type);

            if (gid != 0) {
                // r group
                atom = new MolAtom(134);
                atom.setRgroup(gid);
                mol.add(atom);
            } else {
                atom = convertToPeptide(mol, newatom.type,
                        newatom.getAttributeValue("DL"));

                if (atom == null) {
                    atom = convertToAbbrevGroup(mol, newatom.type);

                    if (atom == null) {
                        atom = new MolAtom(136);
                        atom.setAliasstr(newatom.type);
                        mol.add(atom);
                    }
                }
            }
        } else {
            atom = new MolAtom(an);
            mol.add(atom);
        }

        // Record coordinates are scaled into molecule units; normY(50) is 0, and normX(100) is
        // 6.852.
        atom.setX(normX(newatom.X));
        atom.setY(normY(newatom.Y));

        return atom;
    }

    private void setAttributes(MolAtom atom, VMNRecord.Atom newatom, int groupID) {
        // Absent attributes read as -1, so every attribute below is handled only when present.
        int val = newatom.getAttributeValue("AM");

        if (val != -1) {
            atom.setMassno(val);
        }

        val = newatom.getAttributeValue("AV");

        // Valence is not set on alias atoms.
        if ((val != -1) && (atom.getAtno() != MolAtom.PSEUDO)) {
            atom.setValenceProp(val);
        }

        int mu = newatom.getAttributeValue("MU");

        if (mu != -1) {
            // MU packs the minimum in the upper bits and the maximum in the low four bits; for
            // example, 0x25 gives min 2 and max 5.
            int min = getAttributeValue(mu, 0xFFF0);
            int max = getAttributeValue(mu, 0x000F);
            fillAtomLabel(atom, "MU", "" + min + "-" + max);
        }

        int sp = newatom.getAttributeValue("SP");

        if (sp != -1) {
            fillAtomLabel(atom, "SP", sp);
        }

        int dt = newatom.getAttributeValue("DT");

        if (dt != -1) {
            // DT packs deuterium in the high byte and tritium in the low byte; for example, 0x0305
            // gives D 3 and T 5.
            int deut = getAttributeValue(dt, 0xFF00);
            int tri = getAttributeValue(dt, 0x00FF);
            fillAtomLabel(atom, "D", deut);
            fillAtomLabel(atom, "T", tri);
        }

        int cr = newatom.getAttributeValue("CR");

        if (cr != -1) {
            // Each listed flag bit that is set adds its name to the label; for example, CR = 8192
            // + 16 gives "CR: MON SAT".
            setCompositeAttributeInLabel(atom, cr, "CR",
                    new String[] { "MON", "FU", "LO", "MID", "HI", "UNS",
                            "SAT", "BRA", "STR" },
                    new int[] { 8192, 4096, 1024, 512, 256, 32, 16, 2, 1 });
        }

        int pa = newatom.getAttributeValue("PA");

        if (pa != -1) {
            setCompositeAttributeInLabel(atom, pa, "PA",
                    new String[] { "MC", "XL", "EG", "DE", "GM" },
                    new int[] { 16, 8, 4, 2, 1 });
        }

        if (data != null) {
            int nu = newatom.getAttributeValue("NU");

            if (nu != -1) {

                if (atom.getAtno() == MolAtom.PSEUDO) {
                    assert atom.getAliasstr() != null;

                    // For an alias atom the key is the alias text followed by the NU number,
                    // looked up in this group's section of the companion data.
                    String mkey = atom.getAliasstr() + nu;
                    String amn = data.getValue(groupID, mkey);

                    if (amn != null) {
                        atom.setQProp(ATTRIBUTE_PREFIX + AMN, amn);
                        fillAtomLabel(atom, AMN, amn);
                    } else {
                        logger.info("No AMN data in G" + groupID + " for " +
                            mkey);
                    }
                }

                // NU values of 100 or more mark repeating units; readRepeatingUnits0 later groups
                // the atoms that share the value.
                if (nu >= 100) {
                    String mkey = REPUNIT_PREFIX + nu;
                    String repUnitName = data.getValue(groupID, mkey);

                    if (repUnitName != null) {
                        atom.setQProp(mkey, repUnitName);
                        atom.setQProp("NU", nu);
                    } else {
                        logger.info("No AMN data in G" + groupID + " for " +
                            mkey);
                    }
                }
            }
        }

        // Stored unconditionally, so an absent attribute is kept as -1 under its VMN_ key;
        // getAttributeValue and logAttribute rely on this.
        setAttributeInQProp(atom, newatom, "CR");
        setAttributeInQProp(atom, newatom, "PA");
        setAttributeInQProp(atom, newatom, "DT");
        setAttributeInQProp(atom, newatom, "MU");
        setAttributeInQProp(atom, newatom, "SP");
    }

    private static void setAttributeInQProp(MolAtom atom,
            VMNRecord.Atom newatom, String type) {
        atom.setQProp(ATTRIBUTE_PREFIX + type,
            newatom.getAttributeValue(type));
    }

    private static void setCompositeAttributeInLabel(MolAtom atom, int code,
            final String type, String[] labels, int[] attributes) {
        StringBuffer buf = new StringBuffer();
        buf.append(type + ":");

        for (int i = 0; i < labels.length; i++) {
            // A label is included when its mask selects any set bit; for example, PA = 10 gives
            // "PA: XL DE".
            if (getAttributeValue(code, attributes[i]) != 0) {
                buf.append(" " + labels[i]);
            }
        }

        fillAtomLabel(atom, new String(buf));
    }

    static private SgroupAtom convertToPeptide(Molecule mol, String code,
            int dl) {
        // Only three-letter codes are tried, with the case normalised first, so "ALA" and "ala"
        // both become "Ala".
        if (code.length() != 3) {
            return null;
        }

        char[] c = code.toCharArray();
        c[0] = Character.toUpperCase(c[0]);
        c[1] = Character.toLowerCase(c[1]);
        c[2] = Character.toLowerCase(c[2]);
        code = new String(c);

        int n = 0;

        // dl codes 2 and 4 select variants 1 and 2; any other value, such as -1 for a missing
        // attribute, selects 0.
        switch (dl) {
        case 2:
            n = 1;

            break;

        case 4:
            n = 2;
        }

        try {
            // An unrecognised code raises MolFormatException, which is turned into null so
            // createAtom can try the next conversion.
            return peptideReader.threeLetterStrToSgroup(mol, code, n);
        } catch (MolFormatException ex) {
            return null;
        }
    }

    /**
     * Returns null when the code is not a known abbreviation. Otherwise the contracted group is
     * fused into mol and its first atom, a superatom, is returned.
     */
    static private SgroupAtom convertToAbbrevGroup(Molecule mol, String code) {
        // The null check and load are not synchronized, so concurrent first calls can each load
        // the collection; the last assignment wins.
        if (abbrevGroups == null) {
            loadAbbrevGroups();
        }

        Molecule m = null;

        try {
            m = abbrevGroups.getMolecule(code);
        } catch (Exception ex) {
            logger.severe("Could not get abbreviated group.");
            logger.throwing("VMNImport", "convertToAbbrevGroup", ex);
            // Lookup errors other than an unknown code stop the import with an unchecked
            // exception.
            throw new RuntimeException(ex);
        }

        if (m == null) {
            return null;
        }

        m.contractSgroups();

        SgroupAtom sga = (SgroupAtom)m.getAtom(0);
        mol.fuse(m);

        return sga;
    }

    static private void loadAbbrevGroups() {
        InputStream is = null;
        String ag = null;

        try {
            is = Environment.getResourceAsStream(VMNImport.class,
                    ABBREV_GROUP_FILE);
            assert is != null;

            // The whole resource is read as text before being parsed into the collection below.
            ag = ConfigUtils.getContent(new BufferedReader(
                        new InputStreamReader(is)));
        } catch (IOException ex) {
            logger.severe(
                "loadAbbrevGroups: could not load abbrev group file: " +
                ABBREV_GROUP_FILE);
            logger.throwing("VMNImport", "loadAbbrevGroups", ex);
            throw new RuntimeException(ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                logger.severe(
                    "loadAbbrevGroups: could not close abbrev group file: " +
                    ABBREV_GROUP_FILE);
                logger.throwing("VMNImport", "loadAbbrevGroups", ex);
                throw new RuntimeException(ex);
            }
        }

        // Built only when reading and closing the resource both succeed, since every failure above
        // rethrows.
        abbrevGroups = new AbbrevGroupCollection(ag);
        abbrevGroups.setClean(2, null);
    }

    static private int getRGroupID(String st) {
        if ((st.length() >= 2) && (st.charAt(0) == 'G')) {
            try {
                return Integer.parseInt(st.substring(1));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * vMeta codes 1–3 keep their value, 4 becomes aromatic, 5 and 6 become single, and anything
     * else gives 0.
     */
    static private int getMolBondType(int vtype) {
        switch (vtype) {
        case 1:
        case 2:
        case 3:
            return vtype;

        case 4:
            return MolBond.AROMATIC;

        case 5:
        case 6:
            return MolBond.SINGLE;
        default:
            return 0;
        }
    }

    static private int getMolBondStereo1(int vstereo, boolean hasFirst) {
        switch (vstereo) {
        case 2:
        case 16:
            // Codes 2/16 and 4/32 map to opposite flag values, and the choice swaps with hasFirst
            // so the wedge keeps its sense when the atom order is reversed. Example: code 2 with
            // hasFirst true gives 16.
            return hasFirst ? 16 : 32;

        case 4:
        case 32:
            return hasFirst ? 32 : 16;

        case 6:
        case 48:
            return 48;

        case 1:
        case 8:
        case 27:
            return 0;

        default:
            return 0;
        }
    }

    /**
     * The attach order sits above the low byte of the negated type; for example, type -0x305 gives
     * 0x305 >> 8 = 3.
     */
    static private int getONC(int type) {
        return -type >> 8;
    }

    static private int getBondType(int type) {
        return -type & 0x11;
    }

    /**
     * Starts at the first connection row whose child is rid, then moves forward to the first row
     * whose child atom has fragment fid. It returns -1 when rid is 0, has no rows, or no fragment
     * matches.
     */
    private int findGroupConnections(int rid, int fid) {
        logger.fine("g0: findGroupConnections: rid=" + rid + " fid=" + fid);
        // Requires the FRAGID QProps that readAttachments sets on this group's atoms.
        MolAtom[] amap = this.groupMolAtoms[rid];
        int i = findGroupConnections(rid);

        if (i == -1) {
            return -1;
        }

        for (; i < this.record.groupConnections.length; i++) {
            final VMNRecord.GroupConnection gc = this.record.groupConnections[i];

            if (amap[gc.childAtom - 1].getQPropAsInt(FRAGID) == fid) {
                return i;
            }
        }

        return -1;
    }

    private int findGroupConnections(int rid) {
        if (rid == 0) {
            return -1;
        } else {
            for (int i = 0; i < this.record.groupConnections.length; i++) {
                if (this.record.groupConnections[i].child == rid) {
                    return i;
                }
            }

            return -1;
        }
    }

    @Override
    public Molecule createMol() {
        // An RgMolecule lets readGroups take the multi-group path when R-groups are present.
        return new RgMolecule();
    }

    static private double normX(double x) {
        return 0.06852 * x;
    }

    static private double normY(double y) {
        return (y - 50.0) * 0.05513;
    }

    public static int getAttributeValue(MolAtom atom, String type) {
        return atom.getQPropAsInt(ATTRIBUTE_PREFIX + type);
    }

    /**
     * -1 passes through unchanged, so a missing attribute stays -1 rather than being masked.
     */
    public static int getAttributeValue(int code, int bitmask) {
        if (code == -1) {
            return -1;
        }

        // The masked bits are shifted down to bit 0; for example, code 0x25 with mask 0xFFF0 gives
        // 0x20 >> 4 = 2.
        return (code & bitmask) >> getOffset(bitmask);
    }

    public static int getAttributeValue(MolAtom atom, String type, int bitmask) {
        int code = getAttributeValue(atom, type);

        return getAttributeValue(code, bitmask);
    }

    /**
     * Counts trailing zero bits, so the mask must have at least one set bit; for example, 0xFF00
     * gives 8.
     */
    private static int getOffset(int mask) {
        int offset = 0;

        while ((mask & 1) == 0) {
            mask = mask >> 1;
            offset++;
        }

        return offset;
    }

    private static void logAttributes(Molecule mol) {
        MoleculeGraph mg = mol.getGraphUnion();
        int mgAtomCount = mg.getAtomCount();

        for (int i = 0; i < mgAtomCount; ++i) {
            logAttributes(i, mg.getAtom(i));
        }
    }

    private static void logAttributes(int index, MolAtom a) {
        logAttribute(index, a, "CR",
            new String[] { "MON", "FU", "LO", "MID", "HI", "UNS", "SAT",
                "BRA", "STR" },
            new int[] { 8192, 4096, 1024, 512, 256, 32, 16, 2, 1 });
        logAttribute(index, a, "DL", new String[] { "DL", "L", "D" },
                new int[] { 1, 2, 4 });
        logAttribute(index, a, "PA",
            new String[] { "MC", "XL", "EG", "DE", "GM" },
            new int[] { 16, 8, 4, 2, 1 });
        logAttribute(index, a, "DT", new String[] { "DEU", "TRI" },
                new int[] { 0xFF00, 0xFF });
        logAttribute(index, a, "MU", new String[] { "MIN", "MAX" },
                new int[] { 0xFFF0, 0x000F });
        logAttribute(index, a, "AM");
        logAttribute(index, a, "AV");
        logAttribute(index, a, "NU");
        logAttribute(index, a, "SP");
    }

    private static void logAttribute(int index, MolAtom a, String type,
            String[] labels, int[] bitmasks) {
        int value = getAttributeValue(a, type);

        if (value != -1) {
            StringBuffer buf = new StringBuffer();
            buf.append(type + TAB + (index + 1) + TAB + value);

            // DT and MU hold packed numbers, so each part is printed with its value; the other
            // types list the names of the flags that are set.
            boolean num = type.equals("DT") || type.equals("MU");

            for (int i = 0; i < labels.length; i++) {
                if (num) {
                    buf.append(TAB + labels[i] + " = " +
                        getAttributeValue(value, bitmasks[i]));
                } else if (getAttributeValue(value, bitmasks[i]) != 0) {
                    buf.append(TAB + labels[i]);
                }
            }

            logger.fine(new String(buf));
        }
    }

    private static void logAttribute(int index, MolAtom a, String type) {
        int value = getAttributeValue(a, type);

        if (value != -1) {
            logger.fine(type + TAB + (index + 1) + TAB + value);
        }
    }

    /**
     * Called only when FINE logging is on, yet writes the table at INFO level, one row per
     * connection.
     */
    private static void logGroupConnections(VMNRecord vr) {
        StringBuffer buf = new StringBuffer();
        buf.append(NL);
        buf.append("Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode" +
            NL);

        VMNRecord.GroupConnection gc;

        for (int i = 0; i < vr.groupConnections.length; i++) {
            gc = vr.groupConnections[i];
            buf.append("" + gc.child + TAB + gc.childAtom + TAB + gc.parent +
                TAB + gc.parentAtom + NL);
        }

        logger.info(new String(buf));
    }

    // This method decreases the number of attachments on the
    // atom which is connected to the preceding atom in this
    // superatom by means of the atom which follows newatom.
    private static void decreaseAttachments(SgroupAtom newatom) {
        Sgroup sg = null;
        sg = newatom.getSgroup();

        // Scans the superatom's atoms from last to first. An atom with 3 drops to 1 and ends the
        // scan, while atoms with 2 or 1 drop by one and the scan goes on; for example, counts [1,
        // 2] become [0, 1].
        for (int i = sg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = sg.getAtom(i);
            int n = a.getAttach();

            if (n == 3) {
                a.setAttach(1);

                break;
            } else if (n == 2) {
                a.setAttach(1);
            } else if (n == 1) {
                a.setAttach(0);
            }
        }
    }
}
