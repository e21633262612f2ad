package beldetia.checkers;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.util.Environment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for geometry, bond neighbourhoods, abbreviation groups and stereo checks used by
 * the checkers.
 */
public class StructureCheckerHelper {

    /**
     * Minimum distance limit in angstrom between two related atoms
     */
    public static final double minimalDistanceLimit = 0.77d;
    /**
     * Maximum distance limit in angstrom between two related atoms
     */
    public static final double maximalDistanceLimit = 2.31d;

    /**
     * Resource path of default abbreviation group file.
     */
    private final static String DEFAULT_ABBREVGROUP_FILE =
            "/beldetia/marvin/templates/default.abbrevgroup";
    /**
     * Default abbreviation group map which can be queried with the name of
     * the abbreviation group. Use {@link #getDefaultAbbrevgroups} to get this
     * map.
     */
    private static Map<String, Molecule> DEFAULT_ABBREV_GROUP_MAP = null;

    /**
     * Euclidean distance over all three coordinates; for 2D molecules z is equal on both atoms, so
     * atoms at (0,0) and (3,4) give 5.
     */
    public static double distance(MolAtom a1, MolAtom a2) {
        return Math.sqrt(((a1.getX() - a2.getX())) * ((a1.getX() - a2.getX()))
                + ((a1.getY() - a2.getY())) * ((a1.getY() - a2.getY()))
                + ((a1.getZ() - a2.getZ())) * ((a1.getZ() - a2.getZ())));
    }

    /**
     * Collects the non-ring bonds at both ends of the bond; the bond itself is included when it is
     * not a ring bond, and it is then added twice, once from each end.
     */
    public static List<MolBond> createNeighbourBonds(Molecule mol, MolBond bond) {
        List<MolBond> neighbourBonds = new ArrayList<MolBond>();
        MolAtom a1 = bond.getAtom1();
        for (int i = 0, size = a1.getBondCount(); i < size; i++) {
            MolBond neighbourBond = a1.getBond(i);
            if (!mol.isRingBond(mol.indexOf(neighbourBond))) {
                neighbourBonds.add(neighbourBond);
            }
        }
        MolAtom a2 = bond.getAtom2();
        for (int i = 0, size = a2.getBondCount(); i < size; i++) {
            MolBond neighbourBond = a2.getBond(i);
            if (!mol.isRingBond(mol.indexOf(neighbourBond))) {
                neighbourBonds.add(neighbourBond);
            }
        }

        return neighbourBonds;
    }

    public static Map<String, Molecule> getDefaultAbbrevgroups() 
            throws MolFormatException, IOException {
        Molecule molecule = null;
        // Loaded lazily once and cached for all callers; this check and fill are not synchronized.
        if (DEFAULT_ABBREV_GROUP_MAP == null) {
            // The map is assigned before loading, so if reading throws, later calls return the
            // partly filled map instead of retrying.
            DEFAULT_ABBREV_GROUP_MAP = new HashMap<String, Molecule>();
            InputStream hs = null;
            MolImporter mi = null;
            try {
               hs = Environment.getResourceAsStream(
                       StructureCheckerHelper.class, DEFAULT_ABBREVGROUP_FILE);
               mi = new MolImporter(hs);
                while((molecule = mi.read()) != null) {
                    // Groups are stored contracted, so atom 0 is read below as the abbreviation
                    // group atom.
                    molecule.contractSgroups();
                    molecule.setGUIContracted(true);

                    // Each group is reachable by its own name and also by its left and right names
                    // when they differ, so several keys may share one molecule.
                    DEFAULT_ABBREV_GROUP_MAP.put(molecule.getName(), molecule);

                    SgroupAtom a = (SgroupAtom) molecule.getAtom(0);
                    if (a.getLeftName() != null && !molecule.getName().equals
                                (a.getLeftName())) {
                        DEFAULT_ABBREV_GROUP_MAP.put(a.getLeftName(), molecule);
                    }
                    if (a.getRightName() != null && !molecule.getName().equals
                                (a.getRightName())) {
                        DEFAULT_ABBREV_GROUP_MAP.put(a.getRightName(), molecule);
                    }
                }
            } finally {
               if (mi != null) {
                  mi.close();
               }
               if (hs != null) {
                  hs.close();
               }
            }
        }

        return DEFAULT_ABBREV_GROUP_MAP;
    }

    /**
     * Determines whether a bond is a terminal bond or not, i.e if it has a terminal
     * atom.
     * @param bond molecule bond for check
     * @return true if the bond is terminal bond then, otherwise false
     */
    public static boolean isTerminal(MolBond bond) {
        return bond.getAtom1().isTerminalAtom() || bond.getAtom2().isTerminalAtom();
    }
    
    /**
     * Determines whether a molecule absolute strereo configuration is relevant or not,
     * i.e. atoms with defined parity have no stereo group
     * @param mol
     * @return absolute stereo is defined and relevant
     */
    public static boolean isAbsoluteStereoRelevant(Molecule mol) {
        // Stops at the first atom that has parity 1 or 2 and no stereo group; an empty molecule
        // gives false.
        for (int atomIdx = mol.getAtomCount() - 1; atomIdx >= 0; --atomIdx) {
            int atomParity = mol.getParity(atomIdx);
            // parity 1 or 2 is a defined parity, stereo group type 0 is no stereo group
            if ((atomParity == 1 || atomParity == 2) && 
                    mol.getAtom(atomIdx).getStereoGroupType() == 0) {
                return true;
            }
        }
        return false;
    }
}
