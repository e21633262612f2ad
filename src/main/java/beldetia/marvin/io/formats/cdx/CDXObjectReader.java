/*
 * Converts a parsed CDX object tree into a Marvin molecule and its document. readMol sets the
 * coordinate scale, font table and colour table, then hands each page to processPage, which walks
 * the page's children twice. The first walk records alternative groups, graphics and reaction
 * steps. The second walk builds fragments, atoms, bonds, texts and graphics from that information.
 * Every stage shares the id map from CDX object IDs to the atoms and bonds already created, which
 * is how bonds, superatoms, atom maps and bracketed groups find their atoms. Bracketed groups are
 * only queued during the walk and become Sgroups at the end, smallest first; no field is reset
 * between calls, so state from one readMol call stays for the next.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CDXObjectReader implements CDXConstants {

    /**
     * Maps an alternative-group object ID to a string of the form "label x0 y0 x1 y1": the label
     * text followed by its bounding box in raw CDX units. isInRgroup reads these boxes to route
     * fragments into R-groups, and anonymous groups read the labels to pick the next free R-group
     * number.
     */
    private HashMap altgr = new HashMap();
    /**
     * Fragment IDs named as reactants and products by the reaction step. processFragment needs
     * both arrays to be non-null before it puts a fragment into a reactant or product component.
     */
    private int[] reactants = null;
    private int[] products = null;
    /**
     * Parallel arrays of CDX atom IDs: entry i of atomMapR and entry i of atomMapP both receive
     * atom map number i + 1 at the end of readMol.
     */
    private int[] atomMapR = null;
    private int[] atomMapP = null;
    /**
     * Counts the steps that carried reactants. A second such step makes processStep throw.
     */
    private int stepNum = 0;
    /**
     * Number of bracketed groups queued so far. It also indexes the next free slot in sgANum and
     * bracketedGroup.
     */
    private int sgNumber = 0;
    /**
     * Both arrays hold 100 slots, so at most 100 bracketed groups can be queued; a 101st throws
     * ArrayIndexOutOfBoundsException. sgANum holds the count of bracketed object IDs and is the
     * sort key used in readMol.
     */
    private int[] sgANum = new int[100];
    private CDXObject[] bracketedGroup = new CDXObject[100];
    /**
     * Central lookup from a CDX object ID string to what was built for it: a MolAtom, a MolBond, a
     * superatom's or multicenter's central atom, or the atom that an external connection point
     * stands for.
     */
    private HashMap id = new HashMap();
    /**
     * Scale factor set once per readMol as 1.54 divided by the document's bond length, so a bond
     * of average length in CDX units comes out 1.54 long.
     */
    private double cdxUnitsToMarvin;
    /**
     * Raw CDX line width. It is only used to size reaction arrow heads, and it stays 0 when the
     * document gives none.
     */
    private double lineWidth = 0d;
    /**
     * Set once an anonymous alternative group is built. readMol then calls
     * CleanUtil.arrangeComponents on the result.
     */
    private boolean cleanFrags = false;
    /**
     * Indexed by the integer colour properties of graphics and text runs. When the table is built
     * from child objects, slots 0 and 1 are black and white and the table's own entries start at
     * 2.
     */
    private Color[] color = null;
    /**
     * Font objects keyed by their ID, filled in readMol and looked up by the "font" property of
     * each text run.
     */
    private HashMap fonts = new HashMap();
    /**
     * Every graphic object seen in the first walk, keyed by ID. addBracket uses it to fetch the
     * line objects named by a bracket's GraphicID.
     */
    private HashMap graphics = new HashMap();
    /**
     * IDs of graphics that processStep listed as reaction arrows. processGraphic turns these into
     * the reaction arrow instead of a plain polyline; null until a step or scheme is seen.
     */
    Vector<String> reactionArrows;

    /**
     * True when the root object has a "FromCDX" property. It switches the font and colour tables
     * to come from properties, divides font sizes by 20 and slices run text by character offsets.
     */
    private boolean fromCDX = false;

    /**
     * First-walk handler for a group: it recurses into nested groups and passes graphics,
     * alternative groups and reaction steps to their handlers. Fragments inside a group are not
     * looked at in this walk.
     */
    private void preprocessGroup(CDXObject obj, Molecule mol) throws MolFormatException {
        CDXObject child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    preprocessGroup(child, mol);
                    child = child.Next();
                    break;
                case 32775:
                    preprocessGraphic(child, mol);
                    child = child.Next();
                    break;
                case 32778:
                    preprocessAltGroup(child, mol);
                    child = child.Next();
                    break;
                case 32782:
                    processStep(child, mol);
                    child = child.Next();
                    break;
                default:
                    child = child.Next();
            }
        }
    }

    /**
     * First-walk handler for a fragment. It only descends into nested groups and fragments and
     * records graphics, so alternative groups and steps inside a fragment are not seen here.
     */
    private void preprocessFragment(CDXObject obj, Molecule mol) throws MolFormatException {
        CDXObject child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    preprocessGroup(child, mol);
                    child = child.Next();
                    break;
                case 32771:
                    preprocessFragment(child, mol);
                    child = child.Next();
                    break;
                case 32775:
                    preprocessGraphic(child, mol);
                    child = child.Next();
                    break;
                default:
                    child = child.Next();
                    break;
            }
        }
    }

    /**
     * Records an alternative group's label and box, then preprocesses its nested groups. The box
     * is stored as the raw BoundingBox property, so a later isInRgroup call can test fragments
     * against it.
     */
    private void preprocessAltGroup(CDXObject obj, Molecule mol) throws MolFormatException {
        obj.getID();
        String boundingbox = (String) obj.getProperty("BoundingBox");
        CDXObject child = obj.firstChild();
        // Finds the first child with the type code that processNode treats as text. The label is
        // read from it, so the group needs such a child.
        while (child != null && child.Type() != 32774) {
            child = child.Next();
        }
        String name = (String) child.getProperty("Text");
        // For example, a label "R2" with box "0 0 100 100" is stored as "R2 0 0 100 100".
        // isInRgroup later reads this back as label 2 with that box.
        altgr.put(obj.ID(), name + " " + boundingbox);

        // Second loop over the same children: only nested groups are preprocessed. The fragments
        // are left for processAltGroup in the second walk.
        child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    preprocessGroup(child, mol);
                    break;
                default:
            }
            child = child.Next();
        }
    }

    /**
     * Only keeps the graphic by ID here. It is drawn in the second walk by processGraphic, or used
     * as a bracket line by addBracket.
     */
    private void preprocessGraphic(CDXObject obj, Molecule mol) {
        graphics.put(obj.ID(), obj);
    }

    /**
     * Scales one CDX coordinate into Marvin units; for example, with a bond length of 30 the
     * factor is 1.54 / 30 and 60 becomes 3.08. Callers negate y before scaling because the two
     * systems point the y axis in opposite directions.
     */
    private double addCoord(double coord) {
        return coord * cdxUnitsToMarvin;
    }

    /**
     * Builds a bond between the objects that the B and E properties name in the id map, so both
     * end nodes must already have been processed. It then sets the bond type from Order and the
     * stereo, topology, reaction-centre and E/Z flags. Finally it registers the bond under its own
     * ID, so bracketed groups can refer to it as a crossing bond.
     */
    private void processBond(CDXObject obj, Molecule mol) throws MolFormatException {
        Object b = id.get(obj.getProperty("B"));
        Object e = id.get(obj.getProperty("E"));
        if (b == null) {
            throw new MolFormatException("nullpointer at end of bond id: " + obj.getID());
        } else if (e == null) {
            throw new MolFormatException("nullpointer at end of bond id: " + obj.getID());
        }
        // Happens when an end is an external connection point that processNode mapped to the very
        // atom at the other end of the bond.
        if (b == e) {
            return; // both ends resolve to the same object
        }
        MolAtom bb = null;
        MolAtom ee = null;

        // An end that resolves to something other than an atom, such as a bond, is left as null
        // here.
        if (b instanceof MolAtom) {
            bb = (MolAtom) b;
        }
        if (e instanceof MolAtom) {
            ee = (MolAtom) e;
        }
        MolBond bond = new MolBond(bb, ee);

        // Order holds one number or several numbers separated by spaces. A single number such as 2
        // is used as is, while 1.5 has a fractional part and is multiplied by 10 to give 15.
        // Several numbers are summed and multiplied by 10, so "1 2" gives 30, "1 1.5" gives 25 and
        // "2 1.5" gives 35. Any other result, such as "1 2 3" giving 60, becomes ANY.
        if (obj.hasProp("Order")) {
            String order = (String) obj.getProperty("Order");
            try {
                String[] arr = order.split(" ");
                double bOrder = 0;
                if (arr.length == 1) {
                    bOrder = Double.parseDouble(order);
                } else {
                    for (int i = 0; i < arr.length; i++) {
                        bOrder += (Double.parseDouble(arr[i]));
                    }
                    bOrder *= 10;

                }
                // After this step cdxOrder is an integer code: 1 to 3 for plain orders, or the
                // tenfold value for fractional or combined orders.
                int cdxOrder = (int) bOrder;
                if (cdxOrder != bOrder) {
                    cdxOrder = (int) (bOrder * 10);
                }
                switch (cdxOrder) {
                    case 1:
                    case 2:
                    case 3:
                        bond.setType(cdxOrder);
                        break;
                    case 15:
                        bond.setType(MolBond.AROMATIC);
                        // An aromatic bond with a dashed second line and a non-dashed first line
                        // becomes SINGLE_OR_DOUBLE instead of AROMATIC.
                        if (obj.hasProp("Display2") && obj.getProperty("Display2").equals("Dash")) {
                            String display = (String) obj.getProperty("Display");
                            if (display == null || !display.equals("Dash")) {
                                bond.setType(MolBond.SINGLE_OR_DOUBLE);
                            }
                        }
                        break;
                    case 30:
                        bond.setType(MolBond.SINGLE_OR_DOUBLE);
                        break;
                    case 25:
                        bond.setType(MolBond.SINGLE_OR_AROMATIC);
                        break;
                    case 35:
                        bond.setType(MolBond.DOUBLE_OR_AROMATIC);
                        break;
                    default:
                        bond.setType(MolBond.ANY);
                }
            } catch (NumberFormatException nfe) {
                // A non-numeric Order lands here. The named bond kinds dative, ionic, hydrogen and
                // threecentre all become COORDINATION, and any other word becomes ANY.
                if (order.equals("dative")) {
                    bond.setType(MolBond.COORDINATION);
                } else if (order.equals("ionic")) {
                    bond.setType(MolBond.COORDINATION);
                } else if (order.equals("hydrogen")) {
                    bond.setType(MolBond.COORDINATION);
                } else if (order.equals("threecentre")) {
                    bond.setType(MolBond.COORDINATION);
                } else // default
                {
                    bond.setType(MolBond.ANY);
                }
            }
        } else {
            // A bond with no Order property is single, which lets the wedge block below apply to
            // it.
            bond.setType(MolBond.SINGLE);
        }

        // Wedge properties.
        if (bond.getType() == MolBond.SINGLE && obj.hasProp("Display")) {
            String wedge = (String) obj.getProperty("Display");
            // Wedge flags use STEREO1_MASK. WedgeEnd and WedgedHashEnd swap the bond, so the narrow
            // end stays at the first atom.
            if (wedge.equals("WedgeBegin") || wedge.indexOf("Hollow") > -1) {
                bond.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            } else if (wedge.equals("WedgeEnd")) {
                bond.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                bond.swap();
            } else if (wedge.equals("Bold")) {
                bond.setFlags(MolBond.BOLD, MolBond.BOLD);
            } else if (wedge.equals("WedgedHashBegin")) {
                bond.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
            } else if (wedge.equals("WedgedHashEnd")) {
                bond.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                bond.swap();
            } else if (wedge.equals("Hash") || wedge.equals("Dash")) {
                bond.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
            } else if (wedge.indexOf("Wavy") > -1) {
                bond.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
            } else if (wedge.equals("Dot")) {
                // A dotted single bond is retyped to ANY and gets no stereo flag.
                bond.setType(MolBond.ANY);
            }
        } else if (bond.getType() == MolBond.DOUBLE && obj.hasProp("Display")) {
            String wedge = (String) obj.getProperty("Display");
            // Only a wavy double bond gets a flag: CTUNSPEC under the double-bond stereo mask.
            // Other displays of double bonds are ignored.
            if (wedge.equals("Wavy")) {
                bond.setFlags(MolBond.CTUNSPEC, MolBond.STEREO2_MASK);
            }
        }
        // Chain writes 2048 and Ring writes 1024 under mask 3072, so the two values use separate
        // bits of that mask. RingOrChain and unknown values leave the flags as they are.
        if (obj.hasProp("Topology")) {
            String topology = (String) obj.getProperty("Topology");
            if (topology.equalsIgnoreCase("Chain")) {
                bond.setFlags(2048, 3072);
            } else if (topology.equalsIgnoreCase("Ring")) {
                bond.setFlags(1024, 3072);
            } else if (topology.equalsIgnoreCase("RingOrChain")) {
            }

        }
        // The seven participation kinds write 4096 times 1 to 7 under mask 61440, which is 0xF000.
        // Each kind is therefore one value in a 4-bit field at bit 12, and unknown kinds leave the
        // flags unchanged.
        if (obj.hasProp("RxnParticipation")) {
            String rxnParticipation = (String) obj.getProperty("RxnParticipation");
            if (rxnParticipation.equals("ReactionCenter")) {
                bond.setFlags(4096, 61440);
            } else if (rxnParticipation.equals("MakeOrBreak")) {
                bond.setFlags(8192, 61440);
            } else if (rxnParticipation.equals("ChangeType")) {
                bond.setFlags(12288, 61440);
            } else if (rxnParticipation.equals("MakeAndChange")) {
                bond.setFlags(16384, 61440);
            } else if (rxnParticipation.equals("NotReactionCenter")) {
                bond.setFlags(20480, 61440);
            } else if (rxnParticipation.equals("NoChange")) {
                bond.setFlags(24576, 61440);
            } else if (rxnParticipation.equals("Unmapped")) {
                bond.setFlags(28672, 61440);
            }
        }

        // Z and E write different values under the same mask, and N or any other value leaves the
        // flags as they are.
        if (obj.hasProp("BS")) {
            String BS = (String) obj.getProperty("BS");
            if (BS.equals("Z")) {
                bond.setFlags(128, 512);
            } else if (BS.equals("E")) {
                bond.setFlags(64, 512);
            } else if (BS.equals("N")) {
            }
        }

        // The bond is registered before it is added, under its CDX ID. postprocessBracketedGroup
        // finds crossing bonds through this entry.
        id.put(obj.ID(), bond);
        mol.add(bond);
    }

    /**
     * Draws one graphic object into the document of the given molecule: lines, rectangles, ovals,
     * lone-pair and stereo symbols, and arcs. When the molecule is an RgMolecule or an
     * RxnMolecule, the document is taken from the reaction root or the reaction itself, and only
     * there can a line become the reaction arrow.
     */
    private void processGraphic(CDXObject obj, Molecule mol) {
        MDocument doc = null;
        RxnMolecule rmol = null;
        if (mol instanceof RgMolecule) {
            rmol = (RxnMolecule) ((RgMolecule) mol).getRoot();
            doc = rmol.getDocument();
        } else if (mol instanceof RxnMolecule) {
            rmol = (RxnMolecule) mol;
            doc = rmol.getDocument();
        } else {
            doc = mol.getDocument();
        }

        // When no document exists yet, a new MDocument is made around the molecule before objects
        // are added to it.
        if (doc == null) {
            doc = new MDocument(mol);
        }
        String obType = (String) obj.getProperty("GraphicType");
        if (obType == null) {
            obType = "Undefined"; // in cdx files there may exist graphics without type.
        }

        // A Line's BoundingBox holds its two end points as x0 y0 x1 y1. Both points are scaled and
        // their y is negated.
        if (obType.equals("Line")) {
            String line = (String) obj.getProperty("BoundingBox");
            String[] arr = line.split(" ");
            MPoint p0 = new MPoint(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])));
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(arr[2])), addCoord(-Double.parseDouble(arr[3])));
            // Both the polyline and the arrow run from the second end point to the first. A NoHead
            // or missing ArrowType still gives a headless polyline.
            MPolyline plo = new MPolyline(p1, p0);
            MRArrow arrow = new MRArrow(p1, p0);
            String tp = (String) obj.getProperty("ArrowType");
            // The four head styles share the same head size. Resonance also gets a tail head and
            // the tailFlags attribute, while Equilibrium and RetroSynthetic only set the arrow
            // type used when the line is the reaction arrow.
            if (tp == null || tp.equals("NoHead")) {
            } else if (tp.equals("FullHead") || tp.equals("HalfHead") || tp.equals("Hollow")) {
                arrow.setType(0);
                plo.setArrow(true);
                plo.setArrowLength(MPolyline.HEAD, 0.8);
                plo.setArrowWidth(MPolyline.HEAD, 0.5);
            } else if (tp.equals("Resonance")) {
                arrow.setType(1);
                plo.setArrow(true);
                plo.setArrowLength(MPolyline.HEAD, 0.8);
                plo.setArrowWidth(MPolyline.HEAD, 0.5);
                plo.setArrowLength(MPolyline.TAIL, 0.8);
                plo.setArrowWidth(MPolyline.TAIL, 0.5);
                plo.setAttribute("tailFlags", "1");
            } else if (tp.equals("Equilibrium")) {
                arrow.setType(3);
            } else if (tp.equals("RetroSynthetic")) {
                arrow.setType(2);
            }
            // The head width is the line width times HeadSize divided by 100, and without HeadSize
            // it is ten line widths. For example, a line width of 2 with HeadSize 500 gives 10 CDX
            // units before scaling, and 20 units when HeadSize is absent.
            String sz = (String) obj.getProperty("HeadSize");
            if (sz == null) {
                arrow.setArrowWidth(1, addCoord(lineWidth * 10));
                arrow.setArrowLength(1, 0.8);
            } else {
                arrow.setArrowWidth(1, addCoord(lineWidth * Double.parseDouble(sz) / 100));
                arrow.setArrowLength(1, 0.8);
            }
            // Lines whose IDs the reaction steps listed become the reaction arrow of the reaction
            // root, and every other line goes into the document as a polyline. This is why
            // processPage collects steps before any graphic is drawn.
            if (reactionArrows == null || !reactionArrows.contains(obj.ID())) {
                doc.addObject(plo);
            } else {
                rmol.setReactionArrow(arrow);
            }
        } else if (obType.equals("Bracket")) {
            // brackets are added through their bracketed groups
        } else if (obType.equals("Rectangle")) {
            // A rectangle's corners come from its major and minor axis ends around the centre of
            // its bounding box, not from the box itself, so tilted rectangles keep their
            // orientation.
            String line = (String) obj.getProperty("BoundingBox");
            String[] arr = line.split(" ");
            String rtype = (String) obj.getProperty("RectangleType");
            if (rtype == null) {
                rtype = "Plain";
            }

            MPoint p0 = new MPoint(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])));
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(arr[2])), addCoord(-Double.parseDouble(arr[3])));

            // Midpoint of the two scaled box corners, used as the centre for getCornerPoints.
            MPoint center = new MPoint((p0.getLocation().x + p1.getLocation().x) / 2, (p0.getLocation().y + p1.getLocation().y) / 2);

            MRectangle rect = null;
            if (rtype.indexOf("RoundEdge") > -1) {
                rect = new MRoundedRectangle();
                ((MRoundedRectangle) rect).setCornersRadius(0.3, 0.3);
            } else {
                rect = new MRectangle();
            }
            rect.setPoints(getCornerPoints(obj, center));

            String clr = (String) obj.getProperty("color");
            // When the table is built from child objects, index 3 is the second entry of the
            // document's colour table. It is only used for the fill when the rectangle is Filled
            // and gives no colour property.
            int clridx = 3;  // default color index
            if (clr != null) {
                clridx = Integer.parseInt(clr);
                rect.setColor(color[clridx]);
            }
            // Filled shapes take the outline colour as the fill, and other shapes use bgcolor when
            // one is given.
            if (rtype.indexOf("Filled") > -1) {
                rect.setBackground(color[clridx]);
            } else {
                clr = (String) obj.getProperty("bgcolor");
                if (clr != null) {
                    clridx = Integer.parseInt(clr);
                    rect.setBackground(color[clridx]);
                }

            }
            if (rtype.indexOf("Bold") > -1) {
                rect.setThickness(0.2);
            }
            doc.addObject(rect);
        } else if (obType.equals("Oval")) {
            // An oval's bounding box holds two points: for circles, the centre and a point on the
            // circle; otherwise the centre and an opposite corner used only as a reference point.
            String line = (String) obj.getProperty("BoundingBox");
            String[] arr = line.split(" ");
            MPoint p0 = new MPoint(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])));
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(arr[2])), addCoord(-Double.parseDouble(arr[3])));

            MEllipse ellipse = new MEllipse();
            String otype = (String) obj.getProperty("OvalType");
            if (otype == null) {
                otype = "";
            }

            // The radius is the distance between the two points, and the circle is centred on the
            // second one. For example, points (0,0) and (3,4) give radius 5 and corners (-2,9) and
            // (8,-1).
            if (otype.indexOf("Circle") > -1) {
                double dx = p1.getLocation().x - p0.getLocation().x;
                double dy = p1.getLocation().y - p0.getLocation().y;
                double dz = p1.getLocation().z - p0.getLocation().z;
                double radius = Math.sqrt(Math.pow(dz, 2) + Math.pow(dx, 2) + Math.pow(dy, 2));

                double y1 = p1.getLocation().y + radius;
                double x0 = p1.getLocation().x - radius;
                double y0 = p1.getLocation().y - radius;
                double x1 = p1.getLocation().x + radius;
                ellipse.setCorners(new MPoint(x0, y1), new MPoint(x1, y0));
            } else {
                // Non-circular ovals get their four corners from the axis ends around the second
                // box point.
                ellipse.setPoints(getCornerPoints(obj, p1));
            }

            String clr = (String) obj.getProperty("color");
            int clridx = 3;  // default color index
            if (clr != null) {
                clridx = Integer.parseInt(clr);
                ellipse.setColor(color[clridx]);
            }
            if (otype != null && otype.indexOf("Filled") > -1) {
                ellipse.setBackground(color[clridx]);
            } else {
                clr = (String) obj.getProperty("bgcolor");
                if (clr != null) {
                    clridx = Integer.parseInt(clr);
                    ellipse.setBackground(color[clridx]);
                }
            }
            if (otype.indexOf("Bold") > -1) {
                ellipse.setThickness(0.2);
            }

            //we ignore ellipses if they are in a ring.
            if (!isInARing(ellipse.getPoints(), mol)) {
                doc.addObject(ellipse);
            }

        } else if (obType.equals("Symbol")) {
            // A symbol with no SymbolType counts as a lone pair. Absolute sets absolute stereo on
            // the molecule, and Relative is accepted without any effect.
            String symtype = (String) obj.getProperty("SymbolType");
            if (symtype == null) {
                symtype = "LonePair";
            }
            if (symtype.equals("Absolute")) {
                mol.setAbsStereo(true);
            } else if (symtype.equals("Relative")) {
            } else if (symtype.equals("LonePair")) {
                // A lone pair only changes the model when its represent child has attribute 1058.
                // The atom that child names then has its electron property raised by one.
                CDXObject child = (CDXObject) obj.getProperty("represent");
                if (child != null) {
                    int val = Integer.parseInt((String) child.getProperty("attribute"));
                    switch (val) {
                        case 1058:
                            MolAtom at = (MolAtom) id.get(child.getProperty("object"));
                            int lpn = at.getElectronProp();
                            lpn++;
                            at.setElectronProp(lpn);
                            break;
                        default:
                    }
                }
            }
        } else if (obType.equals("Arc")) {
            // When SupersededBy names another child of the same parent, that sibling's bounding
            // box is used in place of the arc's own box.
            String supersede = (String) obj.getProperty("SupersededBy");
            CDXObject obj2 = null;
            String line = null;
            if (supersede != null) {
                CDXObject child = obj.Parent().firstChild();
                while (child != null) {
                    if (child.ID().equals(supersede)) {
                        obj2 = child;
                        break;
                    }
                    child = child.Next();
                }
            }
            if (obj2 == null) {
                line = (String) obj.getProperty("BoundingBox");
            } else {
                line = (String) obj2.getProperty("BoundingBox");
            }

            String[] arr = line.split(" ");

            MPoint p0 = new MPoint(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])));
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(arr[2])), addCoord(-Double.parseDouble(arr[3])));
            String atmp = (String) obj.getProperty("AngularSize");
            // default angular size in degrees
            double angle = 90;
            if (atmp != null) {
                angle = Double.parseDouble(atmp);
            }
            // The angular size is in degrees and defaults to 90. It is converted to radians for
            // the rotation below.
            angle = Math.toRadians(angle);
            double dx = p1.getLocation().x - p0.getLocation().x;
            double dy = p1.getLocation().y - p0.getLocation().y;
            // p2 is p0 turned counterclockwise by the angle about the centre p1.
            double x = dx * Math.cos(angle) - dy * Math.sin(angle);
            double y = dx * Math.sin(angle) + dy * Math.cos(angle);
            // With p0 = (0,0), p1 = (1,0) and 90 degrees, d = (1,0) rotates to (0,1), which gives
            // p2 = (1,-1). The electron flow then runs from p2 to p0.
            MPoint p2 = new MPoint(p1.getLocation().x - x, p1.getLocation().y - y, p1.getLocation().z);

            MEFlow mfl;
            atmp = (String) obj.getProperty("ArrowType");
            // A missing ArrowType or HalfHead gives an electron flow with 1 as its third argument,
            // and any other head type gives 2.
            if (atmp == null || atmp.equals("HalfHead")) {
                mfl = new MEFlow(p2, p0, 1);
            } else {
                mfl = new MEFlow(p2, p0, 2);
            }

            String clr = (String) obj.getProperty("color");
            if (clr != null) {
                int clridx = Integer.parseInt(clr);
                mfl.setColor(color[clridx]);
            }

            clr = (String) obj.getProperty("bgcolor");
            if (clr != null) {
                int clridx = Integer.parseInt(clr);
                mfl.setBackground(color[clridx]);
            }

            doc.addObject(mfl);
        }
    }

    /**
     * Builds the four corners of a rectangle or ellipse from its MajorAxisEnd3D and MinorAxisEnd3D
     * properties. Each axis end is scaled, has its y negated and is turned into a vector from the
     * given centre. The corners are centre ± major ± minor.
     */
    private MPoint[] getCornerPoints(CDXObject rect, MPoint p1) {
        MPoint[] points = null;
        String majora = (String) rect.getProperty("MajorAxisEnd3D");
        String[] axarr = majora.split(" ");
        MPoint p_majora = new MPoint(addCoord(Double.parseDouble(axarr[0])) - p1.getLocation().x, -addCoord(Double.parseDouble(axarr[1])) - p1.getLocation().y, addCoord(Double.parseDouble(axarr[2])) - p1.getLocation().z);

        String minora = (String) rect.getProperty("MinorAxisEnd3D");
        String[] iarr = minora.split(" ");
        MPoint p_minora = new MPoint(addCoord(Double.parseDouble(iarr[0])) - p1.getLocation().x, -addCoord(Double.parseDouble(iarr[1])) - p1.getLocation().y, addCoord(Double.parseDouble(iarr[2])) - p1.getLocation().z);
        double[] x = new double[4];

        // The x, y and z of each corner are combined with the same four sign patterns: minus
        // minus, plus minus, minus plus and plus plus.
        x[0] = p1.getLocation().x - p_majora.getLocation().x - p_minora.getLocation().x;
        x[1] = p1.getLocation().x + p_majora.getLocation().x - p_minora.getLocation().x;
        x[2] = p1.getLocation().x - p_majora.getLocation().x + p_minora.getLocation().x;
        x[3] = p1.getLocation().x + p_majora.getLocation().x + p_minora.getLocation().x;
        double[] y = new double[4];
        y[0] = p1.getLocation().y - p_majora.getLocation().y - p_minora.getLocation().y;
        y[1] = p1.getLocation().y + p_majora.getLocation().y - p_minora.getLocation().y;
        y[2] = p1.getLocation().y - p_majora.getLocation().y + p_minora.getLocation().y;
        y[3] = p1.getLocation().y + p_majora.getLocation().y + p_minora.getLocation().y;

        double[] z = new double[4];
        z[0] = p1.getLocation().z - p_majora.getLocation().z - p_minora.getLocation().z;
        z[1] = p1.getLocation().z + p_majora.getLocation().z - p_minora.getLocation().z;
        z[2] = p1.getLocation().z - p_majora.getLocation().z + p_minora.getLocation().z;
        z[3] = p1.getLocation().z + p_majora.getLocation().z + p_minora.getLocation().z;

        points = new MPoint[4];
        // The slots are filled out of order so the corners go round the shape: +major+minor,
        // +major-minor, -major-minor, -major+minor. For example, centre (0,0), major (2,0) and
        // minor (0,1) give (2,1), (2,-1), (-2,-1), (-2,1).
        points[2] = new MPoint(x[0], y[0], z[0]);
        points[1] = new MPoint(x[1], y[1], z[1]);
        points[3] = new MPoint(x[2], y[2], z[2]);
        points[0] = new MPoint(x[3], y[3], z[3]);

        return points;
    }

    /**
     * Computes the smallest box holding the "p" positions of the node children, in raw CDX units
     * with y not negated, so the result matches the format of a BoundingBox property.
     */
    private String getBoundingBox(CDXObject obj) {
        double x0 = 0.0;
        double y0 = 0.0;
        double x1 = 0.0;
        double y1 = 0.0;
        CDXObject child = obj.firstChild();
        boolean firstCycle = true;
        while (child != null) {
            // Only children with the type code that processFragment sends to processNode count.
            // Other children do not widen the box.
            if (child.Type() == 32772) {
                String temp = (String) child.getProperty("p");
                String[] arr = temp.split(" ");
                double x = Double.parseDouble(arr[0]);
                double y = Double.parseDouble(arr[1]);
                if (firstCycle) {
                    firstCycle = false;
                    x0 = x;
                    x1 = x;
                    y0 = y;
                    y1 = y;
                } else {
                    if (x < x0) {
                        x0 = x;
                    }
                    if (x > x1) {
                        x1 = x;
                    }
                    if (y < y0) {
                        y0 = y;
                    }
                    if (y > y1) {
                        y1 = y;
                    }
                }

            }
            child = child.Next();
        }
        // A fragment with no such nodes gives "0.0 0.0 0.0 0.0".
        return x0 + " " + y0 + " " + x1 + " " + y1;
    }

    /**
     * Turns one node into atoms or Sgroups according to its NodeType, and registers under the
     * node's ID whatever bonds to the node should attach to. It also raises the molecule to 3D
     * when setAtomProperties saw xyz coordinates, and to 2D when it had no dimension yet.
     */
    private void processNode(CDXObject obj, Molecule mol) throws MolFormatException {
        MolAtom ma = null;
        String nt = null;
        boolean threeD = false;
        if (obj.hasProp("NodeType")) {
            nt = (String) obj.getProperty("NodeType");
        } else {
            nt = "Element";
        }
        // An Unspecified node is reclassified by its children. Any fragment child makes it a
        // Fragment, while otherwise the first text child decides between the star atom, a named or
        // anonymous R-group and a generic nickname.
        if (nt.equals("Unspecified")) {
            CDXObject ali = obj.firstChild();
            boolean frag = false;
            boolean text = false;
            CDXObject firstt = null;
            while (ali != null) {
                if (ali.Type() == 32771) {
                    frag = true;
                } else if (ali.Type() == 32774) {
                    text = true;
                    if (firstt == null) {
                        firstt = ali;
                    }
                }
                ali = ali.Next();
            }
            if (frag) {
                nt = "Fragment";
            } else if (text) {
                String tt = (String) firstt.getProperty("Text");
                if (tt.equals("*")) {
                    //unspecified.
                } else if (tt.startsWith("R") && tt.substring(1).matches("[0-9]+")) {
                    nt = "NamedAlternativeGroup";
                } else if (tt.equals("R'")) {
                    nt = "AnonymousAlternativeGroup";
                } else {
                    nt = "GenericNickname";
                }

            }
        }
        // The element number is read from the Element property and defaults to 6 when that
        // property is absent.
        if (nt.equals("Element") || nt.equals("LinkNode")) {
            int eno = 6;
            if (obj.hasProp("Element")) {
                eno = Integer.parseInt((String) obj.Property("Element"));
            }
            ma = new MolAtom(eno);
            threeD = setAtomProperties(obj, ma);
            id.put(obj.ID(), ma);
            mol.add(ma);
        } else if (nt.equals("ElementList")) {
            String list = null;
            if (obj.hasProp("ElementList")) {
                list = (String) obj.getProperty("ElementList");
            }

            // A node with a GenerickList property, or with no ElementList, throws
            // MolFormatException.
            if (!obj.hasProp("GenerickList") && list != null) {
                boolean neg = false;
                String[] arr = list.split(" ");
                // For "NOT 7 8" the leading NOT is skipped and atom 129 gets the list [7, 8]. "7
                // 8" makes atom 128 with the same list.
                if (arr[0].equals("NOT")) {
                    // NOT list: the leading "NOT" negates the list
                    neg = true;
                    ma = new MolAtom(129);
                } else { // list
                    ma = new MolAtom(128);
                }
                IntVector el = new IntVector();
                for (int i = 0; i < arr.length; i++) {
                    if (i != 0 || !neg) {
                        int z = Integer.parseInt(arr[i]);
                        // Each listed number must lie between 1 and 109, and anything outside
                        // throws.
                        if (z < 1 || z > 109) {
                            throw new MolFormatException("unknown element in list");
                        } else {
                            el.add(z);
                        }
                    }
                }
                ma.setList(el.toArray());
                id.put(obj.ID(), ma);
                threeD = setAtomProperties(obj, ma);
                mol.add(ma);
            } else {
                throw new MolFormatException("GenerickLists are not supported.");
            }
        } else if (nt.equals("ExternalConnectionPoint")) {
            // No atom is made for the connection point. Its ID is mapped to whatever the id map
            // holds for the far end of each bond sibling that names it, and the last such bond
            // wins. The far node therefore has to be processed before this node, and processBond
            // then drops the bond whose two ends now resolve to the same atom.
            CDXObject child = obj.Parent().firstChild();
            while (child != null) {
                if (child.Type() == 32773) {
                    if (child.getProperty("B").equals(obj.ID())) {
                        id.put(obj.ID(), id.get(child.getProperty("E")));
                    } else if (child.getProperty("E").equals(obj.ID())) {
                        id.put(obj.ID(), id.get(child.getProperty("B")));
                    }
                }
                child = child.Next();
            }
        } else if (nt.equals("Unspecified")) {
            ma = new MolAtom(MolAtom.numOf("*"));
            threeD = setAtomProperties(obj, ma);
            id.put(obj.ID(), ma);
            mol.add(ma);
        } else if (nt.equals("GenericNickname")) {
            // The nickname text comes from the first child's Text. Without children it comes from
            // the GenericNickname property.
            CDXObject child = obj.firstChild();
            String gn = null;
            if (child == null) {
                gn = (String) obj.getProperty("GenericNickname");
            } else {
                gn = (String) child.getProperty("Text");
            }
            // Q, A and R map to fixed atom numbers, and any other text makes atom 136 carrying the
            // text as its alias.
            if (gn.equals("Q")) {
                ma = new MolAtom(132);
            } else if (gn.equals("A")) {
                ma = new MolAtom(131);
            } else if (gn.equals("R")) {
                ma = new MolAtom(134);
            } else {
                ma = new MolAtom(136);
                ma.setAliasstr(gn);
            }
            threeD = setAtomProperties(obj, ma);
            id.put(obj.ID(), ma);
            mol.add(ma);
        } else if (nt.equals("Fragment") || nt.equals("Nickname")) {
            // A nickname or fragment node becomes a superatom Sgroup. Its label is the first text
            // child and its contents are the first nested fragment, which is built straight into
            // the same molecule.
            SuperatomSgroup sa = new SuperatomSgroup(mol);
            CDXObject child = obj.firstChild();
            while (child != null) {
                if (child.Type() == 32774) {
                    break;
                }
                child = child.Next();
            }
            // The node must have a text child, because its Text becomes the superatom's label.
            sa.setSubscript((String) child.getProperty("Text"));
            CDXObject frag = obj.firstChild();
            while (frag != null && frag.Type() != 32771) {
                frag = frag.Next();
            }
            // The nested fragment is processed before anything else, so all its atoms are in the
            // id map before they are collected into the selection below.
            processFragment(frag, mol);
            CDXObject fatm = frag.firstChild();
            SelectionMolecule selectionMol = new SelectionMolecule();
            while (fatm != null) {
                if (fatm.Type() == 32772) {
                    selectionMol.add((MolAtom) id.get(fatm.ID()));
                }
                fatm = fatm.Next();
            }
            // Existing superatom groups whose super atom lies in the new fragment become children
            // of this one. A group that already has a parent is moved under the new group only
            // when that parent has more atoms than the fragment, so the new group is placed
            // between them.
            int sgcount = mol.getSgroupCount();
            for (int i = 0; i < sgcount; i++) {
                Sgroup sg = mol.getSgroup(i);
                if (sg != sa) {
                    if (sg instanceof SuperatomSgroup && selectionMol.contains(((SuperatomSgroup) sg).getSuperAtom())) {
                        if (sg.getParentSgroup() == null) {
                            sa.addChildSgroup(sg);
                        } else if (sg.getParentSgroup().getSgroupGraph().getAtomCount() > selectionMol.getAtomCount()) {
                            Sgroup parentSg = sg.getParentSgroup();
                            parentSg.removeChildSgroup(sg);
                            sa.addChildSgroup(sg);
                            parentSg.addChildSgroup(sa);
                        }
                    }
                }
            }
            // Every atom of the nested fragment joins the superatom group. Connection points,
            // which resolve to inner atoms, mark those atoms as attachment 1 for the first and
            // attachment 2 for any later one.
            frag = frag.firstChild();
            boolean first_attachpoint = true;
            while (frag != null) {
                if (frag.Type() == 32772) {
                    MolAtom ma_inFrag = (MolAtom) id.get(frag.ID());
                    mol.setSgroupParent(ma_inFrag, sa, true);
                    if (frag.hasProp("NodeType") && ((String) frag.getProperty("NodeType")).equals("ExternalConnectionPoint")) {
                        if (first_attachpoint) {
                            ma_inFrag.setAttach(1, sa);
                            first_attachpoint = false;
                        } else {
                            ma_inFrag.setAttach(2, sa);
                        }
                        ma_inFrag.valenceCheck();
                    }
                }
                frag = frag.Next();
            }
            // Node properties such as the position go onto the super atom. The returned 3D flag is
            // dropped here, so this branch never raises the dimension.
            setAtomProperties(obj, sa.getSuperAtom());
            sa.contract(2);
            // The ID maps to the super atom after contraction, so later bonds to this node attach
            // to the contracted group.
            id.put(obj.ID(), sa.getSuperAtom());
        } else if (nt.equals("MultiAttachment") || nt.equals("VariableAttachment")) {
            // Every ID in Attachments must already map to an atom, and a missing ID throws. The
            // atoms join a multicenter group whose central atom is registered under the node's ID,
            // so the node's bond attaches there.
            MulticenterSgroup multiSgroup = new MulticenterSgroup(mol);
            String atts = (String) obj.getProperty("Attachments");
            if (atts == null) {
                // missing Attachments property
                throw new MolFormatException("Missing attachments for " + nt + " group");
            } else {
                String atomRefs[] = atts.split(" ");
                for (int i = 0; i < atomRefs.length; i++) {
                    MolAtom atom_inAtt = (MolAtom) id.get(atomRefs[i]);
                    if (atom_inAtt == null) {
                        throw new MolFormatException("Null in attachments.");
                    } else {
                        mol.setSgroupParent(atom_inAtt, multiSgroup, true);

                    }
                }
                multiSgroup.addCentralAtom();
                id.put(obj.ID(), multiSgroup.getCentralAtom());
            }
        } else if (nt.equals("NamedAlternativeGroup")) {
            // A named R-group atom takes its number from the text after the first character, so
            // "R12" gives R-group 12. Text shorter than two characters leaves the number unset.
            MolAtom r = new MolAtom(134);
            CDXObject child = obj.firstChild();
            while (child != null) {
                if (child.Type() == 32774) {
                    break;
                }
                child = child.Next();
            }
            String gn = (String) child.getProperty("Text");
            if (gn != null && gn.length() >= 2) {
                r.setRgroup(Integer.parseInt(gn.substring(1)));
            }
            id.put(obj.ID(), r);
            threeD = setAtomProperties(obj, r);
            mol.add(r);
        } else if (nt.equals("AnonymousAlternativeGroup")) {
            // Finds the highest R-group number among the known alternative-group labels by
            // dropping each label's first character. Labels that do not parse, such as "R'", count
            // as 0.
            int max = 0; // maximal used R group
            Iterator iter = altgr.keySet().iterator();
            while (iter.hasNext()) {
                String rgText = (String) altgr.get((String) iter.next());
                String rgNum = rgText.split(" ")[0].substring(1);
                int curr = 0;
                try {
                    curr = Integer.parseInt(rgNum);
                } catch (NumberFormatException nfe) {
                }
                if (max < curr) {
                    max = curr;
                }
            }
            double x0 = 0.0;
            double y0 = 0.0;
            double x1 = 0.0;
            double y1 = 0.0;
            // The box of the group is the union of the boxes of its fragment children. A fragment
            // without a BoundingBox gets one from getBoundingBox, and the first fragment seeds all
            // four values.
            CDXObject frag = obj.firstChild();
            boolean firstcycle = true;
            while (frag != null) {
                if (frag.Type() == 32771) {
                    String bbox = (String) frag.getProperty("BoundingBox");
                    if (bbox == null) {
                        bbox = getBoundingBox(frag);
                    }
                    String[] arr = bbox.split(" ");
                    double x = Double.parseDouble(arr[0]);
                    double y = Double.parseDouble(arr[1]);
                    double xx = Double.parseDouble(arr[2]);
                    double yy = Double.parseDouble(arr[3]);
                    if (firstcycle || x < x0) {
                        x0 = x;
                    }
                    if (firstcycle || xx > x1) {
                        x1 = xx;
                    }
                    if (firstcycle || y < y0) {
                        y0 = y;
                    }
                    if (firstcycle || yy > y1) {
                        y1 = yy;
                    }
                    firstcycle = false;
                }
                frag = frag.Next();
            }
            String bbox2 = x0 + " " + y0 + " " + x1 + " " + y1;
            // The new group takes the next free number; with labels R1 and R3 known it becomes R4.
            max++;
            MolAtom r = new MolAtom(134);
            r.setRgroup(max);
            threeD = setAtomProperties(obj, r);
            mol.add(r);
            id.put(obj.ID(), r);
            // The group is added to altgr before its fragments are built, so isInRgroup puts them
            // into this new R-group and the next anonymous group picks a higher number.
            altgr.put(obj.ID(), "R" + max + " " + bbox2);
            CDXObject frag2 = obj.firstChild();
            while (frag2 != null) {
                if (frag2.Type() == 32771) {
                    processFragment(frag2, mol);
                }
                frag2 = frag2.Next();
            }
            cleanFrags = true;
        }
        if (threeD) {
            mol.setDim(3);
        } else if (mol.getDim() == 0) {
            mol.setDim(2);
        }
    }

    /**
     * Copies a node's position, hydrogens, isotope, charge, radical, stereo labels and query
     * properties onto an atom. It returns true only when the node has 3D xyz coordinates. Numbers
     * parsed without a guard throw NumberFormatException on non-numeric text.
     */
    private boolean setAtomProperties(CDXObject obj, MolAtom ma) throws MolFormatException {

        boolean threeD = false;

        //Coordinates.
        if (obj.hasProp("p")) {
            String coords = (String) obj.getProperty("p");
            String[] arr = coords.split(" ");
            // Only y is negated in 2D. When xyz is also present it overrides this position, and
            // its z is scaled without negation.
            ma.setXY(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])));
        }
        if (obj.hasProp("xyz")) {
            threeD = true;
            String coords = (String) obj.getProperty("xyz");
            String[] arr = coords.split(" ");
            ma.setXYZ(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])), addCoord(Double.parseDouble(arr[2])));
        }
        if (obj.hasProp("NumHydrogens")) {
            ma.setImplicitHcount(Integer.parseInt((String) obj.getProperty("NumHydrogens")));
        }
        if (obj.hasProp("Isotope")) {
            int massno = 0;
            String isot = (String) obj.getProperty("Isotope");
            try {
                massno = Integer.parseInt(isot);
            } catch (NumberFormatException nfe) {
            }
            if (massno != 0) {
                ma.setMassno(massno);
            }
        }
        if (obj.hasProp("Radical")) {
            int val = 0;
            String rad = (String) obj.getProperty("Radical");
            if (rad.equals("Singlet")) {
                val = 2;
            } else if (rad.equals("Doublet")) {
                val = 1;
            } else if (rad.equals("Triplet")) {
                val = 3;
            }
            // The radical is only set when the atom's charge is zero. Charge is applied later, so
            // this check sees the atom as it was before this node's Charge.
            if (ma.getCharge() == 0) {
                ma.setRadical(val);
            }
        }
        if (obj.hasProp("Charge")) {
            int charge = Integer.parseInt((String) obj.getProperty("Charge"));
            ma.setCharge(charge);
        }
        // S and R are matched without regard to case, but u must be lower case. The three values
        // 16, 8 and 24 all lie within mask 24.
        if (obj.hasProp("AS")) {
            String as = (String) obj.getProperty("AS");
            if (as.equalsIgnoreCase("S")) {
                ma.setFlags(16, 24);
            } else if (as.equalsIgnoreCase("R")) {
                ma.setFlags(8, 24);
            } else if (as.equals("u")) {
                ma.setFlags(24, 24);
            }
        }
        // Only the exact text "Retension" gives 2, and any value other than the two named ones
        // sets 0.
        if (obj.hasProp("RxnStereo")) {
            String rxnstereo = (String) obj.getProperty("RxnStereo");
            if (rxnstereo.equals("Inversion")) {
                ma.setReactionStereo(1);
            } else if (rxnstereo.equals("Retension")) {
                ma.setReactionStereo(2);
            } else {
                ma.setReactionStereo(0);
            }
        }
        if (obj.hasProp("EnhancedStereoType")) {
            String st = (String) obj.getProperty("EnhancedStereoType");
            if (st.equals("Absolute")) {
                ma.setStereoGroupType(1);
            } else if (st.equals("Or")) {
                ma.setStereoGroupType(2);
                // For Or and And groups, a missing or non-numeric group number becomes 1, because
                // Integer.parseInt also throws NumberFormatException on null. A negative number
                // throws MolFormatException.
                String groupnum = (String) obj.getProperty("EnhancedStereoGroupNum");
                try {
                    int num = Integer.parseInt(groupnum);
                    if (num >= 0) {
                        ma.setStereoGroupNumber(num);
                    } else {
                        throw new MolFormatException("negative number for stereo group");
                    }
                } catch (NumberFormatException nfe) {
                    ma.setStereoGroupNumber(1);
                }
            } else if (st.equals("And")) {
                ma.setStereoGroupType(3);
                String groupnum = (String) obj.getProperty("EnhancedStereoGroupNum");
                try {
                    int num = Integer.parseInt(groupnum);
                    if (num >= 0) {
                        ma.setStereoGroupNumber(num);
                    } else {
                        throw new MolFormatException("negative number for stereo group");
                    }
                } catch (NumberFormatException nfe) {
                    ma.setStereoGroupNumber(1);
                }
            } else if (st.equals("None")) {
                ma.setStereoGroupType(0);
            }
        }
        if (obj.hasProp("UnsaturatedBonds")) {
            String temp = (String) obj.getProperty("UnsaturatedBonds");
            if (temp.equals("MustBePresent")) {
                ma.setQProp("u", 1);
            }
        }

        // SubstituentsUpTo and SubstituentsExactly both write the "s" query property capped at 6,
        // so when both are present Exactly wins. FreeSites below can overwrite either.
        if (obj.hasProp("SubstituentsUpTo")) {
            try {
                int temp = Integer.parseInt((String) obj.getProperty("SubstituentsUpTo"));
                if (temp > 6) {
                    temp = 6;
                }
                ma.setQProp("s", temp);
            } catch (NumberFormatException nfe) {
            }
        }
        if (obj.hasProp("SubstituentsExactly")) {
            try {
                int temp = Integer.parseInt((String) obj.getProperty("SubstituentsExactly"));
                if (temp > 6) {
                    temp = 6;
                }
                ma.setQProp("s", temp);
            } catch (NumberFormatException nfe) {
            }
        }
        // FreeSites 0 writes -2. Otherwise the value is reduced by the number of bond-type
        // children of the node's parent and clamped to 0 to 6; for example, 4 free sites with 1
        // such bond give 3, and 2 with 5 bonds give 0.
        if (obj.hasProp("FreeSites")) {
            try {
                int free = Integer.parseInt((String) obj.getProperty("FreeSites"));
                if (free == 0) {
                    ma.setQProp("s", -2);

                } else {
                    CDXObject para = obj.Parent();
                    CDXObject child = para.firstChild();
                    int cnt = 0;
                    while (child != null) {
                        if (child.Type() == 32773) {
                            cnt++;
                        }
                        child = child.Next();
                    }
                    int cal = free - cnt;
                    if (cal > 6) {
                        cal = 6;
                    } else if (cal < 0) {
                        cal = 0;
                    }
                    ma.setQProp("s", cal);
                }
            } catch (NumberFormatException nfe) {
            }
        }
        // The named ring bond counts map to 0, 2, 3 and 4, AsDrawn maps to -2 and any other value
        // to -1.
        if (obj.hasProp("RingBondCount")) {
            String rings = (String) obj.getProperty("RingBondCount");
            int num = -1;
            if (rings.equals("NoRingBonds")) {
                num = 0;
            } else if (rings.equals("SimpleRing")) {
                num = 2;
            } else if (rings.equals("Fusion")) {
                num = 3;
            } else if (rings.equals("SpiroOrHigher")) {
                num = 4;
            } else if (rings.equals("AsDrawn")) {
                num = -2;
            }
            ma.setQProp("rb", num);
        }
        if (obj.hasProp("ImplicitHydrogens")) {
            String ih = (String) obj.getProperty("ImplicitHydrogens");
            if (ih.equalsIgnoreCase("Yes") || ih.equalsIgnoreCase("true")) {
                ma.setQProp("h", 0);
            }
        }
        // These query values are parsed without a guard, so non-numeric text ends the read with
        // NumberFormatException.
        if (obj.hasProp("CXN_Query_NumberOfHydrogens")) {
            ma.setQProp("H", Integer.parseInt((String) obj.getProperty("CXN_Query_NumberOfHydrogens")));
        }
        if (obj.hasProp("CXN_Query_Valence")) {
            ma.setValenceProp(Integer.parseInt((String) obj.getProperty("CXN_Query_Valence")));
        }
        if (obj.hasProp("CXN_Query_NumberOfConnections")) {
            ma.setQProp("X", Integer.parseInt((String) obj.getProperty("CXN_Query_NumberOfConnections")));
        }
        if (obj.hasProp("CXN_Query_NumberOfRings")) {
            ma.setQProp("R",Integer.parseInt((String) obj.getProperty("CXN_Query_NumberOfRings")));
        }
        if (obj.hasProp("CXN_Query_SmallestRingSize")) {
            ma.setQProp("r",Integer.parseInt((String) obj.getProperty("CXN_Query_SmallestRingSize")));
        }
        return threeD;

    }

    /**
     * Reads one page into the root of the RgMolecule, making an empty root when none exists. mol
     * must be an RgMolecule.
     */
    private void processPage(CDXObject obj, Molecule mol) throws MolFormatException {
        RgMolecule rg = (RgMolecule) mol;
        if (rg.getRoot() == null) {
            rg.setRoot(new Molecule());
        }

        Molecule root_mol = rg.getRoot();
        // This walk must finish before building starts: fragments are routed by the altgr boxes
        // and the reactant and product lists, and lines become reaction arrows by the step's arrow
        // IDs.
        CDXObject child = obj.firstChild();
        // process ALTGROUP and scheme objects first.
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    preprocessGroup(child, root_mol);
                    break;
                case 32771:
                    preprocessFragment(child, root_mol);
                    break;
                case 32778:
                    preprocessAltGroup(child, root_mol);
                    break;
                case 32775:
                    preprocessGraphic(child, root_mol);
                    break;
                case 32781:
                    processScheme(child, root_mol);
                    break;
                case 32782:
                    processStep(child, root_mol);
                    break;
                default:
            }
            child = child.Next();
        }
        // The root is read again because processStep may have replaced it with a new RxnMolecule.
        root_mol = rg.getRoot();

        // Second walk: builds the content. Bracketed groups are only queued here and become
        // Sgroups at the end of readMol.
        child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    processGroup(child, root_mol);
                    child = child.Next();
                    break;
                case 32771:
                    processFragment(child, root_mol);
                    child = child.Next();
                    break;
                case 32774:
                    processText(child, root_mol);
                    child = child.Next();
                    break;
                case 32778:
                    processAltGroup(child, root_mol);
                    child = child.Next();
                    break;
                case 32775:
                    processGraphic(child, root_mol);
                    child = child.Next();
                    break;
                case 32791:
                    processBracketedGroup(child, root_mol);
                    child = child.Next();
                    break;
                default:
                    child = child.Next();
            }
        }
    }

    /**
     * Queues a bracketed group and its nested bracketed groups for postprocessBracketedGroup.
     * Nested groups are queued before their parent, and groups without BracketedObjectIDs are not
     * queued.
     */
    private void processBracketedGroup(CDXObject obj, Molecule mol) throws MolFormatException {
        CDXObject child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32791:
                    processBracketedGroup(child, mol);
                    break;
                default:

            }
            child = child.Next();
        }
        String temp = (String) obj.getProperty("BracketedObjectIDs");
        if (temp != null) {
            String[] arr = temp.split(" ");
            // The number of bracketed IDs is the sort key. readMol converts smaller groups first,
            // so larger ones can adopt them as children.
            sgANum[sgNumber] = arr.length;
            bracketedGroup[sgNumber] = obj;
            sgNumber++;
        }
    }

    /**
     * Converts one queued bracketed group into an Sgroup of the molecule. It makes the Sgroup,
     * adopts earlier Sgroups that lie inside it, adds its atoms, sets repeating-unit or
     * multiple-group details, and attaches its brackets.
     */
    private void postprocessBracketedGroup(CDXObject obj, Molecule mol) {
        Sgroup sg = null;
        String temp = (String) obj.getProperty("BracketUsage");
        // A group without BracketUsage is Generic, and an unknown usage becomes a repeating unit
        // of type ST_ANY, the same as Anypolymer.
        if (temp == null) {
            temp = "Generic";
        }

        if (temp.equals("SRU")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_SRU);
        } else if (temp.equals("Monomer")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_MONOMER);
        } else if (temp.equals("Mer")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_MER);
        } else if (temp.equals("Copolymer")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_COPOLYMER);
        } else if (temp.equals("CopolymerAlternating")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_COPOLYMER);
            sg.setSubType(1);
        } else if (temp.equals("CopolymerRandom")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_COPOLYMER);
            sg.setSubType(2);
        } else if (temp.equals("CopolymerBlock")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_COPOLYMER);
            sg.setSubType(3);
        } else if (temp.equals("Crosslink")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_CROSSLINK);
        } else if (temp.equals("Graft")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_GRAFT);
        } else if (temp.equals("Modification")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_MODIFICATION);
        } else if (temp.equals("Component")) {
            sg = new Sgroup(mol, Sgroup.ST_COMPONENT);
        } else if (temp.equals("MixtureOrdered")) {
            sg = new Sgroup(mol, Sgroup.ST_FORMULATION);
        } else if (temp.equals("MixtureUnordered")) {
            sg = new Sgroup(mol, Sgroup.ST_MIXTURE);
        } else if (temp.equals("MultipleGroup")) {
            sg = new MultipleSgroup(mol, false);
        } else if (temp.equals("Generic")) {
            sg = new Sgroup(mol, Sgroup.ST_GENERIC);
        } else if (temp.equals("Anypolymer")) {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_ANY);
        } else {
            sg = new RepeatingUnitSgroup(mol, Sgroup.ST_ANY);
        }

        // Bracketed IDs that resolve to bonds or to nothing are skipped. Only atoms join the
        // selection.
        temp = (String) obj.getProperty("BracketedObjectIDs");
        String[] arr = temp.split(" ");
        SelectionMolecule selectionMol = new SelectionMolecule();
        Object ob = null;
        for (int i = 0; i < arr.length; i++) {
            ob = id.get(arr[i]);
            if (ob instanceof MolAtom) {
                selectionMol.add((MolAtom) ob);
            }
        }

        // Sgroups without a parent whose atoms, or whose super atom, lie inside this group become
        // its children. Because groups are handled smallest first, inner groups already exist at
        // this point.
        int sgcount = mol.getSgroupCount();
        for (int i = 0; i < sgcount; i++) {
            Sgroup sgroup = mol.getSgroup(i);
            if (sgroup != sg) {
                if (sgroup instanceof SuperatomSgroup && selectionMol.contains(((SuperatomSgroup) sgroup).getSuperAtom())) {
                    if (sgroup.getParentSgroup() == null) {
                        sg.addChildSgroup(sgroup);
                    }
                } else if (selectionMol.contains(sgroup.getSgroupGraph())) {
                    if (sgroup.getParentSgroup() == null) {
                        sg.addChildSgroup(sgroup);
                    }
                }
            }
        }

        // Adding the atoms comes after the adoption loop, so this group's own atoms do not count
        // when earlier groups are tested.
        for (int i = 0; i < arr.length; i++) {
            ob = id.get(arr[i]);
            if (ob instanceof MolAtom) {
                mol.setSgroupParent((MolAtom) ob, sg, true);
            }
        }

        if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            // The bond correspondence comes from the crossing-bond children of the first two
            // bracket attachments. The first attachment fills slots 0 and 2 and the second fills
            // slots 1 and 3.
            MolBond[] mb = new MolBond[4];
            int i = 0;
            CDXObject child = obj.firstChild();
            while (child != null) {
                if (child.Type() == 32792) {
                    CDXObject bond = child.firstChild();
                    int k = i;
                    while (bond != null) {
                        if (bond.Type() == 32793 && k < 4) {
                            mb[k] = (MolBond) id.get((String) bond.getProperty("BondID"));
                            k = k + 2;

                        }
                        bond = bond.Next();
                    }
                    i++;
                }
                child = child.Next();
            }
            // if all four bond correspondence exists, save it.
            boolean isComplete = true;
            for (int j = 0; j < mb.length; j++) {
                if (mb[j] == null) {
                    isComplete = false;
                    break;
                }
            }
            // The correspondence is only stored when all four slots resolved to bonds.
            if (isComplete) {
                rsg.setBondCorrespondence(mb);
            }

            temp = (String) obj.getProperty("PolymerFlipType");
            if (temp != null && temp.equalsIgnoreCase("Flip")) {
                rsg.setFlipped(true);
            }
            ((RepeatingUnitSgroup) sg).addStarAtoms();
            // SRULabel becomes the subscript, and ComponentOrder below can overwrite it.
            temp = (String) obj.getProperty("SRULabel");
            if (temp != null) {
                sg.setSubscript(temp);
            }
        } else if (sg instanceof MultipleSgroup) {
            for (int i = 0; i < arr.length; i++) {
                ob = id.get(arr[i]);
                if (ob instanceof MolAtom) {
                    ((MultipleSgroup) sg).setRepeatingUnitAtom((MolAtom) ob, true);
                }
            }
            // RepeatCount is truncated to an integer, so "2.7" gives a multiplier of 2, and 0
            // leaves the multiplier unset. It is parsed without a guard, so the group needs this
            // property.
            double multiplier = Double.parseDouble((String) obj.getProperty("RepeatCount"));
            if (multiplier != 0) {
                ((MultipleSgroup) sg).setMultiplier((int) multiplier);
            }
        }

        // For example, ComponentOrder "2" gives the subscript "c2".
        temp = (String) obj.getProperty("ComponentOrder");
        if (temp != null) {
            sg.setSubscript("c" + temp);
        }

        // EitherUnknown gives connectivity 0 and HeadToHead gives 1; any other value, or none,
        // gives 2.
        temp = (String) obj.getProperty("PolymerRepeatPattern");
        if (temp != null) {
            if (temp.equals("EitherUnknown")) {
                sg.setConnectivity(0);
            } else if (temp.equals("HeadToHead")) {
                sg.setConnectivity(1);
            } else {
                sg.setConnectivity(2);
            }
        } else {
            sg.setConnectivity(2);
        }

        // Bracket attachments are paired in order by their GraphicID, and each pair becomes one
        // bracket. A leftover odd attachment is ignored.
        String[] graTid = new String[2];
        int j = 0;
        CDXObject child = obj.firstChild();
        while (child != null) {
            if (child.Type() == 32792) {
                graTid[j] = (String) child.getProperty("GraphicID");
                j++;
                if (j == 2) {
                    j = 0;
                    addBracket(graTid, mol, sg);
                }
            }
            child = child.Next();
        }
    }

    /**
     * Records a reaction step: its reactant and product fragment IDs, atom map pairs and arrow
     * IDs. It also makes sure the RgMolecule parent has an RxnMolecule as its root. The fragments
     * and arrows are placed later in the second walk, when processFragment and processGraphic
     * check these lists.
     */
    private void processStep(CDXObject obj, Molecule mol) throws MolFormatException {
        if (reactionArrows == null) {
            reactionArrows = new Vector();
        }
        
        // Only a root that is not yet an RxnMolecule is replaced, so a second step keeps the
        // reaction built by the first.
        if (mol.getParent() instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol.getParent();
            if (!(rg.getRoot() instanceof RxnMolecule)) {
                rg.setRoot(new RxnMolecule());
            }
        }
        
        String temp = (String) obj.getProperty("ReactionStepReactants");
        if (temp != null) {
            // Only one step may carry reactants; a second throws before any of its data is stored.
            if (stepNum != 0) {
                throw new MolFormatException("Can't read multistep reaction.");
            }
            stepNum++;
            // The fragment IDs are parsed as integers, so every listed ID must be numeric.
            String[] arr = temp.trim().split(" ");
            int rlen = 0;
            if (reactants == null) {
                reactants = new int[arr.length];
                rlen = 0;
            } else {
                int[] oldreactants = reactants.clone();

                reactants = new int[oldreactants.length + arr.length];
                for (int i = 0; i < oldreactants.length; i++) {
                    reactants[i] = oldreactants[i];
                }

                rlen = oldreactants.length;
            }
            for (int i = rlen; i < arr.length; i++) {
                reactants[i] = Integer.parseInt(arr[i - rlen]);
            }
        }
        temp = (String) obj.getProperty("ReactionStepProducts");
        if (temp != null) {
            String[] arr = temp.trim().split(" ");
            int plen = 0;
            if (products == null) {
                products = new int[arr.length];
                plen = 0;
            } else {
                int[] oldproducts = products.clone();

                products = new int[oldproducts.length + arr.length];
                for (int i = 0; i < oldproducts.length; i++) {
                    products[i] = oldproducts[i];
                }

                plen = oldproducts.length;
            }
            for (int i = plen; i < arr.length; i++) {
                products[i] = Integer.parseInt(arr[i - plen]);
            }
        }
        // The map lists product and reactant atom IDs in pairs. For example, "10 3 11 4" gives
        // atomMapP [10, 11] and atomMapR [3, 4], so atoms 10 and 3 get map 1 and atoms 11 and 4
        // get map 2. A trailing unpaired ID is dropped by the integer division.
        temp = (String) obj.getProperty("ReactionStepAtomMap");
        if (temp != null) {
            String[] arr = temp.trim().split(" ");
            int mlen = 0;
            if (atomMapP == null) {
                atomMapP = new int[arr.length / 2];
                atomMapR = new int[arr.length / 2];
                mlen = 0;
            } else {
                int[] oldmapP = atomMapP.clone();
                int[] oldmapR = atomMapR.clone();
                atomMapP = new int[oldmapP.length + arr.length / 2];
                atomMapR = new int[oldmapP.length + arr.length / 2];
                for (int i = 0; i < oldmapP.length; i++) {
                    atomMapP[i] = oldmapP[i];
                    atomMapR[i] = oldmapR[i];
                }
                mlen = oldmapP.length;

            }

            for (int i = mlen; i < arr.length / 2; i++) {
                atomMapP[i] = Integer.parseInt(arr[2 * (i - mlen)]);
                atomMapR[i] = Integer.parseInt(arr[1 + 2 * (i - mlen)]);
            }

        }
        // Arrow IDs are appended, so every arrow named by any step is recognised in
        // processGraphic.
        temp = (String) obj.getProperty("ReactionStepArrows");
        if (temp != null) {
            String[] arr = temp.trim().split(" ");
            for (String arrow : arr) {
                reactionArrows.add(arrow);
            }
        }
    }
    /**
     * Passes each step directly under the scheme to processStep. Any other children of the scheme
     * are ignored.
     */
    private void processScheme(CDXObject obj, Molecule mol) throws MolFormatException {
        if (reactionArrows == null) {
            reactionArrows = new Vector();
        }
        
        CDXObject child = obj.firstChild();
        while (child != null) {
            if (child.Type() == 32782) {
                processStep(child, mol);
            }
            child = child.Next();
        }
    }

    /**
     * Builds one fragment's nodes, bonds and graphics, choosing where they go: a new R-group
     * member, a new reactant or product component, or the given molecule itself. A second pass
     * over the nodes then adds hydrogen wedges, link-node counts and R-group attachment points.
     */
    private void processFragment(CDXObject obj, Molecule mol) throws MolFormatException {
        // The computed box is stored on the object so that isInRgroup, which reads BoundingBox,
        // can always test this fragment.
        if (!obj.hasProp("BoundingBox")) {
            obj.setProperty("BoundingBox", getBoundingBox(obj));
        }
        Molecule fragMol = null;
        boolean addToRgroup = false;
        CDXObject child = null;
        int role = -1;
        int inRG = isInRgroup(obj);
        // R-group membership is tested first, so a fragment inside an R-group box is never treated
        // as a reactant or product.
        if (!this.altgr.isEmpty() && inRG >= 0) { //in rgroup
            fragMol = new Molecule();
            addToRgroup = true;
        } else if (reactants != null && products != null) { // reaction
            int one = Integer.parseInt(obj.ID());
            for (int i = 0; i < reactants.length; i++) {
                if (reactants[i] == one) {
                    role = 0;
                    fragMol = new Molecule();
                }
            }
            for (int i = 0; i < products.length; i++) {
                if (products[i] == one) {
                    role = 1;
                    fragMol = new Molecule();
                }
            }
        }

        // A fragment that is neither an R-group member nor a reaction component is built straight
        // into the caller's molecule.
        if (fragMol == null) { //ordinary fragment

            fragMol = mol;
        }
        child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32772:
                    processNode(child, fragMol);
                    child = child.Next();
                    break;
                case 32773:
                    processBond(child, fragMol);
                    child = child.Next();
                    break;
                case 32775:
                    processGraphic(child, fragMol);
                    child = child.Next();
                    break;
                default:
                    child = child.Next();
            }
        }
        // The R-group member is added under the number isInRgroup returned. The molecule's parent
        // must be an RgMolecule, otherwise MolFormatException is thrown.
        if (addToRgroup) {
            if (mol.getParent() instanceof RgMolecule) {
                ((RgMolecule) mol.getParent()).addRgroup(inRG, fragMol);
            } else {
                throw new MolFormatException("importig rgroup to a non RgMolecule");
            }
        }
        // Reactants are added with role 0 and products with role 1; a non-reaction molecule
        // throws.
        if (role != -1) {
            if (mol instanceof RxnMolecule) {
                ((RxnMolecule) mol).addComponent(fragMol, role);
            }else{
                throw new MolFormatException("reading reaction into non reaction molecule.");
            }
        }

        child = obj.firstChild(); // second pass: hydrogen wedges, link nodes and attachment points
        int attachCount = 0;
        while (child != null) {
            if (child.Type() == 32772) {
                Object atom = id.get(child.ID());
                if (atom instanceof MolAtom) {
                    MolAtom ma = (MolAtom) atom;
                    // HDash and HDot accept yes or true in any case. They add explicit hydrogens
                    // to the atom and set flag 32 or 16, both within mask 48, on the atom's first
                    // bond to a hydrogen.
                    if (child.hasProp("HDash") && (((String) child.getProperty("HDash")).toLowerCase().equals("yes") || ((String) child.getProperty("HDash")).toLowerCase().equals("true"))) {
                        fragMol.addExplicitHydrogens(0, new MolAtom[]{ma});
                        int max = ma.getBondCount();
                        for (int i = 0; i < max; i++) {
                            MolBond mb = ma.getBond(i);
                            if (mb.getOtherAtom(ma).getAtno() == 1) {
                                mb.setFlags(32, 48);
                                break;
                            }
                        }
                    }
                    if (child.hasProp("HDot") && (((String) child.getProperty("HDot")).toLowerCase().equals("yes") || ((String) child.getProperty("HDot")).toLowerCase().equals("true"))) {
                        fragMol.addExplicitHydrogens(0, new MolAtom[]{ma});
                        int max = ma.getBondCount();
                        for (int i = 0; i < max; i++) {
                            MolBond mb = ma.getBond(i);
                            if (mb.getOtherAtom(ma).getAtno() == 1) {
                                mb.setFlags(16, 48);
                                break;
                            }
                        }
                    }
                    // A link node with only one of the two counts keeps 1 for the other. A
                    // non-numeric count also stays at 1.
                    if(child.hasProp("LinkCountLow") || child.hasProp("LinkCountHigh")) {
                        int linkCountLow = 1;
                        int linkCountHigh = 1;
                        try {
                            linkCountLow = Integer.parseInt((String)child.getProperty("LinkCountLow"));
                        } catch(NumberFormatException e) {
                            
                        } catch(NullPointerException e) {
                            
                        }
                        try {
                            linkCountHigh = Integer.parseInt((String)child.getProperty("LinkCountHigh"));
                        } catch(NumberFormatException e) {
                            
                        } catch(NullPointerException e) {
                            
                        }
                        ma.setMinRepetitions(linkCountLow);
                        ma.setMaxRepetitions(linkCountHigh);
                        ma.setLinkNodeDefaultOuters();
                    }
                    // Only inside an R-group member do connection points become attachment points.
                    // The first becomes 1 and any later one 2, and attachCount never grows past 1.
                    if (addToRgroup && child.hasProp("NodeType") && ((String) child.getProperty("NodeType")).equals("ExternalConnectionPoint")) {
                        if (attachCount == 0) {
                            ma.setAttach(1);
                            attachCount++;
                        } else {
                            ma.setAttach(2);
                        }
                        ma.valenceCheck();
                    }

                }
            }
            child = child.Next();
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int wedge = mol.getAtom(i).getFlags() & 0x18;
            int chir = mol.getChirality(i) & 0x18;
        }
    }

    /**
     * Returns the R-group number of the first altgr box that fully holds the fragment's
     * BoundingBox. The label loses its first character and a non-numeric label gives 0; no
     * containing box gives -1. HashMap iteration order decides between boxes that overlap.
     */
    private int isInRgroup(CDXObject obj) {
        Iterator it = altgr.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String curr = (String) altgr.get(key);
            String[] arr = curr.split(" ");
            String rlabel = arr[0];
            double x0 = Double.parseDouble(arr[1]);
            // Both boxes have y negated, which flips the y comparisons below, so the test is plain
            // containment in raw coordinates. For example, a stored "R2 0 0 100 100" holds a
            // fragment box "10 20 50 60", which gives 2.
            double y0 = -Double.parseDouble(arr[2]);
            double x1 = Double.parseDouble(arr[3]);
            double y1 = -Double.parseDouble(arr[4]);
            String bbox = (String) obj.getProperty("BoundingBox");
            arr = bbox.split(" ");
            double xx0 = Double.parseDouble(arr[0]);
            double yy0 = -Double.parseDouble(arr[1]);
            double xx1 = Double.parseDouble(arr[2]);
            double yy1 = -Double.parseDouble(arr[3]);
            rlabel = rlabel.substring(1);
            if (x0 <= xx0 && y0 >= yy0 && y1 <= yy1 && x1 >= xx1) {
                try {
                    return Integer.parseInt(rlabel);
                } catch (NumberFormatException nfe) {
                    return 0;
                }
            }

        }
        return -1; // not inside any R-group
    }

    /**
     * Adds a text object as an auto-sized text box spanning its scaled bounding box. Each style
     * run becomes a "{...}" attribute prefix followed by that run's text. A text that is exactly
     * "+" is dropped.
     */
    private void processText(CDXObject obj, Molecule mol) {
        MDocument doc = mol.getDocument();
        if (doc == null) {
            doc = new MDocument(mol);
        }
        MTextBox tbox = new MTextBox();
        String bbox = (String) obj.getProperty("BoundingBox");
        String[] arr = bbox.split(" ");
        double x0 = addCoord(Double.parseDouble(arr[0]));
        double y0 = addCoord(-Double.parseDouble(arr[1]));
        double x1 = addCoord(Double.parseDouble(arr[2]));
        double y1 = addCoord(-Double.parseDouble(arr[3]));
        
        String text = (String) obj.getProperty("Text");
        // The plus check comes after the box coordinates are parsed, so even a dropped "+" needs a
        // BoundingBox.
        if (text.equals("+")) {
            return;
        }
        MPoint p0 = new MPoint(x0, y0);
        MPoint p1 = new MPoint(x1, y1);
        tbox.setAutoSize(true);
        tbox.setCorners(p0, p1);
        CDXObject runChild = obj.firstChild();

        StringBuffer text_runs = new StringBuffer();
        int last_charstart = 0;
        boolean bold = false;
        boolean italic = false;
        boolean sub = false;
        boolean sup = false;
        StringBuffer currentRun = null;
        // Only children of type 0x0102 count as runs. bold, italic, sub and sup carry over between
        // runs, so an attribute that stops, such as nobold or subL=0, is only written at the run
        // where the style changes.
        while (runChild != null) {
            if (runChild.Type() == 0x0102) { // run type
            try {
                currentRun = new StringBuffer("{");
                String faces = (String) runChild.getProperty("face");
                if (faces == null || faces.equals("")) {
                    faces = "0";
                }
                int face = Integer.parseInt(faces);

                // Entering subscript writes subL=-1, scale=0.7 and dy=-0.4, and leaving it writes
                // subL=0 and scale=1. Superscript below works the same way with subL=1 and dy=0.6.
                if ((face & 0x20) != 0) {//subscript
                if (!sub) {
                    currentRun.append("subL=-1,");
                    currentRun.append("scale=0.7,");
                    currentRun.append("dy=-0.4,");
                    sub = true;
                }
                } else if (sub) {
                    currentRun.append("subL=0,");
                    currentRun.append("scale=1,");
                    sub = false;
                }
                if ((face & 0x40) != 0) {//superscript
                if (!sup) {
                    currentRun.append("subL=1,");
                    currentRun.append("scale=0.7,");
                    currentRun.append("dy=0.6,");
                    sup = true;
                }
                } else if (sup) {
                    currentRun.append("subL=0,");
                    currentRun.append("scale=1,");
                    sup = false;
                }

                if ((face & 1) != 0) {//bold
                currentRun.append("bold,");
                bold = true;
                } else if (bold) {
                    currentRun.append("nobold,");
                    bold = false;
                }

                if ((face & 2) != 0) { //italic
                currentRun.append("italic,");
                italic = true;
                } else if (italic) {
                    currentRun.append("noitalic,");
                    italic = false;
                }
                // A run whose font ID is not in the font table falls back to SansSerif.
                String fontid = (String) runChild.getProperty("font");
                CDXObject font = (CDXObject) fonts.get(fontid);
                String font_name = "SansSerif"; // default font
                if (font != null) {
                    font_name = (String) font.getProperty("name");
                }
                currentRun.append("font=" + font_name + ",");
                double font_size = Double.parseDouble((String) runChild.getProperty("size"));
                // font sizes read from CDX are divided by 20
                if (fromCDX) {
                    font_size /= 20;
                }
                currentRun.append("size=" + font_size + ",");
                String font_color = (String) runChild.getProperty("color");
                if (font_color == null || font_color.equals("")) {
                    font_color = "0";
                }
                int colidx = Integer.parseInt(font_color);
                // getRGB includes the alpha byte, so an opaque black gives "ff000000", and
                // dropping the first two characters leaves "000000".
                String coltext = Integer.toHexString(color[colidx].getRGB());
                currentRun.append("fg=#" + coltext.substring(2, coltext.length()) + "}");
                
                String r_text = null;
                // CDX runs slice the shared text from their own start to the next run's charstart,
                // and the last run takes the rest. For example, "CH3" with runs starting at 0 and
                // 2 gives "CH" and "3".
                if(fromCDX) {
                    String nextCharstart = null;
                    if(runChild.Next() != null) {
                        nextCharstart = (String)(runChild.Next().getProperty("charstart"));
                    } else {
                        nextCharstart = Integer.toString(text.length());
                    }
                    int charstart = Integer.parseInt(nextCharstart);
                    r_text = text.substring(last_charstart,charstart);
                    last_charstart = charstart;
                } else {
                    // In other input each run carries its own Text.
                    r_text = (String) runChild.getProperty("Text");
                }
                text_runs.append(currentRun.toString() + r_text);

            } catch (NumberFormatException nfe) {
                // A run with a non-numeric face, size, colour or charstart is left out of the
                // result, and the runs after it are still read.
                nfe.printStackTrace();
            }
            }
            runChild = runChild.Next();
        }

        // extract paragraph info from properties.
        String just = (String) obj.getProperty("Justification");
        // The Justification value is passed unchanged as the halign attribute.
        if (just != null) {
            tbox.setAttribute("halign", just);
        }

        tbox.setAttribute("text", text_runs.toString());
        doc.addObject(tbox);
    }

    /**
     * Prints the object and then all its descendants, depth first, to standard error.
     */
    private void printToErr(CDXObject obj) {
        System.err.println(obj.toString());
        CDXObject temp = obj.firstChild();
        while (temp != null) {
            printToErr(temp);
            temp = temp.Next();
        }
    }

    /**
     * Reads the CDX object tree into the given molecule.
     */
    public boolean readMol(CDXObject obj, Molecule mol) throws MolFormatException {
        // A null tree returns false and leaves the molecule untouched. A plain Molecule is wrapped
        // as the root of a new RgMolecule so pages can add R-groups and reactions around it.
        if (obj == null) {
            return false;
        }
        RgMolecule rg = null;
        Molecule mi = null;

        if (mol instanceof RgMolecule) {
            rg = (RgMolecule) mol;
        } else {
            rg = new RgMolecule();
            rg.setRoot(mol);
        }
        mi = mol;
        if (mi.getDocument() == null) {
            MDocument md = new MDocument(mi);
        }

        // FromCDX must be read before the tables, because it decides where the font table and
        // colour table come from.
        if (obj.hasProp("FromCDX")) {
            fromCDX = true;
        }

        // This default bond length is used when the document has no BondLength property. A
        // BondLength of 30 gives a factor of about 0.0513.
        double bond_length = 1.96608E06;
        if (obj.hasProp("BondLength")) {
            bond_length = Double.parseDouble((String) obj.Prop("BondLength"));
        }
        //Marvin's avg.bond length is 1.54
        cdxUnitsToMarvin = 1.54d / bond_length;

        String title = (String) obj.getProperty("Name");
        if (title != null) {
            mi.setName(title);
        }
        String cmt = (String) obj.getProperty("Comment");
        if (cmt != null) {
            mi.setComment(cmt);
        }
        String lwidth = (String) obj.getProperty("LineWidth");
        if (lwidth != null) {
            this.lineWidth = Double.parseDouble(lwidth);
        }
        CDXObject colortable = null;
        CDXObject fonttab = null;
        // CDX input keeps the font table in a property. Other input has it as a child of type 256,
        // and no table means every run falls back to SansSerif.
        if (fromCDX) {
            fonttab = (CDXObject) obj.getProperty("fonttable");
        } else {
            fonttab = obj.firstChild();
            while (fonttab != null && fonttab.Type() != 256) {
                fonttab = fonttab.Next();
            }
        }
        if (fonttab != null) {
            CDXObject fo = fonttab.firstChild();
            while (fo != null) {
                fonts.put(fo.ID(), fo);
                fo = fo.Next();
            }
        }
        if (fromCDX) {
            color = (Color[]) obj.getProperty("colors");
        } else {
            colortable = obj.firstChild();
            while (colortable != null && colortable.Type() != 768) {
                colortable = colortable.Next();
            }
            // Outside CDX input a child of type 768 is required as the colour table. The array is
            // sized from all of its children, but only children of type 769 fill slots, from index
            // 2 up.
            CDXObject col_temp = colortable.firstChild();
            int length = 0;
            while (col_temp != null) {
                length++;
                col_temp = col_temp.Next();
            }
            col_temp = colortable.firstChild();
            // Index 0 is black and index 1 is white. Table entries start at 2.
            color = new Color[length + 2];
            color[0] = Color.black;
            color[1] = Color.white;
            int running = 2;
            while (col_temp != null) {
                if (col_temp.Type() == 769) {
                    color[running] = new Color(Float.parseFloat((String) col_temp.getProperty("r")), Float.parseFloat((String) col_temp.getProperty("g")), Float.parseFloat((String) col_temp.getProperty("b")));
                    running++;
                }
                col_temp = col_temp.Next();
            }
        }
        // Only page children are read, each into the RgMolecule wrapper.
        CDXObject temp = obj.firstChild();
        while (temp != null) {
            switch (temp.Type()) {
                case 32769:
                    processPage(temp, rg);
                    temp = temp.Next();
                    break;
                default:
                    temp = temp.Next();
            }
        }

        // Runs after all pages, so every mapped ID already names an atom in the id map; map
        // numbers start at 1.
        if (atomMapP != null) {
            for (int i = 0; i < atomMapP.length; i++) {
                MolAtom pAtom = (MolAtom) id.get(Integer.toString(atomMapP[i]));
                MolAtom rAtom = (MolAtom) id.get(Integer.toString(atomMapR[i]));
                pAtom.setAtomMap(i + 1);
                rAtom.setAtomMap(i + 1);
            }
        }

        // Sorts the queued bracketed groups by their ID count, smallest first, so each group is
        // built after the groups it may contain. For example, counts 5, 2 and 3 are converted in
        // the order 2, 3, 5.
        boolean groupchanged = true;
        // bubble sort bracketed groups by atom count, smallest first
        while (groupchanged) {
            groupchanged = false;
            for (int i = 1; i < sgNumber; i++) {
                if (sgANum[i - 1] > sgANum[i]) {
                    int a = sgANum[i];
                    sgANum[i] = sgANum[i - 1];
                    sgANum[i - 1] = a;
                    CDXObject obj1 = bracketedGroup[i];
                    bracketedGroup[i] = bracketedGroup[i - 1];
                    bracketedGroup[i - 1] = obj1;
                    groupchanged = true;
                }
            }
        }
        for (int i = 0; i < sgNumber; i++) {
            postprocessBracketedGroup(bracketedGroup[i], mi);
        }
        // Only set when an anonymous alternative group was built.
        if (cleanFrags) {
            CleanUtil.arrangeComponents(mi);
        }
        // Returns true when the document ended up with content.
        return !(mi.getDocument().isEmpty());
    }

    /**
     * Second-walk handler for an alternative group: it builds nested groups and fragments, which
     * isInRgroup routes into the R-group whose box holds them.
     */
    private void processAltGroup(CDXObject obj, Molecule mol) throws MolFormatException {
        CDXObject child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    processGroup(child, mol);
                    break;
                case 32771:
                    processFragment(child, mol);
                    break;
                default:
            }
            child = child.Next();
        }
    }

    /**
     * Second-walk handler for a group: it recurses into nested groups and builds fragments, texts
     * and graphics into the same molecule.
     */
    private void processGroup(CDXObject obj, Molecule mol) throws MolFormatException {

        CDXObject child = obj.firstChild();
        while (child != null) {
            switch (child.Type()) {
                case 32770:
                    processGroup(child, mol);
                    child = child.Next();
                    break;
                case 32771:
                    processFragment(child, mol);
                    child = child.Next();
                    break;
                case 32774:
                    processText(child, mol);
                    child = child.Next();
                    break;
                case 32775:
                    processGraphic(child, mol);
                    child = child.Next();
                    break;
                default:
                    child = child.Next();
                    break;
            }
        }
    }
    /** Returns an <code>RgMolecule</code> instance.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /** Reads the given CDX object tree into the <code>MDocument</code> (a new one if it is null).
     */
    public MDocument readDocument(CDXObject obj, MDocument doc) throws MolFormatException {
        // Always reads into a new RgMolecule. A given document gets it as its main molecule, and
        // the document returned is the molecule's own.
        Molecule mol = createMol();
        if (doc == null) {
            doc = new MDocument(mol);
        } else {
            doc.setMainMoleculeGraph(mol);
        }
        readMol(obj, mol);
        return mol.getDocument();
    }

    /**
     * Makes one bracket from the two line graphics a bracketed group names, and adds it to the
     * Sgroup. Only the first line's BracketType is read: Curly gives type 2, Round gives 0 and any
     * other value gives 1.
     */
    private void addBracket(String[] graTid, Molecule mol, Sgroup sg) {
        CDXObject line1 = (CDXObject) graphics.get(graTid[0]);
        CDXObject line2 = (CDXObject) graphics.get(graTid[1]);
        MPoint[] points = getBracketPoints(line1, line2);
        MBracket bracket = new MBracket();
        bracket.setPoints(points);
        // The first line must carry a BracketType property.
        String bt = (String) line1.getProperty("BracketType");
        if (bt.indexOf("Curly") > -1) {
            bracket.setType(2);
        } else if (bt.indexOf("Round") > -1) {
            bracket.setType(0);
        } else {
            bracket.setType(1);
        }
        sg.addBracket(bracket);
    }

    /**
     * Combines the scaled bounding boxes of two bracket lines into four points. The sequence is
     * always the left bracket's second corner, the right bracket's first corner, the right
     * bracket's second corner and the left bracket's first corner, whichever order the lines
     * arrive in.
     */
    private MPoint[] getBracketPoints(CDXObject obj1, CDXObject obj2) {
        MPoint[] points = null;

        String bb1 = (String) obj1.getProperty("BoundingBox");
        String bb2 = (String) obj2.getProperty("BoundingBox");

        String[] arr = bb1.split(" ");
        MPoint p0 = new MPoint(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])), 0d);
        MPoint p1 = new MPoint(addCoord(Double.parseDouble(arr[2])), addCoord(-Double.parseDouble(arr[3])), 0d);

        arr = bb2.split(" ");
        MPoint p10 = new MPoint(addCoord(Double.parseDouble(arr[0])), addCoord(-Double.parseDouble(arr[1])), 0d);
        MPoint p11 = new MPoint(addCoord(Double.parseDouble(arr[2])), addCoord(-Double.parseDouble(arr[3])), 0d);


        // The left bracket is the one whose first corner has the smaller x.
        if (p0.getLocation().x < p10.getLocation().x) {
            points = new MPoint[]{p1, p10, p11, p0};
        } else {
            points = new MPoint[]{p11, p0, p1, p10};
        }

        return points;
    }

    /**
     * True only when every point lies inside some ring, with each point allowed to use a different
     * ring. An empty array gives true.
     */
    private boolean isInARing(MPoint[] points, Molecule molecule) {
        for (int i = 0; i < points.length; i++) {
            if (!isInARing(points[i], molecule)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tests the point against each smallest-set ring as a sphere around the ring's centroid, using
     * calcRadius as the radius.
     */
    private boolean isInARing(MPoint point, Molecule molecule) {
        int[][] rings = molecule.getSSSR();

        for (int i = 0; i < rings.length; i++) {
            DPoint3 center = calcCenter(rings[i], molecule);
            double radius = calcRadius(rings[i], molecule, center);
            for (int j = 0; j < rings[i].length; j++) {
                double d = Math.sqrt(Math.pow(point.getLocation().x - center.x, 2) + Math.pow(point.getLocation().y - center.y, 2) + Math.pow(point.getLocation().z - center.z, 2));
                // A tolerance of 1e-07 lets a point exactly on the radius count as inside.
                if (d <= radius + 1e-07) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Centroid of the ring's atoms: the plain average of their x, y and z.
     */
    private DPoint3 calcCenter(int[] ring, Molecule mol) {
        double dx = 0d;
        double dy = 0d;
        double dz = 0d;
        for (int i = 0; i < ring.length; i++) {
            MolAtom ma = mol.getAtom(ring[i]);
            dx += ma.getX();
            dy += ma.getY();
            dz += ma.getZ();
        }
        dx = dx / (double) ring.length;
        dy = dy / (double) ring.length;
        dz = dz / (double) ring.length;
        return new DPoint3(dx, dy, dz);
    }

    /**
     * Takes the largest distance from the centre along each axis separately, then multiplies the
     * length of that vector by the square root of 2. For example, a square ring with atoms at
     * (±1,±1,0) gives a vector (1,1,0), length √2, and a radius of 2.
     */
    private double calcRadius(int[] ring, Molecule mol, DPoint3 center) {
        double x = 0d;
        double y = 0d;
        double z = 0d;

        for (int i = 0; i < ring.length; i++) {
            MolAtom ma = mol.getAtom(ring[i]);
            x = Math.max(x, Math.abs(ma.getX() - center.x));
            y = Math.max(y, Math.abs(ma.getY() - center.y));
            z = Math.max(z, Math.abs(ma.getZ() - center.z));

        }

        return Math.sqrt(2) * Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
    }
}
