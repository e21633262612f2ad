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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * VMNImport imports a VMN-format molecule.
 *
 * <p>The groups of the record are converted to the main molecule and
 * R-groups, with position variations, repeating units and moieties.
 * Additional data is read from the AMN file which has the same name as
 * the VMN file, with an ".AMN" or ".amn" extension.
 */

public class VMNImport extends MolImportModule
{
    /* Constants */

    private static final String NL                   = "\n";
    private static final String TAB                  = "\t";

    private static final String ATTACH_ATOM          = "ATTACH_ATOM";
    private static final String ATTACH_BONDTYPE      = "ATTACH_BONDTYPE";

    /** atomQProps for attached atoms. */
    private static final String FRAGID               = "FRAGID";
    private static final String ONC                  = "ONC";
    private static final String GROUPID              = "GROUPID";

    private static final String ATTRIBUTE_PREFIX     = "VMN_";

    private static final String AMN                  = "AMN";

    private static final String REPUNIT_PREFIX       = "M";


    /** Lengths for prefixes. */
    private static final int ATTACH_ATOM_STRLEN                = ATTACH_ATOM.length();
    private static final int ATTACH_BONDTYPE_STRLEN            = ATTACH_BONDTYPE.length();
    private static final int ATTRIBUTE_PREFIX_STRLEN           = ATTRIBUTE_PREFIX.length();

    /**
     * An attachment point with value of this MolAtom means that the real
     * attachment points cannot be determined.
     */
    private static final MolAtom UNKNOWN_PARENT_ATOM           = new MolAtom(131);

    /** The logger. */
    private static final Logger logger = Logger.getLogger(VMNImport.class.getName());

    /** The dictionary for abbreviated group. */
    private static volatile AbbrevGroupCollection abbrevGroups = null;

    /** The abbreviated group file. */
    private static final String ABBREV_GROUP_FILE    = "vmn.abbrevgroup";

    /* Private variables */

    /** The internal structure to hold the data in the file. */
    private VMNRecord record                         = null;

    /** The contents of the AMN file. */
    private VMNData   data                           = null;

    /** The peptide reader. */
    private static volatile PeptideReader peptideReader = new PeptideReader();

    /** Matrix of the MolAtoms used in the currently read molecule. See {@link #readAtoms(Molecule, VMNRecord.Group)}. */
    private MolAtom[][] groupMolAtoms                = null;

    /**
     * The Molecules corresponding to the positions in the groupMolAtoms array.
     */
    private Molecule[] groupMols                     = null;

    /* Public methods */

    /**
     * Initializes the import. Reads the AMN file belonging to the given file, if it exists.
     * Sets <VMNImport>.record and <VMNImport>.data variables before parsing.
     *
     * @param record contains the data to be imported
     * @param fileName the name of the imported file
     * @throws IOException an input/output IO exception
     */
    public void initMolImport(MRecord record, String fileName) throws IOException
    {
        this.record = (VMNRecord)record;
        // Cleared on every call so that AMN data from an earlier file never carries over to a file
        // without an AMN file.
        data = null;

        if (fileName != null) {
            // Only an upper-case ".VMN" gives ".AMN". Any other name has its last four characters
            // cut off and ".amn" added, and a name shorter than four characters throws
            // StringIndexOutOfBoundsException.
            String amnName =
                (fileName.endsWith(".VMN") ? (fileName.substring(0, fileName.length() - 4) + ".AMN")
                    : (fileName.substring(0, fileName.length() - 4) + ".amn"));
            if (new File(amnName).exists()) {
                BufferedReader r = new BufferedReader(new FileReader(amnName));
                data = new VMNData(ConfigUtils.getContent(r));
            }
        }
    }

    /**
     * Initializes the import - not used
     *
     * @param reader an input stream
     * @see MolImportModule#initMolImport(MolInputStream)
     * @throws IOException if an IO exception occurs
     */
    public void initMolImport(MolInputStream reader) throws IOException
    {
    }

    /**
     * Sets the parsing options.
     *
     * @param options the parsing options
     */
    public void setOptions(String options)
    {
    }

    /**
     * Converts the internal data structure to a Molecule.
     * The data structure should have been read from the file before.
     * Subsequent calls use the same data.
     *
     * @param mol the molecule to add the data to
     * @return always true
     * @exception MolFormatException if there was an error reading the data
     * @exception IOException if there was an input/output error
     */
    public boolean readMol(Molecule mol) throws IOException
    {
        setRecordAtomAttributes();

        mol.clearForImport("vmn");
        mol.setName(record.molID);

        // Group IDs index these arrays directly, so their size is the highest ID plus one. IDs
        // missing from the record leave null slots.
        int ngroups = getMaxGroupID() + 1;
        groupMolAtoms = new MolAtom[ngroups][];
        groupMols     = new Molecule[ngroups];

        readGroups(mol);

        // R-groups are attached and split into fragments before the position variations. getRAtom
        // searches only the atoms that are then in mol.
        if (mol instanceof RgMolecule) {
            addRGroups((RgMolecule)mol);
        }

        readPositionVariations(mol);
        CleanUtil.arrangeComponents(mol);

        // Repeating units and moieties are built after arrangeComponents and before the Sgroups
        // are contracted.
        readRepeatingUnits(mol);
        readMoieties(mol);

        mol.contractSgroups();
        // The qprops are cleared while the molecule is in GUI-contracted form, and that form is
        // reset right after.
        mol.setGUIContracted(true);
        clearQProps(mol);
        mol.setGUIContracted(false);
        AttachmentUtil.convertToOld(mol);

        // Crossings are refreshed only after convertToOld has rewritten the attachment data, so
        // that contracting uses the new attach values.
        setSuperatomSgroupAttachAtoms(mol);
        fixSuperatomSgroupCoordinates(mol);

        mol.valenceCheck();

        if (logger.isLoggable(Level.FINE)) {
            fillAtomLabels(mol);
            logAttributes(mol);
        }

        return true;
    }

    /**
     * Updates the Sgroup crossings of the superatom Sgroups of the molecule,
     * so that contracting the Sgroups uses the new attach data.
     *
     * @param mol a molecule
     */
    private static void setSuperatomSgroupAttachAtoms(Molecule mol)
    {
        Sgroup sgroup;

        for (int s = mol.getSgroupCount() - 1; s >= 0; s--) {
            sgroup = mol.getSgroup(s);

            if (sgroup.getType() == 0) {
                ((SuperatomSgroup)sgroup).updateSgroupCrossings();
            }
        }
    }

    /**
     * Changes some SuperAtom coordinates, which was not on the connecting,
     * (expanded) line of the superatom and the labelled attach point.
     * @param mol the molecule
     */
    private static void fixSuperatomSgroupCoordinates(Molecule mol)
    {
        Sgroup sgroup;
        MolAtom[] attachAtoms;
        MolAtom superatom;
        final double dif = 1e-5;

        for (int s = mol.getSgroupCount() - 1; s >= 0; s--) {
            sgroup = mol.getSgroup(s);

            if (sgroup.getType() == 0) {
                attachAtoms = ((SuperatomSgroup)sgroup).getAttachAtoms();

                if (attachAtoms.length == 2) {
                    superatom = ((SuperatomSgroup)sgroup).getSuperAtom();

                    // When both attachments are on the same atom, the whole Sgroup graph is moved
                    // so that atom lands on the superatom.
                    if (attachAtoms[0] == attachAtoms[1]) {
                        MoleculeGraph molgraph = sgroup.getSgroupGraph();
                        CTransform3D transf = new CTransform3D();
                        transf.setTranslation(superatom.getX() -
                            attachAtoms[0].getX(),
                            superatom.getY() -
                                attachAtoms[0].getY(),
                            superatom.getZ() -
                                attachAtoms[0].getZ());
                        molgraph.transform(transf);
                    } else {
                        // Attachment atoms whose X is within 1e-5 of the superatom are pushed 2e-5
                        // to the left (first) and right (second), so the two do not share the
                        // superatom's X.
                        if (Math.abs(attachAtoms[0].getX() - superatom.getX()) <
                        dif) {
                            attachAtoms[0].setX(superatom.getX() - 2 * dif);
                        }

                        if (Math.abs(attachAtoms[1].getX() - superatom.getX()) <
                        dif) {
                            attachAtoms[1].setX(superatom.getX() + 2 * dif);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears auxiliary MolAtom properties.
     *
     * @param mol an instance of {@link Molecule}
     */
    private static void clearQProps(Molecule mol)
    {
        MolAtom atom;
        MoleculeGraph molgraph = mol.getGraphUnion();

        for (int i = molgraph.getAtomCount() - 1; i >= 0; i--) {
            atom = molgraph.getAtom(i);
            atom.setQProp(FRAGID, null);
            atom.setQProp(GROUPID, null);
            atom.setQProp(ONC, null);
        }
    }

    /**
     * Adds the atom attributes of the record to the corresponding
     * atoms of the groups.
     */
    private void setRecordAtomAttributes()
    {
        for (VMNRecord.AtomAttribute attr : record.atomAttributes) {
            // attr.atom counts from 1, while the atoms array counts from 0.
            record.groups[attr.group].atoms[attr.atom - 1].addAttribute(attr.type, attr.value);
        }
    }

    /**
     * Gets the maximal ID of the groups.
     *
     * @return The maximal ID of the group
     */
    private int getMaxGroupID()
    {
        int maxid = 0;

        for (VMNRecord.Group group : record.groups) {
            maxid = Math.max(group.ID, maxid);
        }

        return maxid;
    }

    /**
     * Reads in all the groups.
     *
     * @param mol A {@link Molecule}
     * @exception IOException if the groups cannot be added to the molecule
     */
    private void readGroups(Molecule mol) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logGroupConnections(record);
        }
        // A record that holds only group 0 has no R-groups, so it can be read into any Molecule.
        // Any other layout needs an RgMolecule.
        if (record.groups.length == 1 && record.groups[0].ID == 0) {
            readAtoms(mol, record.groups[0]);
            readBonds(record.groups[0]);
            return;
        }
        if (!(mol instanceof RgMolecule)) {
            throw new MolFormatException("Rgroups can only be added"+
                    " to an RgMolecule.");
        }
        RgMolecule rmol = (RgMolecule) mol;
        /* First convert the groups into Molecules for the R-groups. */
        for (VMNRecord.Group group : record.groups) {
            if(group.ID == 0){
                readAtoms(rmol, group);
            } else{
                readRGroupAtoms(group);
            }
        }
        /* Bonds are added after the atoms of all groups are read. */
        for (VMNRecord.Group group : record.groups) {
           readBonds(group);
        }
    }

    /**
     * Adds the components to the RgMolecule as R-groups.
     * It must be called after all attachments are read in,
     * because makes the graphUnion invalid.
     *
     * @param rmol an instance of {@link RgMolecule}
     */
    private void addRGroups(RgMolecule rmol) throws IOException
    {
        for (VMNRecord.Group group : record.groups) {
            if (group.ID != 0) {
                readAttachments(rmol, group);
                addRGroup(rmol, group.ID);
            }
        }
    }

    /**
     * Reads atoms from the group.
     * Generates as many molatoms and adds them to the graphUnion as in the
     * specified group, and saves the graphUnion atoms in the molAtoms table.
     *
     * @param mol   The molecule
     * @param group The group
     * @see #readRGroupAtoms
     */
    private void readAtoms(Molecule mol, VMNRecord.Group group)
    {
        MolAtom[]     atoms = new MolAtom[group.atoms.length];

        for (int i = 0; i < group.atoms.length; i++) {
            atoms[i] = createAtom(mol, group.atoms[i]);
            setAttributes(atoms[i], group.atoms[i], group.ID);
        }

        groupMolAtoms[group.ID] = atoms;
        groupMols    [group.ID] = mol;
    }

    /**
     * Reads atoms into a separate Molecule and saves it in the molecules table,
     * Generates as many molatoms and adds them to the Molecule as in the specified
     * group, and saves the molecule and the molatoms in the corresponding table.
     *
     * @param group The group
     */
    private void readRGroupAtoms(VMNRecord.Group group)
    {
        Molecule mol = new Molecule();
        mol.clearForImport("vmn");

        readAtoms(mol, group);
    }

    /**
     * Reads bonds for the given group.
     *
     * @param group The group
     */
    private void readBonds(VMNRecord.Group group)
    {
        ArrayList            aromRings;
        Molecule             mol;
        MolAtom              fromAtom;
        MolAtom              toAtom;
        MolAtom[]            atoms;
        MolBond              bond;
        VMNRecord.Bond       vmnbond;
        VMNRecord.Atom       vmnatom;
        boolean              fbt;

        aromRings = new ArrayList();
        mol = groupMols[group.ID];
        atoms = groupMolAtoms[group.ID];

        for (int i = 0; i < group.atoms.length; i++) {
            vmnatom = group.atoms[i];
            fromAtom = atoms[i];

            for (int j = 0; j < vmnatom.bonds.length; j++) {
                vmnbond = vmnatom.bonds[j];

                int ligandIndex = vmnbond.ligand - 1;
                // Each bond is listed on both of its atoms. Only the copy whose ligand has the
                // higher index is used, so every bond is added once. Ligand 0 marks an attachment
                // point, which is handled in readAttachment, not here.
                if ((ligandIndex >= 0) && (ligandIndex > i)) {
                    toAtom = atoms[ligandIndex];
                    bond = new MolBond(fromAtom, toAtom);

                    final int type = getMolBondType(vmnbond.type);
                    // Aromatic bonds keep their default type until the whole group is built, and
                    // are then set in a second pass below.
                    if (type == 4) {
                        aromRings.add(bond);
                    } else {
                        bond.setType(type);
                    }

                    // The wedge direction depends on which end comes first in the molecule's atom
                    // order. getMolBondStereo1 flips the direction bits when the stored order is
                    // reversed.
                    fbt = (mol.indexOf(fromAtom) < mol.indexOf(toAtom));
                    bond.setFlags(getMolBondStereo1(vmnbond.stereo, fbt),
                        48);
                    mol.add(bond);

                    if (fromAtom instanceof SgroupAtom) {
                        decreaseAttachments((SgroupAtom)fromAtom);
                    }

                    if (toAtom instanceof SgroupAtom) {
                        decreaseAttachments((SgroupAtom)toAtom);
                    }
                }
            }
        }

        // Aromatic types are set after all bonds of the group are added.
        for (Object aromBond : aromRings) {
            ((MolBond)aromBond).setType(4);
        }
    }

    /**
     * Reads attachment points of the atoms in the given group.
     *
     * @param rmol an instance of {@link RgMolecule}
     * @param group The group
     */
    private void readAttachments(RgMolecule rmol, VMNRecord.Group group)
    {
        Molecule mol = groupMols[group.ID];

        // FRAGID tags every atom with its component, so that findGroupConnections can match a
        // connection to the fragment of the attaching atom.
        int[] frags = mol.findComponentIds();
        MolAtom atom;

        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            mol.getAtom(i).setQProp(FRAGID, frags[i]);
        }

        MolAtom[]      atoms = groupMolAtoms[group.ID];
        VMNRecord.Atom vmnatom;

        for (int i = 0; i < group.atoms.length; i++) {
            vmnatom = group.atoms[i];
            atom = atoms[i];

            for (int j = 0; j < vmnatom.bonds.length; j++) {
                VMNRecord.Bond bond = vmnatom.bonds[j];

                if (bond.ligand == 0) {
                    final int onc = getONC(bond.type);
                    final int btype = getMolBondType(getBondType(bond.type));
                    // Returns -1 when no connection entry matches. readAttachment then records the
                    // parent as UNKNOWN_PARENT_ATOM.
                    final int g0 = findGroupConnections(group.ID, atom.getQPropAsInt(FRAGID));
                    atom.setQProp(ONC, onc);
                    atom.setQProp(GROUPID, group.ID);
                    readAttachment(atom, group.ID, g0, onc, btype);
                }
            }
        }
    }

    /**
     * Reads a single attachment point.
     * Attaches the vmnatom structure to the attachment molecule.
     *
     * @param atom    The atom
     * @param groupID group ID
     * @param g0      The 'groupConnections' entry ID
     * @param onc     The ONC coming from {@code getONC(bond.type)}
     * @param type    The bond type coming from {@code getMolBondType(getBondType(bond.type))}
     */
    private void readAttachment(MolAtom atom, int groupID, int g0, int onc, int type)
    {
        if (g0 == -1) {
            logger.fine("readAttachment: groupID=" + groupID + " g0=" + g0 +
                " onc=" + onc + " - attachment point cannot be read");
            setAttachment(atom, UNKNOWN_PARENT_ATOM, type, groupID);

            return;
        }

        logger.fine("readAttachment: groupID=" + groupID + " g0=" + g0 + " onc=" +
            onc);

        // The connections of one child group are stored one after another, so the entry for ONC n
        // lies n - 1 places after g0. The child check below catches an ONC that runs past the
        // group's own entries.
        VMNRecord.GroupConnection conn = record.groupConnections[g0 + onc - 1];

        if (conn.child != groupID) {
            logger.fine("readAttachment: groupID=" + groupID + " g0=" + g0 +
                " onc=" + onc + " - inconsistent attachment data:" +
                " conn.child (" + conn.child + ") != groupID (" + groupID + ")");
            setAttachment(atom, UNKNOWN_PARENT_ATOM, type, groupID);

            return;
        }

        int  parentID = conn.parent;
        int parentAtomID = conn.parentAtom;
        assert parentAtomID != 0;

        // A negative parentAtom means the attachment is not to an atom of the parent but to that
        // parent's own ONC number -parentAtom, so the lookup repeats one level up. The recursion
        // stops on reaching a real atom or on g0 == -1, which is returned for the main group 0.
        if (parentAtomID > 0) {
            setAttachment(atom, groupMolAtoms[parentID][parentAtomID - 1], type, groupID);
        } else {
            logger.fine("groupID=" + groupID + " - redirecting to parent table," +
                " parentID=" + parentID);
            g0 = findGroupConnections(parentID);
            readAttachment(atom, parentID, g0, -parentAtomID, type);
        }
    }

    /**
     * Sets the attachment data in the given atom.
     *
     * @param atom A MolAtom
     * @param baseAtom The atom of the parent group to attach to
     * @param type      The type
     * @param groupID the group ID
     */
    private static void setAttachment(MolAtom atom, MolAtom baseAtom, int type, int groupID)
    {
        final int groupid = atom.getQPropAsInt(GROUPID);
        final int onc = atom.getQPropAsInt(ONC);
        AttachmentUtil.setAttach(atom, onc);
        // The parent-side order is set only when the parent atom is known.
        if (baseAtom != UNKNOWN_PARENT_ATOM) {
            AttachmentUtil.setOrder(baseAtom, groupid, onc, groupID);
        }

        // The per-ONC attach qprops are written only at FINE level, and only fillAtomLabel reads
        // them for logging.
        if (logger.isLoggable(Level.FINE)) {
            atom.setQProp(ATTACH_ATOM + onc, baseAtom);
            atom.setQProp(ATTACH_BONDTYPE + onc, type);
        }
    }

    /**
     * Reads the position variation blocks.
     * For each variation a multicenter Sgroup is created, and its central
     * atom is bonded to the R-atom of the group.
     *
     * @param mol a {@link Molecule}
     */
    private void readPositionVariations(Molecule mol)
    {
        MulticenterSgroup mcsgroup;
        MolAtom[]         mollatoms;
        int[]             vmnatoms;
        MolAtom           patom;

        mollatoms = groupMolAtoms[0];

        for (VMNRecord.PositionVariation varr : record.positionVariations) {
            for (int i = 0; i < varr.groups.length; i++) {
                mcsgroup = new MulticenterSgroup(mol);
                vmnatoms = varr.atoms;

                for (int j = 0; j < vmnatoms.length; j++) {
                    // Position variation atom numbers count from 1 and always refer to the atoms
                    // of group 0.
                    mol.setSgroupParent(mollatoms[vmnatoms[j]-1], mcsgroup, true);
                }

                mcsgroup.addCentralAtom();
                patom = mcsgroup.getCentralAtom();
                final MolAtom ratom = getRAtom(varr.groups[i], mol);

                if (ratom != null) {
                    mol.add(new MolBond(ratom, patom));
                }
                else {
                    logger.warning("readPositionVariations: no R-atom with ID: " +
                                   varr.groups[i]);
                }
            }
        }
    }

    /**
     * Reads the repeating units of the molecule.
     * Builds repeating units of the repeating units specified in the graphUnion,
     * by making the atom properties the side effects of the grouping.
     *
     * @param mol The molecule, that will be modified
     */
    private void readRepeatingUnits(Molecule mol)
    {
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

    /**
     * Reads the repeating units of the molecule.
     * Builds repeating units of the repeating units specified in the graphUnion,
     * by making the atom properties the side effects of the grouping.
     *
     * @param mol The molecule, that will be modified
     */
    private void readRepeatingUnits0(Molecule mol)
    {
        String            subscript;
        RepeatingUnitSgroup repunit;
        int               nu;
        String            qpropname;
        MolAtom           atom;
        int               count = mol.getAtomCount();

        for (int i = 0; i < count; i++) {
            // NU is set only for repeating unit markers, that is NU >= 100 with AMN data present,
            // and getQPropAsInt gives -1 when it is missing.
            nu = mol.getAtom(i).getQPropAsInt("NU");

            if (nu != -1) {
                qpropname = REPUNIT_PREFIX + nu;
                subscript = (String)mol.getAtom(i).getQProp(qpropname);
                repunit = new RepeatingUnitSgroup(mol, "ht", 2);

                // Matching atoms lose their NU qprop, so every marker value builds exactly one
                // Sgroup. The scan starts at i because earlier atoms with this NU were already
                // taken.
                for (int j = i; j < count; j++) {
                    atom = mol.getAtom(j);

                    if (nu == atom.getQPropAsInt("NU")) {
                        mol.setSgroupParent(atom, repunit, true);

                        if (atom instanceof SgroupAtom) {
                            // Set its parentSgroup to the RepeatingUnitSgroup:
                            setParentSgroup(((SgroupAtom)atom).getSgroup(), repunit);
                        }

                        atom.setQProp(qpropname, null);
                        atom.setQProp("NU", null);
                    }
                }

                addCentralAtoms(mol, repunit);
                DrawingUtil.generateBracketCoords(repunit, 1);
                repunit.setSubscript(subscript);
            }
        }
    }

    /**
     * Reads the moieties.
     *
     * <p>Each moiety whose coefficients are not both 1 becomes a
     * repeating unit Sgroup around the fragment of its first atom.
     *
     * @param mol a {@link Molecule}
     * @see VMNRecord.Moiety
     */
    private void readMoieties(Molecule mol)
    {
        MolAtom[]         mollatoms;
        VMNRecord.Moiety[]  moieties;
        RepeatingUnitSgroup  moiety;
        int               pos;
        int               fragID;
        int[]             fragIds = null;

        mollatoms = groupMolAtoms[0];
        moieties  = record.moieties;

        for (int i = 0; i < moieties.length; i++) {
            final VMNRecord.Moiety m = moieties[i];
            // Not a real moiety:
            if (m.minCoefficient == 1 && m.maxCoefficient == 1) {
                continue;
            }

            // Fragment IDs are computed once, on the first real moiety, and reused for all the
            // others.
            if (fragIds == null) {
                fragIds = mol.getFragIds();
            }

            moiety = new RepeatingUnitSgroup(mol, 2);
            // firstAtom counts from 1. fragIds is indexed by mol's atoms but compared with
            // positions in groupMolAtoms[0], which assumes group 0 atoms come first in mol.
            fragID = fragIds[m.firstAtom - 1];

            for (int j = 0; j < mollatoms.length; j++) {
                if (fragIds[j] == fragID) {
                    mol.setSgroupParent(mollatoms[j], moiety, true);

                    if (mollatoms[j] instanceof SgroupAtom) {
                        setParentSgroup(((SgroupAtom)mollatoms[j]).getSgroup(), moiety);
                    }
                }
            }

            addCentralAtoms(mol, moiety);
            DrawingUtil.generateBracketCoords(moiety, 1);
            moiety.setSubscript("" + m.minCoefficient + "-"+ m.maxCoefficient);
        }
    }

    /**
     * Sets the parentSgroup of the child to the given parent.
     * The child is removed from its old parent, if it has one.
     * @param child a {@link Sgroup}
     * @param parent another {@link Sgroup}
     */
    private static void setParentSgroup(Sgroup child, Sgroup parent)
    {
        final Sgroup oldparent = child.getParentSgroup();

        if (oldparent != null) {
            oldparent.removeChildSgroup(child);
        }

        parent.addChildSgroup(child);
    }

    /**
     * Finds the central atoms of the multicenter Sgroups lying entirely
     * inside the <b>repeatingUnitSgroup</b>, and adds them to it.
     *
     * @param mol a {@link Molecule}
     * @param repeatingUnitSgroup The repeating unit Sgroup
     */
    private static void addCentralAtoms(Molecule mol, RepeatingUnitSgroup repeatingUnitSgroup)
    {
        Sgroup sgroup;

        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            sgroup = mol.getSgroup(i);

            // Type 14 is tested here and then cast to MulticenterSgroup. Only Sgroups whose atoms
            // all lie inside the repeating unit have their central atom added.
            if (sgroup.getType() == 14) {
                boolean inside = true;

                for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    if (!repeatingUnitSgroup.hasAtom(sgroup.getAtom(j))) {
                        inside = false;

                        break;
                    }
                }

                if (inside) {
                    mol.setSgroupParent(((MulticenterSgroup)sgroup).getCentralAtom(),
                                        repeatingUnitSgroup, true);
                }
            }
        }
    }

    /**
     * Gets the R atom with the specified id.
     *
     * @param rgroup The R group ID
     * @param mol    The molecule
     *
     * @return The R atom
     */
    private static MolAtom getRAtom(int rgroup, Molecule mol)
    {
        MolAtom atom;

        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            atom = mol.getAtom(i);

            if (atom.getRgroup() == rgroup) {
                return atom;
            }
        }

        return null;
    }

    /**
     * Fills in the extraLabel for atoms.
     *
     * @param mol    The molecule
     */
    private static void fillAtomLabels(Molecule mol)
    {
        MolAtom atom;
        MoleculeGraph molgraph = mol.getGraphUnion();

        for (int i = molgraph.getAtomCount() - 1; i >= 0; i--) {
            atom = molgraph.getAtom(i);
            fillAtomLabel(mol, atom);
        }
    }

    /**
     * Fills in the ExtraLabel for the atom.
     * Adds all the interesting parts of the qprops to the extra label.
     *
     * @param mol a {@link Molecule}
     * @param atom    The atom
     */
    private static void fillAtomLabel(Molecule mol, MolAtom atom)
    {
        MolAtom qpropAtom;
        String  name;
        int     onc;

        for (String qprop : atom.getQPropNames()) {
            if (qprop.startsWith(ATTACH_ATOM)) {
                qpropAtom = (MolAtom)atom.getQProp(qprop);
                onc = Integer.parseInt(qprop.substring(ATTACH_ATOM_STRLEN));
                fillAtomLabel(mol, atom, onc, qpropAtom,
                              atom.getQPropAsInt(ATTACH_BONDTYPE + onc));
            } else if (qprop.startsWith(ATTRIBUTE_PREFIX)) {
                name = qprop.substring(ATTRIBUTE_PREFIX_STRLEN);
                fillAtomLabel(atom, name, atom.getQPropAsInt(qprop));
            }
        }
    }

    /**
     * Fills in an attachment string to the atom label.
     *
     * @param mol a {@link Molecule}
     * @param atom   the atom whose extraLabel String must be changed
     * @param onc    ONC
     * @param apatom attachment point in the main graphUnion
     * @param bt     bond type
     */
    private static void fillAtomLabel (Molecule mol, MolAtom atom, int onc, MolAtom apatom, int bt)
    {
        fillAtomLabel(atom,
                      "" + onc + ":a" + (mol.indexOf(apatom) + 1) +
                      ":b" + bt);
    }

    /**
     * Fills in an attribute string to the atom label.
     *
     * @param atom   the atom whose extraLabel String must be changed
     * @param key    the attribute name
     * @param value  its value
     */
    private static void fillAtomLabel(MolAtom atom, String key, int value)
    {
        fillAtomLabel(atom, key + "=" + value);
    }

    /**
     * Fills in an attribute string to the atom label.
     *
     * @param atom   the atom whose extraLabel String must be changed
     * @param key    the attribute name
     * @param value  its value
     */
    private static void fillAtomLabel(MolAtom atom, String key, String value)
    {
        fillAtomLabel(atom, key + "=" + value);
    }

    /**
     * Fills in the extraLabel of the atom.
     *
     * @param atom   the atom whose extraLabel String must be changed
     * @param str    the String to insert
     */
    private static void fillAtomLabel(MolAtom atom, String str)
    {
        StringBuffer sb = new StringBuffer();
        String extraLabel = atom.getExtraLabel();

        if (extraLabel != null) {
            // Labels build up with "; " between them, so several attributes can share one extra
            // label.
            sb.append(extraLabel + "; ");
        }

        sb.append(str);
        atom.setExtraLabel(new String(sb));
    }

    /**
     * Adds a component to the {@link beldetia.struc.RgMolecule} as R-group.
     * It must be called after all attachments are read in,
     * because makes the graphUnion invalid.
     *
     * @param rmol the molecule
     * @param groudID the R-group ID
     */
    private void addRGroup(RgMolecule rmol, int groudID)
    {
        Molecule[] comps;

        // The group molecule is split into fragments, and each becomes one member of this R-group.
        // The slot is then cleared, so groupMols no longer holds this group.
        comps = groupMols[groudID].convertToFrags();

        for (Molecule comp : comps) {
            comp.setGUIContracted(true);
            rmol.addRgroup(groudID, comp);
        }

        groupMols[groudID] = null;
    }

    /**
     * Gets a new MolAtom instance from a VMNRecord.
     * (If the type is "G" followed by a number, it is understood as an r-group).
     *
     * @param mol a Molecule
     * @param vmnatom A VMN record
     *
     * @return A MolAtom instance
     */
    private MolAtom createAtom(Molecule mol, VMNRecord.Atom vmnatom)
    {
        MolAtom      atom;
        int          atomicNo;
        int          rgroupID;

        atom = null;

        atomicNo = MolAtom.numOf(vmnatom.type);

        // Symbols that are not elements are tried in order: "G<n>" R-atom, three-letter peptide,
        // abbreviated group, then an alias atom with the raw symbol.
        if (atomicNo == 0) {
            rgroupID = getRGroupID(vmnatom.type);

            if (rgroupID != 0) {
                atom = new MolAtom(134);
                atom.setRgroup(rgroupID);
                mol.add(atom);
            } else {
                // An abbreviated group or peptide is fused into mol and its SgroupAtom returned,
                // so the atom is already in mol.
                atom = convertToPeptide(mol, vmnatom.type, vmnatom.getAttributeValue("DL"));

                if (atom == null) {
                    atom = convertToAbbrevGroup(mol, vmnatom.type);

                    if (atom == null) {
                        atom = new MolAtom(136);
                        atom.setAliasstr(vmnatom.type);
                        mol.add(atom);
                    }
                }
            }
        } else {
            atom = new MolAtom(atomicNo);
            mol.add(atom);
        }

        atom.setX(normX(vmnatom.X));
        atom.setY(normY(vmnatom.Y));

        return atom;
    }

    /**
     * Sets atom attributes according to the AtomRecord data.
     * (Sets only those fields in the MolAtom structure, where
     * relevant information is stored in the file.)
     * @param atom the atom
     * @param vmnatom the VMN record
     * @param groupID the atom GroupID
     */
    private void setAttributes(MolAtom atom, VMNRecord.Atom vmnatom, int groupID)
    {
        int        nu;
        int        nuMin;
        int        nuMax;

        nu = vmnatom.getAttributeValue("AM");
        if (nu != -1) {
            atom.setMassno(nu);
        }

        nu = vmnatom.getAttributeValue("AV");
        // The AV valence is not applied to alias atoms.
        if (nu != -1 &&
            atom.getAtno() != 136) {
            atom.setValenceProp(nu);
        }

        nu = vmnatom.getAttributeValue("MU");
        if (nu != -1) {
            nuMin = getAttributeValue(nu, 0xFFF0);
            nuMax = getAttributeValue(nu, 0x000F);
            fillAtomLabel(atom, "MU", "" + nuMin + "-" + nuMax);
        }

        nu = vmnatom.getAttributeValue("SP");
        if (nu != -1) {
            fillAtomLabel(atom, "SP", nu);
        }

        nu = vmnatom.getAttributeValue("DT");
        if (nu != -1) {
            nuMin = getAttributeValue(nu, 0xFF00);
            nuMax = getAttributeValue(nu, 0x00FF);
            fillAtomLabel(atom, "D", nuMin);
            fillAtomLabel(atom, "T", nuMax);
        }

        nu = vmnatom.getAttributeValue("CR");
        if (nu != -1) {
            setCompositeAttributeInLabel(atom, nu, "CR",
                new String[] { "MON", "FU", "LO", "MID", "HI", "UNS", "SAT", "BRA", "STR" },
                new int[] { 0x2000, 0x1000, 0x400, 0x200, 0x100, 0x20, 0x10, 0x02, 0x01 });
        }

        nu = vmnatom.getAttributeValue("PA");
        if (nu != -1) {
            setCompositeAttributeInLabel(atom, nu, "PA",
                new String[] { "MC", "XL", "EG", "DE", "GM" },
                new int[] { 0x10, 0x08, 0x04, 0x02, 0x01 });
        }

        // AMN lookups use the alias plus NU as the key, so they apply only to alias atoms. Values
        // of 100 and above also mark repeating units.
        if (data != null) {
            nu = vmnatom.getAttributeValue("NU");
            if (nu != -1) {
                String amn;
                String atomref;
                if (atom.getAtno() == 136) {
                    assert atom.getAliasstr() != null;
                    atomref = atom.getAliasstr() + nu;
                    amn = data.getValue(groupID, atomref);
                    if (amn != null) {
                        atom.setQProp(ATTRIBUTE_PREFIX + AMN, amn);
                        fillAtomLabel(atom, AMN, amn);
                    } else {
                        logger.info("No AMN data in G" + groupID + " for " + atomref);
                    }
                }
                if (nu >= 100) {
                    // set repeating unit marker
                    atomref = REPUNIT_PREFIX + nu;
                    amn = data.getValue(groupID, atomref);
                    if (amn != null) {
                        atom.setQProp(atomref, amn);
                        atom.setQProp("NU", nu);
                    } else {
                        logger.info("No AMN data in G" + groupID + " for " + atomref);
                    }
                }
            }
        }

        // Set attributes as qproperties:
        setAttributeInQProp(atom, vmnatom, "CR");
        setAttributeInQProp(atom, vmnatom, "PA");
        setAttributeInQProp(atom, vmnatom, "DT");
        setAttributeInQProp(atom, vmnatom, "MU");
        setAttributeInQProp(atom, vmnatom, "SP");
    }

    /**
     * Sets the property with the name <code>"VMN_" + key</code> in the qlabel's list of properties for the atom.
     * @param atom the atom
     * @param vmnatom the vmnatom data
     * @param key the attribute key
     */
    private static void setAttributeInQProp(MolAtom atom, VMNRecord.Atom vmnatom, String key)
    {
        atom.setQProp(ATTRIBUTE_PREFIX + key, vmnatom.getAttributeValue(key));
    }

    /**
     * Fills in the extraLabel String of the atom destined for storing
     * several boolean values.
     * Up to 32 boolean values are stored in an integer value
     * @param atom a {@link MolAtom}
     * @param value An integer value
     * @param attribute The attribute
     * @param names     Array of attribute names, e.g. <code>(MON, FU, LO)</code>
     * @param masks     Array of masks for the values, e.g. <code>(0x01, 0x02, 0x04)</code>
     */
    private static void setCompositeAttributeInLabel(MolAtom atom,
                                                     int value,
                                                     String attribute,
                                                     String[] names,
                                                     int[] masks)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(attribute + ":");

        for (int i = 0; i < names.length; i++) {
            if (getAttributeValue(value, masks[i]) != 0) {
                sb.append(" " + names[i]);
            }
        }

        fillAtomLabel(atom, new String(sb));
    }

    /**
     * Converts the atom type into a peptide sgroup atom, if possible.
     * @param mol a {@link Molecule}
     * @param type
     *            atom type
     * @param variant
     *            DL value D == 4, L == 2, other == 1
     * @return null if the type is not applicable
     */
    private static SgroupAtom convertToPeptide(Molecule mol, String type, int variant)
    {
        // Only three-letter codes are tried. They are case-normalised to one capital, as in "Ala",
        // before lookup.
        if (type.length() != 3) {
            return null;
        }
        char[] ttypo = type.toCharArray();
        ttypo[0] = Character.toUpperCase(ttypo[0]);
        ttypo[1] = Character.toLowerCase(ttypo[1]);
        ttypo[2] = Character.toLowerCase(ttypo[2]);
        String ttype = new String(ttypo);

        // DL value 2 (L) gives variant 1 and 4 (D) gives variant 2. Any other value gives 0.
        int pvar = 0;
        switch (variant) {
            case 2:
                pvar = 1;
                break;
            case 4:
                pvar = 2;
                break;
        }

        try {
            return peptideReader.threeLetterStrToSgroup(mol, ttype, pvar);
        } catch (MolFormatException mfe) {
            return null;
        }

    }

    /**
     * Converts the atom type into an SgroupAtom, by looking the AbbrevGroupCollection.
     *
     * @param mol a {@link Molecule}
     * @param type
     *            atom type
     * @return null if the type is not applicable
     */
    private static SgroupAtom convertToAbbrevGroup(Molecule mol, String type)
    {
        // The collection is loaded lazily. Two threads may both load it, and the last assignment
        // wins.
        if (abbrevGroups == null) {
            loadAbbrevGroups();
        }

        final Molecule agmol;
        try {
            agmol = abbrevGroups.getMolecule(type);
        } catch (Exception e) {
            logger.severe("Could not get abbreviated group.");
            logger.throwing("VMNImport", "convertToAbbrevGroup", e);
            throw new RuntimeException(e);
        }
        if (agmol == null) {
            return null;
        }

        agmol.contractSgroups();
        // After contraction, atom 0 of the group molecule is taken as the SgroupAtom. It must be
        // read before fuse moves the atoms into mol.
        SgroupAtom result = (SgroupAtom)agmol.getAtom(0);
        mol.fuse(agmol);

        return result;
    }

    /**
     * Loads the abbreviated group collection from the resource and sets its cleaning.
     */
    private static void loadAbbrevGroups()
    {
        InputStream inputStream = null;
        String content;
        try {
            inputStream = Environment.getResourceAsStream(VMNImport.class, ABBREV_GROUP_FILE);
            assert inputStream != null;
            content = ConfigUtils.getContent(new BufferedReader(new InputStreamReader(inputStream)));
        } catch (IOException e) {
            logger.severe("loadAbbrevGroups: could not load abbrev group file: " +
                ABBREV_GROUP_FILE);
            logger.throwing("VMNImport", "loadAbbrevGroups", e);
            throw new RuntimeException(e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.severe("loadAbbrevGroups: could not close abbrev group file: " +
                    ABBREV_GROUP_FILE);
                logger.throwing("VMNImport", "loadAbbrevGroups", e);
                throw new RuntimeException(e);
            }
        }
        abbrevGroups = new AbbrevGroupCollection(content);
        abbrevGroups.setClean(2, null);
    }

    /**
     * Gets the group ID of the given atom-type id.
     * A valid atom type must start with a 'G' character followed by
     * an integer number.
     *
     * @param type
     *            atom type
     * @return 0 if the type is not described. In case of 0, the type is a
     *         "normal" atomic stringsymbol
     */
    private static int getRGroupID(String type)
    {
        // "G" followed by a non-number gives 0, the same as an ordinary symbol. "G0" also gives 0,
        // so it is never made an R-atom.
        if ((type.length() >= 2) && (type.charAt(0) == 'G')) {
            try {
                return Integer.parseInt(type.substring(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }

    /**
     * Converts a VMN bond type code to a MolBond type.
     * Types 1 to 4 are kept, 5 and 6 become single bonds,
     * other values become 0.
     *
     * @param type The type code
     *
     * @return The MolBond type
     */
    private static int getMolBondType(int type)
    {
        switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
            return type;

        case 5:
        case 6:
            return 1;

        default:
            return 0;
        }
    }

    /**
     * Converts an integer to MolBond stereo value.
     *
     * @param stereo the stereo code
     * @param frombegin if from comes before to
     * @return the MolBond stereo
     */
    private  static int getMolBondStereo1(int stereo, boolean frombegin)
    {
        // Codes 2/16 and 4/32 name opposite wedge directions. Which MolBond flag is used depends
        // on atom order, and 6/48 stays the same in both orders.
        switch (stereo) {
            case 1:
            case 8:
                return 0;
            case 2:
            case 16:
                return frombegin ? 16 : 32;
            case 4:
            case 32:
                return frombegin ? 32 : 16;
            case 6:
            case 48:
                return 48;
            default:
                return 0;
        }
    }

    /**
     * Decodes the ONC from the bond type.
     *
     * @param type
     *            bond type
     * @return the ONC
     */
    private static int getONC(int type)
    {
        // The ONC sits in the bits above the low byte of the negated code: a code of -0x0201 gives
        // 0x0201 >> 8 = 2. Attachment bonds are the ones with ligand 0, and their type codes are
        // stored negated.
        return (-type >> 8);
    }

    /**
     * Decodes the bond type data from the encoded bond type. Only the 0000 0000 0001 0001 bits are counted.
     *
     * @param type
     *            encoded bond type
     * @return the bond type
     */
    private static int getBondType(int type)
    {
        // Only bits 0x0011 of the negated code are kept: a code of -0x0201 gives 0x0201 & 0x0011 =
        // 1, a single bond after getMolBondType.
        return (-type & 0x0011);
    }

    /**
     * Gets the index to the given ConnectionPoints table, whose entries are followed
     * sequentially.
     *
     * @param rid The rgroup ID
     * @param fid The fragment ID
     *
     * @return The index of the ConnectionPoints
     */
    private int findGroupConnections(int rid, int fid)
    {
        MolAtom[] atoms;
        int       g0;

        logger.fine("g0: findGroupConnections: rid=" + rid + " fid=" + fid);

        atoms = groupMolAtoms[rid];
        // Scans on from the group's first connection entry until one whose child atom is in
        // fragment fid. It returns -1 when the end of the table is reached first.
        g0 = findGroupConnections(rid);

        if (g0 == -1) {
            return -1;
        }

        while ((g0 < record.groupConnections.length) &&
                (atoms[record.groupConnections[g0].childAtom - 1].getQPropAsInt(FRAGID) !=
                fid)) {
            g0++;
        }

        if ((g0 < record.groupConnections.length) &&
                (atoms[record.groupConnections[g0].childAtom - 1].getQPropAsInt(FRAGID) ==
                fid)) {
            return g0;
        }

        return -1;
    }

    /**
     * Gets the index to the given ConnectionPoints table, whose entries are followed
     * sequentially.
     *
     * @param rid
     *            The rgroup ID
     *
     * @return The index of the first ConnectionPoints, or -1 for the main group
     */
    private int findGroupConnections(int rid)
    {
        // The main group is never a child, so 0 has no connection entries.
        if (rid == 0) {
            return -1;
        }

        for (int g0 = 0; g0 < record.groupConnections.length; g0++) {
            if (record.groupConnections[g0].child == rid) {
                return g0;
            }
        }

        return -1;
    }

    /**
     * Creates an empty molecule instance.
     *
     * @return a molecule instance
     */
    public Molecule createMol()
    {
        return new RgMolecule();
    }

    /**
     * Scales the VMN X coordinate.
     *
     * @param x a coordinate
     */
    private static double normX(double x)
    {
        // Scales raw VMN X units into molecule coordinates: x = 100 gives 6.852.
        return 0.06852 * x;
    }

    /**
     * Shifts the VMN Y coordinate by 50 and scales it.
     *
     * @param y a coordinate
     */
    private static double normY(double y)
    {
        // Y is shifted before scaling, so y = 50 maps to 0 and y = 150 maps to 5.513.
        return (y - 50) * 0.05513;
    }

    // -------------------------
    // static utility methods
    // -------------------------

    /**
     * Gets the atom attribute stored as a qproperty of the atom.
     *
     * @param atom the atom
     * @param attribute the attribute
     * @return the attribute value
     */
    public static int getAttributeValue(MolAtom atom, String attribute)
    {
        return atom.getQPropAsInt(ATTRIBUTE_PREFIX + attribute);
    }

    /**
     * Extracts the attribute value from the given integer value according to the mask.
     * @param value an attribute value
     * @param mask a mask
     * @return the attribute value or -1 if it was not set (value == -1)
     */
    public static int getAttributeValue(int value, int mask)
    {
        // Bits are masked and then shifted down by the mask's trailing zeros. For value 0x0305 and
        // mask 0xFF00 the result is 0x0300 >> 8 = 3; with mask 0x00FF it is 5. The value -1 is
        // passed through unchanged as "not set" and is never masked.
        return (value == -1 ? -1 : (value & mask) >> getOffset(mask));
    }

    /**
     * Extracts the attribute value from the given attribute value integer according to the mask.
     * @param atom an atom
     * @param attribute an attribute name
     * @param mask a mask
     * @return the attribute value or -1 if it was not set (value == -1)
     */
    public static int getAttributeValue(MolAtom atom, String attribute, int mask)
    {
        return getAttributeValue(getAttributeValue(atom, attribute), mask);
    }

    /**
     * Gets the offset of the mask.
     * @param mask the mask
     * @return the number of trailing zeroes
     */
    private static int getOffset(int mask)
    {
        int off = 0;
        // A mask of 0 would loop forever here. All masks given in this class are nonzero.
        while ((mask & 1) == 0) {
            mask >>= 1;
            off++;
        }
        return off;
    }

    /**
     * Writes the attributes of the atoms of the molecule into the log.
     * @param mol a {@link beldetia.struc.Molecule}
     */
    private static void logAttributes(Molecule mol)
    {
        MoleculeGraph molgraph = mol.getGraphUnion();
        int ac = molgraph.getAtomCount();
        for (int i = 0; i < ac; i++) {
            logAttributes(i, molgraph.getAtom(i));
        }
    }

    /**
     * Writes the data of the atom into a log.
     * @param atomIndex the atom index.
     * @param atom      the atom
     */
    private static void logAttributes(int atomIndex, MolAtom atom)
    {
        logAttribute(atomIndex, atom, "CR",
                new String[] { "MON", "FU", "LO", "MID", "HI", "UNS", "SAT", "BRA", "STR" },
                new int[] { 0x2000, 0x1000, 0x400, 0x200, 0x100, 0x20, 0x10, 0x02, 0x01 });
        logAttribute(atomIndex, atom, "DL",
                new String[] { "DL", "L", "D" },
                new int[] { 0x01, 0x02, 0x04 });
        logAttribute(atomIndex, atom, "PA",
                new String[] { "MC", "XL", "EG", "DE", "GM" },
                new int[] { 0x10, 0x08, 0x04, 0x02, 0x01 });
        logAttribute(atomIndex, atom, "DT",
                new String[] { "DEU", "TRI" },
                new int[] { 0xFF00, 0x00FF });
        logAttribute(atomIndex, atom, "MU",
                new String[] { "MIN", "MAX" },
                new int[] { 0xFFF0, 0x000F });
        logAttribute(atomIndex, atom, "AM");
        logAttribute(atomIndex, atom, "AV");
        logAttribute(atomIndex, atom, "NU");
        logAttribute(atomIndex, atom, "SP");
    }

    /**
     * Logs a single attribute, if it isn't empty.
     * @param atomIndex the index of the atom
     * @param atom       the atom
     * @param attribute the name of the attribute
     * @param names array of names
     * @param masks mask
     */
    private static void logAttribute(int atomIndex, MolAtom atom, String attribute, String[] names, int[] masks)
    {
        final int val = getAttributeValue(atom, attribute);
        if (val != -1) {
            StringBuffer sb = new StringBuffer();
            sb.append(attribute + TAB + (atomIndex + 1) + TAB + val);
            // DT and MU hold numeric fields, so every field is logged with its value. The other
            // attributes are flags, and only the names of set flags are logged.
            final boolean wovalues = (attribute.equals("DT") || attribute.equals("MU"));
            for (int i = 0; i < names.length; i++) {
                if (wovalues) {
                    sb.append(TAB + names[i] + " = " + getAttributeValue(val, masks[i]));
                } else {
                    if (getAttributeValue(val, masks[i]) != 0) {
                        sb.append(TAB + names[i]);
                    }
                }
            }
            logger.fine(new String(sb));
        }
    }

    /**
     * Logs a value of an attribute if it was set.
     * @param atomIndex the index of the atom
     * @param atom the MolAtom of the VMN atom
     * @param attr  the name of the attribute
     */
    private static void logAttribute(int atomIndex, MolAtom atom, String attr)
    {
        final int val = getAttributeValue(atom, attr);
        if (val != -1) {
            logger.fine(attr + TAB + (atomIndex+1) + TAB + val);
        }
    }

    /**
     * Logs the record of the group connections
     * @param record a VMNRecord
     */
    private static void logGroupConnections(VMNRecord record)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(NL + "Child" + TAB + "ChNode" + TAB + "Parent" + TAB + "PNode" + NL);

        for (VMNRecord.GroupConnection conn : record.groupConnections) {
            sb.append("" + conn.child + TAB + conn.childAtom + TAB +
                conn.parent + TAB + conn.parentAtom + NL);
        }
        logger.info(new String(sb));
    }

    /**
     * Decreases the attachment values of the atoms in the Sgroup of the atom.
     *
     * @param atom the atom
     */
    private static void decreaseAttachments(SgroupAtom atom)
    {
        int attach;
        MolAtom matom;
        Sgroup sgroup;

        matom  = null;
        sgroup = atom.getSgroup();

        // Each bond to an Sgroup atom reduces the attach values inside its Sgroup. A value of 3
        // drops to 1 and ends the scan at once, while 2 and 1 are each reduced and the scan
        // continues.
        for (int i = sgroup.getAtomCount() - 1; i >= 0; i--) {
            matom  = sgroup.getAtom(i);
            attach = matom.getAttach();

            if (attach == 3) {

                matom.setAttach(1);

                break;
            } else if (attach == 2) {

                matom.setAttach(1);
            } else if (attach == 1) {

                matom.setAttach(0);
            }
        }
    }

}
