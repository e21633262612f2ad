/*
 * Turns an option string into rendering settings and uses them to draw a molecule or its document,
 * either into a new image or onto a caller's Graphics2D. open resets every setting to its default,
 * passes the options to the superclass, then fills in a missing width, height or scale.
 * parseOption reads the image-specific options into fields. initPainter converts those fields into
 * display bits, colors and a scale on a MolPainter and returns the screen size. convert runs
 * preconvert, initPainter, makeImage and paint in that order. getImageSize, drawMolecule and
 * drawDocument call open themselves, so each call replaces the settings left by the one before.
 */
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
import java.awt.Transparency;

public class ImageExport extends MolExportModule implements DispOptConsts, ImageExportIface, ImageExportParamConstants {

    /**
     * Default image size (width and height)
     */
    protected final int DEFAULT_SIZE = 200;
    

    /**
     * Stays null unless a '#' option was parsed; initPainter then chooses a default from the
     * molecule's dimension.
     */
    protected Color backgroundColor;
    /**
     * Packed ARGB value sent to the CreateImage module by makeImage. initPainter overwrites it
     * whenever no explicit color was given, so it must run before makeImage.
     */
    private int backgroundColorCode;
    /**
     * Written only by makeImage: null for a fully opaque background code, otherwise the background
     * color with its alpha kept.
     */
    private Color transBgColor;
    /**
     * Set by the transbg option; makes initPainter drop the alpha of the background to zero.
     */
    private boolean transparency;

    /**
     * Width, height and scale for rendered output image
     */
    private MolImageSize imageSize;
    /**
     * Upper limit on the scale chosen in initPainter; zero or a negative value means no limit.
     */
    private double maxScale = 0.0;

    /**
     * Repn. module options
     */
    private int implicitH;
    /**
     * Index into IMPLICITH_LEVELS, or -1, in which case initPainter puts 2 into the display bits.
     */
    private int colorScheme;
    /**
     * Set by either form of the setcolors option; controls the 0x100 display bit.
     */
    private boolean setColoringEnabled;
    /**
     * Holds the RENDERING_STYLES index already shifted left by 17 bits, or -1 to let initPainter
     * choose from the molecule's dimension.
     */
    private int renderingStyle;
    /**
     * Atom size handed to the painter; the atsiz option accepts only positive values.
     */
    private double atomSize;

    /**
     * Painter module options
     */
    private double bondSpacing;
    /**
     * Like bondSpacing, this and the ball and stick values below accept only positive numbers from
     * their options and go unchanged to the shared painter data.
     */
    private double wireThickness;
    private double stickThickness;
    private double ballRadius;
    private boolean antialiasing;
    private boolean downwedge_mdl; // true if mdl downwedge style, false if daylight
    private boolean atommapVisible;
    private boolean atomnumbersVisible;
    private boolean atomSymbolVisible;
    private boolean lonepairsVisible;
    private boolean ezVisible;

    /**
     * Chirality support display option bits.
     */
    private int chiralitySupport;

    /**
     * Display option bits controlling how any-bonds are rendered.
     */
    private int anybond;

    /**
     * User set colors for atom sets. Null if no entry in the string enclosed in setcolors option.
     */
    private Color[] atomSetColors;
    /**
     * User set colors for bond sets. Null if no entry in the string enclosed in setcolors option.
     */
    private Color[] bondSetColors;
    /**
     * User set colors for extra label sets. Null if no entry in the string enclosed in setcolors option.
     */
    private Color[] extraLabelSetColors;
    /**
     * Cleared by the lpexpl option and passed to the painter's lone pair auto-calculation setting.
     */
    private boolean lonepairAutoCalc;

    /**
     * Controls carbon atom label visibility.
     */
    private int carbonVisibility;
    
    /**
     * This flag and the three below start false in open and are switched on only by the option of
     * the same name.
     */
    private boolean grinvVisible;


    private boolean bondLengthVisible;

    private boolean valenceErrorVisible;

    private boolean absLabelVisible;

    /**
     * Controls atom symbol font.
     */
    private MFont atomFont;

    /**
     * Controls the visibility of r-groups.
     */
    private boolean rgroupsVisible;

    /**
     * {@inheritDoc}
     */
    @Override
    public Object open(String options, MPropertyContainer source) throws MolExportException {

        // Initialize to defaults
        imageSize = new MolImageSize(-1, -1, -1.0);
        // Every field is reset so that options from an earlier open on the same instance cannot
        // carry over; the draw and size methods reopen with new options on each call.
        maxScale = 0.0;
        backgroundColor = null;
        backgroundColorCode = -1;
        transBgColor = null;
        implicitH = -1;
        colorScheme = -1;
        setColoringEnabled = false;
        renderingStyle = -1;
        atomSize = 0.4;
        bondSpacing = 0.18;
        wireThickness = 0.064;
        stickThickness = 0.1;
        ballRadius = 0.5;
        transparency = false;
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
        carbonVisibility = 268435456;
        grinvVisible = false;
        bondLengthVisible = false;
        valenceErrorVisible = false;
        absLabelVisible = false;
        atomFont = null;
        rgroupsVisible = true;
        

        // The defaults are set first, so any option parsed from here on overrides them rather than
        // being reset afterwards.
        super.open(options, source);

        // Post-parse processing
        if (imageSize.width < 0 && imageSize.height >= 0) {
            imageSize.width = imageSize.height;
        }
        if (imageSize.height < 0 && imageSize.width >= 0) {
            imageSize.height = imageSize.width;
        }
        if (imageSize.width < 0 && imageSize.scale < 0) {
            imageSize.width = imageSize.height = DEFAULT_SIZE;
        }

        // Nothing is opened that needs to be passed back, so the result is always null.
        return null;
    }

    /**
     * Parses the option in {@code options} starting at position {@code pos}.
     *
     * @param options the option string
     * @param pos start position of the option
     * @return the position after the parsed option, or the incoming
     * {@code pos} if no option was parsed.
     * @throws IllegalArgumentException at illegal parameter for an option
     */
    @Override
    protected int parseOption(String options, int pos) throws IllegalArgumentException {
        int newPos = pos;
        int startPos = pos;
        int endPos = pos;
        char ch;
        // The token runs up to the next comma, space, newline, carriage return or tab; for
        // "w300,h200" at position 0 the text is "w300".
        while (endPos < options.length() && ", \n\r\t".indexOf(options.charAt(endPos)) < 0) {
            endPos++;
        }

        String text = options.substring(startPos, endPos);
        int idx;
        // An unknown H_ level returns startPos without trying the superclass or the single-letter
        // options, so nothing is consumed.
        if (text.startsWith("H_")) {
            if ((idx = findArrayIndex(text.substring(2), IMPLICITH_LEVELS)) >= 0) {
                implicitH = idx;
                return startPos + text.length();
            }
            return startPos;
        } else if ((idx = findArrayIndex(text, COLOR_SCHEMES)) >= 0) {
            // The scheme index is shifted six bits into place in the display bits; index 2 becomes
            // 128.
            colorScheme = idx >= 0 ? idx << 6 : -1;
            return startPos + text.length();
        } else if ((idx = findArrayIndex(text, RENDERING_STYLES)) >= 0) {
            // The style index is shifted 17 bits; index 1 becomes 131072, which initPainter ORs in
            // unchanged.
            renderingStyle = idx >= 0 ? idx << 17 : -1;
            return startPos + text.length();
        } else {
            // The remainder is split on colons into pairs of a set name and a color, e.g.
            // "setcolors:a1:<color>:b0:<color>". Since the token ends at the first space or comma,
            // neither the names nor the colors may contain one.
            if (text.startsWith("setcolors:")) {
                setColoringEnabled = true;
                MStringTokenizer st = new MStringTokenizer(text.substring(10), ':', (char) 0);
                // Fresh 64-entry arrays are allocated each time, so the set number read from "a",
                // "b" or "l" must be between 0 and 63. An earlier setcolors entry in the same
                // option string is dropped.
                atomSetColors = new Color[64];
                bondSetColors = new Color[64];
                extraLabelSetColors = new Color[64];
                while (st.hasMoreTokens()) {
                    String setStr = st.nextToken();
                    if ((setStr.startsWith("a"))) {
                        // The set number follows the letter, so "a12" colors atom set 12; the next
                        // token is always taken as that set's color.
                        int setSeq = readSetSeq(setStr);
                        Color color = ColorParser.parseColor(st.nextToken());
                        atomSetColors[setSeq] = color;
                    } else if (setStr.startsWith("b")) {
                        int setSeq = readSetSeq(setStr);
                        Color color = ColorParser.parseColor(st.nextToken());
                        bondSetColors[setSeq] = color;
                    } else if (setStr.startsWith("l")) {
                        int setSeq = readSetSeq(setStr);
                        Color color = ColorParser.parseColor(st.nextToken());
                        extraLabelSetColors[setSeq] = color;
                    } else {
                        throw new IllegalArgumentException("setcolors:" + setStr +" is neither an atom (a) nor a bond (b) set color"
                                + " definition");
                    }
                }
                return startPos + text.length();
            }
            int start;
            // A bare setcolors without a colon switches on set coloring but leaves the color
            // arrays null, so initPainter stores no set colors and paint fills them from the
            // global palette. nextOpt signals a match by returning a position past pos.
            if ((start = nextOpt(options, pos, "setcolors")) > pos) {
                setColoringEnabled = true;
                return start;
            } else if (text.startsWith("chiral_")) {
                idx = -1;
                String cs = text.substring(7);
                for (int i = 0; i < RS_OPTIONS.length; i++) {
                    if (RS_OPTIONS[i].equals(cs)) {
                        idx = (i << 14);
                        break;
                    }
                }
                if (idx < 0) {
                    throw new IllegalArgumentException("Bad chirality support value \"" + cs + "\"");
                } else {
                    chiralitySupport = idx;
                    return startPos + text.length();
                }
            } else if (text.startsWith("anybond_")) {
                idx = -1;
                String s = text.substring("anybond_".length());
                for (int i = 0; i < ANYBOND_STYLES.length; i++) {
                    if (ANYBOND_STYLES[i].equals(s)) {
                        idx = (i << 21);
                        break;
                    }
                }
                if (idx < 0) {
                    throw new IllegalArgumentException("Bad any bond style value \"" + s + "\"");
                } else {
                    anybond = idx;
                    return startPos + text.length();
                }
            } else if (text.startsWith("downwedge_")) {
                String s = text.substring("downwedge_".length());
                if (s.equals("mdl")) {
                    downwedge_mdl = true;
                } else if (s.equals("daylight")) {
                    downwedge_mdl = false;
                } else {
                    throw new IllegalArgumentException("Bad down wedge style value \"" + s + "\"");
                }
                return startPos + text.length();
            } else if (text.startsWith("maxscale")) {
                try {
                    // Any number is stored here, zero and negatives included; initPainter applies
                    // the cap only when it is positive. "maxscale28.5" gives 28.5.
                    maxScale = Double.valueOf(text.substring(8));
                    return startPos + text.length();
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException("Bad maxscale parameter \"" + text.substring(8) + "\"");
                }
            } else if (text.startsWith("scale")) {
                // Unparsable and non-positive values both end at the throw below, so "scale0" and
                // "scalex" are rejected alike. The atsiz and bondw branches that follow use the
                // same pattern.
                try {
                    double val = Double.valueOf(text.substring(5));
                    if (val > 0) {
                        imageSize.scale = val;
                        return startPos + text.length();
                    }
                } catch (NumberFormatException nfe) {
                }
                throw new IllegalArgumentException("Bad scale parameter \"" + text.substring(5) + "\"");
            } else if (text.startsWith("atsiz")) {
                try {
                    double val = Double.valueOf(text.substring(5));
                    if (val > 0) {
                        atomSize = val;
                        return startPos + text.length();
                    }
                } catch (NumberFormatException nfe) {
                }
                throw new IllegalArgumentException("Bad atom size (atsiz) parameter \"" + text.substring(5) + "\"");
            } else if (text.startsWith("bondw")) {
                try {
                    double val = Double.valueOf(text.substring(5));
                    if (val > 0) {
                        bondSpacing = val;
                        return startPos + text.length();
                    }
                } catch (NumberFormatException nfe) {
                }
                throw new IllegalArgumentException("Bad bond width (bondw) parameter \"" + text.substring(5) + "\"");
            } else if (text.startsWith("wireThickness")) {
                // The suffix starts right after the option name, so "wireThickness0.1" reads 0.1;
                // the next two branches work the same way with their own names.
                int length = "wireThickness".length();
                try {
                    double val = Double.valueOf(text.substring(length));
                    if (val > 0) {
                        wireThickness = val;
                        return startPos + text.length();
                    }
                } catch (NumberFormatException nfe) {
                }
                throw new IllegalArgumentException("Bad bond thickness in wireframe mode (wireThickness) parameter \"" + text.substring(length) + "\"");
            } else if (text.startsWith("stickThickness")) {
                int length = "stickThickness".length();
                try {
                    double val = Double.valueOf(text.substring(length));
                    if (val > 0) {
                        stickThickness = val;
                        return startPos + text.length();
                    }
                } catch (NumberFormatException nfe) {
                }
                throw new IllegalArgumentException("Bad stick diamater for ball and stick mode (stickThickness) parameter \"" + text.substring(length) + "\"");
            } else if (text.startsWith("ballRadius")) {
                int length = "ballRadius".length();
                try {
                    double val = Double.valueOf(text.substring(length));
                    if (val > 0) {
                        ballRadius = val;
                        return startPos + text.length();
                    }
                } catch (NumberFormatException nfe) {
                }
                throw new IllegalArgumentException("Bad ball radius for ball and stick mode (ballRadius) parameter \"" + text.substring(length) + "\"");
            } else if ((newPos = nextOpt(options, pos, "transbg")) > pos) {
                transparency = true;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "noantialias")) > pos) {
                antialiasing = false;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "amap")) > pos) {
                atommapVisible = true;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "noatsym")) > pos) {
                atomSymbolVisible = false;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "anum")) > pos) {
                atomnumbersVisible = true;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "lpexpl")) > pos) {
                lonepairAutoCalc = false;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "lp")) > pos) {
                lonepairsVisible = true;
                return newPos;
            } else if ((newPos = nextOpt(options, pos, "ez")) > pos) {
                ezVisible = true;
                return newPos;
            }else if ((newPos = nextOpt(options, pos, "grinvVisible")) > pos){
                grinvVisible = true;
                return newPos;
            }else if ((newPos = nextOpt(options, pos, "bondLengthVisible")) > pos){
                bondLengthVisible = true;
                return newPos;
            }else if ((newPos = nextOpt(options, pos, "valenceErrorVisible")) > pos){
                valenceErrorVisible = true;
                return newPos;
            }else if ((newPos = nextOpt(options, pos, "absLabelVisible")) > pos){
                absLabelVisible = true;
                return newPos;
            }
            else if ((newPos = nextOpt(options, pos, "noRGroups")) > pos){
                rgroupsVisible = false;
                return newPos;
            }
            else if (text.startsWith("atomFont:")) {
                // The token stops at a space, so when a space follows, the value is extended to
                // the next comma, newline, carriage return or tab. For "atomFont:Times New
                // Roman-12,w300" the font string is "Times New Roman-12".
                newPos = pos + text.length();
                // a font name may contain spaces, read on up to the next separator
                if (newPos < options.length() && options.charAt(newPos) == ' ') {
                    for (; newPos < options.length() && ",\n\r\t".indexOf(options.charAt(newPos)) < 0; newPos++) {
                        ;
                    }
                }
                String fontString = options.substring(pos + "atomFont".length() + 1, newPos);
                // Only a string containing a hyphen builds a font; any other value clears
                // atomFont, so initPainter keeps the painter's base font.
                if (fontString.indexOf("-") >= 0) {
                    atomFont = new MFont(fontString);
                } else {
                    atomFont = null;
                }
                return newPos;
            } else if (text.startsWith("cv_")) {
                // Carbon visibility uses the same exact-match lookup against CARBON_VIS_STYLES,
                // shifted 28 bits.
                idx = -1;
                String cv = text.substring("cv_".length());
                for (int i = 0; i < CARBON_VIS_STYLES.length; i++) {
                    if (CARBON_VIS_STYLES[i].equals(cv)) {
                        idx = (i << 28);
                        break;
                    }
                }
                if (idx < 0) {
                    throw new IllegalArgumentException("Incorrect carbon visibility style value \"" + cv + "\"");
                } else {
                    carbonVisibility = idx;
                    return startPos + text.length();
                }
            }
        }
        
        // Any other options are assumed to be a superclass one.
        if ((newPos = super.parseOption(options, pos)) != pos) {
            return newPos;
        }

        // Only the single-letter forms remain: w and h with decimal digits, and # with a
        // hexadecimal color. Any other character leaves pos unchanged.
        ch = options.charAt(pos);
        if (ch == "w".charAt(0)) {
            // image width
            newPos = findEndInt(options, pos + 1);
            long val = readLong(options, pos + 1, newPos, 10, "Image width (w)");
            if (val < 0) {
                throw new IllegalArgumentException("Negative image width (w)");
            }
            pos = newPos;
            imageSize.width = (int) val;
        } else if (ch == "h".charAt(0)) {
            // image height
            newPos = findEndInt(options, pos + 1);
            long val = readLong(options, pos + 1, newPos, 10, "Image height (h)");
            if (val < 0) {
                throw new IllegalArgumentException("Negative image height (h)");
            }
            pos = newPos;
            imageSize.height = (int) val;
        } else if (ch == '#') {
            // background color
            newPos = findEndHex(options, pos + 1);
            long val = readLong(options, pos + 1, newPos, 16, "Color");
            int ndig = newPos - pos - 1;
            if (val < 0 || val > 0xFFFFFFFFL || ndig != 6 && ndig != 8) {
                throw new IllegalArgumentException("Invalid color specification \""
                        + options.substring(pos, newPos) + "\"");
            }
            backgroundColorCode = (int) (val & 0xFFFFFFFFL);
            if (ndig == 6) {
                backgroundColorCode |= 0xFF000000; // alpha = 0xFF
            }
            backgroundColor = new Color(backgroundColorCode, ndig != 6);
            pos = newPos;
        }

        // Returning the incoming pos tells the caller that no option was recognized here.
        return pos;
    }

    ///////////////////////////////////////////////////////////////////////////
    // MolExportIface methods implementation
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public String modifyFormat(String formatString) {
        // Image export does not change the format string.
        return formatString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] doExportImage(Object image, MProgressMonitor monitor) throws MolExportException {
        // No image encoding is done at this level; the result is null.
        return null;
    }

    /**
     * Makes an image with the specified dimension using the CreateImage module.
     */
    protected Object makeImage(Dimension size) throws MolExportException {
        // The module is loaded on every call and receives the size and the background code boxed
        // as an Integer; the image it returns is passed on untouched.
        CallbackIface ci = (CallbackIface) MarvinModule.load(
                "CreateImage", null);
        if (ci == null) {
            throw new MolExportException("Cannot load CreateImage module");
        }
        Object[] objs = new Object[2];
        objs[0] = size;
        objs[1] = new Integer(backgroundColorCode);
        Object img = ci.callback(null, objs);
        // Only the top byte is compared: 0xFFFFFFFF counts as opaque and clears transBgColor,
        // while 0x00FFFFFF keeps a fully transparent white.
        if ((backgroundColorCode&~0x00FFFFFF) == 0xFF000000) {
            // opaque background color
            transBgColor = null;
        } else {
            // normal, (possibly) transparent background with alpha channel
            transBgColor = new Color(backgroundColorCode,true);
        }
        return img;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // initPainter has to come before makeImage, because it supplies the image size and may
        // rewrite backgroundColorCode when no '#' color was given.
        mol = preconvert(mol);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension dim = initPainter(painter, mol);
        Object img = makeImage(dim);
        paint(mol, painter, img, dim);
        return img;
    }

    @Override
    public MolImageSize getImageSize(Molecule mol, String options) throws MolExportException {
        mol = preconvert(mol);
        // The options are parsed here, so the returned size and scale reflect exactly these
        // options; the scale is the one initPainter chose, either fitted or given.
        this.open(options, null);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        Dimension dim = initPainter(painter, mol);
        return new MolImageSize(dim.width, dim.height, painter.getScale());

    }

    @Override
    public void drawMolecule(Graphics2D g, Molecule mol, String options) throws MolExportException {
        mol = preconvert(mol);
        // No image is created; the size from initPainter is ignored and the drawing goes straight
        // onto g.
        this.open(options, null);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        initPainter(painter, mol);
        MDocument doc = mol.getDocument();
        if (doc != null) {
            painter.paintDocument(g, doc, null);
        } else {
            painter.paintMolecule(g, mol);
        }
    }

    @Override
    public void drawDocument(Graphics2D g, MDocument doc, String options) throws
            MolExportException {
        // The main molecule only drives the preconversion and the painter setup; the document
        // passed in is the one painted, not any clone preconvert may return.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        mol = preconvert(mol);
        this.open(options, null);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        initPainter(painter, mol);
        painter.paintDocument(g, doc, null);
    }

    /**
     * Implementation of superclass preconvert, ensure not 0 dim
     * @param mol  requires for the conversion
     * @return printable molecule
     */
    @Override
    protected Molecule preconvert(Molecule mol) {
        // A reaction that is not yet in a document is attached to a new one and its arrow type is
        // set to 0. Before S-groups are contracted or 2D coordinates are cleaned, the molecule is
        // cloned if it is still the caller's object, so the caller's structure is not altered.
        Molecule result = super.preconvert(mol, false);
        if (result.getDocument() == null &&  result instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule) result;
            if (rgm.getRoot() instanceof RxnMolecule) {
                // attaches the reaction to a new document
                new MDocument(rgm);
                ((MRArrow) ((RxnMolecule) rgm.getRoot()).getReactionArrow(true)).setType(0);
            }            
        }
        if (result.getSgroupCount() != 0) {
            if (result == mol) {
                MDocument doc = mol.getDocument();
                result = (doc != null) ? doc.cloneMainMolecule() : mol.cloneMolecule();
            }
            result.setGUIContracted(true);
        }
        // Molecules with fewer than two dimensions are given 2D coordinates by clean(2, null),
        // since the painter works from coordinates.
        if (result.getDim() < 2) {
            if (result == mol) {
                MDocument doc = mol.getDocument();
                result = (doc != null) ? doc.cloneMainMolecule() : mol.cloneMolecule();
            }
            result.clean(2, null);
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Conversion utility methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Paints a molecule/document on the drawing surface provided in {@code
     * target}, using the specified GUI environment.
     */
    protected void paint(Molecule mol, MolPainter painter, Object target, Dimension dim) {
        Graphics g;
        // The target is either a ready Graphics or an Image, from which a fresh Graphics is taken.
        if (target instanceof Graphics) {
            g = (Graphics) target;
        } else {
            g = ((Image) target).getGraphics();
        }
        MDocument doc = mol.getDocument();

        // Set colors not given in the options are taken from the global palette, chosen against
        // the painter's background.
        final MolPainterCommon sharedData = painter.getCommon();
        if (sharedData != null) {
            // we may have set sets colors in the doc, fill them from
            // global palette
            sharedData.fillUnsetSetPaletteInDoc(mol, painter.getBackground());
        }

        // With no clip set, drawing is limited to the image area starting at the origin.
        if (g.getClip() == null) {
            g.setClip(0, 0, dim.width, dim.height);
        }
        if (doc != null) {
            painter.paintDocument((Graphics2D) g, doc, null);
        } else {
            painter.paintMolecule((Graphics2D) g, mol);
        }
    }

    /**
     * Takes a {@code molecule} and a molecule gfx {@code painter} object,
     * and initializes the painter from the collected settings.
     */
    protected final Dimension initPainter(MolPainter painter, Molecule mol) {
        MolPainterCommon sharedData = painter.getCommon();

        // With no explicit color, 3D molecules get opaque black 0xFF000000 and others opaque white
        // 0xFFFFFFFF. transbg turns these into 0x00000000 and 0x00FFFFFF. An explicit opaque color
        // combined with transbg keeps its RGB and gets alpha 0.
        Color bgColor = backgroundColor;
        if (bgColor == null) {
            backgroundColorCode = (mol.getDim() == 3) ? 0xFF000000 : 0xFFFFFFFF;
            if (transparency) {
                backgroundColorCode = (mol.getDim() == 3) ? 0x00000000 : 0x00FFFFFF;
            }
            bgColor = new Color(backgroundColorCode, true);
        } else if (transparency && bgColor.getTransparency() == Transparency.OPAQUE) {
            // -tranbg was set but the the user set the -#
            bgColor = new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), 0);
            backgroundColorCode = 0x00000000 | bgColor.getRGB();
        }
        painter.setBackground(bgColor);
        painter.setTransparent(transparency);
        // transBgColor comes from makeImage; while it is null, no transparent mode is set on the
        // shared data here.
        if (transBgColor != null) {
            CallbackIface ci = (transBgColor != null) ? (CallbackIface) MarvinModule.load("CreateImage", null) : null;
            sharedData.setTransparentMode(transBgColor, ci);
        }
        boolean threeD; // dispopts reset of 3d image
        threeD = mol.getDim() == 3;
        // handle painting style
        int dispopt = 0;
        dispopt |= (implicitH < 0) ? 2 : implicitH;
        dispopt |= (colorScheme < 0) ? 64 : colorScheme;
        if (setColoringEnabled) {
            dispopt |= 0x100;
        } else {
            dispopt &= ~0x100;
        }
        if (renderingStyle < 0) {
            dispopt |= threeD ? 393216 : 0;
        } else {
            dispopt |= renderingStyle;
        }
        // handle chirality
        dispopt |= chiralitySupport;
        // handle EZ visibility
        dispopt &= ~0x10000;
        dispopt |= (ezVisible) ? 0x10000 : 0;
        // handle anybond
        dispopt |= anybond;
        // handle carbon visibility
        dispopt |= carbonVisibility;
        dispopt |= 0x400;
        if(rgroupsVisible){
            dispopt |= 0x4000000;
        }
        // handle atom symbol visibility
        dispopt &= ~0x400;
        dispopt |= (atomSymbolVisible) ? 0x400 : 0;
        sharedData.setDispopts(dispopt, 879740355);

        sharedData.setBondSpacing(bondSpacing);
        sharedData.setWireThickness(wireThickness);
        sharedData.setStickThickness(stickThickness);
        sharedData.setBallRadius(ballRadius);
        sharedData.setDownWedge(downwedge_mdl ? "mdl" : "daylight");
        sharedData.setAtomMappingVisible(atommapVisible);
        sharedData.setAtomNumbersVisible(atomnumbersVisible);
        sharedData.setLonePairsVisible(lonepairsVisible);
        sharedData.setLonePairsAutoCalc(lonepairAutoCalc);
        sharedData.setGrinvVisible(grinvVisible);
        sharedData.setDispopts(
                bondLengthVisible ? 8192 : 0,
                8192
                );
        if(valenceErrorVisible){
            sharedData.setErrorVisible(true);
        }
        sharedData.setValenceErrorVisible(valenceErrorVisible);
        sharedData.setAbsLabelVisible(absLabelVisible);
        if (atomFont != null) {
            sharedData.setBaseFont(atomFont.getAWTFont());
        }

        sharedData.setDispQuality(antialiasing ? 1 : 0);
        // A document is created when the molecule has none, so each non-null set color can be
        // stored both in the painter and as an RGB value in the document. Null entries are skipped
        // and keep whatever the palette gives them.
        if (atomSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < atomSetColors.length; i++) {
                if (atomSetColors[i] != null) {
                    sharedData.setAtomSetColor(i, atomSetColors[i]);
                    doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
                }
            }
        }
        if (bondSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < bondSetColors.length; i++) {
                if (bondSetColors[i] != null) {
                    sharedData.setBondSetColor(i, bondSetColors[i]);
                    doc.setBondSetRGB(i, bondSetColors[i].getRGB());
                }
            }
        }
        if (extraLabelSetColors != null) {
            MDocument doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            }
            for (int i = 0; i < extraLabelSetColors.length; i++) {
                if (extraLabelSetColors[i] != null) {
                    sharedData.setExtraLabelSetColors(i, extraLabelSetColors[i]);
                    doc.setExtraLabelSetRGBs(i, extraLabelSetColors[i].getRGB());
                }
            }
        }

        painter.setAtomSize(atomSize);
        painter.setCentralized(true);

        // Scale (image width)
        painter.setBoundsFor(mol, true, false);
        Dimension dim = new Dimension(imageSize.width, imageSize.height);
        double scale = (imageSize.scale < 0) ? painter.maxScale(dim) : imageSize.scale;
        if (maxScale > 0 && scale > maxScale) {
            scale = maxScale;
        }
        painter.setScale(scale);
        if (imageSize.width < 0) {
            Rectangle b = painter.getBounds();
            painter.setScreen(dim = new Dimension(b.width, b.height));
        } else {
            painter.setScreen(dim);
        }

        return dim;
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Finds the end position of a sequence of decimal digits starting
     * at {@code pos}, in the string {@code s}.
     */
    protected static int findEndInt(String s, int pos) {
        // Returns the index of the first non-digit, or the string length; for "w300,h" starting at
        // 1 the result is 4.
        for (int i = pos; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9') {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Finds the end position of a sequence of hexadecimal digits starting
     * at {@code pos}, in the string {@code s}.
     */
    protected static int findEndHex(String s, int pos) {
        // Works like findEndInt for hexadecimal digits; for "#ff0000," starting at 1 the result is
        // 7.
        for (int i = pos; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f') && (ch < 'A' || ch > 'Z')) {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Reads in a long integer number from the string {@code str} starting
     * at {@code fromPos} and ending at {@code toPos}, with {@code radix}
     * radix.
     */
    protected static long readLong(String str, int fromPos, int toPos, int radix, String argDesc) throws IllegalArgumentException {
        String message = "";
        // An empty range means no digits followed the option letter, which is reported as a
        // missing argument instead of a parse error.
        if (toPos > fromPos) {
            String text = str.substring(fromPos, toPos);
            try {
                return Long.parseLong(text, radix);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(argDesc + " argument \"" + text + "\" is not a decimal integer");
            }
        }
        message = "missing";
        throw new IllegalArgumentException(argDesc + " argument is " + message);
    }

    /**
     * Comparison is exact and case-sensitive; the first matching index is returned, or -1 when no
     * entry matches.
     */
    protected static int findArrayIndex(String text, String[] array) {
        int i;

        for (i = 0; i < array.length; i++) {
            if (array[i].equals(text)) {
                return i;
            }
        }
        return -1;
    }

    private static int readSetSeq(String text) {
        // Skips the one-letter set kind, so "l3" gives 3; non-digit text throws
        // NumberFormatException, which is itself an IllegalArgumentException.
        return Integer.parseInt(text.substring(1));
    }

    protected boolean isAlphaChannelEnabled() {
        // An alpha channel is needed when transbg was given or the stored code is not fully
        // opaque; the reset value -1 counts as opaque, while 0x80FF0000 would return true.
        Color bgColor = new Color(backgroundColorCode, true);
        return transparency || (bgColor.getTransparency() != Transparency.OPAQUE);
    }
}
