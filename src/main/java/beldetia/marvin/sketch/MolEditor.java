package beldetia.marvin.sketch;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.DrawingUtil;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.modules.ArrowSM;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MoleculeUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.iterator.IteratorFactory;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Internal molecule editor and painter class.
 * <p>
 * Applies numbered editing commands to the current molecule and selection. When outputStream is
 * set, each public edit overload first appends its command there, so the same sequence can be
 * replayed. The transient fields are not serialized.
 * <p>
 * Molecule editor which creates/removes objects
 * <p>
 * Stuff related to handling the beldetia.struc.Molecule that underlies
 * the Marvin Sketch.
 * <p>
 * Encapsulates a molecule and implements the editor functions.
 * <p>
 * Places pasted pieces, preview molecules and drawn bonds onto the main molecule of the document;
 * placements take the main molecule's lock.
 */
public class MolEditor implements Serializable, StereoConstants {
  private static final long serialVersionUID = 2463379690025911142L;

	public static int ARRANGE_FRONT = 0;
	public static int ARRANGE_BACK = 1;

	//------------------------------------------
	//
	// Modifier flags for mouse, keyboard events
	//
	public final static int MOD_SHIFT 		= 1;
	public final static int MOD_CTRL 		= 1<<1;
	public final static int MOD_ALT  		= 1<<3;
	public final static int MOD_BUTTON1	   	= 1<<4;

	//
	// Contants related to the moveMode 2D/3D
	//
	public static final int MOV_NONE        = 0;
	public static final int MOV_TRANSLATE   = 1;
	public static final int MOV_ROTZ        = 2;
	public static final int MOV_ROT3D       = 3;

    // Constants for controller methods

	public static final int POINTERPOS        = 0;
	public static final int POINTERMOVE       = 1;
	public static final int POINTERDRAG       = 2;
	public static final int POINTERENTER      = 3;
	public static final int POINTEREXIT       = 4;
	public static final int BUTTONDOWN        = 5;
	public static final int BUTTONDOWN2       = 6;
	public static final int BUTTONUP          = 7;
	public static final int MODKEYCHANGE      = 8;

	public static final int RESET0            = 10;
	public static final int RESET1            = 11;
	public static final int RESET             = 12;
	public static final int SELECTALL         = 13;
	public static final int UNSELECTALL       = 14;
	public static final int UNSELECTALL_EXCEPT_SUBSELECTION = 15;
	public static final int HFLIP             = 16;
	public static final int VFLIP             = 17;
	public static final int HMIRROR           = 18;
	public static final int VMIRROR           = 19;
	public static final int DELSEL            = 20;
	public static final int CLEAR             = 21;
	public static final int GROUP_CONTRACT_ALL= 22;
	public static final int GROUP_EXPAND_ALL  = 23;
	public static final int GROUP_UNGROUP_ALL = 24;

	public static final int MAPATOMS          = 25;
	public static final int UNMAPATOMS        = 26;
    public static final int MAPATOMS_COMPLETE = 27;
    public static final int MAPATOMS_CHANGING = 28;
    public static final int MAPATOMS_MATCHING = 29;
	public static final int FLIP_GROUP        = 30;

    public static final int ENDDRAG           = 10;
    public static final int HYDROGENIZE       = 11;
    public static final int LP_ADD_OR_REMOVE  = 12;
    public static final int ABSSTEREO         = 13;
    public static final int RMNODE            = 10;
    public static final int RMEDGE            = 11;
    public static final int RGROUP_APO        = 12;
    public static final int HALIGNTOBOND      = 13;
    public static final int VALIGNTOBOND      = 14;
    public static final int RXN_GROUPFRAGS    = 15;
    public static final int BRANCH         = 16;
    public static final int SGROUP_CONTRACT	= 17;
	public static final int SGROUP_EXPAND	= 18;
    public static final int SGROUP_UNGROUP	= 19;
    public static final int SGROUP_REMOVE	= 20;

    public static final int AROMATIZE         = 21;
    public static final int DEAROMATIZE       = 22;
    public static final int RXN_GROUPSPLIT    = 23;

    public static final int SETATOMSIZE       = 10;
    public static final int SETBONDSPACING    = 11;
    public static final int SETMERGEDST       = 12;
    public static final int SETSTICKDST       = 13;

	public static final int SGROUP_CREATE_SUP        	= 10;
	public static final int SGROUP_CREATE_MUL        	= 11;
	public static final int SGROUP_CREATE_DAT        	= 12;
	public static final int SGROUP_EDIT_DAT          	= 13;
	public static final int RGROUP_CREATE          		= 14;
	public static final int SGROUP_CREATE_COM        	= 15;
	public static final int SGROUP_CREATE_MIX        	= 16;
	public static final int SGROUP_CREATE_FOR        	= 17;
	public static final int SGROUP_CREATE_SRU        	= 18;
	public static final int SGROUP_CREATE_RSRU       	= 19;
	public static final int SGROUP_CREATE_ANYPOLYMER 	= 20;
	public static final int SGROUP_CREATE_COPOLYMER  	= 21;
	public static final int SGROUP_CREATE_ALTERNATING_COPOLYMER = 22;
	public static final int SGROUP_CREATE_BLOCK_COPOLYMER       = 23;
	public static final int SGROUP_CREATE_RANDOM_COPOLYMER      = 24;
	public static final int SGROUP_CREATE_CROSSLINK  	= 25;
	public static final int SGROUP_CREATE_GENERIC    	= 26;
	public static final int SGROUP_CREATE_GRAFT  	 	= 27;
	public static final int SGROUP_CREATE_MER 			= 28;
	public static final int SGROUP_CREATE_MODIFICATION  = 29;
	public static final int SGROUP_CREATE_MONOMER		= 30;
    public static final int SGROUP_CREATE_LSRU          = 31;
	public static final int SGROUP_ATTACH_DATA	     	= 32;

	public static final int SETMOL            = 0;
	public static final int SETMOL_CLEANED    = 1;

	public static final int SETSKETCHOBJ      = 0;
	public static final int SELSETSKETCHOBJ   = 1;

	public static final int MOVEOBJECTINSTACK = 0;
	public static final int REMOVEOBJECT      = 1;
    public static final int SET_OBJECT_ARROW_HEAD_FLAGS = 2;
    public static final int SET_OBJECT_ARROW_TAIL_FLAGS = 3;
    public static final int SET_OBJECT_LINE_FLAGS = 4;
    public static final int SET_OBJECT_BASE_FONT_STYLE = 5;
	public static final int SET_RECT_TOPTION  = 6;
	public static final int SET_RECT_TCENTER  = 7;
    public static final int SET_OBJECT_HALIGN         = 8;
    public static final int SET_OBJECT_VALIGN         = 9;

    public static final int SET_OBJECT_COLOR          = 0;
    public static final int SET_OBJECT_LINE_COLOR     = 1;
    public static final int SET_OBJECT_BG             = 2;

    public static final int SET_OBJECT_LINE_THICKNESS    = 0;
    public static final int SET_OBJECT_LINE_ARC_ANGLE    = 1;
    public static final int SET_OBJECT_LINE_TAIL_SKIP    = 2;
	public static final int SET_OBJECT_LINE_HEAD_SKIP    = 3;
	public static final int SET_OBJECT_ARROW_HEAD_LENGTH = 4;
	public static final int SET_OBJECT_ARROW_TAIL_LENGTH = 5;
	public static final int SET_OBJECT_ARROW_HEAD_WIDTH  = 6;
	public static final int SET_OBJECT_ARROW_TAIL_WIDTH  = 7;
    public static final int SET_OBJECT_FONT_SCALE        = 8;

    public static final int SET_OBJECT_BASE_FONT_FAMILY  = 0;

    public static final int ATOM_CLEAR_SET_ATNO = 20;
    public static final int ATOM_MASSNO = 21;
    public static final int ATOM_CHARGE = 22;
    public static final int ATOM_RADICAL = 23;
    public static final int ATOM_RGROUP = 24;
    public static final int ATOM_STEREO = 25;
    public static final int ATOM_MAP = 26;
    public static final int ATOM_LINKNODE_MINREP = 27;
    public static final int ATOM_LINKNODE_MAXREP = 28;
    public static final int ATOM_RXNSTEREO = 29;
    public static final int ATOM_ENHANCEDSTEREO = 30;
    public static final int ATOM_VALENCE_PROP = 31;
    public static final int ATOM_QPROP_X = 32;
    public static final int ATOM_QPROP_D = 33;
    public static final int ATOM_QPROP_H = 34;
    public static final int ATOM_QPROP_IMP_H = 35;
    public static final int ATOM_QPROP_RINGS = 36;
    public static final int ATOM_QPROP_SRS = 37;
    public static final int ATOM_QPROP_AROM = 38;
    public static final int ATOM_MDL_SUBST = 39;
    public static final int ATOM_MDL_RBCOUNT = 40;
    public static final int ATOM_MDL_UNSAT = 41;

    public static final int BOND_FLAGS = 42;

    private static Map<String, Molecule> bondMolNameHash;//used by getBondMol(String)
    private static Map<Integer, Molecule> bondMolFlagsHash;//used by getBondMol(int)
    private static Map<String, String> bondLabelHash;//used by getBondLabel
    static {
        // The string is read in triples of label, name and flags. Two entries share flags 1 and
        // two share flags 9; the later put wins, so getBondMol(1) and getBondMol(9) return the
        // kot123 and conjugated molecules.
        StringTokenizer st = new StringTokenizer(
    "Single:kot1:1:Double:kot2:2:Triple:kot3:3:Single/Double/Triple:kot123:1:" +
    "Aromatic:kot4:4:Coordinative:coord:9:Single Up:kotup:17:Single Down:kotdn:33:" +
    "Single Up or Down:kotei:49:Double Cis or Trans:kotct:194:" +
    "Double C/T or Unspec:kotctu:450:Single or Double:kot5:5:" +
    "Single or Aromatic:kot6:6:Double or Aromatic:kot7:7:" +
    "Any:kot0:0:Conjugated:conjugated:9",
			":");

        bondMolNameHash = new HashMap<String, Molecule>();
        bondMolFlagsHash = new HashMap<Integer, Molecule>();
        bondLabelHash = new HashMap<String, String>();

        while (st.hasMoreTokens()) {
      	    String label = st.nextToken();
      	    String name = st.nextToken();
	      	int flags = Integer.parseInt(st.nextToken());
	        Molecule m = BondSM.createBondMol(flags);

            bondMolNameHash.put(name, m);
            bondMolFlagsHash.put(new Integer(flags), m);
            bondLabelHash.put(name, label);
        }
    }

    public static String getBondLabel(String molName) {
        return bondLabelHash.get(molName);
    }
    public static Molecule getBondMol(String molName) {
        return bondMolNameHash.get(molName);
    }
    public static Molecule getBondMol(int flags) {
        return bondMolFlagsHash.get(new Integer(flags));
    }

	public static final int SPEC_ISOTOPE_SYMBOL_FLAG = 1<<12;

    /**
     * Parses a list of symbols separated by "," into numeric codes; a null string gives null,
     * which isAllowed treats as "no restriction". With addany false, names are first looked up in
     * the rank (atom) or bond table; any other token goes through MolAtom.numOf.
     */
    private static List<Integer> readsyms(String str, boolean rank, boolean addany) {
		if (str == null) {
			return null;
		}
		int i, k = 0;
		List<Integer> list = new ArrayList<Integer>();
		boolean bot12 = false;

		// The delimiters come back as tokens, so "-" can be seen and mark a range.
		StringTokenizer st = new StringTokenizer(str, ",-", true);

		while	(st.hasMoreTokens()) {
			String token = st.nextToken();

			if	(token.equals("-")) {
				bot12 = true;
				continue;
			}

			if	(token.equals(",")) {
				continue;
			}

			int found = 0;

			if	(! addany) {
				// Each table holds name,code pairs. A name may appear more than once, such as arom
				// or wedge, and then every matching code is added, with found ending on the last
				// one.
				StringTokenizer st2 = new StringTokenizer(rank ?
"any,131,hetero,132,list,128,notlist,129,Rgroup,134,H,200,val,201,conn,202,rings,203,srs,204,arom,205,arom,206,smarts,207,alias,208,value,209,mdl_subst,211,mdl_rbcnt,212,mdl_unsat,213,imp_hs,214,exp_conn,215,pseudo,136"
: "arom,4,any,0,wedge,17,wedge,33,either,49,either,194,ctu,450,1or2,5,aromany,6,aromany,7,coordinate,9,topology,1025,topology,2049,bold_single,1073741825"
,	 					",");

				while	(st2.hasMoreTokens()) {
					String tk = st2.nextToken();
					int k2 = Integer.parseInt(st2.nextToken());

					if	(token.equals(tk)) {
						found = k2;
						list.add(new Integer(k2));
					}
				}
			}

			if	(found == 0) {
				found = MolAtom.numOf(token);

				if (! bot12) {
					list.add(new Integer(found));
				} else {
					// range: everything after the previous symbol up to this one
					for	(i = k; ++i <= found; ) {
						list.add(new Integer(i));
					}

					bot12 = false;
				}
			}

			// This remembers the last code as the lower bound for a following range.
			k = found;
		}

		return list;
	}

    /**
     * Checks a single-atom or single-bond template against the lists set by initAllowedSyms. A
     * null list allows everything, and sgroups, chains and other molecules are always allowed.
     */
    public final boolean isAllowed(Molecule molecule) {
        boolean bool = true;
        Integer key;

        if	(molecule.isSgroup()) {
    ;
        } else if (molecule.isAtom()) {
            MolAtom molatom = molecule.getAtom(0);
            int n = molatom.getAtno();
            String alias = molatom.getAliasstr();
            String extraLabel = molatom.getExtraLabel();
            String querystr = molatom.getQuerystr();

            if	(n != 0) {
                // Carbon with a query string is checked under code 207, the smarts entry of the
                // rank table.
                if (n == 6 &&  querystr != null) {
                    n = 207;
                } else if (n == MolAtom.LP) {
                    return true;
                } else if (n == 133) {
                    return true;
                }
            } else  {
				// An atom with atno 0 is mapped to the rank-table code of its first matching query
				// property. The branches that return true skip the list checks entirely, so their
				// order decides which property counts.
				int m = molatom.getQueryAromaticity();

                if	(molatom.getCharge() != 0) {
                    return true;

				} else if (molatom.getElectronProp() != -3) {
                    return true;

                } else if (molatom.getRadical() == 1 || molatom.getRadical() == 0) {
                    return true;

                } else if (molatom.getQProp("H") != null) {
                    n = 200;

                } else if (molatom.getValenceProp() >= 0) {
                    n = 201;

				} else if (molatom.getQProp("X") != null) {
                    n = 202;

                } else if (molatom.getQProp("R") != null) {
                    n = 203;

                } else if (molatom.getQProp("r") != null) {
                    n = 204;

				} else if (molatom.getQProp("u") != null) {
					n = 213;

                } else if (molatom.getQProp("s") != null) {
                    n = 211;

	            } else if (molatom.getQProp("rb") != null) {
	                n = 212;

                } else if (molatom.getQProp("h") != null) {
	                n = 212;

	            } else if (molatom.getQProp("D") != null) {
	                n = 212;

				} else if (m == 2) {
                    n = 205;

                } else if (m == 1) {
                    n = 206;

                } else if (alias != null) {
                    n = 208;

                } else if (extraLabel != null) {
                    n = 209;

				} else if (molatom.getStereoGroupType() != 0) {
                    return true;
				}
            }

            key = new Integer(n);

            // Codes 1 to 109 are checked as elements. Other codes go to atomStrings when the atom
            // has an alias, query string or extra label, and otherwise to queryAtoms, except 209
            // and 210, which are always allowed.
            if (n > 0 && n < 110) {
				bool = elements == null || elements.contains(key);
            } else if (alias != null || querystr != null || extraLabel != null) {
				bool = atomStrings == null || atomStrings.contains(key);
            } else if (n == 209) {
				bool = true;
			} else if (n == 210) {
     			bool = true;
     		} else {
         		bool = queryAtoms == null || queryAtoms.contains(key);
         	}
		} else if (molecule.isBond()) {
            int k = molecule.getBond(0).getFlags();

            // Flags 1 to 3 are always allowed. Any other flags pass if they are listed, or if bit
            // 512 or a bit in 0xf000 is set.
            if	(k >= 1 && k <= 3) {
                ;
            } else {
                key = new Integer(k);
                bool = extraBonds == null || extraBonds.contains(key)
				|| (k & 0xf000) != 0 || (k & 512) != 0;
            }
        } else if	(ChainSM.isChain(molecule)) {
            bool = true;
        } else {
            bool = true;
        }

        return bool;
    }

    /**
     * Element symbols are read with addany true, so they skip the name tables and go straight
     * through numOf. Query atoms get "any" and "hetero" prepended only when both queryatoms and
     * anypointer are non-null.
     */
    public void initAllowedSyms(String atomnos, String extrabonds, String queryatoms, String anypointer, String atomstrings) {
        elements = readsyms(atomnos, true, true);
        extraBonds = readsyms(extrabonds, false, false);
        if (queryatoms != null && anypointer != null) {
            queryatoms = "any,hetero," + queryatoms;
        }
        queryAtoms = readsyms(queryatoms, true, false);
        atomStrings = readsyms(atomstrings, true, false);
    }

    public Point getCorner() {
        return painter.getCorner();
    }

    public void setCorner(Point newcorner, boolean historize) {
        painter.setCorner(newcorner);
        // History records the corner only when both the caller and the editor allow it. It stores
        // the painter's corner after the change.
        if (historize && historizeEnabled) {
            history.setCorner(getCorner());
        }
    }

    public MolPainter getPainter() {
        return painter;
    }

    public void setPainter(MolPainter painter) {
        this.painter = painter;
    }

    public void setReactionSupported(boolean reactionSupported) {
        this.reactionSupported = reactionSupported;
    }

    public boolean isReactionSupported() {
        return reactionSupported;
    }

    public void setChiralitySupport(int chiralitySupport) {
        this.chiralitySupport = chiralitySupport;
    }

    public int getChiralitySupport() {
        return chiralitySupport;
    }

    public int getLastBondFlags() {
        return lastBondFlags;
    }

    public MolBond getLastBond(MolAtom atom1, MolAtom atom2) {
        // A stored query bond string takes precedence over the last bond flags.
        MolBond bond;
        if (lastQueryBondString == null) {
            bond = new MolBond(atom1, atom2, getLastBondFlags());
        } else {
            bond = new QueryBond(atom1, atom2, lastQueryBondString);
        }
        return bond;
    }

    public synchronized void setInput(InputStream is) {
        inputStream = new DataInputStream(is);
    }

    public synchronized void setOutput(OutputStream os) {
        outputStream = new DataOutputStream(os);
    }

    /**
     * Lookup runs under the molecule lock, against the graph union, so the index covers all
     * fragments of the document.
     */
    public final int indexOf(MolAtom atom) {
        Molecule mol = getMol();
        int index;
        synchronized (mol.getLock()) {
            index = mol.getGraphUnion().indexOf(atom);
        }
        return index;
    }

    public final int indexOf(MolBond bond) {
        Molecule mol = getMol();
        int index;
        synchronized (mol.getLock()) {
            index = mol.getGraphUnion().indexOf(bond);
        }
        return index;
    }

    // Replays one recorded command; the first byte selects the kind of call.
    public void read(DataInputStream is) throws IOException {
        byte type = is.readByte();
        if (type == 0) {
            setScreenPointerPos0(is.readFloat(), is.readFloat(), is.readFloat());
        } else if (type < 10) {
            command0(type, is.readByte());
        } else if (type < 20) {
            byte what = is.readByte();
            switch (type) {
                case 10:
                    edit0(what);
                    break;
                case 11:
                    edit0(what, is.readBoolean());
                    break;
                case 12:
                    edit0(what, is.readInt());
                    break;
                case 13:
                    edit0(what, is.readDouble());
                    break;
                case 14: {
                    int len = is.readInt();
                    if (len < 0) {
                        throw new IOException("Invalid string length: " + len);
                    }
                    // The capacity is capped at 1024, so a large length from the stream does not
                    // preallocate that much memory before any chars arrive; a short stream ends in
                    // an IOException.
                    StringBuilder chars = new StringBuilder(Math.min(len, 1024));
                    for (int i = 0; i < len; i++) {
                        chars.append(is.readChar());
                    }
                    edit0(what, chars.toString());
                    break;
                }
                // Types 15 to 19 consume the what byte and do nothing else.
                default:
                    break;
            }
        } else {
            abEdit0(type, is.readInt(), is.readInt());
        }
    }

    public synchronized boolean abEdit(int what, int a, int b) {
        // The record goes out before the edit is applied, in the byte, int, int layout that read
        // expects, so replay runs in the same order. A failed write is only printed and the edit
        // still runs. Only what values from 20 to 127 come back through the abEdit0 branch of
        // read.
        if (outputStream != null) {
            try {
                outputStream.writeByte(what);
                outputStream.writeInt(a);
                outputStream.writeInt(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return abEdit0(what, a, b);
    }

	// 0: no move, 1: simple, 2: superposition
	private int moveMode               = MOV_NONE;
	private boolean persistentMoveMode = false;
	private int rotMethod              = 0;
	private MDocument document;
	/**
	 * Selection document.
	 */
	private MSelectionDocument selectionDoc;

	private List<Integer> elements       = null; // Elemental atoms
	private List<Integer> queryAtoms     = null; // Query atoms (R,X,A,Q,any,list, ...)
	private List<Integer> extraBonds     = null; // extra bond types
	private List<Integer> atomStrings    = null; // Atom strings

	private boolean reactionSupported  = true;
	private int chiralitySupport       = 1;

    private double atomSize;
    private double bondSpacing;
    private double stickdst;     /* sticky atom/bond tolerance */
    private double mergedst;     /* find same atom tolerance */

    boolean mouseInside;
    /* editor state
     */
    boolean dragged;

    private int modifiers;
    /**
     * Current X coordinate in the view component's local coordinate system of the
     * pointer position.
     */
    private double ptrX;
    /**
     * Current Y coordinate in the view component's local coordinate system of the
     * pointer position.
     */
    private double ptrY;
    private double ptrZ;
    /**
     * Previous X coordinate in the view component's local coordinate system of the
     * pointer position.
     */
    private double prevPtrX;
    /**
     * Previous Y coordinate in the view component's local coordinate system of the
     * pointer position.
     */
    private double prevPtrY;
    private double prevPtrZ;

    // Pointed related stuff
	/**
	 * The current pointed object. {@code null} if none.
	 */
	private transient PointedObject pntObject;
	public transient Sgroup[] pntSgroups;
	private transient List<Sgroup> pntSgroupsV;
	private transient int ptrHistLen;     // -- size of variable moves trajectory
	private transient double[] ptrHist;     // -- holds variable trajectory
	private transient double ptrPhi = 0.0;
	private transient int[] atomAtomMaps = null;

	// history
	private History history;
	// Molecule painter
	private MolPainter painter;
	// callback target for fireMolPropertyChange and internalError
	private CallbackIface sketchCanvas;
	private transient CTransform3D transformMatrix;
    /**
     * Fragment belonging to the current pointer position.
     * <p>
     * curfrag stores a freely flying fragment for rotation to take place
     * before insertion to the target.
     */
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;     //Has the current fragment been moved?
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    /**
     * Rotation radius of the fragment.
     */
    private double curfragR;
    /**
     * Rotation center of the fragment.
     */
    private DPoint3 rotO                = new DPoint3();
    private double rotateZPhi;
    private double rotate3dPhiX;
    private double rotate3dPhiY;
    private double rotate3dPhi;
    private int indexToRot              = -1;
    private int pointIndexToRot         = -1;
    Molecule atomBranchPiece;

    private Molecule piece;
	private Molecule pieceOriginalObject;
    private Molecule showMolecule;
    private boolean paintOnlyShowMolecule = false;
    /**
     * Current sketch mode.
     */
    private SketchMode sketchMode;     /* plain or bond insertion editing mode */
    /**
     * Whether a bond is being drawn.
     */
    public boolean bondrawMode;
    /**
     * The actual bond length to draw.
     */
    private double thisBondlen;
    // sketch mode persistence
    private int lastBondFlags;
    private String lastQueryBondString = null;
    /**
     * used to maintain if a bond's atom is grabbed to rotate about
     * then joined to any atom of the target or just
     * the atom the bond is attached to.
     * <p>
     * The main molecule will be joined to the {@link #curfrag} document
     * through this atom.
     */
    MolAtom jointAtom;
    /**
     * Join of the current fragment with the main molecule.
     */
    private MolJoin curfragJoin         = null;
    /**
     * if true then the bondDraggedAlong sketch mode is set.
     */
    private boolean bondDraggedAlong    = true;

	private transient DataInputStream inputStream;
	private transient DataOutputStream outputStream;

    /**
     * if true historize() saves state to the history.
     */
    private boolean historizeEnabled = true;
    /**
     * signals if there were changes in the molecule since last call of
     * savePerformed().
     */
    private boolean documentEdited = false;
	/**
	 * signals if the molecule is being deserialized; suppresses property
	 * change events in historize().
	 */
	private transient boolean deserializing = false;
	private boolean isDataSgroupLabelPointed = false;
    private boolean dataSgroupLabelMoving    = false;
    /**
     * Data sgroup to which objects will be attached.
     */
    private DataSgroup dataSgroupObject      = null;
	/**
	 * Lazily loaded module that overwrites pointed atoms and bonds.
	 */
	private transient CallbackIface objectOverwriter = null;

	// Molecular sketch object related stuff
	private boolean hadSelection = true;
	private transient double[] cachedMolBounds     = null;
	private transient long     cachedMolBoundsInvCC = -1;
	private transient boolean nameTextBoxValid  = true;

	// scrollbar values restored from the history on undo and redo
	private int[] scrollBarVals = new int[4];
	// the last selection's non-historized document, as a clone
	private MDocument lastSelectionDoc        = null;
	// last selection's parameters
	private Point lastSelectionCorner         = null;
	private double lastSelectionScale         = 0;
	// indicates if a last selection state is stored
	private boolean selectionHistorized        = false;
    // whether unselection should be historized
    private boolean historizeUnSelection  = false;

    /**
     * History, callbacks and painter are assigned and transient state is set up before the first
     * edit. The initial empty RgMolecule goes through edit(SETMOL), like any later molecule.
     */
    public MolEditor(MolPainter p_painter, CallbackIface callbacks) {
        super();
        history = new History();
        sketchCanvas = callbacks;
        painter = p_painter;
        initTransient();
        edit(SETMOL, new RgMolecule());
        curfrag = new MSelectionDocument(new SelectionMolecule());
    }

	
	/**
	 * Applies atom or bond edit code ec, where p1 is the index and p2 the new value. A p1 of -1
	 * edits index 0 of the piece instead of the current fragment. Returns whether anything
	 * changed, and only a change is historized.
	 */
	private boolean abEdit0(int ec, int p1, int p2) {
		Molecule workmol = getMol();
		Molecule curfrag = workmol;
		if (p1 == -1) { // not the current fragment: edit the piece
			curfrag = getPiece();
			p1 = 0;
		}
		boolean changed = false;
		synchronized (workmol.getLock()) {
			MoleculeGraph gunion = curfrag.getGraphUnion();
			MolAtom workatom = null;
			// The same p1 indexes both an atom and a bond. An index past either count leaves that
			// reference null, so the guarded cases do nothing.
			if (p1 < gunion.getAtomCount()) {
				workatom = gunion.getAtom(p1);
			}
			MolBond workbond = null;
			if (p1 < gunion.getBondCount()) {
				workbond = gunion.getBond(p1);
			}
			switch (ec) {
			case ATOM_CLEAR_SET_ATNO: // element
				if (workatom != null) {
					workatom.set(new MolAtom(p2));
					ungroupSgroupOf(workatom, true);
					changed = true;
					workatom.valenceCheck();
				}
				break;
			case ATOM_MASSNO: // isotope; bit 0x1000 marks the special isotope symbol
				if (workatom != null) {
					// The flag bit is stripped before setMassno so it never ends up in the mass
					// number. For example, p2 = 0x100D gives mass number 13 with the special
					// symbol preferred.
					boolean isSpecial = (p2 & 0x1000) != 0;
					p2 &= ~0x1000;
					workatom.setMassno(p2);
					workatom.setSpecIsotopeSymbolPreferred(isSpecial);
					ungroupSgroupOf(workatom, true);
					changed = true;
				}
				break;
			case ATOM_CHARGE: // charge
				if (workatom != null) {
					workatom.setCharge(p2);
					workatom.valenceCheck();
					ungroupSgroupOf(workatom, false);
					changed = true;
				}
				break;
			case ATOM_RADICAL: // radical
				if (workatom != null) {
					workatom.setRadical(p2);
					workatom.valenceCheck();
					ungroupSgroupOf(workatom, true);
					changed = true;
				}
				break;
			case ATOM_RGROUP: // R-group atom
				if (workatom != null) {
					// clear() wipes the repetition limits, so they are saved here and restored
					// afterwards.
					int min = workatom.getMinRepetitions();
					int max = workatom.getMaxRepetitions();
					workatom.clear();
					workatom.setMinRepetitions(min);
					workatom.setMaxRepetitions(max);
					workatom.setAtno(MolAtom.RGROUP);
					workatom.setMassno(0);
					workatom.setRgroup(p2);
					workatom.valenceCheck();
					ungroupSgroupOf(workatom, true);
					changed = true;
				}
				break;
			case ATOM_STEREO: // chirality
				if (workatom != null && p2 != 0) {
					ungroupSgroupOf(workatom, true);
					// Whether the edit counts as a change depends on setChirality's result. A p2
					// of 0 is skipped entirely.
					changed = gunion.setChirality(p1, p2);
				}
				break;
			case ATOM_MAP: // atom map
				if (workatom != null && workatom.getAtomMap() != p2) {
					workatom.setAtomMap(p2);
					changed = true;
				}
				break;
			case ATOM_LINKNODE_MINREP:
				createLinkNode(ec, p1, p2);
				// Link node creation is not historized from here.
				changed = false;
				break;
			case ATOM_LINKNODE_MAXREP:
				createLinkNode(ec, p1, p2);
				changed = false;
				break;
			case ATOM_RXNSTEREO: // reaction stereo
				if (workatom != null && workatom.getReactionStereo() != p2) {
					ungroupSgroupOf(workatom, true);
					workatom.setReactionStereo(p2);
					changed = true;
				}
				break;
			// Only types 2 and 3 carry a group number. Type 2 in group 5 is encoded as 0x00050002,
			// and any other type keeps the high half 0 so it compares equal to a bare p2.
			case ATOM_ENHANCEDSTEREO: // stereo group: type in the low 16 bits, number in the high 16 bits
				if (workatom != null) {
					int fsg = workatom.getStereoGroupType() & 0x0000FFFF;
					if (fsg == 2
							|| fsg == 3) {
						fsg |= workatom.getStereoGroupNumber() << 16 & 0xFFFF0000;
					}
					// An unchanged value skips the ungroup and the history step.
					if (fsg != p2) {
						ungroupSgroupOf(workatom, true);
						fsg = p2 & 0x0000FFFF;
						workatom.setStereoGroupType(fsg);
						if (fsg == 2
								|| fsg == 3) {
							workatom.setStereoGroupNumber(p2 >> 16);
						}
						changed = true;
					}
					// Runs whether or not the stereo group changed.
					invalidateNameTextBox();
				}
				break;
			case ATOM_VALENCE_PROP: // valence
				workatom.setValenceProp(p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_X:
				workatom.setQProp("X", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_D:
				workatom.setQProp("D", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_H:
				workatom.setQProp("H", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_IMP_H:
				workatom.setQProp("h", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_RINGS:
				workatom.setQProp("R", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_SRS:
				workatom.setQProp("r", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_QPROP_AROM:
				workatom.setQProp("a", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_MDL_SUBST:
				workatom.setQProp("s", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_MDL_RBCOUNT:
				workatom.setQProp("rb", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case ATOM_MDL_UNSAT:
				workatom.setQProp("u", p2);
				workatom.valenceCheck();
				changed = true;
				break;
			case BOND_FLAGS: // bond type
				if (workbond != null && workbond.getFlags() != p2) {
					ungroupSgroupOf(workbond);
					// setBondFlags may return another bond object, so its atoms are read from the
					// returned one.
					workbond = setBondFlags(workbond, p2);
					MolAtom a1 = workbond.getAtom1();
					MolAtom a2 = workbond.getAtom2();
					a1.valenceCheck();
					a2.valenceCheck();
					changed = true;
				}
			}
		}
		if (changed) {
			historize();
		}
		return changed;
	}
	
	/**
	 * When recording, opcode 10 and the edit code are written before the edit is applied.
	 * writeByte keeps only the low 8 bits of ec. A write failure is printed and the edit still
	 * runs.
	 */
	public synchronized boolean edit(int ec) {
		if (outputStream != null) {
			try {
				outputStream.writeByte(10);
				outputStream.writeByte(ec);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return edit0(ec);
	}
	
	/**
	 * Cases 10 to 15 return directly and are never historized. The other cases historize only when
	 * changed is true.
	 */
	public boolean edit0(int ec) {
		MDocument workdoc = document;
		Molecule workmol = getMol();
		boolean changed = false;
		synchronized (workmol.getLock()) {
			switch (ec) {
			case RESET0:
				reset0();
				return true;
			case RESET1:
				clearCurfrag();
				bondrawMode = false;
				return true;
			case RESET:
				clearCurfrag();
				bondrawMode = false;
				// Recursive call for "select none". The molecule lock is reentrant, so holding it
				// here does not block.
				edit0(UNSELECTALL);
				reset0();
				invokeSelectionChangedEvent();
				return true;
			case SELECTALL: // select all
				selectionDoc.clear();
				sketchMode.reset();
				MoleculeGraph gunion = workmol.getGraphUnion();
				selectionDoc.getMainMoleculeGraph().fuse(gunion);
				List objs = workdoc.getAllObjects();
				for (int i = objs.size() - 1; i >= 0; i--) {
					MObject obj = (MObject) objs.get(i);
					if (obj instanceof MChemicalStruct) {
						// The structure holding workmol is skipped because its atoms were already
						// fused into the main selection graph.
						if (((MChemicalStruct) obj).getMoleculeGraph() != workmol) {
							selectionDoc.addObject(obj);
						}
					} else {
						selectionDoc.addObject(obj);
					}
				}
				select();
				invokeSelectionChangedEvent();
				return true;
			case UNSELECTALL: // select none
				unselect();
				select();
				invokeSelectionChangedEvent();
				return true;
			case UNSELECTALL_EXCEPT_SUBSELECTION:
				MTextBox tb = getTheSelectedMTextBox();
				selectionDoc.clear();
				selectionDoc.setObjectContainingSelection(getDocument()
						.getObjectContainingSelection());
				if (tb != null) {
					selectionDoc.addObject(tb);
				}
				getDocument().selectAllObjects(false);
				selectionDoc.selectAllObjects(true);
				return true;
			case HFLIP:
			case VFLIP:
			case HMIRROR:
			case VMIRROR: // flips
				
				// Flips act on the selection when one exists, otherwise on the whole document.
				if (!selectionDoc.isEmpty()) {
					workdoc = selectionDoc;
				}

				if (!workdoc.isEmpty()) {
					CTransform3D t0 = new CTransform3D();
					DPoint3 center = workdoc.calcCenter(null);
					t0.setTranslation(-center.x, -center.y, -center.z);

					CTransform3D t = new CTransform3D();
					// Code 16 negates x and z, 17 negates y and z, 18 negates x only and 19
					// negates y only.
					if (ec != HFLIP && ec != HMIRROR) {
						t.m11 = -1; // negates y
					} else {
						t.m00 = -1; // negates x
					}
					if (ec == HFLIP || ec == VFLIP) {
						t.m22 = -1; // negates z
					}
					// Translates to the center, mirrors, then translates back, so the center stays
					// in place.
					// only the translation column is set: setTranslation would drop the mirror
					t.m03 = center.x;
					t.m13 = center.y;
					t.m23 = center.z;
					t.mul(t0);

					// The flip is wrapped between the painter's rotation and its inverse, so the
					// mirror axes follow the displayed orientation.
					t.mul(painter.getRTransformRef());
					painter.getInvRTransform(t0);
					t0.mul(t);
					workdoc.transform(t0);
					changed = true;
				}
				break;
			case DELSEL: // delete selection
				if (!selectionDoc.isEmpty()) {
					deleteSelection();
					changed = true;
				}
				invokeSelectionChangedEvent();
				break;
			case CLEAR: // clear all
				document.clear();
				selectionDoc.clear();
				restoreNonReactionIfPossible();
				reset0();
				// An empty document starts again from an unrotated view.
				setIdentityTransform(); 
				changed = true;
				invokeSelectionChangedEvent();
				break;
			case GROUP_CONTRACT_ALL:
				changed = callBoolean("SgroupUtil.contractAll", null);
				break;
			case GROUP_EXPAND_ALL:
			case GROUP_UNGROUP_ALL:
				changed = callBoolean("SgroupUtil.expandOrUngroupAll", new Integer(ec));
				break;
			case MAPATOMS:
			case UNMAPATOMS:
				changed = callBoolean("AtomMapper.mapAtoms", new Integer(ec));
				break;
			case MAPATOMS_COMPLETE:
			case MAPATOMS_CHANGING:
			case MAPATOMS_MATCHING:
				changed = callBoolean("AtomMapper.atomMappingMethod", new Integer(ec));
				break;
			case FLIP_GROUP:
				changed = flipSelection();
				break;
			default:
				;
			}
		}
		if (changed) {
			historize();
		}
		return changed;
	}
	
	/**
	 * Deletes the selected objects and atoms.
	 * <p>In case of reactions, the components that lost atoms are split
	 * into their disconnected parts and the reaction is rebuilt.
	 */
	private void deleteSelection() {
		MDocument document = this.document;
		RxnMolecule mol = RxnMolecule.getReaction(getMol());

		List deleteboundAtoms = new ArrayList();
		List partiallyDeletedComponents = new ArrayList();
		// Deleting all the chemical objects and collect 
		// the boundary atoms and the partially deleted components.
		for (int i = selectionDoc.getObjectCount() - 1; i >= 0; i--) {
			MObject obj = selectionDoc.getObject(i);
			if (obj instanceof MChemicalStruct) {
				MoleculeGraph workgraph = ((MChemicalStruct) obj).getMoleculeGraph();
				for (int j = workgraph.getAtomCount() - 1; j >= 0; j--) {
					MolAtom atom = workgraph.getAtom(j);
					// Atoms are collected before removeAll empties the selection graph. Their
					// reaction components are looked up now, while the IDs can still be resolved.
					deleteboundAtoms.add(atom);
					if (mol != null) {
						long componentId = mol.getComponentID(atom);
						if (componentId != -1) {
							Molecule component = mol.getComponent(componentId);
							if (!partiallyDeletedComponents.contains(component)) {
								partiallyDeletedComponents.add(component);
							}
						}
					}
				}
				workgraph.removeAll();
			} else if (mol != null && obj instanceof MRArrow) {
				document.removeObject(obj); 
				// Removing the arrow turns the reaction back into a plain molecule where possible.
				simplifyToMolecule();
				restoreNonReactionIfPossible();
				rebuildReaction();
				selectionDoc.removeObject(obj);
			} else {
				removeObject(document, obj);
			}
		}
		// Deleting the atoms
		List originalAtoms = Arrays.asList(getMol().getAtomArray());
		List newAtoms = null;
		// ungrouping an sgroup may add new atoms to the molecule, these are deleted too
		for (int i = 0; i < deleteboundAtoms.size(); i++) { 
			MolAtom atom = (MolAtom) deleteboundAtoms.get(i);
			removeBrokenSgroup(atom);
			if (ungroupSgroupOf(atom, true)) {
				newAtoms = Arrays.asList(getMol().getAtomArray());
				for (int j = 0; j < newAtoms.size(); j++) {
					MolAtom newAtom = (MolAtom) newAtoms.get(j);
					if (!originalAtoms.contains(newAtom) && !deleteboundAtoms.contains(newAtom)) {
						deleteboundAtoms.add(newAtom);
					}
				}
				// Only atoms created by the latest ungroup are appended the next time.
				originalAtoms = newAtoms;
			}
			document.removeAtom(atom);
		}

		// Split the partially deleted components
		for (int i = partiallyDeletedComponents.size() - 1; i >= 0 && mol != null; i--) {
			Molecule component = (Molecule) partiallyDeletedComponents.get(i);
			long componentId = mol.getComponentID(component);
			if (componentId != -1) {
				mol.splitDisconnectedComponent(componentId);
			}
		}
		
		restoreNonReactionIfPossible();
		rebuildReaction();

		// Once the document is empty, the view transform is reset.
		if (document.isEmpty()) {
			setIdentityTransform();
		}
		reset0();
	}
	
	public void removeObject(MDocument doc, MObject obj) { 
		MObject objToRemove = obj;
		// an internally selected part is removed with its container, except for non-arrow polylines
		if (obj.isInternalSelectable()) {
			objToRemove = getContainerMObject(obj);
			if (objToRemove.getClass().getName().indexOf("MPolyline") != -1 && !((MPolyline) objToRemove).isArrow()) {
				objToRemove = obj;
			}
		}
		Sgroup sgroup = null;
		if (objToRemove instanceof MBracket) {
			// The bracket's sgroup is found before the bracket leaves the document.
			sgroup = findContainingSgroup((MBracket) objToRemove);
		}
		doc.removeObject(objToRemove);
		selectionDoc.removeObject(objToRemove);
		if (sgroup != null) {
			if (sgroup.getType() == Sgroup.ST_SRU) {
				((RepeatingUnitSgroup) sgroup).removeStarAtoms();
			}
			// Empty child sgroups of type 10 are ungrouped before their parent.
			for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
				if (sgroup.getChildSgroup(i).getType() == Sgroup.ST_DATA) {
					if (sgroup.getChildSgroup(i).isEmpty()) {
						getMol().ungroupSgroup(sgroup.getChildSgroup(i), 0);
					}
				}
			}
			getMol().ungroupSgroup(sgroup, 0);
		}
		if (RxnMolecule.getReaction(getMol()) != null && objToRemove instanceof MRArrow) {
			restoreNonReactionIfPossible();
			rebuildReaction();
			simplifyToMolecule();
		}
	}
	
	/**
	 * Removes the multicenter sgroup that is broken by deleting the given atom.
	 */
	public void removeBrokenSgroup(MolAtom fromAtom) {
		MoleculeGraph mol = fromAtom.getParent();
		if (mol != null && mol instanceof Molecule) {
			Molecule umol = (Molecule) mol;
			// Atom number 137 is the multicenter atom itself. Deleting it dissolves its whole
			// multicenter sgroup.
			if (fromAtom.getAtno() == MolAtom.MULTICENTER) { // multicenter atom
				umol.ungroupSgroup(umol.findContainingMulticenterSgroup(fromAtom));
			} else {
				Sgroup sgroup = umol.findSmallestSgroupContaining(fromAtom);
				// A multicenter sgroup left with only one atom is dissolved.
				if (sgroup instanceof MulticenterSgroup && sgroup.getAtomCount() == 1) {
					umol.ungroupSgroup(sgroup);
				}
			}
		}
	}
	
	public boolean hasMappedAtom() {
		boolean result = false;

		// Checks the selection when it has atoms, otherwise the whole molecule. Only a map number
		// above 0 counts.
		MoleculeGraph mgraph = selectionDoc.getMainMoleculeGraph();
		if (mgraph == null || mgraph.isEmpty()) {
			mgraph = getMol();
		}

		for (int i = 0; !result && i < mgraph.getAtomCount(); i++) {
			if (mgraph.getAtom(i).getAtomMap() > 0) {
				result = true;
			}
		}

		return result;
	}
	
	public boolean hasContractableOrExpandableSgroup(boolean isContract) {
		boolean result = false;

		Molecule workmol = getMol();
		MoleculeGraph mgraph = selectionDoc.getMainMoleculeGraph();
		if (workmol.getSgroupCount() != 0) {
			// With no selected atoms, any expandable or contractable sgroup in the molecule
			// qualifies. Otherwise only sgroups of selected atoms count, and a selected SgroupAtom
			// counts as expandable.
			if (mgraph.isEmpty()) {
				Sgroup sgroup = workmol.findExpandableSgroup();
				boolean expandableSgroup = sgroup != null;
				sgroup = workmol.findContractableSgroup();
				boolean contractableSgroup = sgroup != null;
				result = (expandableSgroup && !isContract)
						|| (contractableSgroup && isContract);
			} else {
				boolean expandableSgroupAtom = false;
				boolean contractableSgroupAtom = false;
				for (int i = 0; i < mgraph.getAtomCount(); i++) {
					MolAtom ma = mgraph.getAtom(i);
					if (ma instanceof SgroupAtom) {
						expandableSgroupAtom = true;
						continue;
					}
					Sgroup sgroup = workmol.findSgroupContaining(ma);
					if (sgroup == null) {
						continue;
					}
					if (sgroup instanceof Expandable) {
						expandableSgroupAtom |= !((Expandable) sgroup).isExpanded();
					}
					if (sgroup instanceof Expandable) {
						contractableSgroupAtom |= ((Expandable) sgroup).isExpanded();
					}
				}
				result = (expandableSgroupAtom && !isContract)
						|| (contractableSgroupAtom && isContract);
			}
		}

		return result;
	}

	public boolean hasUngroupableGroup() {
		return hasUngroupableGroup(getSetOfAllOrSelectedAtoms());
	}

	public boolean hasUngroupableGroup(Set atoms) {
		Molecule mol = getMol();
		if (mol instanceof RgMolecule && ((RgMolecule) mol).hasRgroupContainedBy(atoms)) {
			return true;
		}
		Iterator iter = atoms.iterator();
		while (iter.hasNext()) {
			MolAtom atom = (MolAtom) iter.next();
			if (atom instanceof SgroupAtom) {
				return true;
			}
			Sgroup sgroup = mol.findSgroupContaining(atom);
			// Data and multicenter sgroups cannot be ungrouped this way. An R-group contained in
			// the atoms already counts.
			if (sgroup != null && !(sgroup instanceof DataSgroup) // exclude
																			// data sgroups
					&& !(sgroup instanceof MulticenterSgroup)) {// exclude multicenter
																// sgroups also
				return true;
			}
		}
		return false;
	}
	
	private ArrayList<MBracket> getBrackets() {
		List objectList = selectionDoc.getAllObjects();

		ArrayList<MBracket> brackets = new ArrayList<>();
		if (objectList.size() == 0) { // empty arrayList
			return brackets;
		}

		for (int i = 0; i < objectList.size(); i++) {
			if (objectList.get(i) instanceof MBracket) {
				MBracket mb = (MBracket) objectList.get(i);
				// Only brackets with orientation 4 are collected.
				if (mb.getBracketOrientation() == MBracket.T_SINGLE) {
					brackets.add((MBracket) objectList.get(i));
				}
			}
		}
		return brackets;
	}

	public boolean isBracketMergePossible() {
		ArrayList brackets = getBrackets();
		if (brackets.size() != 2) {
			return false;
		}
		Sgroup sgroup1 = findContainingSgroup((MBracket) brackets.get(0));
		Sgroup sgroup2 = findContainingSgroup((MBracket) brackets.get(1));
		if (sgroup1 != sgroup2) {
			return false;
		}
		// A merge needs exactly two such brackets belonging to the same sgroup of type 2.
		return sgroup1 != null && sgroup1.getType() == Sgroup.ST_SRU;
	}

	public Sgroup findContainingSgroup(MBracket bracket) {
		// Brackets and sgroups live in the document molecule, so the search never looks at the
		// selection copy. The first sgroup that owns an equal bracket wins.
		Molecule mol = getMol(); // not selectionmol !!
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			ArrayList brackets = sg.getBrackets();
			if (brackets != null) {
				for (int j = 0; j < brackets.size(); j++) {
					if (((MBracket) brackets.get(j)).equals(bracket)) {
						return sg;
					}
				}
			}
		}
		return null;
	}

	public Sgroup findContainingSgroup(MolAtom[] atoms) {
		Molecule mol = getMol(); // not selectionmol !!
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			Sgroup sg = mol.getSgroup(i);
			// Matches only an sgroup whose atom count equals the array length and that contains
			// every given atom.
			if (sg.getAtomCount() == atoms.length) {
				boolean allcontained = true;
				for (int j = 0; j < atoms.length && allcontained; j++) {
					allcontained &= sg.indexOf(atoms[j]) >= 0;
				}
				if (allcontained) {
					return sg;
				}
			}
		}
		return null;
	}
	
	public boolean isSgroupCreationPossible() {
		MoleculeGraph mol = selectionDoc.getMainMoleculeGraph();
		int atomCount = mol.getAtomCount();
		// An empty selection is refused. Otherwise all selected atoms must share one parent graph.
		boolean result = atomCount != 0;
		MoleculeGraph molgraph0 = null;
		for (int i = 0; i < atomCount && result; i++) {
			MoleculeGraph molgraph1 = mol.getAtom(i).getParent();
			if (molgraph0 == null) { // 1st atom
				molgraph0 = molgraph1;
			}
			if (molgraph0 != molgraph1) {
				// two or more atoms belong to different molecules
				result = false;
			}
		}
		return result;
	}
	
	public Object getDataSgroupObject(Object whereFrom) {
		Object sgroupObj = null;

		MSelectionDocument mdoc = whereFrom instanceof MSelectionDocument ? (MSelectionDocument) whereFrom : null;

		// With two objects, the second one decides: a bracket of an existing sgroup when no atoms
		// are selected, or a rectangle point, which yields its parent rectangle. With one object,
		// a single atom is preferred over a single bond.
		if (mdoc.getObjectCount() == 2) {
			if (mdoc.getObject(1) instanceof MBracket
					&& mdoc.getMainMoleculeGraph().getAtomCount() == 0
					&& findContainingSgroup((MBracket) mdoc.getObject(1)) != null) {
				sgroupObj = mdoc.getObject(1);
			} else if (mdoc.getObject(1) instanceof MRectanglePoint) {
				sgroupObj = ((MRectanglePoint) mdoc.getObject(1)).getParentRect();
			}
		} else if (mdoc.getObjectCount() == 1) {
			if (mdoc.getMainMoleculeGraph().getAtomCount() == 1) {
				sgroupObj = mdoc.getMainMoleculeGraph().getAtom(0);
			} else if (mdoc.getMainMoleculeGraph().getBondCount() == 1) {
				sgroupObj = mdoc.getMainMoleculeGraph().getBond(0);
			}
		}
		return sgroupObj;
	}
	
	public boolean isDataSgroupCreationPossible(MSelectionDocument mdoc) {
		Object sgroupObj = getDataSgroupObject(mdoc);

		int numberOfItems = 0; // unused
		boolean singleBracketOrPolyline = false;
		boolean singleAtomOrBond = false;
		// The editor's own selection with no single target still allows creation.
		if (mdoc == getSelectionDocument()
				&& sgroupObj == null) {
			singleAtomOrBond = true;
		} else if (sgroupObj != null
				&& (sgroupObj instanceof MBracket || sgroupObj instanceof MRectanglePoint)) {
			singleBracketOrPolyline = true;
		} else {
			singleAtomOrBond = sgroupObj instanceof MolAtom || sgroupObj instanceof MolBond;
		}

		return singleAtomOrBond || singleBracketOrPolyline;
	}

	public boolean isAutoAtomMappingPossible() {
		return true;
	}

	public boolean hasDataSgroup() { // has selected or pointed dataGroup
		return (getCurrentDataSgroup() != null);
	}

	public DataSgroup getCurrentDataSgroup() {// possible to have selection and
												// pointedGroup, return with: S
												// then P
		DataSgroup sgroup = getSelectedDataSgroup();
		if (sgroup == null) {
			sgroup = getPointedDataSgroup();
		}
		return sgroup;
	}

    /**
     * Lookup order matters. A data Sgroup under the pointer coordinates wins, then one holding the
     * pointed atom, then a pointed Sgroup if it is a data Sgroup, then one holding either end of a
     * pointed bond, atom1 before atom2. Returns null when nothing matches.
     */
    public DataSgroup getPointedDataSgroup() {
        final Molecule mol = this.getMol();
        final DPoint3 pointerPos = this.getPointerPos();
        final Sgroup sgroupAt = this.findSgroupAt(pointerPos.x, pointerPos.y);
        if (sgroupAt instanceof DataSgroup) {
            return (DataSgroup) sgroupAt;
        }
        final PointedObject pointedObject = this.getPointedObject();
        if (pointedObject instanceof AtomPO) {
            final DataSgroup dataSgroupOfAtom = this.getDataSgroupOfAtom(((AtomPO) pointedObject).getAtom(), mol);
            if (dataSgroupOfAtom != null) {
                return dataSgroupOfAtom;
            }
        } else if (pointedObject instanceof SgroupPO) {
            final SgroupPO sgroupPO = (SgroupPO) pointedObject;
            if (sgroupPO.getSgroup() instanceof DataSgroup) {
                return (DataSgroup) sgroupPO.getSgroup();
            }
        } else if (pointedObject instanceof BondPO) {
            final BondPO bondPO = (BondPO) pointedObject;
            final DataSgroup dataSgroupOfAtom2 = this.getDataSgroupOfAtom(bondPO.getBond().getAtom1(), mol);
            if (dataSgroupOfAtom2 != null) {
                return dataSgroupOfAtom2;
            }
            final DataSgroup dataSgroupOfAtom3 = this.getDataSgroupOfAtom(bondPO.getBond().getAtom2(), mol);
            if (dataSgroupOfAtom3 != null) {
                return dataSgroupOfAtom3;
            }
        }
        return null;
    }

    /**
     * Returns the data Sgroup of the first selected atom, in selection order, that belongs to one.
     * Null for an empty selection or when no selected atom is in a data Sgroup.
     */
    public DataSgroup getSelectedDataSgroup() {
        final Molecule mol = this.getMol();
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        for (int i = 0; i < mainMoleculeGraph.getAtomCount(); ++i) {
            final DataSgroup dataSgroupOfAtom = this.getDataSgroupOfAtom(mainMoleculeGraph.getAtom(i), mol);
            if (dataSgroupOfAtom != null) {
                return dataSgroupOfAtom;
            }
        }
        return null;
    }

    /**
     * Sgroup atoms are never matched. Otherwise the first data Sgroup in the molecule's Sgroup
     * order that contains the atom is returned, so with overlapping data Sgroups the lower index
     * wins.
     */
    private DataSgroup getDataSgroupOfAtom(final MolAtom molAtom, final Molecule molecule) {
        if (!(molAtom instanceof SgroupAtom)) {
            for (int i = 0; i < molecule.getSgroupCount(); ++i) {
                final Sgroup sgroup = molecule.getSgroup(i);
                if (sgroup instanceof DataSgroup && sgroup.indexOf(molAtom) != -1) {
                    return (DataSgroup) sgroup;
                }
            }
        }
        return null;
    }

    public boolean isLinkNodeCreationPossible() {
        this.getMol();
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        final int atomCount = mainMoleculeGraph.getAtomCount();
        // True only for exactly one or three selected atoms lying in a single fragment. Two
        // selected atoms, or three spread over two fragments, give false.
        return (atomCount == 1 || atomCount == 3) && mainMoleculeGraph.getFragCount() == 1;
    }

    /**
     * Record layout: tag byte 11, the command byte, then the flag. writeByte keeps only the low 8
     * bits of n. A write failure is printed and the edit is still applied.
     */
    public synchronized boolean edit(final int n, final boolean b) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(11);
                this.outputStream.writeByte(n);
                this.outputStream.writeBoolean(b);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.edit0(n, b);
    }

    private boolean edit0(final int n, final boolean b) {
        boolean b2 = false;
        final Molecule mol = this.getMol();
        switch (n) {
            case ENDDRAG: {
                b2 = true;
                this.sketchMode.buttonUp(0, b);
                this.dragged = false;
                this.mouseInside = true;
                if (!b) {
                    // Releasing with false discards the drag. The document is restored from a
                    // clone of the history copy, so later edits cannot alter the stored entry.
                    this.setDocument(this.history.getDocument().cloneDocument(), false);
                    this.sketchMode.reset();
                    break;
                }
                break;
            }
            case HYDROGENIZE: {
                try {
                    // Runs under the molecule lock. Any Throwable goes to internalError and
                    // nothing is historized. History is written only when hydrogenize reports a
                    // change.
                    synchronized (mol.getLock()) {
                        b2 = this.hydrogenize(b);
                    }
                } catch (Throwable t) {
                    this.internalError(t);
                    break;
                }
                if (b2) {
                    this.historize();
                    break;
                }
                break;
            }
            case LP_ADD_OR_REMOVE: {
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph selectionMolecule = mol;
                        if (this.hasSelection()) {
                            selectionMolecule = this.getSelectionMolecule();
                        }
                        final int atomCount = selectionMolecule.getAtomCount();
                        if (b) {
                            selectionMolecule.addExplicitLonePairs();
                        } else {
                            selectionMolecule.removeExplicitLonePairs();
                        }
                        // Lone pairs count as atoms here, so a changed atom count signals that
                        // something was added or removed. A no-op leaves the history untouched.
                        b2 = (selectionMolecule.getAtomCount() != atomCount);
                    }
                } catch (Throwable t2) {
                    this.internalError(t2);
                    break;
                }
                if (b2) {
                    this.historize();
                    break;
                }
                break;
            }
            case ABSSTEREO: {
                synchronized (mol.getLock()) {
                    this.getSelectionMolecule();
                    this.setAbsStereo(mol, b);
                    this.invalidateNameTextBox();
                }
                // Unlike the other cases this one is always historized and returns true, even when
                // the flag already had the requested value.
                this.historize();
                b2 = true;
                break;
            }
        }
        return b2;
    }

    /**
     * With an empty selection the flag goes on the whole molecule; otherwise only on the graphs
     * the selection contains.
     */
    private void setAbsStereo(final Molecule molecule, final boolean b) {
        final SelectionMolecule selectionMolecule = this.getSelectionMolecule();
        if (selectionMolecule.isEmpty()) {
            molecule.setAbsStereo(b);
        } else {
            this.setAbsStereoInSelection(molecule, selectionMolecule, b);
        }
    }

    /**
     * An empty selection is passed on as null, which the checker treats as every graph being
     * targeted. True when at least one targeted graph would change.
     */
    public boolean canSetAbsStereo(final boolean b) {
        final Molecule mol = this.getMol();
        final SelectionMolecule selectionMolecule = this.getSelectionMolecule();
        return this.canSetAbsStereoInSelection(mol, selectionMolecule.isEmpty() ? null : selectionMolecule, b);
    }

    /**
     * With R-groups, the root (or, in a reaction, each selected component) and every selected
     * R-group member get the flag separately. A graph not contained in the selection is left
     * alone.
     */
    private void setAbsStereoInSelection(final Molecule molecule, final SelectionMolecule selectionMolecule, final boolean b) {
        final RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        final RgMoleculeGraphIface rgMoleculeGraphIface = (molecule instanceof RgMoleculeGraphIface) ? ((RgMoleculeGraphIface) molecule) : null;
        if (rgMoleculeGraphIface != null && rgMoleculeGraphIface.getRgroupCount() > 0) {
            final MoleculeGraph rootG = rgMoleculeGraphIface.getRootG();
            if (reaction != null) {
                this.setAbsStereoForReactionComponent(reaction, selectionMolecule, b);
            } else if (selectionMolecule.contains(rootG)) {
                rootG.setAbsStereo(b);
            }
            for (int rgroupCount = rgMoleculeGraphIface.getRgroupCount(), i = 0; i < rgroupCount; ++i) {
                for (int rgroupMemberCount = rgMoleculeGraphIface.getRgroupMemberCount(i), j = 0; j < rgroupMemberCount; ++j) {
                    final MoleculeGraph rgroupMemberG = rgMoleculeGraphIface.getRgroupMemberG(i, j);
                    if (selectionMolecule.contains(rgroupMemberG)) {
                        rgroupMemberG.setAbsStereo(b);
                    }
                }
            }
        } else if (reaction != null) {
            this.setAbsStereoForReactionComponent(reaction, selectionMolecule, b);
        } else if (selectionMolecule.contains(molecule)) {
            molecule.setAbsStereo(b);
        }
    }

    /**
     * Mirrors setAbsStereoInSelection but only reports whether any targeted graph's flag differs
     * from b. A null selection targets everything.
     */
    private boolean canSetAbsStereoInSelection(final Molecule molecule, final SelectionMolecule selectionMolecule, final boolean b) {
        final RxnMolecule reaction = RxnMolecule.getReaction(molecule);
        final RgMoleculeGraphIface rgMoleculeGraphIface = (molecule instanceof RgMoleculeGraphIface) ? ((RgMoleculeGraphIface) molecule) : null;
        if (rgMoleculeGraphIface != null && rgMoleculeGraphIface.getRgroupCount() > 0) {
            final MoleculeGraph rootG = rgMoleculeGraphIface.getRootG();
            if (reaction != null) {
                if (this.canSetAbsStereoForReactionComponent(reaction, selectionMolecule, b)) {
                    return true;
                }
            } else if ((selectionMolecule == null || selectionMolecule.contains(rootG)) && rootG.isAbsStereo() != b) {
                return true;
            }
            for (int rgroupCount = rgMoleculeGraphIface.getRgroupCount(), i = 0; i < rgroupCount; ++i) {
                for (int rgroupMemberCount = rgMoleculeGraphIface.getRgroupMemberCount(i), j = 0; j < rgroupMemberCount; ++j) {
                    final MoleculeGraph rgroupMemberG = rgMoleculeGraphIface.getRgroupMemberG(i, j);
                    if ((selectionMolecule == null || selectionMolecule.contains(rgroupMemberG)) && rgroupMemberG.isAbsStereo() != b) {
                        return true;
                    }
                }
            }
        } else {
            if (reaction != null) {
                return this.canSetAbsStereoForReactionComponent(reaction, selectionMolecule, b);
            }
            if (selectionMolecule != null && !selectionMolecule.contains(molecule)) {
                return false;
            }
            if (molecule.isAbsStereo() != b) {
                return true;
            }
        }
        return false;
    }

    private void setAbsStereoForReactionComponent(final RxnMolecule rxnMolecule, final SelectionMolecule selectionMolecule, final boolean b) {
        // Walks the reaction component type indices 0 to 2.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxnMolecule.getComponentCount(i); ++j) {
                final Molecule component = rxnMolecule.getComponent(i, j);
                if (selectionMolecule.contains(component)) {
                    component.setAbsStereo(b);
                }
            }
        }
    }

    private boolean canSetAbsStereoForReactionComponent(final RxnMolecule rxnMolecule, final SelectionMolecule selectionMolecule, final boolean b) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < rxnMolecule.getComponentCount(i); ++j) {
                final Molecule component = rxnMolecule.getComponent(i, j);
                if ((selectionMolecule == null || selectionMolecule.contains(component)) && component.isAbsStereo() != b) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Without a selection the whole molecule is processed, and piece, if present, gets the same
     * change. The returned flag is the target graph's result, taken before its valence check.
     */
    private boolean hydrogenize(final boolean b) {
        MoleculeGraph selectionMolecule = this.getMol();
        if (this.hasSelection()) {
            selectionMolecule = this.getSelectionMolecule();
        } else if (this.piece != null) {
            this.piece.hydrogenize(b);
        }
        final boolean hydrogenize = selectionMolecule.hydrogenize(b);
        selectionMolecule.valenceCheck();
        return hydrogenize;
    }

    /**
     * Record layout: tag byte 12, the command byte, then a 4-byte int. Write failures are printed
     * and the edit still runs.
     */
    public synchronized boolean edit(final int n, final int n2) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(12);
                this.outputStream.writeByte(n);
                this.outputStream.writeInt(n2);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.edit0(n, n2);
    }

    /**
     * index is an atom or bond index into the graph union, depending on the command. Every command
     * that yields true is historized at the end.
     */
    private boolean edit0(final int n, final int index) {
        final Molecule mol = this.getMol();
        final MoleculeGraph graphUnion = mol.getGraphUnion();
        final Object lock = mol.getLock();
        boolean b = false;
        switch (n) {
            case RMNODE: {
                final MolAtom atom = graphUnion.getAtom(index);
                this.ungroupSgroupOf(atom, true);
                b = this.callBoolean("AtomActions.remove", atom);
                break;
            }
            case RMEDGE: {
                synchronized (lock) {
                    this.removeBond(graphUnion, index);
                }
                b = true;
                break;
            }
            case RGROUP_APO: {
                this.ungroupSgroupOfAPO(graphUnion.getAtom(index), true);
                this.changeAttach(index);
                b = true;
                break;
            }
            case HALIGNTOBOND: {
                this.alignToBond(index, false);
                b = true;
                break;
            }
            case VALIGNTOBOND: {
                this.alignToBond(index, true);
                b = true;
                break;
            }
            case RXN_GROUPFRAGS: {
                this.rxnGroupFrags(index, true);
                b = true;
                break;
            }
            case BRANCH: {
                // branching is not recorded in the history
                return (this.branch(graphUnion.getAtom(index)) != 0);
            }
            case SGROUP_CONTRACT:
            case SGROUP_EXPAND:
            case SGROUP_UNGROUP:
            case SGROUP_REMOVE: {
                // Commands 17 to 20 are passed on with their index as one int pair.
                b = this.callBoolean("SgroupUtil.editSgroup", new int[]{n, index});
                break;
            }
            case AROMATIZE:
            case DEAROMATIZE: {
                try {
                    synchronized (mol.getLock()) {
                        MoleculeGraph selectionMolecule = mol;
                        if (this.hasSelection()) {
                            selectionMolecule = this.getSelectionMolecule();
                        }
                        // Command 21 aromatizes with index as the method argument; 22
                        // dearomatizes.
                        if (n == AROMATIZE) {
                            selectionMolecule.aromatize(index);
                        } else {
                            selectionMolecule.aromatize(false);
                        }
                        b = true;
                    }
                } catch (Throwable t) {
                    this.internalError(t);
                    break;
                }
                break;
            }
            case RXN_GROUPSPLIT: {
                this.rxnGroupFrags(index, false);
                b = true;
                break;
            }
        }
        if (b) {
            this.historize();
        }
        return b;
    }

    /**
     * The reaction component ID is read while the bond still belongs to a component. The bond
     * leaves the selection before the molecule. The component is split afterwards because the
     * removal may have disconnected it.
     */
    private void removeBond(final MoleculeGraph moleculeGraph, final int n) {
        final Molecule mol = this.getMol();
        this.getDocument();
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        final MolBond bond = moleculeGraph.getBond(n);
        final RxnMolecule reaction = RxnMolecule.getReaction(mol);
        long componentID = -1L;
        if (reaction != null) {
            componentID = reaction.getComponentID(bond);
        }
        this.ungroupSgroupOf(bond);
        mainMoleculeGraph.removeBond(bond);
        mol.removeBond(bond);
        if (componentID != -1L) {
            reaction.splitDisconnectedComponent(componentID);
        }
    }

    /**
     * Does nothing outside a reaction. With b true the selection is copied into piece and added as
     * one merged component of type n. With b false the selected component is split into fragments.
     * Either way the selection is cleared and an R-group molecule gets the reaction as root.
     */
    private void rxnGroupFrags(final int n, final boolean b) {
        final Molecule mol = this.getMol();
        synchronized (mol.getLock()) {
            final RxnMolecule reaction = RxnMolecule.getReaction(mol);
            if (reaction != null) {
                final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
                final Molecule piece = new Molecule();
                mainMoleculeGraph.clonelesscopy(piece);
                if (b) {
                    reaction.addMergedComponent(piece, n);
                } else if (mainMoleculeGraph.getAtomCount() != 0) {
                    final long componentID = reaction.getComponentID(mainMoleculeGraph.getAtom(0));
                    final MoleculeGraph[] frags = piece.findFrags(Molecule.class);
                    if (!reaction.getComponent(componentID).isEmpty()) {
                        // the fragment closest to the component center stays in the component
                        final DPoint3 calcCenter = reaction.getComponent(componentID).calcCenter();
                        double distance = ((Molecule) frags[0]).calcCenter().distance(calcCenter);
                        int n2 = 0;
                        Molecule molecule;
                        for (int i = 1; i < frags.length; ++i) {
                            molecule = (Molecule) frags[i];
                            final double distance2;
                            // Ties keep the earlier fragment, since only a strictly smaller
                            // distance replaces the best one.
                            if ((distance2 = molecule.calcCenter().distance(calcCenter)) < distance) {
                                distance = distance2;
                                n2 = i;
                            }
                        }
                        for (int j = 0; j < frags.length; ++j) {
                            if (j != n2) {
                                molecule = (Molecule) frags[j];
                                // Every fragment except the closest becomes a new component of
                                // type n.
                                reaction.addComponent(molecule, n, true);
                            }
                        }
                        reaction.getComponent(componentID).fuse(frags[n2]);
                    }
                }
                if (mol instanceof RgMolecule) {
                    ((RgMolecule) mol).setRoot(reaction);
                }
                mainMoleculeGraph.removeAll();
            }
        }
    }

    /**
     * Toggles the attachment value of atom n; values handled here are 0 to 3. Only atoms in the
     * same fragment, by fragIds indexed like the graph union, are adjusted with it. Every atom
     * whose value changes is valence-checked at the end.
     */
    private void changeAttach(final int n) {
        final Molecule mol = this.getMol();
        final MoleculeGraph graphUnion = mol.getGraphUnion();
        final int[] fragIds = graphUnion.getFragIds();
        final int n2 = fragIds[n];
        final MolAtom atom = graphUnion.getAtom(n);
        final Sgroup sgroupContaining = mol.findSgroupContaining(atom);
        final int attach = atom.getAttach();
        final List<MolAtom> list = new ArrayList<MolAtom>();
        list.add(atom);
        if (attach != 0) {
            // An atom at 1 moves to 3; one at 2 or 3 is cleared to 0.
            final int n3 = (attach == 1) ? 3 : 0;
            atom.setAttach(n3, sgroupContaining);
            Sgroup sgroupContaining2;
            MolAtom atom2;
            int attach2;
            for (int k = fragIds.length - 1; k >= 0; --k) {
                if (fragIds[k] == n2 && k != n) {
                    sgroupContaining2 = mol.findSgroupContaining(atom);
                    atom2 = graphUnion.getAtom(k);
                    attach2 = atom2.getAttach();
                    if (attach2 > 0) {
                        // Clearing renumbers another atom's 2 to 1. Moving to 3 clears all other
                        // attachment values in the fragment.
                        if (n3 == 0) {
                            if (attach2 == 2) {
                                attach2 = 1;
                            }
                        } else {
                            attach2 = 0;
                        }
                        atom2.setAttach(attach2, sgroupContaining2);
                        list.add(atom2);
                    }
                }
            }
        } else {
            // Finds the highest attachment value among the other atoms of the fragment; atom3 is
            // the atom holding it.
            int n4 = 0;
            MolAtom atom3 = null;
            MolAtom atom4;
            int attach3;
            for (int l = fragIds.length - 1; l >= 0; --l) {
                if (fragIds[l] == n2 && l != n) {
                    atom4 = graphUnion.getAtom(l);
                    if ((attach3 = atom4.getAttach()) > n4) {
                        n4 = attach3;
                        atom3 = atom4;
                    }
                }
            }
            // With no implicit hydrogens, one explicit hydrogen ligand that could be implicit is
            // removed.
            if (atom.getImplicitHcount() == 0) {
                final MolAtom hLigand = getHLigand(atom);
                if (hLigand != null) {
                    mol.removeAtom(hLigand);
                }
            }
            // If the others' highest is 0, this atom gets 1; if 1, it gets 2. If another atom
            // holds 2, that atom is cleared and this one takes 2. If another holds 3, it is
            // cleared and this one gets 1.
            if (n4 < 2) {
                atom.setAttach(n4 + 1, sgroupContaining);
            } else {
                atom3.setAttach(0);
                atom.setAttach((n4 == 2) ? 2 : 1, sgroupContaining);
                list.add(atom3);
            }
        }
        atom.setImplicitHcount(0);
        for (int n5 = 0; n5 < list.size(); ++n5) {
            list.get(n5).valenceCheck();
        }
    }

    /**
     * Scans ligands from the last bond backwards. Returns the first one that could be an implicit
     * hydrogen, or null.
     */
    private static MolAtom getHLigand(final MolAtom molAtom) {
        MolAtom ligand = null;
        for (int i = molAtom.getBondCount() - 1; i >= 0; --i) {
            ligand = molAtom.getLigand(i);
            if (ligand.isImplicitizableH(0)) {
                break;
            }
            ligand = null;
        }
        return ligand;
    }

    /**
     * Rotates the bond's fragment, plus every fragment containing a selected atom, about the bond
     * midpoint. The bond ends up horizontal when b is false and vertical when b is true.
     */
    private void alignToBond(final int index, final boolean b) {
        final MoleculeGraph graphUnion = this.getMol().getGraphUnion();
        synchronized (graphUnion.getLock()) {
            final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
            final MolBond bond = graphUnion.getBond(index);
            final MolAtom atom1 = bond.getAtom1();
            final MolAtom atom2 = bond.getAtom2();
            final SelectionMolecule selectionMolecule = new SelectionMolecule();
            graphUnion.findFrag(graphUnion.indexOf(atom1), selectionMolecule);
            for (int i = mainMoleculeGraph.getAtomCount() - 1; i >= 0; --i) {
                graphUnion.findFrag(graphUnion.indexOf(mainMoleculeGraph.getAtom(i)), selectionMolecule);
            }
            bond.getLength();
            final double n;
            final double n2;
            // Signs are normalized so the rotation stays within ±90° and the bond direction is not
            // reversed. With atoms at (0,0) and (1,1) and b false, atan2(-1, 1) = -45°, turning
            // direction (1,1) into (1.414, 0). With b true it is atan2(1, 1) = +45°, giving (0,
            // 1.414).
            if (b) {
                if (atom2.getY() - atom1.getY() > 0.0) {
                    n = atom2.getY() - atom1.getY();
                    n2 = atom2.getX() - atom1.getX();
                } else {
                    n = -(atom2.getY() - atom1.getY());
                    n2 = -(atom2.getX() - atom1.getX());
                }
            } else if (atom2.getX() - atom1.getX() > 0.0) {
                n = atom2.getX() - atom1.getX();
                n2 = -(atom2.getY() - atom1.getY());
            } else {
                n = -(atom2.getX() - atom1.getX());
                n2 = atom2.getY() - atom1.getY();
            }
            final double atan2 = Math.atan2(n2, n);
            final DPoint3 rotCenter = new DPoint3((atom1.getX() + atom2.getX()) / 2.0, (atom1.getY() + atom2.getY()) / 2.0, 0.0);
            // The shared matrix is overwritten on each call.
            final CTransform3D transformMatrix = this.transformMatrix;
            transformMatrix.setRotation(0.0, 0.0, 1.0, atan2);
            transformMatrix.setRotationCenter(rotCenter);
            selectionMolecule.transform(transformMatrix);
        }
    }

    /**
     * Record layout: tag byte 13, the command byte, then an 8-byte double.
     */
    public synchronized void edit(final int n, final double n2) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(13);
                this.outputStream.writeByte(n);
                this.outputStream.writeDouble(n2);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.edit0(n, n2);
    }

    /**
     * Grows the selection in place to the whole fragments of its atoms and returns that same
     * graph. Needs at least one selected atom, since the molecule is taken from atom 0. The atom
     * count is re-read on each pass, so atoms added by findFrag are visited too.
     */
    private MoleculeGraph expandSelectionMol() {
        final MoleculeGraph mainMoleculeGraph = this.selectionDoc.getMainMoleculeGraph();
        final Molecule molecule = (Molecule) mainMoleculeGraph.getAtom(0).getParent();
        final MoleculeGraph graphUnion = molecule.getGraphUnion();
        for (int i = 0; i < mainMoleculeGraph.getAtomCount(); ++i) {
            graphUnion.findFrag(graphUnion.indexOf(mainMoleculeGraph.getAtom(i)), mainMoleculeGraph);
        }
        return mainMoleculeGraph;
    }

    /**
     * Record layout: tag byte 14, the command byte, the string length as an int, then two bytes
     * per char.
     */
    public synchronized boolean edit(final int n, final String s) {
        if (this.outputStream != null) {
            try {
                this.outputStream.writeByte(14);
                this.outputStream.writeByte(n);
                this.outputStream.writeInt(s.length());
                this.outputStream.writeChars(s);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return this.edit0(n, s);
    }

    private boolean edit0(final int n, String s) {
        final Object lock = this.getMol().getLock();
        int intValue = -1;
        // for these edit types the first character of the argument is a numeric parameter
        if (n == SGROUP_CREATE_MUL || (n >= SGROUP_CREATE_COM && n <= SGROUP_CREATE_LSRU)) {
            // For command 11, "3abc" gives intValue 3 and s "abc". Only one digit is read, so the
            // parameter is 0 to 9. A non-digit first character throws NumberFormatException and an
            // empty argument throws an index exception.
            intValue = Integer.valueOf(s.substring(0, 1));
            s = s.substring(1);
        }
        // Handled commands return true unless their case sets b; unknown ones return false.
        boolean b = true;
        switch (n) {
            case SGROUP_CREATE_SUP: {
                synchronized (lock) {
                    this.createSuperatomSgroup(s);
                }
                this.invalidateNameTextBox();
                break;
            }
            case SGROUP_CREATE_MUL: {
                synchronized (lock) {
                    this.createMultipleSgroup(s, intValue);
                }
                break;
            }
            case SGROUP_ATTACH_DATA:
            case SGROUP_EDIT_DAT: {
                synchronized (lock) {
                    b = this.attachData(s, n);
                    // This break leaves the switch, not just the synchronized block, so commands
                    // 13 and 32 do not fall into 12.
                    break;
                }
            }
            case SGROUP_CREATE_DAT: {
                synchronized (lock) {
                    this.createDataSgroup(s);
                }
                break;
            }
            case SGROUP_CREATE_COM: {
                synchronized (lock) {
                    this.createComponentSgroup(Sgroup.ST_COMPONENT, s, true, intValue);
                }
                break;
            }
            case SGROUP_CREATE_MIX: {
                synchronized (lock) {
                    this.createComponentSgroup(Sgroup.ST_MIXTURE, s, false, intValue);
                }
                break;
            }
            case SGROUP_CREATE_FOR: {
                synchronized (lock) {
                    this.createComponentSgroup(Sgroup.ST_FORMULATION, s, false, intValue);
                }
                break;
            }
            case SGROUP_CREATE_SRU:
            case SGROUP_CREATE_RSRU:
            case SGROUP_CREATE_ANYPOLYMER:
            case SGROUP_CREATE_COPOLYMER:
            case SGROUP_CREATE_ALTERNATING_COPOLYMER:
            case SGROUP_CREATE_BLOCK_COPOLYMER:
            case SGROUP_CREATE_RANDOM_COPOLYMER:
            case SGROUP_CREATE_CROSSLINK:
            case SGROUP_CREATE_GRAFT:
            case SGROUP_CREATE_MODIFICATION:
            case SGROUP_CREATE_LSRU: {
                synchronized (lock) {
                    this.createPolymerSgroup(s, n, intValue);
                }
                break;
            }
            case SGROUP_CREATE_GENERIC:
            case SGROUP_CREATE_MER:
            case SGROUP_CREATE_MONOMER: {
                synchronized (lock) {
                    this.createSimpleSgroup(s, n, intValue);
                }
                break;
            }
            case RGROUP_CREATE: {
                synchronized (lock) {
                    b = this.createRgroup(s);
                    break;
                }
            }
            default: {
                return false;
            }
        }
        return b;
    }

    /**
     * Expands the selection to whole fragments and replaces it with one new atom carrying the
     * R-group number. "R" gives 0; "R5" and "5" both give 5; other text throws
     * NumberFormatException. Only a successful replacement clears the selection and is historized.
     */
    private boolean createRgroup(final String s) {
        this.expandSelectionMol();
        final MolAtom molAtom = new MolAtom(134);
        molAtom.setRgroup(s.equals("R") ? 0 : Integer.parseInt(s.startsWith("R") ? s.substring(1) : s));
        final boolean callBoolean = this.callBoolean("ChangeSelection.changeSelection", new Molecule(null, molAtom));
        if (callBoolean) {
            this.unselect();
            this.historize();
        }
        return callBoolean;
    }

    /**
     * Creates and initializes a superatom sgroup for the currently selected atoms and bonds.
     *
     * @param label superatom name.
     */
    private void createSuperatomSgroup(final String label) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        // Requires at least one selected atom, since an empty selection throws here. The parent of
        // the first atom is taken as the molecule for all of them.
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final SuperatomSgroup newSgroup = new SuperatomSgroup(mol);

        // The sgroup is placed in the hierarchy before any atom is assigned to it, so the
        // placement follows the current selection.
        addToSgroupHierarchy(mol, newSgroup);
        newSgroup.setSubscript(label);


        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        setAttachmentPoints(newSgroup);
        unselect();
        historize();
    }

    /**
     * Finds "crossing bonds" of a superatom to set attachment points (if
     * they are not specified by the user yet).
     *
     * @param sgroup  a superatom
     */
    private void setAttachmentPoints(final SuperatomSgroup sgroup) {
        final ArrayList lst = new ArrayList();
        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            if (sgroup.getAtom(i).getAttach() != 0) {
                lst.add(sgroup.getAtom(i));
            }
        }
        // User-set attachment points are kept. Crossing bonds are examined only when no atom has
        // one.
        if (lst.size() == 0) {
            final MolBond[] bonds = sgroup.findCrossingBonds();
            final MolAtom[] firstAtoms = sgroup.getCrossingAtoms(bonds);
            // Attachment points are assigned only when exactly two bonds cross the boundary. Any
            // other count leaves the atoms without them.
            if (bonds.length == 2 && firstAtoms.length == 2) {
                // Both crossing bonds leave the same atom, so that atom alone gets value 3 instead
                // of 1 and 2.
                if (firstAtoms[0] == firstAtoms[1]) {
                    firstAtoms[0].setAttach(3, sgroup);
                } else {
                    firstAtoms[0].setAttach(1, sgroup);
                    firstAtoms[1].setAttach(2, sgroup);
                    sgroup.sortXBonds();
                }
            }
        }
    }

    /**
     * Creates and initializes a Multiple Group sgroup for the currently
     * selected atoms and bonds.
     *
     * @param repCount multiplier (e.g. '12')
     * @param v bracket generation option
     */
    private void createMultipleSgroup(final String repCount, final int v) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final MultipleSgroup newSgroup = new MultipleSgroup(mol, false);

        addToSgroupHierarchy(mol, newSgroup);
        newSgroup.setSubscript(repCount);

        // assigning atoms to newSgroup
        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        // setting it as repeating unit for each atom
        for (int i = 0; i < mg.getAtomCount(); i++) {
            newSgroup.setRepeatingUnitAtom(mg.getAtom(i), true);
        }
        // auto-generating bracket coordinates
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }

    /**
     * Creates and initializes a simple sgroup with a charge location for the
     * currently selected atoms and bonds.
     *
     * @param chargeSpec specification whose last character is the charge location
     * @param sgroupType editor group type code
     * @param v bracket generation option
     */
    private void createSimpleSgroup(final String chargeSpec, final int sgroupType, final int v) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final Sgroup newSgroup = new Sgroup(mol, getSgroupType(sgroupType));

        addToSgroupHierarchy(mol, newSgroup);

        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));

        // Only the last character is parsed, so the charge location is a single digit: "ab3" gives
        // 3. An empty chargeSpec throws StringIndexOutOfBoundsException, and a non-digit throws
        // NumberFormatException.
        newSgroup.setChargeLocation(Integer.valueOf(chargeSpec.substring(chargeSpec.length() - 1, chargeSpec.length())));
        unselect();
        historize();
    }

    /**
     * Creates and initializes a Polymer sgroup for the currently selected atoms
     * and bonds.
     *
     * @param prop polymer property (connectivity, subscript)
     * @param code editor group type code
     * @param v bracket generation option
     */
    private void createPolymerSgroup(final String prop, final int code, final int v) {
        final int n = prop.length();
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        // prop layout is three connectivity characters, then the subscript, and for codes 28 and
        // 30 a final charge-location digit. For example, "abcn2" with code 28 gives connectivity
        // "abc", subscript "n" and charge location 2. prop needs at least 3 characters, or 4 for
        // those codes.
        final String connString = prop.substring(0, 3);
        final RepeatingUnitSgroup newSgroup = new RepeatingUnitSgroup(mol, connString, getSgroupType(code));

        addToSgroupHierarchy(mol, newSgroup);
        // for these codes the last character is the charge location
        if (code == SGROUP_CREATE_MER || code == SGROUP_CREATE_MONOMER) {
            newSgroup.setSubscript(prop.substring(3, n - 1));
        } else {
            newSgroup.setSubscript(prop.substring(3));
        }
        // making selected atoms children of the sgroup - needed for proper bracket generating
        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        // Star atoms are added only after the atoms have been assigned to the sgroup.
        newSgroup.addStarAtoms();
        // setting repeating unit subtype
        newSgroup.setSubType(getSgroupSubType(code));
        // merging brackets if two bonds cross each side of the selection rectangle
        if (code == SGROUP_CREATE_LSRU || code == SGROUP_CREATE_RSRU) {
            // rect is read as {x, y, width, height}. The left edge runs from (x, y) to (x, y +
            // height) and the right edge from (x + width, y) to (x + width, y + height). Brackets
            // are merged only when exactly two bonds cross each edge.
            double[] rect = sketchMode.getSelectUtil().getMolSelRect();
            if (rect != null) {
                MolBond[] leftAttach = DrawingUtil.getCrossingBonds(newSgroup.findCrossingBonds(), new DPoint3(rect[0], rect[1], 0.0), new DPoint3(rect[0], rect[1] + rect[3], 0.0), true);
                MolBond[] rightAttach = DrawingUtil.getCrossingBonds(newSgroup.findCrossingBonds(), new DPoint3(rect[0] + rect[2], rect[1], 0.0), new DPoint3(rect[0] + rect[2], rect[1] + rect[3], 0.0), true);
                if (leftAttach.length == 2 && rightAttach.length == 2) {
                    newSgroup.mergeBrackets(leftAttach[0], leftAttach[1]);
                    newSgroup.mergeBrackets(rightAttach[0], rightAttach[1]);
                }
            }
        }
        // auto-generating bracket coordinates
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));
        // Only for these codes was the last character left out of the subscript, so only they read
        // it as the charge location.
        if (code == SGROUP_CREATE_MER || code == SGROUP_CREATE_MONOMER) {
            newSgroup.setChargeLocation(Integer.valueOf(prop.substring(n - 1, n)));
        }
        unselect();
        historize();
    }
    
    /**
     * Associates a data S-group with the currently selected atoms and bonds.
     *
     * @param dataS data in the Marvin block format
     */
    private void createDataSgroup(String dataS) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        // With nothing selected, the data sgroup covers the whole molecule, which still needs at
        // least one atom.
        MoleculeGraph mol = mg.getAtomCount() == 0 ? (MoleculeGraph) getMol() : mg;
        
        final Molecule parentMol = (Molecule) mol.getAtom(0).getParent();
        final DataSgroup newSgroup = new DataSgroup(parentMol);
        fillDataSgroupFromString(newSgroup, dataS);

        addToSgroupHierarchy((Molecule) mol.getAtom(0).getParent(), newSgroup);

        for (int i = 0; i < mol.getAtomCount(); i++) {
            parentMol.setSgroupParent(mol.getAtom(i), newSgroup, true);
        }

        // Detached data starts offset by +1 in x and y from the middle of its objects; for
        // example, a middle of (2, 3) gives (3, 4).
        if (newSgroup.isDataDetached()) {
        	DPoint3 p = new DPoint3();
        	newSgroup.getObjectsMiddle(p);
        	p.x += 1;
        	p.y += 1;
        	newSgroup.setAbsoluteXY(p);
        }
        unselect();
        historize();
    }

    /**
     * Attaches data to the data sgroup <code>dataSgroupObject</code>
     * 
     * @param data data in the Marvin block format
     * @return true if the sgroup was modified
     */
    private boolean attachData(String data, int modeInd) {
        // dataSgroupObject must be set before this is called.
        final DataSgroup sgroup = dataSgroupObject;
        DPoint3 p = null;
        boolean modified = fillDataSgroupFromString(sgroup, data);
        // An existing absolute position is kept. A new one is computed only when none is set yet.
        if (sgroup.isDataDetached()) {
            p = sgroup.getAbsoluteXY();
        }
        if (modified && sgroup.isDataDetached()) {
            if (p == null) {
                p = new DPoint3();
                sgroup.getObjectsMiddle(p);
                p.x += 0.77;
                p.y += 0.77;
            }
            // An atomless data sgroup under a parent sgroup, with absolute placement and modeInd
            // 32, is placed relative to the parent's graph instead. It is shifted from the center
            // by -0.77 in x and by -(height/2 + 1.54) in y, so center (5, 5) with height 2 gives
            // (4.23, 2.46). This overrides any position kept above.
            if (sgroup.getAtomCount() == 0 && sgroup.getParentSgroup() != null && sgroup.isAbsolutePlacement() && modeInd == 32) {
                SelectionMolecule mol = sgroup.getParentSgroup().getSgroupGraph();
                p = mol.calcCenter();
                p.x -= 0.77;
                p.y -= mol.calcHeight() / 2 + 1.54;
            }
            sgroup.setAbsoluteXY(p);
        }
        unselect();
        // The selection is cleared either way, but a history entry is added only when something
        // changed.
        if (modified) {
            historize();
        }
        return modified;
    }

    /**
     * Returns S-group subtype by code.
     *
     * @param code editor group type code
     */
    private int getSgroupSubType(final int code) {
        // Codes without a case map to subtype 0.
        switch (code) {
            case SGROUP_CREATE_ALTERNATING_COPOLYMER:
                return 1;
            case SGROUP_CREATE_BLOCK_COPOLYMER:
                return 3;
            case SGROUP_CREATE_RANDOM_COPOLYMER:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Converts an editor group type code to an S-group type.
     *
     * @param code editor group type code
     * @return the S-group type
     */
    private int getSgroupType(final int code) {
        // Unrecognized codes map to type 0.
        int type = 0;
        switch (code) {
            case SGROUP_CREATE_SRU:
            case SGROUP_CREATE_RSRU:
            case SGROUP_CREATE_LSRU:
                type = Sgroup.ST_SRU;
                break;
            case SGROUP_CREATE_ANYPOLYMER:
                type = Sgroup.ST_ANY;
                break;
            case SGROUP_CREATE_COPOLYMER:
            case SGROUP_CREATE_ALTERNATING_COPOLYMER:
            case SGROUP_CREATE_BLOCK_COPOLYMER:
            case SGROUP_CREATE_RANDOM_COPOLYMER:
                type = Sgroup.ST_COPOLYMER;
                break;
            case SGROUP_CREATE_CROSSLINK:
                type = Sgroup.ST_CROSSLINK;
                break;
            case SGROUP_CREATE_GENERIC:
                type = Sgroup.ST_GENERIC;
                break;
            case SGROUP_CREATE_GRAFT:
                type = Sgroup.ST_GRAFT;
                break;
            case SGROUP_CREATE_MER:
                type = Sgroup.ST_MER;
                break;
            case SGROUP_CREATE_MODIFICATION:
                type = Sgroup.ST_MODIFICATION;
                break;
            case SGROUP_CREATE_MONOMER:
                type = Sgroup.ST_MONOMER;
                break;
        }
        return type;
    }   

    /**
     * Converts the expanded selection into a component group.
     * 
     * @param sgroupType a Sgroup type
     * @param prop component annotation
     * @param hasChargeLocation if true, the last character of <code>prop</code> is the charge location
     * @param v bracket generation option
     */
    private void createComponentSgroup(final int sgroupType, final String prop, final boolean hasChargeLocation, final int v) {
        final int n = prop.length();
        // Uses the expanded selection rather than the plain selection.
        final MoleculeGraph mg = expandSelectionMol();
        final Molecule mol = (Molecule) mg.getAtom(0).getParent();
        final Sgroup newSgroup = new Sgroup(mol, sgroupType);
        addToSgroupHierarchy(mol, newSgroup);
        // The last character of prop is never part of the subscript, whether or not it is a charge
        // location: "abc3" gives subscript "abc" and charge location 3. An empty prop with
        // hasChargeLocation throws.
        if (n > 0) {
            newSgroup.setSubscript(prop.substring(0, n - 1));
        }
        if (hasChargeLocation) {
            newSgroup.setChargeLocation(Integer.valueOf(prop.substring(n - 1, n)));
        }
        // making selected atoms children of the sgroup
        for (int i = 0; i < mg.getAtomCount(); i++) {
            mol.setSgroupParent(mg.getAtom(i), newSgroup, true);
        }
        DrawingUtil.generateBracketCoords(newSgroup, v, !getPainter().getCommon().getImplicitH().equals("off"));
        unselect();
        historize();
    }

    /**
     * Ungroups superatom and expanded multiple sgroups among <code>ancestors</code>
     * and its ancestors up to the root.
     *
     * @param ancestors first Sgroup.
     * @param mol mol will be ungrouped
     * @return  <code>ancestors</code>, or its parent if <code>ancestors</code> itself was ungrouped
     */
    private Sgroup ungroupAncestors(Sgroup ancestors, final Molecule mol) {
        Sgroup toRet = ancestors;
        Sgroup sgr = ancestors;
        boolean modif = false;
        while (sgr != null) {
            // Read before ungrouping so the walk still continues upward after sgr is removed.
            final Sgroup parentSgroup = sgr.getParentSgroup();
            if (sgr.getType() == 0 || (sgr.getType() == 1 && ((MultipleSgroup) sgr).isExpanded())) {
                // When the starting sgroup itself is ungrouped, its parent is returned in its
                // place.
                if (ancestors == sgr) {
                    toRet = parentSgroup;
                }
                mol.ungroupSgroup(sgr, 0);
                modif = true;
            }
            sgr = parentSgroup;
        }
        // Cleanup runs once, after the whole chain has been walked.
        if (modif) {
            removeUngroupedSgroups();
        }
        return toRet;
    }

    /**
     * Adds <code>newSgroup</code> to the hierarchy of sgroups defined in 
     * <code>mol</code> in according to the actual selection set.
     * Existing sgroups, which are completely selected, will be children
     * of <code>newSgroup</code>, the others will be its ancestors.
     * 
     * @param mol molecule contains all atoms/bonds of the selection
     * @param newSgroup sgroup will be added to the hierarchy
     */
    public void addToSgroupHierarchy(final Molecule mol, final Sgroup newSgroup) {
        final MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
        int n = mol.getSgroupCount();
        Sgroup ancestors = null;
        // Finds the deepest partly selected sgroup. A later sgroup replaces the candidate only if
        // it is a descendant of it, so the result depends on the order of the sgroup list.
        for (int i = 0; i < n; i++) {
            final Sgroup sgr = mol.getSgroup(i);
            if (sgr.isPartSelected(mg) && (ancestors == null || sgr.isDescendantOf(ancestors))) {
                ancestors = sgr;
            }
        }
        // A structure-changing new sgroup makes superatom and expanded multiple ancestors be
        // ungrouped first. After that, ancestors is the nearest surviving one, or null.
        if (ancestors != null && Sgroup.isStructureChanging(newSgroup.getType())) {
            ancestors = ungroupAncestors(ancestors, mol);
        }
        // Re-read because ungrouping can remove sgroups from mol.
        n = mol.getSgroupCount();
        if (ancestors != null) {
            for (int i = 0; i < ancestors.getChildSgroupCount(); i++) {
                final Sgroup child = ancestors.getChildSgroup(i);
                if (child.isTotalSelected(mg) && (!(newSgroup.getType() == Sgroup.ST_MULTICENTER && child.getType() == Sgroup.ST_MULTICENTER))) {
                    ancestors.removeChildSgroup(child);
                    newSgroup.addChildSgroup(child);
                }
            }
            // Type 14 groups are not nested in each other. A new one under a type 14 ancestor goes
            // to that ancestor's parent, and gets no parent if there is none.
            if (newSgroup.getType() == Sgroup.ST_MULTICENTER && ancestors.getType() == Sgroup.ST_MULTICENTER) {
                final Sgroup parent = ancestors.getParentSgroup();
                if (parent != null) {
                    parent.addChildSgroup(newSgroup);
                }
            } else {
                ancestors.addChildSgroup(newSgroup);
            }
        } else {
            // With no partly selected ancestor, only the outermost totally selected sgroups become
            // children. Deeper ones keep their own parents, so the existing nesting is preserved.
            for (int i = 0; i < n; i++) {
                final Sgroup child = mol.getSgroup(i);
                if (child.isTotalSelected(mg)) {
                    // new sgroup level must be above the existing sgroups
                    final Sgroup parent = child.getParentSgroup();
                    if ((parent == null || !parent.isTotalSelected(mg)) && !(newSgroup.getType() == Sgroup.ST_MULTICENTER && child.getType() == Sgroup.ST_MULTICENTER)) {
                        newSgroup.addChildSgroup(child);
                    }
                }
            }
        }
    }

    /**
     * Tests if a sgroup contained by a molecule.
     * 
     * @param sgroup tested sgroup
     * @param mol molecule contains sgroup
     * @param wholly if <b>true</b>, <code>sgroup</code> must be wholly contained by <code>mol</code>;
     *   if <b>false</b>, <code>mol</code> must lie within <code>sgroup</code> without containing all of it.
     * @return sgroup is contained by <code>mol</code>?
     */
    private boolean isSelectedSgroup(final Sgroup sgroup, final MoleculeGraph mol, final boolean wholly) {
        if (sgroup instanceof SuperatomSgroup) {
            final SuperatomSgroup supersgroup = (SuperatomSgroup) sgroup;
            // A collapsed superatom counts as wholly selected exactly when its superatom is in
            // mol. Its member atoms are not checked.
            if (wholly && !supersgroup.isExpanded()) {
                return mol.indexOf(supersgroup.getSuperAtom()) != -1;
            }
        }
        int count = 0;
        int outCount = 0;
        for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
            if (mol.indexOf(sgroup.getAtom(j)) == -1) {
                outCount++;
            } else {
                count++;
            }
        }
        // An sgroup with no atoms is always wholly contained. In the partial case, every atom of
        // mol must belong to the sgroup and at least one sgroup atom must lie outside mol.
        if (wholly) {
            return outCount == 0;
        } else {
            return count == mol.getAtomCount() && outCount > 0;
        }
    }

    /**
     * Returns true if newSgroup can have the same bracket/annotation as currSgroup.
     * 
     * @param currSgroup  an Sgroup
     * @param newSgroup  an Sgroup
     * @return newSgroup can have the same bracket/annotation as currSgroup?
     */
    private boolean canHaveSameBrackets(final Sgroup currSgroup, final Sgroup newSgroup) {
        // Type 0 groups never share brackets. A repeating unit takes brackets only from another
        // repeating unit. Any other group takes them from a repeating unit only if that unit has
        // exactly one bracket.
        if (newSgroup.getType() != 0 &&
                currSgroup.getType() != 0) {
            if (!(newSgroup instanceof RepeatingUnitSgroup) && (currSgroup instanceof RepeatingUnitSgroup) && currSgroup.getBracketCount() != 1) {
                return false;
            }
            if (newSgroup instanceof RepeatingUnitSgroup && !(currSgroup instanceof RepeatingUnitSgroup)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * If newType differs from the rin.getType(), a new Sgroup is created.
     * 
     * @param rin repeating unit or input selection
     * @param newType the new group type
     * @param newSubType the new group subtype
     * @param newAnnotation the new annotation
     * @param polymerProp polymer superscript property
     * @param newInd the new charge location
     * @param newSuperInd the new bracket type
     * @return new sgroup or rin sgroup
     */
    public Sgroup replaceGroup(Sgroup rin, final int newType, final int newSubType, String newAnnotation, final String polymerProp, final int newInd, final int newSuperInd) {
        Sgroup sgr = rin;
        final Molecule mol = rin.getParentMolecule();
        boolean modif = false;
        // A type change needs ungrouping if either type is structure-changing. A subtype change
        // needs it only if the current type is.
        if (rin.getType() != newType) {
            modif = Sgroup.isStructureChanging(newType) || Sgroup.isStructureChanging(rin.getType());
        } else if (rin.getSubType() != newSubType) {
            modif = Sgroup.isStructureChanging(rin.getType());
        }
        // Star atoms are removed before the graph can be handed to a replacement and are re-added
        // after any replacement.
        if (rin instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) rin).removeStarAtoms();
        }

        if (rin.getType() != newType || rin.getSubType() != newSubType) {
            Sgroup currSgr = null;
            switch (newType) {
                case Sgroup.ST_SUPERATOM:
                    currSgr = new SuperatomSgroup(mol);
                    break;
                case Sgroup.ST_MULTIPLE:
                    currSgr = new MultipleSgroup(mol, false);
                    break;
                case Sgroup.ST_SRU:
                case Sgroup.ST_COPOLYMER:
                case Sgroup.ST_CROSSLINK:
                case Sgroup.ST_MODIFICATION:
                case Sgroup.ST_ANY:
                case Sgroup.ST_GRAFT:
                    currSgr = new RepeatingUnitSgroup(mol, newType);
                    currSgr.setSubType(newSubType);
                    break;
                default:
                    currSgr = new Sgroup(mol, newType);
                    break;
            }
            currSgr.setSgroupGraph(rin.getSgroupGraph());
            if (currSgr.getType() == Sgroup.ST_MULTIPLE) {
                for (int j = 0; j < currSgr.getAtomCount(); j++) {
                    final MolAtom atom = currSgr.getAtom(j);
                    ((MultipleSgroup) currSgr).setRepeatingUnitAtom(atom, true);
                }
            }
            if (currSgr.getType() == Sgroup.ST_SUPERATOM) {
                setAttachmentPoints((SuperatomSgroup) currSgr);
            }
            if (canHaveSameBrackets(rin, currSgr)) {
                final ArrayList brackets = rin.getBrackets();
                for (int j = 0; j < rin.getBracketCount(); j++) {
                    currSgr.addBracket((MBracket) (brackets.get(j)));
                }
            } else {
                if (currSgr instanceof RepeatingUnitSgroup) {
                    final MolBond[] bonds = currSgr.findCrossingBonds();
                    DPoint3[] area = rin.getSgroupGraph().getEnclosingCube();
                    DPoint3 p1 = area[0];
                    DPoint3 p2 = area[1];
                    // The enclosing cube's corners give the left edge p1-p4 and the right edge
                    // p3-p2. For example, p1 (0, 0) and p2 (4, 2) give left (0, 0)-(0, 2) and
                    // right (4, 0)-(4, 2).
                    final DPoint3 p3 = new DPoint3(p2.x, p1.y, 0);
                    DPoint3 p4 = new DPoint3(p1.x, p2.y, 0);
                    MolBond[] leftAttach = DrawingUtil.getCrossingBonds(bonds, p1, p4, true);
                    MolBond[] rightAttach = DrawingUtil.getCrossingBonds(bonds, p3, p2, true);
                    if (leftAttach.length == 2 && rightAttach.length == 2) {
                        ((RepeatingUnitSgroup) currSgr).mergeBrackets(leftAttach[0], leftAttach[1]);
                        ((RepeatingUnitSgroup) currSgr).mergeBrackets(rightAttach[0], rightAttach[1]);
                    }
                }
                DrawingUtil.generateBracketCoords(currSgr, 1);
            }
            mol.replaceSgroup(rin, currSgr);
            sgr = currSgr;
        }
        if (sgr.getChargeLocation() != newInd) {
            sgr.setChargeLocation(newInd);
            modif = true;
        }
        final int type = sgr.getType();
        if (type == Sgroup.ST_COMPONENT) {
            // Type 13 annotations always start with "c": "none" becomes "c", and "2" becomes "c2".
            newAnnotation = "c" + (newAnnotation.equals("none") ? "" : newAnnotation);
        }
        if (Sgroup.canHaveSubScript(type)) {
            if (!sgr.getSubscript().equals(newAnnotation)) {
                sgr.setSubscript(newAnnotation);
                modif = true;
            }
        }
        if (sgr instanceof RepeatingUnitSgroup) {
            ((RepeatingUnitSgroup) sgr).addStarAtoms();
        }
        // setting brackets to same type
        int bType = newSuperInd;
        final ArrayList brackets = sgr.getBrackets();
        for (int j = 0; j < sgr.getBracketCount(); j++) {
            ((MBracket) (brackets.get(j))).setType(bType);
        }

        // setting polymer superscript
        if (Sgroup.canHavePolymerSuperScript(sgr.getType())) {
            final String connString = polymerProp;
            final RepeatingUnitSgroup polSgr = (RepeatingUnitSgroup) sgr;
            // Connectivity follows the prefix: "ht" gives 2, "hh" 1 and "eu" 0, and any other
            // prefix keeps the current value. A trailing "f" sets flipped, "n" clears it, and
            // anything else leaves it as it is.
            int conn = polSgr.getConnectivity();
            if (connString.startsWith("ht")) {
                conn = 2;
            } else if (connString.startsWith("hh")) {
                conn = 1;
            } else if (connString.startsWith("eu")) {
                conn = 0;
            }
            if (polSgr.getConnectivity() != conn) {
                polSgr.setConnectivity(conn);
                modif = true;
            }

            if (connString.endsWith("f")) {
                if (!polSgr.isFlipped()) {
                    polSgr.setFlipped(true);
                    modif = true;
                }
            }
            if (connString.endsWith("n")) {
                if (polSgr.isFlipped()) {
                    polSgr.setFlipped(false);
                    modif = true;
                }
            }

        }
        // Ancestors are ungrouped only when something changed, starting from the parent rather
        // than from the group itself.
        if (modif) {
            ungroupAncestors(sgr.getParentSgroup(), mol);
        }
        return sgr;
    }
    
    /**
     * Fills a data sgroup from a delimited string.
     *
     * @return true if the sgroup was modified
     */
    private boolean fillDataSgroupFromString(final DataSgroup sgroup, final String s) {
        boolean modif = false;
        // The string holds eleven fields in fixed order, split on the delimiter character:
        // absolute placement, data, detached flag, displayed chars, displayed lines, field name,
        // field code, query operator, tag, unit-displayed flag and units. StringTokenizer skips
        // empty fields between adjacent delimiters, so every field must be non-empty. A short
        // string throws NoSuchElementException partway through, after the earlier fields have
        // already been applied.
        StringTokenizer st = new StringTokenizer(s, "\u9999", false);
        boolean absolutePlacement = booleanValue(st.nextToken());
        if (sgroup.isAbsolutePlacement() != absolutePlacement) {
            sgroup.setAbsolutePlacement(absolutePlacement);
            modif = true;
        }

        String data = st.nextToken();
        if (sgroup.getData() == null || !sgroup.getData().equals(data)) {
            sgroup.setData(data);
            modif = true;
            // Field type 4 is set only when the data changes and is a URL. It is never reset for
            // non-URL data.
            if (TextUtils.isURL(data)) {
                sgroup.setFieldType(4);
            }
        }
        boolean dataDetached = booleanValue(st.nextToken());
        if (sgroup.isDataDetached() != dataDetached) {
            sgroup.setDataDetached(dataDetached);
            modif = true;
        }

        // A non-numeric count throws NumberFormatException.
        int displayedChar = Integer.parseInt(st.nextToken());
        if (sgroup.getDisplayedChars() != displayedChar) {
            sgroup.setDisplayedChars(displayedChar);
            modif = true;
        }

        int displayedLines = Integer.parseInt(st.nextToken());
        if (sgroup.getDisplayedLines() != displayedLines) {
            sgroup.setDisplayedLines(displayedLines);
            modif = true;
        }

        String fieldName = st.nextToken();
        if (sgroup.getFieldName() == null || !sgroup.getFieldName().equals(fieldName)) {
            sgroup.setFieldName(fieldName);
            modif = true;
        }

        String fieldCode = st.nextToken();
        // "none" leaves the existing query code unchanged, whereas "none" for the operator below
        // clears it to null.
        if (!fieldCode.equals("none")) {
            if (sgroup.getQueryCode() == null || !sgroup.getQueryCode().equals(fieldCode)) {
                sgroup.setQueryCode(fieldCode);
                modif = true;
            }
        }

        String fieldOp = st.nextToken();
        if (fieldOp.equals("none")) {
            fieldOp = null;
        }
        if (sgroup.getQueryOp() == null || !sgroup.getQueryOp().equals(fieldOp)) {
            sgroup.setQueryOp(fieldOp);
            modif = true;
        }

        String str = st.nextToken();
        // Only the first character of the tag field is used.
        if (sgroup.getTag() != str.charAt(0)) {
            sgroup.setTag(str.charAt(0));
            modif = true;
        }

        boolean unitDisplayed = booleanValue(st.nextToken());
        if (sgroup.isUnitDisplayed() != unitDisplayed) {
            sgroup.setUnitDisplayed(unitDisplayed);
            modif = true;
        }

        String units = st.nextToken();
        // This token stands for empty units, because an empty field would not survive tokenizing.
        if (units.equals("\u9998")) {
            units = "";
        }
        if (sgroup.getUnits() == null || !sgroup.getUnits().equals(units)) {
            sgroup.setUnits(units);
            modif = true;
        }
        return modif;
    }

	private boolean booleanValue (String enable) {
		// True only for "true" in any letter case. Null or any other string gives false.
		return Boolean.valueOf(enable).booleanValue();
	}

	private void edit0(int op, double scale) {
		switch (op) {

		case SETATOMSIZE:
			atomSize = scale;
			break;

		case SETBONDSPACING:
			bondSpacing = scale;
			break;
			
		case SETMERGEDST:
		    mergedst = scale;
		    break;

		case SETSTICKDST:
		    stickdst = scale;
		    break;
		    
		default:
		}
	}

	public synchronized boolean edit(int op, Molecule mol) {
		MoleculeGraph thisMol = (document == null) ? null : document.getMainMoleculeGraph();
		switch (op) {

		case SETMOL:
		case SETMOL_CLEANED:
			if (mol == null) {
				mol = new RgMolecule();
			}
            // op 0 and op 1 both load the molecule and reset the history; op 0 also marks the
            // document unedited. A null molecule is replaced by an empty RgMolecule. The
            // molecule's own document is reused when it has one. The result is always false.
            int oldNoRg = (thisMol != null) ? thisMol.getDim() : 0;
            if (mol.getDocument() != null) {
                setDocument(mol.getDocument(), false);
            } else {
                setDocument(new MDocument(mol), false);
            }
			reset0();
   			historize();
            if (op == 0) {
                documentEdited = false;                   
            }
			return false;

		default:
		}
		return false;
	}

	public synchronized boolean edit(int op, SketchMode val) {
		switch (op) {

		case SETSKETCHOBJ:
			return setSketchMode(val, false);

		case SELSETSKETCHOBJ:
			return setSketchMode(val, true);

		default:
		}
		return false;
	}

	public synchronized boolean edit(int op, MObject object, int flags) {
		int index = document.indexOf(object);
		if (op != REMOVEOBJECT && index < 0) {
			return false;
		}

		// record the edit on the output stream
		if (outputStream != null) {
			try {
				outputStream.writeByte(15);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				outputStream.writeInt(flags);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
            
		// Removal skips the index check above, so it still runs for an object the document does
		// not hold. The record is written before that, so its index field can be -1.
		if(REMOVEOBJECT == op) {
			removeObject(document, object);
			reset0();
			if(document.isEmpty()) {
				setIdentityTransform();
			}
  			historize();
			return true;
		} else {
			return edit0(op, index, flags);
		}
	}

	private synchronized boolean edit0(int op, int index, int flags) {
		MObject cobject = document.getObject(index);
		if (cobject != null) {
			switch (op) {
			case MOVEOBJECTINSTACK:
				document.moveObject(cobject, flags);
				break;
			case SET_OBJECT_ARROW_HEAD_FLAGS:
				((MPolyline)cobject).setArrowFlags(0, flags);
				break;
			case SET_OBJECT_ARROW_TAIL_FLAGS:
				((MPolyline)cobject).setArrowFlags(1, flags);
				break;
			case SET_OBJECT_LINE_FLAGS:
				((MPolyline)cobject).setFlags(flags);
				break;
			case SET_OBJECT_BASE_FONT_STYLE:
				((MTextBox)cobject).setBaseFontStyle(flags);
				break;
			case SET_RECT_TOPTION:
				if (cobject instanceof MRectangle){
					((MRectangle)cobject).setTOption(flags);
				}
				break;
			case SET_RECT_TCENTER:
				if (cobject instanceof MRectangle){
					((MRectangle)cobject).setTCenter(flags);
				}
				break;		
			case SET_OBJECT_HALIGN:
				((MTextBox)cobject).setHorizontalAlignment(flags);
				break;
			case SET_OBJECT_VALIGN:
				((MTextBox)cobject).setVerticalAlignment(flags);
				break;
			}
	      	historize();
			return true;

		} else {
	        return false;
        }
	}

	public synchronized boolean edit(int op, MObject object, Color color) {
		int index = document.indexOf(object);
		if (index < 0) {
			return false;
		}
		if (outputStream != null) {
			try {
				outputStream.writeByte(17);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				// A null color is written as the byte 0 with no int after it. Otherwise the byte 1
				// is followed by the ARGB int from getRGB().
				if (color == null) {
					outputStream.writeByte(0);
				} else {
					outputStream.writeByte(1);
					outputStream.writeInt(color.getRGB());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return edit0(op, index, color);
	}
	
	private synchronized boolean edit0(int op, int index, Color color) {
		MObject object = document.getConnectedObject(index);
		if (object != null) {
			switch (op) {
			case SET_OBJECT_COLOR:
				object.setColor(color);
				break;
			case SET_OBJECT_LINE_COLOR:
				object.setLineColor(color);
				break;
			case SET_OBJECT_BG:
				object.setBackground(color);
				break;
			}
	      	historize();
			return true;
		}
        return false;
	}

	public synchronized boolean edit(int op, MObject object, double value) {
		int index = document.indexOf(object);
		if (index < 0) {
			return false;
		}

		if (outputStream != null) {
			try {
				outputStream.writeByte(18);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				outputStream.writeDouble(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return edit0(op, index, value);
	}

	private synchronized boolean edit0(int op, int index, double value) {
		MObject object = document.getConnectedObject(index);
		if (object != null) {
			switch (op) {
			case SET_OBJECT_LINE_THICKNESS:
				((MPolyline)object).setThickness(value);
				break;
			case SET_OBJECT_LINE_ARC_ANGLE:
				if (object instanceof MPolyline) {
					MPolyline pobj = (MPolyline)object;
					// An arc angle is set only on a two-point polyline. Other objects are left
					// unchanged, but history is still recorded.
					if (pobj.getPointCount() == 2) {
						pobj.setArcAngle(value);
					}
				}
				break;
			case SET_OBJECT_LINE_TAIL_SKIP:
			case SET_OBJECT_LINE_HEAD_SKIP:
				((MPolyline)object).setSkip(op - 2, value);
				break;
			case SET_OBJECT_ARROW_HEAD_LENGTH:
			case SET_OBJECT_ARROW_TAIL_LENGTH:
				((MPolyline)object).setArrowLength(op - 4,
						value);
				break;
			case SET_OBJECT_ARROW_HEAD_WIDTH:
			case SET_OBJECT_ARROW_TAIL_WIDTH:
				((MPolyline)object).setArrowWidth(op - 6,
						value);
				break;
			case SET_OBJECT_FONT_SCALE:
				((MTextBox)object).setFontScale(value);
				break;
			}
	      	historize();
			return true;
		}
        return false;
	}
	
	void select() {
        synchronized (getMol().getLock()) {
            getDocument().selectAllObjects(false);
            selectionDoc.selectAllObjects(true);
            rationalizeSelection();
		}
	}

	public synchronized boolean edit(int op, MObject object, String value) {
		int index = document.indexOf(object);
		if (index < 0) {
			return false;
		}

		if (outputStream != null) {
			try {
				outputStream.writeByte(19);
				outputStream.writeByte(op);
				outputStream.writeInt(index);
				// writeChars writes two bytes per char with no length prefix, so the record does
				// not show where the string ends.
				outputStream.writeChars(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return editMObject0(op, index, value);
	}
	
	private synchronized boolean editMObject0(int op, int index, String value) {
		MObject object = document.getObject(index);
		if (object != null) {
			switch (op) {
			case SET_OBJECT_BASE_FONT_FAMILY:
				((MTextBox) object).setBaseFontFamily(value);
				break;
			}
			historize();
			return true;
		}
        return false;
	}
	
	/**
	 * Unselects all objects.
	 */
	public void unselect() {
        
        synchronized (getMol().getLock()) {
			MTextBox selected = getTheSelectedMTextBox();
			// Focus is dropped before the selection is cleared. Dropping it may delete the box if
			// its text is empty.
			if (selected != null 
					&& selected == document.getFocus()) {
                setFocus(null);
			}
			selectionDoc.selectAllObjects(false);
            selectionDoc.clear();
            document.setObjectContainingSelection(null);
		}
    }
    
    public void updateFocus() {
        setFocus(null);
    }
        
    public void setFocus(MObject mobj) {
        MDocument doc = this.document;
        MObject prev = doc.getFocus();
        // A text box left empty when focus moves to another object is deleted from both the
        // document and the selection.
        if (prev != null && prev != mobj && prev instanceof MTextBox &&
            prev.isEmpty()) {
            doc.removeObject(prev);
            selectionDoc.removeObject(prev);
            prev = null;
        }
        doc.setFocus(mobj);
        MTextBox mtb = (mobj != null) && (mobj instanceof MTextBox)
					   ? (MTextBox)mobj 
					   : null;
        doc.setObjectContainingSelection(
                  (mtb == null) || !mtb.hasSelection() 
                  ? null 
				  : mtb);
        // History is taken only when the text box that lost focus differs from its copy at the
        // same index in the previous history document. A focus change alone therefore adds no undo
        // step.
        if (prev != null && prev != mobj && prev instanceof MTextBox) {
            String text = ((MTextBox)prev).getText();
            int ndx = doc.indexOf(prev);
            doc = history.getPreviousDocument(1);
            if (doc == null || ndx >= doc.getObjectCount() ||
                !(doc.getObject(ndx) instanceof MTextBox) ||
                !((MTextBox)doc.getObject(ndx)).getText().equals(text)) {
                historize();
            }
        }
    }

	// Returns the only selected object if it is a text box, otherwise null.
	private MTextBox getTheSelectedMTextBox() {
		MTextBox mtextBox = null;
		MObject mobj = getTheSelectedMObject();
		if(mobj != null && mobj instanceof MTextBox) {
			mtextBox = (MTextBox)mobj;
		}
		return mtextBox;
	}
	
	/**
	 * Returns the selected object 
	 * if there is only one and if the Molecule contained in
	 * the MSelectionDocument is empty.
	 */
	MObject getTheSelectedMObject() {
		MObject mobj = null;
		int mchems = 0;
		// Returns null when any non-empty chemical structure is selected, when more than one other
		// object is selected, or when two or more empty chemical structures are present.
		for (int i = 0; i < selectionDoc.getObjectCount(); i++) {
			MObject obj = selectionDoc.getObject(i);
			if (obj instanceof MChemicalStruct) {
				if (!obj.isEmpty()) {
					// obj is not EMPTY MSelectionMolecule
					return null;
				}
				mchems++;
			} else {
				if (mobj != null) {
					// more than only one obj is selected
					return null;
				}
				mobj = obj;
			}
		}
		return (mchems < 2) ? mobj : null;
	}
	
	public MObject [] getSelectedMObjects() {
		return getMObjects(selectionDoc);	
	}

	public MObject [] getMObjects() {
		return getMObjects(document);
	}
	
	public static MObject [] getMObjects(MDocument document) {
		List objlist = new ArrayList();
		List alist = document.getAllObjects();
		// Walks the list from the end, so the result is in reverse document order. Chemical
		// structures and internally selectable objects are left out.
		for (int i = alist.size() - 1; i >= 0; --i) {
			MObject obj =  (MObject) alist.get(i);
			if (((obj instanceof MChemicalStruct) == false) && !obj.isInternalSelectable()) {
				objlist.add(obj);
			}
		}
		MObject [] res = new MObject [objlist.size()];
		objlist.toArray(res);
		return res;
	}


	public int getSelectedPointCount() {
		MDocument sdoc = getSelectionDocument();
		int res = 0;
		for (int i = 0; i < sdoc.getObjectCount(); i++) {
			res += sdoc.getObject(i).getPointCount();
		}
		return res;
	}
	
	/**
	 * Makes an MSelectionDocument from the specified MDocument doc.
	 * This method uses the specified MolJoin object and join option
	 * to build the new SelectionMolecule as the main molecule of the
	 * MSelectionDocument.
	 */
	public MDocument join(
	        MolJoin mjoin, 
	        MDocument doc, 
	        int joinOpt) {
		MoleculeGraph mol = doc == null 
		        ? null 
		        : doc.getMainMoleculeGraph();
		SelectionMolecule valOfMainMol = mjoin != null 
		        ? mjoin.join(mol, joinOpt) 
	            : null;
		// With no join result, a document with more than one object still gets an empty selection
		// molecule, so its graphics objects can be selected.
		if (valOfMainMol == null && doc.getObjectCount() > 1) {
			valOfMainMol = new SelectionMolecule();
		}
		if (valOfMainMol != null) {
			MDocument seldoc = new MSelectionDocument(valOfMainMol);
			for (int i = 0; i < doc.getObjectCount(); i++) {
				MObject obj = doc.getObject(i);
				if (!((obj instanceof MChemicalStruct) || obj.isInternalSelectable())) {
					seldoc.addObject(obj);
				}
			}
			// we remove the atoms of the MSelectionDocument that are not
			// contained in the current molecule
			MoleculeGraph selgraph = selectionDoc.getMainMoleculeGraph();
            Molecule mol2 = getMol();
			// Runs backwards so removing an atom does not shift the atoms still to be checked.
			for (int i = selgraph.getAtomCount() - 1; i >= 0; i--) {
				if (!mol2.contains(selgraph.getAtom(i))) {
					selgraph.removeAtom(i);
				}
			}
			return seldoc;
		}
		return null;
	}

	void rationalizeSelection() {
		MDocument doc = selectionDoc;
		MoleculeGraph mol = doc.getMainMoleculeGraph();
		// Once more than one object or any atom is selected, no single object holds the text
		// selection.
		if (doc.getObjectCount() > 1 || !mol.isEmpty()) {
			document.setObjectContainingSelection(null);
			selectionDoc.setObjectContainingSelection(null);
		}
        updateFocus();
	}

    public static void selectAtom(MolAtom atom, MoleculeGraph mol) {
    	if (!mol.contains(atom)) {
        	mol.add(atom);
        }
		// A bond is added only once both of its ends are in the graph. Selecting two neighbours
		// one after another adds their bond on the second call.
		for (int i = 0; i < atom.getBondCount(); i++) {
			MolBond bond = atom.getBond(i);
			MolAtom ai = bond.getOtherAtom(atom);
			if (mol.contains(ai)) {
				if (!mol.contains(bond)) {
					mol.add(bond);
				}
			}
		}
    }
    
  	void unselectAtom(MolAtom atom) {
		selectionDoc.removeAtomFromGraphs(atom);
		atom.setSelected(false);
	}

	/*
	 --------------------------------------
	 Obtaining position of molecule
	 --------------------------------------
	 */
	public DPoint3 getO()	{
		return document.getMainMoleculeGraph().getLocation();
	}

	public Object getObjectAtPointer() {
		PointedObject po = this.pntObject;
		return po != null ? po.getContainedObject() : null;
	}

	/**
	 * Get the position to insert a new object.
	 * @param big if true, the pointer position is not used as a fallback
	 * 
	 * @return the position of the pointed object, the pointer position,
	 *         or null
	 */
	public MPoint getMPointerPos(boolean big) {
		PointedObject po = this.pntObject;
		MPoint  res = po != null ? po.getContainedObjectMPointerPos() : null;
		if (res == null && !big) {
			res = new MPoint(this.getPointerPos());
		}
		return res;
	}
	
  	/**
	 * Return the rgroup id if the atom is a member of
	 * an R-group definition. Return -1 otherwise.
	 */
	public int rgroupIdOf(MolAtom a) {
		int id = -1;
		Molecule mol = getMol();
		if (mol instanceof RgMolecule && a != null) {
		        RgMolecule rgmol = (RgMolecule)mol;
                synchronized (mol.getLock()) {
                    id = rgmol.rgroupIdOf(a);
                }
		}
		return id;
	}
  
	/**
	 * Returns doc's main MoleculeGraph if the document is not null. If not,
	 * it returns null instead. If R-group definitions are not visible,
	 * the root structure is returned.
	 */
    public Molecule getMol() {
        Molecule retval = null;
        MDocument doc = this.document;
        if (doc != null) {
            retval = (Molecule)doc.getMainMoleculeGraph();
        }
        // With R-group definitions hidden, only the root structure is returned, so callers never
        // see the definitions.
        if (!painter.getCommon().isRgDefinitionVisible()
                && retval instanceof RgMoleculeGraphIface) {
            retval = (Molecule)((RgMoleculeGraphIface)retval).getRootG();
        }
        return retval;
    }

	/**
	 * Returns the document that provides a container for the
	 * visible sketch modification operations.
	 */
	public MDocument getDocument() {
		return document;
	}

	/**
	 * Sets the document of the editor
	 */
    private void setDocument(MDocument doc, boolean resetTransform) {
        // The transform resets to identity when resetTransform is false, or when the new document
        // is empty.
        if (!resetTransform || doc.isEmpty()) {
            setIdentityTransform();
        }
        if (document != doc) {
            MDocument oldsel = selectionDoc;
            document = doc;
            selectionDoc = createSelectionDoc(doc);
            // The old selection document is cleared only after the new one is in place.
            if (oldsel != null) {
                oldsel.clear();
            }
        }
    }

    private void addExtraObjects(MDocument doc, List<MObject> extraObjects) {
        // Walking the list backwards re-adds the objects in their original relative order. They
        // are appended at the end, not put back at their old positions.
        for (int i = extraObjects.size()-1; i >= 0; --i) {
            doc.addObject(extraObjects.get(i));
        }
    }

    /**
     * Collects reaction arrows and brackets that belong to an S-group, and removes them from the
     * document. The scan runs from the highest index down, so removal does not shift unvisited
     * objects. The list comes out in descending index order.
     */
    private List<MObject> removeExtraObjects(MDocument doc, Molecule mol) {
        List<MObject> out = new ArrayList<MObject>();
        for (int i = doc.getObjectCount()-1; i >= 0; --i) {
            MObject obj = doc.getObject(i);
            if (obj.isReactionArrow(mol) || (obj instanceof MBracket) &&
                findContainingSgroup(((MBracket)obj)) != null) { 
                doc.removeObject(i);
                out.add(obj);
            }
        }
        return out;
    }
    
    private void deselectReactionArrow(Molecule mol, List<MObject> extraObjects) {
        if (mol instanceof RxnMolecule) {
            for (MPolyline a : (List<MPolyline>) ((RxnMolecule)mol).getReactionArrowList()) {
                if (a != null) {
                    a.setSelected(false);
                }
            }
        }
        for (MObject obj : extraObjects) {
            if (obj instanceof MPolyline) {
                MPolyline mobj = (MPolyline)obj;
                if (mobj != null) {
                    mobj.setSelected(false);
                }
            }
        }    
    }

	/**
	 * Returns an empty molecule if there is no selection. If there is any
	 * selection, a new molecule is constructed and returned from the
	 * selected atoms and bonds.
	 */
	public Molecule getMolSelection() {
		if (selectionDoc.isEmpty()) {
            return new Molecule();
		}
        Molecule mol = getMol();        
        // The extra objects are taken out of the selection document before it is copied below, and
        // are put back at the end of this method.
        List<MObject> extraObjects = removeExtraObjects(selectionDoc, mol);
        Molecule selmol = mol.cloneMolecule();
        removeUnselectedSgroup(selmol);
		MoleculeGraph graph = selmol.getGraphUnion();
		// Runs backwards because removing atoms shifts later indices. Kept atoms have their
		// selected flag cleared, so the returned molecule carries no selection.
		for (int i = graph.getAtomCount()-1; i >= 0; --i) {
			MolAtom atom = graph.getAtom(i);
			if (atom.isSelected()) {
				atom.setSelected(false);
			} else {
				selmol.removeAtom(atom);
			}
		}
		RgMolecule rgmol = null;
		RxnMolecule rxnmol = null;
		if (selmol instanceof RgMolecule) {
            rgmol = (RgMolecule)selmol;
            Molecule and = rgmol.getRoot();
            if (and instanceof RxnMolecule) {
                rxnmol = (RxnMolecule)and;
            }
        } else if (selmol instanceof RxnMolecule) {
            rxnmol = (RxnMolecule)selmol;
        }
        if (rxnmol != null) {
            rxnmol.removeEmptyComponents();
            // A single-step reaction whose arrow is not selected becomes a plain molecule. A
            // multi-step reaction is always simplified. A single-step reaction with a selected
            // arrow stays a reaction, with the arrow's selection cleared on the copy.
            if (rxnmol.isSingleStepReaction() &&
                rxnmol.getReactionArrow(false) != null &&
                !rxnmol.getReactionArrow(false).isSelected()) {
                Molecule newmol = new Molecule();
                rxnmol.simplifyToMolecule().clonelesscopy(newmol);
                if (rgmol != null) {
                    rgmol.setRoot(newmol);
                } else {
    			    selmol = newmol;
                }
            } else if (!rxnmol.isSingleStepReaction()) {
                Molecule simplifiedmol = rxnmol.simplifyToMolecule();
                if (selmol instanceof RgMolecule && 
                    ((RgMolecule)selmol).getRoot() instanceof RxnMolecule) {
                    ((RgMolecule)selmol).setRoot(simplifiedmol);
                } else if (selmol instanceof RxnMolecule) {
                    selmol = simplifiedmol;
                }
            } else if (rxnmol.isSingleStepReaction() &&
                rxnmol.getReactionArrow(false) != null && 
                rxnmol.getReactionArrow(false).isSelected()) {
                //maintain original reaction as selection molecule
                rxnmol.getReactionArrow(false).setSelected(false);
            }
        }
		MDocument doc = new MDocument(selectionDoc);
		ColorSetUtil.copySets(doc, document);
		doc.setMainMoleculeGraph(selmol);

		for (int i = 0; i < doc.getObjectCount(); i++) {
			doc.getObject(i).setSelected(false);
		}
        
        deselectReactionArrow(mol, extraObjects);
        addExtraObjects(selectionDoc, extraObjects);
		
		return selmol;
	}
	
	private void removeUnselectedSgroup(Molecule mol) {
	    if (mol instanceof RgMolecule) {
            removeSgroups(((RgMolecule)mol).getRoot());
            for (IteratorFactory.RgComponentIterator it = new IteratorFactory(mol).createRgComponentIterator();
                it.hasNext(); removeSgroups(it.nextComponent())) {}
        }else {
            removeSgroups(mol);
        }
	}
	
	private void removeSgroups(Molecule mol) {
		// Runs backwards because ungrouping removes the S-group from the list. S-groups of type 0
		// or 1 are always kept. Any other type is ungrouped unless all its atoms are selected.
		for (int j = mol.getSgroupCount()-1; j >= 0; --j) {
			Sgroup sgroup = mol.getSgroup(j);
			if ((sgroup.getType() != Sgroup.ST_MULTIPLE) && 
			    (sgroup.getType() != Sgroup.ST_SUPERATOM) && 
				!isSelectedSgroup(sgroup)) {
    			mol.ungroupSgroup(sgroup);
			}
		}
	}
	
	private boolean isSelectedSgroup(Sgroup sgroup) {
		for (int i = sgroup.getAtomCount()-1; i >= 0; --i) {
			if (!sgroup.getAtom(i).isSelected()) {
				return false;
			}
		}
		// A multicenter S-group also needs its central atom selected, when it has one.
		if (sgroup instanceof MulticenterSgroup) {
			MolAtom missingAtom = ((MulticenterSgroup)sgroup).getCentralAtom();
			if (missingAtom != null) {
				return missingAtom.isSelected();
			}
		}
		return true;
	}
	
	public MSelectionDocument getSelectionDocument() {
		return selectionDoc;
	}
	
	public boolean isAllSelected() {
		MDocument cdoc = document;
		MDocument sdoc = selectionDoc;
		// Both the object count and the atom count over the graph union must match. Bond selection
		// is not compared.
		int cobnum = cdoc.getConnectedObjectCount();
		if (cobnum != sdoc.getObjectCount()) {
			return false;
		}

		MoleculeGraph cmol = cdoc.getMainMoleculeGraph().getGraphUnion();
		MoleculeGraph smol = sdoc.getMainMoleculeGraph().getGraphUnion();
		return cmol.getAtomCount() == smol.getAtomCount();
	}
	
	public void setCurfrag(MDocument doc) {
		if (curfrag != doc) {
			MDocument old = curfrag;
			curfrag = doc;
			// The previous fragment document is cleared after it is replaced.
			old.clear();
		}
	}

	public MDocument getCurfrag() {
		return curfrag;
	}
	
	public MolJoin getCurfragJoin() {
		return curfragJoin;
	}
	
	public void setCurfragJoin(MolJoin join) {
		curfragJoin = join;
	}

	public int getMoveMode() {
		return moveMode;
	}
	
	public void setMoveMode(int moveMode, boolean hold) {
		this.moveMode = moveMode;
		this.persistentMoveMode = hold;
		// Any change of move mode resets the rotation method to 0.
		rotMethod = 0;
	}

	public boolean isMoveModePersistent() {
		return persistentMoveMode;	
	}

	public SelectionMolecule getSelectionMolecule() {
		MDocument sdoc = selectionDoc;
		return (SelectionMolecule)sdoc.getMainMoleculeGraph();
	}
	
	public Set<MolAtom> getSetOfAllOrSelectedAtoms() {
	    Set<MolAtom> ret = new HashSet<MolAtom>();
	    MoleculeGraph mol = hasSelection() ? getSelectionMolecule() : getMol().getGraphUnion();  
	    for(int i = 0; i < mol.getAtomCount(); i++){
	        ret.add(mol.getAtom(i));
	    }
	    return ret; 
	}

    public double[] calcMolBoundsInMolCoords() {
        Molecule mol = getDocument().getPrimaryMolecule();
        synchronized (mol.getLock()) {
            mol.getGraphUnion();
            // Returns null for an empty document.
            if (getDocument().isEmpty()) {
                return null;
            }
            // The painter gives {xmin, ymin, xmax, ymax} of the rotated molecule; they are turned
            // back into molecule coordinates as the corners that go to the top left and the bottom
            // right of the screen.
            double[] b = painter.preCalcBounds(mol);
            DPoint3 p1 = new DPoint3(b[0], b[3], 0);
            DPoint3 p2 = new DPoint3(b[2], b[1], 0);
            CTransform3D inv = painter.getInvRTransformRef();
            inv.transform(p1);
            inv.transform(p2);
            return new double[] {p1.x, p1.y, p1.z, p2.x, p2.y, p2.z};
        }
    }

    private synchronized void clearCachedMolBounds() {
        cachedMolBounds = null;
        cachedMolBoundsInvCC = -1;
    }

    /**
     * Valid only while the molecule's grinvCC equals the stored one. Callers get a copy, so they
     * cannot alter the cache.
     */
    private synchronized double[] getCachedMolBounds() {
        return cachedMolBounds != null && getMol() != null && getMol().getGrinvCC() == cachedMolBoundsInvCC ? cachedMolBounds.clone() : null;
    }

    private synchronized void setCachedMolBounds(long invCC, double[] bounds) {
        cachedMolBoundsInvCC = invCC;
        cachedMolBounds = bounds != null ? bounds.clone() : null;
    }

    public Rectangle calcMolBoundingRectangle() {
        double[] bounds = getCachedMolBounds();
        if (bounds == null) {
            bounds = calcMolBoundsInMolCoords();
            setCachedMolBounds(getMol().getGrinvCC(), bounds);
        }
        // A null result is stored as no cache, so an empty document is recomputed on every call
        // and gives an empty rectangle.
        if (bounds == null) {
            return new Rectangle(0, 0, 0, 0);
        }
        Point corner = getCorner();
        // The first three values are one corner and the last three the opposite one. Example: p1.x
        // = 10.4 after calcGP with corner.x = 5 gives x = 15.
        DPoint3 p1 = new DPoint3(bounds[0], bounds[1], bounds[2]);
        DPoint3 p2 = new DPoint3(bounds[3], bounds[4], bounds[5]);
        painter.calcGP(p1);
        painter.calcGP(p2);
        int x = (int) Math.round(p1.x + corner.x);
        int w = (int) Math.round(p2.x - p1.x);
        int y = (int) Math.round(p1.y + corner.y);
        int h = (int) Math.round(p2.y - p1.y);
        return new Rectangle(x, y, w, h);
    }

    /**
     * Returns null when the document has no objects. Otherwise element 0 is the rotation center,
     * and element 1, present unless there is exactly one point, is the RMS distance of all points
     * from it. Each atom counts as one object and one point; any other object adds its center once
     * and all its points.
     */
    private Object[] calcRotGeom(MDocument doc) {
        double cx = 0;
        double cy = 0;
        double cz = 0;
        MolAtom singleAt = null;
        int numSingle = 0;
        int numO = 0;
        int numP = 0;
        for (int oi = 0; oi < doc.getObjectCount(); ++oi) {
            MObject o = doc.getObject(oi);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
                for (int ai = 0; ai < mg.getAtomCount(); ++ai) {
                    MolAtom atom = mg.getAtom(ai);
                    cx += atom.getX();
                    cy += atom.getY();
                    cz += atom.getZ();
                    // atom bonded to something outside the fragment
                    for (int bi = atom.getBondCount() - 1; bi >= 0; --bi) {
                        if (!mg.contains(atom.getLigand(bi))) {
                            singleAt = atom;
                            ++numSingle;
                            // Stops the bond loop so an atom with several outside ligands is
                            // counted only once.
                            bi = 0;
                        }
                    }
                    ++numO;
                    ++numP;
                }
                continue;
            }
            DPoint3 oc = new DPoint3();
            o.calcCenter(oc, null);
            cx += oc.x;
            cy += oc.y;
            cz += oc.z;
            ++numO;
            numP += o.getPointCount();
        }
        if (numO == 0) return null;
        cx /= numO;
        cy /= numO;
        cz /= numO;
        Object[] pc = new Object[numP == 1 ? 1 : 2];
        // With exactly one atom bonded outside the fragment, that atom is the pivot and element 0
        // holds the MolAtom, not a DPoint3.
        if (numSingle == 1) {
            cx = singleAt.getX();
            cy = singleAt.getY();
            cz = singleAt.getZ();
            pc[0] = singleAt;
        } else {
            pc[0] = new DPoint3(cx, cy, cz);
        }
        double r2x = 0;
        double r2y = 0;
        double r2z = 0;
        CTransform3D tr = painter.getRTransformRef();
        CTransform3D itr = painter.getInvRTransformRef();
        for (int oi = 0; oi < doc.getObjectCount(); ++oi) {
            MObject o = doc.getObject(oi);
            for (int pi = 0; pi < o.getPointCount(); ++pi) {
                DPoint3 loc = o.getPoint(pi).getLocation(tr);
                itr.transform(loc);
                double ox = loc.x - cx;
                double oy = loc.y - cy;
                double oz = loc.z - cz;
                r2x += ox * ox;
                r2y += oy * oy;
                r2z += oz * oz;
            }
        }
        // Example: two points at distance 1 and 3 from the center give sqrt((1 + 9) / 2) =
        // sqrt(5), about 2.24.
        if (numP != 1) {
            pc[1] = new Double(Math.sqrt((r2x + r2y + r2z) / numP));
        }
        return pc;
    }

    DPoint3 getScreenFromMolPos(DPoint3 point) {
        painter.getRTransformRef().transform(point);
        return point;
    }

    public boolean isEmpty() {
        // Requires also that every object is counted as connected.
        return document.isEmpty() && document.getObjectCount() == document.getConnectedObjectCount();
    }

    public boolean hasSelection() {
        return !selectionDoc.isEmpty();
    }

    public double getAtomSize() {
        return this.atomSize;
    }

    public double getBondSpacing() {
        return this.bondSpacing;
    }

    public double getMergedst() {
        return mergedst;
    }

    public double getStickdst() {
        return stickdst;
    }

    public DPoint3 getPointerPos() {
        DPoint3 point = getScreenPointerPos();
        painter.getInvRTransformRef().transform(point);
        return point;
    }

    public DPoint3 getScreenPointerPos() {
        return new DPoint3(ptrX, ptrY, ptrZ);
    }

    public DPoint3 getPrevPointerPos() {
        DPoint3 point = getPrevScreenPointerPos();
        painter.getInvRTransformRef().transform(point);
        return point;
    }

    private DPoint3 getPrevScreenPointerPos() {
        return new DPoint3(prevPtrX, prevPtrY, prevPtrZ);
    }

    public DPoint3 getPointerPosDiff() {
        DPoint3 point1 = getPointerPos();
        DPoint3 point2 = getPrevPointerPos();
        return new DPoint3(point1.x - point2.x, point1.y - point2.y, point1.z - point2.z);
    }

    /**
     * Screen-space angle swept around the rotation center between the previous and current
     * pointer. The result lies in (-2 pi, 2 pi) and is not normalized.
     */
    public double getPointerAngleDiff() {
        DPoint3 rr = new DPoint3(rotO);
        painter.getRTransformRef().transform(rr);
        double x1 = ptrX - rr.x;
        double y1 = ptrY - rr.y;
        double x2 = prevPtrX - rr.x;
        double y2 = prevPtrY - rr.y;
        return Math.atan2(y1, x1) - Math.atan2(y2, x2);
    }

    public double getPointerAngleDiffBy15Degrees(boolean atomMode) {
        DPoint3 usPos = getScreenPointerPos();
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        DPoint3 ao;
        if (atomMode && !mg.isEmpty()) {
            MolAtom atomToMove = curfrag.getMainMoleculeGraph().getAtom(indexToRot);
            if (atomToMove != null) {
                ao = atomToMove.getLocation();
            } else {
                ao = new DPoint3(0, 0, 0);
            }
        } else if (atomMode) {
            ao = curfrag.getObject(indexToRot).getPointRef(pointIndexToRot, painter.getRTransform()).getLocation();
        } else {
            ao = curfrag.calcCenter();
        }
        double phi1 = usPos.angle2D(rotO.x, rotO.y);
        double phi2 = ao.angle2D(rotO.x, rotO.y);
        // 15 degrees in radians
        double s = 0.2617993877991494;
        // Example: 0.40 rad / 0.2618 = 1.53, which rounds to 2, giving 0.5236 rad (30 degrees).
        return Math.round((phi1 - phi2) / s) * s;
    }

    /**
     * Returns the rotation that puts the atom bonded to the joint atom on the nearest 15 degree
     * line. It is 0 unless the graph holds jointAtom and more than one atom.
     */
    public double getAngleDiffTo15Degrees() {
        DPoint3 rr = new DPoint3(rotO);
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        MolBond jb = null;
        MolAtom mb = null;
        if (mg != null && mg.getAtomCount() > 1 && mg.contains(jointAtom)) {
            mb = mg.findAtomClone(jointAtom);
            if (mb != null) {
                jb = mb.getBond(0);
            }
        }
        if (jb != null) {
            MolAtom a = jb.getOtherAtom(mb);
            double phi1 = a.getLocation().angle2D(rr.x, rr.y);
            // IEEEremainder lies in [-7.5, 7.5] degrees. Example: phi1 = 0.30 rad gives 0.30 -
            // 0.2618 = 0.0382, so the result is -0.0382.
            return -1 * Math.IEEEremainder(phi1, 0.2617993877991494);
        }
        return 0;
    }

    /**
	 * Sets the actual position of the pointer to given coordinates.
	 * @param pos position in molecule coordinates
	 */
    public boolean setPointerPos(DPoint3 pos) {
        // getScreenFromMolPos overwrites the argument in place, so the caller's pos ends up in
        // screen coordinates. The cast to float drops precision.
        pos = getScreenFromMolPos(pos);
        return setScreenPointerPos((float) pos.x, (float) pos.y, (float) pos.z);
    }

    public synchronized boolean setScreenPointerPos(float x, float y, float z) {
        // Record layout is tag byte 0 followed by three floats; tag 0 is not among command codes 1
        // to 8. A failed write is printed and the event is still applied.
        if (outputStream != null) {
            try {
                outputStream.writeByte(0);
                outputStream.writeFloat(x);
                outputStream.writeFloat(y);
                outputStream.writeFloat(z);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return setScreenPointerPos0(x, y, z);
    }

    /**
     * Shifts the history by one x,y pair so the newest point sits at index 0; entries past
     * ptrHistLen are stale. The length is capped at ptrHist.length / 2 pairs.
     */
    public boolean setScreenPointerPos0(float x, float y, float z) {
        System.arraycopy(ptrHist, 0, ptrHist, 2, ptrHist.length - 2);
        if (ptrHistLen < ptrHist.length / 2) {
            ++ptrHistLen;
        }
        ptrHist[0] = x;
        ptrHist[1] = y;
        prevPtrX = ptrX;
        prevPtrY = ptrY;
        prevPtrZ = ptrZ;
        ptrX = x;
        ptrY = y;
        ptrZ = z;
        int i;
        // Direction comes from the newest older point more than one unit away (squared distance >
        // 1), so jitter under a unit does not change ptrPhi.
        for (i = 1; i < ptrHistLen; ++i) {
            double dx = ptrX - ptrHist[2 * i];
            double dy = ptrY - ptrHist[2 * i + 1];
            if (dx * dx + dy * dy > 1) {
                ptrPhi = Math.atan2(dy, dx);
                break;
            }
        }
        // If no older point is that far, the oldest point is used, and only when both of its
        // offsets are nonzero.
        if (i == ptrHistLen) {
            if (ptrHistLen > 1) {
                double dx = ptrHist[2 * ptrHistLen - 2] - ptrX;
                double dy = ptrHist[2 * ptrHistLen - 1] - ptrY;
                if (dx != 0. && dy != 0.) {
                    ptrPhi = Math.atan2(dy, dx);
                }
            }
        }
        // The main molecule graph lock is held while the fragment and join are rebuilt for the new
        // position.
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return initAtNewPos();
        }
    }

    public boolean setPointerPos0(DPoint3 point) {
        point = getScreenFromMolPos(point);
        return setScreenPointerPos0((float) point.x, (float) point.y, (float) point.z);
    }

    private boolean initAtNewPos() {
        Molecule mol = getMol();
        MoleculeGraph emg = curfrag.getMainMoleculeGraph();
        CTransform3D tr = painter.getRTransformRef();
        // The join is null when the fragment is empty. Stick and merge distances are scaled by
        // 1.54.
        curfragJoin = curfrag.isEmpty() ? null : new MolJoin(mol, emg, stickdst * 1.54, mergedst * 1.54, jointAtom, tr);
        if (piece == null) {
            return pntAB(true);
        } else {
            MoleculeSM.moveTo(getPointerPos(), piece);
            canMovCurfrag = false;
            canRotCurfrag = false;
            if (bondrawMode) {
                // The first bond of the fragment and of the flying bond take the type of the
                // piece's bond. Returns true only when that type changed.
                if (piece != null && (piece.isBond() || ChainSM.isChain(piece) || atomBranchPiece != null && atomBranchPiece.isAtom())) {
                    int oldBondType = piece.getBond(0).getType();
                    MolBond b = curfrag.getMainMoleculeGraph().getBond(0);
                    if (b.getType() != oldBondType) {
                        flyingBondMol.getBond(0).setType(oldBondType);
                        b.setType(oldBondType);
                        return true;
                    }
                    return false;
                } else {
                    // Any other piece ends bond drawing and clears the fragment.
                    clearCurfrag();
                    bondrawMode = false;
                    return false;
                }
            }
            return false;
        }
    }

    /**
	 * Executes a command event, recording it to the output stream if one is set.
	 * @param commandCode the command
	 * @param param the command parameter, for example the modifiers
	 * @return the result of the command
	 */
    public synchronized int command(int commandCode, int param) {
        // Only the low 8 bits of param are recorded, so values above 255 are written truncated.
        if (outputStream != null) {
            try {
                outputStream.writeByte(commandCode);
                outputStream.writeByte((byte) (param & 0xff));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return command0(commandCode, param);
    }

    private int command0(int commandCode, int param) {
        int result = -1;
        // Codes outside 1 to 8 return -1.
        switch(commandCode) {
            case POINTERMOVE:
                result = pointerMove0(param);
                break;
            case POINTERDRAG:
                result = pointerDrag0(param);
                break;
            case POINTERENTER:
                result = pointerEnterExit0(true);
                break;
            case POINTEREXIT:
                result = pointerEnterExit0(false);
                break;
            case BUTTONDOWN:
                result = buttonDown0(false, param);
                break;
            case BUTTONDOWN2:
                result = buttonDown0(true, param);
                break;
            case BUTTONUP:
                result = sketchMode.buttonUp(param, true);
                break;
            case MODKEYCHANGE:
                result = sketchMode.modkeyChange(param);
                // modkeyChange runs before modifiers is updated, so it still sees the old value.
                modifiers = param;
                break;
        }
        return result;
    }

    private int pointerMove0(int modifiers) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            return sketchMode.pointerMove(modifiers) ? 1 : 0;
        }
    }

    boolean moveOrRotateCurfrag(boolean fastRot, int modifiers) {
        if (!curfrag.isEmpty()) {
            DPoint3 move = getPointerPosDiff();
            // Only x and y are checked; a pure z change moves nothing.
            if (move.x == 0 && move.y == 0) {
                return false;
            }
            CTransform3D tr = transformMatrix;
            tr.setIdentity();
            if (moveMode == MOV_ROTZ) {
                prepareToRotateCurfrag(tr, modifiers);
            } else if (moveMode == MOV_ROT3D) {
                getPainter().getScale();
                // Free 3D rotation about the axis (dy, -dx) perpendicular to the drag, by half the
                // drag length. It is conjugated by the view transform as inverse * rotation *
                // forward, so it follows screen orientation; the mul order matters.
                double x = (ptrY - prevPtrY) / 2;
                double y = (ptrX - prevPtrX) / 2;
                double a = Math.sqrt(x * x + y * y);
                tr.setRotation(x, -y, 0, a);
                CTransform3D ttr = painter.getInvRTransform();
                ttr.mul(tr);
                ttr.mul(painter.getRTransformRef());
                ttr.setRotationCenter(rotO);
                tr = ttr;
                rotate3dPhiX = 0.95 * rotate3dPhiX + 0.05 * x;
                rotate3dPhiY = 0.95 * rotate3dPhiY + 0.05 * y;
                rotate3dPhi += a;
                Molecule mol = getMol();
                // A 3D rotation produces z coordinates, so the dimension is raised to 3.
                if (mol.getDim() < 3) {
                    mol.setDim(3);
                }
            } else if (moveMode == MOV_TRANSLATE || !fastRot) {
                prepareToMoveCurfrag(tr, move);
            } else {
                prepareToRotateCurfrag(tr, modifiers);
            }
            int trFlags = 0;
            // Flag 1 is set only for a fragment of exactly two objects and no atoms.
            if (curfrag.getObjectCount() == 2 && curfrag.getMainMoleculeGraph().isEmpty()) {
                trFlags |= 1;
            }
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                if (curfrag.getObject(i) instanceof MRectanglePoint) {
                    if (((MRectanglePoint) curfrag.getObject(i)).getParentRect() instanceof MTextBox) {
                        ((MTextBox) ((MRectanglePoint) curfrag.getObject(i)).getParentRect()).setAutoSize(false);
                    }
                } else if (curfrag.getObject(i) instanceof MTextBox) {
                    ((MTextBox) curfrag.getObject(i)).setAutoSize(false);
                }
            }
            curfrag.transform(tr, trFlags, getPainter().getRTransformRef());
            curfragMoved = true;
            return true;
        }
        return false;
    }

    /**
     * rotO moves with the fragment (sc aliases it), so later rotations pivot on the moved
     * fragment.
     */
    private void prepareToMoveCurfrag(CTransform3D tr, DPoint3 move) {
        tr.setTranslation(move);
        DPoint3 sc = rotO;
        sc.x += move.x;
        sc.y += move.y;
        sc.z += move.z;
    }

    private void prepareToRotateCurfrag(CTransform3D tr, int modifiers) {
        // The geometry is computed once and reused until rotMethod changes from 1. A MolAtom pivot
        // leaves rotO as it was.
        if (rotMethod != 1) {
            Object[] rotGeom = calcRotGeom(curfrag);
            if (rotGeom[0] instanceof DPoint3) {
                rotO = (DPoint3) rotGeom[0];
            }
            rotMethod = 1;
            if (rotGeom.length == 2) {
                curfragR = 1.5 * ((Double) rotGeom[1]).doubleValue();
            }
        }
        moveMode = MOV_ROTZ;
        // Modifiers without MOD_SHIFT give rotation snapped to 15 degrees. It is applied only when
        // the pointer is more than 1.54 / 1.5, about 1.03 units, from the pivot.
        if (0 == (modifiers & MOD_SHIFT)) {
            // rotation snapped to 15 degree steps
            double d1 = rotO.distance(getPointerPos()) * 3 / 2;
            if (d1 > 1.54) {
                setIndexesToRot();
                double phi = getPointerAngleDiffBy15Degrees(jointAtom == null);
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
            }
        } else {
            double d1 = rotO.distance(getPointerPos()) / 1.54;
            double d2 = rotO.distance(getPrevPointerPos()) / 1.54;
            double phi = getPointerAngleDiff();
            // Damps rotation near the pivot. Example: both distances 0.77 give d1 = d2 = 0.5, so k
            // = 0.25. From 1.54 units outward k is 1.
            double k = Math.min(d1 * d2, 1);
            phi *= k;
            // ignore steps of 20 degrees or more
            if (Math.abs(phi) < 0.3490658503988659) {
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
            }
        }
    }

    public void rotateCurrentMoleculeTo15DegreesLine() {
        CTransform3D tr = transformMatrix;
        tr.setIdentity();
        if (!curfrag.isEmpty()) {
            if (flyingBondMol != null) {
                MolAtom a1 = flyingBondMol.getAtom(1);
                MolAtom a0 = flyingBondMol.getAtom(0);
                if (a1 != null && a0 != null) {
                    DPoint3 o = a1.getLocation();
                    DPoint3 p = a0.getLocation();
                    tr.setRotation(0, 0, 1, -1 * Math.IEEEremainder(o.angle2D(p.x, p.y), 0.2617993877991494));
                    tr.setRotationCenter(p);
                    flyingBondMol.transform(tr);
                }
            } else {
                double phi = 0;
                // A joint atom aligns to its bond. Otherwise, only in rotate mode is the
                // accumulated rotateZPhi snapped; phi stays 0 in other cases.
                if (jointAtom != null) phi = getAngleDiffTo15Degrees(); else if (moveMode == MOV_ROTZ) {
                    setIndexesToRot();
                    phi = -1 * Math.IEEEremainder(rotateZPhi, 0.2617993877991494);
                }
                tr.setRotation(0, 0, 1, phi);
                tr.setRotationCenter(rotO);
                rotateZPhi += phi;
                curfrag.transform(tr);
                curfragMoved = true;
            }
        } else {
            if (showMolecule != null) {
                DPoint3[] cp = getPointsForRotationAngle();
                tr.setRotation(0, 0, 1, -1 * Math.IEEEremainder(cp[1].angle2D(cp[0].x, cp[0].y), 0.2617993877991494));
                tr.setRotationCenter(cp[0]);
                showMolecule.transform(tr);
            }
        }
    }

    public void clearIndexesToRot() {
        indexToRot = -1;
        pointIndexToRot = -1;
    }

    /**
     * Picks the non-hydrogen atom nearest the pointer. minDOj stays at MAX_VALUE, so the else
     * branch runs whenever such an atom exists.
     */
    public void setIndexesToRot() {
        MoleculeGraph mg = curfrag.getMainMoleculeGraph();
        int tempIndexF = -1;
        double minDOj = Double.MAX_VALUE;
        double minDO = Double.MAX_VALUE;
        if (mg != null && !mg.isEmpty()) {
            MolAtom[] a = mg.getAtomArray();
            for (int i = 0; i < a.length; ++i) {
                MolAtom aa = a[i];
                if (aa.getAtno() != 1) {
                    DPoint3 ao = aa.getLocation();
                    double d = Math.hypot(ao.x - ptrX, ao.y - ptrY);
                    if (d < minDO) {
                        tempIndexF = i;
                        minDO = d;
                    }
                }
            }
            if (minDO >= minDOj) {
                minDO = Double.MAX_VALUE;
            } else {
                indexToRot = tempIndexF;
            }
        }
        // With no atom picked and more than one object, the nearest object and point are used.
        // Otherwise the previous indexes remain.
        if (minDO == Double.MAX_VALUE && curfrag.getObjectCount() > 1) {
            int[] index = findClosestObjectTo(curfrag, ptrX, ptrY);
            indexToRot = index[0];
            pointIndexToRot = index[1];
        }
    }

    private int pointerDrag0(int i) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            boolean b = sketchMode.pointerDrag(i);
            // dragged is set even when the sketch mode reports no change.
            dragged = true;
            return b ? 1 : 0;
        }
    }
    
    /**
     * Copy-drag uses Ctrl everywhere except macOS, where it uses the Option (Alt) key.
     */
    public boolean isCopyDrag(int modifiers) {
    	return !Environment.MACOS && (modifiers & InputEvent.CTRL_MASK) != 0 ||
                Environment.MACOS && (modifiers & InputEvent.ALT_MASK) != 0;
                //option key on Macs
    }


    /**
     * Attempt to start a drag and drop operation.
     */
    public SketchMode ctrlOptDrag(HourglassHandler hgh, int pageX, int pageY) {
        PointedObject if0 = getPointedObject();
        SketchMode dndsm0 = null;
        // A selection that can be dragged takes priority over the pointed atom, bond or object;
        // with none of these the result is null.
        if ( (hasSelection() && maybeDnDDrag()) ||
            (if0 != null && if0 instanceof AtomPO) ||
            (if0 != null && if0 instanceof BondPO) ||
            (if0 != null && if0 instanceof MObjectPO)) {
            Molecule dndmol0 = null;
            if (hasSelection() && maybeDnDDrag()) {
                dndmol0 = getMolSelection();
                dndsm0 = createSM(dndmol0, true, hgh);
            } else if (if0 != null && if0 instanceof AtomPO) {
                // The atom is cloned and valence-checked so the dragged copy does not share the
                // document's atom.
                MolAtom dndat0 = (MolAtom)(((AtomPO)if0).getAtom().clone());
                dndat0.valenceCheck();
                dndmol0 = new Molecule(null, dndat0);
                dndsm0 = new MoleculeSM(this, dndmol0);
            } else if (if0 != null && if0 instanceof BondPO) {
                MolBond dndbo0 = ((BondPO)if0).getBond();
                MolAtom[] dndats0 = new MolAtom[] {
                    dndbo0.getAtom1(),
                    dndbo0.getAtom2()
                };
                // Unlike the atom branch, no clone is made here; the bond's own end atoms are
                // added.
                dndmol0 = new Molecule(null, dndbo0);
                dndmol0.add(dndats0[0]);
                dndmol0.add(dndats0[1]);
                dndsm0 = new MoleculeSM(this, dndmol0);
            } else if (if0 != null && if0 instanceof MObjectPO) {
                MObject fobj0 = ((MObjectPO)if0).getMObject();
                // Rectangle corners and line midpoints are replaced by their owning shape so the
                // whole shape is dragged.
                if(fobj0 instanceof MRectanglePoint)
                    fobj0 = ((MRectanglePoint)fobj0).getParentRect();
                else if(fobj0 instanceof MMidPoint)
                    fobj0 = ((MMidPoint)fobj0).getParentLine();
                else if(fobj0 instanceof MPoint) {
                    MObject parent = null;
                    List molsatts = document.getAllObjects();
                    // A bare point takes the first document object it is a child of; with none
                    // found the drag is abandoned.
                    for(int i = 0; i < molsatts.size() && parent == null; i++)
                        parent = fobj0.isChildOf((MObject)molsatts.get(i)) ?
                            (MObject)molsatts.get(i) : null;
                    if(parent == null)
                        return null; // parent not found, cannot do much
                    else fobj0 = parent; // use parent
                }
                // do not move extra groups
                if(getDocument().isExtraObject(fobj0))
                    return null;
                // Highlight, drag state and focus are cleared before the object is cloned, so the
                // clone carries none of them.
                getDocument().unhighlightAll();
                getDocument().setDraggedObject(null);
                getDocument().setFocus(null);
                MObject dndobj = (MObject)(fobj0.clone());
                dndmol0 = new Molecule();
                new MDocument(dndmol0).addObject(dndobj);
                dndsm0 = (SketchMode) sketchCanvas.callback("createMsm",dndmol0);
            }
            MDocument dnddoc0 = (dndmol0 != null) ? dndmol0.getDocument() : null;
            if (dndmol0 != null) {
                (new CTransform3D()).setIdentity();
                // Graphical objects are placed at the pointer converted to molecule coordinates;
                // molecules keep their own centre.
                DPoint3 loc =
                    (if0 instanceof MObjectPO) ? painter.calcMolP(pageX, pageY) : (
                    (dnddoc0 != null) ?
                        dnddoc0.calcCenter() : dndmol0.calcCenter());
                dndmol0.setLocation(loc);
            }
        }
        return dndsm0;
    }

    private int pointerEnterExit0(boolean b) {
        synchronized (document.getMainMoleculeGraph().getLock()) {
            mouseInside = b;
            setPointedObject(null);
            setPntbond(null);
            // An empty array rather than null, so later readers can index by length.
            pntSgroups = new Sgroup[0];
            if(piece!=null && (piece.isBond() || ChainSM.isChain(piece)))
                pntAB(false);
            return 1;
        }
    }

    private int buttonDown0(boolean b, int i) {
        // Each button press starts with the current fragment marked as not moved.
        curfragMoved = false; //value curfragment is not moved when we press the button
        return sketchMode.buttonDown(b, i);
    }

    public void rebuildReaction() {
        RxnMolecule rxn = RxnMolecule.getReaction(getMol());
        if (rxn != null) {
            rxn.rebuildStructures();
        }
    }
    /**
     * An atom can be branched always except if this atom is Sgroup atom and
     * it disallows more attached atoms
     */
    public boolean canHaveMoreBonds(MolAtom a) {
        if (a instanceof SgroupAtom) {
            Sgroup sgroup = ((SgroupAtom)a).getSgroup();
            // An Sgroup atom with no free legal attachment atoms cannot take another bond.
            if (sgroup.getFreeLegalAttachAtoms().length == 0) {
                return false;
            }
        }
        return true;
    }

    int branch(MolAtom a) {
        // Stays 0 when the AtomActions module cannot be loaded or returns null.
        int retval = 0;
        CallbackIface cbif = loadModule("AtomActions", null);
        if (cbif != null) {
            Integer v = (Integer)cbif.callback("branch", a);
            if (v != null) {
                retval = v.intValue();
            }
        }
        return retval;
    }
    
    public boolean isBranchable(MolAtom a) {
    	// Sgroup atoms are judged only by their free attachment points, so the hydrogen and
    	// distance tests never apply to them.
    	if(a instanceof SgroupAtom)
    		return canHaveMoreBonds(a);
    	
        if(a.getImplicitHcount()==0)
            return false;
        
        double x = a.getX(), y = a.getY(), z = a.getZ();
        // Distances are compared squared so no square root is needed; 0.0154 squared gives
        // 0.00023716, the bound used for each squared distance below.
        double mindst = 0.0154;
        mindst *= mindst;
        for(int i = 0; i < a.getBondCount(); i++) {
            MolAtom lig = a.getLigand(i);
            // A branch is refused when any neighbour, or any neighbour of a neighbour other than
            // this atom, lies within 0.0154 of it.
            double dx = lig.getX() - x, dy = lig.getY() - y, dz = lig.getZ() - z; // is the neighbour too close?
            if(dx*dx + dy*dy + dz*dz < mindst)
                return false;
            for(int j = 0; j < lig.getBondCount(); j++) { // if not, check the neighbours of the neighbour too
                MolAtom lig2 = lig.getLigand(j);
                if(lig2 != a) {
                    dx = lig2.getX() - x;
                    dy = lig2.getY() - y;
                    dz = lig2.getZ() - z;
                    if(dx*dx + dy*dy + dz*dz < mindst)
                        return false;
                }
            }
        }
        // The name text box is invalidated only on the success path, never when branching is
        // refused.
        invalidateNameTextBox();
        return true;
    }

    public Molecule getPiece() {
        return piece;
    }

    public AtomPO   getAtomPO()         {
        AtomPO   po = getAtomPOForMenu();
        if (po == null) {
            // The pointed object is only used when nothing is selected.
            PointedObject if0 = selectionDoc.isEmpty()?getPointedObject():null;

            po = if0 instanceof AtomPO ? (AtomPO)if0 : (AtomPO)null;
        }
        return po;
    }

    public BondPO   getBondPO()         {
        BondPO   po = getBondPOForMenu();
        if (po == null) {
            PointedObject if0 = selectionDoc.isEmpty()?getPointedObject():null;

            po = if0 instanceof BondPO ? (BondPO)if0 : (BondPO)null;
        }
        return po;
    }

    private SgroupPO getSgroupPOfor(MolAtom atom) {
        Sgroup sg = getMol().findSgroupOf(atom);
        if(sg != null)
            return new SgroupPO(sg);
        return null;
    }
    public SgroupPO getSgroupPOfor(BondPO bo) {
        MolBond bo0 = bo.getBond();
        MolAtom[] ats = new MolAtom[]{bo0.getAtom1(), bo0.getAtom2()};
        // The first atom's Sgroup wins; the second atom is tried only when the first has none.
        SgroupPO po0 = getSgroupPOfor(ats[0]);
        if(po0==null)
            po0 = getSgroupPOfor(ats[1]);
        return po0;
    }
    public SgroupPO getSgroupPO() {
        SgroupPO   po = getSgroupPOForMenu();
        if (po == null) {
            PointedObject if0 =
                selectionDoc.isEmpty() ? getPointedObject() : null;

            po = if0 instanceof SgroupPO ? (SgroupPO)if0 : (SgroupPO)null;
            // special:
            if(po == null) {
                if(if0 instanceof AtomPO)
                    po = getSgroupPOfor(((AtomPO)if0).getAtom());
            }
            if(po == null) {
                if(if0 instanceof BondPO)
                    po = getSgroupPOfor((BondPO)if0);
            }
        }
        return po;
    }
    public AtomPO   getAtomPOForMenu()  {
        if (selectionDoc.isSimpleMolecule()) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();

            if (mg.isAtom())
                return new AtomPO(mg.getAtom(0));
        }
        return null;
    }
    public BondPO   getBondPOForMenu()  {
        if (selectionDoc.isSimpleMolecule()) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();

            // A selection counts as a bond only with exactly one bond and at most two atoms.
            if (mg.getAtomCount() <= 2 && mg.getBondCount() == 1) {
                return new BondPO(mg.getBond(0));
            }
        }
        return null;
    }
    public SgroupPO getSgroupPOForMenu()  {
        if (selectionDoc.isSimpleMolecule()) {
            MoleculeGraph mg = selectionDoc.getMainMoleculeGraph();
            getSgroupPO(mg); //not used below
        }
        return null;
    }
    public SgroupPO getSgroupPO(MoleculeGraph mg) {
        Sgroup ret = null;
        Molecule pn = getMol();
        // Every atom must share the same smallest Sgroup; any mismatch, or an empty graph, gives
        // null.
        for (int i=0;i<mg.getAtomCount();i++) {
            Sgroup sg = pn.findSmallestSgroupContaining(mg.getAtom(i));
            if(i==0)
                ret = sg;
            else if(ret != sg)
                return null;
        }
        if(ret != null)
            return new SgroupPO(ret);
        return null;
    }
    public PointedObject getObjectForMenu() {
        MDocument fragDoc = selectionDoc;

        if (fragDoc.isEmpty()) {
            MTextBox mt = getFocusedMTextBox();
            return mt == null ? null : (PointedObject)new MObjectPO(mt);
        } else if (fragDoc.isSimpleMolecule()) {
            PointedObject po = getAtomPOForMenu();
            if (po != null) return po;
            po = getBondPOForMenu();
            if (po != null) return po;
            po = getSgroupPOForMenu();
            if (po != null) return po;
        } else if ((fragDoc.getObjectCount() == 2) && (fragDoc.getMainMoleculeGraph().isEmpty())) {
            MObject obj0 = null;
            for(int i = 0; i<2 && obj0 == null; i++) {
                MObject obj = fragDoc.getObject(i);
                if(!(obj instanceof MChemicalStruct))
                    obj0 = obj;
            }
            if(obj0 != null) {
                return createMObjectPO(obj0);
            }
        }
        return null;
    }
    public PointedObject getObjectForPopup() {
        PointedObject ret = getObjectForMenu();
        if(ret != null) return ret;
        // Falls back to the pointed object only when nothing is selected.
        return selectionDoc.isEmpty() ? getPointedObject() : null;
    }
    public synchronized void paint(Graphics2D _g,Dimension _size,int _dispopts,boolean _forcebw,boolean _scale,double _scalef,Color _trancol, Component _tranparent) {
        MolPainterCommon common = painter.getCommon();
        ColorCollection cs = painter.getColors();

        if (_size.width>0&&_size.height>0) {
            synchronized (this) {
                Point corner = getCorner();
                double scl = painter.getScale();
                if (_scale) {
                    painter.setScale(scl*_scalef);
                    // The corner is rounded to the nearest pixel, e.g. 7 × 1.5 = 10.5 gives 11;
                    // scale and corner are put back after painting.
                    painter.setCorner(new Point((int)(corner.x*_scalef+.5),(int)(corner.y*_scalef+.5)));
                    common.setTransparentMode(_trancol, _tranparent);
                } else {
                    // Only the unscaled path fills the background; the scaled path paints in
                    // transparent mode over what is already there.
                    _g.setColor(cs.getBackground());
                    _g.fillRect(0,0,_size.width,_size.height);
                    common.setTransparentMode(null,null);
                }

                Molecule pn =getMol();
                // Local copies keep these values fixed for the rest of this pass even if the
                // fields are reassigned while painting.
                Molecule piece1 = piece;
                MDocument curfrag1 = curfrag;
                Molecule sm = showMolecule;
                // Both distances are scaled by 1.54 before joins are computed, e.g. a stickdst of
                // 0.5 becomes 0.77.
                double stickdst1 = stickdst*1.54, mergedst1 = mergedst*1.54;
                double ptrX1 = ptrX, ptrY1 = ptrY, ptrPhi1 = ptrPhi;
                boolean mouseInside1 = mouseInside, dragged1 = dragged;

                sketchMode.prepareMolPaint();

                int dispopts1 = common.getDispopts();
                common.setDispopts(_dispopts);

                MDocument molDoc = pn.getDocument();

                updateName(_g, molDoc);
                if (_g.getClip()==null) {
                    _g.setClip(0,0,_size.width,_size.height);
                }

                PointedObject pointed = getPointedObject();
                if (pointed!=null && pointed instanceof AtomPO && sm!=null) {
                    MolAtom atom = ((AtomPO)pointed).getAtom();
                    // The atom is only altered for painting when its implicit hydrogen count minus
                    // its bond count is below 2.
                    if (atom!=null && atom.getImplicitHcount()-atom.getBondCount()<2) {
                        if (atom instanceof SgroupAtom) {   //Sgroup representing atom,
                                                            //it should be replaced
                            Molecule molClone = pn.cloneMoleculeWithDocument();
                            MolAtom atomClone = molClone.findAtomClone(atom);
                            if(atomClone != null) {
                                atomClone.set(((Molecule)sm.clone()).getAtom(0));    //atom to be replaced
                                painter.paintDocument(_g,molClone.getDocument(),selectionDoc);
                            }
                            else
                                painter.paintDocument(_g,molDoc,selectionDoc);
                        } else if (sm.isSgroup()) {
                            int atno = atom.getAtno();
                            // The atomic number is zeroed only for this paint and must be restored
                            // straight after, or the document keeps the changed atom.
                            atom.setAtno(0);
                            painter.paintDocument(_g,molDoc,selectionDoc);
                            atom.setAtno(atno);
                        } else {
                            int iHCount = atom.getImplicitHcount();//storing H-counter
                            // The implicit hydrogen count is hidden only for this paint and
                            // restored straight after.
                            atom.setImplicitHcount(0);
                            painter.paintDocument(_g,molDoc,selectionDoc);
                            atom.setImplicitHcount(iHCount);
                        }
                    } else
                        painter.paintDocument(_g,molDoc,selectionDoc);
                } else
                    painter.paintDocument(_g,molDoc,selectionDoc);
                painter.paintMultipage(_g,molDoc);
                painter.paintMultipageHeader(_g,molDoc);

                if ((mouseInside1||dragged1)&&!_scale&&
                        (_dispopts&0x38)==0) {
                    // Error marks are hidden while the overlay is painted and shown again
                    // afterwards.
                    common.setErrorVisible(false);

                    // The current fragment takes precedence over the piece in hand; mgpiece is
                    // null when neither is present.
                    MoleculeGraph mgpiece = !curfrag1.isEmpty() ? curfrag1.getMainMoleculeGraph() : (piece1!=null?piece1:null);

                    MoleculeGraph curMolGraph = curfrag1.getMainMoleculeGraph();
                    MolJoin hjoin = null;
                    if (mgpiece!=null) {
                        // No join is computed when the current join is not highlighted, or when a
                        // bond piece meets a fragment that is neither a bond nor a chain.
                        if(!sketchMode.isCurrentJoinHighlighted()) ;
                        else if(piece1!=null && piece1.isBond() && !(curMolGraph.isBond() || ChainSM.isChain(curMolGraph)));    // chain -> chain, bond -> bond has highlight
                        else {
                            // The joint atom is passed only while rotating (moveMode 2 or rotation
                            // allowed); otherwise MolJoin gets null.
                            MolAtom bghperat = moveMode== MOV_ROTZ||canRotCurfrag ? jointAtom : null;
                            // Atom corners are cleared before the join is built from these atoms.
                            MolAtom at0; for (int j=0;j<mgpiece.getAtomCount();j++) (at0 = mgpiece.getAtom(j)).setCorners(0,0,0,0);
                            hjoin = new MolJoin(pn,mgpiece,stickdst1,mergedst1,bghperat,painter.getRTransformRef());
                        }
                    }

                    if (pointed!=null && (pointed instanceof AtomPO&&
                            ((AtomPO)pointed).getAtom()!=null
                            || pointed instanceof BondPO&&
                            ((BondPO)pointed).getBond()!=null)
                            && sm!=null&&dragged1) {
                        paintShowMoleculeWhileDrawing(_g,sm);
                    } else {
                        if (curfrag1.isEmpty()) {
                            paintAnythingOverSomethingElse(_g, mgpiece, hjoin, _forcebw);
                        } else if (piece1!=null&&
                                   (piece1.isBond() && curMolGraph.isBond() ||
                                   ChainSM.isChain(piece1) &&
                                       ChainSM.isChain(curMolGraph) ||
                                   atomBranchPiece!=null)){
                           paintBondWhileDrawing(_g,mgpiece,hjoin,_forcebw);
                        } else {
                            if (hjoin!=null && !_forcebw) {
                                sketchMode.hilitJoins(hjoin,painter,pn,mgpiece,stickdst1,_g);
                            }
                        }
                    }
                    common.setErrorVisible(true);
                    if (sketchMode.isTemporaryObjectPaintingNeeded()) {
                        sketchMode.paintTemporaryObject(_g);
                    }
                }
                if ((mouseInside1||dragged1)&&!_scale&&
                        (_dispopts&0x38)==0) {

                    MObject mo = null;
                    if (pntObject!=null && pntObject instanceof MObjectPO) {
                        mo = ((MObjectPO)pntObject).getMObject();
                    }
                    // The move and rotate pictures are skipped while the pointed object is focused
                    // or internally selectable, since that is a selection, not a move.
                    if(mo == null || (mo != document.getFocus() && !mo.isInternalSelectable())) {
                        // moveMode 0 falls back to the capability flags, with rotation preferred
                        // over moving.
                        if (moveMode== MOV_ROTZ||moveMode== MOV_NONE&&canRotCurfrag)
                            painter.rot2dPic(rotO,curfragR,rotateZPhi,_g);
                        else if (moveMode==MOV_ROT3D)
                            painter.rot3dPic(rotO,curfragR,rotate3dPhiX,rotate3dPhiY,rotate3dPhi,_g);
                        else if (moveMode== MOV_TRANSLATE||moveMode== MOV_NONE&&canMovCurfrag)
                            painter.movPic(rotO,curfragR,_g);
                    } //when selecting we should not draw the movPic etc.

                    sketchMode.paintTemps1(_g);
                }
                // Restores the display options saved before they were overwritten.
                common.setDispopts(dispopts1);   // back to orig color mode
                if (_scale) {
                    painter.setScale(scl);
                    painter.setCorner(corner);
                    common.setTransparentMode(null,null);
                }
            }
        }
    }

    //This function paints the thing which can be drawn on an atom.
    public void paintAnythingOverSomethingElse(Graphics2D g, MoleculeGraph mgpiece, MolJoin hjoin, boolean forcebw) {
        Molecule mol = getMol();
        PointedObject pntob1 = pntObject;
        MolPainterCommon common = painter.getCommon();

        // Pointed graphical objects are not highlighted here; highlightMe may replace the join to
        // be painted.
        if(pntob1 != null && !(pntob1.getContainedObject() instanceof MObject))
            hjoin = pntob1.highlightMe(g, sketchMode, hjoin, piece, this);


            if(pntSgroups != null) {
                // Walking backwards, the last assignment wins, so sg ends up as the lowest-index
                // Sgroup with no children, or the first one if none qualifies.
                Sgroup sg = (pntSgroups.length > 0) ? pntSgroups[0] : null;
                for(int i = pntSgroups.length - 1; i >= 0; i--) {
                    if(pntSgroups[i].getChildSgroupCount() == 0)
                        sg = pntSgroups[i];
                }
                if(sg != null && sg.getType() != Sgroup.ST_MULTICENTER)
                    painter.hilitSgroup(mol, sg, g);
            }
        if(piece!=null && pntob1==null && !forcebw) {
            MolBond moldV = piece.isBond() ? piece.getBond(0) : null;
            if (bondDraggedAlong) {
                if(moldV!=null) {
                    // The bond in hand is laid out at length 1.54 pointing opposite the pointer
                    // angle.
                    regularize(piece.getAtom(0),piece.getAtom(1),1.54,ptrPhi+Math.PI);
                }else if (sketchMode instanceof ChainSM) {
                    if (ChainSM.isChainInHand(piece)) {
                        ((ChainSM)sketchMode).regularizeChainInHand(piece, ptrPhi);
                    }
                }
            }
            MolPainterCommon mpcommon = painter.getCommon();
            int dB = mpcommon.getDispopts();
            int dBopt = dB;
            // The 0x2a00 display bits are cleared only for single-atom or single-bond pieces; the
            // original options are restored after painting.
            if(piece.isAtom()||piece.isBond())
                dBopt&= ~0x2a00;
            if(sketchMode.isFloatingObjectPainted()) {
                mpcommon.setDispopts(dBopt);
                MDocument piecedoc = piece.getDocument();
                if(piecedoc != null)
                    painter.paintDocument(g,piecedoc, null);
                else {
                // Paint a molecule
                // Deal with lone pair setting.

                    boolean origOption = mpcommon.areLonePairsVisible();

                    // Lone pairs are drawn for the floating piece only when they are not
                    // auto-calculated; the original setting is restored after.
                    if(mpcommon.areLonePairsAutoCalc()) {
                        mpcommon.setLonePairsVisible(false);
                    } else {
                        mpcommon.setLonePairsVisible(true);
                    }
                    painter.paintMolecule(g, piece);
                    mpcommon.setLonePairsVisible(origOption);
                }
                mpcommon.setDispopts(dB);
            }
        }

        if(hjoin!=null && !forcebw) {
            double sd = stickdst*1.54;
            sketchMode.hilitJoins(hjoin,painter,mol,mgpiece,sd,g);
        }
    }

    // ------------------------------------------------------------------
    private void paintBondWhileDrawing(Graphics2D g, MoleculeGraph mol,
            MolJoin mj, boolean paintJoin) {
        Molecule main = getMol();
        // Local copies shadow the fields, scaled by the 1.54 bond length: a stickdst of 0.5
        // becomes 0.77.
        double stickdst = this.stickdst * 1.54;
        double mergedst = this.mergedst * 1.54;

        if (sketchMode.isCurrentJoinHighlighted() &&
                flyingBondMol != null) {
            Object[] dummy = null;
            MolJoin alternativeMj =
                    new MolJoin(main, flyingBondMol, stickdst, mergedst,
                            jointAtom, painter.getRTransformRef());

            MolAtom[] matchMolAtoms = mj.getPrimary();
            MolAtom[] altMatchMolAtoms = alternativeMj.getPrimary();

            // use the alternative join if the current one has no primary atoms
            // or only joins the first atom of mol
            if (matchMolAtoms == null || (matchMolAtoms.length == 2 && matchMolAtoms[1] ==
                        mol.getAtom(0))) {
                mol = flyingBondMol;
                mj = alternativeMj;
            }
        }

        MolAtom firstAtom = mol.getAtom(0);
        DPoint3 atloc = firstAtom.getLocation();
        // The first atom is compared with the pointer in the painter's coordinates.
        painter.getRTransformRef().transform(atloc);
        double dx = ptrX - atloc.x;
        double dy = ptrY - atloc.y;

        // Squared distances avoid a square root: with stickdst 0.77 the pointer sticks when dx² +
        // dy² < 0.5929.
        if (dx * dx + dy * dy < stickdst * stickdst) {
            painter.hilitAtom(firstAtom, stickdst, g);

            // no join highlight
            mj = null;
        } else {
            MolPainterCommon mpc = painter.getCommon();
            int dispopts = mpc.getDispopts();
            // The 0xa00 display option bits are masked off only for this paint and restored
            // afterwards.
            mpc.setDispopts(dispopts & ~0xa00);
            painter.paintMolecule(g, mol);

            // The chain length label is drawn only for chains of more than two atoms.
            if (mol.getAtomCount() > 2 && ChainSM.isChain(mol)) {
                paintChainSize(g, mol);
            }

            mpc.setDispopts(dispopts);
        }

        // paints the join highlight (atoms/bonds)
        if (mj != null && !paintJoin) {
            sketchMode.hilitJoins(mj, painter, main, mol, stickdst, g);
        }
    }

    // chain size text
    private void paintChainSize(Graphics2D g, MoleculeGraph chainMol) {
        DPoint3 p = getPointerPos();
        painter.drawText(g, p, String.valueOf(chainMol.getAtomCount()));
    }

    private void paintShowMoleculeWhileDrawing(Graphics2D g, MoleculeGraph chainMol) {
        MolPainterCommon mpc = painter.getCommon();
        // Attachment points are hidden while the piece is painted and set visible again at the
        // end, whatever their earlier state.
        mpc.setAttachmentPointsVisible(false);

        final double stickdst = this.stickdst * 1.54;
        PointedObject pntObj = getPointedObject();

        if (pntObj != null) {
            if (pntObj instanceof AtomPO &&
                    ((AtomPO) pntObj).getAtom() != null) {

                MolAtom a = ((AtomPO) pntObj).getAtom();
                painter.hilitAtom(a, stickdst, g);
            } else if (pntObj instanceof BondPO &&
                    ((BondPO) pntObj).getBond() != null) {

                MolBond b = ((BondPO) pntObj).getBond();
                painter.hilitBond(chainMol, b, stickdst, g);
            }
        }

        if (paintOnlyShowMolecule) {
            final int dispopts = mpc.getDispopts();
            // The 0x40000000 display option bit is set only for this paint, then the previous
            // options are restored.
            mpc.setDispopts(dispopts | 0x40000000);
            painter.paintMolecule(g, chainMol);
            mpc.setDispopts(dispopts);
        } else {
            painter.paintMolecule(g, chainMol);
        }

        mpc.setAttachmentPointsVisible(true); // reset
    }

    // ------------------------------------------------------------------

    /**
     * Returns the molecule dimensionality.
     *
     * @return the dimension, at least 2
     */
    public int getMolDim() {
        Molecule mol = getMol();
        int dim = (mol != null) ? mol.getDim() : 0;

        // Never below 2: a missing molecule (0) or a 0D molecule gives 2, a 3D molecule gives 3.
        return (dim >= 2) ? dim : 2;
    }

    // --------------------- history functions ----------------------------

    /**
     * Gets back history capacity.
     *
     * @return the capacity
     */
    public int getUndo() {
        return history.getCapacity();
    }

    public void setUndo(int cap) {
        history.setCapacity(cap);
        // Stores the current state into the resized history, unless historizing is disabled.
        historize(); // store current state in new capacity
    }

    /**
     * Empties the history of recorded molecule and transformations.
     */
    public void clearHistory() {
        history.clear();
    }

    /**
     * Sets the history.
     *
     * @param history the new History instance
     */
    public void setHistory(History history) {
        this.history = history;
    }

    /**
     * Returns the history.
     *
     * @return the history
     */
    public History getHistory() {
        return history;
    }

    public boolean hasChanged() {
        return history.hasChanged();
    }

    /**
     * Signals if the MolEditor was edited (modified) after last save.
     */
    public boolean isModified() {
        return documentEdited;
    }

    /**
     * Marks the document as edited.
     */
    public void setDocumentEdited() {
        documentEdited = true;
    }

    public boolean isUndoEnabled() {
        return history.isUndoable();
    }

    public synchronized boolean isRedoEnabled() {
        return history.isRedoable();
    }

    /**
     * Sets the state of the MolEditor to one undo earlier if possible.
     */
    public synchronized boolean undo() {
        // update history item before undo
        MObject focus = document.getFocus();

        // A focused non-empty text box is stored first, so its typed text is kept in the history
        // before stepping back.
        if ((focus != null) && (focus instanceof MTextBox) && !focus.isEmpty()) {
            historize();
        }

        // Corner and scale of the current item are read before back() so they can be compared with
        // the restored ones.
        Point leftCorner = history.getCorner();
        double scaling = history.getScale();

        if (history.isUndoable()) {
            Molecule[] oldAndNewMol = new Molecule[2];
            oldAndNewMol[0] = history.getMolecule();

            MDocument undoItem = history.back();
            Point leftCornerUndo = history.getCorner();
            painter.setCorner(leftCornerUndo);

            double scalingUndo = history.getScale();
            painter.setScale(scalingUndo);
            setDocument(undoItem, true);
            edit(RESET0);

            oldAndNewMol[1] = history.getMolecule(); // after undo
            fireMolPropertyChange(oldAndNewMol);
            // Unselection is historized when the restored document has a selection.
            setHistorizeUnSelection(!selectionDoc.isEmpty());
            scrollBarVals = history.getScrollBarHist();

            // restore the zoom if the transformation changed
            if (!leftCorner.equals(leftCornerUndo) ||
                    (scaling != scalingUndo)) {
                setPreviousTransfMatrForUndo();
            }

            return true;
        }

        return false;
    }

    /*
     * Restores the zoom of the current history item, or of the nearest
     * earlier one that has zoom information.
     */
    private void setPreviousTransfMatrForUndo() {
        MoleculeGraph[] molGraphsToZoom = history.getMolGraphToZoom();
        final boolean zoomedSel = history.getSelectionToZoom();

        if (zoomedSel || (molGraphsToZoom != null)) {
            MoleculeGraph[] toZoom = molGraphsToZoom;

            // A selection zoom takes precedence over the stored graphs.
            if (zoomedSel) {
                toZoom = new MoleculeGraph[1];
                toZoom[0] = getSelectionMolecule();
            }

            getPainter().setBoundsFor(toZoom);
        } else { // search for previous valid molGraph to zoom
            boolean ret = false;
            int steps = 0;
            molGraphsToZoom = null;
            MDocument tmpDoc;

            // Steps back one history item at a time, loading each document, until one records a
            // selection zoom or graphs to zoom, or nothing is left to undo.
            while (history.isUndoable() && !ret) {
                tmpDoc = history.back();
                setDocument(tmpDoc, true);
                molGraphsToZoom = history.getMolGraphToZoom();

                if (history.getSelectionToZoom()) {
                    molGraphsToZoom = new MoleculeGraph[1];
                    molGraphsToZoom[0] = getSelectionMolecule();
                }

                ret = (molGraphsToZoom != null);
                ++steps;
            }

            // did not find anything to zoom to
            if (!ret) {
                getPainter().setBoundsXYRR(0, 0, 0, 0);
                getPainter().setIdentityTransform();
            } else {
                getPainter().setBoundsFor(molGraphsToZoom);
            }

            // go forward as many steps as were taken back (none: the document is still the one
            // undone to)
            if (steps > 0) {
                setDocument(history.forwardWith(steps), true);
            }
        }
    }

    /**
     * Stores the scrollbar values in the history.
     *
     * @param x      of ScrollBar
     * @param y      of ScrollBar
     * @param width  of ScrollBar
     * @param height of ScrollBar
     */
    public void setScrollBarValuesToHist(int x, int y, int width, int height) {
        // let's do this only if historize is enabled!
        if (historizeEnabled) {
            history.setScrollBarHist(x, y, width, height);
        }
    }

    /**
     * Returns the scrollbar values restored from the history.
     *
     * @return integer array of the values
     */
    public int[] getScrollBarVals() {
        return scrollBarVals;
    }


    /**
     * Returns an atom of an earlier document in the history.
     */
    public MolAtom getPreviousAtom(int idx, int seek) {
        return history.getPreviousDocument(seek).
                getMainMoleculeGraph().getGraphUnion().getAtom(idx);
    }

    /**
     * Sets the state of the MolEditor to one redo later if possible.
     */
    public synchronized boolean redo() {
        if (history.isRedoable()) {
            Point leftCorner = history.getCorner();
            double scaling = history.getScale();
            Molecule[] oldAndNewMol = new Molecule[2];
            oldAndNewMol[0] = history.getMolecule();

            MDocument redoItem = history.forward();
            Point leftCornerRedo = history.getCorner();
            painter.setCorner(leftCornerRedo);

            double scalingRedo = history.getScale();
            painter.setScale(scalingRedo);
            scrollBarVals = history.getScrollBarHist();
            setDocument(redoItem, true);
            edit(RESET0);

            oldAndNewMol[1] = history.getMolecule(); // redo's molecule
            fireMolPropertyChange(oldAndNewMol);
            setHistorizeUnSelection(!selectionDoc.isEmpty());

            MoleculeGraph[] molToZoom = history.getMolGraphToZoom();
            // indicates if the selection was zoomed to
            final boolean toZoomStart = history.getSelectionToZoom();

            // restore the zoom if the transformation changed and zoom information exists
            if ((!leftCorner.equals(leftCornerRedo) ||
                    (scaling != scalingRedo)) &&
                    (toZoomStart || (molToZoom != null))) {
                MoleculeGraph[] toZoom = molToZoom;

                // set the location of the molecule zoomed to
                if (toZoomStart) {
                    toZoom = new MoleculeGraph[1];
                    toZoom[0] = getSelectionMolecule();
                }

                getPainter().setBoundsFor(toZoom);
            }

            return true;
        }

        return false;
    }

    private void fireMolPropertyChange(Molecule[] mols) {
        // Cached molecule bounds are cleared before the canvas is notified.
        clearCachedMolBounds();
        sketchCanvas.callback("fireMolPropertyChange", mols);
    }

    /**
     * Internal error occured during the sketcher operations, so the
     * document is restored from the history and the canvas is notified.
     */
    public void internalError(Throwable e) {
        // The editor works on a clone instead of the history's own document.
        setDocument(history.getDocument().cloneDocument(), true);
        sketchCanvas.callback("internalError", e);
    }

    /**
     * Sets a new value of the historizeEnabled state variable and
     * returns its original value.
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        // Returning the old value lets callers disable historizing around a batch of changes and
        // then restore the earlier setting.
        final boolean ret = historizeEnabled;
        historizeEnabled = enabled;

        return ret;
    }

    /**
     * Saves the current state and records which graphs, or whether the
     * selection, were zoomed to.
     */
    public void historizeAfterZoom(boolean toZoomSize, MoleculeGraph[] toZoom) {
        if (!historizeEnabled) {
            return;
        }

        // historize() resets the zoom information of the new item to false and null, so the zoom
        // state must be recorded after it, not before.
        historize();

        // save state: which sub-mols to zoom to or if selection was zoomed to
        history.setSelectionToZoom(toZoomSize);
        history.setMolGraphToZoom(toZoom);
    }

    /**
     * Clears the last selection.
     */
    public void clearLastSelection() {
        lastSelectionDoc = null;
        lastSelectionCorner = null;
        lastSelectionScale = 0;
        selectionHistorized = false;
    }

    /**
     * Sets the last selection.
     */
    public void setLastSelection() {
        if (!historizeEnabled) {
            return;
        }

        lastSelectionDoc = document.cloneDocument();
        lastSelectionCorner = painter.getCorner();
        lastSelectionScale = painter.getScale();
        // Marks a snapshot as stored whenever the clone is not null.
        selectionHistorized = lastSelectionDoc != null;
    }

    /**
     * Sets the history unselection.
     *
     * @param b The value
     */
    public void setHistorizeUnSelection(boolean b) {
        historizeUnSelection = b;
    }

    /**
     * Gets the history unselection.
     *
     * @return boolean value
     */
    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }

    /**
     * Saves the current state to the history and updates the edited flag.
     */
    public void historize() {
        if (!historizeEnabled) {
            return;
        }

        // get the history molecule before we make any changes
        Molecule[] oldAndNewMol = new Molecule[2];
        oldAndNewMol[0] = history.getMolecule();

        // first historize the molecule before the selection
        MDocument doc = document;
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        double scal = painter.getScale();

        // With a selection and a stored pre-selection snapshot, that snapshot is pushed first, so
        // undo can step back to the state before the selection was made; its zoom information is
        // cleared.
        if (hasSelection() && selectionHistorized) {
            history.historize(lastSelectionDoc, lastSelectionCorner, 0,
                    lastSelectionScale);

            // needed for undo
            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);

            setHistorizeUnSelection(true);
        }

        // The snapshot is used at most once; the next historize() only pushes it again after
        // setLastSelection() stores a new one.
        clearLastSelection();

        // Holds the main molecule graph's lock while the document is stored and the stored
        // molecule is read back.
        synchronized (mol.getLock()) { // accessing mol and doc
            // historize
            history.historize(doc, painter.getCorner(), 0, scal);

            history.setSelectionToZoom(false);
            history.setMolGraphToZoom(null);

            // store historized mol
            oldAndNewMol[1] = history.getMolecule();
        }

        // No property change events while deserializing.
        if (!deserializing) {
            fireMolPropertyChange(oldAndNewMol);
        }

        // The edited flag follows the history: it is true whenever there is at least one undo or
        // redo step.
        documentEdited = history.isUndoable() || history.isRedoable();
    }

    /**
     * Calls unhistorize on the history.
     */
    public void unhistorize() {
        history.unhistorize();
    }

    /**
     * Marks the document as saved so that later it signals "no change".
     */
    public void savePerformed() {
        documentEdited = false;
    }

    // -------------------- history functions end-----------------------

    // ------------------ sketch (insert) mode stuff

    /**
     * Returns the bondDraggedAlong property.
     */
    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    /**
     * Sets the bondDraggedAlong property.
     */
    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    /**
     * Sets the dragged state flag.
     */
    public void setDragged(boolean b) {
        dragged = b;
    }

    /**
     * Returns the dragged state flag.
     */
    public boolean isDragged() {
        return dragged;
    }

    /**
     * Returns the stored event modifiers.
     */
    public int getModifiers() {
        return modifiers;
    }

    // ------------------------------------------------------------------

    /**
     * Returns true if the current fragment may be dragged in a Drag n Drop
     * operation, that is, in move mode and not rotating.
     */
    public boolean maybeDnDDrag() {
        // True in move mode 1, or in mode 0 with a movable fragment, and never while the fragment
        // can be rotated.
        return ((moveMode == MOV_TRANSLATE) ||
                (canMovCurfrag && (moveMode == MOV_NONE))) &&
                !canRotCurfrag;
    }

    // ------------------------------------------------------------------

    /**
     * Returns an initialised sketchmode for the Molecule given.
     */
    public SketchMode createSM(Molecule mol, boolean loadHighMods,
                               HourglassHandler uncci) {
        MDocument doc = mol.getDocument();
        // A molecule without a document counts as simple.
        boolean simple = (doc == null) || doc.isSimpleMolecule();
        SketchMode smach;

        if (mol.isAtom() && simple) {
            if (mol.isSgroup()) {
                // Cloned before contracting so the caller's molecule keeps its Sgroups.
                mol = mol.cloneMolecule();
                mol.contractSgroups();
            }

            smach = new AtomSM(this, mol.getAtom(0));
        } else if (mol.isBond() && simple) {
            smach = new BondSM(this, mol.getBond(0));
        } else {
            // Order of checks: atom, bond, chain, else a general molecule; non-simple documents
            // always get MoleculeSM.
            boolean doChain = ChainSM.isChain(mol);

            if (doChain && simple) { // chain
                smach = new ChainSM(this);
            } else { // any other pattern
                smach = new MoleculeSM(this, mol);
            }
        }

        return smach;
    }

    /**
     * Returns a freshly loaded sketchmode of type name or null.
     */
    public SketchMode loadSM(String name, HourglassHandler uncci) {
        boolean error = false;
        SketchMode smach = null;

        // Names starting with "beldetia." are loaded as full class names; others are prefixed with
        // "sketch.".
        if (name.startsWith("beldetia.")) {
            smach = (SketchMode) MarvinModule.loadClass(name, uncci);
        } else {
            smach = (SketchMode) MarvinModule.load("sketch." + name, uncci);
        }

        if (smach != null) {
            smach.initSketchMode(this);
        }

        return smach;
    }
    /**
     * Loads the named sketch mode and initializes it with the given object.
     */

    public MObjectSM loadSM(String name, MObject obj, HourglassHandler uncci) {
        // The cast throws ClassCastException if the loaded mode is not an MObjectSM.
        MObjectSM smach = (MObjectSM) loadSM(name, uncci);

        if (smach != null) {
            smach.initMObject(obj);
        }

        return smach;
    }

    private CallbackIface getObjectOverwriter() {
        CallbackIface ret = objectOverwriter;

        // Loaded on first use; a null load result is not stored, so loading is retried on the next
        // call.
        if (ret == null) {
            objectOverwriter =
                    ret = loadModule("ObjectOverwriter", null);
        }

        return ret;
    }

    private CallbackIface loadModule(String name, HourglassHandler uncci) {
        CallbackIface ret = (CallbackIface) MarvinModule.load("sketch." + name,
                uncci);

        if (ret != null) {
            // Every loaded module gets an "init" callback with this editor before use.
            ret.callback("init", this);
        }

        return ret;
    }

    private Object callMethod(String methodName, Object obj) {
        // loads the module and calls the named method on it
        final int classSeparator = methodName.lastIndexOf('.');
        CallbackIface module = this.loadModule(methodName.substring(0,
                classSeparator), null);
        Object ret = (module != null)
                ? module.callback(methodName.substring(classSeparator + 1),
                obj) : null;

        return ret;
    }

    /**
     * Calls the named module method with the argument obj and returns its
     * result as a boolean, false if it returned null.
     */
    public boolean callBoolean(String methodName, Object obj) {
        Boolean ret = (Boolean) this.callMethod(methodName, obj);

        // A null answer counts as false.
        return (ret != null) && ret.booleanValue();
    }

    public int callInteger(String methodName, Object obj) {
        Integer ret = (Integer) this.callMethod(methodName, obj);

        // A null answer counts as 0.
        return (ret != null) ? ret.intValue() : 0;
    }

    /**
     * Gets the current sketch mode object.
     */
    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * Sets the current sketch mode for this editor.
     *
     * @return returns true if document was edited as a result of setting
     *         the sketch mode.
     */
    public boolean setSketchMode(SketchMode f, boolean lloseOldSel) {
        return setSketchMode(f, lloseOldSel, false);
    }

    /**
     * Sets the current sketch mode. The pointed object may be overwritten
     * with the new piece.
     *
     * @param f                    the new sketch mode
     * @param loseOldSel           whether the selection may be changed
     * @param shouldOverwriteEmpty whether a pointed atom is kept for an Sgroup atom piece
     * @return true if the document was edited
     * @see MoleculeSM
     */
    public boolean setSketchMode(
            SketchMode f, boolean loseOldSel, boolean shouldOverwriteEmpty) {
        Molecule piecemol = (f != null) ? f.getMol() : null;
        MDocument pieceDoc = (piecemol != null) ? piecemol.getDocument() : null;

        // whether the piece is empty
        final boolean pieceEmpty =
                (pieceDoc != null) ? pieceDoc.isEmpty()
                        : ((piecemol == null) || piecemol.isEmpty());
        boolean wasEdited = false;

        // The flying fragment, bond drawing, branch piece and shown molecule are cleared before
        // any mode switch.
        clearCurfrag();
        bondrawMode = false;
        atomBranchPiece = null;
        showMolecule = null;

        if (((piecemol == null) || piecemol.isEmpty()) &&
                !(f instanceof MoleculeSM)) {
            this.sketchMode = f;
            this.setPiece0(null, null);

            // Selection handling only runs when none of the 0x38 display option bits are set.
            if ((painter.getCommon().getDispopts() & 0x38) == 0) {
                if (f.isRubber()) {
                    // A rubber-band mode with a selection to lose returns early with true,
                    // skipping initAtNewPos(), historize() and setNotifiy() below.
                    if (loseOldSel && !selectionDoc.isEmpty()) {
                        bondrawMode = false;
                        clearCurfrag();
                        this.edit0(DELSEL);

                        return true;
                    }
                } else if (!f.isSelector()) {
                    // Modes that are neither rubber-band nor selectors drop the current selection.
                    unselect();
                }
            }

            document.unhighlightAll();
            setFocus(null);
        } else {
            boolean[] ret = pointToObjectAndChangeItsType(piecemol,
                    shouldOverwriteEmpty);
            wasEdited = wasEdited | ret[1];

            // ret[0] is true when an atom or bond piece was applied to the pointed object; the
            // sketch mode and piece then stay unchanged.
            if (!ret[0]) { // if the pointed object was not overwritten
                this.sketchMode = f;
                setPiece0(MoleculeSM.cloneMol(piecemol), piecemol);

                // single atom or bond pieces
                final MDocument pieceDocu = piecemol.getDocument();

                if ((pieceDocu == null) || pieceDocu.isSimpleMolecule()) {
                    Molecule pieceForSelChange = piece;

                    if (pieceForSelChange.isAtom() || pieceForSelChange.isBond()) {
                        // a single bond gets the standard 1.54 length
                        if (pieceForSelChange.isBond()) {
                            MolAtom a1 = piece.getAtom(0);
                            MolAtom a2 = piece.getAtom(1);
                            // The bond is laid along +x from the piece location with length 1.54:
                            // a location of (2, 3) puts the atoms at (2, 3) and (3.54, 3).
                            DPoint3 atloc = piece.getLocation();

                            a1.setXY(atloc.x, atloc.y);
                            a2.setXY(atloc.x + 1.54, atloc.y);

                            // remember the bond type
                            final int bondFlags = piece.getBond(0).getFlags();

                            if (piece.getBond(0) instanceof QueryBond) {
                                lastQueryBondString =
                                        piece.getBond(0).getQuerystr();
                            } else {
                                lastQueryBondString = null;
                                lastBondFlags = bondFlags;
                            }
                        }

                        // The selection is changed to the piece only when the caller allows losing
                        // it and a selection exists; the module's answer decides whether the
                        // document was edited.
                        if (loseOldSel && hasSelection()) {
                            wasEdited = callBoolean(
                                    "ChangeSelection.changeSelection",
                                    pieceForSelChange);
                        }
                    }
                }
            }
        }

        initAtNewPos();

        if (wasEdited) {
            historize();
        }

        if (sketchMode != null) {
            sketchMode.setNotifiy();
        }

        return wasEdited;
    }

    /**
     * Returns {forcedNewMol, fromPlugin}: whether the pointed atom or bond was handed to the
     * overwriter, and the overwriter's answer, false when it answers null.
     */
    private boolean[] pointToObjectAndChangeItsType(Molecule newMolToInsert,
                                                    boolean shouldOverwriteEmpty) {
        final MDocument pieceDoc = newMolToInsert.getDocument();
        boolean forcedNewMol = false;
        boolean fromPlugin = false;

        final PointedObject pntObj = this.pntObject;

        if (pntObj != null) {
            // only simple pieces overwrite the pointed object
            if ((pieceDoc == null) || pieceDoc.isSimpleMolecule()) {
                Boolean overrriden = null;

                // An Sgroup atom piece over a pointed atom with shouldOverwriteEmpty set leaves
                // the atom alone: forcedNewMol stays false, so the caller switches the sketch mode
                // as usual.
                if (newMolToInsert.isAtom() &&
                        (newMolToInsert.getAtom(0) instanceof SgroupAtom) &&
                        (pntObj instanceof AtomPO) && shouldOverwriteEmpty) {
                    overrriden = false;
                } else if (newMolToInsert.isAtom() && (pntObj instanceof AtomPO)) {
                    overrriden = (Boolean) getObjectOverwriter().callback(
                            "overwriteAtom",
                            new Object[]{pntObj, newMolToInsert.getAtom(0)});
                    // Set even when the overwriter answers false, so the caller keeps the old
                    // sketch mode either way.
                    forcedNewMol = true;
                } else if (newMolToInsert.isBond() && (pntObj instanceof BondPO)) {
                    overrriden =
                            (Boolean) getObjectOverwriter().callback("overwriteBond",
                                    new Object[]{pntObj, newMolToInsert.getBond(0)});
                    // For a bond, pntAB(false) is called after the overwrite callback.
                    pntAB(false);
                    forcedNewMol = true;
                }

                if (overrriden != null) {
                    fromPlugin = overrriden.booleanValue();
                }
            }
        }

        return new boolean[]{forcedNewMol, fromPlugin};
    }

    /**
     * Sets the piece of the sketch mode, transformed by the inverse of the
     * painter's transformation.
     *
     * @param mol            the piece, or null
     * @param originalObject the original object of the piece
     */
    void setPiece0(Molecule mol, Molecule originalObject) {
        if (mol != null) {
            // Transforms mol in place, so callers pass a clone; setSketchMode() keeps the
            // untouched original as pieceOriginalObject.
            mol.transform(painter.getInvRTransformRef());
        }

        piece = mol;
        pieceOriginalObject = originalObject;
    }

    // −−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−

    /**
     * Sets the pointed object to the given bond, or clears a pointed bond
     * if the bond is null.
     */
    public void setPntbond(MolBond nb) {
        // A null bond clears only a pointed bond; a new, different bond replaces any pointed
        // object, and the same bond keeps the existing one.
        PointedObject pntObj = this.pntObject;
        BondPO bondPO = (pntObj instanceof BondPO)
                ? (BondPO) pntObj : null;

        if ((nb == null) && (bondPO != null)) {
            setPointedObject(null);
        } else if ((nb != null) && ((bondPO == null) ||
                (bondPO.getBond() != nb))) {
            setPointedObject(new BondPO(nb));
        }
    }

    /**
     * Returns the pointed object.
     */
    public PointedObject getPointedObject() {
        return pntObject;
    }

    /**
     * Sets the pointed object.
     *
     * @param pntObj the pointed object
     */
    public void setPointedObject(PointedObject pntObj) {
        pntObject = pntObj;
    }

    /*
     * Resets the pointer and drag state.
     */
    private void reset0() {
        setPointedObject(null);
        setPntbond(null);
        // An empty array, not null, means no pointed Sgroups.
        pntSgroups = new Sgroup[0];

        if (sketchMode != null) {
            sketchMode.reset();
        }

        canMovCurfrag = false;
        canRotCurfrag = false;
        setMoveMode(MOV_NONE, false);

        jointAtom = null;
        dragged = false;
    }

    /**
     * Clears the flying fragment.
     */
    public void clearCurfrag() {
        // curfrag must not be null here.
        curfrag.clear();
        flyingBondMol = null;
        clearIndexesToRot();
    }

    // -----------------------------------------------------------------
    private void convertBoardMolecule() {
        // convert the document molecule to a reaction if the piece is a
        // reaction and the document molecule is not
        if ((RxnMolecule.getReaction(piece) != null) &&
                (RxnMolecule.getReaction(document.getMainMoleculeGraph()) ==
                        null)) {
            // the reaction arrow of the piece is preserved during the conversion
            RxnMolecule pieceReaction = RxnMolecule.getReaction(piece);
            MoleculeGraph docMolGraph = document.getMainMoleculeGraph();

            // the document molecule is an RgMolecule: convert its root
            if (docMolGraph instanceof RgMolecule) {
                RgMolecule docMol = (RgMolecule) docMolGraph;
                Molecule docRxnCore = docMol.getRoot();
                docRxnCore =
                        RxnMolecule.createReaction(docRxnCore,
                                pieceReaction.getReactionArrow(),
                                pieceReaction.getReactionArrowType());

                // createReaction() returns the reaction built from the core, so it is stored back
                // as the root.
                docMol.setRoot(docRxnCore);
            }

            // convert the molecule of the document to reaction with the given reaction arrow
            else if (docMolGraph instanceof Molecule) {
                Molecule docMol = (Molecule) docMolGraph;
                docMol =
                        RxnMolecule.createReaction(docMol,
                                pieceReaction.getReactionArrow(),
                                pieceReaction.getReactionArrowType());

                // The new reaction replaces the main molecule graph of the document.
                document.setMainMoleculeGraph(docMol);
            }
        }
    }

    /**
     * Sticks the piece to the main document and sets up the
     * rotation geometry of the joined fragment.
     */
    void putPiece() {
        // this is the main molecule
        convertBoardMolecule();
        Molecule mainMol = getMol();
        // The main molecule's lock is held for the whole placement, so the null check on the piece
        // and all changes to curfrag happen under it.
        synchronized (mainMol.getLock()) {
            if (piece == null) {
                return;
            }

            // The main graph is brought to the front only when there is something to paste.
            if (!piece.isEmpty()) {
                document.moveMainMoleculeGraphToFront();
            }

            // re-clone the piece from its original object if that has sgroup ligands
            if (pieceOriginalObject != null && pieceOriginalObject.getSgroupLigands() != null) {
                piece = MoleculeSM.cloneMol(pieceOriginalObject);
                MoleculeSM.moveTo(getPointerPos(), piece);

                ColorSetUtil.copyDefaultSetColor(getDocument(), piece);
            }

            // this is the pasted piece
            MoleculeGraph pieceCloned = MoleculeSM.cloneMol(piece);
            
            // The state is read from the clone. The value "expand" expands its sgroups, and any
            // other non-null value contracts them.
            String state = ((Molecule) pieceCloned).getProperty("sgroupState");
            if (piece.isSgroup() && state != null) {
                if (state.equals("expand")) {
                    ((Molecule) pieceCloned).expandSgroups();
                } else {
                    ((Molecule) pieceCloned).contractSgroups();
                }
            }

            // A clone without a document is wrapped in a new one, so curfrag always has a
            // document.
            MDocument pieceDoc = pieceCloned.getDocument();
            if (pieceDoc == null) {
                pieceDoc = new MDocument(pieceCloned);
            }
            this.setCurfrag(pieceDoc); // fill up the curfrag, to show the
                                 // piece will be pasted

            // remove superfluous attachment points from the piece
            removeSuperfluousAttachmentPoints(pieceCloned);

            if (mainMol.getDocument() != null && pieceCloned.getDocument() != null) 
                ColorSetUtil.mergeSets(pieceCloned.getDocument(), mainMol.getDocument());
            
            // always create the join
            MolJoin join = new MolJoin(mainMol, pieceCloned, stickdst * 1.54, mergedst * 1.54, jointAtom, painter.getRTransformRef());
            curfragJoin = join;
            MolAtom[] primary = join != null ? join.getPrimary() : null;

            // is atom or R, N etc.
            boolean moveToMode = false;
            boolean isAtomMode = piece.isAtom();
            // A single-atom piece with atomic number 0, 209 or 210 is only moved onto the target.
            // If the join found no primary atoms, the drop is abandoned before any join is made.
            if (isAtomMode) {
                int atno = piece.getAtom(0).getAtno();
                if (atno == 0 || atno == 209 || atno == 210) {
                    moveToMode = true;
                    if (primary == null) {
                        bondrawMode = false;
                        clearCurfrag();
                        curfragJoin = null;
                        join = null;
                        return;
                    }
                }
            }

            MolAtom firstAtom = null;
            MolAtom primaryAtom = null;
            if (pieceCloned != null && isAtomMode) {
                firstAtom = (primary != null) ? primary[0] : pieceCloned.getAtom(0);
                primaryAtom = (primary != null) ? primary[1]
                        : pieceCloned.getAtom(0);
            }

            // from now join is performed
            int curfragEditFlag = 1;
            // A single-atom piece is joined with edit flag 9 instead of 1.
            if (piece.isAtom()) {
                curfragEditFlag = 9;
            }
            MDocument mergedFrag = join(join, curfrag, curfragEditFlag);
            if (mergedFrag != null) {
                mergedFrag.getMainMoleculeGraph();
                this.setCurfrag(mergedFrag);

                this.restoreNonReactionIfPossible();

                // The attachment is changed only when the primary atom has atomic number 134 and
                // its R-group id matches the one read from the first atom.
                if (primaryAtom != null && primaryAtom.getAtno() == MolAtom.RGROUP && rgroupIdOf(firstAtom) == primaryAtom.getRgroup()) {
                        changeAttach(mainMol.getGraphUnion().indexOf(firstAtom));
                }
                
            } else {
                // When nothing was merged, only the valence of the first atom is rechecked.
                if (firstAtom != null) {
                    firstAtom.valenceCheck();
                }
            }

            if (isAtomMode) {
                // The first atom may have left the main graph during the join; in that case the
                // primary atom is the one that is kept.
                MolAtom pf = (this.document.getMainMoleculeGraph().contains(firstAtom)) ? firstAtom
                        : primaryAtom;
                // Bond length is corrected only for real joins. One bond rescales the atom
                // position, and two bonds leave it as it is.
                if (pf != null && moveToMode == false) {
                    int bc = pf.getBondCount();
                    if (bc == 1) {
                        correctBondlen1(pf);
                    } else if (bc == 2) {
                        correctBondlen2(pf);
                    }
                }

                // moveTo special
                PointedObject pntObj = this.getPointedObject();
                if (pntObj != null && pntObj instanceof AtomPO) {
                    MolAtom a = ((AtomPO) pntObj).getAtom();
                    // If the pointed atom sits where pf now is, the pointer is moved to pf so that
                    // it targets the atom that was kept.
                    if (a != pf && a.getLocation().equals(pf.getLocation())) {
                        this.setPointedObject(new AtomPO(pf));
                    }
                }
            }

            // rotation, moving, etc..
            setMoveMode(MOV_NONE, false);
            if (primary == null)
                return;

            Object[] rgeom = calcRotGeom(curfrag);
            if (rgeom.length <= 1)
                return;

            // Two primary atoms mean superposition: the rotation centre is primary[1], which also
            // becomes the joint atom for later joins.
            setMoveMode(primary.length == 2 ? MOV_ROTZ
                    : MOV_TRANSLATE, false);
            if (moveMode == MOV_ROTZ) {
                rotMethod = 0;
                MolAtom p1 = primary[1];
                rotO.x = p1.getX();
                rotO.y = p1.getY();
                rotO.z = p1.getZ();
                rotateZPhi = 0.0;
                jointAtom = p1;
            } else {
                // The rotation geometry may give either a point or an atom as centre; for any
                // other type rotO keeps its previous value.
                if (rgeom[0] instanceof DPoint3) {
                    DPoint3 op = (DPoint3) rgeom[0];
                    rotO.x = op.x;
                    rotO.y = op.y;
                    rotO.z = op.z;
                } else if (rgeom[0] instanceof MolAtom) {
                    MolAtom a = (MolAtom) rgeom[0];
                    rotO.x = a.getX();
                    rotO.y = a.getY();
                    rotO.z = a.getZ();
                }
            }
            // rgeom[1] must be a Double; it is the radius of the current fragment.
            curfragR = ((Double) rgeom[1]).doubleValue();
        }
    }

    private void removeSuperfluousAttachmentPoints(MoleculeGraph molecule) {
        MoleculeGraph molGraph = molecule.getGraphUnion();
        Molecule mol = (molecule instanceof Molecule) ? (Molecule) molecule : null;
        RgMolecule rgMol = (molecule instanceof RgMolecule) ? (RgMolecule)molecule : null;
        
        for (int i = 0; i < molGraph.getAtomCount(); i++) {
            MolAtom atom = molGraph.getAtom(i);
            
            // An attachment point is kept only on R-group root atoms or atoms inside an sgroup.
            // Any other is cleared and the valence is rechecked.
            if (atom.getAttach() != 0) {
                boolean rgroupRootAtom = (rgMol != null && rgMol.rgroupIndexOf(atom) >= 0);
                boolean sgroupRootAtomRoot = (mol != null && mol.findSgroupContaining(atom) != null);
                
                if (!rgroupRootAtom && !sgroupRootAtomRoot) {
                    atom.setAttach(0);
                    atom.valenceCheck();
                }
            }            
        }        
    }

    /**
     * correcting bond length after molecule bonds change to atom
     */
    private void correctBondlen1(MolAtom atom) {
        MolBond bond = atom.getBond(0);
        MolAtom ligand = bond.getOtherAtom(atom);
        if (ligand != null) {
            // The atom is moved along the bond while the ligand stays put. A current length of
            // 3.08 with a desired 1.54 gives ref 0.5, so an atom at (3.08,0,0) with the ligand at
            // the origin ends up at (1.54,0,0).
            double ref = getMol().getDesiredLength(bond) / bond.getLength();
            atom.setXYZ(
                    ligand.getX() + (atom.getX() - ligand.getX()) * ref,
                    ligand.getY() + (atom.getY() - ligand.getY()) * ref,
                    ligand.getZ() + (atom.getZ() - ligand.getZ()) * ref);
        }
    }

    /**
     * No bond length correction is done for atoms with two bonds.
     */
    private void correctBondlen2(MolAtom atom) {
    }

    public void setPaintOnlyShowMolecule(boolean paint) {
        this.paintOnlyShowMolecule = paint;
    }

    public void showPossibleMolecule(Molecule mol, boolean dragged) {
        showPossibleMolecule(mol, dragged, false);
    }

    public void showPossibleMolecule(Molecule mol, boolean dragged, boolean correctCenter) {
        // When an atom is pointed at, the molecule is first turned in the xy plane about its first
        // atom; correctCenter skips this.
        if (pntObject instanceof AtomPO && !correctCenter) {
            MolAtom atom = ((AtomPO) pntObject).getAtom();
            MolAtom pa = mol.getAtom(0);
            DPoint3 center = pa.getLocation();

            double initialRotationAngle = MolEditor.getInitialRotationAngle(atom, pa);
            CTransform3D transform = new CTransform3D();
            transform.setRotation(0, 0, 1, initialRotationAngle);
            transform.setRotationCenter(center);
            mol.transform(transform);
        }
        this.dragged = dragged;
        // A dragged preview paints only the show molecule.
        paintOnlyShowMolecule = dragged;
        showMolecule = mol;
        atomBranchPiece = getPiece();
    }

    private void findBestPosition(Molecule showMolecule, MolAtom rootAtom,
            double initialRotationAngle) {
        Molecule mainMolecule = getMol();
        if (showMolecule.getAtomCount() > 1) {
            Molecule mol = showMolecule.cloneMolecule();
            MolAtom atom1 = mol.getAtom(0);
            // A two-atom molecule is built from the first atom and a new atom placed on the second
            // atom's position, and it alone is scored against the main molecule.
            MolAtom atom2 = new MolAtom(0, 0, 0, 0);
            Molecule bondMol = BondSM.createMolFromBond(this
                    .getLastBond(atom1, atom2), atom1, atom2);
            MolAtom pa = mol.getAtom(1);
            atom2.setXYZ(pa.getX(), pa.getY(), pa.getZ());

            double rotStartA = initialRotationAngle;

            double[] largest2dBondAngle = MolPainter.getLargestBondAngle2D(rootAtom);
            double[] result = new double[1];

            result[0] = CleanUtil.calcBadness(mainMolecule, bondMol, null, null);

            DPoint3 rc = rootAtom.getLocation();
            int freebonds = rootAtom.getBondCount();
            double sector = 2 * Math.PI / freebonds;
            double[] srcSavedCoords = CleanUtil.createSavedCoordsArray(showMolecule);
            CleanUtil.saveCoords(showMolecule, srcSavedCoords);
            // Rotations are tried only when the largest 2D bond angle at the root is within 10% of
            // an even sector; with three bonds the sector is 120 degrees, so the angle must lie
            // between 108 and 132 degrees.
            if (Math.abs(largest2dBondAngle[1] - sector) < 0.1
                    * sector) {
                tryRotations(result, showMolecule, bondMol, rc, rotStartA,
                        sector, freebonds, srcSavedCoords);
            }
            tryMirror(result, showMolecule, bondMol, rc);

        }
    }

    private boolean tryRotations(double[] result, Molecule showMolecule,
            Molecule bondMol, DPoint3 rc, double rotStartA, double sector,
            int freebonds, double[] srcSavedCoords) {
        boolean rotated = false;
        CTransform3D transform = new CTransform3D();
        double phi = 0.0;
        double bady;
        Molecule mainMolecule = getMol();
        double[] bondMolSavedCoords = CleanUtil.createSavedCoordsArray(bondMol);
        CleanUtil.saveCoords(bondMol, bondMolSavedCoords);

        double minBady = result[0];
        double currentRotA = rotStartA;
        transform.setIdentity();
        // Each trial starts from the saved coordinates, so the candidate angles are rotStartA + q
        // * sector and do not accumulate; with three bonds and a start of 0 they are 0, 2π/3 and
        // 4π/3.
        for (int q = 0; q < freebonds; q++) {
            transform.setRotation(0, 0, 1, currentRotA);
            transform.setRotationCenter(rc);
            bondMol.transform(transform);
            showMolecule.transform(transform);
            bady = CleanUtil.calcBadness(mainMolecule, bondMol, null, null);
            if (bady < minBady) {
                phi = currentRotA;
                minBady = bady;
            }

            CleanUtil.restoreCoords(showMolecule, srcSavedCoords);
            CleanUtil.restoreCoords(bondMol, bondMolSavedCoords);
            currentRotA += sector;
        }

        // The best rotation is applied only if it is strictly better than the badness passed in
        // through result[0], which then holds the new minimum.
        if (minBady < result[0]) {
            rotated = true;
            transform.setRotation(0, 0, 1, phi);
            transform.setRotationCenter(rc);
            showMolecule.transform(transform);
            bondMol.transform(transform);
            result[0] = minBady;
        }
        return rotated;
    }

    private boolean tryMirror(double[] result, Molecule showMolecule, Molecule bondMol, DPoint3 rc) {
        boolean rotated = false;
        MolAtom pa = bondMol.getAtom(1);
        DPoint3 loc = pa.getLocation();
        double alpha = rc.angle2D(loc.x, loc.y);
        Molecule mainMolecule = getMol();
        CTransform3D mirror = new CTransform3D();
        CTransform3D temptrans = new CTransform3D();
        mirror.setIdentity();
        mirror.setRotation(0, 0, 1, -alpha);
        temptrans.setIdentity();
        temptrans.m11 = -1.0;
        // The reflection is built about the line through rc at angle alpha: rotate by -alpha, flip
        // with m11 = -1, then rotate back by alpha, all centred on rc.
        temptrans.mul(mirror);
        mirror.setRotation(0, 0, 1, alpha);
        mirror.mul(temptrans);
        mirror.setRotationCenter(rc);
        // bondMol is always left mirrored, but showMolecule is mirrored only when the badness drops by
        // more than 0.1%; result[0] is not updated here.
        bondMol.transform(mirror);
        double bady = CleanUtil.calcBadness(mainMolecule, bondMol, null, null);

        if (bady < 0.999 * result[0]) {
            rotated = true;
            showMolecule.transform(mirror);
        }
        return rotated;
    }

    /**
     * Starts the dragging of the show molecule.
     * 
     * @param modifiers mouse modifiers; if bit 1 is set, the rotation
     *        angle is not snapped to 15 degree steps
     * @return {@code true} if the dragging of the show molecule can start.
     * 
     */
    public boolean beginPossibleMoleculeDrawing(int modifiers) {
        DPoint3 ptr = getPointerPos();
        if (showMolecule != null) {
            dragged = true;
            paintOnlyShowMolecule = false;
            DPoint3[] rotationPointMoving = getPointsForRotationAngle();
            double angleBetweenAxisAndMouse = ptr.angle2D(
                    rotationPointMoving[0].x, rotationPointMoving[0].y);
            double angleBetweenAxisAndPasteBond = rotationPointMoving[1]
                    .angle2D(rotationPointMoving[0].x, rotationPointMoving[0].y);

            CTransform3D transform = new CTransform3D();
            // Bit 1 gives free rotation. Otherwise the angle is rounded to π/12: a difference of
            // 0.3 rad gives round(1.146) = 1, so the rotation is 0.2618 rad.
            if ((modifiers & MOD_SHIFT) != 0) {
                transform.setRotation(0, 0, 1, angleBetweenAxisAndMouse
                        - angleBetweenAxisAndPasteBond);
            } else {
                double angle = Math.PI / 12.0;
                transform.setRotation(0, 0, 1, angle
                        * Math.round((angleBetweenAxisAndMouse - angleBetweenAxisAndPasteBond)
                                / angle));
            }
            transform.setRotationCenter(rotationPointMoving[0]);
            showMolecule.transform(transform);
            return true;
        }
        return false;
    }

    private DPoint3[] getPointsForRotationAngle() {
        DPoint3[] points = new DPoint3[2];

        Molecule mol = showMolecule.cloneMolecule();
        MolAtom axis = mol.getAtom(0);
        MolAtom ligand = mol.getAtom(1);
        // If the first sgroup covers every atom of its parent, that sgroup is treated as a
        // superatom: its first free legal attach atom is the axis and that atom's first ligand is
        // the second point.
        if (mol.getSgroupCount() > 0) {
            int atomCount = mol.getSgroup(0).getAtomCount();
            if (mol.getSgroup(0).getParentMolecule().getAtomCount() == atomCount) {
                axis = ((SuperatomSgroup) mol.getSgroup(0)).getFreeLegalAttachAtoms()[0];
                ligand = axis.getLigand(0);
            }
        }
        points[0] = axis.getLocation();
        points[1] = ligand.getLocation();
        return points;
    }

    public int endShowMoleculeDrawing() {
        int result;
        // Without a show molecule, only the saved branch piece is restored at the pointer, and 0
        // is returned; a performed join returns 2.
        if (showMolecule == null) {
            if (atomBranchPiece != null) {
                atomBranchPiece.moveTo(getPointerPos());
                setPiece0(atomBranchPiece, null);
                atomBranchPiece = null;
            }
            return 0;
        }
        double stickdst = this.stickdst * 1.54;
        double mergedst = this.mergedst * 1.54;

        Molecule mainMol = getMol();
        
        synchronized (mainMol.getLock()) {
            CTransform3D mainTransform = painter.getRTransformRef();
            // The first sgroup is treated as a superatom. An expanded one is contracted before the
            // join, and the last sgroup of the main molecule is then expanded again, on the
            // assumption that it is the one just joined.
            if (showMolecule.getSgroupCount() > 0) {
                if (((SuperatomSgroup) showMolecule.getSgroup(0)).isExpanded()) {
                    PointedObject pntObj = getPointedObject();
                    MolAtom atom = (pntObj instanceof AtomPO) ? ((AtomPO) pntObj).getAtom() : null;
                    if (atom != null && atom.getBondCount() == 1) {
                        if (!dragged) {
                            showMolecule.contractSgroups();
                            DPoint3 dp = new DPoint3();
                            showMolecule.calcCenter(dp);
                            showMolecule.setLocation(dp);
                            showMolecule.moveTo(atom.getLocation());

                            MolJoin join = new MolJoin(mainMol, showMolecule,
                                    stickdst, mergedst, null, mainTransform);
                            join.join(showMolecule, 5);
                            int size = mainMol.getSgroupCount();
                            ((SuperatomSgroup) mainMol.getSgroup(size - 1)).expand(0);
                            result = 2;
                        } else {
                            // While dragging, coordinates are saved before contraction and
                            // restored onto the new sgroup's graph, so the dragged layout survives
                            // the join.
                            double[] coords = CleanUtil.createSavedCoordsArray(showMolecule);
                            CleanUtil.saveCoords(showMolecule, coords);
                            showMolecule.contractSgroups();
                            DPoint3 dp = new DPoint3();
                            showMolecule.calcCenter(dp);
                            showMolecule.setLocation(dp);
                            showMolecule.moveTo(atom.getLocation());
                            MolJoin join = new MolJoin(mainMol, showMolecule,
                                    stickdst, mergedst, null, mainTransform);
                            join.join(showMolecule, 5);
                            int size = mainMol.getSgroupCount();
                            ((SuperatomSgroup) mainMol.getSgroup(size - 1)).expand(0);

                            CleanUtil.restoreCoords(mainMol.getSgroup(size - 1).getSgroupGraph(), coords);
                            result = 2;
                        }
                    } else {
                        showMolecule.contractSgroups();
                        MolJoin join = new MolJoin(mainMol, showMolecule, stickdst, mergedst, null, mainTransform);
                        join.join(showMolecule, 5);
                        int size = mainMol.getSgroupCount();
                        ((SuperatomSgroup) mainMol.getSgroup(size - 1)).expand(0);
                        result = 2;
                    }
                } else {
                    MolJoin join = new MolJoin(mainMol, showMolecule, stickdst, mergedst, null, mainTransform);
                    join.join(showMolecule, 5);
                    result = 2;
                }
            } else {
                MolJoin join = new MolJoin(mainMol, showMolecule, stickdst, mergedst, null, mainTransform);
                join.join(showMolecule, 5);
                result = 2;
            }
        }
        if (atomBranchPiece != null) {
            atomBranchPiece.moveTo(getPointerPos());
            setPiece0(atomBranchPiece, null);
            atomBranchPiece = null;
        }
        // The show state is cleared only after the join, once the branch piece has been restored.
        dragged = false;
        showMolecule = null;

        return result;
    }

    public void clearShowMolecule() {
        showMolecule = null;
    }

    public boolean isShowMoleculeSet() {
        return showMolecule == null ? false : true;
    }

    void beginBondDrawing(MolAtom tatom, MolAtom satom) {
        beginBondDrawing(tatom, satom, null);
    }

    void beginBondDrawing(Molecule mol) {
        beginBondDrawing(mol.getAtom(0), mol.getAtom(1), mol);
    }

    private void beginBondDrawing(MolAtom atomFrom, MolAtom atomTo, Molecule mol) {
        Molecule mainMol = getMol();
        MolBond bond = piece.getBond(0);
        int newBondToAtomNumber = atomTo.getAtno();
        // Atomic number 0 is looked up as 6 when the desired bond length is chosen.
        if (newBondToAtomNumber == 0) {
            newBondToAtomNumber = 6;
        }
        // With a pointed atom, the bond starts on it and its element sets the length.
        if (pntObject != null && pntObject instanceof AtomPO) {
            MolAtom toatom = ((AtomPO) pntObject).getAtom();
            atomFrom.setLocation(toatom.getLocation());
            thisBondlen = mainMol.getDesiredLength(toatom.getAtno(), newBondToAtomNumber,
                    bond.getType());
        } else {
            // no pointed atom: use a carbon atom as the start
            thisBondlen = mainMol.getDesiredLength(6, newBondToAtomNumber,
                    bond.getType());
        }

        if (mol == null) {
            mol = BondSM.createMolFromBond(bond, atomFrom, atomTo);
        }
        setCurfrag(new MDocument(mol));
        // The flying bond is a separate clone, so regularizing it does not move the curfrag atoms.
        flyingBondMol = mol.cloneMolecule();
        this.bondrawMode = true;
        doBondDrawing(0);
    }

    boolean doBondDrawing(int modifiers) {
        MolAtom p1 = curfrag.getMainMoleculeGraph().getAtom(1);
        p1.setLocation(getPointerPos());

        MolAtom a1 = flyingBondMol.getAtom(0);
        DPoint3 b = p1.getLocation();
        DPoint3 c = a1.getLocation();

        if (a1.isPseudo()) {
            p1.setAliasstr(a1.getAliasstr());
        }

        // The angle is measured in the rotated view coordinates, so snapping follows the screen
        // and not the model axes.
        CTransform3D transform = painter.getRTransformRef();
        transform.transform(b);
        transform.transform(c);

        double dx = b.x - c.x;
        double dy = b.y - c.y;
        // A zero-length vector gives angle 0 instead of relying on atan2(0, 0).
        double alpha = (dx == 0.0 && dy == 0.0) ? 0.0 : Math.atan2(dy, dx);
        // snap to 15 degree steps
        double astep = Math.PI / 12.0;
        double t = thisBondlen;
        if ((modifiers & MOD_SHIFT) != 0) {
            regularize(a1, flyingBondMol.getAtom(1), t, alpha);
        } else {
            regularize(a1, flyingBondMol.getAtom(1), t, astep
                    * Math.round(alpha / astep));
        }
        // Reports whether the pointer moved since the previous position.
        return ptrX != prevPtrX || ptrY != prevPtrY;
    }

    /**
     * Commits a drawn bond or chain into the molecule under its lock. It then always clears the
     * drawing state. Returns true only if something was joined.
     */
    public boolean endBondOrChainDrawing() {
        boolean h = false;

        Molecule m;
        MoleculeGraph e;
        m = this.getMol();
        synchronized (m.getLock()) {
            e = this.curfrag.getMainMoleculeGraph();
            CTransform3D trans = this.painter.getRTransformRef();
            // The join tolerances are scaled by 1.54, the same factor used for the bond length in
            // beginChainDrawing.
            MolJoin join2 = new MolJoin(m, e, this.stickdst * 1.54, this.mergedst * 1.54, this.jointAtom, trans, 0);
            MolJoin join22 = new MolJoin(m, this.flyingBondMol, this.stickdst * 1.54, this.mergedst * 1.54, this.jointAtom, trans, 0);
            MolAtom[] q = join2.getPrimary();
            MolAtom[] q2 = join22.getPrimary();
            MolAtom[] atoms = e.getAtomArray();
            MolAtom a1 = atoms[0];
            MolAtom a2 = atoms[1];
            // getPrimary yields atom pairs, and odd entries are checked against the fragment's
            // atoms. If the drawn fragment joins nothing, or its only join is at its first atom,
            // the separate flying-bond copy and its join are used instead.
            if (q == null || q.length == 2 && q[1] == a1) {
                this.setCurfrag(new MDocument(this.flyingBondMol));
                e = this.flyingBondMol;
                join2 = join22;
                q = q2;
            }

            // A second join pair whose entry q[2] cannot be bound cancels the whole drawing, and
            // nothing is committed.
            if (q != null && q.length > 2 && !MolJoin.canBeBound(q[2])) {
                return false;
            }

            atoms = e.getAtomArray();
            MolBond b = e.getBond(0);
            a1 = b.getAtom1();
            a2 = b.getAtom2();
            DPoint3 p1 = a1.getLocation();
            DPoint3 p2 = a2.getLocation();
            trans.transform(p1);
            trans.transform(p2);
            double blen = p1.distance(p2);
            double dx = this.ptrX - p1.x;
            double dy = this.ptrY - p1.y;
            double ddst = (dx * dx + dy * dy);
            int nq = q == null ? 0 : q.length / 2;
            boolean qa2Main = nq != 0 && (q[1] == a2 || nq == 2 && q[3] == a2);
            double bangle;
            // The bond is committed when the pointer moved far enough or the gesture was a click
            // without a drag.
            if (ddst > 0.25D * blen || !this.dragged) {
                if (nq == 0) {

                    // Atomic number 0 marks a placeholder end, which becomes carbon when it is not
                    // joined to an existing atom.
                    if (a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }

                    if (a2.getAtno() == 0) {
                        a2.setAtno(6);
                        PointedObject po = this.pntObject;
                        if (ddst < (this.stickdst * 1.54) * (this.stickdst * 1.54) && (po == null || !(po instanceof AtomPO))) {
                            // Bends the new bond 30 degrees off its line. For example, with blen
                            // 1.54, x moves back by 1.54 - cos30*1.54 = 0.206 and y rises by
                            // sin30*1.54 = 0.77.
                            bangle = 0.5235987755982988D;
                            p2.x -= blen - Math.cos(bangle) * blen;
                            p2.y += Math.sin(bangle) * blen;
                            // p2 was moved into screen space above, so it must be mapped back to
                            // model space before it is stored.
                            this.painter.getInvRTransformRef().transform(p2);
                            a2.setLocation(p2);
                        }
                    }
                } else {

                    if (q[1] != a1 && (nq == 1 || q[3] != a1) && a1.getAtno() == 0) {
                        a1.setAtno(6);
                    }

                    if (!qa2Main && a2.getAtno() == 0) {
                        a2.setAtno(6);
                    }

                    // Attachment flags on partner atoms are reduced: 1 and 2 are cleared, and 3
                    // becomes 1.
                    for (int i = 0; i < q.length; ++i) {
                        MolAtom p = q[i];
                        if (p != a1 && p != a2) {
                            int attach = p.getAttach();
                            if (attach != 1 && attach != 2) {
                                if (attach == 3) {
                                    p.setAttach(1);
                                }
                            } else {
                                p.setAttach(0);
                            }
                        }
                    }
                }

                int i;
                if (atoms.length > 2) {

                    // Index 0 is left out. Only the chain's later atoms are turned into carbon
                    // here.
                    for (i = 1; i < atoms.length; ++i) {

                        if (atoms[i].getAtno() == 0) {
                            atoms[i].setAtno(6);
                        }
                    }
                }

                // If the drawn bond itself is reported as corrupt by the join, the bond is not
                // committed.
                MolBond[] bon = join2.getCorrupt();
                boolean okb = true;
                if (bon != null) {

                    for (i = 0; i < bon.length; ++i) {
                        if (bon[i] == b) {
                            okb = false;
                            break;
                        }
                    }
                }

                // A bond no longer than the stick distance counts as a click and is not joined
                // into the molecule.
                if (okb && blen > this.stickdst * 1.54) {
                    MDocument sv = this.join(join2, this.curfrag, 5);
                    if (sv != null) {
                        this.setCurfrag(sv);
                    }

                    this.restoreNonReactionIfPossible();

                    for (i = 0; i < atoms.length; ++i) {
                        atoms[i].valenceCheck();
                    }

                    // A free end with z of 0 takes the z of the joined end, so the bond stays in
                    // that plane.
                    if (!join2.isJoin(a1) && a1.getZ() == 0.0D && join2.isJoin(a2)) {
                        a1.setZ(a2.getZ());
                    }

                    if (q != null) {
                        for (i = 0; i < q.length; ++i) {
                            MolAtom p = q[i];
                            // Partner atoms from the molecule get their implicit hydrogens
                            // recounted after gaining the bond.
                            if (p != a1 && p != a2 && p.getParent() != e) {
                                p.setImplicitHcount(0);
                                p.valenceCheck();
                            }
                        }
                    }

                    this.ungroupSgroupOf(b);
                    h = true;
                }
            }

            // A 3D view transform lifts a 2D molecule to 3D.
            if (m.getDim() < 3 && this.isTransform3D()) {
                m.setDim(3);
            }
        }

        // History is recorded outside the lock.
        if (h) {
            this.historize();
        }

        this.pntAB(false);
        this.clearCurfrag();
        this.curfragJoin = null;
        this.setPntbond(null);
        this.bondrawMode = false;
        // A branch piece set aside during drawing is restored at the pointer.
        if (this.atomBranchPiece != null) {
            this.atomBranchPiece.moveTo(this.getPointerPos());
            this.setPiece0(this.atomBranchPiece, null);
            this.atomBranchPiece = null;
        }

        return h;
    }

    void beginChainDrawing(MolAtom oldatom) {
        PointedObject pntObject = this.pntObject;
        // The clone is taken before the move, so the second atom starts at the original position.
        MolAtom oa = (MolAtom) oldatom.clone();
        if ((pntObject != null) && (pntObject instanceof AtomPO)) {
            oldatom.setLocation(((AtomPO) pntObject).getAtom().getLocation());
        }
        this.thisBondlen = 1.54D;
        Molecule m = BondSM.createBondMol(1, oldatom, oa);
        this.setCurfrag(new MDocument(m));
        // A separate copy is kept for the fallback join in endBondOrChainDrawing.
        this.flyingBondMol = m.cloneMolecule();
        this.bondrawMode = true;
        this.doChainDrawing();
    }

    boolean doChainDrawing() {
        DPoint3 oldp = this.getPointerPos();
        DPoint3 point = oldp;

        Molecule  m= (Molecule) this.curfrag.getMainMoleculeGraph();
        int atomCount = m.getAtomCount();
        ChainSM.regenerateChain(m, point, painter.getRTransformRef(), painter.getInvRTransformRef());
        
        // Locations can be copied index by index only while both graphs have the same atoms.
        // Otherwise the copy is rebuilt.
        if (m.getAtomCount() != atomCount) {
            flyingBondMol = m.cloneMolecule();
        } else {
            for (int i = 0; i < atomCount; i++) {
                DPoint3 p = m.getAtom(i).getLocation();
                flyingBondMol.getAtom(i).setLocation(p);
            }
        }
        // Returns true if the pointer moved since the previous position.
        return (ptrX != prevPtrX) || (ptrY != prevPtrY);
    }

    /**
     * Turns the main graph into a reaction split by the arrow, or rebuilds an existing one. Always
     * returns 2.
     */
    public int endArrowDrawing(MRArrow me, DPoint3 p1, DPoint3 p2) {
        MoleculeGraph moleculeG = getDocument().getMainMoleculeGraph();

        RxnMolecule reaction;
        Object object = null;

        DPoint3[] points = {p1, p2};

        if (moleculeG instanceof RgMolecule) {
            RgMolecule rgMolecule = (RgMolecule) moleculeG;
            Molecule root = rgMolecule.getRoot();
            if (root instanceof RxnMolecule) {
                reaction = (RxnMolecule) root;
                reaction.rebuildStructures(points, reaction.getReactionArrowType());
            } else {
                if (moleculeG instanceof RgMolecule) {
                    moleculeG = ((RgMolecule) moleculeG).getRoot();
                }

                reaction = RxnMolecule.createReaction(moleculeG, points);
                reaction.setReactionArrow(me);
                rgMolecule.setRoot(reaction);
            }
        } else if (moleculeG instanceof RxnMolecule) {
            reaction = (RxnMolecule) moleculeG;
            // Here and in the plain-molecule branch, sketchMode must be an ArrowSM.
            reaction.rebuildStructures(points, ((ArrowSM) sketchMode).getType());

        } else {

            reaction = RxnMolecule.createReaction(moleculeG, points);
            reaction.setReactionArrow(me);
            reaction.setReactionArrowType(((ArrowSM) sketchMode).getType());

            document.setMainMoleculeGraph(reaction);
        }

        return 2;
    }

    /**
     * Only for 2D. Front looks at bonds after b in index order, and back at bonds before it. Any
     * other type returns false.
     */
    public boolean canArrangeCrossingBond(MolBond b, int type) {
        if (this.getMolDim() == 2) {
            MoleculeGraph mg = this.getMol().getGraphUnion();

            if (type == ARRANGE_FRONT) {
                return hasCrossing(b, mg, mg.indexOf(b) + 1, mg.getBondCount());
            }

            if (type == ARRANGE_BACK) {
                return hasCrossing(b, mg, 0, mg.indexOf(b));
            }
        }

        return false;
    }

    /**
     * from is inclusive and to is exclusive.
     */
    private static boolean hasCrossing(MolBond b, MoleculeGraph mg, int from, int to) {
        int atcount = mg.getBondCount();

        for (int i = from; i < to; ++i) {
            MolBond gb = mg.getBond(i);
            if (MolPainter.crossing(mg, b, gb) != null) {
                return true;
            }
        }

        return false;
    }

    public void arrangeCrossingBond(MolBond b, int type) {
        boolean frontFlag = type == ARRANGE_FRONT;

        MoleculeUtil.arrangeCrossingBonds(b, this.getMol(), frontFlag);

        this.historize();
    }

    boolean pntAB(boolean mouseDown) {
        Molecule m = this.getMol();
        double prec = 1.54D * this.stickdst;

        boolean h = false;

        synchronized (m.getLock()) {
            boolean oldcanrot = this.canRotCurfrag;
            boolean oldcanmov = this.canMovCurfrag;
            double oldphi = this.rotateZPhi;
            double oldrr = this.curfragR;
            double orox = this.rotO.x;
            double oroy = this.rotO.y;
            double oroz = this.rotO.z;
            PointedObject oldpntObj = this.pntObject;
            int oldpntSgroupsLength = this.pntSgroups.length;
            this.setPointedObject(null);
            this.document.unhighlightAll();
            MObject mobj = null;
            MObject rmobj = null;
            MolAtom atom = null;
            MolBond b = null;
            MolAtom[] pair = null;
            Sgroup sgroup = null;
            this.canMovCurfrag = false;
            this.canRotCurfrag = false;


            SelectUtil su = this.sketchMode.getSelectUtil();
            if (this.moveMode == MOV_NONE && (su == null || !su.isSelecting())) {
                CTransform3D toScreenTransf = this.painter.getRTransformRef();

                MolAtom ra = null;
                if (this.sketchMode.canPointToAtom()) {
                    MolAtom[] pointableAtoms = this.sketchMode.getPointableAtoms(m);

                    atom = MolJoin.findNearAtom(pointableAtoms, this.ptrX, this.ptrY, prec, true, toScreenTransf);

                    ra = MolJoin.findNearAtom(pointableAtoms, this.ptrX, this.ptrY, prec, false, toScreenTransf);
                }

                // An atom found with the last flag false blocks all bond and pair pointing.
                if (ra == null) {
                    if (atom == null && this.sketchMode.canPointToBond()) {
                        MolBond[] bonds = this.sketchMode.getPointableBonds(m);

                        b = MolJoin.findNearBond(bonds, this.ptrX, this.ptrY, prec, toScreenTransf);
                    }

                    if (b == null && this.sketchMode.canPointToAtomPair()) {
                        MolAtom[][] pointableAtomPairs = this.sketchMode.getPointableAtomPairs(m);

                        double pdr = this.sketchMode.getPointedAtomPairMinDstRatio2();
                        MolAtom[] apair = MolJoin.findNearAtomPair(pointableAtomPairs, this.ptrX, this.ptrY, prec, pdr, toScreenTransf);
                        // A found atom pair wins over a single atom. With no atom, pair takes
                        // whatever was found, including null.
                        if (atom == null || (atom != null) && (apair != null)) {
                            atom = null;
                            pair = apair;
                        }
                    }

                    // This runs on a plain mouse press away from atoms. The selection gives a
                    // center and a radius value q[1]. Within half of q[1] the selection moves, and
                    // within q[1] it rotates. For example, with q[1]=4, a distance of 1.5 moves, 3
                    // rotates and 5 does neither.
                    if (atom == null && mouseDown && !this.dragged) {
                        Object[] q = this.calcRotGeom(this.selectionDoc);
                        if (q != null && q.length == 2) {
                            this.rotateZPhi = 0.0D;
                            if (q[0] instanceof DPoint3) {
                                DPoint3 center = (DPoint3) q[0];
                                this.rotO.x = center.x;
                                this.rotO.y = center.y;
                                this.rotO.z = center.z;
                                this.jointAtom = null;
                            } else if (q[0] instanceof MolAtom) {
                                MolAtom a = (MolAtom) q[0];
                                this.rotO.x = a.getX();
                                this.rotO.y = a.getY();
                                this.rotO.z = a.getZ();
                                this.jointAtom = a;
                            }

                            double rxpx = this.ptrX - this.rotO.x;
                            double rypy = this.ptrY - this.rotO.y;
                            double rpstd = Math.sqrt(rxpx * rxpx + rypy * rypy);
                            double rstd = ((Double) q[1]).doubleValue();
                            this.curfragR = Math.sqrt(rstd);
                            MTextBox sel = this.getTheSelectedMTextBox();
                            if (sel == null) {
                                this.canMovCurfrag = rpstd < 0.5D * rstd;
                                this.canRotCurfrag = rpstd < rstd && !this.canMovCurfrag;
                            }

                            // Moving or rotating the selection takes over the pointer, so bond and
                            // pair pointing are dropped.
                            if (this.canRotCurfrag || this.canMovCurfrag) {
                                b = null;
                                pair = null;
                            }
                        }
                    }
                }

                MObject focus = this.document.getFocus();
                if (this.sketchMode.canPointToMObject()) {
                    if (focus == null || focus.isSelected()) {
                        double[] infodst = new double[1];
                        mobj = this.findObjectAt(this.ptrX, this.ptrY, infodst);
                        if (mobj != null) {
                            // A nonzero distance means the pointer is near the object but not
                            // exactly on it, so its handle point is tried first.
                            if (infodst[0] != 0.0D) {
                                MObject point = this.findPointAt(mobj, this.ptrX, this.ptrY);
                                if (point != null && point.isTransformable()) {
                                    rmobj = mobj;
                                    mobj = point;
                                }

                                h = true;
                            }
                        }

                        List objects = this.findRoundedRectanglesPointerIn(this.ptrX, this.ptrY);

                        // Goes from last to first and overwrites, so the earliest rectangle in the
                        // list that has a transformable point wins.
                        for (int i = objects.size() - 1; i >= 0; --i) {
                            MObject rr = (MObject) objects.get(i);
                            if (rr != null) {
                                MObject pt = this.findPointAt(rr, this.ptrX, this.ptrY);
                                if (pt != null && pt.isTransformable()) {
                                    rmobj = rr;
                                    mobj = pt;
                                }

                                h = true;
                            }
                        }
                    }
                }

                if (this.sketchMode.canPointToSgroup() && (!this.canRotCurfrag && !this.canMovCurfrag)) {
                    sgroup = this.findSgroupAt(this.ptrX, this.ptrY);
                }
            }

            // jointAtom is kept only while rotating or when moveMode is 2.
            if (!this.canRotCurfrag && this.moveMode != MOV_ROTZ) {
                this.jointAtom = null;
            }

            // Near a bracket, the bracket is pointed rather than the bond or Sgroup under it.
            if (mobj != null && b != null && (mobj instanceof MBracket || rmobj instanceof MBracket)) {
                b = null;
                sgroup = null;
            }

            // Priority is atom, then bond, then atom pair, then Sgroup, then graphical object.
            PointedObject po = null;
            if (atom != null) {
                po = new AtomPO(atom);

            } else if (b != null) {
                po = new BondPO(b);

            } else if (pair != null) {
                po = new AtomPairPO(pair, this.sketchMode.getAtomPairLocationWeights());

            } else if (sgroup != null) {
                po = new SgroupPO(sgroup);
                if (this.isDataSgroupLabelPointed) {
                    ((SgroupPO) po).isDataLabelPointed = true;
                }
            } else if (mobj != null) {
                po = this.createMObjectPO(mobj);
                this.document.highlight(mobj);
                if (rmobj != null) {
                    // Pointing at a reaction arrow's middle point selects the whole arrow.
                    if (this.isReactionArrowMidPoint(mobj)) {
                        po = this.createMObjectPO(rmobj);
                    }
                    this.document.highlight(rmobj);
                }
            }

            // Any change in the pointed object, Sgroup count, rotate/move flags, rotation center
            // or radius returns true so the caller repaints.
            if (oldpntObj == null && po != null || oldpntObj != null && (po == null || oldpntObj.getContainedObject() != po.getContainedObject()) || oldpntSgroupsLength != this.pntSgroups.length || oldcanrot != this.canRotCurfrag || oldcanmov != this.canMovCurfrag || oldphi != this.rotateZPhi || orox != this.rotO.x || oroy != this.rotO.y || oroz != this.rotO.z || oldrr != this.curfragR) {
                h = true;
            }

            this.setPointedObject(po);
            this.setPntbond(po != null && po instanceof BondPO ? b : null);
        }

        return h;
    }

    private MObjectPO createMObjectPO(MObject mobj) {
        return new MObjectPO(mobj);
    }

    /**
     * The same map number goes to the piece, its original and the AtomSM atom. sketchMode must be
     * an AtomSM here.
     */
    public void setFreePieceMap() {
        int mapnum = this.findFreeAtomMap();
        this.piece.getAtom(0).setAtomMap(mapnum);
        this.pieceOriginalObject.getAtom(0).setAtomMap(mapnum);
        ((AtomSM) this.sketchMode).getAtom().setAtomMap(mapnum);
    }

    public int findFreeAtomMap() {
        MoleculeGraph mg = this.getMol().getGraphUnion();

        // atomAtomMaps must already be allocated and longer than every map number in use, or the
        // count loop overruns it.
        for (int i = 0; i < this.atomAtomMaps.length; ++i) {
            this.atomAtomMaps[i] = 0;
        }

        for (int i = 0; i < mg.getAtomCount(); ++i) {
            MolAtom a = mg.getAtom(i);
            ++this.atomAtomMaps[a.getAtomMap()];
        }

        // Index 0 means unmapped and is skipped. For example, maps 0, 1, 2 and 4 give 3. Returns 0
        // when every slot is taken.
        for (int i = 1; i < this.atomAtomMaps.length; ++i) {
            if (this.atomAtomMaps[i] == 0) {
                return i;
            }
        }

        return 0;
    }

    public MTextBox getFocusedMTextBox() {
        MObject focus = this.document.getFocus();
        if (focus != null) {
            if (focus instanceof MTextBox) {
                MTextBox tb = (MTextBox) focus;
                if (tb.isEditable()) {
                    return tb;
                }
            }
        }

        return null;
    }

    public MObject findObjectAt(double x, double y, double[] infodst) {
        MDocument doc = this.getDocument();
        MObject dragmo = doc.getDraggedObject();
        MObject reto = null;
        MObject reto2 = null;
        double mindist = Double.MAX_VALUE;
        double mindist2 = Double.MAX_VALUE;
        CTransform3D screenRotTrans = this.painter.getRTransformRef();
        List objects = doc.getAllObjects();

        // The scan runs from the end, and a strict less-than keeps the later object on ties. Only
        // objects within 1.54 times the stick distance count.
        for (int i = objects.size() - 1; i >= 0; --i) {
            MObject so = (MObject) objects.get(i);
            double dist = so.distanceFrom(x, y, screenRotTrans);
            if (dist < mindist && dist < this.stickdst * 1.54) {
                mindist = dist;
                reto = so;
                if (doc.getDraggedObject() != so) {
                    reto2 = so;
                }
            }

            // An object other than the dragged one, and not its parent, is preferred, so a drop
            // target can be found under the dragged object.
            if (dragmo != null && so != dragmo && !dragmo.isChildOf(so) && dist < mindist2 && dist < this.stickdst * 1.54) {
                mindist2 = dist;
                reto2 = so;
            }
        }

        if (infodst != null) {
            // This stays Double.MAX_VALUE when nothing is in range.
            infodst[0] = mindist;
        }

        return reto2 != null ? reto2 : reto;
    }

    public List<MObject> findRoundedRectanglesPointerIn(double x, double y) {
        MDocument doc = this.getDocument();
        CTransform3D transf = this.painter.getRTransformRef();
        List allObjects = doc.getAllObjects();
        List<MObject> ret = new ArrayList();

        for (int i = allObjects.size() - 1; i >= 0; --i) {
            MObject mo = (MObject) allObjects.get(i);
            if (mo instanceof MRoundedRectangle) {
                DPoint3 p = new DPoint3(x, y, 0.0D);
                if (mo.containsPoint(p, transf)) {
                    ret.add(mo);
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first container in document order, or mo itself if there is none.
     */
    public MObject getContainerMObject(MObject mo) {
        MDocument doc = this.getDocument();

        List allObjects = doc.getAllObjects();

        Iterator iterator = allObjects.iterator();
        while (iterator.hasNext()) {
            MObject so = (MObject) iterator.next();
            if (mo.isChildOf(so)) {
                return so;
            }
        }

        return mo;
    }

    /**
     * Ungroups only when the smallest Sgroup containing the atom has type 1.
     */
    public boolean ungroupSgroupOfAPO(MolAtom atom, boolean ungroupFromMulticenter) {
        MoleculeGraph mg = atom.getParent();
        if (mg instanceof Molecule) {
            Molecule mol = (Molecule) mg;
            Sgroup sgroup = mol.findSmallestSgroupContaining(atom);
            if (sgroup != null && sgroup.getType() == Sgroup.ST_MULTIPLE) {
                return this.ungroupSgroupOf(atom, ungroupFromMulticenter);
            }
        }

        return false;
    }

    public boolean ungroupSgroupOf(MolAtom atom, boolean ungroupFromMulticenter) {
        Molecule mol = this.getMol();
        Sgroup[] osg = MolJoin.getRemovableSgroups(atom, mol);
        if (osg != null) {
            MolJoin.ungroupSgroupOf(mol, osg);
        }

        MulticenterSgroup mSgroup = mol.findContainingMulticenterSgroup(atom);
        if (mSgroup != null && ungroupFromMulticenter) {
            mol.ungroupSgroup(mSgroup);
        }

        this.removeUngroupedSgroups();
        // Ungrouping a multicenter Sgroup does not affect the result.
        return osg != null;
    }

    /**
     * Multicenter Sgroups are left in place for both ends.
     */
    public void ungroupSgroupOf(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        this.ungroupSgroupOf(a1, false);
        this.ungroupSgroupOf(a2, false);
    }

    /**
     * Drops everything in the pointer state that refers to Sgroups no longer in the molecule.
     * pntObject is cleared only when it is an SgroupPO whose Sgroup was removed.
     */
    private void removeUngroupedSgroups() {
        Molecule mol = getMol();
        if(pntObject != null && (pntObject instanceof SgroupPO) &&
                mol.indexOf(((SgroupPO)pntObject).getSgroup()) < 0)
            pntObject = null;
        List l = new ArrayList();
        for(int i=0;i<pntSgroups.length;i++)
            if(mol.indexOf(pntSgroups[i]) >= 0) l.add((Object)pntSgroups[i]);
        // Rebuilds pntSgroups with exactly the surviving entries. If none survive it becomes an
        // empty array, never null.
        l.toArray(pntSgroups = new Sgroup[l.size()]);
    }

    /**
     * Searches for the object point closest to the given coordinates and
     * returns the index of its object and the index of the point within it.
     */

    public int[] findClosestObjectTo(MDocument doc, double xx, double yy) {
        double diff = Double.MAX_VALUE;
        MObject object = null;
        int pointref = 0;
        int objectindex = 0;
        CTransform3D itransform = painter.getRTransformRef();
        // Scans from the last object to the first. Because the comparison below is strict, a tie
        // keeps the higher object index.
        for(int i=doc.getObjectCount()-1;i >= 0; i--) {
            object = doc.getObject(i);
            // A rounded rectangle is tested on its first 8 point refs only. Every other object is
            // tested on all of them.
            int mpc = 8;

            if(!(object instanceof MRoundedRectangle)) mpc = object.getPointRefCount();

            for(int j=0;j<mpc;j++) {
                MPoint mp = object.getPointRef(j, itransform);
                
                // Midpoints are never returned as a hit.
                if (mp instanceof MMidPoint) {
                    continue;
                }

                DPoint3 pp = mp.getLocation(itransform);
                double donxx = pp.x - xx;
                double donyy = pp.y - yy;
                // Squared distances are compared throughout, so no square root is needed.
                double d2 = donxx*donxx + donyy*donyy;
                if(d2 < diff) {
                    diff = d2;
                    pointref = j;
                    objectindex = i;
                }
            }
        }
        // With no objects, or only midpoints, this returns {0, 0}, the same as a hit on point 0 of
        // object 0.
        return new int[] {objectindex, pointref};
    }

    /**
     * Searches for the closest MPoint to a given object and returns
     * the MPoint object, or null if none was found
     */

    MPoint findPointAt(MObject object, double xx, double yy) {
        MPoint pointref = null;
        CTransform3D itransform = painter.getRTransformRef();
        // Hit radius is stickdst*1.54, compared as a square. For example, stickdst 10 gives radius
        // 15.4 and limit 237.16. A point exactly on the radius is not a hit, and null means
        // nothing was close enough.
        double radius = stickdst*1.54;
        double diff = radius * radius;
        for(int j=0;j<object.getPointRefCount();j++) {
            MPoint mp = object.getPointRef(j, itransform);
            DPoint3 pp = mp.getLocation(itransform);
            double donxx = pp.x - xx;
            double donyy = pp.y - yy;
            double d2 = donxx*donxx + donyy*donyy;
            if(d2 < diff) {
                diff = d2;
                pointref = mp;
            }
        }
        return pointref;
    }

    private Sgroup findSgroupAt(double xx, double yy) {
        // The flag and the candidate list are reset on every call, so they describe only the
        // latest lookup.
        isDataSgroupLabelPointed = false;
        Molecule molecule = getMol();
        Sgroup sgroup = null;
        double minarea = Double.MAX_VALUE;
        pntSgroupsV.clear();
        
        // Holds the molecule lock so the Sgroup list cannot change during the scan.
        synchronized (molecule.getLock()) {
            DPoint3 pp = new DPoint3();

            CTransform3D itransform = painter.getRTransformRef();
            for(int i=0; i<molecule.getSgroupCount(); i++) {
                Sgroup sg = molecule.getSgroup(i);

                if(!sg.isVisible()) continue;

                // A superatom Sgroup is skipped while its superatom is in the molecule.
                if((sg instanceof SuperatomSgroup) && molecule.contains(
                        ((SuperatomSgroup)sg).getSuperAtom())) continue;
                if(sg instanceof DataSgroup) {
                    if(isInDataSgroupLabel((DataSgroup)sg, xx, yy)) {
                        // A label hit wins over any box found later, since every padded box has a
                        // positive area. A later label hit still replaces it. The same Sgroup can
                        // also be added again below if its box contains the point.
                        minarea = 0; //clear all other objects
                        sgroup = sg; //set this as the selected object
                        pntSgroupsV.add(sg);
                        isDataSgroupLabelPointed = true; 
                    }
                }

                // For an Sgroup with no atoms the bounds stay at these extremes, so its box can
                // never contain the point.
                double minx = Double.MAX_VALUE;
                double miny = Double.MAX_VALUE;
                double maxx = -Double.MAX_VALUE;
                double maxy = -Double.MAX_VALUE;
                for(int n=0; n<sg.getAtomCount(); n++) {
                    sg.getAtom(n).getLocation(pp);
                    itransform.transform(pp);

                    if(pp.x < minx) minx = pp.x;
                    if(pp.y < miny) miny = pp.y;
                    if(pp.x > maxx) maxx = pp.x;
                    if(pp.y > maxy) maxy = pp.y;
                }
                
                // Pads the atom box on each side by the same radius findPointAt uses.
                double radius = stickdst * 1.54;
                minx -= radius;
                miny -= radius;
                maxx += radius;
                maxy += radius;

                // Edges are exclusive.
                if(xx > minx && xx < maxx &&
                        yy > miny && yy < maxy) {
                    pntSgroupsV.add(sg);
                    double area = (maxx-minx)*(maxy-miny);
                    // The smallest box wins, so an inner Sgroup is preferred over one enclosing
                    // it.
                    if(area < minarea) {
                        minarea = area;
                        sgroup = sg;
                    }
                }
            }

            pntSgroupsV.toArray(pntSgroups = new Sgroup[pntSgroupsV.size()]);
            // Every Sgroup under the pointer is kept here, not just the one returned.
            Sgroup.sort(pntSgroups, 2);
        }
        
        return sgroup;
    }

    
    /**
     * Returns true if the point with the specified coordinates
     * lies inside the parameter sgup's data label bounding box
     */
    public boolean isInDataSgroupLabel(DataSgroup sgup, double xx, double yy) {
    	DPoint3 dPoint3 = new DPoint3();
    	boolean isInfo = false;
        Rectangle rect = MolPainter.getDataLabelBounds(sgup, painter.getNormalFontMetrics());
        // A detached label is tested at its absolute position. An attached label is tested at each
        // atom, and one hit is enough.
        if(sgup.isDataDetached()) {
    		isInfo = isInThisDataSgroupLabel(sgup.getAbsoluteXY(), rect, xx, yy);
    	} else {
    		for(int j=0; j<sgup.getAtomCount(); j++) {
    			// dPoint3 is overwritten here on each pass, so the in-place transform in
    			// isInThisDataSgroupLabel does not accumulate.
    			sgup.getAtom(j).getLocation(dPoint3);
    			if(isInThisDataSgroupLabel(dPoint3, rect, xx, yy)) {
    				isInfo = true;
    			}
    		}    		
    	}
    	return isInfo;
    }
    
    
    /**
     * Returns true if the point with the specified coordinates
     * is contained by the passed rect placed at the given point.
     */
    private boolean isInThisDataSgroupLabel(DPoint3 dPoint3, Rectangle rect, double xx, double yy) {
    	// Transforms the passed point in place, so the caller's point is changed.
    	painter.getRTransformRef().transform(dPoint3);
    	// Divides pixel offsets of the label rectangle into coordinate units. For example, painter
    	// scale 30.8 gives 20, so rect.x = 10 becomes 0.5.
    	double scale = painter.getScale() / 1.54;
    	// rect y grows downward while coordinate y grows upward, so y offsets are subtracted and
    	// upperLeft.y is the larger value.
    	DPoint3 upperLeft 
    		= new DPoint3(dPoint3.x + rect.x / scale, dPoint3.y - rect.y / scale, 0);
    	DPoint3 bottomRight 
    		= new DPoint3(dPoint3.x + (rect.x + rect.width) / scale, 
    				dPoint3.y - (rect.y + rect.height) / scale, 0);
    	return (upperLeft.x < xx && xx < bottomRight.x &&
    			bottomRight.y < yy && yy < upperLeft.y);
    }
    
    
	/**
	 * Replaces bond0 with a new bond in both the molecule and the selection. bond0 is no longer in
	 * the molecule afterwards, so callers must use the returned bond.
	 */
	public MolBond setBondFlags(MolBond bond0, int flags) {
		MolAtom atom1 = bond0.getAtom1();
		MolAtom atom2 = bond0.getAtom2();
		MolBond bond = new MolBond(atom1, atom2, flags);
		Molecule mol = getMol();
		SelectionMolecule selMol = getSelectionMolecule();
		mol.replaceBond(bond0, bond);
		selMol.replaceBond(bond0, bond);
		return bond;
	}

     /**
      * Places matorig bondlength away from atomRef along newAngle. Both values are in transformed
      * space, so the result is mapped back through the inverse transform. The new point keeps
      * atomRef's z.
      */
     private void regularize(final MolAtom atomRef,MolAtom matorig,double bondlength,double newAngle) {
        DPoint3 entryPoint = atomRef.getLocation();
        painter.getRTransformRef().transform(entryPoint);

        double xNew=entryPoint.x + bondlength*Math.cos(newAngle);
        double yNew=entryPoint.y + bondlength*Math.sin(newAngle);

        DPoint3 p = new DPoint3(xNew, yNew, entryPoint.z);
        painter.getInvRTransformRef().transform(p);
        matorig.setLocation(p);
    }

    private static double getInitialRotationAngle(final MolAtom atomRef, MolAtom matRef) {
        // rotate the new ring until the bisector of the largest angle is
        // the extension of the bond of the neighbor atom

        double[] largestAngle2D = MolPainter.getLargestBondAngle2D(atomRef);
        // Index 0 plus half of index 1 gives the bisector. For example, atomRef bisector π/4 and
        // matRef bisector π give π + π/4 − π = π/4.
        double angleVal = largestAngle2D[0] + largestAngle2D[1] / 2;
        largestAngle2D = MolPainter.getLargestBondAngle2D(matRef);
        return Math.PI + angleVal - (largestAngle2D[0] + largestAngle2D[1] / 2);
    }

	public void restoreMolFromReaction() {
		Molecule rootMol = getMol();
		RxnMolecule rxnMol = null;
		RgMolecule rgMol = null;
		if(rootMol instanceof RxnMolecule) {
			rxnMol = (RxnMolecule)rootMol;
		} else if(rootMol instanceof RgMolecule) {
			rgMol = (RgMolecule)rootMol;
			Molecule mol = rgMol.getRoot();
			if(mol instanceof RxnMolecule) {
				rxnMol = (RxnMolecule)mol;
			}
		}
		// A single-step reaction is flattened to one molecule by fusing products, agents, then
		// reactants. The result replaces the R-group root or the document's main graph. Multi-step
		// reactions are only rebuilt.
		if(rxnMol != null) {
			if(rxnMol.isSingleStepReaction()) {
				Molecule mol = new Molecule();
				rxnMol.properties();
				for(int i=0; i<rxnMol.getProductCount(); i++) {
					mol.fuse(rxnMol.getProduct(i));
				}
				for(int i=0; i<rxnMol.getAgentCount(); i++) {
					mol.fuse(rxnMol.getAgent(i));
				}
				for(int i=0; i<rxnMol.getReactantCount(); i++) {
					mol.fuse(rxnMol.getReactant(i));
				}
				mol = mol.cloneMolecule();
				if(rgMol != null) {
					rgMol.setRoot(mol);
				} else {
					document.setMainMoleculeGraph(mol);
				}
			} else {
                rxnMol.rebuildStructures(); //build reaction steps
            }
		}
	}


    public void simplifyToMolecule() {
        Molecule rootMol = getMol();
        RxnMolecule rxnMol = null;
        RgMolecule rgMol = null;
        if(rootMol instanceof RxnMolecule) {
            rxnMol = (RxnMolecule)rootMol;
        } else if(rootMol instanceof RgMolecule) {
            rgMol = (RgMolecule)rootMol;
            Molecule mol = rgMol.getRoot();
            if(mol instanceof RxnMolecule) {
                rxnMol = (RxnMolecule)mol;
            }
        }
        // Only single-step reactions are simplified. Anything else is left unchanged.
        if(rxnMol != null && rxnMol.isSingleStepReaction()) {
            Molecule mol = rxnMol.simplifyToMolecule();
            if(rgMol != null) {
                rgMol.setRoot(mol);
            } else {
                document.setMainMoleculeGraph(mol);
            }
        }
    }

    public void restoreNonReactionIfPossible() {
        Molecule rootMol = getMol();
        RxnMolecule rxnMol = null;
        RgMolecule rgMol = null;

        if(rootMol instanceof RxnMolecule) {
            rxnMol = (RxnMolecule)rootMol;
        } else if(rootMol instanceof RgMolecule) {
            rgMol = (RgMolecule)rootMol;
            Molecule mol = rgMol.getRoot();
            if(mol instanceof RxnMolecule) {
                rxnMol = (RxnMolecule)mol;
            }
        }
        if(rxnMol != null) {
            if(rxnMol.isSingleStepReaction()) {
                // A single-step reaction is turned back into a molecule only when it has no
                // components and no arrow.
                if(rxnMol.getReactantCount() == 0 &&
                        rxnMol.getProductCount() == 0 &&
                        rxnMol.getAgentCount() == 0 &&
                        rxnMol.getReactionArrow(false) == null) {
                    Molecule mol = rxnMol.simplifyToMolecule();
                    if(rgMol != null) {
                        rgMol.setRoot(mol);
                    } else {
                        document.setMainMoleculeGraph(mol);
                    }
                }
            } else {
                // A multi-step reaction with exactly one step is flattened by fusing all its
                // fragments.
                if(rxnMol.getReactionSteps().size() == 1) {
                    Molecule mol = new Molecule();
                    List<MoleculeGraph> fragments = (List<MoleculeGraph>) rxnMol.getAllFragments();
                    for(MoleculeGraph fragment : fragments) {
                        mol.fuse(fragment);
                    }
                    if(rgMol != null) {
                        rgMol.setRoot(mol);
                    } else {
                        document.setMainMoleculeGraph(mol);
                    }
                }
            }
        }
    }

    public void setIdentityTransform() {
        getPainter().setIdentityTransform();
        // Resets both the painter transform and the local matrix so they stay equal.
        transformMatrix.setIdentity();
    }

    static SelectionMolecule createSelectionMol(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            // For a Molecule, the graph union is scanned, so selected atoms from every part are
            // collected.
            mol = mol.getGraphUnion();
        }
        SelectionMolecule selMol = new SelectionMolecule();
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.isSelected()) {
                selectAtom(atom, selMol);
            }
        }
        return selMol;
    }

    static MSelectionDocument createSelectionDoc(MDocument doc) {
        SelectionMolecule selMol = createSelectionMol(doc.getMainMoleculeGraph());
        return new MSelectionDocument(selMol);
    }

    public boolean isTransform3D() {
        CTransform3D t3d = getPainter().getRTransformRef();
        // Any nonzero z coupling term means the view is rotated out of the xy plane.
        return (t3d.m02 != 0 || t3d.m12 != 0 || t3d.m20 != 0 || t3d.m21 != 0);
    }

	private void initTransient() {
		ptrHistLen = 0;
		ptrHist = new double[200];
		atomAtomMaps = new int[1024];
		transformMatrix = new CTransform3D();
		pntSgroups = new Sgroup[0];
		pntSgroupsV = new ArrayList<Sgroup>();
	}

	private void readObject(ObjectInputStream s)
		throws ClassNotFoundException, IOException 
	{
		s.defaultReadObject();
		// Transient fields are null after default deserialization and must be rebuilt here. The
		// flag is true only while that happens.
		deserializing = true;
		initTransient();
		// the mode's editor is transient: the mode read with the editor works on it again
		if (sketchMode != null) {
			sketchMode.initSketchMode(this);
		}
		deserializing = false;
	}

    public void createLinkNode(int lncom, int selatomind, int n) {
        MolAtom matOuterOne = null;
        MoleculeGraph mol = getMol().getGraphUnion();
        int selatom = selatomind;
        int[] linkNodeOuters = new int[]{-1, -1};
        boolean atomExists = false;

        int minRepetitions = 1;
        int maxRepetitions = 1;


        // -1 means "use the selection". The middle atom becomes the link node, and up to two other
        // selected atoms give its outer ligand indices. Missing ones stay -1.
        if (selatomind == -1) {
            SelectionMolecule selectionMol = getSelectionMolecule();
            MolAtom matSelectedMiddle = getMiddleSelectionAtom();
            matOuterOne = matSelectedMiddle;
            selatom = mol.indexOf(matSelectedMiddle);

            for (int i = 0, found = 0; i < selectionMol.getAtomCount() && found < 2; i++) {
                MolAtom matTemp = selectionMol.getAtom(i);
                if (matTemp != matSelectedMiddle) {
                    linkNodeOuters[found] = matSelectedMiddle.getLigandIndex(matTemp);
                    found++;
                }
            }
        } else {
            atomExists = true;
            matOuterOne = mol.getAtom(selatomind);
        }

        // 27 sets the minimum to n and keeps the current maximum. 28 sets the maximum to n and
        // keeps the current minimum. Any other value leaves both at 1.
        switch (lncom) {
            case ATOM_LINKNODE_MINREP:
                minRepetitions = n;
                maxRepetitions = matOuterOne.getMaxRepetitions();
                break;
            case ATOM_LINKNODE_MAXREP:
                minRepetitions = matOuterOne.getMinRepetitions();
                maxRepetitions = n;
        }
        boolean needToHistorize = false;
        // An existing atom with at least two bonds gets default outers. Otherwise the
        // configuration must validate, or an IllegalArgumentException is thrown.
        if (matOuterOne != null && atomExists && matOuterOne.getBondCount() >= 2) {
           mol.setLinkNodeDefaultOuters(matOuterOne);
           needToHistorize = true;
        } else if (mol.isValidLinkNode(selatom, linkNodeOuters[0], linkNodeOuters[1])) {
            if (matOuterOne != null && matOuterOne.getLinkNodeOuterAtom(0) != linkNodeOuters[0]) {
                matOuterOne.setLinkNodeOuterAtom(0, linkNodeOuters[0]);
                needToHistorize = true;
            }
            if (matOuterOne != null && matOuterOne.getLinkNodeOuterAtom(1) != linkNodeOuters[1]) {
                matOuterOne.setLinkNodeOuterAtom(1, linkNodeOuters[1]);
                needToHistorize = true;
            }
        } else {
            throw new IllegalArgumentException("Link node cannot be created from the" +
                    " specified configuration!");
        }

        if (matOuterOne != null && matOuterOne.getMaxRepetitions() != n) {
			matOuterOne.setMaxRepetitions(maxRepetitions);
            needToHistorize = true;
		}

		if (matOuterOne != null && matOuterOne.getMinRepetitions() != n) {
			matOuterOne.setMinRepetitions(minRepetitions);
            needToHistorize = true;
		}
        // A history entry is added only if something changed.
        if (needToHistorize) {
            historize();
        }
    }

    /**
     * Returns the first selected atom bonded to every other selected atom, or null if there is
     * none or the selection is empty. A lone selected atom qualifies.
     */
    public MolAtom getMiddleSelectionAtom() {
        MolAtom retatom = null;
        SelectionMolecule selectionMol = getSelectionMolecule();
        for (int i = 0; i < selectionMol.getAtomCount(); i++) {
            MolAtom matTest = selectionMol.getAtom(i);
            boolean hasBonds = true;
            for (int j = 0; j < selectionMol.getAtomCount(); j++) {
                MolAtom matTemp = selectionMol.getAtom(j);
                if (matTemp != matTest) {
                    if (!matTemp.isBoundTo(matTest)) {
                        hasBonds = false;
                        break;
                    }
                }
            }
            if (hasBonds) {
                retatom = matTest;
                break;
            }
        }
        return retatom;
    }

    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Moves the data Sgroup label that is selected with
     * the amount the pointer was moved from its saved position.
     *
     * @return true if the label was moved, false otherwise.
     */
    public boolean moveDataSgroupLabel() {
        DPoint3 diff = getPointerPosDiff();
        // dataSgroupObject must be set whenever the pointer has moved. The new position is written
        // back with setAbsoluteXY, so this does not rely on getAbsoluteXY returning a live
        // reference.
        if(diff.x == 0 && diff.y == 0) return false;
        DPoint3 dst = dataSgroupObject.getAbsoluteXY();
        dst.x += diff.x;
        dst.y += diff.y;
        dst.z += diff.z;
        dataSgroupObject.setAbsoluteXY(dst);
        return true;
    }

    public DataSgroup getDataSgroupObject() {
        return dataSgroupObject;
    }

    public void setDataSgroupObject(DataSgroup dataSgroup) {
        this.dataSgroupObject = dataSgroup;
    }

    public void updateMultipage(Dimension size) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(document.getPageSettings(), size);
        }
    }

    public double getHeightFitScale(Dimension canvasDim) {
        // When multipage is off, 1.54 is returned.
        return isMultipageEnabled()
                ? painter.getHeightFitScale(canvasDim, document)
                : 1.54;
    }

    public DPoint3 getSelectedMultipageCell() {
        if(isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            return painter.getSelectedMultipageCell(pageSettings);
        } else {
            // When multipage is off, the origin is returned.
            return new DPoint3(0, 0, 0);
        }
    }

    public double getWidthFitScale(Dimension canvasDim) {
        return isMultipageEnabled()
                ? painter.getWidthFitScale(canvasDim, document)
                : 1.54;
    }
    
    public Dimension getMultipageCellBounds() {
    	// When multipage is off, the result is 0×0.
    	Dimension retval = new Dimension(0, 0);
        if(isMultipageEnabled()) {
            PageSettings pageSettings = document.getPageSettings();
            retval = painter.getMultipageCellBounds(pageSettings);
        }
        return retval;
    }
    
    /**
     * Returns the rectangle bounding the draw problem with all its multipage grid
     * and molecule coordinates included
     * @return bounding rectangle for drawing problem
     */
    public Rectangle calcMultipageBoundingRectangle() {
    	PageSettings pageSettings = document.getPageSettings();
    	Rectangle rectMol = calcMolBoundingRectangle();
    	// With zero columns or rows there is no grid, so only the molecule bounds are used.
    	if(pageSettings.getColumnCount() == 0 || pageSettings.getRowCount() == 0) {
    		return rectMol;
    	}
        Point corner = getCorner();
        DPoint3 upLeft = new DPoint3(pageSettings.getUpperLeftPoint().x, 
        		pageSettings.getUpperLeftPoint().y, 0);
        DPoint3 bottomRight = new DPoint3(pageSettings.getUpperLeftPoint().x 
        		+ pageSettings.getColumnCount() * pageSettings.getWidth(), 
        		pageSettings.getUpperLeftPoint().y + pageSettings.getRowCount() * pageSettings.getHeight(), 0);
    	// Converts the grid corners to screen points. They are then shifted by the corner and
    	// merged with the molecule rectangle.
    	painter.calcGP(upLeft);
    	painter.calcGP(bottomRight);
    	int offsetX = (int)Math.round(upLeft.x + corner.x);
    	int offsetY = (int)Math.round(upLeft.y + corner.y);
    	int mpRectWidth = (int)Math.round(bottomRight.x - upLeft.x);
    	int mpRectHeight = (int)Math.round(bottomRight.y - upLeft.y);
    	int rectRight = Math.max(offsetX + mpRectWidth, rectMol.x + rectMol.width);
    	int rectBottom = Math.max(offsetY + mpRectHeight, rectMol.y + rectMol.height);
    	
       	int rectLeft = Math.min(offsetX, rectMol.x);
       	int rectTop = Math.min(offsetY, rectMol.y);
       	
       	return new Rectangle(rectLeft, rectTop, Math.abs(rectRight - rectLeft),
       			Math.abs(rectBottom - rectTop));
    }
    
    
    /**
     * Returns if multipage view is enabled for the 
     * current draw problem or not.
     * @return true if multipage mode enabled, false otherwise
     */
    public boolean isMultipageEnabled() {
    	// With no document, multipage counts as disabled.
    	if(document == null) {
    		return false;
    	}
    	return document.getPageSettings().isMultiPageEnabled();
    }

   
     public void mergeBrackets() {
        ArrayList brackets = this.getBrackets();
        // Merges only with exactly two brackets, each crossing exactly one of the polymer's
        // crossing bonds; otherwise it still unselects and records history.
        if (brackets.size() == 2) {
            // The cast assumes the first bracket belongs to a repeating unit group.
            RepeatingUnitSgroup polymer = (RepeatingUnitSgroup)this.findContainingSgroup((MBracket)brackets.get(0));
            MolBond[] originalCrossBonds = polymer.findCrossingBonds();
            MBracket bra1 = (MBracket)brackets.get(0);
            MBracket bra2 = (MBracket)brackets.get(1);
            MolBond[] cross1Bonds = DrawingUtil.getCrossingBonds(originalCrossBonds, bra1.getPoint(0).getLocation(), bra1.getPoint(3).getLocation(), true);
            MolBond[] cross2Bonds = DrawingUtil.getCrossingBonds(originalCrossBonds, bra2.getPoint(0).getLocation(), bra2.getPoint(3).getLocation(), true);
            if (cross1Bonds.length == 1 && cross2Bonds.length == 1) {
                polymer.mergeBrackets(cross1Bonds[0], cross2Bonds[0]);
                polymer.removeObject(bra1);
                polymer.removeObject(bra2);
                // The new ladder brackets take the type of the first removed bracket.
                DrawingUtil.generateLadderBrackets(polymer, cross1Bonds[0], cross2Bonds[0], bra1.getType());
            }
        }
        this.unselect();
        this.historize();
    }

    public void createMulticenter() {
        // Needs at least one selected atom, as the molecule is read from the first one before the
        // check.
        MoleculeGraph selGraph = this.selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selGraph.getAtom(0).getParent();
        if (this.isSgroupCreationPossible()) {
            MulticenterSgroup group = new MulticenterSgroup(mol);
            this.addToSgroupHierarchy(mol, group);
            for (int i = 0; i < selGraph.getAtomCount(); ++i) {
                MolAtom a = selGraph.getAtom(i);
                // Atoms with atomic number 137 are never made members of the group.
                if (a.getAtno() == MolAtom.MULTICENTER) continue;
                mol.setSgroupParent(a, group, true);
            }
            // Added only after all member atoms are set.
            group.addCentralAtom();
        }
        this.unselect();
        this.historize();
    }

    public void addMarkushBond() {
        MoleculeGraph selGraph = this.selectionDoc.getMainMoleculeGraph();
        Molecule mol = (Molecule)selGraph.getAtom(0).getParent();
        if (this.isSgroupCreationPossible()) {
            MulticenterSgroup group = new MulticenterSgroup(mol);
            this.addToSgroupHierarchy(mol, group);
            for (int i = 0; i < selGraph.getAtomCount(); ++i) {
                MolAtom a = selGraph.getAtom(i);
                if (a.getAtno() == MolAtom.MULTICENTER) continue;
                mol.setSgroupParent(a, group, true);
            }
            GroupUtil.addMarkushBond(group);
        }

        this.historize();
    }
    
    private void updateName(Graphics2D g, MDocument doc) {
        if(doc == null) {
        	return;
        }
        MoleculeGraph main = doc.getMainMoleculeGraph();
        if ((main != null) && (main instanceof Molecule)) {
            Molecule mol = (Molecule)main;
            for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox nameTB = (MNameTextBox)doc.getObject(i);
                    // Rebuilds the name when it was invalidated or the molecule's counter is ahead
                    // of the one stored in the box, and stores the new counter first.
                    if (!nameTextBoxValid || mol.getGrinvCC() > nameTB.getGrinv()) {
                        nameTextBoxValid = true;
                        nameTB.setGrinv(mol.getGrinvCC());
                        String text;
                        try {
                            text = mol.toFormat("name");
                        } catch(IllegalArgumentException e) {
                            // Structures the name format cannot handle get a fixed message instead
                            // of an exception.
                            text = "A name cannot be generated for this structure";
                        }
                        nameTB.setText(text);
                        painter.alignNameBox(g, mol, nameTB);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the only bond with exactly one end in the selection; null for an empty selection, no
     * crossing bond, or more than one.
     */
    private MolBond findOutgoingBond() {
        if (getMolSelection().isEmpty()) {
            return null;
        }

        MolBond out = null;
        // Set used for the membership checks on both bond ends.
        Set selectedAtoms = new HashSet(Arrays.asList(getSelectionDocument().getMainMoleculeGraph().getAtomArray()));

        for (Iterator i = selectedAtoms.iterator(); i.hasNext();) {
            MolAtom atom = (MolAtom)i.next();
            for (int j = 0; j < atom.getBondCount(); ++j) {
                MolBond bond = atom.getBond(j);
                if (!selectedAtoms.contains(bond.getAtom1()) || !selectedAtoms.contains(bond.getAtom2())) {
                    // Each crossing bond is reached only from its selected end, since bonds inside
                    // the selection are skipped, so a second hit means a second crossing bond and
                    // no single axis exists.
                    if (out != null) { // more than one outgoing bond
                        return null;
                    }
                    out = bond;
                }
            }
        }

        return out;
    }

    public void invokeSelectionChangedEvent() {
        final boolean hasSelectionNow = !selectionDoc.isEmpty();
        // "selected" fires on every change while something is selected; "unselected" fires only on
        // the step from selected to empty.
        if (hasChanged() && (hasSelectionNow || hadSelection != hasSelectionNow)) {
            final String eventName = hasSelectionNow ? "selected" : "unselected";
            hadSelection = hasSelectionNow;
            if (hasSelectionNow) {
                selectionDoc.selectAllObjects(true);   
            }
            sketchCanvas.callback("fireSelectionPropertyChange", eventName);
        }
    }
    
   public boolean isReactionArrowMidPoint(MObject clicked){
       boolean isReactionArrowMidPoint = false;
       if(clicked instanceof MMidPoint){
            MMidPoint mpoint1 = (MMidPoint)clicked;
             MPolyline p = mpoint1.getParentLine();
            if (p != null){
                MoleculeGraph mg = getDocument().getMainMoleculeGraph();
                if (mg instanceof RgMolecule) {
                    Object obj = ((RgMolecule)mg).getRoot();                
                }
               if (p instanceof MRArrow)
                   isReactionArrowMidPoint = true;
            }
    }
   return isReactionArrowMidPoint;
}

    public boolean canFlipSelection() {
        if (!hasSelection()) {
            return false;
        }
        MolBond out = findOutgoingBond();
        return out != null;
    }

    private boolean flipSelection() {
        MolBond axis = findOutgoingBond();
        if (axis == null) {
            return false;
        }
        MoleculeGraph mg = getDocument().getMainMoleculeGraph();

        // A half turn about the single crossing bond keeps that bond's atoms in place and turns
        // the selected part over onto the other side.
        CTransform3D trans = CleanUtil.createRotationAboutBond(axis, Math.PI);
        // The transform is applied to a selection holding only the selected atoms and bonds, so
        // the rest of the structure does not move.
        SelectionMolecule selection = new SelectionMolecule();
        for (int i = 0; i < getSelectionMolecule().getAtomCount(); ++i) {
            selection.add(getSelectionMolecule().getAtom(i));
        }
        for (int i = 0; i < getSelectionMolecule().getBondCount(); ++i) {
            selection.add(getSelectionMolecule().getBond(i));
        }
        selection.transform(trans);
        mg.setDim(mg.getDim());
        return true;
    }
    
    /**
     * Returns the enclosing superatom group when the atom's smallest group lies within it, or the
     * multicenter group for atomic number 137; otherwise null.
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
         Molecule mol = getMol();
         Sgroup extraSgroup = null;
        if (atom.getAtno() == MolAtom.MULTICENTER) {
            extraSgroup = mol.findContainingMulticenterSgroup(atom);
        } else {
            Sgroup previousSgroup = mol.findSmallestSgroupContaining(atom);
            if (previousSgroup != null) {
                Sgroup parent = previousSgroup.getParentSgroup();
                if (parent instanceof SuperatomSgroup) {
                    if (previousSgroup.getType() == Sgroup.ST_MULTICENTER) {
                        // For type 14 the parent must hold every atom of the group and its central
                        // atom.
                        if (parent.containsAllAtomsOf(previousSgroup) && parent.indexOf(((MulticenterSgroup)previousSgroup).getCentralAtom()) > -1) {
                            extraSgroup = previousSgroup.getParentSgroup();
                        }
                    } else if (!(previousSgroup instanceof Expandable)&& previousSgroup.containsAllAtomsOf(parent)){
                        extraSgroup = previousSgroup.getParentSgroup();
                    }
                }
            }
        }
        return extraSgroup;
    }
    
    public void updateMolecule() {
        Molecule mol = getMol();
        Sgroup group;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            group = mol.getSgroup(i);
            // Only groups with exactly one bracket are refitted.
            if (group.getBracketCount() == 1){
                updateGroup(group.getParentMolecule(), (MBracket)group.getBrackets().get(0), group);
            } 
        } 
    }
    
    private void updateGroup(Molecule mol, MBracket bracket, Sgroup group) {
        MolAtom atom;
        DPoint3 location;
        boolean bracketUpdated;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            bracketUpdated = false;
            atom = mol.getAtom(i);
            location = atom.getLocation();
            // Membership follows whether the bracket encloses the atom's x and y; z is ignored.
            if (bracket.enclosesPoint(location.x, location.y) && !group.hasAtom(atom)) {
                mol.setSgroupParent(atom, group, true);
                bracketUpdated = true;
            } else if (!bracket.enclosesPoint(location.x, location.y) && group.hasAtom(atom)){
                mol.setSgroupParent(atom, group, false);
                bracketUpdated = true;
            }
            // Polymer crossing bonds are recomputed after each single membership change.
            if (bracketUpdated && (group.getType() == Sgroup.ST_SRU)) {
                updatePolymer(bracket, (RepeatingUnitSgroup)group);
            }
        }
    }
    
    private void updatePolymer(MBracket bra, RepeatingUnitSgroup polymer) {
        MolBond[] bra1Cross = DrawingUtil.getCrossingBonds(polymer.findCrossingBonds(), 
                                                        bra.getPoint(0).getLocation(), bra.getPoint(1).getLocation(), true);
        MolBond[] bra2Cross = DrawingUtil.getCrossingBonds(polymer.findCrossingBonds(), 
                                                        bra.getPoint(2).getLocation(), bra.getPoint(3).getLocation(), true);
        // Points 0 to 1 and 2 to 3 are the two bracket sides; each needs exactly two crossing
        // bonds to be merged.
        if (bra1Cross.length == 2 && bra2Cross.length == 2 && !polymer.containsLadderTypePolymer()) {
            polymer.mergeBrackets(bra1Cross[0], bra1Cross[1]);
            polymer.mergeBrackets(bra2Cross[0], bra2Cross[1]);
        } else if (polymer.containsLadderTypePolymer() && (bra1Cross.length != 2 || bra2Cross.length != 2)) { //ladder type polymer
            polymer.setHeadCrossingBonds(null);
            polymer.setTailCrossingBonds(null);
        }
    }
        
    /**
     * Forces the next name update even when the molecule's counter has not moved.
     */
    private void invalidateNameTextBox() {
        this.nameTextBoxValid = false;
    }
    
    public CallbackIface getCanvas() {
        return sketchCanvas;
    }
}
