package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.sss.search.ratom.LigandHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.QueryBond;
import beldetia.util.IntVector;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class for R-group decomposition.
 * This class can be used like any other {@link beldetia.sss.search.SearchEngine search engine}
 * to search for R-group definitions in <I>target</I> molecules.
 *
 * <P> Some convenience methods are also provided to create tabular
 * representation of the decomposition.
 * Methods named "<CODE>findAllLigand<I>X</I>s</CODE>" find
 * all decompositions in the <I>target</I> molecule and create tabular
 * representation.
 *
 */

public class RGroupDecomposition extends StandardizedMolSearch
                                    implements Licensable {

    private String licenseEnvironment = "";

    /**
     * Constant specifying the ligand column. If <CODE>addCols</CODE> contains
     * <CODE>COL_MOLECULE</CODE> then the target structure is to be added to the table.
     */
    public static final int COL_MOLECULE = 1;
    /**
     * Constant specifying the scaffold column. If <CODE>addCols</CODE> contains
     * <CODE>COL_SCAFFOLD</CODE> then the scaffold structure is to be added to the table.
     */
    public static final int COL_SCAFFOLD = 2;
    
    /**
     * Constant defining the reaction ligand header type.
     */
    public static final int HEADER_NONE = 0;
    /**
     * Constant defining the reaction ligand header type.
     */
    public static final int HEADER_RGROUP = 1;
    /**
     * Constant defining the reaction ligand header type.
     */
    public static final int HEADER_MAP = 2;

    /**
     * A separator string used to build an <CODE>RMap</CODE> string.
     */
    public static final String SEPARATOR = ";";

    /**
     * Constant defining the type of a component of an R-Group.
     * The component has no attachment points, and hence is treated as a single
     * compound.
     */
    public static final int ATTACHMENT_NONE = 0;
    /**
     * Constant defining the type of a component of an R-Group.
     * The component has a single attachment point, which is undefined.
     * In structures, such a component will have attachment points named '*'.
     */    
    public static final int ATTACHMENT_POINT = 1;
    /**
     * Constant defining the type of a component of an R-Group.
     * The component has one or more attachment points that are 
     * numbered such as atom maps. In structures, such a component will have 
     * attachment points numbered '*1','*2',...
     */    
    public static final int ATTACHMENT_MAP = 2;
    /**
     * Constant defining the type of a component of an R-Group.
     * The component has one or more attachment points that are
     * labeled as 1,2,3,... In structures, such a component will have
     * attachment points numbered 1,2,3,...
     * If the component has a single attachment point, then
     * the point of attachment is indicated by the <I>atomMap</I> property.
     */
    public static final int ATTACHMENT_LABEL = 3;
    /**
     * Constant defining the type of a component of an R-Group.
     * The component has a single attachment point labeled by an r-group
     * label.
     */
    public static final int ATTACHMENT_RLABEL = 5;
    /**
     * Constant defining the type of a component of an R-Group.
     * The component has a single attachment point labeled by a normal
     * atom label.
     * In structures, such an attachment point will be an R-atom.
     */
    public static final int ATTACHMENT_ATOM = 4;

    private int[] ratomToColumn = null;

    private LigandHandler ligandHandler = new LigandHandler();

    private Molecule origQuery = null;
    
    public RGroupDecomposition() {
        super();
        setAttachmentType(ATTACHMENT_POINT);
    }

    /**
     * Sets the attachment point type of R-groups.
     * @param type the attachment point type, see the constants defined in this class
     */
    public void setAttachmentType(int type) {
        ligandHandler.setAttachmentType(type);
    }

    /**
     * Sets whether the ligands of R-atoms with the same R-group label
     * are required to be structurally the same.
     * 
     * @param argument
     */    
    public void setSameRGroupSameStructure(boolean argument) {
        getSearchOptions().setRLigandEqualityCheck(argument);
    }


    /**
     * Adds explicit hydrogen atoms to the given query after a valence check.
     * 
     * @param query
     */
    public static void addHydrogens(Molecule query) {
        query.valenceCheck();
        query.hydrogenize(true);
    }


    /**
     * Adds explicit R-group and corresponding R-atoms to the query mol in place of
     * the implicit hydrogen atoms.
     * 
     * @param query
     */
    public static void addRGroups(Molecule query) {
        addRGroups(query, 0);
    }
    
    public static void addRGroups(Molecule query, int bondType) {
        query.valenceCheck();
        Molecule skeleton = query.isQuery() ? generateSkeleton(query) : query;
        int rgindex = 0;
        // Finds the highest R-group number already present so that new R-atoms are numbered after
        // it and never reuse an existing label; with R1 and R3 already in the query, new atoms
        // start at R4.
        for (int i=query.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = query.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                rgindex = Math.max(atom.getRgroup(), rgindex);
            }
        }

        // keep the 2D coordinates if any
        List atoms = null;
        // In 2D the original atoms are recorded before any are added, so that only the new R-atoms
        // are laid out and the existing coordinates stay fixed.
        int dim = query.getDim();
        if (dim == 2) {
            atoms = new ArrayList();
            Collections.addAll(atoms, query.getAtomArray());
        }

        // The implicit hydrogen counts are read from the skeleton, while the new atoms and bonds
        // are attached to the query; both molecules must keep the same atom order for index i to
        // refer to the same atom.
        for (int i=query.getAtomCount()-1; i >= 0; i--) {
            MolAtom satom = skeleton.getAtom(i);
            MolAtom atom = query.getAtom(i);
            // Each new R-atom gets a fresh label, so every replaced hydrogen becomes its own
            // R-group: a CH2 with single bonds gains R(k+1) and R(k+2).
            for (int j=getImplHReplacementCount(satom, bondType)-1; j >= 0; j--) {
                MolAtom rgatom = new MolAtom(MolAtom.RGROUP);
                rgindex++;
                rgatom.setRgroup(rgindex);
                MolBond rgbond = new MolBond(rgatom, atom);
                rgbond.setType(bondType);
                query.add(rgatom);
                query.add(rgbond);
            }
        }
        // Atom indexes are looked up again after the additions, so the fixed set refers to the
        // atoms' current positions in the query.
        if (dim == 2) {
            IntVector indexes = new IntVector(atoms.size());
            for (Iterator it=atoms.iterator(); it.hasNext();) {
                indexes.add(query.indexOf((MolAtom) it.next()));
            }
            int[] fixed = indexes.toArray();
            query.partialClean(dim, fixed, null);
        }
        else
            if (dim != 0) { query.clean(dim, null); }
    }


    /**
     * Builds a plain copy of the query whose implicit hydrogen counts can be computed. Query
     * properties and query strings are cleared, atom number 131 becomes carbon, atom lists take a
     * representative element, and bond types are reduced to their least type.
     */
    private static Molecule generateSkeleton(Molecule query) {
        Molecule skeleton = query.cloneMolecule();
        MolAtom atom;
        for (int i=skeleton.getAtomCount()-1; i >= 0; i--) {
            atom = skeleton.getAtom(i);
            atom.clearQProps();
            int atno = atom.getAtno();
            if (atno == MolAtom.ANY) {
                atom.setAtno(6);
            }
            else
            if (atno == MolAtom.LIST) {
                atom.setAtno(getRepresentativeAtno(atom.getList()));
            }
        }
        MolBond bond;
        for (int i=skeleton.getBondCount()-1; i >= 0; i--) {
            bond = skeleton.getBond(i);
            if (bond instanceof QueryBond) {
                ((QueryBond) bond).setQuerystr(null);
            }
            int type = bond.getType();
            int leastType = getLeastBondType(type);
            if (leastType != type) {
                bond.setType(leastType);
            }
        }
        skeleton.valenceCheck();
        return skeleton;
    }


    /**
     * Picks the non-halogen element with the largest maximal oxidation state, and the earlier
     * element wins a tie. If the list holds only halogens, its first element is kept. A null or
     * empty list keeps atom number 128.
     */
    private static int getRepresentativeAtno(int[] atnos) {
        if (atnos == null || atnos.length == 0) { return MolAtom.LIST; }
        int repr = atnos[0];
        int m = Integer.MIN_VALUE;
        int state;
        for (int i=0; i < atnos.length; i++) {
            if (!isHalogen(atnos[i])) {
                state = getOxState(atnos[i]);
                if (m < state) {
                    m = state;
                    repr = atnos[i];
                }
            }
        }
        return repr;
    }


    /**
     * Returns the largest oxidation state listed for the element, or Integer.MIN_VALUE if none are
     * listed.
     */
    private static int getOxState(int atno) {
        int m, state;
        m = Integer.MIN_VALUE;
        for (int k = MolAtom.numoxstatesOf(atno)-1; k >= 0; k--) {
            state = MolAtom.oxstateOf(atno,k);
            m = Math.max(state,m);
        }
        return m;
    }


    // F, Cl, Br, I, At
    private static boolean isHalogen(int atno) {
        return
            atno == 9  ||
            atno == 17 ||
            atno == 35 ||
            atno == 53 ||
            atno == 85;
    }


    /**
     * Each added bond uses up as many hydrogens as its multiplicity, and an atom is kept at four
     * bonds or fewer. With 3 implicit hydrogens, 1 bond and a double bond type, the count is
     * min(3/2, 3) = 1.
     */
    private static int getImplHReplacementCount(MolAtom atom,
                                                int bondType) {
        return Math.min(atom.getImplicitHcount() /
                            getMultiplicity(bondType),
                            4 - atom.getBondCount());
    }

    private static int getMultiplicity(int bondType) {
        switch (bondType) {
            case MolBond.DOUBLE:
                return 2;
            case MolBond.TRIPLE:
                return 3;
            default:
                return 1;
        }
    }


    /**
     * Bond types 0, 5 and 6 become single bonds and type 7 becomes type 4, so the skeleton
     * underestimates bond orders and its implicit hydrogen counts are upper bounds.
     */
    private static int getLeastBondType(int bondType) {
        switch (bondType) {
            case MolBond.ANY:
            case MolBond.SINGLE_OR_DOUBLE:
            case MolBond.SINGLE_OR_AROMATIC:
                return MolBond.SINGLE;
            case MolBond.DOUBLE_OR_AROMATIC:
                return MolBond.AROMATIC;
            default:
                return bondType;
        }
    }


 
    /**
     * Sets whether the decomposition results are to be aligned.
     * 
     * @param align 
     */
    public void setAlign(boolean align) {
        ligandHandler.setAlign(align);
    }
    
    /**
     * Sets the query structure.
     *
     * <p> If the query contains undefined R-atoms, the given undefined R-atom
     * option is used (or the default one if it is <CODE>-1</CODE>), and
     * R-atoms with more than two attachments get attachment orders on a clone.
     * Otherwise R-atoms are added to a clone of the query in place of the
     * implicit hydrogens.
     *
     * @param molQuery     the query molecule
     * @param undefinedR   the undefined R-atom option, or <CODE>-1</CODE> for the default
     */
    public void setQuery(Molecule molQuery, int undefinedR) {
        // The state cached from the previous query is cleared, because the column map and the
        // original query both depend on the query being set here.
        ratomToColumn = null;
        origQuery = null;
        if (SearchUtil.hasUndefinedRAtom(molQuery)) {
            getSearchOptions().setUndefinedRAtom(undefinedR == -1 ?
                                                    3 : undefinedR);
            // Only R-atoms with more than two bonds get attachment orders. The caller's molecule
            // is never modified, and getQuery still returns it.
            if (hasMultipleAttachmentRAtom(molQuery)) {
                // the search engine works on a processed clone
                origQuery = molQuery;
                molQuery = molQuery.cloneMolecule();
                setRAtomOrders(molQuery);
            }
        }
        else {
            getSearchOptions().setUndefinedRAtom(undefinedR == -1 ?
                                                    4 : undefinedR);

            // first keep then clone the original
            origQuery = molQuery;
            molQuery = molQuery.cloneMolecule();
            addRGroups(molQuery);
        }
        // The base search and the ligand handler must get the same processed molecule, because
        // group hits index its atoms.
        super.setQuery(molQuery);
        ligandHandler.setQuery(molQuery);
    }

    /**
     * Sets the query structure.
     * Convenience method for {@link #setQuery(Molecule,int)
     * <CODE>setQuery(mol,-1)</CODE>}.
     * @param query
     */
    @Override
    public void setQuery(Molecule query) {
        setQuery(query, -1);
    }

    @Override
    public void setTarget(Molecule target) {
        super.setTarget(target);
        ligandHandler.setTarget(target);
    }

    /**
     * Returns the {@link #setQuery(Molecule) query} for this decomposition.
     *
     * <p> If the search runs on a processed clone of the query,
     * then the original query is returned, otherwise the query of the search.
     *
     * @return the query for this decomposition
     *
     * @see #getRGroupedQuery
     */
    @Override
    public Molecule getQuery() {
        // getQuery returns the caller's molecule. The search itself works on the processed clone
        // from getRGroupedQuery, and that clone's atom indexes are the ones hits refer to.
        return origQuery == null ? super.getQuery() : origQuery;
    }

    /**
     * Returns the R-grouped query for this decomposition.
     * This method can be used with a query object produced
     * by the {@link #getQuery} method.
     *
     * @return the R-grouped query for this decomposition
     */
    public Molecule getRGroupedQuery() {
        return super.getQuery();
    }

    @Override
    protected boolean keepGroupOrder() {
        return true;
    }
    
    /**
     * Finds the first R-group decomposition.
     * An R-group decomposition consists of the
     * {@link beldetia.sss.search.Decomposition#getTarget target},
     * {@link beldetia.sss.search.Decomposition#getScaffold scaffold}, and
     * {@link beldetia.sss.search.Decomposition#getLigands ligands}.
     * This method is an alias for <CODE>findDecomposition(true)</CODE>
     * @return the first decomposition
     */
    public Decomposition findFirstDecomposition() throws SearchException {
        return findDecomposition(true);
    }

    /**
     * Finds the next R-group decomposition.
     * An R-group decomposition consists of the
     * {@link beldetia.sss.search.Decomposition#getTarget target},
     * {@link beldetia.sss.search.Decomposition#getScaffold scaffold}, and
     * {@link beldetia.sss.search.Decomposition#getLigands ligands}.
     * This method calls <CODE>findDecomposition(false)</CODE>.
     * @return the next decomposition
     */
    public Decomposition findNextDecomposition() throws SearchException {
        return findDecomposition(false);
    }

    /**
     * Finds the first R-group decomposition.
     * An R-group decomposition consists of the
     * {@link beldetia.sss.search.Decomposition#getTarget target},
     * {@link beldetia.sss.search.Decomposition#getScaffold scaffold}, and
     * {@link beldetia.sss.search.Decomposition#getLigands ligands}.
     * This method is an alias for <CODE>findDecomposition(true)</CODE>
     * @return the first decomposition
     */
    public Decomposition findDecomposition() throws SearchException {
        return findDecomposition(true);
    }

    /**
     * Finds an R-group decomposition.
     * An R-group decomposition consists of the
     * {@link beldetia.sss.search.Decomposition#getTarget target},
     * {@link beldetia.sss.search.Decomposition#getScaffold scaffold}, and
     * {@link beldetia.sss.search.Decomposition#getLigands ligands}.
     * @param first
     * @return the decomposition
     * @see #findNextDecomposition
     */
    public Decomposition findDecomposition(boolean first) throws SearchException {
        int[][] groupHit = first ? findFirstGroup() : findNextGroup();
        return getDecomposition(groupHit);
    }

    private Decomposition getDecomposition(int[][] groupHit) {
        checkLicense();
        if (groupHit == null) { return null; }
        // Search type 4 is passed to the ligand handler as a full search.
        boolean fullSearch = getSearchOptions().getSearchType() == FULL;
        ligandHandler.convertToLigands(groupHit, fullSearch);
        return new Decomposition(ligandHandler.getQuery(),
                                 ligandHandler.getTarget(),
                                 groupHit,
                                 ligandHandler.getQueryToRLigand(),
                                 ligandHandler.getScaffold(),
                                 ligandHandler.getAttachmentType());
    }



  // ================================================================
  // processing R-atoms with attachment order information

    private static boolean hasMultipleAttachmentRAtom(Molecule mol) {
        for (int i=mol.getAtomCount()-1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP &&
                    atom.getBondCount() > 2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Attachment orders 1, 2, 3 and so on are given to the neighbours of each multi-bond R-atom in
     * ascending atom index order. This makes the numbering depend only on atom order, not on bond
     * order. Neighbours at indexes 7, 2 and 5 get orders 2, 3 and 1.
     */
    private static void setRAtomOrders(Molecule mol) {
        for (int j=mol.getAtomCount()-1; j >= 0; j--) {
            MolAtom atom = mol.getAtom(j);
            // find primary ratoms with multiple attachment points, since ratom-ratom bond is possible
            if (atom.getAtno() == MolAtom.RGROUP &&
                    atom.getBondCount() > 2) {
                int[] ligandIndexes = new int[atom.getBondCount()];
                for (int i=0; i < ligandIndexes.length; i++) {
                    ligandIndexes[i] = mol.indexOf(atom.getLigand(i));
                }
                Arrays.sort(ligandIndexes);
                for (int i=0; i < ligandIndexes.length; i++) {
                    AttachmentUtil.setOrder(mol.getAtom(ligandIndexes[i]), atom, i+1);
                }
            }
        }
    }


  // -----------------------------------------------------------------
  // Ligand IDs:
  // The ligand IDs are the attachment point indices for the
  //   corresponding ligands in the target, if -1 <= ID,
  //   and -2, if there's no corresponding ligand.
  //   The scaffold belongs to the ligand with ID -1,
  //   hence the array
  //         [1,-1,-2,4]
  //   means that
  //    * ligand 1 is bound to [0]
  //    * no ligands correspond to [2]
  //    * scaffold is bound to [1]
  //    * ligand 4 is bound to [3]

    // uses the current group hit of the search, not the hit argument
    public int[] findLigandIds(int[] hit) {
        // The hit argument is ignored; the group hit currently held by the search is used.
        return findLigandIds(groupHit);
    }


    private int[] findLigandIds(int[][] groupHit) {
        checkLicense();
        if (groupHit == null) { return null; }
        return getDecomposition(groupHit).getLigandIds();
    }


  /**
   * Finds all R-group decompositions and returns the corresponding ligand ids.
   * The search is re-run; <CODE>hits</CODE> is not used.
   *
   * @param hits  not used
   * @return array of ligand ids for all R-group decompositions
   */
    public int[][] findAllLigandIds(int[][] hits) {
        int[][][] groupHits = (int[][][]) null;
        try {
            // A search failure is printed and turned into a null result, so callers see null both
            // for a failed search and for no search result.
            groupHits = findAllGroups();
        }
        catch (SearchException e) {
            System.err.println(e);
            e.printStackTrace();
            groupHits = (int[][][]) null;
        }
        if (groupHits == null) { return (int[][]) null; }
        int[][] allLigandIds = new int[groupHits.length][];
        for (int i=0; i < groupHits.length; i++) {
            allLigandIds[i] = findLigandIds(groupHits[i]);
        }
        return allLigandIds;
    }



    /**
     * Gets the ligands in the current R-group decomposition.
     * Missing ligands are replaced by the scaffold.
     *
     * @param hit  not used, the current group hit of the search is used
     * @return array of ligands
     */
    public Molecule[] findLigands(int[] hit) {
        return findLigands(groupHit);
    }


    private Molecule[] findLigands(int[][] groupHit) {
        checkLicense();
        if (groupHit == null) { return null; }
        Decomposition decomposition = getDecomposition(groupHit);
        Molecule[] ligands = decomposition.getLigands();
        Molecule scaffold = decomposition.getScaffold();
        Molecule[] res = new Molecule[ligands.length];
        for (int i=0; i < res.length; i++) {
            // Positions without a ligand are filled with the scaffold, so the returned array has
            // no null elements.
            res[i] = (ligands[i] == null ? scaffold : ligands[i]);
        }
        return res;
    }


    /**
     * Finds all R-group decompositions and returns the corresponding sets of ligands.
     * The search is re-run; <CODE>hits</CODE> is not used.
     *
     * @param hits  not used
     * @return array of ligand arrays for all R-group decompositions
     */
    public Molecule[][] findAllLigands(int[][] hits) {
        int[][][] groupHits = (int[][][]) null;
        try {
            groupHits = findAllGroups();
        }
        catch (SearchException e) {
            System.err.println(e);
            e.printStackTrace();
            groupHits = (int[][][]) null;
        }
        if (groupHits == null) { return (Molecule[][]) null; }
        Molecule[][] allLigands = new Molecule[groupHits.length][];
        for (int i=0; i < groupHits.length; i++) {
            allLigands[i] = findLigands(groupHits[i]);
        }
        return allLigands;
    }


    // ---------------------------------------------------------------------

      
    /**
     * Returns the target R-labels.
     * The <CODE>attachments</CODE> of the target should be id's returned
     * by the <CODE>getLigandIds</CODE> method.
     *
     * @param   ligandIds  the array of ID's returned by <CODE>findLigandIds</CODE>
     * @return  the array of R-labels for the target
     * @see     #getTargetRMapString
     *
     */
    public int[] getTargetRMap(int[] ligandIds) {
        Molecule query = getRGroupedQuery();
        int[] map = new int[ligandIds.length];
        for (int i=0; i < ligandIds.length; i++) {
            int id = ligandIds[i];
            switch (id) {
                case -2:
                    map[i] = -1;
                    break;
                case -1:
                    map[i] = 0;
                    break;
                default:
                    // Any other ID is used as an atom index into the R-grouped query, not into the
                    // caller's original query.
                    map[i] = query.getAtom(id).getRgroup();
                    break;
            }
        }
        return map;
    }


    /**
     * Returns the target R-labels.
     * The <CODE>attachments</CODE> of the target should be id's returned
     * by the <CODE>getLigandIds</CODE> method.
     *
     * @param ligandIds  the array of ID's returned by <CODE>findLigandIds</CODE>
     * @return the array of R-labels for the target
     * @see #getTargetRMap
     */
    public String getTargetRMapString(int[] ligandIds) {
        Molecule query = getRGroupedQuery();
        StringBuffer b = new StringBuffer();
        for (int i=0; i < ligandIds.length; i++) {
            if (i > 0) { b.append(SEPARATOR); }
            int id = ligandIds[i];
            switch (id) {
                case -2:
                    b.append('-');
                    break;
                case -1:
                    b.append('0');
                    break;
                default:
                    b.append(query.getAtom(id).getRgroup());
                    break;
            }
        }
        return new String(b);
    }


    /**
     * Finds the attachment R-labels for a query.
     * The query should have already been set by
     * {@link #setQuery(Molecule) setQuery}.
     *
     * @return the array of R-labels
     * @see #getQueryRMapString
     */
    public int[] getQueryRMap() {
        Molecule query = getRGroupedQuery();
        int[] map = new int[query.getAtomCount()];
        for (int i=0; i < map.length; i++) {
            MolAtom atom = query.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                map[i] = atom.getRgroup();
            }
        }
        return map;
    }

    /**
     * Finds the R-labels of all atoms of a query.
     * The query should have already been set by
     * {@link #setQuery(Molecule) setQuery}.
     *
     * @return the R-labels separated by <CODE>SEPARATOR</CODE>
     * @see #getQueryRMap
     */
    public String getQueryRMapString() {
        StringBuffer b = new StringBuffer();
        Molecule mol = getRGroupedQuery();
        for (int i=0, count=mol.getAtomCount(); i < count; i++) {
            if (i > 0) { b.append(SEPARATOR); }
            // Atoms that are not R-atoms contribute their getRgroup value as it is.
            b.append(mol.getAtom(i).getRgroup());
        }
        return new String(b);
    }


    /**
     * Gets an R-map that assigns <CODE>rmap</CODE> to every atom of the molecule
     * except the attachment atoms, which get 0.
     *
     * @param rmap  the r-label of the atoms
     * @param mol   the molecule
     * @return the R-map with one entry per atom
     * @see #getUniformRMapString
     */
    public static int[] getUniformRMap(int rmap, Molecule mol) {
        int[] maps = new int[mol.getAtomCount()];
        for (int i=0; i < maps.length; i++) {
            maps[i] = LigandHandler.isAttachmentAtom(mol.getAtom(i)) ? 0 : rmap;
        }
        return maps;
    }

    /**
     * Gets the R-map of {@link #getUniformRMap} as a string.
     *
     * @param rmap  the r-label of the atoms
     * @param mol   the molecule
     * @return the R-map entries separated by <CODE>SEPARATOR</CODE>
     * @see #getUniformRMap
     */
    public static String getUniformRMapString(int rmap, Molecule mol) {
        return StringUtil.arrayToString(getUniformRMap(rmap, mol), SEPARATOR);
    }

    

    /**
     * Gets the build-in ligandTable structures.
     * First finds all the R-group decompositions, then returns the ligandTable for each decomposition.
     *
     * @param hits
     * @param headerType
     * @param addCols
     * @return the build-in ligandTable
     * @deprecated use {@link #findLigandTable}
     */
    public Molecule[][] getLigandTable(int[][] hits, int headerType, int addCols) {
        try {
            return findLigandTable(headerType, addCols);
        }
        catch (SearchException e) {
            throw new RuntimeException("Search exception thrown when search was re-run.\nThis method is deprecated, call findLigandTable() instead.", e);
        }
    }


    /**
     * Gets the build-in ligandTable structures.
     * First finds all the R-group decompositions, then returns the ligandTable for each decomposition.
     * <P> This method takes an additional argument: a string <config>colorTag</config>,
     * which is the name of a property. If this property is set on a query atom,
     * then it will be used to color the surrounding atoms in every
     * cell where that atom appears.
     * This comes handy if different parts of the query are to be emphasized
     * differently, such as mapped or unmapped atoms in examining substructure
     * reaction hits.
     *
     * @param hits
     * @param headerType
     * @param addCols
     * @param colorTag
     * @return the build-in ligandTable
     *
     * @deprecated use {@link #findLigandTable}
     *
     */
    public Molecule[][] getLigandTable(int[][] hits, int headerType, int addCols, String colorTag) {
        try {
            return findLigandTable(headerType, addCols, colorTag);
        }
        catch (SearchException e) {
            throw new RuntimeException("Search exception thrown when search was re-run.\nThis method is deprecated, call findLigandTable() instead.", e);
        }
    }


    /**
     * Gets the build-in ligandTable structures.
     * First finds all the R-group decompositions, then returns the ligandTable for each decomposition.
     * <CODE>hits</CODE> and <CODE>ligandIdArrays</CODE> are not used.
     *
     * @param hits
     * @param ligandIdArrays
     * @param headerType
     * @param addCols
     * @return the build-in ligandTable
     * @deprecated use {@link #findLigandTable}
     */
    public Molecule[][] getLigandTable(int[][] hits,
                                       int[][] ligandIdArrays,
                                       int headerType, int addCols, String colorTag) {
        try {
            return findLigandTable(headerType, addCols, colorTag);
        }
        catch (SearchException e) {
            throw new RuntimeException("Search exception thrown when search was re-run.\nThis method is deprecated, call findLigandTable() instead.", e);
        }
    }

    
    /**
     * Gets the build-in ligandTable structures.
     * First finds all the R-group decompositions, then returns the ligandTable for each decomposition.
     *
     * @param headerType
     * @param addCols
     * @return the build-in ligandTable
     */
    public Molecule[][] findLigandTable(int headerType, int addCols) throws SearchException {
        try {
            return findLigandTable(headerType, addCols, null);
        }
        catch (SearchException e) {
            // The SearchException is wrapped in a RuntimeException, so despite the throws clause
            // this overload reports search failures unchecked.
            throw new RuntimeException("Search exception thrown when search was re-run.\nThis method is deprecated, call findLigandTable() instead.", e);
        }
    }
    
    
    /**
     * Gets the build-in ligandTable structures.
     * First finds all the R-group decompositions, then returns the ligandTable for each decomposition.
     * <P> This method takes an additional argument: a string <config>colorTag</config>,
     * which is the name of a property. If this property is set on a query atom,
     * then it will be used to color the surrounding atoms in every
     * cell where that atom appears.
     * This comes handy if different parts of the query are to be emphasized
     * differently, such as mapped or unmapped atoms in examining substructure
     * reaction hits.
     *
     * @param headerType
     * @param addCols
     * @param colorTag
     * @return the build-in ligandTable
     */
    public Molecule[][] findLigandTable(int headerType, int addCols, String colorTag)
                                        throws SearchException {
        ArrayList tableList = new ArrayList();

        ArrayList decompositionList = new ArrayList();

        // The header row, when requested, is always the first element of the table.
        if (headerType != HEADER_NONE) {
            tableList.add(getLigandTableHeader(headerType, addCols, colorTag));
        }

        Decomposition decomposition = findFirstDecomposition();

        // Decompositions equal to one already kept are skipped. The comparison is linear, so the
        // cost grows quadratically with the number of distinct decompositions.
        while (decomposition != null) {
            boolean duplicate = false;
            for (Iterator it=decompositionList.iterator(); it.hasNext();) {
                Decomposition d = (Decomposition) it.next();
                if (decomposition.equals(d)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                decompositionList.add(decomposition);
                tableList.add(getLigandTableRow(decomposition, addCols, colorTag));
            }
            decomposition = findNextDecomposition();
        }

        Molecule[][] table = new Molecule[tableList.size()][];
        tableList.toArray(table);
        return table;
    }


    /**
     * Finds the first R-group decomposition, then returns the ligandTable row for it.
     *
     * @param addCols
     * @return the build-in ligandTable row for the first R-group decomposition
     */
    public Molecule[] findLigandTableRow(int addCols) throws SearchException {
        return findLigandTableRow(addCols, null);
    }
    
    
    /**
     * Finds the first R-group decomposition, then returns the ligandTable row for it.
     *
     * @param addCols
     * @param colorTag
     * @return the build-in ligandTable row for the first R-group decomposition
     */
    public Molecule[] findLigandTableRow(int addCols, String colorTag) throws SearchException {
        Decomposition decomposition = findFirstDecomposition();
            
        if (decomposition == null) { return null; }
        else { return getLigandTableRow(decomposition, addCols, colorTag); }
    }


    /**
     * Gets the build-in ligandTable header.
     *
     * @param headerType
     * @param addCols
     * @return the build-in ligandTable header
     */
    public Molecule[] getLigandTableHeader(int headerType, int addCols) {
        return getLigandTableHeader(headerType, addCols, null);
    }
    

    /**
     * Gets the build-in ligandTable header.
     * <P> This method takes an additional argument: a string <config>colorTag</config>,
     * which is the name of a property. If this property is set on a query atom,
     * then it will be used to color the surrounding atoms in every
     * cell where that atom appears.
     * This comes handy if different parts of the query are to be emphasized
     * differently, such as mapped or unmapped atoms in examining substructure
     * reaction hits.
     *
     * @param headerType
     * @param addCols
     * @param colorTag
     * @return the build-in ligandTable header
     */
    public Molecule[] getLigandTableHeader(int headerType, int addCols, String colorTag) {
        // Column positions are computed lazily, and setQuery resets them to null.
        if (ratomToColumn == null) {
            setRAtomToColumn();
        }
        int n = 0;
        final Molecule mol = ligandHandler.getQuery();
        for (int i=mol.getAtomCount()-1; i >= 0; i--) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) { ++n; }
        }
        // The extra columns come before the R-atom columns. Their order is the molecule column
        // first, then the scaffold column.
        if ((addCols & COL_MOLECULE) != 0) { ++n; }
        if ((addCols & COL_SCAFFOLD) != 0) { ++n; }
        Molecule[] header = new Molecule[n];
        Molecule query = null;
        if (addCols != 0) { query = mol.cloneMolecule(); }
        Molecule scaffold = null;
        if ((addCols & COL_SCAFFOLD) != 0) {
            scaffold = mol.cloneMolecule();
            for (int i=scaffold.getAtomCount()-1; i >= 0; i--) {
                MolAtom atom = scaffold.getAtom(i);
                if (atom.getAtno() == MolAtom.RGROUP) {
                    scaffold.removeAtom(atom);
                }
            }
            if (colorTag != null) {
                Decomposition.color(scaffold, colorTag);
            }
            else {
                Decomposition.color(scaffold);
            }
        }
        if ((addCols & COL_MOLECULE) != 0) {
            if (colorTag != null) {
                Decomposition.color(query, colorTag);
            }
            else {
                Decomposition.color(query);
            }
            // For HEADER_MAP each R-atom in the header molecule becomes atom number 131 carrying
            // its R-group number as an atom map.
            if (headerType == HEADER_MAP) {
                for (int i=query.getAtomCount()-1; i >= 0; i--) {
                    MolAtom atom = query.getAtom(i);
                    if (atom.getAtno() == MolAtom.RGROUP) {
                        atom.setAtomMap(atom.getRgroup());
                        atom.setAtno(MolAtom.ANY);
                    }
                }
            }
        }
        int k = 0;
        if ((addCols & COL_MOLECULE) != 0) { header[k++] = query; }
        if ((addCols & COL_SCAFFOLD) != 0) { header[k++] = scaffold; }
        for (int i=0, count=mol.getAtomCount(); i < count; i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                int rid = mol.getAtom(i).getRgroup();
                MolAtom rgatom = null;
                if (headerType == HEADER_MAP) {
                    rgatom = new MolAtom(MolAtom.ANY);
                    rgatom.setAtomMap(rid);
                }
                else {
                    rgatom = new MolAtom(MolAtom.RGROUP);
                    rgatom.setRgroup(rid);
                }
                Molecule rgmol = new Molecule();
                rgmol.add(rgatom);
                if (colorTag != null) {
                    rgmol.setProperty(colorTag, "" + rid);
                }
                else {
                    // Without a color tag, the set sequence is the R-group number plus one, which
                    // keeps it distinct from the default set 0.
                    rgatom.setSetSeq(rid+1);
                }
                assert ratomToColumn[i] >= 0;
                // Header cells follow the same column order as the rows, which is sorted by
                // R-group number and then by atom index.
                header[k+ratomToColumn[i]] = rgmol;
            }
        }
        return header;
    }

    /**
     * Gets the build-in ligandTable row for the current R-group decomposition.
     *
     * @param hit      not used
     * @param addCols
     * @return the build-in ligandTable row
     */
    public Molecule[] getLigandTableRow(int[] hit, int addCols) {
        return getLigandTableRow(null, null, addCols, null);
    }

    /**
     * Gets the build-in ligandTable row for the current R-group decomposition.
     *
     * @param hit      not used
     * @param addCols
     * @param colorTag
     * @return the build-in ligandTable row
     */
    public Molecule[] getLigandTableRow(int[] hit, int addCols, String colorTag) {
        return getLigandTableRow(null, null, addCols, colorTag);
    }


    /**
     * Gets the build-in ligandTable row for the current R-group decomposition.
     * <CODE>hit</CODE> and <CODE>ligandIds</CODE> are not used,
     * the current group hit of the search is used instead.
     *
     * @param hit
     * @param ligandIds
     * @param addCols
     * @param colorTag
     * @return the build-in ligandTable row
     */
    public Molecule[] getLigandTableRow(int[] hit,
                                        int[] ligandIds,
                                        int addCols, String colorTag) {
        if (groupHit == null) { return null; }
        return getLigandTableRow(getDecomposition(groupHit),
                                 addCols, colorTag);
    }


    private Molecule[] getLigandTableRow(Decomposition decomposition,
                                         int addCols,
                                         String colorTag) {
        if (ratomToColumn == null) {
            setRAtomToColumn();
        }
        if (colorTag == null) {
            decomposition.color();
        }
        else {
            decomposition.color(colorTag);
        }
        int k = 0;
        Molecule mol = getRGroupedQuery();
        for (int i=mol.getAtomCount()-1; i >= 0; i--) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) { k++; }
        }
        int n = 0;
        if ((addCols & COL_MOLECULE) != 0) { n++; }
        if ((addCols & COL_SCAFFOLD) != 0) { n++; }
        // The row length matches the header: one cell per R-atom plus the requested extra columns.
        // Cells for missing ligands stay null.
        Molecule[] row = new Molecule[k+n];

        k = 0;
        if ((addCols & COL_MOLECULE) != 0) { row[k++] = decomposition.getTarget(); }
        if ((addCols & COL_SCAFFOLD) != 0) { row[k++] = decomposition.getScaffold(); }

        Molecule[] ligands = decomposition.getLigands();

        for (int i=0; i < ligands.length; i++) {
            if (ligands[i] != null) {
                assert ratomToColumn[i] >= 0;
                // Ligands are indexed by query atom and placed in the column of their R-atom; this
                // assumes the ligand array follows the R-grouped query's atom order.
                row[k + ratomToColumn[i]] = ligands[i];
              }
          }
        return row;
    }


    // columns of R-atoms ordered by R-group number, then by atom index
    private void setRAtomToColumn() {
        Molecule mol = getRGroupedQuery();
        int count = mol.getAtomCount();
        ratomToColumn = new int[count];
        Arrays.fill(ratomToColumn, -1);
        IntVector v = new IntVector(count);
        for (int i=0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                // The key is rgroup * count + index, so sorting orders R-atoms by R-group number
                // and then by atom index, and key % count recovers the index. With count 10, R2 at
                // atom 3 gives 23 and R1 at atom 8 gives 18, so atom 8 comes first. This requires
                // rgroup * count to fit in an int.
                v.add(atom.getRgroup() * count + i);
            }
        }
        v.sort();
        for (int i=v.size()-1; i >= 0; i--) {
            ratomToColumn[v.get(i) % count] = i;
        }
    }

    /**
     * Returns true if the R-group decomposition is licensed.
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().
          isLicensed("Structure search", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().
          checkLicense("Structure search", licenseEnvironment);
    }

    /**
     * Sets the license environment for the R-group decomposition.
     */
    @Override
    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        this.licenseEnvironment = env;
    }

}
