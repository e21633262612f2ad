package beldetia.enumeration.homology;

import beldetia.enumeration.ExpansionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.Vector;

import static beldetia.util.ArrayTools.foundInArray;

/**
 * Constants and methods for working with homologies.
 * Convertible homologies (built-in converted ones and user-defined ones) can be identified by
 * {@link #isConvertibleHomology(java.lang.String)}. The atomic homologies can be identified by the
 * {@link #isAtomicHomology(java.lang.String)}.
 */
public class HomologyConstants {
    private static final String[] ALKYL = new String[]{"alkyl", "chk"};
    private static final String[] ARYL = new String[]{"aryl", "ary"};
    private static final String[] CYCLO_ALKYL = new String[]{"cycloalkyl", "cyc"};
    private static final String[] ALKENYL = new String[]{"alkenyl", "che"};
    private static final String[] ALKYNYL = new String[]{"alkynyl", "chy"};
    private static final String[] HETERO_ARYL = new String[]{"heteroaryl", "hea"};
    private static final String[] HETERO_CYC = new String[]{"aliphaticheterocyclyl", "het", "heterocycle", "heterocyclyl"};
    private static final String[] FUSED_HETERO = new String[]{"fusedhetero", "hef"};
    private static final String[] UNKNOWN = new String[]{"unknown", "unk"};
    private static final String[] METAL = new String[]{"metal", "mx"};
    private static final String[] ALKALI_METAL = new String[]{"alkalimetal", "amx"};
    private static final String[] OTHER_METAL = new String[]{"othermetal", "a35"};
    private static final String[] TRANSITION_METAL = new String[]{"transitionmetal", "trm"};
    private static final String[] LANTHANIDE = new String[]{"lanthanide", "lan"};
    private static final String[] ACTINIDE = new String[]{"actinide", "act"};
    private static final String[] ANYATOM = new String[]{"anyatom"};
    private static final String[] ANYGROUP = new String[]{"any", "xx"};
    private static final String[] ACYL = new String[]{  };
    private static final String[] HALOGEN = new String[]{"halogen", "hal", "x"};
    private static final String[] HALOGEN_QUERY = new String[]{"halogen", "hal"};
    private static final String[] FLUOR_CHROM = new String[]{"fluorchrom", "dye"};
    private static final String[] PROTECTING = new String[]{"protecting", "prt"};

    /**
     * The first name of each group is its standard name, returned by getStandardHomologyName; the
     * rest are synonyms. All entries must be lower case with no spaces, since lookups compare
     * against the uniform alias.
     */
    private static final String[][] handledHomologies = new String[][]{ALKYL, ARYL, CYCLO_ALKYL, ALKENYL, ALKYNYL,
                                                                       HETERO_ARYL, HETERO_CYC, FUSED_HETERO, UNKNOWN, METAL,
                                                                       ALKALI_METAL, OTHER_METAL, TRANSITION_METAL, LANTHANIDE,
                                                                       ACTINIDE, ANYATOM};

    /**
     * ACYL is empty, so it never matches and only ANYGROUP names make this test true.
     */
    private static final String[][] translatedToHomology = new String[][]{ACYL, ANYGROUP};

    /**
     * ANYGROUP appears both here and in the translated list, so "any" and "xx" are convertible but
     * not handled.
     */
    private static final String[][] convertedHomologies = new String[][]{ACYL, HALOGEN, FLUOR_CHROM, PROTECTING,
                                                                         ANYGROUP};

    private static final String[][] convertedHomologies_query = new String[][]{ACYL, HALOGEN_QUERY, FLUOR_CHROM,
                                                                               PROTECTING, ANYGROUP};
    /**
     * user-defined homologies
     */
    private static String[] homologiesInDir = null;
    /**
     * This list is not read by isAtomicHomology, which checks its own set of groups including
     * any-atom but not halogen.
     */
    private static final String[][] atomicHomologies = new String[][]{HALOGEN, METAL, ALKALI_METAL, OTHER_METAL,
                                                                      TRANSITION_METAL, LANTHANIDE, ACTINIDE};
    /**
     * The relative path of the enumeration-only homology definition files.
     */
    public static final String enumDefPath = "homology/enumeration_only";
    /**
     * The relative path of the user-defined homology definition files.
     */
    public static final String convDefPath = "homology/user_def_groups";
    /**
     * The name of the protecting homology.
     */
    public static final String protectingName = "protecting";

    /**
     * Throwing here also stops instantiation through reflection, not only through the private
     * access.
     */
    private HomologyConstants() {
        throw new AssertionError("HomologyConstants is not allowed to be instantiated.");
    }

    /**
     * Appends an R-label to the alias if that alias belongs to a convertible homology.
     * @param alias the original alias
     * @param rgroupNumber the R-group number to append
     * @return the alias string with the R-label, or an empty string if the alias is not a convertible homology
     */
    public static String getAliasStr(String alias, int rgroupNumber) {
        // The uniform alias is used only for the test; the returned string keeps the caller's
        // spelling, e.g. ("Halogen", 2) gives "Halogen (R2)".
        if (HomologyConstants.isConvertibleHomology(getUniformAlias(alias))) {
            return alias + " (R" + rgroupNumber + ")";
        }
        // An empty string rather than null marks a non-convertible alias, so callers can
        // concatenate the result directly.
        return "";
    }

    /**
     * Cuts the part after the last space (the R number) from an alias string. If the remaining part
     * is a convertible or handled homology it is returned, otherwise null is returned.
     * Null is also returned if the alias contains no space.
     * @param alias alias attached to an atom
     * @return alias without R number, or null
     */
    public static String aliasToHomology(String alias) {
        if (alias == null) {
            return null;
        }
        // The last space splits off the R-label that getAliasStr appends, e.g. "alkyl (R1)" gives
        // "alkyl". A multi-word name such as "any atom" without a label gives "any", which is a
        // homology here.
        int spaceIndex = alias.lastIndexOf(' ');
        if (spaceIndex < 0) {
            return null;
        }
        String homology = alias.substring(0, spaceIndex);
        // The remainder is tested as is; isConvertibleHomology and isHandledHomology both
        // lower-case it and drop spaces before comparing.
        if (isConvertibleHomology(homology)
            || isHandledHomology(homology)) 
                return homology;
             else 
                return null;        
    }

    /**
     * checks wether the atom is R-label or not
     * @param atom the atom
     * @return true if the alias of the atom is a homology with an R-label and
     *         the atom has the special atomic number 134
     */
    public static boolean isHomologyRAtom(MolAtom atom) {
        // Both the alias and the atomic number 134 are required; an alias alone on an ordinary
        // atom is not an R-label homology atom.
        if (atom.getAliasstr() != null && atom.getAtno() == MolAtom.RGROUP) {
            return aliasToHomology(atom.getAliasstr()) != null;            
        } else {
            return false;
        }
    }

    /**
     * checks if the given string is a convertible (converted or user defined) homology or not
     * NULL is not defined homology
     *
     * @param homology the string to be checked
     * @return true if it is a convertible homology
     */
       public static boolean isConvertibleHomology(String homology) {
        if (homology == null) {
            return false;
        }
        return isConvertibleHomology(homology, false);
    }

    /**
     * checks if the given string is a convertible (converted or user defined) homology or not
     * NULL is not defined homology
     *
     * @param homology  the string to be checked
     * @param queryMode indicates that the aliasStr is extracted from a query molecule
     * @return true if it is a convertible homology
     */
    public static boolean isConvertibleHomology(String homology, boolean queryMode) {
        if (homology == null) {
            return false;
        }
        boolean found = false;
        // Query mode uses the list whose halogen entry lacks the single-letter "x", so "X" in a
        // query is not taken as a convertible halogen while it is in non-query mode.
        for (String[] names : (queryMode ? convertedHomologies_query : convertedHomologies)) {
            // Every group is checked even after a match; the result is the same as stopping at the
            // first hit.
            found |= foundInArray(names, getUniformAlias(homology));
        }
        // The user-defined names are looked up lazily on first use and then reused for the life of
        // the class; files added to the directory later are not seen.
        if (homologiesInDir == null) {
            getHomologiesInDir();
        }
        // The lookup uses the uniform alias, which is lower case, so a file such as "MyGroup.mrv"
        // is never matched by this comparison.
        boolean inDir = homologiesInDir != null ? foundInArray(homologiesInDir, getUniformAlias(homology)) : false;
        return found || inDir;
    }

    /**
     * The array is set to empty before any early return, so a missing directory or unreadable
     * listing is cached as "no user-defined homologies" and the directory is not scanned again on
     * later calls.
     */
    private static void getHomologiesInDir() {
        homologiesInDir = new String[0];
        File dir = DotfileUtil.getDotFile(convDefPath);
        if (dir == null) {
            return;
        }
        String[] files = dir.list();
        if (files == null) {
            return;
        }
        final Vector<String> homologies = new Vector<String>();
        for (String file : files) {
            final String[] split = file.split("\\.");
            // Only names of the form "name.mrv" count; "a.b.mrv" splits into three parts and
            // "name" into one, so both are skipped. The file name is kept as it stands, without
            // lowering its case.
            if (split.length != 2 || !split[1].equals("mrv")) {
                continue;
            }
            homologies.add(split[0]);
        }
        if (homologies.size() > 0) {
            homologiesInDir = new String[homologies.size()];
            for (int i = 0; i < homologies.size(); i++) {
                homologiesInDir[i] = homologies.get(i);
            }
        }
    }

    /**
     * checks if homology given is a handeld one or not
     * <ul>
     *     <li>null is not handled homology</li>
     *     <li>case is ignored</li>
     * </ul>
     *
     * @param homology the homology to be checked
     * @return true or false depending on the homology is handled or not
     */
    public static boolean isHandledHomology(String homology) {
        if (homology == null) {
            return false;
        }
        for (String[] names : handledHomologies) {
            if (foundInArray(names, getUniformAlias(homology))) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks if the alias names given are homologies
     * <ul>
     *     <li>null is not a homology</li>
     *     <li>case is ignored</li>
     * </ul>
     *
     * @param name      the name to be checked
     * @param queryMode indicates that the aliasStr is extracted from a query molecule
     * @return true or false depending aliasName is a homology or not
     */
    public static boolean isHomology(String name, boolean queryMode) {
        if (name == null) {
            return false;
        }

        return isHandledHomology(name) || isConvertibleHomology(name, queryMode);
    }

    /**
     * checks if the alias names given are homologies
     * <ul>
     *     <li>null is not a homology</li>
     *     <li>case is ignored</li>
     * </ul>
     *
     * @param name the name to be checked
     * @return true or false depending aliasName is a homology or not
     */
    public static boolean isHomology(String name) {
        return isHomology(name, false);
    }

    /**
     * checks if the alias names given are atom homologies
     * <ul>
     *     <li>null is not a homology</li>
     *     <li>case is ignored</li>
     * </ul>
     *
     * @param name the name to be checked
     * @return true or false depending aliasName is an atomic homology or not
     */
    public static boolean isAtomicHomology(String name) {
        if (name == null) {
            return false;
        }
        // Halogen names are not atomic homologies by this test, while "anyatom" is.
        return isActinide(name) || isAlkaliMetal(name) || isAnyAtom(name) || isLanthanide(name) || isMetal(name)
               || isOtherMetal(name) || isTransitionMetal(name);
    }

    /**
     * Cyclic covers cycloalkyl, aryl, heteroaryl, aliphatic heterocyclyl and fused hetero; null is
     * not cyclic and case is ignored.
     */
    public static boolean isCyclicHomology(String name) {
        if (name == null) {
            return false;
        }
        return isCycloAlkyl(name) || isAryl(name) || isHeteroAryl(name) || isAliphaticHeteroCyclyl(name) ||
               isFusedHetero(name);
    }

    /**
     * checks if alias is aromatic homology.
     * <ul>
     *     <li>null is not aromatic homolgoy</li>
     *     <li>case is ignored</li>
     * </ul>
     *
     * @param name the name to be checked
     * @return true if the aliasStr belongs to the homology Aryl or Heteroaryl
     */
    public static boolean isAromaticHomology(String name) {
        if (name == null) {
            return false;
        }
        return isAryl(name) || isHeteroAryl(name);
    }

    /**
     * Checks whether the alias belongs to a group that is translated into a homology; null gives
     * false and case is ignored.
     */
    public static boolean isTranslatedToHomology(String name) {
        if (name == null) {
            return false;
        }
        for (String[] names : translatedToHomology) {
            if (foundInArray(names, getUniformAlias(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as the root or any member of any R-group holds a marked homology pseudo
     * atom; members are searched only if the root has none.
     */
    private static boolean hasRgMolHomology(RgMolecule rgMol, boolean queryMode) {
        if (hasMolHomology(rgMol.getRoot(), queryMode)) {
            return true;
        }
        for (int i = 0; i < rgMol.getRgroupCount(); i++) {
            for (int j = 0; j < rgMol.getRgroupMemberCount(i); j++) {
                if (hasMolHomology(rgMol.getRgroupMember(i, j), queryMode)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMolHomology(Molecule root, boolean queryMode) {
        if (root == null) {
            return false;
        }
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom atom = root.getAtom(i);
            String homology = atom.getAliasstr();
            // An atom counts only if it is a pseudo atom with a homology alias and is also marked
            // for expansion; an unmarked homology alias is ignored.
            if (atom.isPseudo() && homology != null
                && isHomology(homology, queryMode)
                && ExpansionUtil.isMarkedAtom(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as the two-argument form in non-query mode.
     */
    public static boolean containsHomology(Molecule mol) {
        return containsHomology(mol, false);
    }

    /**
     * An RgMolecule is searched through its root and all R-group members; any other molecule only
     * through its own atoms. Null gives false.
     */
    public static boolean containsHomology(Molecule mol, boolean queryMode) {
        if (mol == null) {
            return false;
        }
        if (mol instanceof RgMolecule) {
            return hasRgMolHomology((RgMolecule) mol, queryMode);
        } else {
            return hasMolHomology(mol, queryMode);
        }
    }

    /**
     * These single-group tests pass null through getUniformAlias unchanged to foundInArray, so
     * their null behaviour is that of foundInArray.
     */
    public static boolean isAlkyl(String aliasStr) {
        return foundInArray(ALKYL, getUniformAlias(aliasStr));
    }

    public static boolean isAryl(String aliasStr) {
        return foundInArray(ARYL, getUniformAlias(aliasStr));
    }

    public static boolean isCycloAlkyl(String aliasStr) {
        return foundInArray(CYCLO_ALKYL, getUniformAlias(aliasStr));
    }

    public static boolean isAlkenyl(String aliasStr) {
        return foundInArray(ALKENYL, getUniformAlias(aliasStr));
    }

    public static boolean isAlkynyl(String aliasStr) {
        return foundInArray(ALKYNYL, getUniformAlias(aliasStr));
    }

    public static boolean isHeteroAryl(String aliasStr) {
        return foundInArray(HETERO_ARYL, getUniformAlias(aliasStr));
    }

    public static boolean isAliphaticHeteroCyclyl(String aliasStr) {
        return foundInArray(HETERO_CYC, getUniformAlias(aliasStr));
    }

    public static boolean isFusedHetero(String aliasStr) {
        return foundInArray(FUSED_HETERO, getUniformAlias(aliasStr));
    }

    public static boolean isUnknown(String aliasStr) {
        return foundInArray(UNKNOWN, getUniformAlias(aliasStr));
    }

    public static boolean isMetal(String aliasStr) {
        return foundInArray(METAL, getUniformAlias(aliasStr));
    }

    public static boolean isAlkaliMetal(String aliasStr) {
        return foundInArray(ALKALI_METAL, getUniformAlias(aliasStr));
    }

    public static boolean isOtherMetal(String aliasStr) {
        return foundInArray(OTHER_METAL, getUniformAlias(aliasStr));
    }

    public static boolean isTransitionMetal(String aliasStr) {
        return foundInArray(TRANSITION_METAL, getUniformAlias(aliasStr));
    }

    public static boolean isLanthanide(String aliasStr) {
        return foundInArray(LANTHANIDE, getUniformAlias(aliasStr));
    }

    public static boolean isActinide(String aliasStr) {
        return foundInArray(ACTINIDE, getUniformAlias(aliasStr));
    }

    public static boolean isAnyAtom(String aliasStr) {
        return foundInArray(ANYATOM, getUniformAlias(aliasStr));
    }

    public static boolean isAnyGroup(String aliasStr) {
        return foundInArray(ANYGROUP, getUniformAlias(aliasStr));
    }

    public static boolean isProtecting(String aliasStr) {
        return foundInArray(PROTECTING, getUniformAlias(aliasStr));
    }

    /**
     * In case of handled or converted homology, it returns with the default name of the homology.
     * WARNING: otherwise it returns with the alias in lower case and without spaces.
     * @param homology the string to start with
     * @return the default name of the homology
     */
    public static String getStandardHomologyName(String homology) {
        // Handled groups are searched before converted ones, so a name in both would get the
        // handled group's standard name.
        String alias = getUniformAlias(homology);
        for (String[] names : handledHomologies) {
            if (foundInArray(names, alias)) {
                return names[0];
            }
        }
        for (String[] names : convertedHomologies) {
            if (foundInArray(names, alias)) {
                return names[0];
            }
        }
        // An unknown name comes back lower case and without spaces, e.g. "My Group" gives
        // "mygroup", not the caller's string. Null gives null.
        return alias;
    }

    /**
     * Returns with possible names of a handled or converted homology, otherwise with the
     * given string in lower case and without spaces in a single element array.
     * @param homology the source string
     * @return the list of synonyms
     */
    public static String[] getAlternativeHomologyNames(String homology) {
        String alias = getUniformAlias(homology);
        for (String[] names : handledHomologies) {
            if (foundInArray(names, alias)) {
                // The internal array itself is returned, so a caller that writes into it changes
                // the synonyms for every later lookup.
                return names;
            }
        }
        for (String[] names : convertedHomologies) {
            if (foundInArray(names, alias)) {
                return names;
            }
        }
        return new String[]{alias};
    }

    private static String getUniformAlias(String alias) {
        // Only the plain space character is removed; tabs and other whitespace stay. Null is
        // passed back as null.
        return alias == null ? alias : alias.toLowerCase().replace(" ", "");
    }

    /**
     * Checks whether the givennmolecule contains QUERY specific homology.
     * We need this method because homologies has query specific alias names.
     * Query specific alias means aliasStrs which used only in query mode.
     *
     * @param mol Molecule to be checked
     * @return true iff mol contains convertible homology
     */
    public static boolean containsQueryConvertibleHomology(Molecule mol) {
        // The graph union covers the atoms of all fragments, so pseudo atoms inside R-group
        // definitions are checked as well as the root.
        MoleculeGraph moleculeGraph = mol.getGraphUnion();
        for (int i = 0, atomCount = moleculeGraph.getAtomCount(); i < atomCount; i++) {
            MolAtom atom = moleculeGraph.getAtom(i);
            // Unlike hasMolHomology, this test does not require the atom to be marked for
            // expansion.
            if (atom.isPseudo() && isConvertibleHomology(atom.getAliasstr(), true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if mol contains atom with homology alias, false otherwise.
     */
    public static boolean hasHomologyRAtom(Molecule mol) {
        // The first atom that isHomologyRAtom accepts ends the search with true.
        for(int i = 0, atomCount = mol.getGraphUnion().getAtomCount(); i < atomCount; i++) {
            if(isHomologyRAtom(mol.getGraphUnion().getAtom(i)))
                return true;
        }
        return false;
    }
}
