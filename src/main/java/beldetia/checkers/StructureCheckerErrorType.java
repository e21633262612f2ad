package beldetia.checkers;

/**
 * Main error types of {@link StructureCheckerResult}. If result of
 * {@link StructureChecker#check(beldetia.struc.Molecule)} (one or more) is not
 * empty (it has an error) then its {@code errorType} is one of the constants
 * specified below.
 */
public enum StructureCheckerErrorType {
    /**
     * No error.
     */
    NO_ERROR,
    /**
     * At least one atom has occurred in more than one atom list of
     * abbreviation group under selection. An atom list belongs to an
     * abbreviation group if its bonds start or terminate at least one atom of
     * the atom list and the other atom must be not in the atom list. If an atom
     * has occurred in more than one atom list, {@code resultAtoms} of
     * {@link StructureCheckerResult} is filled with the atoms and
     * {@code resultBonds} is empty.
     */
    ABBREVIATED_GROUP,
    /**
     * At least one abbreviation group of query is have expanded state.
     */
    ABBREVIATED_GROUP_WITH_ONLY_EXPANDED,
    /**
     * At least one abbreviation group of query in contracted state does not
     * exist in default abbreviation group file or there is no header in the
     * file with the corresponding name.
     */
    ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,
    /**
     * At least one atom is alias, i.e. its label is not null. If an atom has
     * occurred in more than one atom list, {@code resultAtoms} of
     * {@link StructureCheckerResult} is filled with the atoms and
     * {@code resultBonds} is empty.
     */
    ALIAS,
    /**
     * At least one bond is not represented the Kekulé structure.
     */
    AROMATICITY,
    /**
     * At least one atom has occurred in more than one atom list. If an atom
     * has occurred in more than one atom list, {@code resultAtoms} of
     * {@link StructureCheckerResult} is filled with the atoms and
     * {@code resultBonds} is empty.
     */
    ATOM_MAP,
    /**
     * At least one atom has atom value. If an atom has occurred in more than
     * one atom list, {@code resultAtoms} of {@link StructureCheckerResult} is
     * filled with the atoms and {@code resultBonds} is empty.
     */
    ATOM_VALUE,
    /**
     * At least one atom has occurred in more than one atom list. If an atom
     * has occurred in more than one atom list, {@code resultAtoms} of
     * {@link StructureCheckerResult} is filled with the atoms and
     * {@code resultBonds} is empty.
     */
    ATTACHED_DATA,
    /**
     * Has no description here; only its position and name are defined in this file.
     */
    BOND_ANGLE,
    /**
     * Bonds have bond length and if minimum distance is not smaller then
     * maximum.
     */
    BOND_LENGTH,
    /**
     * Bonds cross to a double bond from a single bond.
     */
    CROSSED_DOUBLE_BOND,
    /**
     * At least one atom has occurred in more than one atom list. If an atom
     * has occurred in more than one atom list, {@code resultAtoms} of
     * {@link StructureCheckerResult} is filled with the atoms and
     * {@code resultBonds} is empty.
     */
    EXPLICIT_H,
    /**
     * Three dimensional coordinates of at least one atom are given in structure
     */
    THREE_DIM,
    /**
     * Bonds with different atoms have atoms which are too close.
     * If a bond get this error type, its atoms are filled to {@code resultAtoms}.
     * Otherwise {@code resultBonds} is filled with the bond.
     */
    OVERLAPPING_ATOMS,
    /**
     * Bonds with different atoms are too close.
     * If a bond get this error type, its atoms are filled to {@code resultAtoms}.
     * Otherwise {@code resultBonds} is filled with the bond.
     */
    OVERLAPPING_BONDS,
    /**
     * Has no description here; only its position and name are defined in this file.
     */
    MISSING_ATOM_MAP,
    /**
     * Valences of at least one atom are not normal.
     */
    VALENCE,
    /**
     * Query atom in a non-query molecule is found.
     */
    QUERY_ATOM,
    /**
     * Query bond in a non-query molecule is found.
     */
    QUERY_BOND,
    /**
     * At least one atom has set isotope mass in a non-querym molecule.
     */
    ISOTOPE,
    /**
     * Nitro group is found.
     */
    NITRO,
    /**
     * At least one bond of molecule has invalid 'chiral' flag.
     */
    INVALID_CHIRAL_FLAG,
    /**
     * At least one molecule has atom(s) with charge.
     */
    MOLECULE_CHARGE,
    /**
     * At least one atom has radical flag.
     */
    RADICAL,
    /**
     * At least one atom which is occurred in a reaction rule have an atom list
     * that have one or more atoms which they are not mapped in the
     * reaction rule.
     */
    INVALID_REACTION_MAP,
    /**
     * Azide group is found.
     */
    AZIDE,
    /**
     * Nitroso group is found.
     */
    NITROSO,
    /**
     * Tertiary N-oxide is found.
     */
    TERTIARY_NOXIDE,
    /**
     * Aromatic N-oxide is found.
     */
    AROMATIC_NOXIDE,
    /**
     * Nitrone is found.
     */
    NITRONE,
    /**
     * Iminium is found.
     */
    IMINIUM,
    /**
     * Nitrilium is found.
     */
    NITRILIUM,
    /**
     * Diazonium is found.
     */
    DIAZONIUM,
    /**
     * Diazo group is found.
     */
    DIAZO,
    /**
     * Isocyanate is found.
     */
    ISOCYANATE,
    /**
     * Sulfon is found.
     */
    SULFON,
    /**
     * Sulfonoium is found.
     */
    SULFONOIUM,
    /**
     * Sulfoxide is found.
     */
    SULFOXIDE,
    /**
     * Sulfoxonium is found.
     */
    SULFOXONIUM,
    /**
     * Phosphonic acid is found.
     */
    PHOSPHONIC,
    /**
     * Phosphonium is found.
     */
    PHOSPHONIUM,
    /**
     * Selenite is found.
     */
    SELENITE,
    /**
     * Silicate is found.
     */
    SILICATE,
    /**
     * Sulfine is found.
     */
    SULFINE,
    /**
     * This error type is added for external checker which are added dynamically.
     */
    EXTERNAL,
    /**
     * A double bond is wiggly
     */
    WIGGLY,
    /**
     * At least one atom has invalid parity or stereo group type
     */
    INVALID_STEREO,
    /**
     * molecule is in invalid coordinate system for 2D/3D 
     */
    INVALID_COORD_SYSTEM,
    /**
     * There are overlapping atoms or bonds
     */
    PSEUDO,
    /**
     * Stereo descriptors have more than 4 atoms
     */
    MULTI_CENTER,
    /**
     * Stereo descriptors have wrong wedge configuration
     */
    INVALID_WEDGE,
    /**
     * Ambiguous alias atom
     */
    ALIAS_ATOM,
    /**
     * Ambiguous alias group
     */
    ALIAS_GROUP,
    /**
     * Deprecated destination for aliases
     */
    ALIAS_NONE,
    /**
     * The molecule doesn't have a molecule or Sgroup that contains all the overlapping atoms and bonds
     */
    PSEUDO_NO_GROUP
}
