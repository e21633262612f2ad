package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MRArrow;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * 
 * This class is responsible for exporting the given MolExportable obj
 * to a given image.
 */
public class ImageExport extends MolExportModule
    implements DispOptConsts, ImageExportIface, ImageExportParamConstants {
    protected final int DEFAULT_SIZE = 200;

    /*-----------------------------------------------------------------------------
     * Fields
     *-----------------------------------------------------------------------------*/

    /**
     * Background color set by the # option
     */
    protected Color backgroundColor;
    /**
     * Background color
     */
    private int backgroundColorCode;

    /**
     * Transparent image background color.
     * If not null, the exported image will have transparent background
     * This color will be the color of the Image background during painting
     * because this color identifies the transparent areas of images.
     * It is not assumed that the given color will be the only one with
     * transparency, because of the possible antialiasing.
     */
    private Color transBgColor;

    /**
     * Transparent background flag
     */
    private boolean transparency;

    /**
     * Image width, height and scale
     */
    private MolImageSize imageSize;

    /**
     * Maximum allowed scale
     */
    private double maxScale = 0.0;

    /*-----------------------------------------------------------------------------
     * Display options
     * These initial values are set in open()
     *-----------------------------------------------------------------------------*/

    /**
     * Displaying of H atoms
     */
    private int implicitH;

    /**
     * Color scheme
     */
    private int colorScheme;
    /**
     * Set coloring, enabled by the <code>setcolors</code> option. By default, this
     * is <code>false</code> and the colors are set according to <code>COLOR_SCHEMES</code>.
     */
    private boolean setColoringEnabled;

    /**
     * Rendering style
     */
    private int renderingStyle;

    /**
     * Atom size
     */
    private double atomSize;

    /**
     * Distance between 2 lines of multiple bond
     */
    private double bondSpacing;

    /**
     * Wire thickness draw as line width
     */
    private double wireThickness;

    /**
     * Stick thickness draw as line width
     */
    private double stickThickness;

    /**
     * Ball radius
     */
    private double ballRadius;

    /**
     * Image antialiasing
     */
    private boolean antialiasing;

    /**
     * Down wedge draw mode - mdl or daylight
     */
    private boolean downwedge_mdl;

    /**
     * Atom mapping visible.
     */
    private boolean atommapVisible;

    /**
     * Atom numbers visible
     */
    private boolean atomnumbersVisible;

    /**
     * Atom symbols visible
     */
    private boolean atomSymbolVisible;

    /**
     * Display lonepairs.
     */
    private boolean lonepairsVisible;

    /**
     * Display EZ.
     */
    private boolean ezVisible;

    /**
     * Chirality support display option
     */
    private int chiralitySupport;

    /**
     *  Draw style of any bond (* bond).
     */
    private int anybond;

    /**
     * Atom set and Bond set colors
     */
    private Color[] atomSetColors;
    private Color[] bondSetColors;

    private Color[] extraLabelSetColors;

    /**
     * Enable lonepair automatical calculation
     */
    private boolean lonepairAutoCalc;

    /**
     * Terminal carbon visibility option
     */
    private int carbonVisibility;

    /**
     * Grinv display flag
     */
    private boolean grinvVisible;

    /**
     * Flag for showing bond length option
     */
    private boolean bondLengthVisible;

    /**
     * Marks invalid valence atoms
     */
    private boolean valenceErrorVisible;

    /**
     * Absolute label display flag
     */
    private boolean absLabelVisible;

    /**
     * Atom label font
     */
    private MFont atomFont;

    /**
     * Displaying of R groups
     */
    private boolean rgroupsVisible;

    /*-----------------------------------------------------------------------------
     * Public Methods
     *-----------------------------------------------------------------------------*/

    /**
     * 
     * @throws MolExportException     
     */
    @Override
    public Object open(String options, MPropertyContainer mpc)
        throws MolExportException {
        // Negative width, height and scale mean "not given"; open() fills them in after the
        // options are parsed.
        imageSize = new MolImageSize(-1, -1, -1.0);
        maxScale = 0.0;
        backgroundColorCode = -1;
        backgroundColor = null;
        transBgColor = null;
        implicitH = -1; // see parseOption()
        colorScheme = -1; // see parseOption()
        setColoringEnabled = false;
        renderingStyle = -1; // see parseOption()
        atomSize = 0.4; // see parseOption()
        bondSpacing = 0.18; // see parseOption()
        wireThickness = 0.064;
        stickThickness = 0.1;
        ballRadius = 0.5;
        transparency = false; // no transparency
        antialiasing = true;
        downwedge_mdl = true;

        atommapVisible = false;
        atomnumbersVisible = false;
        atomSymbolVisible = true;
        lonepairsVisible = false;

        ezVisible = false;

        chiralitySupport = 0;

        anybond = 0;
        atomSetColors = null;
        bondSetColors = null;
        extraLabelSetColors = null;
        lonepairAutoCalc = true;
        // This is the first carbon visibility style already shifted to bit 28, as parseOption
        // would set it for cv_ with index 1.
        carbonVisibility = 0x10000000;
        grinvVisible = false;

        bondLengthVisible = false;

        valenceErrorVisible = false;
        absLabelVisible = false;
        atomFont = null;
        rgroupsVisible = true;

        // The base class calls parseOption for each option, so all defaults must be set before
        // this call or they would overwrite the parsed values.
        super.open(options, mpc);

        MolImageSize is = imageSize;
        // if only one of them is specified make the other the same
        if (is.width < 0 && is.height >= 0) {
            is.width = is.height;
        }
        if (is.height < 0 && is.width >= 0) {
            is.height = is.width;
        }
        // if none is specified make default=200 the other
        if (is.width < 0 && imageSize.scale < 0) {
            is.height = DEFAULT_SIZE;
            is.width = DEFAULT_SIZE;
        }

        return null;
    }

    /**
     * Examines the substring of options that begins with the IStart-th
     * character and analyzes it, looking for the longest string that can
     * be thought to denote a single image export option. If it finds one,
     * registers the new option and returns the index of the next character
     * of the options string. If fails, throws an IllegalArgumentException;
     * if the option seems to be outside the range of this subclass of
     * ImageExport (for instance, the beginning of option doesn't look like
     * any of the options valid for this class), returns IStart. If IStart is
     * not less than the length of the string, returns IStart without an
     * exception.
     */
    @Override
    protected int parseOption(String options, int IStart)
        throws IllegalArgumentException {
        // first get the whole word
        int I;
        // The word ends at a space, comma, newline, return or tab, or at the end of the string.
        for (I = IStart; I < options.length() &&
             " ,\n\r\t".indexOf(options.charAt(I)) < 0; I++) {
            ;
        }
        final String opt = options.substring(IStart, I);
        int IX;
        // Unlike the other prefixes, an unknown H_ value is not an error here; IStart is returned
        // so the base class can try the option.
        if (opt.startsWith("H_")) { // H_ + IMPLICITH_LEVEL
            if ((IX = findArrayIndex(opt.substring("H_".length()),
                                     IMPLICITH_LEVELS)) >= 0) {
                implicitH = IX;
                return IStart + opt.length();
            }
            return IStart;
        } else if ((IX = findArrayIndex(opt, COLOR_SCHEMES)) >= 0) {
            // The list index is shifted into its own bit field of the display options; the same
            // pattern uses bit 17 for rendering style, 14 for chirality, 21 for any-bond style and
            // 28 for carbon visibility.
            colorScheme = (IX >= 0 ? IX << 6 : -1);
            return IStart + opt.length();
        } else if ((IX = findArrayIndex(opt, RENDERING_STYLES)) >= 0) {
            renderingStyle = (IX >= 0 ? IX << 17 : -1);
            return IStart + opt.length();
        } else if (opt.startsWith("setcolors:")) {
            setColoringEnabled = true;
            final MStringTokenizer specs = new MStringTokenizer(opt.substring("setcolors:".length()),
                                                                ':', '\0');
            // A fresh set of 64 slots per setcolors option, so a later setcolors option replaces
            // all colors from an earlier one.
            atomSetColors = new Color[64];
            bondSetColors = new Color[64];
            extraLabelSetColors = new Color[64];
            while (specs.hasMoreTokens()) {
                final String colorSpec = specs.nextToken();
                // Each token pair is a set name such as "a3" followed by its color, e.g.
                // "setcolors:a1:red:b2:blue"; a missing color token after a name fails in
                // nextToken.
                if (colorSpec.startsWith("a")) {
                    final int idx = readSetSeq(colorSpec);
                    final String parseStr = specs.nextToken();
                    final Color cs = ColorParser.parseColor(parseStr);
                    atomSetColors[idx] = cs;
                } else if (colorSpec.startsWith("b")) {
                    final int bidx = readSetSeq(colorSpec);
                    final String bcolorStr = specs.nextToken();
                    final Color bcs = ColorParser.parseColor(bcolorStr);
                    bondSetColors[bidx] = bcs;
                } else if (colorSpec.startsWith("l")) {
                    final int lIdx = readSetSeq(colorSpec);
                    final String lParseStr = specs.nextToken();
                    final Color lcs = ColorParser.parseColor(lParseStr);
                    extraLabelSetColors[lIdx] = lcs;
                } else {
                    throw new IllegalArgumentException("setcolors:" +
                         colorSpec + " is neither an atom (a) nor " +
                         "a bond (b) set color" + " definition");
                }
            }
            return IStart + opt.length();
        } else if ((I = nextOpt(options, IStart, "setcolors")) > IStart) {
            setColoringEnabled = true;
            return I;
        } else if (opt.startsWith("chiral_")) {
            IX = -1;
            final String val = opt.substring("chiral_".length()); // new sbstr
            for (int i = 0; i < RS_OPTIONS.length; i++) {
                if (RS_OPTIONS[i].equals(val)) {
                    IX = i << 14;
                    break;
                }
            }
            if (IX < 0) { // invalid option value
                throw new IllegalArgumentException("Bad chirality support" +
                                                   " value \"" + val + "\"");
            }
            chiralitySupport = IX;
            return IStart + opt.length();
        } else if (opt.startsWith("anybond_")) {
            IX = -1;
            String val = opt.substring("anybond_".length());
            for (int i = 0; i < ANYBOND_STYLES.length; i++) {
                if (ANYBOND_STYLES[i].equals(val)) {
                    IX = i << 21;
                    break;
                }
            }
            if (IX < 0) { // invalid option value
                throw new IllegalArgumentException("Bad any bond style value" +
                                                   " \"" + val + "\"");
            }
            anybond = IX;
            return IStart + opt.length();
        } else if (opt.startsWith("downwedge_")) {
            String val = opt.substring("downwedge_".length());
            if (val.equals("mdl")) {
                downwedge_mdl = true;
            } else if (val.equals("daylight")) {
                downwedge_mdl = false;
            } else {
                throw new IllegalArgumentException("Bad down wedge style" +
                                                   " value \"" + val + "\"");
            }
            return IStart + opt.length();
        } else if (opt.startsWith("maxscale")) {
            try {
                maxScale = Double.valueOf(opt.substring("maxscale".length()));
            } catch (NumberFormatException exc) {
                throw new IllegalArgumentException("Bad maxscale parameter" +
                                                   " \"" + opt.substring("maxscale".length()) +
                                                   "\"");
            }
            return IStart + opt.length();
        } else if (opt.startsWith("scale")) {
            // no multiplier, no match case
            try {
                final double S = Double.valueOf(opt.substring("scale".length()));
                if (S > 0.0) {
                    imageSize.scale = S;
                    return IStart + opt.length();
                }
            } catch (NumberFormatException exc) {
                /* */
            }
            throw new IllegalArgumentException("Bad scale parameter" +
                                               " \"" + opt.substring("scale".length()) +
                                               "\"");
        } else if (opt.startsWith("atsiz")) {
            try {
                final double S = Double.valueOf(opt.substring("atsiz".length()));
                if (S > 0.0) {
                    atomSize = S;
                    return IStart + opt.length();
                }
            } catch (NumberFormatException exc) {
                /* */
            }
            throw new IllegalArgumentException("Bad atom size (atsiz)" +
                                               " parameter \"" +
                                               opt.substring("atsiz".length()) + "\"");
        } else if (opt.startsWith("bondw")) {
            try {
                final double S = Double.valueOf(opt.substring("bondw".length()));
                if (S > 0.0) {
                    bondSpacing = S;
                    return IStart + opt.length();
                }
            } catch (NumberFormatException exc) {
                /* */
            }
            throw new IllegalArgumentException("Bad bond width (bondw)" +
                                               " parameter \"" +
                                               opt.substring("bondw".length()) +
                                               "\"");
        } else if (opt.startsWith("wireThickness")) {
            final String prefix = "wireThickness";
            final int prefL = prefix.length();
            try {
                final double S = Double.valueOf(opt.substring(prefL));
                if (S > 0.0) {
                    wireThickness = S;
                    return IStart + opt.length();
                }
            } catch (NumberFormatException exc) {
                /* */
            }
            throw new IllegalArgumentException("Bad bond thickness in wireframe" +
                                               " mode (wireThickness) parameter" +
                                               " \"" + opt.substring(prefL) +
                                               "\"");
        } else if (opt.startsWith("stickThickness")) {
            final String prefix = "stickThickness";
            final int prefL = prefix.length();
            try {
                final double S = Double.valueOf(opt.substring(prefL));
                if (S > 0.0) {
                    stickThickness = S;
                    return IStart + opt.length();
                }
            } catch (NumberFormatException exc) {
                /* */
            }
            throw new IllegalArgumentException("Bad stick diamater for ball" +
                                               " and stick mode (stickThickness)" +
                                               " parameter \"" + opt.substring(prefL) +
                                               "\"");
        } else if (opt.startsWith("ballRadius")) {
            final String prefix = "ballRadius";
            final int prefL = prefix.length();
            try {
                final double S = Double.valueOf(opt.substring(prefL));
                if (S > 0.0) {
                    ballRadius = S;
                    return IStart + opt.length();
                }
            } catch (NumberFormatException exc) {
                /* */
            }
            throw new IllegalArgumentException("Bad ball radius for ball" +
                                               " and stick mode (ballRadius)" +
                                               " parameter \"" + opt.substring(prefL) +
                                               "\"");
        } else if ((I = nextOpt(options, IStart, "transbg")) > IStart) {
            transparency = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "noantialias")) > IStart) {
            antialiasing = false;
            return I;
        } else if ((I = nextOpt(options, IStart, "amap")) > IStart) {
            atommapVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "noatsym")) > IStart) {
            atomSymbolVisible = false;
            return I;
        } else if ((I = nextOpt(options, IStart, "anum")) > IStart) {
            atomnumbersVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "lpexpl")) > IStart) {
            // lpexpl must stay before lp, since nextOpt on "lp" would otherwise match the start of
            // "lpexpl".
            lonepairAutoCalc = false;
            return I;
        } else if ((I = nextOpt(options, IStart, "lp")) > IStart) {
            lonepairsVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "ez")) > IStart) {
            ezVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "grinvVisible")) > IStart) {
            grinvVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "bondLengthVisible")) > IStart) {
            bondLengthVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "valenceErrorVisible")) > IStart) {
            valenceErrorVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "absLabelVisible")) > IStart) {
            absLabelVisible = true;
            return I;
        } else if ((I = nextOpt(options, IStart, "noRGroups")) > IStart) {
            rgroupsVisible = false;
            return I;
        } else if (opt.startsWith("atomFont:")) {
            // the font specification may continue after a space up to the next separator
            int J = IStart + opt.length();
            if (J < options.length() && options.charAt(J) == ' ') {
                I = J;
                while (I < options.length() &&
                       ",\n\r\t".indexOf(options.charAt(I)) < 0) {
                    I++;
                }
                J = I;
            } else {
                J = I = IStart + opt.length();
            }
            // the font specification after "atomFont:"
            final String aFont = options.substring(IStart +
                                                   "atomFont".length() + 1, J);
            // Only a specification with a hyphen builds a font; anything else clears atomFont so
            // the painter keeps its base font.
            if (aFont.indexOf("-") >= 0) {
                atomFont = new MFont(aFont);
            } else { // missing font option
                atomFont = null;
            }

            return I;
        } else if (opt.startsWith("cv_")) {
            IX = -1;
            final String val = opt.substring("cv_".length()); // new sbstr
            for (int i = 0; i < CARBON_VIS_STYLES.length; i++) {
                if (CARBON_VIS_STYLES[i].equals(val)) {
                    IX = i << 28;
                    break;
                }
            }
            if (IX < 0) { // invalid option value
                throw new IllegalArgumentException("Incorrect carbon" +
                                                   " visibility style value" +
                                                   " \"" + val + "\"");
            }
            carbonVisibility = IX;
            return IStart + opt.length();
        }

        // The previous cases deal with *Painter commands.
        // The base class takes care of other options.
        if ((I = super.parseOption(options, IStart)) != IStart) {
            return I;
        }

        // Now deal with image size specs
        char C;
        // Size and color options are matched by their first character, so they are tried only
        // after every longer option name has been ruled out.
        if ((C = options.charAt(IStart)) == "w".charAt(0)) {
            I = findEndInt(options, IStart + 1);
            long L = readLong(options, IStart + 1, I, 10, "Image width (w)");
            if (L < 0L) {
                throw new IllegalArgumentException("Negative image width" +
                                                   " (w)");
            }
            // Values above Integer.MAX_VALUE wrap when narrowed to int.
            imageSize.width = (int) L;
            return I;
        } else if (C == "h".charAt(0)) {
            I = findEndInt(options, IStart + 1);
            long L = readLong(options, IStart + 1, I, 10, "Image height (h)");
            if (L < 0L) {
                throw new IllegalArgumentException("Negative image height" +
                                                   " (h)");
            }
            imageSize.height = (int) L;
            return I;
        } else if (C == "#".charAt(0)) {
            final int IEnd = findEndHex(options, IStart + 1);
            final long L = readLong(options, IStart + 1, IEnd, 16, "Color");
            final int len = IEnd - IStart - 1;
            // Only six or eight hex digits are accepted, and the value must fit in 32 bits, since
            // it is packed into one int.
            if (L < 0L || L > 0xFFFFFFFFL || (len != 6 &&
                                              len != 8)) {
                throw new IllegalArgumentException("Invalid color" +
                                                   " specification \"" +
                                                   options.substring(IStart,
                                                                     IEnd) +
                                                   "\"");
            }
            // The top byte is alpha; for a six-digit value it is forced to 0xFF below, so
            // "#RRGGBB" is opaque while "#AARRGGBB" keeps its own alpha, e.g. "#80FF0000" gives
            // half-transparent red.
            backgroundColorCode = (int) L & 0xFFFFFFFF;
            if (len == 6) {
                backgroundColorCode |= 0xFF000000;
            }

            // The second argument tells Color to read the alpha byte only when eight digits were
            // given.
            backgroundColor = new Color(backgroundColorCode, len != 6);

            return IEnd;
        } else {
            return IStart;
        }
    }

    /*-----------------------------------------------------------------------------
     * Methods
     *-----------------------------------------------------------------------------*/

    public String modifyFormat(String format) {
        return format;
    }

    /**
     * To be established in the subclasses
     */
    public byte[] doExportImage(Object obj, MProgressMonitor mProgressMonitor)
        throws MolExportException {
        return null;
    }

    /**
     * Creates the image of the given size with the CreateImage module.
     */
    protected Object makeImage(Dimension imageSize)
        throws MolExportException {
        Object imag;
        // The CreateImage module is loaded at run time; if it cannot be found the export fails
        // instead of returning no image.
        CallbackIface mzCreateImageCallback = (CallbackIface) MarvinModule.load("CreateImage",
                                                                                null);
        if (mzCreateImageCallback == null) {
            throw new MolExportException("Cannot load CreateImage module");
        } else {
            Object[] args = new Object[]{imageSize,
                                         new Integer(backgroundColorCode)};
            imag = mzCreateImageCallback.callback(null, args);
            // An opaque background needs no transparent color; any other alpha is kept in
            // transBgColor so initPainter can switch the painter to transparent mode.
            if ((backgroundColorCode & 0xFF000000) == 0xFF000000) {
                transBgColor = null;
            } else {
                transBgColor = new Color(backgroundColorCode, true);
            }
        }

        return imag;
    }

    /*-----------------------------------------------------------------------------
     * public Methods
     *-----------------------------------------------------------------------------*/

    /**
     *   Exports the {@link beldetia.struc.MolExportable} object
     *   into image.
     *
     *   @return the Native class of the Image or null
     *   if the export failed
     *
     *   @throws MolExportException     if any error occured during the
     *                                  export process.
     */
    @Override
    public Object convert(final Molecule obj)
        throws MolExportException {
        Molecule mol = preconvert(obj);

        // Now do the export.
        final MolPainter mp = new MolPainter(new MolPainterCommon());
        final Dimension imageSize = initPainter(mp, mol);
        // makeImage depends on backgroundColorCode, which initPainter may set from the molecule's
        // dimension, so initPainter has to run first.
        final Object imag = makeImage(imageSize); // createImage auto
        // uses imageSize!
        paint(mol, mp, imag, imageSize);
        return imag;
    }

    /**
     *   Calculates size of the image

     */
    public MolImageSize getImageSize(final Molecule obj, final String opts)
        throws MolExportException {
        Molecule mol = preconvert(obj);

        open(opts); // set all parameters

        final MolPainter mp = new MolPainter(new MolPainterCommon());
        final Dimension imageSize = initPainter(mp, mol);

        return new MolImageSize(imageSize.width, imageSize.height, mp.getScale());
    }

    /**
     *   Draws the molecule into the given {@link Graphics2D} image
     */
    public void drawMolecule(final Graphics2D g, final Molecule obj,
                             final String opts)
        throws MolExportException {
        Molecule mol = preconvert(obj);

        open(opts); // set all parameters

        final MolPainter mp = new MolPainter(new MolPainterCommon());
        initPainter(mp, mol);

        MDocument doc = mol.getDocument();
        if (doc != null) {
            mp.paintDocument(g, doc, null);
        } else {
            mp.paintMolecule(g, mol);
        }
    }

    /**
     *   Draws the document into the given {@link Graphics2D} image
     */
    public void drawDocument(final Graphics2D g, final MDocument doc,
                             final String opts)
        throws MolExportException {
        Molecule mol = preconvert((Molecule) doc.getMainMoleculeGraph());

        open(opts); // set all parameters

        final MolPainter mp = new MolPainter(new MolPainterCommon());
        initPainter(mp, mol);

        mp.paintDocument(g, doc, null);
    }

    /**
     *   The default implementation ensures the 2D presence of the molecule
     */
    @Override
    protected Molecule preconvert(Molecule obj) {
        // The false flag is passed to the base class; the steps below then copy the molecule
        // before changing it, so the caller's object is left untouched.
        Molecule mol = super.preconvert(obj, false);

        if (mol.getDocument() == null && mol instanceof RgMolecule) {
            final RgMolecule rgmol = (RgMolecule) mol;
            if (rgmol.getRoot() instanceof RxnMolecule) {
                // put the reaction into a document
                new MDocument(rgmol);
                final RxnMolecule rxnmol = (RxnMolecule) rgmol.getRoot();
                ((MRArrow) rxnmol.getReactionArrow(true)).setType(0);
            }
        }

        // Contract the s-groups for drawing

        if (mol.getSgroupCount() != 0) {
            // The copy is made only once: if the S-group step already cloned, the dimension step
            // reuses that clone.
            if (mol == obj) {
                MDocument doc = obj.getDocument();
                if (doc != null) {
                    mol = doc.cloneMainMolecule();
                } else {
                    mol = obj.cloneMolecule();
                }
            }
            // S-groups are drawn contracted.
            mol.setGUIContracted(true);
        }

        if (mol.getDim() < 2) {
            if (mol == obj) {
                MDocument doc = obj.getDocument();
                if (doc != null) {
                    mol = doc.cloneMainMolecule();
                } else {
                    mol = obj.cloneMolecule();
                }
            }
            // Molecules with fewer than two dimensions get 2D coordinates so they can be drawn.
            mol.clean(2, null);
        }

        return mol;
    }

    /**
     *   Draws the molecule into the given Image or Graphics object.
     */
    protected void paint(final Molecule mol, final MolPainter mp,
                         final Object imag,
                         final Dimension imageSize) {

        Graphics gr;
        if (imag instanceof Graphics) {
            gr = (Graphics) imag;
        } else {
            // For an Image target a new Graphics is taken from it; callers may also pass a
            // Graphics directly.
            gr = ((Image) imag).getGraphics();
        }

        MDocument doc = mol.getDocument();

        // Make sure we have special colors in the doc
        final MolPainterCommon mpc = mp.getCommon();
        if (mpc != null) {
            mpc.fillUnsetSetPaletteInDoc(mol, mp.getBackground());
        }

        // Without a clip the painter would have no bounds, so the clip is set to the full image.
        if (null == gr.getClip()) {
            gr.setClip(0, 0, imageSize.width, imageSize.height);
        }
        if (doc != null) {
            mp.paintDocument((Graphics2D) gr, doc, null);
        } else {
            mp.paintMolecule((Graphics2D) gr, mol);
        }
    }

    /*-----------------------------------------------------------------------------
     * Private Methods
     *-----------------------------------------------------------------------------*/

    /**
     * Sets up the painter mp for the given Molecule mol and the image
     * parameters. Returns the image Dimension.
     */
    protected final Dimension initPainter(final MolPainter mp,
                                          final Molecule mol) {
        final MolPainterCommon mpc = mp.getCommon();

        Color backgroundColor = this.backgroundColor;
        if (backgroundColor == null) { // set default color of background
            // default backgroundColorCode is:
            // 0xFFFFFFFF = opaque white for opaque 2D images
            // 0x00FFFFFF = transparent white for transparent 2D images
            // 0x00000000 = transparent black for transparent 3D images
            // 0xFF000000 = opaque black for opaque 3D images
            backgroundColorCode = mol.getDim() == 3 ? 0xFF000000 : 0xFFFFFFFF;
            if (transparency) {
                backgroundColorCode = mol.getDim() == 3 ? 0x00000000 : 0x00FFFFFF;
            }
            backgroundColor = new Color(backgroundColorCode, true);
        } else // make background color transparent if requested
        if (transparency && backgroundColor.getTransparency() == Color.OPAQUE) {
            backgroundColor = new Color(backgroundColor.getRed(),
                                        backgroundColor.getGreen(),
                                        backgroundColor.getBlue(), 0);
            backgroundColorCode = 0x00000000 | backgroundColor.getRGB();
        }
        mp.setBackground(backgroundColor);

        mp.setTransparent(transparency);

        // transBgColor is set only by makeImage, so this runs only on a later call on the same
        // instance.
        if (transBgColor != null) { // init transparency
            final CallbackIface createImageCallBack =
                transBgColor != null ? (CallbackIface) MarvinModule.load("CreateImage",
                                                                         null) :
                null;
            // keep transparent color - to avoid background color mismatch with background of the
            // float image - e.g. when background is semi transparent.
            mpc.setTransparentMode(transBgColor, createImageCallBack);
        }

        int _dispopts = 0;

        {
            final boolean is3d = mol.getDim() == 3;

            // Defaults when the option was not given: 2 for H display and 64 for the color scheme;
            // these are the raw bit values the painter reads.
            _dispopts |= implicitH < 0 ? 2 : implicitH;

            _dispopts |= colorScheme < 0 ? 64 : colorScheme;

            if (setColoringEnabled) { // set set coloring
                _dispopts |= 0x100;
            } else { // set to use default colors defined by colorScheme
                _dispopts &= ~0x100;
            }

            // default rendering style depends on the dimension
            _dispopts |= renderingStyle < 0 ?
                (is3d ? 0x60000 : 0) :
                renderingStyle;
        }

        _dispopts |= chiralitySupport;
        // Bit 0x10000 is cleared so that only ezVisible decides the E/Z label bit.
        _dispopts &= ~0x10000;

        // display EZ labels
        _dispopts |= ezVisible ? 0x10000 : 0;
        _dispopts |= anybond;
        _dispopts |= carbonVisibility;
        // Bit 0x400 is set here and then replaced by atomSymbolVisible just below.
        _dispopts |= 0x400;

        if (rgroupsVisible) {
            _dispopts |= 0x4000000;
        }

        {
            int options = _dispopts;

            options &= ~0x400; // atom symbol display flag
            options |= atomSymbolVisible ? 0x400 : 0;

            _dispopts = options;
        }

        // The second argument is the mask of display option bits this call replaces.
        mpc.setDispopts(_dispopts, 0x346FC5C3);

        mpc.setBondSpacing(bondSpacing);

        mpc.setWireThickness(wireThickness);

        mpc.setStickThickness(stickThickness);

        mpc.setBallRadius(ballRadius);

        mpc.setDownWedge(downwedge_mdl ? "mdl" : "daylight");

        mpc.setAtomMappingVisible(atommapVisible);

        mpc.setAtomNumbersVisible(atomnumbersVisible);

        mpc.setLonePairsVisible(lonepairsVisible);

        mpc.setLonePairsAutoCalc(lonepairAutoCalc);

        mpc.setGrinvVisible(grinvVisible);

        // bond length display flag
        mpc.setDispopts(bondLengthVisible ? 0x2000 : 0, 0x2000);

        if (valenceErrorVisible) {
            mpc.setErrorVisible(true);
        }
        mpc.setValenceErrorVisible(valenceErrorVisible);
        mpc.setAbsLabelVisible(absLabelVisible);

        if (atomFont != null) {
            mpc.setBaseFont(atomFont.getAWTFont());
        }

        mpc.setDispQuality(antialiasing ? 1 : 0);
        if (atomSetColors != null || bondSetColors != null ||
            extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();
            // Set colors are also stored in a document, created here if the molecule has none.
            if (doc == null) { // the set colors are stored in the document
                doc = new MDocument(mol);
            }
            if (atomSetColors != null) {
                for (int i = 0; i < atomSetColors.length; i++) {
                    if (atomSetColors[i] != null) {
                        mpc.setAtomSetColor(i, atomSetColors[i]);
                        doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                    }
                }
            }
            if (bondSetColors != null) {
                for (int i = 0; i < bondSetColors.length; i++) {
                    if (bondSetColors[i] != null) {
                        mpc.setBondSetColor(i, bondSetColors[i]);
                        doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                    }
                }
            }
            if (extraLabelSetColors != null) {
                for (int j = 0; j < extraLabelSetColors.length; j++) {
                    if (extraLabelSetColors[j] != null) {
                        mpc.setExtraLabelSetColors(j,
                                                   extraLabelSetColors[j]);
                        doc.setExtraLabelSetRGBs(j,
                                                 extraLabelSetColors[j].getRGB());
                    }
                }
            }
        }

        mp.setAtomSize(atomSize);

        mp.setCentralized(true);

        mp.setBoundsFor(mol, false, false);
        // init imageSize !!! - atomSize, scale, (width & height)

        final Dimension screenD = new Dimension(imageSize.width,
                                                imageSize.height);
        // Without a given scale, the largest scale that fits the requested size is used, then
        // capped by maxscale if given.
        double newScale = imageSize.scale < 0.0 ? mp.maxScale(screenD) :
            imageSize.scale;
        if (maxScale > 0.0 && newScale > maxScale) {
            newScale = maxScale;
        }
        mp.setScale(newScale);
        // With no width the image takes the size of the molecule bounds at the chosen scale.
        if (imageSize.width < 0) { // width is not specified
            final Rectangle r = mp.getBounds();
            final Dimension imageSize1 = new Dimension(r.width, r.height);

            mp.setScreen(imageSize1);
            return imageSize1;
        } else {
            mp.setScreen(screenD);
            return screenD;
        }
    }

    /**
     * Finds the end of a sequence of ASCII digits from the position I in the
     * string S and returns the position of the first non-digit char.
     */
    protected static int findEndInt(final String S, final int I) {
        for (int i = I; i < S.length(); i++) {
            final char c = S.charAt(i);
            if (c < "0".charAt(0) || c > "9".charAt(0)) {
                return i;
            }
        }
        return S.length();
    }

    /**
     * Finds the end of a sequence of ASCII hexadecimal digits from the
     * position I in the string S and returns the position of the
     * first char after it.
     */
    protected static int findEndHex(final String S, final int I) {
        for (int i = I; i < S.length(); i++) {
            final char c = S.charAt(i);
            // Letters up to 'Z' are taken here, so an upper-case run such as "#FFGG00" ends later
            // than its hex digits and then fails in readLong.
            if (c < "0".charAt(0) || c > "9".charAt(0)) {
                if (c < "a".charAt(0) || c > "f".charAt(0)) {
                    if (c < "A".charAt(0) || c > "Z".charAt(0)) {
                        return i;
                    }
                }
            }
        }
        return S.length();
    }

    /**
     * Read the string S.substring(I, J) as a long stored in textual
     * radix form and return its long value. The optName string is used for
     * the messages of exceptions. Throws an IllegalArgumentException if an
     * invalid int with the radix radix is stored
     */
    @SuppressWarnings("boxing")
    protected static long readLong(final String S,
                                   final int I,
                                   final int J,
                                   final int radix,
                                   final String optName)
        throws IllegalArgumentException {
        String tmp = "";

        if (J > I) {
            tmp = S.substring(I, J);

            try {
                return Long.parseLong(tmp, radix);
            } catch (final NumberFormatException exc) { /* */
            }
            // The message says decimal even when radix is 16, as for the background color.
            throw new IllegalArgumentException(optName + " argument \"" + tmp +
                                               "\" is not a decimal integer");
        }

        // An empty range, such as a bare "w" or "#", is reported as a missing argument.
        throw new IllegalArgumentException(optName + " argument is missing");

    }

    /**
     * Finds what index has value in the array values. Returns this index,
     * returns -1 if not found.
     */
    protected static int findArrayIndex(final String value,
                                        final String[] values) {

        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the set sequence number following the set name char
     * and returns the set's sequence number.
     */
    private static int readSetSeq(final String colorSpec) {
        // The index is taken as written, so it must lie in 0..63 to fit the 64-slot arrays built
        // by the setcolors option; a non-numeric suffix throws NumberFormatException.
        final int idx = Integer.parseInt(colorSpec.substring(1));
        return idx;
    }

    /**
     * Checks if the alpha channel of the image is needed for the image.
     *
     * @return <code>true</code> if there is some transparent part of the
     *         image.
     */
    protected boolean isAlphaChannelEnabled() {
        // The alpha byte of backgroundColorCode decides opacity; any alpha below 0xFF, or the
        // transbg flag, means the output needs an alpha channel.
        final Color color = new Color(backgroundColorCode, true);
        return transparency || color.getTransparency() != Color.OPAQUE;
    }
}
