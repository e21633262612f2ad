/*
 * Turns a tree of CDXObject nodes into Marvin structures. readMol builds the colour and font
 * tables and then hands each page to processPage. processPage walks the page's children twice: the
 * first pass registers reaction steps, alternative-group boxes and graphics, and the second builds
 * atoms, bonds, text boxes and drawn objects. Nodes, bonds and superatoms are recorded in
 * objectsById under their CDX IDs so that later bonds, attachment lists, atom maps and bracket
 * lists can resolve them. Bracketed groups are only collected while pages are read; they become
 * Sgroups at the end, smallest first, after atom maps are applied. Coordinates are scaled by
 * cdxUnitsToMarvin and have y negated as they are read.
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
import java.util.Set;
import java.util.Vector;

/**
 * A cdx molecule document reader.
 */
public class CDXObjectReader implements CDXConstants {

	//key: id, value: label followed by the bounding box
	private HashMap alternativeGroups = new HashMap();

	/**
	 * Fragment IDs parsed from ReactionStepReactants. processFragment turns a fragment whose ID
	 * appears here into a reactant component, but only when products is also non-null.
	 */
	private int[] reactants = null;
	/**
	 * Fragment IDs from ReactionStepProducts. A fragment listed in both arrays ends up as a
	 * product, because processFragment checks this array second.
	 */
	private int[] products = null;
	/**
	 * Parallel to atomMapProduct: index i holds the two CDX node IDs to which readMol gives atom
	 * map number i+1.
	 */
	private int[] atomMapReactant = null;
	private int[] atomMapProduct = null;
	/**
	 * Counts the steps that carried reactants. A second such step makes processStep throw, so only
	 * a single-step reaction is read.
	 */
	private int stepNum = 0;

	/**
	 * Number of entries used in sgroupAtomCounts and bracketedGroups. Both arrays hold 100 slots,
	 * so recording a 101st group throws ArrayIndexOutOfBoundsException.
	 */
	private int sgNumber = 0;
	/**
	 * For each recorded bracketed group, the count of IDs in its BracketedObjectIDs. readMol sorts
	 * this array and bracketedGroups together by this count.
	 */
	private int[] sgroupAtomCounts = new int[100];
	private CDXObject[] bracketedGroups = new CDXObject[100];

	/**
	 * Maps CDX ID strings to what was built for them: a MolAtom for a node, a MolBond for a bond,
	 * the superatom for a fragment node, the central atom for a multi-attachment node, and the
	 * neighbour atom for an external connection point.
	 */
	private HashMap objectsById = new HashMap();
	
	/**
	 * Factor from CDX length units to Marvin units, set in readMol as 1.54 divided by the document
	 * bond length, so a bond of exactly BondLength becomes 1.54 long.
	 */
	private double cdxUnitsToMarvin;
	/**
	 * Document LineWidth in raw CDX units. processGraphic scales it to size arrow heads, and it
	 * stays 0 when the document gives none.
	 */
	private double lineWidth = 0.0;
	/**
	 * Set when an anonymous alternative group is read; readMol then calls
	 * CleanUtil.arrangeComponents on the result.
	 */
	private boolean cleanFrags = false;
	/**
	 * Colour table indexed by the colour numbers found in CDX properties. When it is built from
	 * child objects, slots 0 and 1 are fixed and the table entries start at 2.
	 */
	private Color[] color = null;
	/**
	 * Font objects by ID, filled in readMol and looked up by processText from each style run's
	 * font property.
	 */
	private HashMap fonts = new HashMap();
	/**
	 * Graphic objects by ID, filled during preprocessing so that addBracket can find bracket
	 * graphics by GraphicID even though the bracketed group is built much later.
	 */
	private HashMap graphics = new HashMap();
	/**
	 * IDs from ReactionStepArrows. processGraphic makes a line with one of these IDs the reaction
	 * arrow instead of a drawn line. The vector is created lazily by processStep or processScheme.
	 */
	Vector<String> reactionArrows;
	
	/**
	 * Set when the root object has a FromCDX property. It changes where fonts and colours come
	 * from and how processText reads font sizes and run text.
	 */
	private boolean fromCDX = false;
	
	//preprocess symbols, hold rgroups
	private void preprocessGroup(CDXObject cdxObj, Molecule mol) throws MolFormatException {
	    // First pass over a group. Nested groups are walked recursively, steps fill the reaction
	    // arrays, graphics are cached and alternative groups are registered, so the second pass in
	    // processPage finds all of these ready. Other child types are left to processGroup.
	    for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
	    	switch (obj.Type()) {
	    	case 32770: 
	    		preprocessGroup(obj,mol);
	    		break;
	    	case 32782:
	    		processStep(obj,mol);
	    		break;
	    	case 32775:
	    		preprocessGraphic(obj,mol);
	    		break;
	    	case 32778:
	    		preprocessAltGroup(obj,mol);
	    		break;
	    	}	    	
	    }
	}

	/**
	 * Caches a graphic by ID for later lookup by addBracket; the molecule argument is not used.
	 */
	private void preprocessGraphic(CDXObject gobj,	Molecule	mol) {
		CDXObject grapichType = gobj;		
		graphics.put(grapichType.ID(),grapichType);
	}
	
	/**
	 * Registers an alternative group in alternativeGroups as the label of its first text child
	 * followed by the raw BoundingBox, for example "R1 10 20 110 120". isInRgroup and the
	 * anonymous-group numbering later split this on spaces. Only nested groups are preprocessed
	 * here; the fragments inside are built in the second pass by processAltGroup.
	 */
	private void preprocessAltGroup(CDXObject cdxObj, Molecule mol) throws MolFormatException {
		cdxObj.getID();
		String bb = (String) cdxObj.getProperty("BoundingBox");
		CDXObject text;
		for (text = cdxObj.firstChild(); text != null; text = text.Next()) {
			if (text.Type() == 32774) {
				break;
			}
		}
		String label = (String) text.getProperty("Text");
		alternativeGroups.put(cdxObj.ID(), label+" "+bb);
		
		for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
	    	switch (obj.Type()) {
	    	case 32770: 
	    		preprocessGroup(obj,mol);
		    	break;
	    	}	    	
	    }
	}

	/**
	 * First pass over a fragment: finds the groups, nested fragments and graphics inside it, so
	 * that their steps and graphics are registered before any node is built.
	 */
	private void preprocessFragment(CDXObject cdxObj, Molecule molecule) throws MolFormatException {
		for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
	    	switch (obj.Type()) {
	    	case 32770: 
	    		preprocessGroup(obj, molecule);
	    		break;
	    	case 32771:
	    		preprocessFragment(obj, molecule);
	    		break;
	    	case 32775:
	    		preprocessGraphic(obj,molecule);
	    		break;
	    	}	    	
	    }
	}

	/**
	 * Scales a raw CDX length to Marvin units. Callers negate y values before passing them in,
	 * which flips the y axis.
	 */
	private double addCoord(double pos) {
        return pos * cdxUnitsToMarvin;
    }
    
	/**
	 * Builds a MolBond from a bond object whose B and E properties are node IDs already registered
	 * in objectsById. processFragment handles children in order, so a bond must come after both of
	 * its end nodes among its siblings; otherwise the lookup returns null and this method throws.
	 */
	private void processBond(CDXObject cdxObj, Molecule mol) throws MolFormatException {
    	Object begObj = objectsById.get(cdxObj.getProperty("B"));
        Object endObj = objectsById.get(cdxObj.getProperty("E"));

        if (begObj == null)
        	throw new MolFormatException("nullpointer at end of bond id: " + cdxObj.getID());
        if (endObj == null)
        	throw new MolFormatException("nullpointer at end of bond id: " + cdxObj.getID());
        	
        
        // Both ends resolve to the same object when one end is an external connection point
        // aliased to the other end's atom, so such a bond is dropped rather than made into a loop.
        if (begObj == endObj) {
        	return;
        }
        MolAtom beginAtom = null;
        MolAtom endAtom = null;
        // An end that resolves to something other than a MolAtom is passed to the MolBond
        // constructor as null.
        if (begObj instanceof MolAtom)
        	beginAtom = (MolAtom) begObj;
        if (endObj instanceof MolAtom)
        	endAtom = (MolAtom) endObj;
        MolBond bond = new MolBond(beginAtom, endAtom);
        if (cdxObj.hasProp("Order")) {
            String order = (String) cdxObj.getProperty("Order");
            try {
                int orderint = 0;
                double orderdouble;
                // A single number such as "2" is used directly. Several space-separated numbers
                // are summed and multiplied by 10, so "1 2" gives 30 and "1 1.5" gives 25.
                String[] topology = order.split(" ");
                if (topology.length == 1) {
                    orderdouble = Double.parseDouble(order);
                } else {
                    double sum = 0.0;
                    for (int i = 0; i < topology.length; ++i) {
                        sum += Double.parseDouble(topology[i]);
                    }
                    orderdouble = sum * 10;
                }
                // A fractional value is multiplied by 10 once more: "1.5" is not whole, so
                // orderint becomes 15. A value that is still fractional after that is truncated;
                // for example, "0.25" gives 2.
                orderint = (int) orderdouble;
                if (orderint != orderdouble) {
                    orderint = (int) (orderdouble * 10);
                }
                // Whole orders 1 to 3 map straight to the bond type, and 15, 25, 30 and 35 are the
                // encoded fractional and multi-value forms. Anything else, such as "4" or "1 2 3"
                // (60), gives type 0.
                switch (orderint) {
                case 1:
                case 2:
                case 3:
                    bond.setType(orderint);
                    break;
                case 15:
                	bond.setType(4);
                	// A bond with code 15 whose Display2 is Dash, while Display is absent or not
                	// Dash, gets type 5 instead of 4.
                	if (cdxObj.hasProp("Display2") && cdxObj.getProperty("Display2").equals("Dash")) {
                		String display = (String) cdxObj.getProperty("Display");
                		if (display == null || !display.equals("Dash"))
                			bond.setType(5);
                	}
                	break;
                case 25:
                	bond.setType(6);
                	break;
                case 30:
                	bond.setType(5);
                	break;
                case 35:
                	bond.setType(7);
                	break;
                default:
                	bond.setType(0);
                	break;
                }
            } catch (NumberFormatException e) {
            	// Handles orders that are words rather than numbers: each of the four listed names
            	// gives type 9, and any other word gives 0.
            	if (order.equals("dative")) {
            		bond.setType(9);
            	} else if (order.equals("ionic")) {
            		bond.setType(9);
            	} else if (order.equals("hydrogen")) {
            		bond.setType(9);
            	} else if (order.equals("threecentre")) {
            		bond.setType(9);
            	} else 
            		bond.setType(0);
            }
        } else {
        	// A bond without an Order property gets type 1.
        	bond.setType(1);
        }
        // Display styles are read only for bonds whose type ended up as 1 or 2, so a style on a
        // type 4 bond is ignored.
        if (bond.getType() == 1 && cdxObj.hasProp("Display")) {
        	String display = (String) cdxObj.getProperty("Display");
        	// The Hollow test is a substring match checked first, so "HollowWedgeEnd" takes this
        	// branch and is not swapped.
        	if (display.equals("WedgeBegin") || display.indexOf("Hollow") > -1) {
        		bond.setFlags(16, 48);
			} else if (display.equals("WedgeEnd")) {
        		bond.setFlags(16, 48);
        		// The End variants reuse the flag of the matching Begin variant and then swap the
        		// bond's ends, so one flag value serves both directions.
        		bond.swap();
        	} else if (display.equals("Bold")) {
        		bond.setFlags(1073741824, 1073741824);
        	} else if (display.equals("WedgedHashBegin")) {
        		bond.setFlags(32, 48);
        	} else if (display.equals("WedgedHashEnd")) {
        		bond.setFlags(32, 48);
        		bond.swap();
        	} else if (display.equals("Hash") || display.equals("Dash")) {
        		bond.setFlags(32, 48);
        	} else if (display.indexOf("Wavy") > -1) {
        		bond.setFlags(48, 48);
        	} else if (display.equals("Dot")) {
        		// A Dot display overrides the order read above and sets type 0.
        		bond.setType(0);
        	}
        } else if (bond.getType() == 2 && cdxObj.hasProp("Display")) {
        	String display = (String) cdxObj.getProperty("Display");
        	// On a type 2 bond only an exact Wavy display is read; other double-bond displays set
        	// nothing.
        	if (display.equals("Wavy"))
        		bond.setFlags(192, 448);
        }
           
    	// Topology writes into the 3072 mask: Chain and Ring set different bits, and RingOrChain
    	// leaves the bits unchanged. The comparison ignores case.
    	if (cdxObj.hasProp("Topology")) {
            String topology = (String) cdxObj.getProperty("Topology");
            if (topology.equalsIgnoreCase("Chain")) {
                bond.setFlags(2048, 3072);
            } else if (topology.equalsIgnoreCase("Ring")) {
                bond.setFlags(1024, 3072);
            } else if (topology.equalsIgnoreCase("RingOrChain")) {
            }
        }
    	// RxnParticipation values set 1 to 7 times 4096 in the 61440 mask, in the order the
    	// branches are listed. An unknown value leaves the flags unchanged.
    	if (cdxObj.hasProp("RxnParticipation")) {
            String rxnTransp = (String) cdxObj.getProperty("RxnParticipation");
            if (rxnTransp.equals("ReactionCenter")) {
                bond.setFlags(4096, 61440);
            } else if (rxnTransp.equals("MakeOrBreak")) {
                bond.setFlags(8192, 61440);
            } else if (rxnTransp.equals("ChangeType")) {
                bond.setFlags(12288, 61440);
            } else if (rxnTransp.equals("MakeAndChange")) {
                bond.setFlags(16384, 61440);
            } else if (rxnTransp.equals("NotReactionCenter")) {
                bond.setFlags(20480, 61440);
            } else if (rxnTransp.equals("NoChange")) {
                bond.setFlags(24576, 61440);
            } else if (rxnTransp.equals("Unmapped")) {
                bond.setFlags(28672, 61440);
            }
        }
        // The BS values Z and E set different flags; N and any other value set nothing.
        if (cdxObj.hasProp("BS")) {
        	String beginStereo = (String) cdxObj.getProperty("BS");
        	if (beginStereo.equals("Z")) {
        		bond.setFlags(128, 512);
        	} else if (beginStereo.equals("E")) {
        		bond.setFlags(64, 512);
        	} else if (beginStereo.equals("N")) {
        	}
        }
        // The bond is registered under its ID so that the bond-correspondence lookups in
        // postprocessBracketedGroup can find it.
        objectsById.put(cdxObj.ID(), bond);
        mol.add(bond);
    }
    
	/**
	 * Converts one graphic object, chosen by its GraphicType, into a document object or a molecule
	 * property. Objects go into the document of the reaction root when mol is an RgMolecule or
	 * RxnMolecule, and otherwise into mol's own document, which is created if none exists.
	 */
	private void processGraphic(CDXObject cdxObj, Molecule mol) {
        int backColor = 0;
        RxnMolecule rxn = null;
        String color = null;        
        MDocument mdoc = null;
		
        if (mol instanceof RgMolecule) {
            rxn = (RxnMolecule) (((RgMolecule) mol).getRoot());
            mdoc = rxn.getDocument();
        }else if (mol instanceof RxnMolecule) {
        	rxn = (RxnMolecule) mol;
        	mdoc = rxn.getDocument();
        } else {
            mdoc = mol.getDocument();
        }
        if (mdoc == null) {
            mdoc = new MDocument(mol);
        }

        String gType = (String) cdxObj.getProperty("GraphicType");
        if (gType == null)
            gType = "Undefined";
        // For a Line, the bounding box holds the two end points rather than a box. Both the
        // polyline and the reaction arrow run from the second point to the first.
        if (gType.equals("Line")) {
            String[] data = ((String) cdxObj.getProperty("BoundingBox")).split(" ");
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(data[0])), addCoord(-Double.parseDouble(data[1])));
            MPoint p2 = new MPoint(addCoord(Double.parseDouble(data[2])), addCoord(-Double.parseDouble(data[3])));
         MPolyline line = new MPolyline(p2, p1);
            MRArrow mArrow = new MRArrow(p2,p1);
            
            String type = (String) cdxObj.getProperty("ArrowType");
            // Lines with no head are added by the arrow check below, unless their id is a
            // reaction arrow.
            if (type == null || (type != null && type.equals("NoHead"))) {
            } else
            	if (type.equals("FullHead") || type.equals("HalfHead") || type.equals("Hollow")) {
            		// FullHead, HalfHead and Hollow are not told apart: each gets arrow type 0 and
            		// the same 0.8 by 0.5 head at the polyline's HEAD end.
            		mArrow.setType(0);
            		line.setArrow(true);
            	line.setArrowLength(MPolyline.HEAD,0.8);
            	line.setArrowWidth(MPolyline.HEAD, 0.5);
            } else if (type.equals("Resonance")) {
            	// Resonance puts heads at both ends of the polyline and marks the tail with the
            	// tailFlags attribute.
            	mArrow.setType(1);
            	line.setArrow(true);
            	line.setArrowLength(MPolyline.HEAD,0.8);
            	line.setArrowWidth(MPolyline.HEAD, 0.5);
            	line.setArrowLength(MPolyline.TAIL,0.8);
            	line.setArrowWidth(MPolyline.TAIL, 0.5);
            	line.setAttribute("tailFlags", "1");
            	
            } else if (type.equals("Equilibrium")) {
            	// Equilibrium and RetroSynthetic change only the reaction arrow's type. The
            	// polyline gets no head, so when such a line is drawn rather than used as the
            	// reaction arrow, it shows no head.
            	mArrow.setType(3);
            } else if (type.equals("RetroSynthetic")) {
            	mArrow.setType(2);
            }
            
            // HeadSize is read as a percentage of the line width. With LineWidth 1 and HeadSize
            // 1000 the width is 10 CDX units before scaling, the same as the default used when
            // HeadSize is missing.
            String headSize = (String) cdxObj.getProperty("HeadSize");
            if (headSize == null) {
            	mArrow.setArrowWidth(1, addCoord(lineWidth*10.0));
            	mArrow.setArrowLength(1, 0.8);
            } else{
            	mArrow.setArrowWidth(1, addCoord(lineWidth*Double.parseDouble(headSize)/100.0));
            	mArrow.setArrowLength(1, 0.8);
            }
         
          // Only a Line whose ID was listed in a step's ReactionStepArrows becomes the reaction
          // arrow of rxn. Every other line, with or without a head, is drawn as a polyline.
          if (reactionArrows == null || !reactionArrows.contains(cdxObj.ID())) {
            	mdoc.addObject(line);
            } else
                rxn.setReactionArrow(mArrow);
        } else
        	
            if (gType.equals("Bracket")) 
            	;
            else if (gType.equals("Rectangle")) {
            String[] data = ((String) cdxObj.getProperty("BoundingBox")).split(" ");
            String type = (String) cdxObj.getProperty("RectangleType");
            if (type == null)
                type = "Plain";
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(data[0])), addCoord(-Double.parseDouble(data[1])));
            MPoint p2 = new MPoint(addCoord(Double.parseDouble(data[2])), addCoord(-Double.parseDouble(data[3])));
            // The centre is the midpoint of the bounding box. The corners come from the major and
            // minor axis ends around that centre, so the box itself fixes only the centre.
            MPoint center = new MPoint((p1.getLocation().x + p2.getLocation().x) / 2,
                    (p1.getLocation().y + p2.getLocation().y) / 2);
            MRectangle rect;
            if (type.indexOf("RoundEdge") > -1) {
                rect = new MRoundedRectangle();
                ((MRoundedRectangle)rect).setCornersRadius(0.3, 0.3);
            } else {
                rect = new MRectangle();
            }
            rect.setPoints(getCornerPoints(cdxObj, center));
            
        
            // Colour numbers index the colour table. With no color property, index 3 is still used
            // as the fill of a Filled rectangle.
            color = (String) cdxObj.getProperty("color");
            backColor = 3;
            if (color != null) {
                backColor = Integer.parseInt(color);
                rect.setColor(this.color[backColor]);
            }
            // A Filled rectangle uses its foreground colour index as its background; otherwise a
            // separate bgcolor, if present, sets the background.
            if (type.indexOf("Filled") > -1) {
            	rect.setBackground(this.color[backColor]);
            } else {
                color = (String) cdxObj.getProperty("bgcolor");
                if (color != null) {
                    int bgcolor = Integer.parseInt(color);
                    rect.setBackground(this.color[bgcolor]);
                }
            }
            if (type.indexOf("Bold") > -1) {
                rect.setThickness(0.2);
            }
            mdoc.addObject(rect);
        } else if (gType.equals("Oval")) {
        
            String[] data = ((String) cdxObj.getProperty("BoundingBox")).split(" ");
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(data[0])), addCoord(-Double.parseDouble(data[1])));
            MPoint p2 = new MPoint(addCoord(Double.parseDouble(data[2])), addCoord(-Double.parseDouble(data[3])));
            MEllipse el = new MEllipse();
            String type = (String) cdxObj.getProperty("OvalType");
            if (type == null) {
                type = "";
            }
            // For a circle, the radius is the distance between the two bounding-box points and the
            // circle is centred on the second point. For example, points (0,0) and (3,4) in scaled
            // units give radius 5 and corners 5 away from (3,4) along each axis.
            if (type.indexOf("Circle") > -1) {
                double h = p2.getLocation().x - p1.getLocation().x;
                double v = p2.getLocation().y - p1.getLocation().y;
     
                double r = Math.sqrt(Math.pow(p2.getLocation().z - p1.getLocation().z, 2) + Math.pow(h, 2)
                        + Math.pow(v, 2));
                        
                double coord1 = p2.getLocation().y + r;
                double coord2 = p2.getLocation().x - r;
                double coord3 = p2.getLocation().y - r;
                double coord4 = p2.getLocation().x + r;
                el.setCorners(new MPoint(coord2, coord1), new MPoint(coord4, coord3));
            } else {
                // A non-circular oval is centred on the second bounding-box point and shaped by
                // its axis ends.
                el.setPoints(getCornerPoints(cdxObj, p2));
            }
            color = (String) cdxObj.getProperty("color");
            int c = 3;
            if (color != null) {
                c = Integer.parseInt(color);
                el.setColor(this.color[c]);
            }
            if (type != null && type.indexOf("Filled") > -1) {
                el.setBackground(this.color[c]);
            } else {
                color = (String) cdxObj.getProperty("bgcolor");
                if (color != null) {
                    int bgcolor = Integer.parseInt(color);
                    el.setBackground(this.color[bgcolor]);
                }
            }
            if (type.indexOf("Bold") > -1) {
                el.setThickness(0.2);
            }
            // An oval whose four corners all lie inside some ring's circle, as isInARing measures
            // it, is not added.
            if (!isInARing(el.getPoints(), mol))
            	mdoc.addObject(el);
        } else if (gType.equals("Symbol")) {
            String type = (String) cdxObj.getProperty("SymbolType");
            if (type == null)
                type = "LonePair";
            // Absolute marks the molecule as absolute stereo and Relative does nothing. A missing
            // SymbolType counts as LonePair.
            if (type.equals("Absolute")) {
                mol.setAbsStereo(true);
            } else if (type.equals("Relative")) {

            } else if (type.equals("LonePair")) {
                // For a lone pair, the represent property holds an object whose object property
                // names the atom; each such symbol adds one to that atom's electron property.
                CDXObject child = (CDXObject) cdxObj.getProperty("represent");
                if (child != null) {
                    String kp = (String) child.getProperty("attribute");
                    int kpi = Integer.parseInt(kp);
                    switch (kpi) {
                    case 1058: // lone pairs of an atom
                        MolAtom atom = (MolAtom) objectsById.get(child.getProperty("object"));
                        int electr = atom.getElectronProp();
                        electr++;
                        atom.setElectronProp(electr);
                        break;
                    }

                }
            }
        } else if (gType.equals("Arc")) {
            CDXObject arc = null;
            // When SupersededBy names a sibling, that sibling's bounding box is used. If no
            // sibling has that ID, the loop ends with null and the arc's own box is used.
            String superSeeded = (String) cdxObj.getProperty("SupersededBy");
            if (superSeeded != null) {
                for (arc = cdxObj.Parent().firstChild(); arc != null; arc = arc.Next()) {
                    if (arc.ID().equals(superSeeded)) {
                        break;
                    }
                }
            }
            String bbroxStr = null;
            if (arc == null) {
                bbroxStr = (String) cdxObj.getProperty("BoundingBox");
            } else {
                bbroxStr = (String) arc.getProperty("BoundingBox");
            }
            String[] bb = bbroxStr.split(" ");
            
            // The arc's box holds the start point first and the centre second.
            MPoint p1 = new MPoint(addCoord(Double.parseDouble(bb[0])), addCoord(-Double.parseDouble(bb[1])));
            MPoint center = new MPoint(addCoord(Double.parseDouble(bb[2])), addCoord(-Double.parseDouble(bb[3])));
            // AngularSize is in degrees and defaults to 90.
            double angle = 90.0;
            
            String angSize = (String) cdxObj.getProperty("AngularSize");
            if (angSize != null) {
                angle = Double.parseDouble(angSize);
            }
            angle = Math.toRadians(angle);
            double h = center.getLocation().x - p1.getLocation().x;
            double v = center.getLocation().y - p1.getLocation().y;
            // The end point is the start turned counterclockwise by the angle about the centre.
            double x = (h * Math.cos(angle) - v * Math.sin(angle));
            double y = (h * Math.sin(angle) + v * Math.cos(angle));
            // Worked example: with centre (0,0), start (1,0) and 90 degrees, h is -1 and v is 0,
            // so x is about 0 and y is -1, and subtracting these from the centre gives the end
            // point (0,1).
            MPoint p2 = new MPoint(center.getLocation().x - x, center.getLocation().y - y, center.getLocation().z);
            String type = (String) cdxObj.getProperty("ArrowType");
            MEFlow arrow = null;
            // HalfHead or a missing ArrowType gives an electron-flow arrow of kind 1; any other
            // value gives kind 2. The flow runs from the computed end point to the start point.
            if (type == null || (type != null && type.equals("HalfHead"))) {
                arrow = new MEFlow(p2, p1, 1);
            } else {
                arrow = new MEFlow(p2, p1, 2);
            }
            // color and bgcolor both index the colour table, and each is applied only when
            // present.
            color = (String) cdxObj.getProperty("color");
            if (color != null) {
                backColor = Integer.parseInt(color);
                arrow.setColor(this.color[backColor]);
            }
            color = (String) cdxObj.getProperty("bgcolor");
            if (color != null) {
                backColor = Integer.parseInt(color);
                arrow.setBackground(this.color[backColor]);
            }
            mdoc.addObject(arrow);
        }

    }
    
    /**
     * Returns the four corners of the parallelogram spanned by the major and minor axis ends
     * around centre. The axis ends are read as raw 3D points, scaled, with y negated, and then
     * made relative to centre; each corner is the centre plus or minus each axis.
     */
    private MPoint[] getCornerPoints(CDXObject cdxObj, MPoint center) {
        String[] data = ((String) cdxObj.getProperty("MajorAxisEnd3D")).split(" ");
        MPoint axis1 = new MPoint(addCoord(Double.parseDouble(data[0])) - center.getLocation().x, -addCoord(Double.parseDouble(data[1])) - center.getLocation().y, addCoord(Double.parseDouble(data[2])) - center.getLocation().z);
        data = ((String) cdxObj.getProperty("MinorAxisEnd3D")).split(" ");
        MPoint axis2 = new MPoint(addCoord(Double.parseDouble(data[0])) - center.getLocation().x, -addCoord(Double.parseDouble(data[1])) - center.getLocation().y, addCoord(Double.parseDouble(data[2])) - center.getLocation().z);
        double x[] = {center.getLocation().x - axis1.getLocation().x - axis2.getLocation().x,
                center.getLocation().x + axis1.getLocation().x - axis2.getLocation().x,
                center.getLocation().x - axis1.getLocation().x + axis2.getLocation().x,
                center.getLocation().x + axis1.getLocation().x + axis2.getLocation().x};
        double y[] = {center.getLocation().y - axis1.getLocation().y - axis2.getLocation().y,
                center.getLocation().y + axis1.getLocation().y - axis2.getLocation().y,
                center.getLocation().y - axis1.getLocation().y + axis2.getLocation().y,
                center.getLocation().y + axis1.getLocation().y + axis2.getLocation().y};
        double z[] = {center.getLocation().z - axis1.getLocation().z - axis2.getLocation().z,
                center.getLocation().z + axis1.getLocation().z - axis2.getLocation().z,
                center.getLocation().z - axis1.getLocation().z + axis2.getLocation().z,
                center.getLocation().z + axis1.getLocation().z + axis2.getLocation().z};
        // The corners are stored in cyclic order (c+a1+a2, c+a1-a2, c-a1-a2, c-a1+a2), so
        // neighbouring entries share an edge.
        MPoint[] points = new MPoint[4];
        points[2] = new MPoint(x[0], y[0], z[0]);
        points[1] = new MPoint(x[1], y[1], z[1]);
        points[3] = new MPoint(x[2], y[2], z[2]);
        points[0] = new MPoint(x[3], y[3], z[3]);
        return points;
    }

    /**
     * Computes the extent of a fragment's child nodes from their p positions, as "x1 y1 x2 y2" in
     * raw CDX units without flipping y. Nodes at (10,20) and (30,5) give "10.0 5.0 30.0 20.0", and
     * a fragment without nodes gives four zeros.
     */
    private String getBoundingBox(CDXObject cdxObj) {
    	double x1, x2, y1, y2;
    	x1 = x2 = y1 = y2 = 0.0;
    	boolean first = true;
    	for (CDXObject atom = cdxObj.firstChild(); atom != null; atom = atom.Next()) {
    		if (atom.Type() == 32772) {
    			String pos = (String) atom.getProperty("p");
    			String[] coords = pos.split(" ");
    			double x = Double.parseDouble(coords[0]);
    			double y = Double.parseDouble(coords[1]);
    			// The first node seeds both corners, so the box is not anchored at the origin.
    			if (first == true) {
    				x1 = x;
    				y1 = y;
    				x2 = x;
    				y2 = y;
    				first = false;
    			} else {
	    			if (x < x1) 
	    				x1 = x;
	    			if (x > x2) 
	    				x2 = x;
	    			if (y < y1)
	    				y1 = y;
	    			if (y > y2)
	    				y2 = y;
    			}
    		}
    	}
    	return x1 + " " + y1 + " " + x2 + " " + y2;
    }
    
	/**
	 * Builds the atom or group for one node, chosen by NodeType (default Element), and records it
	 * in objectsById.
	 */
	private void processNode(CDXObject cdxObj, Molecule mol) throws MolFormatException {
        int type = 6;
        boolean haveZ = false;
        String def;
        if (cdxObj.hasProp("NodeType"))
        def = (String) cdxObj.getProperty("NodeType");
        else
        def = "Element";
       
        // An Unspecified node is reclassified from its children. A fragment child makes it a
        // Fragment; otherwise its first text decides. "R12" becomes a named alternative group and
        // "R'" an anonymous one, "*" stays Unspecified, and anything else becomes a generic
        // nickname, including a bare "R", whose remainder has no digits.
        if (def.equals("Unspecified")) {
        	boolean hasFragmentChild = false;
            boolean hasText = false;
            CDXObject firstText = null;
            for (CDXObject grand = cdxObj.firstChild(); grand != null; grand = grand.Next()) {
            	if (grand.Type() == 32771)
                	hasFragmentChild = true;
            	else if (grand.Type() == 32774) {
                    hasText = true;
                    if (firstText == null) {
                    	firstText = grand;
                    }
                }
            }           
        	if (hasFragmentChild) {
            	def = "Fragment";
            } else if (hasText) {
            	String txt = (String) firstText.getProperty("Text");
            	if (!txt.equals("*")) {
            		if (txt.startsWith("R") && txt.substring(1).matches("[0-9]+")) {
            			def = "NamedAlternativeGroup";
                	} else if (txt.equals("R'")) {
                		def = "AnonymousAlternativeGroup";
                	} else {
                		def = "GenericNickname";
                	}
            	}
            } 
        }
        // A missing Element property leaves the atom type at 6. A LinkNode is built the same way;
        // processFragment sets repeat counts on any node carrying LinkCount properties.
        if (def.equals("Element") || def.equals("LinkNode")) {
            if (cdxObj.hasProp("Element")) {
                String elem = (String) cdxObj.Property("Element");
                type = Integer.parseInt(elem);
            }
            MolAtom atom = new MolAtom(type);
            haveZ = setAtomProperties(cdxObj, atom);
            objectsById.put(cdxObj.ID(), atom);
            mol.add(atom);
        } else if (def.equals("ElementList")) {
            String elemList = null;
            if (cdxObj.hasProp("ElementList"))
                elemList = (String) cdxObj.getProperty("ElementList");
            // A node with a GenerickList property, or with no ElementList, is rejected.
            if (cdxObj.hasProp("GenerickList")||elemList == null) {
            	throw new MolFormatException("GenerickLists are not supported.");
            } 
            boolean excluded = false;
            MolAtom atom;
            String[] elems = elemList.split(" ");
            // A leading NOT makes an excluded list (atom 129), and that token is skipped, so "NOT
            // 7 8" gives an excluded list of 7 and 8. Every other token must be a number from 1 to
            // 109.
            if (elems[0].equals("NOT")) {
            	atom = new MolAtom(129);
            	excluded = true;
            } else {
            	atom = new MolAtom(128);
            }
            IntVector list = new IntVector();
            for (int i = 0; i < elems.length; ++i) {
                if (i == 0 && excluded == true) {
                	
                } else {
                	type =  Integer.parseInt(elems[i]);
	                if (type < 1 || type > 109) {
	                    throw new MolFormatException("unknown element in list");
	                }
                	list.add(type);
                }
            }
            atom.setList(list.toArray());
            objectsById.put(cdxObj.ID(), atom);
            haveZ = setAtomProperties(cdxObj, atom);
            mol.add(atom);
        } else if (def.equals("ExternalConnectionPoint")) {
            // An external connection point gets no atom of its own: its ID is aliased to the atom
            // at the other end of a sibling bond that touches it. That atom must already be
            // registered, so it has to come earlier among the siblings; if several bonds touch the
            // point, the last one wins.
            for (CDXObject bond = cdxObj.Parent().firstChild(); bond != null; bond = bond.Next()) {
                if (bond.Type() == 32773) {
                    if (bond.getProperty("B").equals(cdxObj.ID())) {
                        objectsById.put(cdxObj.ID(), objectsById.get(bond.getProperty("E")));
                    } else if (bond.getProperty("E").equals(cdxObj.ID())) {
                        objectsById.put(cdxObj.ID(), objectsById.get(bond.getProperty("B")));
                    }
                }
            }
        } else if (def.equals("Unspecified")) {
            // An Unspecified node that kept its type becomes a * atom.
            MolAtom atom = new MolAtom(MolAtom.numOf("*"));
            haveZ = setAtomProperties(cdxObj, atom);
            objectsById.put(cdxObj.ID(), atom);
            mol.add(atom);
        } else if (def.equals("GenericNickname")) {
            // The nickname comes from the first child's Text, or from the GenericNickname property
            // when the node has no children.
            CDXObject grapichType = cdxObj.firstChild();
            String nickname;
            if (grapichType == null) {
                nickname = (String) cdxObj.getProperty("GenericNickname");
            } else {
                nickname = (String) grapichType.getProperty("Text");
            }

            MolAtom atom;
            // Q, A and R map to dedicated atom types; any other nickname becomes an alias atom
            // carrying the text.
            if (nickname.equals("Q")) {
                atom = new MolAtom(132);
            } else if (nickname.equals("A")) {
                atom = new MolAtom(131);
            } else if (nickname.equals("R")) {
                atom = new MolAtom(134);
            } else {
                atom = new MolAtom(136);
                atom.setAliasstr(nickname);
            }
            haveZ = setAtomProperties(cdxObj, atom);
            objectsById.put(cdxObj.ID(), atom);
            mol.add(atom);
        } else if (def.equals("Fragment") || def.equals("Nickname")) {
            // A fragment or nickname node becomes a superatom. Its first text child gives the
            // subscript, and its first fragment child is built into mol itself and then
            // contracted.
            SuperatomSgroup group = new SuperatomSgroup(mol);
            CDXObject name;
            for (name = cdxObj.firstChild(); name != null; name = name.Next()) {
            	if (name.Type() == 32774) {
            		break;
            	}
            }
            group.setSubscript((String) name.getProperty("Text"));
            
            CDXObject fragment;
            for (fragment = cdxObj.firstChild(); fragment != null; fragment = fragment.Next()) {
            	if (fragment.Type() == 32771) {	            		
            		break;
            	}
            }
            // Building the inner fragment first registers its atoms, so the selection below can
            // collect them by ID.
            processFragment(fragment, mol);
            
            CDXObject atomc = fragment.firstChild();
            SelectionMolecule selection = new SelectionMolecule();
            for (; atomc != null; atomc = atomc.Next()) {
                if (atomc.Type() == 32772) {
                	selection.add((MolAtom) objectsById.get(atomc.ID()));
                }
            }
            
            // Superatom groups whose superatom lies inside this fragment are nested under the new
            // group. A parentless one is adopted directly. One whose current parent spans more
            // atoms than this selection is moved under the new group, and the new group goes under
            // that parent.
            for (int i = 0, count = mol.getSgroupCount(); i < count; ++i) {
            	Sgroup sg = mol.getSgroup(i);
            	if (sg != group && sg instanceof SuperatomSgroup) {
            		MolAtom sa = ((SuperatomSgroup)sg).getSuperAtom();
            		if (selection.contains(sa)) {
	            		if (sg.getParentSgroup() == null) {
	            			group.addChildSgroup(sg);
	            		} else 
	            			if (sg.getParentSgroup().getSgroupGraph().getAtomCount() > selection.getAtomCount()) {
	            				Sgroup sgparent = sg.getParentSgroup();
	            				sgparent.removeChildSgroup(sg);
		       			  		group.addChildSgroup(sg);
		       			  		sgparent.addChildSgroup(group);
	            			}
            			
            		}
            	}
            }

            // Each inner atom joins the group. An inner ExternalConnectionPoint ID resolves to the
            // atom it is bonded to, so that atom becomes attachment point 1, or point 2 for every
            // later one.
            atomc = fragment.firstChild();
            boolean isFirst = true;
            for (; atomc != null; atomc = atomc.Next()) {
            	if (atomc.Type() == 32772) {
            		MolAtom atom = (MolAtom) objectsById.get(atomc.ID());
            		mol.setSgroupParent(atom, group, true);
            		if ( atomc.hasProp("NodeType") && ((String)atomc.getProperty("NodeType")).equals("ExternalConnectionPoint")) {
            			if (isFirst) {
            				atom.setAttach(1,group);
            				isFirst = false;
            			} else {
            				atom.setAttach(2,group);
            			}
            			atom.valenceCheck();
            		}
            	}
            }   
            // The outer node's position and properties go on the superatom before contraction. The
            // node ID then maps to the superatom, so outer bonds attach to it.
            setAtomProperties(cdxObj, group.getSuperAtom());
            group.contract(2);
            objectsById.put(cdxObj.ID(), group.getSuperAtom());
        } else if (def.equals("MultiAttachment") || def.equals("VariableAttachment"))
        {    
        	// A multi-attachment or variable-attachment node becomes a multicenter group over the
        	// atoms listed in Attachments; any ID that is not registered throws.
        	MulticenterSgroup group = new MulticenterSgroup(mol);
        	String att = (String) cdxObj.getProperty("Attachments");        	
        	if (att == null) {
        		throw new MolFormatException("Missing attachments for "+def+" group");
        	}        	
        	String[] atoms = att.split(" ");
        	for (int i = 0; i < atoms.length; ++i) {
        		MolAtom atom = (MolAtom) objectsById.get(atoms[i]);
        		if (atom == null) {
        			throw new MolFormatException("Null in attachments.");
        		}
        		mol.setSgroupParent(atom, group, true);
        	}
        	group.addCentralAtom();
        	// The node ID maps to the central atom, so a bond to this node connects there.
        	objectsById.put(cdxObj.ID(), group.getCentralAtom());
        } else if (def.equals("NamedAlternativeGroup"))
        { 
        	// A named alternative group becomes an R atom whose group number is the label after
        	// its first character, so "R12" gives 12. Labels shorter than two characters set no
        	// number.
        	MolAtom atom = new MolAtom(134);
            CDXObject text;
            for (text = cdxObj.firstChild(); text != null; text = text.Next()) {
            	if (text.Type() == 32774) {
            		break;
            	}
            }
            String label = (String) text.getProperty("Text");
            if (label != null && label.length() >= 2) {
            	atom.setRgroup(Integer.parseInt(label.substring(1)));
            }
            objectsById.put(cdxObj.ID(), atom);
            haveZ = setAtomProperties(cdxObj, atom);
            mol.add(atom);            
        } else if (def.equals("AnonymousAlternativeGroup")) {
        	// Picks the next free group number: the highest number after the first character of
        	// any registered label, plus one, with non-numeric labels counting as 0. Labels R1 and
        	// R3 give 4.
        	int max = 0;
        	for (String key : (Set<String>)alternativeGroups.keySet()) {
        		String[] tmp = ((String) alternativeGroups.get(key)).split(" ");
        		String tmpS = tmp[0].substring(1);
        		int tmpI = 0;
        		try {
        			tmpI = Integer.parseInt(tmpS);
        		} catch (NumberFormatException nfe) {
        			tmpI = 0;
        		}
        		if (max < tmpI) 
        			max = tmpI;
        	}
        	
        	// The union box of all fragment children, in raw CDX units, is registered under the
        	// new label, so that isInRgroup can match these fragments to it when processFragment
        	// builds them just below.
        	double x1, x2, y1, y2;
        	x1 = x2 = y1 = y2 = 0.0;
        	boolean first = true;
        	for (CDXObject fragment = cdxObj.firstChild(); fragment != null; fragment = fragment.Next()) {
        		if (fragment.Type() == 32771) {
        			String bbS = (String) fragment.getProperty("BoundingBox");
        			if (bbS == null)
        				bbS = getBoundingBox(fragment);
                    String[] tmp = bbS.split(" ");
                    double x = Double.parseDouble(tmp[0]);
                    double y = Double.parseDouble(tmp[1]);
                    double x3 = Double.parseDouble(tmp[2]);
                    double y3 = Double.parseDouble(tmp[3]);
                    // On the first fragment each test is forced, so that fragment's box seeds the
                    // union.
                    if ((first == true) || x < x1 )
                    	x1 = x;
                    if ((first == true) || x3 > x2 )
                    	x2 = x3;
                    if ((first == true) || y < y1 )
                    	y1 = y;
                    if ((first == true) || y3 > y2 )
                    	y2 = y3;
                    first = false;
                    
        		}
            }
        	String label = x1 + " " + y1 + " " + x2 + " " + y2;
        	
        	MolAtom atom = new MolAtom(134);
            atom.setRgroup(++max);
            haveZ = setAtomProperties(cdxObj, atom);
            mol.add(atom);            
            objectsById.put(cdxObj.ID(), atom);	            
            
            alternativeGroups.put(cdxObj.ID(), "R"+max+" "+label);
                        
            for (CDXObject fragment = cdxObj.firstChild(); fragment != null; fragment = fragment.Next()) {
	            if (fragment.Type() == 32771) {
	            	processFragment(fragment, mol);
	            }
	        }
            cleanFrags = true;
        }
        // Only a node with an xyz property sets haveZ, and a single such node switches the whole
        // molecule to 3D.
        if (haveZ) {
            mol.setDim(3);
        }
    }
    
	/**
	 * Copies a node's position and atom-level properties to atom, and returns true when a 3D
	 * position was given. Later properties can overwrite earlier ones that write the same query
	 * key.
	 */
	private boolean setAtomProperties(CDXObject cdxObj, MolAtom atom) throws MolFormatException {
        boolean haveZ = false;
        if (cdxObj.hasProp("p")) {
            String[] pos = ((String) cdxObj.getProperty("p")).split(" ");
            // Both p and xyz negate y. When both are present, xyz is applied last and replaces the
            // 2D position.
            atom.setXY(addCoord(Double.parseDouble(pos[0])), addCoord(-Double.parseDouble(pos[1])));
        }
        if (cdxObj.hasProp("xyz")) {
            haveZ = true;
            String[] pos = ((String) cdxObj.getProperty("xyz")).split(" ");
            atom
                    .setXYZ(addCoord(Double.parseDouble(pos[0])), addCoord(-Double.parseDouble(pos[1])), addCoord(Double
                            .parseDouble(pos[2])));
        }
        if (cdxObj.hasProp("NumHydrogens")) {
        	atom.setImplicitHcount(Integer.parseInt((String) cdxObj.getProperty("NumHydrogens")));
        }
        // An unparsable or zero Isotope leaves the mass number unchanged.
        if (cdxObj.hasProp("Isotope")) {
            String isotop = (String) cdxObj.getProperty("Isotope");
            int value = 0;
            try {
                value = Integer.parseInt(isotop);
            } catch (NumberFormatException e) {
            }
            if (value != 0) {
                atom.setMassno(value);
            }
        }
        // Singlet, Doublet and Triplet map to 2, 1 and 3, and other values to 0. The value is
        // applied only while the atom's charge is 0; Charge is read just after this, so the node's
        // own Charge does not block it.
        if (cdxObj.hasProp("Radical")) {
            String radical = (String) cdxObj.getProperty("Radical");
            int value = 0;
            if (radical.equals("Singlet")) {
                value = 2;
            } else if (radical.equals("Doublet")) {
                value = 1;
            } else if (radical.equals("Triplet")) {
                value = 3;
            } else {
                value = 0;
            }
            if (atom.getCharge() == 0) {
                atom.setRadical(value);
            }
        }
        if (cdxObj.hasProp("Charge")) {
        	atom.setCharge(Integer.parseInt((String) cdxObj.getProperty("Charge")));
        }
        // S and R are matched ignoring case, while u must be lowercase; any other value sets
        // nothing.
        if (cdxObj.hasProp("AS")) {
            String as = (String) cdxObj.getProperty("AS");
            if (as.equalsIgnoreCase("S")) {
                atom.setFlags(16, 24);
            } else if (as.equalsIgnoreCase("R")) {
                atom.setFlags(8, 24);
            } else if (as.equals("u")) {
                atom.setFlags(24, 24);
            }
        }
        // Inversion gives 1 and Retension gives 2; any other value resets reaction stereo to 0.
        if (cdxObj.hasProp("RxnStereo")) {
            String rs = (String) cdxObj.getProperty("RxnStereo");
            if (rs.equals("Inversion")) {
                atom.setReactionStereo(1);
            } else if (rs.equals("Retension")) {
                atom.setReactionStereo(2);
            } else {
                atom.setReactionStereo(0);
            }
        }

        if (cdxObj.hasProp("EnhancedStereoType")) {
            String esgt = (String) cdxObj.getProperty("EnhancedStereoType");
            if (esgt.equals("Absolute")) {
                atom.setStereoGroupType(1);
            } else if (esgt.equals("Or")) {
                atom.setStereoGroupType(2);
                // A missing or non-numeric group number falls back to 1. A negative one throws
                // MolFormatException, which the NumberFormatException handler does not catch.
                String gnum  = (String) cdxObj.getProperty("EnhancedStereoGroupNum");
                try {
                    int val = Integer.parseInt(gnum);
                    if (val >= 0) {
                        atom.setStereoGroupNumber(val);
                    }
                    else throw new MolFormatException("negative number for stereo group");
                } catch (NumberFormatException nfe) {
                    atom.setStereoGroupNumber(1);
                }
            } else if (esgt.equals("And")) {
                atom.setStereoGroupType(3);
                String gnum  = (String) cdxObj.getProperty("EnhancedStereoGroupNum");
                try {
                    int val = Integer.parseInt(gnum);
                    if (val >= 0) {
                        atom.setStereoGroupNumber(val);
                    }
                    else throw new MolFormatException("negative number for stereo group");
                } catch (NumberFormatException nfe) {
                    atom.setStereoGroupNumber(1);
                }
            } else if (esgt.equals("None")) {
                atom.setStereoGroupType(0);
            }
        }

        
        if (cdxObj.hasProp("UnsaturatedBonds")) {
        	String val = (String) cdxObj.getProperty("UnsaturatedBonds");
        	if (val.equals("MustBePresent")) {
        		atom.setQProp("u",1);
            }
        }
        // Substituent counts are capped at 6 and stored under the s key. SubstituentsExactly and
        // then FreeSites run later and overwrite the same key when present. Non-numeric values are
        // ignored.
        if (cdxObj.hasProp("SubstituentsUpTo")) {
            try {
            	int nsub = Integer.parseInt((String) cdxObj.getProperty("SubstituentsUpTo"));
            	if (nsub>6) {
            		nsub=6;
            	}
            	atom.setQProp("s",nsub);
            } catch (NumberFormatException nfe) {
            }
        }
        if (cdxObj.hasProp("SubstituentsExactly")) {
            try {
            	int nsub = Integer.parseInt((String) cdxObj.getProperty("SubstituentsExactly"));
            	if (nsub>6) {
            		nsub=6;
            	}
            	atom.setQProp("s",nsub);
            } catch (NumberFormatException nfe) {
            }
        }
        if (cdxObj.hasProp("FreeSites")) {
        	try {
        		int nsub = Integer.parseInt((String) cdxObj.getProperty("FreeSites"));
        		// A FreeSites value of 0 stores -2.
        		if (nsub==0) {
        			
            		atom.setQProp("s",-2);
            	} else {
            		// free sites minus the bonds of the enclosing fragment
            		CDXObject bond = cdxObj.Parent().firstChild();
					// Every bond object among the parent's children is counted, not only bonds at
					// this atom. For example, FreeSites 3 in a fragment with 5 bonds gives -2,
					// which is clamped to 0. The result is kept within 0 to 6.
					int count = 0;
						for (; bond != null; bond = bond.Next()) {                                        
                			if (bond.Type() == 32773)
                				count++;
                		}
					nsub = nsub - count;
						if (nsub > 6) {
							nsub = 6;
						} else if (nsub < 0) {
							nsub = 0;
						}
						atom.setQProp("s", nsub);
					}
            } catch (NumberFormatException nfe) {
            }
        }
         
        // An unknown RingBondCount value stores -1, and AsDrawn stores -2.
        if (cdxObj.hasProp("RingBondCount")) {
        	String val =  (String) cdxObj.getProperty("RingBondCount");
        	int qr = -1;
        	if (val.equals("NoRingBonds")) {
        		qr=0;
        	} else if (val.equals("SimpleRing")) {
        		qr=2;
        	} else if (val.equals("Fusion")) {
        		qr=3;
        	} else if (val.equals("SpiroOrHigher")) {
        		qr=4;
        	} else if (val.equals("AsDrawn")) {
        		qr=-2;
        	}
        	atom.setQProp("rb",qr);
        }
        // Only a yes or true value, in any case, sets h to 0; other values set nothing.
        if (cdxObj.hasProp("ImplicitHydrogens")) {
        	String h = (String) cdxObj.getProperty("ImplicitHydrogens");
        	if (h.equalsIgnoreCase("Yes") || h.equalsIgnoreCase("true")) {
        		atom.setQProp("h",0);
        	}
        }
        /**
         *  QueryProperties
         */
        if (cdxObj.hasProp("CXN_Query_NumberOfHydrogens")) {
    		// These query values are parsed without a handler, so a non-numeric one throws
    		// NumberFormatException out of the reader.
    		atom.setQProp("H", Integer.parseInt((String) cdxObj.getProperty("CXN_Query_NumberOfHydrogens")));
        }
        if (cdxObj.hasProp("CXN_Query_Valence")) {
    		atom.setValenceProp(Integer.parseInt((String) cdxObj.getProperty("CXN_Query_Valence")));
        }
        if (cdxObj.hasProp("CXN_Query_NumberOfConnections")) {
    		atom.setQProp("X", Integer.parseInt((String) cdxObj.getProperty("CXN_Query_NumberOfConnections")));
        }
        if (cdxObj.hasProp("CXN_Query_NumberOfRings")) {
    		atom.setQProp("R", Integer.parseInt((String) cdxObj.getProperty("CXN_Query_NumberOfRings")));
        }
        if (cdxObj.hasProp("CXN_Query_SmallestRingSize")) {
    		atom.setQProp("r", Integer.parseInt((String) cdxObj.getProperty("CXN_Query_SmallestRingSize")));
        }
        
        return haveZ;
    }
    
    /**
     * Reads one page in two passes over its children. The first pass registers steps, schemes,
     * alternative groups and graphics, and may replace the root with an RxnMolecule. The second
     * builds fragments, text, graphics and groups into the root, and records bracketed groups for
     * readMol.
     */
    private void processPage(CDXObject cdxObj, Molecule mol) throws MolFormatException {
    	
    	// The cast relies on readMol, the only caller, always passing its RgMolecule.
    	RgMolecule rgm = (RgMolecule) mol;
    	if (rgm.getRoot() == null)
    		rgm.setRoot(new Molecule());
    	mol = rgm.getRoot();
    	
    	for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
	    	switch (obj.Type()) {
	    	case 32770: 
	    		preprocessGroup(obj, mol);
	    		break;
	    	case 32782:
	    		processStep(obj,mol);
	    		break;
	    	case 32781:
	    		processScheme(obj,mol);
	    		break;
	    	case 32778:
	    		preprocessAltGroup(obj,mol);
	    		break;
	    	case 32771:
	    		preprocessFragment(obj, mol);	    		
	    		break;
	    	case 32775:
	    		preprocessGraphic(obj,mol);
	    		break;
	    	default:
	    		break;
	    	}
	    }
    	
    	// The root is fetched again so that the second pass builds into the RxnMolecule that
    	// processStep may have installed during the first pass.
    	mol = rgm.getRoot();
        
    	CDXObject obj = cdxObj.firstChild();
        while (obj != null) {
            switch (obj.Type()) {
            case 32770:
                processGroup(obj, mol);
                obj = obj.Next();
                break;
            case 32771:
                processFragment(obj, mol);
                obj = obj.Next();
                break;
            case 32774:
                processText(obj, mol);
                obj = obj.Next();
                break;
            case 32775:
                processGraphic(obj, mol);
                obj = obj.Next();
                break;
            case 32778:
                processAltGroup(obj,mol);
                obj = obj.Next();
                break;
            // Bracketed groups are only recorded here. Their Sgroups need every atom and bond in
            // place, so they are built in readMol.
            case 32791:
            	processBracketedGroup(obj, mol);
            	obj = obj.Next();
            	break;
            default:
                obj = obj.Next();
            	break;
            }
        }
   }

   /**
    * Records a bracketed group after recording any nested ones, so inner groups get lower slots.
    * Groups without BracketedObjectIDs are not recorded.
    */
   private void processBracketedGroup(CDXObject cdxObj, Molecule mol) throws MolFormatException {
	    for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
	    	switch (obj.Type()) {
	    	case 32791: 
	    		processBracketedGroup(obj,mol);
	    		break;
	    	}	    	
	    }
	    
	    String sgnodes = (String) cdxObj.getProperty("BracketedObjectIDs");
	    if (sgnodes != null) {
	   	  String[] tmp = sgnodes.split(" ");
	   	  // The stored count is the number of space-separated IDs, atoms and bonds alike, and is
	   	  // the sort key used by readMol.
	   	  sgroupAtomCounts[sgNumber] = tmp.length;
	   	  bracketedGroups[sgNumber++] = cdxObj;
	    }
	}

	/**
	 * Turns one recorded bracketed group into an Sgroup on mol, with BracketUsage selecting the
	 * Sgroup kind. A missing value counts as Generic, and an unknown one is treated like
	 * Anypolymer.
	 */
	private void postprocessBracketedGroup(CDXObject cdxObj, Molecule mol) {
    	
		String val = null;
		
		
		val = (String) cdxObj.getProperty("BracketUsage");
		if (val == null)
			val = "Generic";
		
		Sgroup sg = null;
		if (val.equals("SRU")) {
			sg = new RepeatingUnitSgroup(mol,2);
		} else if (val.equals("Monomer")) {
			sg = new RepeatingUnitSgroup(mol,3);
		} else if (val.equals("Mer")) {
			sg = new RepeatingUnitSgroup(mol,4);
		} else if (val.equals("Copolymer")) {
			sg = new RepeatingUnitSgroup(mol,5);
		} else if (val.equals("CopolymerAlternating")) {
			sg = new RepeatingUnitSgroup(mol,5);
			sg.setSubType(1);
		} else if (val.equals("CopolymerRandom")) {
			sg = new RepeatingUnitSgroup(mol,5);
			sg.setSubType(2);
		} else if (val.equals("CopolymerBlock")) {
			sg = new RepeatingUnitSgroup(mol,5);
			sg.setSubType(3);
		} else if (val.equals("Crosslink")) {
			sg = new RepeatingUnitSgroup(mol,6);
		} else if (val.equals("Graft")) {
			sg = new RepeatingUnitSgroup(mol,15);
		} else if (val.equals("Modification")) {
			sg = new RepeatingUnitSgroup(mol,7);
		} else if (val.equals("Component")) {
			sg = new Sgroup(mol, 13);
		} else if (val.equals("MixtureOrdered")) {
			sg = new Sgroup(mol,9);
		} else if (val.equals("MixtureUnordered")) {
			sg = new Sgroup(mol,8);
		} else if (val.equals("MultipleGroup")) {
			sg = new MultipleSgroup(mol,false);
		} else if (val.equals("Generic")) {
			sg = new Sgroup(mol,12);
		} else if (val.equals("Anypolymer")) {
			sg = new RepeatingUnitSgroup(mol,11);
		} else {
			sg = new RepeatingUnitSgroup(mol,11);
		}
		
		String sgnodes = (String) cdxObj.getProperty("BracketedObjectIDs");
		String[] tmp = sgnodes.split(" ");
		Object obj;
		// Only IDs that map to atoms enter the selection; bond IDs are skipped.
		SelectionMolecule selection = new SelectionMolecule();
        for (int k = 0; k < tmp.length; ++k) {
        	obj = objectsById.get(tmp[k]);
        	if (obj instanceof MolAtom)
            	selection.add((MolAtom)obj);
        }
		// Parentless Sgroups already inside the selection become children: a superatom group by
		// its superatom, any other by its whole graph. readMol handles smaller groups first, so
		// enclosed groups already exist at this point.
		for (int i = 0, count = mol.getSgroupCount(); i < count; ++i) {
			Sgroup subsg = mol.getSgroup(i);
			if (subsg != sg) {
				if (subsg instanceof SuperatomSgroup && selection.contains(((SuperatomSgroup)subsg).getSuperAtom())) {
					if ( subsg.getParentSgroup() == null) {
						sg.addChildSgroup(subsg);
					}
				} else if (selection.contains(subsg.getSgroupGraph()))
					if ( subsg.getParentSgroup() == null) {
						sg.addChildSgroup(subsg);
					}
			}
		}
		
		for (int k = 0; k < tmp.length; ++k) {
        	obj = objectsById.get(tmp[k]);        	
        	if (obj instanceof MolAtom) {
	            	mol.setSgroupParent((MolAtom)obj, sg, true);
        	}
        }
        
        if (sg instanceof RepeatingUnitSgroup) {
        	RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
        	// Builds the bond correspondence. The first bracket's correspondence children fill
        	// rows 0 and 2, and the second bracket's fill rows 1 and 3. k advances by two and
        	// stops at 4, so extra entries are ignored. The correspondence is set only when all
        	// four bonds are found.
        	MolBond[] rows = new MolBond[4];
        	int row =0;
            	for (CDXObject wrapper = cdxObj.firstChild(); wrapper != null; wrapper = wrapper.Next()) {
            		if (wrapper.Type() == 32792) {
            			wrapper.firstChild();
            			int k=row;
            			for (CDXObject cdxRowCorr=wrapper.firstChild(); cdxRowCorr != null; cdxRowCorr = cdxRowCorr.Next()) {
            				if (cdxRowCorr.Type() == 32793) {
            					if (k<4) {
            						rows[k] = (MolBond) objectsById.get((String) cdxRowCorr.getProperty("BondID"));
            						k = k+2;
            					} 
            				}
            			}
            			row++;
            		}
            	}
        	boolean allRowsAreNotNull = true;
        	for (int k=0; k<rows.length; ++k) {
        		if (rows[k] == null)
        			allRowsAreNotNull = false;
        	}
        	if (allRowsAreNotNull)
        		rsg.setBondCorrespondence(rows);
        	// A Flip value, in any case, marks the repeating unit as flipped. The SRULabel
        	// subscript set below can be replaced afterwards by ComponentOrder.
        	val = (String) cdxObj.getProperty("PolymerFlipType");
        	if ((val != null) && (val.equalsIgnoreCase("Flip")))
        		rsg.setFlipped(true);
        	((RepeatingUnitSgroup)sg).addStarAtoms();
        	val = (String) cdxObj.getProperty("SRULabel");
        	if (val != null) {        		
        		sg.setSubscript(val);
        	}
        } else if (sg instanceof MultipleSgroup) {
        	for (int k = 0; k < tmp.length; ++k) {
        		obj = objectsById.get(tmp[k]);
        		if (obj instanceof MolAtom)
        			((MultipleSgroup)sg).setRepeatingUnitAtom((MolAtom) obj, true);
        	}
        	// RepeatCount is truncated to an int for the multiplier, so 2.7 gives 2; a value of 0
        	// leaves the multiplier unset.
        	double rc = Double.parseDouble((String) cdxObj.getProperty("RepeatCount"));
        	if (rc!= 0.0)
        		((MultipleSgroup)sg).setMultiplier((int)rc);
        }
		
        String fcomp = (String) cdxObj.getProperty("ComponentOrder");
    	if (fcomp != null) {
    		// ComponentOrder 2 gives the subscript c2, overwriting any SRULabel subscript.
    		sg.setSubscript("c"+fcomp);
    	}
                
        //PolymerRepeatPattern	EitherUnknown, HeadToHead, HeadToTail

        val = (String) cdxObj.getProperty("PolymerRepeatPattern");
        if (val != null) {
	        if (val.equals("EitherUnknown")) {
	        	sg.setConnectivity(0);
	        } else if (val.equals("HeadToHead")) {
	        	sg.setConnectivity(1);
	        } else {
        		//HeadToTail
        		sg.setConnectivity(2);
	        }
        } else {
    		//HeadToTail
    		sg.setConnectivity(2);
        }
        // Bracket children are paired in order: every second one completes a pair that is passed
        // to addBracket, and an unpaired last one is dropped.
        int counter = 0;
        String[] bbs = new String[2];
        for (CDXObject bracket=cdxObj.firstChild(); bracket != null; bracket=bracket.Next()) {
        	if ( bracket.Type() == 32792 ) {
        		bbs[counter] = (String) bracket.getProperty("GraphicID");
        		++counter;
        		if (counter==2) {
	        		counter = 0;	        		
	        		addBracket(bbs,mol,sg);
	        	}
        	}
        }

    }

	/**
	 * Reads a reaction step's reactant, product, atom-map and arrow ID lists into the fields used
	 * by processFragment, processGraphic and readMol. When mol's parent is an RgMolecule whose
	 * root is not yet an RxnMolecule, that root is replaced by a new RxnMolecule.
	 */
	private void processStep(CDXObject cdxObj, Molecule mol) throws MolFormatException {
		if (reactionArrows == null) {
			reactionArrows = new Vector();
		}
		if (mol.getParent() instanceof RgMolecule) {
			RgMolecule tmp = (RgMolecule) mol.getParent();
			if (!(tmp.getRoot() instanceof RxnMolecule)) {
				tmp.setRoot(new RxnMolecule());
			}
		}
		String val = null;
		String def = (String) cdxObj.getProperty("ReactionStepReactants");
		if (def != null) {
			// Only the first step carrying reactants is accepted and a second one throws, so
			// stepNum is never above 1.
			if (stepNum != 0) {
				throw new MolFormatException("Can't read multistep reaction.");
			}
			stepNum++;
			val = def.trim();
			String[] comp = val.split(" ");
			int start = 0;
			if (reactants == null) {
				reactants = new int[comp.length];
			} else {
				int[] di = (int[]) reactants.clone();
				reactants = new int[di.length+comp.length];
				for (int i=0; i<di.length; ++i) {
					reactants[i]=di[i];
				}
				start=di.length;
			}
			for (int i = start; i<comp.length; ++i) {
				reactants[i] = Integer.parseInt(comp[i-start]);
			}
		}
			def = (String)cdxObj.getProperty("ReactionStepProducts");
			if (def != null) {
				val = def.trim();
				String[] comp = val.split(" ");
				int start = 0;
				if (products == null) {
					products = new int[comp.length];
				} else {
					int[] di = (int[]) products.clone();
					products = new int[di.length+comp.length];
					for (int i=0; i<di.length; ++i) {
						products[i]=di[i];
					}
					start=di.length;
				}
				for (int i = start; i < comp.length; ++i) {
					products[i]  = Integer.parseInt(comp[i-start]);
				}
			}
			def = (String)cdxObj.getProperty("ReactionStepAtomMap");
			if (def != null) {
				val = def.trim();
				// The map lists pairs of node IDs: the first ID of each pair goes to
				// atomMapProduct and the second to atomMapReactant, so "5 12 6 13" pairs 5 with 12
				// and 6 with 13. An odd last ID is dropped by the integer division.
				String[] comp = val.split(" ");
				int start = 0;
				if (atomMapProduct == null) {
					atomMapProduct = new int[comp.length/2];
					atomMapReactant= new int[comp.length/2];
				} else {
					int[] di = (int[]) atomMapProduct.clone();
					int[] dii =(int[]) atomMapReactant.clone();
					atomMapProduct = new int[(comp.length/2)+di.length];
					atomMapReactant= new int[(comp.length/2)+di.length];
					for (int i=0; i<di.length; ++i) {
						atomMapProduct[i]=di[i];
						atomMapReactant[i]=dii[i];
					}
					start=di.length;
				}
				for (int i = start; i<comp.length/2; ++i) {
					atomMapProduct[i]  = Integer.parseInt(comp[2*(i-start)]);
					atomMapReactant[i] = Integer.parseInt(comp[1+(2*(i-start))]);
				}
				
			}
			// Arrow IDs accumulate across steps and are compared as strings with graphic IDs in
			// processGraphic.
			def = (String)cdxObj.getProperty("ReactionStepArrows");
			if (def != null) {				
				val = def.trim();
				String[] comp = val.split(" ");
				
				for (String ci : comp) {
					reactionArrows.add(ci);
				}				
				
			}
	}


	/**
	 * Reads every step directly inside a scheme; other children are ignored.
	 */
	private void processScheme(CDXObject cdxObj, Molecule mol) throws MolFormatException {
		if (reactionArrows == null) {
			reactionArrows = new Vector();
		}
		CDXObject tmp = cdxObj.firstChild();
		for (; tmp!=null; tmp=tmp.Next()) {
			if (tmp.Type() == 32782) {
				processStep(tmp, mol);
			}
		}		
	}


	/**
	 * Builds one fragment's nodes, bonds and graphics. They go into a new Molecule when the
	 * fragment is an R-group member or a reaction component, and into mol otherwise. Per-node H
	 * display, link counts and attachment points are applied afterwards.
	 */
	private void processFragment(CDXObject cdxObj, Molecule mol) throws MolFormatException {
        Molecule fragmentMol = null;
        int rec = -1;
        
        // A fragment without a BoundingBox gets one computed from its node positions, stored back
        // on the object so that isInRgroup can read it.
        if (!cdxObj.hasProp("BoundingBox")){	        	
        	String bbS = getBoundingBox(cdxObj);
        	cdxObj.setProperty("BoundingBox", bbS);    	
        }
        
        int flag = 0;
        int test = isInRgroup(cdxObj);
        
	    
        // Alternative-group membership is tested first and wins over reaction roles; flag 1 marks
        // an R-group member.
        if (alternativeGroups.isEmpty() == false && test >= 0) {
        	fragmentMol = new Molecule();
        	flag = 1;
        	
        } else if (reactants != null && products != null) {
        	// Fragment IDs must be numeric here. A fragment listed as both reactant and product
        	// becomes a product because the product loop runs second; rec is 0 for a reactant and
        	// 1 for a product.
        	int fragid = Integer.parseInt(cdxObj.ID()); 
        	for (int i=0; i<reactants.length;++i) {        		
        		if (reactants[i] == fragid) {
        			flag = 0;
        			rec = 0;
        			fragmentMol = new Molecule();
        		}
        	}
        	for (int i=0; i<products.length;++i) {
        		if (products[i] == fragid) {
        			flag = 0;
        			rec = 1;
        			fragmentMol = new Molecule();
        		}
        	}
        }
        if (fragmentMol == null) {
        	fragmentMol = mol;
        }
        
        for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
            if (obj.Type() == 32772) {
                processNode(obj, fragmentMol);
            } else if (obj.Type() == 32773) {
                processBond(obj, fragmentMol);
            } else if (obj.Type() == 32775) {
                processGraphic(obj, fragmentMol);
            }
        }
                
        // Membership is attached only after the nodes are built. The R-group goes on mol's parent,
        // which must be an RgMolecule.
        if (flag == 1) {
        	if (mol.getParent() instanceof RgMolecule) {
        		((RgMolecule)mol.getParent()).addRgroup(test, fragmentMol);
        	} else {
        		throw new MolFormatException("importig rgroup to a non RgMolecule");
        	}
        }
        if (rec != -1) {
        	if (mol instanceof RxnMolecule) {
        		((RxnMolecule)mol).addComponent(fragmentMol, rec);
        	} else {
        		throw new MolFormatException("reading reaction into non reaction molecule.");
        	}
        }
        
        boolean isFirst = true;
        for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
            if (obj.Type() == 32772) {
            	Object atom = objectsById.get(obj.ID());
            	if (atom instanceof MolAtom) {            	
	            	if (obj.hasProp("HDash") && ( ((String)obj.getProperty("HDash")).toLowerCase().equals("yes") || ((String)obj.getProperty("HDash")).toLowerCase().equals("true") ) ) {
	            		
	            		// An HDash node gets explicit hydrogens, and the first bond from the atom
	            		// to an atom of number 1 gets the flag that processBond sets for
	            		// WedgedHashBegin. HDot below does the same with the WedgeBegin flag. Both
	            		// match yes or true in any case.
	            		fragmentMol.addExplicitHydrogens(0,new MolAtom[] {(MolAtom) atom});
	            		MolAtom ma = (MolAtom) atom;
						for (int i = 0, scount = ma.getBondCount(); i < scount; i++) {
							MolBond b = ma.getBond(i);
							MolAtom cmpm = b.getOtherAtom(ma);
							if (cmpm.getAtno() == 1) {
								b.setFlags(32,48);
								break;
							}
						}
	            	}
	            	if (obj.hasProp("HDot") && ( ((String)obj.getProperty("HDot")).toLowerCase().equals("yes") || ((String)obj.getProperty("HDot")).toLowerCase().equals("true") ) ) {
	            		fragmentMol.addExplicitHydrogens(0,new MolAtom[] {(MolAtom) atom});
	            		MolAtom ma = (MolAtom) atom;
						for (int i = 0, scount = ma.getBondCount(); i < scount; i++) {
							MolBond b = ma.getBond(i);
							MolAtom cmpm = b.getOtherAtom(ma);
							if (cmpm.getAtno() == 1) {
								b.setFlags(16,48);
								break;
							}
						}
	            	}
	                if (obj.hasProp("LinkCountLow") || obj.hasProp("LinkCountHigh")) {
	                	// A missing or non-numeric LinkCountLow or LinkCountHigh leaves that bound
	                	// at 1.
	                	int lco = 1; 
	                	int hco = 1;
	                	try {
	                		lco = Integer.parseInt((String) obj.getProperty("LinkCountLow"));
	                	} catch (NumberFormatException nfe) {	                		
	                	} catch (NullPointerException npe) {	                		
	                	}
	                	try {
	                		hco = Integer.parseInt((String) obj.getProperty("LinkCountHigh"));
	                	} catch (NumberFormatException nfe) {	                		
	                	} catch (NullPointerException npe) {	                		
	                	}
	                	((MolAtom)atom).setMinRepetitions(lco);
	                	((MolAtom)atom).setMaxRepetitions(hco);
	                	((MolAtom)atom).setLinkNodeDefaultOuters();
	                }
	                // Attachment points are set only for R-group members: the atom aliased by the
	                // first ExternalConnectionPoint node becomes point 1, and each later one
	                // becomes point 2.
	                if (flag == 1 && obj.hasProp("NodeType")) {
	                	String val = (String)obj.getProperty("NodeType");
	                	if (val.equals("ExternalConnectionPoint")) {
	                		if (isFirst) {
	                			((MolAtom)atom).setAttach(1);
	                			isFirst = false;
	                		} else {
	                			((MolAtom)atom).setAttach(2);
	                		}
	                		((MolAtom)atom).valenceCheck();
	                	}
	                }	                
            	}
            }
        }	        
        for (int i=0; i<mol.getAtomCount(); ++i) {
        	int flags1;
        	int flags2;
        	flags1 = mol.getAtom(i).getFlags() & 0x18;
        	flags2 = mol.getChirality(i) & 0x18;
        }
    }


    /**
     * Returns the group number of the first registered alternative group whose box contains the
     * fragment's BoundingBox. It returns 0 when that group's label has no number after its first
     * character, and -1 when no group contains the fragment. HashMap iteration order decides which
     * of several containing groups is found.
     */
    private int isInRgroup(CDXObject cdxObj) {
    	for (String key : (Set<String>)alternativeGroups.keySet()) {
    		String[] tmp = ((String) alternativeGroups.get(key)).split(" ");
    		String label = tmp[0];
    		double Lx = Double.parseDouble(tmp[1]);
    		// Both boxes have their y values negated, so the tests require the group's y1 to be at
    		// most the fragment's and its y2 at least the fragment's. For example, R1 at 0 0 100
    		// 100 contains a fragment at 10 10 50 50 and yields 1.
    		double Ly = -Double.parseDouble(tmp[2]);
    		double Rx = Double.parseDouble(tmp[3]);
    		double Ry = -Double.parseDouble(tmp[4]);
    		
    		String[] tmp2 = ((String) cdxObj.getProperty("BoundingBox")).split(" ");
    		double tLx = Double.parseDouble(tmp2[0]);
    		double tLy = -Double.parseDouble(tmp2[1]);
    		double tRx = Double.parseDouble(tmp2[2]);
    		double tRy = -Double.parseDouble(tmp2[3]);
    		String base = label.substring(1);
    		if ((Lx <= tLx) && (Ly >= tLy) && (Ry <= tRy) && (Rx >= tRx)) {
    			try {
    				return Integer.parseInt(base);
    			} catch (NumberFormatException nfe) {
    				return 0;
    			}
    		}
    	}
		return -1;
	}


	/**
	 * Adds a text object as an MTextBox built from its style runs; a text that is just "+" is
	 * dropped.
	 */
	private void processText(CDXObject cdxObj, Molecule mol) {
		MDocument doc = mol.getDocument();
		if (doc == null) {
			doc = new MDocument(mol);
		}
		
		MTextBox textBox = new MTextBox();
		String[] pos = ((String) cdxObj.getProperty("BoundingBox")).split(" ");
		double startX = addCoord(Double.parseDouble(pos[0]));
		double startY = addCoord(-Double.parseDouble(pos[1]));
		double stopX = addCoord(Double.parseDouble(pos[2]));
		double stopY = addCoord(-Double.parseDouble(pos[3]));
		String label = (String) cdxObj.getProperty("Text");
		if (label.equals("+")) {
			return;
		}
		MPoint p1 = new MPoint(startX,startY);
		MPoint p2 = new MPoint(stopX,stopY);
		textBox.setAutoSize(true);
		textBox.setCorners(p1, p2);
		CDXObject styles = cdxObj.firstChild();
		StringBuffer sbtext = new StringBuffer();
		String text = "";		
		int charstart = 0;
		boolean isBold = false;
		boolean isItalic = false;
		boolean isSuper = false;
		boolean isSubSuper = false;
		
		// Each style run of type 258 appends a brace block of formatting attributes followed by
		// the run's text. State for face bits 32, 64, 1 and 2 is carried across runs, so a
		// resetting attribute is written only when a bit turns off. Face 33 in a fresh box gives
		// subL=-1,scale=0.7,dy=-0.4,bold, followed by font, size and fg.
		while (styles != null) {                                        
                if (styles.Type() == 258) {
                	int styleStart = sbtext.length();
			        try {
			        		String face = (String) styles.getProperty("face");
			        		if (face == null || face.equals(""))
			        			face = "0";
			        		int text_Style = Integer.parseInt(face);
			        		sbtext.append("{");
			        		if ((text_Style & 32) != 0) {
			        			if (!isSuper) {
			        				sbtext.append("subL=-1,");
			        				sbtext.append("scale=0.7,");
			        				sbtext.append("dy=-0.4,");
			        			isSuper = true;
			        			}
			        		}
			        		else {
			        			if (isSuper){
			        				sbtext.append("subL=0,");
		        				sbtext.append("scale=1,");
			        				isSuper = false;
			        			}
			        		}
			        		if ((text_Style & 64) != 0) {
			        			if (!isSubSuper) {
			        				sbtext.append("subL=1,");
			        				sbtext.append("scale=0.7,");
			        				sbtext.append("dy=0.6,");
			        			isSubSuper=true;
			        			}
			        		}
			        		else {
			        			if (isSubSuper){
			        				sbtext.append("subL=0,");
		        				sbtext.append("scale=1,");
			        				isSubSuper = false;
			        			}
			        		}		        		
			        		if ((text_Style & 1) != 0) {
			        			sbtext.append("bold,");
			        			isBold=true;
			        		}
			        		else {
			        			if (isBold){
			        				sbtext.append("nobold,");
			        				isBold = false;
			        			}
			        		}
			        		if ((text_Style & 2) != 0) {
			        			sbtext.append("italic,");
			        			isItalic=true;
			        		}
			        		else {
			        			if (isItalic){
			        				sbtext.append("noitalic,");
			        				isItalic = false;
			        			}
			        		}
			        		String fontTag = (String) styles.getProperty("font");
			        		CDXObject font = (CDXObject) fonts.get(fontTag);
			        		String fontname = "SansSerif";
							if (font != null)
								fontname = (String) font.getProperty("name");
							sbtext.append("font="+fontname+",");
							double fontheight;
							fontheight = Double.parseDouble(((String)styles.getProperty("size")));
							if (fromCDX)
								fontheight = fontheight/20.0;
							// With fromCDX the size is divided by 20, so 200 becomes 10.0.
							sbtext.append("size="+(fontheight)+",");
							String cindex = (String)styles.getProperty("color");
							if (cindex==null||cindex.equals(""))
								cindex = "0";
							int colorIndex = Integer.parseInt(cindex);
							// getRGB returns an ARGB value. For an opaque colour its hex string
							// has eight digits, and dropping the first two leaves RRGGBB, so black
							// gives 000000.
							String colotCode = Integer.toHexString(color[colorIndex].getRGB());
							colotCode = colotCode.substring(2,colotCode.length());
							sbtext.append("fg=#"+colotCode+"}");
			        		String cstart = "0";
			        		// With fromCDX, a run's text is the slice of the full label from the
			        		// current start up to the next sibling's charstart, or to the label's
			        		// end for the last sibling; label H2O with runs starting at 0, 1 and 2
			        		// gives H, 2 and O. Otherwise each run carries its own Text.
			        		if (fromCDX) {
				        		if (styles.Next() != null) 
				        			cstart = (String) styles.Next().getProperty("charstart");
				        		else 
				        			cstart = Integer.toString(label.length());
				        		int tmp = Integer.parseInt(cstart);
				        		text = label.substring(charstart,tmp);
				        		charstart = tmp;
				        	}				        					        		
						else {
							text = (String) styles.getProperty("Text");
						}
						sbtext.append(text);
	        		} catch (NumberFormatException nfe) {
	        			// A bad number drops the whole run by cutting the buffer back to where the
	        			// run began.
	        			nfe.printStackTrace();
	        			//continue as nothing happened
	        			sbtext.setLength(styleStart);
	        		}                                       
                }
                styles = styles.Next();
        }
        
		
		// Justification is copied unchanged into the halign attribute.
		String align = (String) cdxObj.getProperty("Justification");
		if (align!=null) {
			textBox.setAttribute("halign",align);
		}
		
		text = sbtext.toString();
		textBox.setAttribute("text",text);
		
		doc.addObject(textBox);
	}


	/**
	 * Writes the object and all its descendants to standard error, depth first.
	 */
	private void printToErr(CDXObject cdxObject) {	
        System.err.println(cdxObject.toString());
		for (CDXObject obj = cdxObject.firstChild(); obj != null; obj = obj.Next()) {
            printToErr(obj);
        }	    
	}


	/**
	 * Reads a whole CDX object tree into mol and returns whether the resulting document holds
	 * anything; a null tree returns false. A molecule that is not an RgMolecule is made the root
	 * of a new RgMolecule, which processPage requires.
	 */
	public boolean readMol(CDXObject cdxo, Molecule mol) throws MolFormatException {
        CDXObject obj;
        
        if (cdxo == null) {
            return false;
        }
        RgMolecule rgmol = null;
        if (mol instanceof RgMolecule) {
        	rgmol = (RgMolecule) mol;
        } else {
        	rgmol = new RgMolecule();
        	rgmol.setRoot(mol);
        }
        
        Molecule activeMol = mol;
        
        
        if (activeMol.getDocument() == null)
        	new MDocument(activeMol);
        
        if (cdxo.hasProp("FromCDX")) {
        	fromCDX = true;
        }
        
        // Without a BondLength property this default is used. With BondLength 30, for example, a
        // distance of 60 CDX units becomes 3.08.
        double bondLength = 1966080.0;
        if (cdxo.hasProp("BondLength")) {
            bondLength = Double.parseDouble((String) cdxo.Prop("BondLength"));
        }
        cdxUnitsToMarvin = 1.54 / bondLength;

        String name = (String) cdxo.getProperty("Name");
        if (name != null) {
        	activeMol.setName(name);
        }
        String comment = (String) cdxo.getProperty("Comment");
        if (comment != null) {
        	activeMol.setComment(comment);
        }
        String lw = (String) cdxo.getProperty("LineWidth");
        if (lw != null) {
            lineWidth = Double.parseDouble(lw);
        }
        CDXObject fonttable  = null;
        // With fromCDX the font table and the colours arrive ready-made as properties; otherwise
        // they are read below from child objects of types 256 and 768.
        if (fromCDX) {
        	fonttable = (CDXObject) cdxo.getProperty("fonttable");
        } else {
	        for (fonttable = cdxo.firstChild(); fonttable != null; fonttable = fonttable.Next()) {
	            if (fonttable.Type() == 256) {
	                break;
	            }
	        }
        }
        if (fonttable != null) {
            for (obj = fonttable.firstChild(); obj != null; obj = obj.Next()) {
                fonts.put(obj.ID(),obj);
            }
        }
        
        if(fromCDX) {
        	color = (Color[]) cdxo.getProperty("colors");
        } else {
	        CDXObject colorTable = null;        
	        for (obj = cdxo.firstChild(); obj != null; obj = obj.Next()) {
	            if (obj.Type() == 768) {
	                colorTable = obj;
	                break;
	            }
	        }
	        CDXObject colorEntry = colorTable.firstChild();
	        int numColors = 0;
	        // The array is sized from all children of the colour table, while only entries of type
	        // 769 fill slots, from index 2 onward.
	        for (obj = colorTable.firstChild(); obj != null; obj = obj.Next()) {
	            ++numColors;
	        }
	        colorEntry = colorTable.firstChild();
	        
	        // indexes 0 and 1 are black and white, table entries follow
	        color = new Color[numColors + 2];
	        color[0] = Color.black;
	        color[1] = Color.white;
	        int i = 2;
	        while (colorEntry != null) {
	            if (colorEntry.Type() == 769) {
	                color[i++] = new Color(Float.parseFloat((String) colorEntry.getProperty("r")), 
	                        Float.parseFloat((String) colorEntry.getProperty("g")),
	                        Float.parseFloat((String) colorEntry.getProperty("b")));
	            }
	            colorEntry = colorEntry.Next();
	        }
        }
        // Only pages (type 32769) directly under the root are read; other top-level children were
        // handled above or are ignored.
        obj = cdxo.firstChild();

        while (obj != null) {
            switch (obj.Type()) {
            case 32769:
            	processPage(obj,rgmol);            	
                obj = obj.Next();
                break;
            default:
                obj = obj.Next();
            	break;
            }
        }
        
        //check atommap
        // before bracketedgroups are postprocessed!
        if (atomMapProduct != null) {
        	// Atom maps are numbered by pair order: pair i gives both of its atoms map i+1. Both
        	// IDs must name atoms, because the lookups are cast to MolAtom.
        	for (int i=0; i<atomMapProduct.length; ++i) {
        		MolAtom productAtom = (MolAtom) objectsById.get(Integer.toString(atomMapProduct[i]));
        		MolAtom reactantAtom = (MolAtom) objectsById.get(Integer.toString(atomMapReactant[i]));
        		productAtom.setAtomMap(i+1);
        		reactantAtom.setAtomMap(i+1);
        	}
        }
        // sort bracketed groups by their number of objects
        boolean run = true;
        // Bubble sort by ID count, ascending, keeping the two arrays aligned; counts 5, 2, 3
        // become 2, 3, 5. Smaller groups are postprocessed first, so larger ones can adopt their
        // Sgroups as children.
        while (run) {
        	run = false;
	        for (int i=1; i < sgNumber; ++i) {
	        	if (sgroupAtomCounts[i-1] > sgroupAtomCounts[i]) {
	        		run = true;
	        		int tmpI = sgroupAtomCounts[i];
	        		sgroupAtomCounts[i] = sgroupAtomCounts[i-1];
	        		sgroupAtomCounts[i-1] = tmpI;
	        		CDXObject tmpCDXO = bracketedGroups[i];
	        		bracketedGroups[i] = bracketedGroups[i-1];
	        		bracketedGroups[i-1] = tmpCDXO;
	        	}
	        }
        }
       
        for (int i = 0; i < sgNumber; ++i) {
            postprocessBracketedGroup(bracketedGroups[i], activeMol);
        }
        if (cleanFrags) {
        	CleanUtil.arrangeComponents(activeMol);
        }

        // The result reports whether anything reached the molecule's document, not whether every
        // object was converted.
        return !activeMol.getDocument().isEmpty();
    }
    
   /**
    * Second pass over an alternative group: builds its nested groups and its fragments, which
    * isInRgroup then places into R-groups.
    */
   private void processAltGroup(CDXObject cdxObj, Molecule	mol) throws MolFormatException {
	   	   
		for (CDXObject obj = cdxObj.firstChild(); obj != null; obj = obj.Next()) {
	    	switch (obj.Type()) {
	    	case 32771: 
	    		processFragment(obj, mol);
	    		break;
	    	case 32770: 
	    		processGroup(obj,mol);
		    	break;
	    	}	    	
	    }
	}
   /**
    * Second pass over a group: builds fragments, text and graphics, recursing into nested groups.
    * Steps inside the group were already read by preprocessGroup.
    */
   private void processGroup(CDXObject cdxObj, Molecule mol) throws MolFormatException {
    	
	    CDXObject obj = cdxObj.firstChild();
	    while (obj != null) {
	        switch (obj.Type()) {
	        case 32770:
	            processGroup(obj, mol);
	            obj = obj.Next();
	            break;
	        case 32771:
	            processFragment(obj, mol);
	            obj = obj.Next();
	            break;
	        case 32774:
	            processText(obj, mol);
	            obj = obj.Next();
	            break;
	        case 32775:
	            processGraphic(obj, mol);
	            obj = obj.Next();
	            break;
	        default:
	            obj = obj.Next();
	        	break;
	        }
	    }
    }

    /**
     * Supplies the molecule type that readMol uses as is, without wrapping it.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }
    

	/**
	 * Reads into a new Molecule that is made the main graph of doc, and returns that molecule's
	 * document; the boolean from readMol is not used.
	 */
	public MDocument readDocument(CDXObject cdxObject, MDocument doc)
			throws MolFormatException {
		
		Molecule m = new Molecule();
		doc.setMainMoleculeGraph(m);
		readMol(cdxObject, m);
		return m.getDocument();
	}


	/**
	 * Builds one bracket from a pair of graphic IDs looked up in graphics. The first bracket's
	 * BracketType sets the kind: Curly gives 2, Round gives 0 and anything else 1.
	 */
	private void addBracket(String[] bbs, Molecule mol, Sgroup sg) {
		CDXObject c1 = (CDXObject) graphics.get(bbs[0]);
		CDXObject c2 = (CDXObject) graphics.get(bbs[1]);
		MPoint[] mps = getBracketPoints(c1,c2);
		MBracket bracket = new MBracket();
		bracket.setPoints(mps);
		String type = (String) c1.getProperty("BracketType");
		if (type.indexOf("Curly") > -1) {
			bracket.setType(2);
		} else if (type.indexOf("Round") > -1) {
			bracket.setType(0);
		} else {
			bracket.setType(1);
		}
		sg.addBracket(bracket);
	}
	
	/**
	 * Orders the two brackets' box corners into one four-point outline. When the first bracket
	 * lies further left, its second corner comes first, then both corners of the other bracket,
	 * then its own first corner; otherwise the two brackets swap roles.
	 */
	private MPoint[] getBracketPoints(CDXObject c1, CDXObject c2) {
			String bb1 = (String) c1.getProperty("BoundingBox");
			String bb2 = (String) c2.getProperty("BoundingBox");
			String[] tmp = bb1.split(" ");
			MPoint p1 = new MPoint(addCoord(Double.parseDouble(tmp[0])),addCoord(-Double.parseDouble(tmp[1])),0);
			MPoint p2 = new MPoint(addCoord(Double.parseDouble(tmp[2])),addCoord(-Double.parseDouble(tmp[3])),0);
			String[] tmp2 = bb2.split(" ");
			MPoint p12 = new MPoint(addCoord(Double.parseDouble(tmp2[0])),addCoord(-Double.parseDouble(tmp2[1])),0);
			MPoint p22 = new MPoint(addCoord(Double.parseDouble(tmp2[2])),addCoord(-Double.parseDouble(tmp2[3])),0);
			
			if (p1.getLocation().x < p12.getLocation().x) {
				return new MPoint[] {p2,p12,p22,p1};
			}
			return new MPoint[] {p22,p1,p2,p12};
		}
		
	/**
	 * Returns true only when every point lies within some ring; an empty array gives true.
	 */
	private boolean isInARing(MPoint[] points, Molecule m) {
		for (int i = 0; i<points.length; ++i) {
			if (isInARing(points[i],m) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the point against each ring from getSSSR: the point is inside when its distance from
	 * the ring's atom centroid is at most that ring's radius plus 1e-7.
	 */
	private boolean isInARing(MPoint p, Molecule m) {
		int[][] rings = m.getSSSR();
		for (int i = 0; i< rings.length; ++i) {
			DPoint3 center = calcCenter(rings[i],m);
			double epsilon = 0.0000001;
			double r = calcRadius(rings[i],m, center);
			for (int j=0; j < rings[i].length; ++j) {
				double distance = Math.sqrt(Math.pow(p.getLocation().x-center.x,2.0)+Math.pow(p.getLocation().y-center.y,2.0)+Math.pow(p.getLocation().z-center.z,2.0));
				if (distance <= r + epsilon) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the centroid of a ring's atoms, given as an array of atom indexes into mol.
	 */
	private DPoint3 calcCenter(int[] nodes, Molecule mol) {
		MolAtom node;
		double x=0.0;
		double y=0.0;
		double z=0.0;
		for (int i=0; i<nodes.length; ++i) {
			node = mol.getAtom(nodes[i]);
			x += node.getX();
			y += node.getY();
			z += node.getZ();
		}
		x = x/nodes.length;
		y = y/nodes.length;
		z = z/nodes.length;
		return new DPoint3(x,y,z);
	}
	
	/**
	 * The radius is √2 times the length of the vector of largest per-axis deviations from the
	 * centre, so ring atoms at (±1,±1,0) give √2·√2 = 2.
	 */
	private double calcRadius(int[] nodes, Molecule mol, DPoint3 center) {
		MolAtom node;
		double maxx=0.0;
		double maxy=0.0;
		double maxz=0.0;
		for (int i=0; i<nodes.length; ++i) {
			node = mol.getAtom(nodes[i]);
			maxx=Math.max(maxx,Math.abs(node.getX()-center.x));
			maxy=Math.max(maxy,Math.abs(node.getY()-center.y));
			maxz=Math.max(maxz,Math.abs(node.getZ()-center.z));
		}
		
		double radius = Math.sqrt(2)*Math.sqrt(Math.pow(maxx,2.0)+Math.pow(maxy,2.0)+Math.pow(maxz,2.0));
		return radius;
	}
}
