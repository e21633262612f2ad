package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * Display state shared by the painters of one view: the display option word
 * (layout in {@link DispOptConsts}), the drawing quality, bond and ball sizes,
 * the atom label font, the set colors and the switches for labels and error
 * marks that have no bit in the option word.
 */
public class MolPainterCommon implements DispOptConsts, java.io.Serializable {

    /** Font family, style and size the atom labels are derived from. */
    public static final Font DEFAULT_BASE_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /** Number of atom and bond sets that can have their own color. */
    public static final int MAX_SETS = 64;

    /**
     * Sets that are not drawn: bit i hidden set i.
     */
    public long invisibleSets = 0L;

    private int dispopts = IMPLICITH_HETEROTERM | CPK_SCHEME | ATSYM_FLAG
            | CARBON_VIS_INCHAIN | RGROUPS_FLAG | LP_AUTO_FLAG | ATTACHPT_VIS_FLAG;
    private int dispQuality = 1;
    private double bondSpacing = 0.18;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;
    private Font baseFont = DEFAULT_BASE_FONT;
    private boolean errorVisible = false;
    private boolean valenceErrorVisible = false;
    private boolean valenceErrorVisibleInView = false;
    private boolean atomSymbolsVisible3D = true;
    private final Color[] atomSetColors = new Color[MAX_SETS];
    private final Color[] bondSetColors = new Color[MAX_SETS];
    private final Color[] extraLabelSetColors = new Color[MAX_SETS];
    private Color transparentColor = null;
    private Object transparentHandler = null;

    /** Default colors of sets 1, 2, ... (set 0 is drawn with the scheme). */
    private static final Color[] SET_PALETTE = {
        Color.black, new Color(0xff0000), new Color(0x0000ff), new Color(0x00a000),
        new Color(0xff8000), new Color(0xa000a0), new Color(0x00a0a0), new Color(0xa0a000)
    };

    // ---------------------------------------------------------------- option word

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int opts) {
        dispopts = opts;
    }

    /**
     * Sets the bits of the display options selected by a mask.
     */
    public void setDispopts(int opts, int mask) {
        // Only the bits in mask change. For example, dispopts 1010, mask 0110 and opts 0101 give
        // (1010 & 1001) | (0101 & 0110) = 1100. A setter for one field must go through here so the
        // other fields keep their values.
        dispopts = (dispopts & ~mask) | (opts & mask);
    }

    private boolean flag(int f) {
        return (dispopts & f) != 0;
    }

    private void flag(int f, boolean on) {
        // Sets or clears only the bits of f and leaves every other field of the word as it was.
        dispopts = on ? (dispopts | f) : (dispopts & ~f);
    }

    private static int indexOf(String s, String[] names, String what) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        // Names are compared ignoring case. The returned index is the field value itself, so the
        // order of each name array must match the bit encoding.
        throw new IllegalArgumentException("Unknown " + what + " \"" + s + "\"");
    }

    /**
     * Returns the option bits of an implicit H level name ("off", "hetero",
     * "heteroterm", "all").
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getImplicitHFlagsOf(String s) {
        return indexOf(s, IMPLICITH_LEVELS, "implicit H level");
    }

    /**
     * Returns the option bits (already shifted) of an any-bond style name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getAnyBondFlagsOf(String s) {
        return indexOf(s, ANYBOND_STYLES, "any bond style") << ANYBOND_OFFSET;
    }

    /**
     * Returns the option bits (already shifted) of a rendering style name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getRenderingFlagsOf(String s) {
        return indexOf(s, RENDERING_STYLES, "rendering style") << RENDERING_OFFSET;
    }

    /**
     * Returns the option bits (already shifted) of a carbon visibility name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getCarbonVisibilityFlagsOf(String s) {
        return indexOf(s, CARBON_VIS_STYLES, "carbon visibility") << CARBON_VIS_OFFSET;
    }

    /**
     * Returns the option bits (already shifted) of a color scheme name.
     * @throws IllegalArgumentException for an unknown name
     */
    public static int getColorSchemeFlagsOf(String s) {
        return indexOf(s, COLOR_SCHEMES, "color scheme") << COLORS_OFFSET;
    }

    public String getImplicitH() {
        // The setter stores this field unshifted, so the masked word indexes the level names
        // directly.
        return IMPLICITH_LEVELS[dispopts & IMPLICITH_MASK];
    }

    public void setImplicitH(String s) {
        setDispopts(getImplicitHFlagsOf(s), IMPLICITH_MASK);
    }

    /** Whether implicit H counts are drawn at all. */
    public boolean isImplicitHEnabled() {
        return (dispopts & IMPLICITH_MASK) != IMPLICITH_OFF;
    }

    public String getAnyBond() {
        return ANYBOND_STYLES[(dispopts & ANYBOND_MASK) >>> ANYBOND_OFFSET];
    }

    public void setAnyBond(String s) {
        setDispopts(getAnyBondFlagsOf(s), ANYBOND_MASK);
    }

    public String getRendering() {
        int i = (dispopts & RENDERING_MASK) >>> RENDERING_OFFSET;
        // A field value that has no name, as setDispopts(int) can store, reads back as the first
        // style instead of failing.
        return i < RENDERING_STYLES.length ? RENDERING_STYLES[i] : RENDERING_STYLES[0];
    }

    public void setRendering(String s) {
        setDispopts(getRenderingFlagsOf(s), RENDERING_MASK);
    }

    /**
     * Returns the rendering style bits: WIREFRAME, WIREKNOBS, STICKS, BALLSTICK or
     * SPACEFILL.
     */
    public int getRenderingStyle() {
        // The result is masked but not shifted, so compare it with the shifted style constants,
        // not with indices into RENDERING_STYLES.
        return dispopts & RENDERING_MASK;
    }

    public String getColorScheme() {
        return COLOR_SCHEMES[(dispopts & COLORS_MASK) >>> COLORS_OFFSET];
    }

    public void setColorScheme(String s) {
        setDispopts(getColorSchemeFlagsOf(s), COLORS_MASK);
    }

    public String getCarbonVisibility() {
        int i = (dispopts & CARBON_VIS_MASK) >>> CARBON_VIS_OFFSET;
        return i < CARBON_VIS_STYLES.length ? CARBON_VIS_STYLES[i] : CARBON_VIS_STYLES[0];
    }

    public void setCarbonVisibility(String s) {
        setDispopts(getCarbonVisibilityFlagsOf(s), CARBON_VIS_MASK);
    }

    /**
     * Returns the chirality label mode: 0 off, 1 selected atoms, 2 all atoms.
     */
    public int getChiralitySupport() {
        return (dispopts & RS_MASK) >>> RS_OFFSET;
    }

    public void setDownWedge(String s) {
        // Only the second mode name sets the flag. Any other known name clears it, and an unknown
        // name throws before the flag changes.
        flag(DAYLIGHT_DOWNWEDGE_FLAG, indexOf(s, DOWNWEDGE_MODES, "down wedge style") == 1);
    }

    public String getDownWedge() {
        return DOWNWEDGE_MODES[flag(DAYLIGHT_DOWNWEDGE_FLAG) ? 1 : 0];
    }

    public boolean isAtomMappingVisible() { return flag(ATMAP_FLAG); }
    public void setAtomMappingVisible(boolean b) { flag(ATMAP_FLAG, b); }
    public boolean isAtomNumbersVisible() { return flag(ATNUM_FLAG); }
    public void setAtomNumbersVisible(boolean b) { flag(ATNUM_FLAG, b); }
    public boolean isGrinvVisible() { return flag(GRINV_FLAG); }
    public void setGrinvVisible(boolean b) { flag(GRINV_FLAG, b); }
    public boolean isSetColoringEnabled() { return flag(SET_SCHEME_FLAG); }
    public void setSetColoringEnabled(boolean b) { flag(SET_SCHEME_FLAG, b); }
    public boolean isAbsLabelVisible() { return flag(ABS_FLAG); }
    public void setAbsLabelVisible(boolean b) { flag(ABS_FLAG, b); }
    public boolean areLonePairsVisible() { return flag(LP_FLAG); }
    public void setLonePairsVisible(boolean b) { flag(LP_FLAG, b); }
    public boolean areLonePairsAutoCalc() { return flag(LP_AUTO_FLAG); }
    public void setLonePairsAutoCalc(boolean b) { flag(LP_AUTO_FLAG, b); }
    public boolean isExplicitHVisible() { return flag(EXPLICITH_FLAG); }
    public boolean isAtomSymbolsVisible() { return flag(ATSYM_FLAG); }
    public boolean isEZLabelsVisible() { return flag(EZ_FLAG); }
    public boolean isBondLengthVisible() { return flag(BONDLEN_FLAG); }
    public boolean isRgDefinitionVisible() { return flag(RGROUPS_FLAG); }
    public boolean isAttachmentPointsVisible() { return flag(ATTACHPT_VIS_FLAG); }
    public void setAttachmentPointsVisible(boolean b) { flag(ATTACHPT_VIS_FLAG, b); }

    // --------------------------------------------------------------- switches

    public boolean isErrorVisible() { return errorVisible; }
    public void setErrorVisible(boolean b) { errorVisible = b; }
    public boolean isValenceErrorVisible() { return valenceErrorVisible; }
    public void setValenceErrorVisible(boolean b) { valenceErrorVisible = b; }
    public boolean isValenceErrorVisibleInView() { return valenceErrorVisibleInView; }
    public void setValenceErrorVisibleInView(boolean b) { valenceErrorVisibleInView = b; }
    public boolean isAtomSymbolsVisible3D() { return atomSymbolsVisible3D; }
    public void setAtomSymbolsVisible3D(boolean b) { atomSymbolsVisible3D = b; }

    // ------------------------------------------------------------------ sizes

    /** Spacing of the lines of a multiple bond, in units of the C-C bond length. */
    public double getBondSpacing() { return bondSpacing; }
    public void setBondSpacing(double d) { bondSpacing = d; }
    /** Line thickness in wireframe mode, in units of the C-C bond length. */
    public double getWireThickness() { return wireThickness; }
    public void setWireThickness(double d) { wireThickness = d; }
    /** Stick diameter in sticks and ball-and-stick mode, in units of the C-C bond length. */
    public double getStickThickness() { return stickThickness; }
    public void setStickThickness(double d) { stickThickness = d; }
    /** Ball radius in ball-and-stick mode, relative to the van der Waals radius. */
    public double getBallRadius() { return ballRadius; }
    public void setBallRadius(double d) { ballRadius = d; }

    public Font getBaseFont() { return baseFont; }

    public void setBaseFont(Font f) {
        // A null font restores the default, so baseFont is never null.
        baseFont = (f != null) ? f : DEFAULT_BASE_FONT;
    }

    /**
     * Returns the drawing quality: 0 low, 1 high (antialiased).
     */
    public int getDispQuality() {
        return dispQuality;
    }

    public void setDispQuality(int q) {
        dispQuality = q;
    }

    /**
     * Turns antialiasing on or off; it is only turned on at high quality.
     */
    public void setAntialiasing(Graphics g, boolean on) {
        // At quality 0, antialiasing stays off even when it is asked for.
        GraphicsUtil.setAntialias(g, on && dispQuality > 0);
    }

    // ------------------------------------------------------------- set colors

    public Color getAtomSetColor(int i) {
        // Indices outside 0..MAX_SETS-1 read as no color instead of throwing.
        return (i >= 0 && i < MAX_SETS) ? atomSetColors[i] : null;
    }

    /** @return true if the color changed */
    public boolean setAtomSetColor(int i, Color c) {
        // i must be in 0..MAX_SETS-1. Null replacing null counts as no change, and equal colors
        // compare with equals.
        boolean changed = (c == null) ? atomSetColors[i] != null : !c.equals(atomSetColors[i]);
        atomSetColors[i] = c;
        return changed;
    }

    public Color getBondSetColor(int i) {
        return (i >= 0 && i < MAX_SETS) ? bondSetColors[i] : null;
    }

    /** @return true if the color changed */
    public boolean setBondSetColor(int i, Color c) {
        boolean changed = (c == null) ? bondSetColors[i] != null : !c.equals(bondSetColors[i]);
        bondSetColors[i] = c;
        return changed;
    }

    public Color getExtraLabelSetColor(int i) {
        return (i >= 0 && i < MAX_SETS) ? extraLabelSetColors[i] : null;
    }

    public void setExtraLabelSetColors(int i, Color c) {
        // i must be in 0..MAX_SETS-1.
        extraLabelSetColors[i] = c;
    }

    /**
     * Whether the atoms and bonds of a set are drawn.
     */
    public boolean isSetVisible(int i) {
        // Sets outside 0..63 are always visible. Keeping i below 64 also keeps the shift within
        // the 64 bits of the long.
        return i < 0 || i >= MAX_SETS || (invisibleSets & (1L << i)) == 0L;
    }

    /**
     * Returns the default color of a set; it is made lighter or darker when it
     * would not show on the background.
     */
    public static Color getDefaultSetColor(int i, Color bg) {
        // Set numbers wrap around the eight palette entries. Sets 0 and 8 get black, and set 9
        // gets red.
        Color c = SET_PALETTE[Math.abs(i) % SET_PALETTE.length];
        // Dark entries are swapped for white on a dark background. Black (brightness 0) and blue
        // 0000ff (29) become white, while red ff0000 (76) and green 00a000 (93) stay.
        if (bg != null && brightness(c) < 60 && brightness(bg) < 128) {
            c = Color.white;
        }
        return c;
    }

    private static int brightness(Color c) {
        // Weighted brightness in 0..255, because the weights add up to 1000.
        return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000;
    }

    /**
     * Gives the sets of a molecule that have no color yet in its document the
     * painter's color or, lacking that, a color of the default palette.
     *
     * @param mol the molecule; nothing is done if it has no document
     * @param bg  the background to choose visible colors for
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color bg) {
        MDocument doc = mol.getDocument();
        if (doc == null) {
            return;
        }
        // Arrays are indexed by set number. Set 0 and sets at or above MAX_SETS are never marked,
        // so they never get a color here.
        boolean[] atomSets = new boolean[MAX_SETS];
        boolean[] bondSets = new boolean[MAX_SETS];
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            int s = mol.getAtom(i).getSetSeq();
            if (s > 0 && s < MAX_SETS) {
                atomSets[s] = true;
            }
        }
        for (int i = 0; i < mol.getBondCount(); ++i) {
            int s = mol.getBond(i).getSetSeq();
            if (s > 0 && s < MAX_SETS) {
                bondSets[s] = true;
            }
        }
        for (int s = 1; s < MAX_SETS; ++s) {
            // The document reports -1 for a set with no color. Colors already in the document are
            // kept, and the painter's own color wins over the palette.
            if (atomSets[s] && doc.getAtomSetRGB(s) == -1) {
                Color c = atomSetColors[s] != null ? atomSetColors[s] : getDefaultSetColor(s, bg);
                doc.setAtomSetRGB(s, c.getRGB());
            }
            if (bondSets[s] && doc.getBondSetRGB(s) == -1) {
                Color c = bondSetColors[s] != null ? bondSetColors[s] : getDefaultSetColor(s, bg);
                doc.setBondSetRGB(s, c.getRGB());
            }
        }
    }

    // ------------------------------------------------------- transparent mode

    /**
     * Sets the color drawn as transparent, and who makes the transparent image
     * (a component or an image-making module); null color turns the mode off.
     */
    public void setTransparentMode(Color c, Object handler) {
        transparentColor = c;
        // The handler is dropped when the mode is turned off, so no handler is left without a
        // color.
        transparentHandler = (c != null) ? handler : null;
    }

    /** Returns the color drawn as transparent, or null. */
    public Color getTransparentColor() {
        return transparentColor;
    }

    public Object getTransparentHandler() {
        return transparentHandler;
    }

    /**
     * Returns the shades to draw an atom or bond with.
     *
     * @param atom   the atom (null for bonds and arrows)
     * @param color  the color to shade, or null for the color of the atom
     *               (or the foreground)
     * @param colors the colors of the painter
     */
    public Shades getShades(MolAtom atom, Color color, ColorCollection colors) {
        Color c = color;
        if (c == null) {
            // The scheme bits are compared with the shifted CPK constant. Atoms under any other
            // scheme, and bonds (null atom), get the foreground, or black when there are no
            // painter colors.
            if (atom != null && (dispopts & COLORS_MASK) == CPK_SCHEME) {
                c = ColorCollection.getColor(atom.getAtno(),
                        colors != null && colors.isDarkBackground());
            } else {
                c = colors != null ? colors.getForeground() : Color.black;
            }
        }
        return new Shades(c);
    }
}
