package beldetia.marvin.sketch;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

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
                } else if (n == 130) {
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

	private int moveMode               = MOV_NONE;
	private boolean persistentMoveMode = false;
	private int rotMethod              = 0;
	private MDocument document;
	private MSelectionDocument selectionDoc;

	private List<Integer> elements       = null; // Elemental atoms
	private List<Integer> queryAtoms     = null; // Query atoms (R,X,A,Q,any,list, ...)
	private List<Integer> extraBonds     = null; // extra bond types
	private List<Integer> atomStrings    = null; // Atom strings

	private boolean reactionSupported  = true;
	private int chiralitySupport       = 1;

    private double atomSize;
    private double bondSpacing;
    private double stickdst;
    private double mergedst;

    boolean mouseInside;
    boolean dragged;

    private int modifiers;
    private double ptrX;
    private double ptrY;
    private double ptrZ;
    private double prevPtrX;
    private double prevPtrY;
    private double prevPtrZ;

    // Pointed related stuff
	private transient PointedObject pntObject;
	public transient Sgroup[] pntSgroups;
	private transient List<Sgroup> pntSgroupsV;
	private transient int ptrHistLen;
	private transient double[] ptrHist;
	private transient double ptrPhi = 0.0;
	private transient int[] atomAtomMaps = null;

	private History history;
	private MolPainter painter;
	private CallbackIface sketchCanvas;
	private transient CTransform3D transformMatrix;
    private MDocument curfrag;
    public MoleculeGraph flyingBondMol;
    boolean curfragMoved;
    boolean canRotCurfrag;
    boolean canMovCurfrag;
    private double curfragR;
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
    private SketchMode sketchMode;
    public boolean bondrawMode;
    private double thisBondlen;
    private int lastBondFlags;
    private String lastQueryBondString = null;
    MolAtom jointAtom;
    private MolJoin curfragJoin         = null;
    private boolean bondDraggedAlong    = true;

	private transient DataInputStream inputStream;
	private transient DataOutputStream outputStream;

    private boolean historizeEnabled = true;
    private boolean documentEdited = false;
	private transient boolean deserializing = false;
	private boolean isDataSgroupLabelPointed = false;
    private boolean dataSgroupLabelMoving    = false;
    private DataSgroup dataSgroupObject      = null;
	private transient CallbackIface objectOverwriter = null;

	// Molecular sketch object related stuff
	private boolean hadSelection = true;
	private transient double[] cachedMolBounds     = null;
	private transient long     cachedMolBoundsInvCC = -1;
	private transient boolean nameTextBoxValid  = true;

	private int[] scrollBarVals = new int[4];
	private MDocument lastSelectionDoc        = null;
	private Point lastSelectionCorner         = null;
	private double lastSelectionScale         = 0;
	private boolean selectionHistorized        = false;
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
}
