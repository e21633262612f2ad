/*
 * Holds the string keys under which parameters are named, as public compile-time constants grouped
 * by blank lines; the class has no state and no behaviour beyond these values.
 */
package beldetia.marvin.common;

public class ParameterConstants
{
    /**
     * Although protected, this constructor always throws AssertionError, so neither this class nor
     * any subclass can be instantiated, because a subclass constructor must call it; use the
     * constants statically.
     */
    protected ParameterConstants()  {
        throw new AssertionError("Do not instantiate utility class.");
    }


    /**
     * The string value, not the Java name, is the key. Because these are compile-time constants,
     * code compiled against them keeps its own copy of each value, so changing a value means
     * recompiling every user.
     */
    public final static String ADD_REMOVE_H_ATOMS_ENABLED = "addRemoveHatomsEnabled";
    public final static String DISPLAY_QUALITY = "dispQuality";
    public final static String MOLECULE_BACKGROUND = "molbg";
    public final static String TRANSFER_BUTTON_ICON = "transferButtonIcon";
    public final static String TRANSFER_BUTTON_TEXT = "transferButtonText";
    public final static String TRANSFER_BUTTON_VISIBLE = "transferButtonVisible";

    /**
     * The casing of the values is not uniform, as in "anybond" beside "atomFont" and "atomsize".
     * Keep each value exactly as written, since an exact String comparison on these keys is
     * case-sensitive.
     */
    public final static String ANY_BOND = "anybond";
    public final static String ATOM_FONT = "atomFont";
    public final static String ATOM_MAPPING_VISIBLE = "atomMappingVisible";
    public final static String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";
    public final static String ATOM_SIZE = "atomsize";
    public final static String ATOM_SYMBOLS_VISIBLE = "atomSymbolsVisible";
    public final static String ATOM_SYMBOL_VISIBLE_3D = "atomSymbolVisible3D";
    public final static String BOND_LENGTH_VISIBLE = "bondLengthVisible";
    public final static String BOND_SPACING = "bondSpacing";
    public final static String CHIRALITY_SUPPORT = "chiralitySupport";
    public final static String COLOR_SCHEME = "colorScheme";
    public final static String DOWN_WEDGE = "downWedge";
    public final static String EXPLICIT_H = "explicitH";
    public final static String EZ_VISIBLE = "ezVisible";
    public final static String IMPLICIT_H = "implicitH";
    public final static String INVISIBLE_SETS = "invisibleSets";
    public final static String LONE_PAIRS_VISIBLE = "lonePairsVisible";
    public final static String R_GROUPS_VISIBLE = "rgroupsVisible";
    public final static String SHOW_SETS = "showSets";
    public final static String SKETCH_ANY_BOND = "sketchAnyBond";
    public final static String VIEW_ANY_BOND = "viewAnyBond";
    public final static String VIEW_EXPLICIT_H = "viewExplicitH";
    public final static String VIEW_NAVIGATION_MODE_2D = "viewNavMode2d";
    public final static String VIEW_NAVIGATION_MODE_3D = "viewNavMode3d";

    /**
     * Another group starts here. "saveproperties" is all lowercase, like "listenpropertychange"
     * further down, and must also be kept as written.
     */
    public final static String SAVE_PROPERTIES = "saveproperties";
    public final static String ATOM_SET_COLOR = "atomSetColor";
    public final static String BOND_SET_COLOR = "bondSetColor";
    public final static String CLEANING_2D_OPTIONS = "clean2dOpts";
    public final static String CLEANING_3D_OPTIONS = "clean3dOpts";
    public final static String CLEANING_DIMENSION = "cleanDim";
    public final static String CLEANING_OPTIONS = "cleanOpts";
    public final static String IMPORT_CONVERSION = "importConv";
    public final static String SET_COLORING_ENABLED = "setColoringEnabled";
    public final static String COPY_AS_FORMAT = "copyAsFormat";
    public final static String COPY_OPTIONS = "copyOpts";
    public final static String DEBUG = "debug";
    public final static String DEFAULT_SAVE_FORMAT = "defaultSaveFormat";
    public final static String ESCAPE_CHAR = "escapeChar";
    public final static String MOLECULE_FORMAT = "molFormat";
    /**
     * The extra spaces that align these declarations lie outside the literals and do not change
     * the values.
     */
    public final static String SKETCH_HELP       = "sketchHelp";
    public final static String SKETCH_QUICK_HELP = "sketchQuickHelp";
    public final static String VIEW_HELP       = "viewHelp";
    public final static String VIEW_QUICK_HELP = "viewQuickHelp";
    public final static String BALL_RADIUS = "ballRadius";
    public final static String RENDERING = "rendering";
    public final static String STICK_THICKNESS = "stickThickness";
    public final static String WIRE_THICKNESS = "wireThickness";

    /**
     * In the last group, MOLECULE has the short value "mol", which differs from MOLECULE_FORMAT's
     * "molFormat" above, so the two keys cannot collide.
     */
    public final static String MOLECULE   = "mol";
    public final static String CACHE_MOLECULES = "cacheMols";
    public final static String LOAD_MOLECULES  = "loadMols";
    public final static String LISTEN_PROPERTY_CHANGE = "listenpropertychange";
    public final static String SKIN = "skin";
    public final static String SPLASH_SCREEN_IMAGE = "splashScreenImage";
    public final static String LICENSE = "license";
    public final static String LICENSE_FILE = "licenseFile";
}
