/*
 * Expands Markush-style query structures into concrete molecules by rewriting the molecule graph
 * in place. It replaces R-atoms with R-group members, repeats link-node fragments and
 * repeating-unit sgroups a given number of times, and splits or rejoins bonds around inserted
 * atoms. Working state is kept as query properties on atoms and properties on molecules, under the
 * string keys declared below. storeData must run before the bonds it records are removed, and
 * restoreData only after the new bonds exist, so that R-atom ligand order and link-node outer
 * bonds can be re-derived. initAromatize must precede aromatize and markushAromatize, because it
 * attaches the ShortestPath objects and ring attachment pairs they read; finishAromatize then
 * drops the paths.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.AttachmentUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds static methods only; all intermediate data lives in query properties and molecule
 * properties keyed by the constants below, so callers must keep the store, modify and restore
 * steps in order on the same atoms.
 */
public class ExpansionUtil
{
    public static final int MAX_ENUM_COUNT = 10;
    
    /**
     * Query-property key; an atom counts as marked only when this value is exactly -1, and
     * markUnionAtoms writes 0 on the atoms it does not mark.
     */
    private static final String MARKED = "MARKED";
    /**
     * Tags each atom of a repeated fragment with its position in that fragment, so
     * insertRepeatingPart can map the atoms of each copy back to the original; the tag is cleared
     * on every atom of mol at the end.
     */
    private static final String ORIGINDEX = "ORIGINDEX";
    /**
     * Molecule-property key for the ShortestPath set by initAromatize on R-group members whose
     * attachments lie on more than one atom; finishAromatize sets it back to null.
     */
    private static final String SHORTEST_PATH = "SHORTEST_PATH";
    /**
     * Per R-atom int[][] whose entries are pairs of slot indexes into the R-atom's ordered ligand
     * list, one pair for each SSSR ring that passes through the R-atom.
     */
    private static final String ATTACHMENT_PAIRS = "ATTACHMENT_PAIRS";
    /**
     * Set to 1 by markushAromatize on the member atoms lying between the ring attachments; it is
     * also read on R-atom ligands to find those slots.
     */
    public static final String BASE_RING_PROP = "AMBIG_RING";
    
    /**
     * The sign of this value, flipped by reverseRgroupLigandOrder, decides which neighbour of a
     * two-ligand R-atom getOuterAtoms returns first.
     */
    private static final String RGROUP_LIGAND_ORDER = "RGROUP_LIGAND_ORDER";
    /**
     * Snapshot of an R-atom's ordered outer atoms, taken by storeData and compared with the new
     * order by restoreData.
     */
    private static final String RGROUP_OUTERS = "RGROUP_OUTERS";
    /**
     * The next three keys record a link node's full bond list, its two outer bonds and its {min,
     * max} repetitions, so restoreData can find the outer-bond positions again after bonds change.
     */
    private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
    private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
    private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";
    /**
     * Any non-null value under this key makes isHelperAtom return true.
     */
    private static final String HELPER = "HELPER";
    
    /**
     * restoreOrderData reads keys made of this prefix followed by an R-group number, for example
     * "ORDER R3", and recovers the number by parsing the text after ORDERLEN characters.
     */
    private static final String ORDER = "ORDER R";
    private static final int ORDERLEN = ORDER.length();


    /**
     * Marks the atoms from a <code>Molecule</code>'s union graph 
     * according to the specified indices. The new mark value will be 
     * <code>-1</code>, while all other atoms will be 
     * initialized to <code>0</code>.
     */
    public static void markUnionAtoms(Molecule mol, int[] indices)
    {
        // The indices are union-graph indices, so they can differ from the atom positions of mol
        // itself.
        MoleculeGraph union = mol.getGraphUnion();
        
        // Every atom is reset first so that marks left by an earlier call do not survive; every
        // entry of indices must then be a valid union index.
        for (int i=union.getAtomCount()-1;i>=0;i--)
        {
            union.getAtom(i).setQProp(MARKED, 0);
        }
        
        for (int i=0;i<indices.length;i++)
        {
            // Set to -1 only after the reset, so listing the same index twice has no further
            // effect.
            union.getAtom(indices[i]).setQProp(MARKED, -1);
        }
    }
    
    public static void markAtom(MolAtom a)
    {
        // Marks a single atom with the same -1 value that isMarkedAtom checks for.
        a.setQProp(MARKED, -1);
    }
    
    /**
     * Sets the mark value of all atoms from a union graph to <code>-1</code>.
     */
    public static void unmarkUnionAtoms(Molecule mol)
    {
        MoleculeGraph union = mol.getGraphUnion();
        
        // After this loop isMarkedAtom returns true for every atom of the union graph.
        for (int i=union.getAtomCount()-1;i>=0;i--)
        {
            union.getAtom(i).setQProp(MARKED, -1);
        }
    }
    
    public static boolean isMarkedAtom(MolAtom a)
    {
        return a.getQPropAsInt(MARKED) == -1;
    }
    
    public static boolean isMarkedSgroup(Sgroup sg)
    {
        // Returns false at the first unmarked atom; an sgroup with no atoms counts as marked.
        for (int i=sg.getAtomCount()-1;i>=0;i--)
        {
            if (!isMarkedAtom(sg.getAtom(i))) return false;
        }
        return true;
    }
    
    /**
     * Clones an original molecule's bond for an atom fusion job.
     */
    public static MolBond cloneBond(MolBond parent, MolAtom parentAtom, MolAtom newatom1, MolAtom newatom2)
    {
        // Keeps the bond's direction: newatom1 takes the end held by parentAtom. For example, with
        // parent A1→A2 and parentAtom A2, the clone is newatom2→newatom1.
        return (parent.getAtom1() == parentAtom) ? parent.cloneBond(newatom1, newatom2) : parent.cloneBond(newatom2, newatom1);
    }
    
    /**
     * Counts the number of attachment points.
     */
    public static int countAttachments(Molecule mol)
    {
        return AttachmentUtil.countAttachments(mol);
    }
    
    public static int countAttachments(MolAtom a)
    {
        return AttachmentUtil.countAttachments(a);
    }
    
    /**
     * Clears the attachment data of a molecule's attachment points.
     * If the molecule is a single hydrogen atom, the attachment atoms are 
     * also neutralized. Returns the attachments as an array of <code>MolAtom</code>s.
     */
    public static MolAtom[] convertAttachments(Molecule mol)
    {
        // Only a fragment made of one hydrogen atom gets its attachment atoms neutralized below.
        boolean dotHydrogen = (mol.getAtomCount() == 1 && mol.getAtom(0).getAtno() == 1);
        
        MolAtom[] attacs = findAttachments(mol);
        
        for (MolAtom a : attacs)
        {
            AttachmentUtil.clearAttach(a);
            
            if (dotHydrogen)
            {
                // A dot-hydrogen attachment loses its charge, and valenceCheck is rerun so the
                // atom's valence state matches the new charge.
                a.setCharge(0);
                a.valenceCheck();
            }
        }

        return attacs;
    }
     
    /**
     * Finds the attachments of a molecule. Returns the attachments 
     * as an array of <code>MolAtom</code>s.
     */
    public static MolAtom[] findAttachments(Molecule mol)
    {
        return AttachmentUtil.findAttachments(mol);
    }

    
    
    /**
     * Collects the ligands of an R-atom in attachment order. Order data
     * of the ligands is cleared if present.
     */
    public static MolAtom[] getOuterAtoms(Molecule mol, MolAtom a)
    {

        int bondCount = a.getBondCount();
        

        if (bondCount > 0)
        {
            // Explicit order data, or three or more bonds, means the ordered ligand list from
            // AttachmentUtil is used; it may hold null slots, which are skipped when clearing.
            if (bondCount > 2 || AttachmentUtil.hasOrderData(a))
            {
                MolAtom[] ligands = AttachmentUtil.getRLigands(a);
                
                for (MolAtom ligand : ligands)
                {
                    if (ligand != null)
                    {
                        // The per-ligand order entries are removed here, so the order can be read
                        // only once; storeData snapshots the result beforehand when it must be
                        // re-derived.
                        AttachmentUtil.clearOrder(ligand, a);
                    }
                }
                return ligands;
            }
            
            MolAtom l1 = a.getLigand(0);
            
            if (bondCount == 2)
            {
                MolAtom l2 = a.getLigand(1);
                
                MolAtom[] outerAtoms = new MolAtom[2];
                
                // Multiplying by the order sign reverses the index comparison. With order +1, l1
                // at index 3 and l2 at 7, 3 < 7 gives {l2, l1}; with order -1, -3 < -7 is false
                // and gives {l1, l2}.
                if (getRgroupLigandOrder(a)*mol.indexOf(l1) < getRgroupLigandOrder(a)*mol.indexOf(l2))
                {
                    outerAtoms[0] = l2;
                    outerAtoms[1] = l1;
                }
                else
                {
                    outerAtoms[0] = l1;
                    outerAtoms[1] = l2;
                }
                
                return outerAtoms;
            }
            else
            {
                return new MolAtom[] {l1};
            }
        }
        else 
        {
            // An unbonded R-atom yields an empty array, so the member is later inserted without
            // connecting bonds.
            return new MolAtom[0];
        }
    }
    
    
    /**
     * Initializes an <code>RgMolecule</code> for later aromatization. 
     */
    public static void initAromatize(RgMolecule mol)
    {
        // calculate shortest paths for each rgroup member
        
        for (int i=mol.getRgroupCount()-1;i>=0;i--)
        {
            // A path table is computed only for members whose attachments sit on different atoms;
            // aromatize and markushAromatize return before reading it for the others.
            for (int j=mol.getRgroupMemberCount(i)-1;j>=0;j--)
            {
                Molecule member = (Molecule)mol.getRgroupMember(i, j);
                
                MolAtom[] lig = findAttachments(member);
                
                if (!allTheSame(lig))
                {
                    ShortestPath shortestPath = new ShortestPath();
                    shortestPath.calculate(member);
                    member.setPropertyObject(SHORTEST_PATH, shortestPath);
                }
            }
        }

    
        // find ambiguous aromatic rings and store their attachments
       
        MoleculeGraph union = mol.getGraphUnion();
        // Without rings in the union graph, no attachment pairs are stored, and aromatize then
        // returns early.
        int[][] sssr = union.getSSSR();
        
        if (sssr.length > 0)
        {
            for (int i=union.getAtomCount()-1;i>=0;i--)
            {
                MolAtom a = union.getAtom(i);
                
                // Only marked R-atoms with at least two bonds can span a ring.
                if (isMarkedAtom(a) && a.getAtno() == MolAtom.RGROUP && a.getBondCount() > 1)
                {
                    // find attachment links and their assigned ring atoms
                    
                    MolAtom[] rlig = AttachmentUtil.getRLigands(a);
                    int[] attacs = getAtomIndexes(union, rlig);
                    
                    ArrayList<int[]> arl = new ArrayList<int[]>();
                    
                    // For each ring through this R-atom, the first two ligand slots whose atoms
                    // lie on that ring become the pair. For example, with ligands in slots 0, 1
                    // and 2 and the ring holding slots 1 and 2, the pair is {1, 2}; a ring holding
                    // one slot gives {j, j}.
                    for (int[] ring : sssr)
                    {
                        if (contains(ring, i))
                        {
                            int sartIndex = -1;
                            int endIndex = -1;
                            
                            for (int j=0;j<attacs.length;j++)
                            {
                                if (contains(ring, attacs[j]))
                                {
                                    if (sartIndex != -1)
                                    {
                                        endIndex = j;
                                        break;
                                    }
                                    
                                    sartIndex = endIndex = j;
                                }
                            }
                            
                            
                            assert sartIndex != -1;
                            
                            arl.add(new int[] {sartIndex,endIndex});
                        }
                    }

                    int[][] attachments = new int[arl.size()][];
                    arl.toArray(attachments);
                    // The stored pairs are ligand slot numbers; aromatize later uses them to index
                    // the member's attachment array, so the two orders have to agree.
                    a.setQProp(ATTACHMENT_PAIRS, attachments);
                }
            }
        }
    }
    
    
    /**
     * Finishes an aromatization of an <code>RgMolecule</code>.
     */
    public static void finishAromatize(RgMolecule mol)
    {
        for (int i=mol.getRgroupCount()-1;i>=0;i--)
        {
            for (int j=mol.getRgroupMemberCount(i)-1;j>=0;j--)
            {
                Molecule member = (Molecule)mol.getRgroupMember(i, j);
                
                // Drops the path tables once aromatization is done.
                member.setPropertyObject(SHORTEST_PATH, null);
            }
        }
    }
    
    
    private static int[] getAtomIndexes(MoleculeGraph mol, MolAtom[] aa)
    {
        // Returns null as soon as any entry is null, so a partial index array is never returned.
        int[] res = new int[aa.length];
        
        for (int i=0;i<aa.length;i++)
        {
            if (aa[i] == null) return null;
            
            res[i] = mol.indexOf(aa[i]);
        }
        
        return res;
    }
    
    
    private static boolean contains(int[] ar, int val)
    {
        for (int i=0;i<ar.length;i++)
        {
            if (ar[i] == val) return true;
        }
        return false;
    }
    
    
    /**
     * Compares references with the first entry; an empty or one-element array counts as all the
     * same.
     */
    private static boolean allTheSame(MolAtom[] aa)
    {
        for (int i=1;i<aa.length;i++)
        {
            if (aa[i] != aa[0]) return false;
        }
        return true;
    }
    
    
    /**
     * Aromatizes the bonds along the shortest path between pairs of 
     * attachments of a <code>Molecule</code>, if both R-atom bonds belonging 
     * to the pair are aromatic. Does nothing if <code>a</code> has no 
     * stored attachment pairs.
     * 
     * Doesn't check if <code>a</code> is an external part of an 
     * <code>RgMolecule</code>.
     */
    public static void aromatize(MolAtom a, Molecule mol)
    {
        // A member without bonds has no path to aromatize.
        if (mol.getBondCount() == 0) return;
        
        // The R-atom must carry at least one aromatic bond for any pair below to qualify.
        if (!hasAromaticBond(a)) return;
        
        // check if this is an aromatic r-atom
        
        int[][] attacs = (int[][])a.getQProp(ATTACHMENT_PAIRS);
        if (attacs == null || attacs.length == 0) return;

        //  the atom is a r-atom aromatic by predefinition
        //  we have to find all aromatic attachments between pairs
        
        ShortestPath sp = (ShortestPath)mol.getPropertyObject(SHORTEST_PATH);
        
        MolAtom[] lig = findAttachments(mol);
        
        // With all attachments on one atom there is no path between attachments, and no
        // ShortestPath was stored.
        if (allTheSame(lig)) return;

        // find attachment links and their assigned ring atoms
        
        MolAtom[] rlig = AttachmentUtil.getRLigands(a);
        IntVector attacsLink = new IntVector();
        
        // Collects the ligand slots whose bond from the R-atom is aromatic; a pair is aromatized
        // only when both of its slots are in this set.
        for (int i=0;i<rlig.length;i++)
        {
            MolBond b = a.getBondTo(rlig[i]);
            
            if (b != null && b.getType() == MolBond.AROMATIC)
            {
                attacsLink.add(i);
            }
        }
        
        // Sized to the member's atom count, which bounds the length of any simple path.
        int[] path = new int[mol.getAtomCount()];
        
        for (int i=0;i<attacs.length;i++)
        {
            if (attacsLink.contains(attacs[i][0]) && attacsLink.contains(attacs[i][1]))
            {
                // aromatize bonds between  atoms
                
                int pl = sp.getPath(mol.indexOf(lig[attacs[i][0]]), mol.indexOf(lig[attacs[i][1]]), path);
                
                // getPath returned pl atom indexes; each consecutive pair is bonded, and that bond
                // becomes aromatic. For example, a path of 3 atoms sets 2 bonds.
                for (int j=pl-1;j>0;j--)
                {
                    mol.getAtom(path[j]).getBondTo(mol.getAtom(path[j-1])).setType(
                            MolBond.AROMATIC);
                }
            }
        }
    }

    
    /**
     * Marks the atoms of a single Markush fragment that lie on the ring 
     * between its attachment points with the <code>BASE_RING_PROP</code> property.
     * 
     * Doesn't check if <code>a</code> is an external part of an 
     * <code>RgMolecule</code>.
     */
    public static void markushAromatize(MolAtom a, Molecule mol)
    {
        // A single-atom member is itself the ring base.
        if (mol.getAtomCount() == 1)
        {
            mol.getAtom(0).setQProp(BASE_RING_PROP, 1);
            return;
        }
        
        // check if this is an r-atom
        
        MolAtom[] lig = findAttachments(mol);
        // All attachments on one atom: only that atom is marked, and an empty attachment list
        // marks nothing.
        if (allTheSame(lig))
        {
            if (lig.length != 0)
            {
                lig[0].setQProp(BASE_RING_PROP, 1);
            }
            return;
        }

        MolAtom[] rlig = AttachmentUtil.getRLigands(a);
        int as = -1;
        int ae = -1;
        
        // The first two R-ligand slots flagged with BASE_RING_PROP give the path ends; slot i of
        // the R-atom corresponds to attachment i of the member.
        for (int i=0;i<rlig.length;i++)
        {
            if (rlig[i].getQProp(BASE_RING_PROP) != null)
            {
                if (as != -1)
                {
                    ae = mol.indexOf(lig[i]);
                    break;
                }
                
                as = mol.indexOf(lig[i]);
            }
        }
        
        assert as != -1;
        assert ae != -1;
        
        ShortestPath sp = (ShortestPath)mol.getPropertyObject(SHORTEST_PATH);
        
        // A shortest path of distance d has d+1 atoms, so the array exactly fits it. For example,
        // ends 2 bonds apart give 3 entries.
        int[] path = new int[sp.minDist(as, ae)+1];

        sp.getPath(as, ae, path);
        
        // Both end atoms and every atom between them get the mark.
        for (int i=0;i<path.length;i++)
        {
            mol.getAtom(path[i]).setQProp(BASE_RING_PROP, 1);
        }
    }
    

    
    public static boolean hasAromaticBond(MolAtom a)
    {
        for (int i=a.getBondCount()-1;i>=0;i--)
        {
            // Stops at the first aromatic bond; an atom without bonds returns false.
            if (a.getBond(i).getType() == MolBond.AROMATIC) return true;
        }
        
        return false;
    }

    
    public static void storeOrderData(MolAtom a)
    {
        // Saves the R-atom's attachment order as query properties, which restoreOrderData reads
        // back after the atom is removed and replaced.
        AttachmentUtil.writeOrderDataToQueryProps(a);
    }
    
    
    private static void restoreOrderData(Molecule mol, MolAtom a, MolAtom[] orig, MolAtom[] repl)
    {
        // The copy in keys2 lets keys be removed while scanning without altering the atom's own
        // property set.
        Set keys = a.getQPropNameSet();
        
        if (keys == null) return;
        
        Set<String> keys2 = new HashSet<String>();
        keys2.addAll(keys);
        
        // restore order data for outer atoms
        
        for (int i=0;i<repl.length;i++)
        {
            // Null outer slots come from padding in insertRgroupMember and carry no order data.
            if (repl[i] == null) continue;
            
            int rg = repl[i].getRgroup();
            
            if (rg != 0)
            {
                // When a neighbour is itself an R-atom, its stored order list goes to the inserted
                // attachment atom at the same slot, and the key is consumed so the second pass
                // skips it.
                String key = ORDER + rg;
                
                int[] oo = (int[])a.getQProp(key);
                
                if (oo != null)
                {
                    for (int j=0;j<oo.length;j++)
                    {
                        AttachmentUtil.setOrder(orig[i], rg, oo[j]);
                    }
                    
                    keys2.remove(key);
                }
            }
        }
        
        // restore order data for inner atoms
        
        for (String key : keys2)
        {
            if (key.startsWith(ORDER))
            {
                // The R-group number follows the prefix. For example, "ORDER R12" parses to 12.
                int ind = Integer.parseInt(key.substring(ORDERLEN));
                
                int[] oo = (int[])a.getQProp(key);
                
                for (int i=0;i<orig.length;i++)
                {
                    for (int j=0;j<oo.length;j++)
                    {
                        AttachmentUtil.setOrder(orig[i], ind, oo[j]);
                    }
                }
            }
        }
    }
    
    
    /**
     * Attach rgroup member to rgroup atom. 
     */
    public static void insertRgroupMember(Molecule mol, MolAtom rgatom, Molecule member, boolean transform) throws IllegalArgumentException
    {
        // Only multicenter sgroups that contain the R-atom or are centred on it matter here; the
        // error message reports a 1-based union index.
        MulticenterSgroup[] sg = getMulticenterSgroups(mol, rgatom);
        
        if (sg.length > 0) 
        {
            // multicenter is not supported within r-groups
            
            throw new IllegalArgumentException("R-atom in multicenter group: " + (mol.getGraphUnion().indexOf(rgatom)+1));
        }
     
        // The member's attachment atoms are found and cleared before insertion; their count has to
        // match the outer atoms, except in the cases the overload below adjusts.
        MolAtom[] attacs = convertAttachments(member);
        MolAtom[] outer = getOuterAtoms(mol, rgatom);
        MolBond[] bonds = new MolBond[outer.length];
        
        // replace rgroup atom with prepared R-group member
        // store connecting bonds and make storable outer atom data
        
        for (int i=0;i<outer.length;i++)
        {
            // Connecting bonds and the outer atoms' R-atom and link-node data are captured now,
            // because removeAtom drops these bonds and shifts the outer atoms' bond lists.
            if (outer[i] != null)
            {
                bonds[i] = rgatom.getBondTo(outer[i]);
                
                // save outer atom data
                storeData(mol, outer[i]);
            }
        }
        
        // save attachment order data
        storeOrderData(rgatom);


        // The removed atom is still passed on, for its coordinates, R-group number and stored
        // order properties.
        mol.removeAtom(rgatom);
        
        insertRgroupMember(mol, rgatom, member, attacs, outer, bonds, transform);

        // Runs after the new bonds exist, so restoreData can compare the new ligand order with the
        // snapshot and fix link-node outer bond positions.
        for (int i=0;i<outer.length;i++)
        {
            if (outer[i] != null)
            {
                // restore outer atom data
                restoreData(mol, outer[i]);
            }
        }

    }

    
    /**
     * Fuses member into mol and bonds outer[i] to attacs[i] through a clone of bonds[i]; the three
     * arrays are matched by slot. It throws when the counts cannot be reconciled.
     */
    public static void insertRgroupMember(Molecule mol, MolAtom aa, Molecule member, MolAtom[] attacs, MolAtom[] outer, MolBond[] bonds, boolean transform)
        throws IllegalArgumentException
    {
        if (member.getAtomCount() == 1)
        {
            // A one-atom member whose attachment count differs from the ligand count serves as
            // every attachment. For example, two outer atoms give {X, X}.
            if (attacs.length != outer.length)
            {
                attacs = new MolAtom[outer.length];
                MolAtom single = member.getAtom(0);
                Arrays.fill(attacs, single);
                
                // A lone hydrogen used this way is neutralized, as in convertAttachments.
                if (single.getAtno() == 1)
                {
                    single.setCharge(0);
                    single.valenceCheck();
                }
            }
        }
        else if (attacs.length > outer.length)
        {
            // pad outer atoms when there are more attachment points than ligands
            
            MolAtom[] p = new MolAtom[attacs.length];
            
            System.arraycopy(outer, 0, p, 0, outer.length);
            
            outer = p;
        }
        
        if (outer.length != 0)
        {
            if (attacs.length == 0)
            {
                throw new IllegalArgumentException("No R-group attachment point for atom: R" + aa.getRgroup());
            }
            else if (attacs.length != outer.length)
            {
                throw new IllegalArgumentException("Inconsistent R-group attachment data for atom: R" + aa.getRgroup() +"\n" + 
                        "innerAtoms.length = " + attacs.length + "\n" + 
                        "outerAtoms.length = " + outer.length);
            }
        }
        else
        {
            // With no ligands the attachment list is discarded, so no bond is made and no order
            // data is restored.
            attacs = new MolAtom[0];
        }
        
        // Coordinates are aligned only when both sides are non-empty, since the translation uses
        // attacs[0].
        if (transform && attacs.length != 0 && outer.length != 0)
        {
            // try to align member to be inserted
            
            transformRgroupMember(mol, aa, member, attacs, outer);
        }

        mol.fuse(member, false);
        
        // connect ligands
        
        for (int i=0;i<bonds.length;i++)
        {
            if (bonds[i] != null)
            {
                // The new bond keeps the original bond's direction relative to the outer atom,
                // with attacs[i] in place of the removed R-atom.
                mol.add(cloneBond(bonds[i], outer[i], outer[i], attacs[i]));
            }
        }
        
        // Order data is restored only after fusing, so the attachment atoms already belong to mol.
        restoreOrderData(mol, aa, attacs, outer);
        
        // an aromatic atom holding two attachments loses one implicit hydrogen
        
        if (attacs.length >= 2 && attacs[0].equals(attacs[1]) && isSpecialAromatic(attacs[0]))
        {
            // Clamped at zero so the implicit hydrogen count never goes negative.
            attacs[0].setImplicitHcount(Math.max(attacs[0].getImplicitHcount()-1, 0));
        }

        // fix ligand order of attached two-ligand R-atoms
        
        for (int i=0;i<attacs.length;i++)
        {
            if (outer[i] != null && attacs[i].getAtno() == MolAtom.RGROUP && attacs[i].getBondCount() == 2 && !AttachmentUtil.hasOrderData(attacs[i]))
            {
                fixRgroup(mol, attacs[i], outer[i]);
            }
        }
    }
    
    private static boolean isSpecialAromatic(MolAtom a)
    {
        // Atomic numbers 7 and 15, or carbon carrying charge -1, count their aromatic bonds; every
        // other atom keeps c at 0 and returns false.
        int an = a.getAtno();
        
        int c = 0;
        
        if (an == 7 || an == 15 || ((an == 6) && (a.getCharge() == -1)))
        {
            for (int i=a.getBondCount()-1;i>=0;i--)
            {
                if (a.getBond(i).getType() == MolBond.AROMATIC) c++;
            }
        }
        
        return c >= 2; 
    }


    /**
     * Moves coordinates only and leaves bonds unchanged.
     */
    private static void transformRgroupMember(Molecule mol, MolAtom aa, Molecule member, MolAtom[] attacs, MolAtom[] outer)
    {
        // set coordinates
        
        CTransform3D t3d = new CTransform3D();
        // Shifts the whole member so that its first attachment atom lands where the removed R-atom
        // was.
        t3d.setTranslation(aa.getX() - attacs[0].getX(), aa.getY() - attacs[0].getY(), aa.getZ() - attacs[0].getZ());
        member.transform(t3d);
        
        
        // move other attached groups if there is no direct connection
        
        if (outer.length > 1)
        {
            // Fragment ids are computed before fusing, so outer atoms in separate fragments show
            // as not connected to the first outer atom.
            int[] fi = mol.getFragIds();
            
            int i = 0;
            
            // Skips leading null slots; if every slot is null there is no reference fragment and
            // nothing moves.
            for (;i<outer.length && outer[i] == null;i++);
            
            if (i == outer.length) return;
            
            int startFrag = fi[mol.indexOf(outer[i])];
            i++;
            
            for (;i<outer.length;i++)
            {
                if (outer[i] == null) continue;
                
                int nextFrag = fi[mol.indexOf(outer[i])];
                
                if (nextFrag != startFrag)
                {
                    SelectionMolecule fm = new SelectionMolecule();
                    mol.findFragById(nextFrag, fm);
                    
                    
                    CTransform3D t3d2 = new CTransform3D();
                    
                    // Each other fragment is shifted by the vector from the R-atom to its
                    // attachment. For example, R at (0,0,0) and attacs[i] at (1.5,0,0) move that
                    // fragment by (1.5,0,0).
                    t3d2.setTranslation(attacs[i].getX() - aa.getX(), attacs[i].getY() - aa.getY(), attacs[i].getZ() - aa.getZ());
                    
                    fm.transform(t3d2);
                }
            }
        }
    }
    
    
    public static int getRgroupLigandOrder(MolAtom a)
    {
        // Read by getOuterAtoms, where only the sign of the product matters.
        return a.getQPropAsInt(RGROUP_LIGAND_ORDER);
    }
    
    
    public static void reverseRgroupLigandOrder(MolAtom a)
    {
        // Negating flips the sign, so two calls cancel out.
        a.setQProp(RGROUP_LIGAND_ORDER, -a.getQPropAsInt(RGROUP_LIGAND_ORDER));
    }
    
    
    /**
     * Expects r to have exactly two ligands; lig is the one it was just connected to.
     */
    private static void fixRgroup(Molecule mol, MolAtom r, MolAtom lig)
    {
        // determine and store RGROUP_LIGAND_ORDER value
        
        MolAtom l = r.getLigand(0);
        
        if (l == lig)
        {
            l = r.getLigand(1);
        }
        
        // The order is flipped when the newly connected ligand has the lower index in mol.
        if (mol.indexOf(lig) < mol.indexOf(l))
        {
            reverseRgroupLigandOrder(r);
        }
    }


    /**
     * Determine and store RGROUP_LIGAND_ORDER value.
     */
    public static void storeRgroupLigandOrder(Molecule mol, MolAtom r, MolAtom outer1, MolAtom outer2)
    {
        // outer1 must be a ligand of r; other is r's remaining ligand.
        MolAtom other = getOtherLigand(r, outer1);
        
        int i1 = mol.indexOf(other);
        int i2 = mol.indexOf(outer1);
        int i3 = mol.indexOf(outer2);
        
        // The order is flipped only when the other ligand's index lies strictly between the two
        // outer indexes. For example, i2=2, i3=8 and i1=5 flips it, while i1=10 does not.
        if ((i1 > i2 && i1 < i3) || (i1 < i2 && i1 > i3))
        {
            // rgroup-lig containing atom case
            
            reverseRgroupLigandOrder(r);
        }
    }
    
    
    /**
     * Returns the two outer bonds of a link atom and the one of them 
     * with the smaller bond type.
     */
    public static MolBond[] getLinkBonds(Molecule mol, MolAtom a)
    {
        // getLinkNodeOuterAtom gives a bond position on the atom, so b1 and b2 are the two bonds
        // leading out of the repeated part.
        MolBond b1 = a.getBond(a.getLinkNodeOuterAtom(0));
        MolBond b2 = a.getBond(a.getLinkNodeOuterAtom(1));
        MolBond minBond = b1;
        
        // On equal types b1 is kept as the minimum.
        if (minBond.getType() > b2.getType()) minBond = b2;
        
        return new MolBond[] {b1,b2,minBond};
    }
    

    /**
     * These three overloads fill in a null selection and transform=false where they are omitted.
     */
    public static void insertLinkPart(Molecule mol, MolAtom a, int rn) throws IllegalArgumentException
    {
        insertLinkPart(mol, a, rn, null);
    }

    public static void insertLinkPart(Molecule mol, MolAtom a, int rn, boolean transform) throws IllegalArgumentException
    {
        insertLinkPart(mol, a, rn, null, transform);
    }
    

    public static void insertLinkPart(Molecule mol, MolAtom a, int rn, SelectionMolecule sel) throws IllegalArgumentException
    {
        insertLinkPart(mol, a, rn, sel, false);
    }
    
    
    /**
     * Expand a link-node.
     */
    public static void insertLinkPart(Molecule mol, MolAtom la, int rn, SelectionMolecule sel, boolean transform) throws IllegalArgumentException
    {
        // An R-atom link node whose R-group is defined must have exactly two bonds, the two link
        // bonds.
        if (mol instanceof RgMolecule && la.getAtno() == MolAtom.RGROUP)
        {
            if (((RgMolecule)mol).findRgroupIndex(la.getRgroup()) != -1 && la.getBondCount() != 2)
            {
                throw new IllegalArgumentException("Link-node r-group should have exactly 2 ligands for atom: R" + la.getRgroup());
            }
        }
        
        MolBond[] lb = getLinkBonds(mol, la);
        MolBond b1 = lb[0];
        MolBond b2 = lb[1];
        MolBond lb3 = lb[2];

        MolAtom lig1 = b1.getOtherAtom(la);
        MolAtom lig2 = b2.getOtherAtom(la);
        MolAtom newa = la;
        
        int ind = mol.indexOf(la);
        int i1 = mol.indexOf(lig1);
        int i2 = mol.indexOf(lig2);
        
        // For R-atom link nodes this holds lig1, the link atom, its rn-1 copies and lig2 in chain
        // order. For example, rn=3 gives {lig1, la, copy1, copy2, lig2}; it is used to fix each
        // R-atom's ligand order at the end.
        MolAtom[] outers = (la.getAtno() == MolAtom.RGROUP) ? (new MolAtom[rn+2]) : null;

        if (outers != null)
        {
            outers[0] = lig1;
            outers[1] = la;
            outers[rn+1] = lig2;
        }
        
        // reset link data of the link atom and save ligand data
        
        la.setMaxRepetitions(1);
        la.setMinRepetitions(1);
        la.setLinkNodeOuterAtom(0, -1);
        la.setLinkNodeOuterAtom(1, -1);
        
        // Stored before the link bonds are removed, since the ligands' bond lists change below.
        storeData(mol, lig1);
        storeData(mol, lig2);

        
        // remove link bonds to create sub-graphs 
        
        mol.removeBond(b1);
        mol.removeBond(b2);
        
        MulticenterSgroup[] cg = getMulticenterSgroups(mol, la);
        boolean[] contains = new boolean[cg.length];
        
        
        // The clone is taken after the bond removal, so the atom at ind in the clone is the link
        // atom's counterpart and its fragment is a detached template.
        Molecule clone = (Molecule)mol.cloneMolecule();
        MolAtom caw = clone.getAtom(ind);
        
        MulticenterSgroup[] cgc = getMulticenterSgroups(clone, caw);

        // This relies on getMulticenterSgroups returning the clone's sgroups in the same order as
        // mol's, so cgc[i] matches cg[i].
        for (int i=0;i<cg.length;i++)
        {
            // remove link atom from multicenters
            
            cg[i].removeAtom(la);
            cgc[i].removeAtom(caw);
        }
        
        int[] fids = mol.getFragIds();
        
        int frag0 = fids[ind];
        int frag1 = fids[i1];
        int frag2 = fids[i2];

        // The link atom's fragment has to differ from both ligands' fragments; if removing the two
        // bonds leaves it joined to one of them, the repetition is undefined and the method
        // throws.
        if (frag0 != frag1 && frag0 != frag2)
        {
            // extract the repeated link fragment from the clone
            
            Molecule fr0 = new Molecule();
            clone.findFrag(ind, fr0);
            
            if (transform)
            {
                // Copy atoms whose set sequence is 0 take the link atom's sequence; bonds and
                // superatoms of the template are re-tagged as well.
                int newseq = la.getSetSeq();
                
                for (int i=fr0.getAtomCount()-1;i>=0;i--)
                {
                    if (fr0.getAtom(i).getSetSeq() == 0) fr0.getAtom(i).setSetSeq(newseq);
                }
                for (int i=fr0.getBondCount()-1;i>=0;i--)
                {
                    fr0.getBond(i).setSetSeq(63);
                }
                for (int i=fr0.getSgroupCount()-1;i>=0;i--)
                {
                    Sgroup sg = fr0.getSgroup(i);
                    
                    if (sg instanceof SuperatomSgroup)
                    {
                        ((SuperatomSgroup)sg).getSuperAtom().setSetSeq(newseq);
                    }
                }
            }
            
            // determine multicenters
            
            boolean outsider = false;
            
            // Each multicenter must lie wholly inside the link fragment or wholly outside it; a
            // mix throws. An outside one sets outsider.
            for (int i=0;i<cgc.length;i++)
            {
                boolean contains1 = false;
                
                for (int j=cgc[i].getAtomCount()-1;j>=0;j--)
                {
                    if (fr0.indexOf(cgc[i].getAtom(j)) != -1)
                    {
                        contains[i] = true;
                    }
                    else
                    {
                        contains1 = true;
                    }
                }
                
                if (contains1 && contains[i])
                {
                    // multicenter fits to none or connected both fragments
                    
                    throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
                }
                
                if (!contains[i]) outsider = true;
            }

            SelectionMolecule fr1 = null;

            // retrieving a selection only if necessary
            
            if (outsider || sel != null)
            {
                fr1 = new SelectionMolecule();
                mol.findFrag(ind, fr1);
            }
            
            // index of the link atom in the link fragment
            int linkIndex = fr0.indexOf(caw);
            
            // The link atom goes back into its multicenters only after the fragment test, so it
            // does not count as inside or outside.
            for (int i=0;i<cg.length;i++)
            {
                // put atom link into all multicenters
                cg[i].add(la);
                cgc[i].add(caw);
            }
            
            if (sel != null) sel.fuse(fr1, false);
            
            // restore link bond from link atom to its first ligand
            mol.add(b1);
            
            // Adds rn-1 more units. All but the last are clones of fr0, and the last uses fr0
            // itself. Each is bonded to the previous link atom through a clone of the lower-typed
            // link bond. For example, rn=3 builds lig1–la–copy1–copy2–lig2; rn=1 adds none.
            for (int i=1;i<rn;i++)
            {
                Molecule nextMem = (i < rn - 1) ? (Molecule)fr0.cloneMolecule() : fr0;
                
                MolAtom linkCopy = nextMem.getAtom(linkIndex);
                
                MolBond next = lb3.cloneBond(linkCopy, newa);
                next.setFlags(0, 48);
                
                if (outers != null)
                {
                    outers[i+1] = linkCopy;
                }
                
                if (sel != null)
                {
                    sel.fuse(nextMem, false);
                }
                
                mol.fuse(nextMem, false);
                mol.add(next);
                
                // Only multicenters outside the repeated fragment are extended; those inside
                // travel with the fragment copies.
                for (int j=0;j<cg.length;j++)
                {
                    // put new link copy into all multicenters which do not contain this atom yet
                    
                    if (!contains[j]) cg[j].add(linkCopy);
                }
                
                newa = linkCopy;
            }
            
            // connect the last link copy to the second ligand

            mol.add(cloneBond(b2, lig2, lig2, newa));
            
            if (outers != null)
            {
                // The direction of the chain follows lig1 and lig2: if lig1 has the lower index,
                // each R-atom in the chain is flipped when its predecessor's index exceeds its
                // successor's, and the reverse holds otherwise.
                boolean asArray = i1 < i2;
                
                for (int i=1;i<=rn;i++)
                {
                    int ind1 = mol.indexOf(outers[i-1]);
                    int ind2 = mol.indexOf(outers[i+1]);
                    
                    if (asArray && ind1 > ind2 || !asArray && ind1 < ind2)
                    {
                        reverseRgroupLigandOrder(outers[i]);
                    }
                }
            }
        }
        else 
        {
            // Rejects the case where the repeated part is not separated from the ligands.
            throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
        }
        
        // Runs after all new bonds exist, so stored ligand order and link-node bonds can be
        // re-derived.
        restoreData(mol, lig1);
        restoreData(mol, lig2);
    }
    
    
    /**
     * Returns {xbonds, xbonds2}: the crossing bonds used for the first unit and for the alternate
     * units. Both are null when there are no crossing bonds.
     */
    public static MolBond[][] getXBonds(RepeatingUnitSgroup rp)
    {
        MolBond[] xbonds = null;
        MolBond[] xbonds2 = rp.getBondCorrespondence();
        
        if (xbonds2 == null)
        {
            MolBond[] crossbonds = rp.findCrossingBonds();
            
            if (crossbonds.length != 0)
            {
                // When getConnectivity returns 1, each array repeats one crossing bond. For
                // example, crossing bonds {c0, c1} give xbonds {c1, c1} and xbonds2 {c0, c0}.
                if (rp.getConnectivity() == 1)
                {
                    xbonds = new MolBond[] {crossbonds[1], crossbonds[1]};
                    xbonds2 = new MolBond[] {crossbonds[0], crossbonds[0]};
                }
                else
                {
                    xbonds = new MolBond[] {crossbonds[0], crossbonds[1]};
                    xbonds2 = new MolBond[] {crossbonds[0], crossbonds[1]};
                }
            }
        }
        else
        {
            MolBond[] headCrossbonds = rp.getHeadCrossingBonds();
            MolBond[] tailCrossbonds = rp.getTailCrossingBonds();
            
            // With a stored correspondence, the four-entry xbonds are built from the tail crossing
            // bonds; which tail bond pairs with which depends on which head crossing bond sits at
            // xbonds2[1].
            if (xbonds2[1] == headCrossbonds[0])
            {
                xbonds = new MolBond[] {tailCrossbonds[0], tailCrossbonds[0], tailCrossbonds[1], tailCrossbonds[1]};
            }
            else if (xbonds2[1] == headCrossbonds[1])
            {
                xbonds = new MolBond[] {tailCrossbonds[0], tailCrossbonds[1], tailCrossbonds[1], tailCrossbonds[0]};
            }
            else
            {
                xbonds = new MolBond[] {xbonds2[0], xbonds2[1], xbonds2[2], xbonds2[3]};
            }
        }
        
        return new MolBond[][] {xbonds, xbonds2};
    }

    
    /**
     * Expands a repeating unit sgroup. 
     */
    public static void insertRepeatingPart(Molecule mol, RepeatingUnitSgroup rp, int rn) throws IllegalArgumentException
    {
        // Passes a null selection, so the inserted atoms are not collected.
        insertRepeatingPart(mol, rp, rn, null);
    }
    

    /**
     * Expands a repeating unit sgroup, collecting the inserted atoms into a <code>SelectionMolecule</code>.
     */
    public static void insertRepeatingPart(Molecule mol, RepeatingUnitSgroup rp, int rn, SelectionMolecule sel) throws IllegalArgumentException
    {
        MolBond[][] bonds = getXBonds(rp);
        
        MolBond[] xbonds = bonds[0];
        MolBond[] xbonds2 = bonds[1];

        // The graph and crossing atoms are read while the sgroup still exists, because
        // ungroupSgroup is called right after.
        SelectionMolecule gr = rp.getSgroupGraph();
        
        MolAtom[] outerAtoms = (xbonds != null) ? rp.getCrossingAtoms(xbonds) : null;
        MolAtom[] outerAtoms2 = (xbonds2 != null) ? rp.getCrossingAtoms(xbonds2) : null;


        mol.ungroupSgroup(rp, 0);
        insertRepeatingPart(mol, gr, rn, sel, xbonds, outerAtoms, xbonds2, outerAtoms2);
    }
     
    
    /**
     * Expand a molecule fragment.
     */
    public static void insertRepeatingPart(Molecule mol, MoleculeGraph grf, int rn, SelectionMolecule sel, 
            MolBond[] xbonds, MolAtom[] outerAtoms, MolBond[] xbonds2, MolAtom[] outerAtoms2) throws IllegalArgumentException
    {
        // Copies made by clonecopy keep this tag, and ai1 reads it to map fragment positions to
        // copy positions.
        for (int i=grf.getAtomCount()-1;i>=0;i--)
        {
            grf.getAtom(i).setQProp(ORIGINDEX, i);
        }
        
        int[] outerAtoms1 = null;
        int[] outerAtoms1_2 = null;
        
        // Refilled before each copy because fusing and adding bonds changes mol's atom indexes.
        int[] chainAtomIndices = new int[grf.getAtomCount()];
        
        // expand
        
        MolAtom ceco1 = null;
        MolAtom ceci2 = null;
        
        // Slots 1 and 3 of the crossing arrays are the tail side, whose bonds are cut and re-made
        // for each copy; slots 0 and 2 are the head side.
        final int OUTER1 = 1;
        final int OUTER2 = 3;
        
        // orthogonal means there are no crossing bonds, so units are added without connecting
        // bonds; tetra means four crossing bonds, which make two independent chains.
        boolean orthogonal = (xbonds == null);
        boolean tetra = (!orthogonal && xbonds.length == 4);
        
        ArrayList<MolAtom> modAtoms = new ArrayList<MolAtom>();

        if (rn > 0)
        {
            // The crossing atoms that will be duplicated have their R-atom and link-node data
            // stored, and are recorded in modAtoms for restoring.
            if (!orthogonal)
            {
                // modify ligands attached to outer atoms
                
                ceco1 = outerAtoms2[0];
                storeData(mol, ceco1);
                modAtoms.add(ceco1);
                
                ceci2 = outerAtoms[1];
                storeData(mol, ceci2);
                modAtoms.add(ceci2);
            }
            
            if (tetra)
            {
                ceco1 = outerAtoms2[2];
                storeData(mol, ceco1);
                modAtoms.add(ceco1);
                
                ceci2 = outerAtoms[3];
                storeData(mol, ceci2);
                modAtoms.add(ceci2);
            }
        }
        
        MolAtom outer1 = null;
        MolAtom outer2 = null;
        
        
        // now we store connecting bond, must be done after storeData

        if (!orthogonal)
        {
            // The cut is made only after storeData, since storeData records the bond lists that
            // removeBond changes.
            outer1 = xbonds[OUTER1].getOtherAtom(outerAtoms[OUTER1]);
            storeData(mol, outer1);
            mol.removeBond(xbonds[OUTER1]);
        }

        if (tetra)
        {
            outer2 = xbonds[OUTER2].getOtherAtom(outerAtoms[OUTER2]);
            storeData(mol, outer2);
            mol.removeBond(xbonds[OUTER2]);
        }
        
        
        // The original unit counts as the first repetition in the selection.
        if (rn > 0 && sel != null)
        {
            sel.fuse(grf, false);
        }
        
        
        boolean first = true;
        
        // last1 and last2 are the atoms of the most recent unit from which the next connecting
        // bond starts; at first these are the original tail crossing atoms.
        MolAtom last1 = orthogonal ? null : outerAtoms[OUTER1];
        MolAtom last2 = tetra ? outerAtoms[OUTER2] : null;
        MolAtom current1 = null;
        MolAtom current2 = null;
        MolBond b1 = null;
        MolBond b2 = null;
        
        int[] ai1 = null;
        
        // rn==0 deletes the unit and joins its outside neighbours with a clone of the tail
        // crossing bond. For example, A–[unit]–B becomes A–B, unless both sides are the same atom.
        if (rn == 0)
        {
            // remove all atoms
            
            for (int i=grf.getAtomCount()-1;i>=0;i--)
            {
                mol.removeAtom(grf.getAtom(i));
            }

            
            if (!orthogonal)
            {
                last1 = xbonds[0].getOtherAtom(outerAtoms[0]);
                current1 = outer1;
                
                if (tetra)
                {
                    last2 = xbonds[2].getOtherAtom(outerAtoms[2]);
                    current2 = outer2;
                }
                
                // we have to connect outer atoms
                
                if (last1 != current1 && (!tetra || last2 != current1))
                {
                    b1 = xbonds[1].cloneBond(last1, current1);
                    b1.setFlags(0, 48);
                    b1.setSetSeq(0);
                }
                
                if (last2 != current2 && last2 != current1)
                {
                    b2 = xbonds[3].cloneBond(last2, current2);
                    b2.setFlags(0, 48);
                    b2.setSetSeq(0);
                }
                
                
                if (b1 != null) mol.add(b1);
                if (tetra && b2 != null) mol.add(b2);
            }
        }
        
        // Every pass but the last adds a cloned unit; the last pass bonds the previous tail to
        // outer1. For example, with rn=2 the first pass bonds the original tail to the copy's
        // head, and the second bonds the copy's tail to outer1; with rn=1 only the cut bond is
        // re-made.
        for (int i=0;i<rn;i++)
        {
            // expand molecule
            
            Molecule next = null;
            
            if (i < rn - 1)
            {
                getAtomIndexes(chainAtomIndices, grf, mol);

                Molecule moolnext = new Molecule();
                
                // For an RgMolecule the copy is taken from its root molecule.
                Molecule cmol = (mol instanceof RgMolecule) ? ((RgMolecule)mol).getRoot() : (Molecule)mol;
                
                cmol.clonecopy(chainAtomIndices, moolnext);
                
                // The ORIGINDEX-to-copy map and the crossing positions are built from the first
                // copy only and reused for later copies.
                if (!orthogonal && ai1 == null)
                {
                    ai1 = new int[moolnext.getAtomCount()];
                    
                    for (int j=moolnext.getAtomCount()-1;j>=0;j--)
                    {
                        ai1[moolnext.getAtom(j).getQPropAsInt(ORIGINDEX)] = j;
                    }
                    
                    outerAtoms1 = getAtomIndexes(outerAtoms, moolnext, ai1);
                    outerAtoms1_2 = getAtomIndexes(outerAtoms2, moolnext, ai1);
                }
                
                next = moolnext;
                
                if (!orthogonal)
                {
                    // Successive units alternate between the xbonds and xbonds2 correspondences,
                    // so the entry atom of a copy depends on the parity of first; when both arrays
                    // are equal this makes no difference.
                    current1 = first ? moolnext.getAtom(outerAtoms1[0]) : moolnext.getAtom(outerAtoms1_2[0]);
                }
            }
            else
            {
                current1 = outer1;
            }
            
            // connect the last fragment to the newly inserted one
            
            if (!orthogonal)
            {
                b1 = (first ? xbonds[1] : xbonds2[1]).cloneBond(last1, current1);

                b1.setFlags(0, 48);
                b1.setSetSeq(0);
            }

            if (tetra)
            {
                current2 = (i < rn - 1) ? (first ? next.getAtom(outerAtoms1[2]) : next.getAtom(outerAtoms1_2[2])) : outer2;

                b2 = (first ? xbonds[3] : xbonds2[3]).cloneBond(last2, current2);

                b2.setFlags(0, 48);
                b2.setSetSeq(0);
            }
            
            
            if (i < rn - 1)
            {
                if (!orthogonal)
                {
                    last1 = first ? next.getAtom(outerAtoms1_2[1]) : next.getAtom(outerAtoms1[1]);
                    last2 = tetra ? (first ? next.getAtom(outerAtoms1_2[3]) : next.getAtom(outerAtoms1[3])) : null;
                    
                    // The stored data of the original crossing atoms is remapped onto their
                    // counterparts in this copy, so restoreData can fix the copies too.
                    updateData(outerAtoms2[0], grf, next.getAtom(outerAtoms1_2[0]), next, ai1, modAtoms);
                    updateData(outerAtoms[1], grf, next.getAtom(outerAtoms1[1]), next, ai1, modAtoms);
                }
                
                if (tetra)
                {
                    updateData(outerAtoms2[2], grf, next.getAtom(outerAtoms1_2[2]), next, ai1, modAtoms);
                    updateData(outerAtoms[3], grf, next.getAtom(outerAtoms1[3]), next, ai1, modAtoms);
                }
                
                // Fused only after the new bond has been built against next's atoms; the bond is
                // added just below, once both ends are in mol.
                mol.fuse(next, false);
                if (sel != null) sel.fuse(next, false);
            }

            if (!orthogonal) mol.add(b1);
            if (tetra) mol.add(b2);
            
            first = !first;
        }
        
        // Every atom whose data was stored or transferred is restored now that all connecting
        // bonds exist.
        if (!orthogonal)
        {
            for (MolAtom a : modAtoms)
            {
                restoreData(mol, a);
            }
            
            restoreData(mol, outer1);
            if (outer2 != null) restoreData(mol, outer2);
        }

        
        // Clears the temporary tag from every atom in mol, including the copies.
        for (int i=mol.getAtomCount()-1;i>=0;i--)
        {
            MolAtom atom = mol.getAtom(i);
            if (atom != null) atom.setQProp(ORIGINDEX, null);
        }
    }
    
    
    private static int[] getAtomIndexes(MolAtom[] ma, MoleculeGraph g, int[] ai1)
    {
        int[] res = new int[ma.length];
        
        for (int i=0;i<res.length;i++)
        {
            // Fragment positions come from each atom's ORIGINDEX and are translated to copy
            // positions through ai1.
            res[i] = ai1[ma[i].getQPropAsInt(ORIGINDEX)];
        }
        
        return res;
    }
    
    
    public static void getAtomIndexes(int[] atomIndices, MoleculeGraph grf, Molecule mol)
    {
        // Fills atomIndices slot by slot in fragment order, so clonecopy copies the atoms in that
        // order.
        for (int i = grf.getAtomCount()-1; i >= 0; i--)
        {
            atomIndices[i] = mol.indexOf(grf.getAtom(i));
        }
    }
    
    
    private static MolAtom getOtherLigand(MolAtom a, MolAtom lig)
    {
        MolAtom lig0 = a.getLigand(0); 
        
        // Meant for two-ligand atoms: returns whichever of the first two ligands is not lig.
        return (lig0 != lig) ? lig0 : a.getLigand(1);
    }
    
    
    public static MolAtom createHelperAtom(int sq)
    {
        MolAtom h = createHelperAtom();
        // Same as the no-argument form, but also sets the set sequence.
        h.setSetSeq(sq);
        return h;
    }

    public static MolAtom createHelperAtom()
    {
        MolAtom h = new MolAtom(131);
        // The HELPER property, not the atom type, is what isHelperAtom tests.
        h.setQProp(HELPER, "true");
        return h;
    }
    
    public static boolean isHelperAtom(MolAtom a)
    {
        return a.getQProp(HELPER) != null;
    }
    

    /**
     * Split bond by inserting atom in the middle of the bond. 
     */
    public static void splitBond(Molecule mol, MolBond cb, MolAtom u, RgMolecule maingraph)
    {
        MolAtom a1 = cb.getAtom1();
        MolAtom a2 = cb.getAtom2();
        
        // u is placed at the bond's midpoint. For example, ends at (0,0,0) and (2,0,0) put u at
        // (1,0,0).
        u.setXYZ((a1.getX() + a2.getX())/2.0, (a1.getY() + a2.getY())/2.0, (a1.getZ() + a2.getZ())/2.0);
        
        // Both halves keep the original bond's direction relative to their end atom and are tagged
        // with set sequence 1 or 2.
        MolBond n1 = ExpansionUtil.cloneBond(cb, a1, a1, u);
        n1.setSetSeq(1);
        MolBond n2 = ExpansionUtil.cloneBond(cb, a2, a2, u);
        n2.setSetSeq(2);
        
        mol.removeBond(cb);
        mol.add(n1);
        mol.add(n2);
        
        // move order data of r-atom ligands to the inserted atom

        if (a1.getAtno() == MolAtom.RGROUP)
        {
            // Since u now neighbours the R-atom, the other end's order data moves to u, for the
            // R-atom's group and for every R-group reachable through its members.
            int[] dd = getImpliedRgroupIDs(a1.getRgroup(), maingraph);

            for (int i2=0;i2<dd.length;i2++)
            {
                AttachmentUtil.moveOrderData(a2, u, dd[i2]);
            }
        }
        
        if (a2.getAtno() == MolAtom.RGROUP)
        {
            int[] dd = getImpliedRgroupIDs(a2.getRgroup(), maingraph);
            
            for (int i2=0;i2<dd.length;i2++)
            {
                AttachmentUtil.moveOrderData(a1, u, dd[i2]);
            }
        }
    }
    
    
    /**
     * Simulates the unsplitting of split bonds. 
     */
    public static void unsplitBond(Molecule mol, MolAtom lin, RgMolecule maingraph)
    {
        // lin has to be an atom inserted by splitBond, with exactly two bonds.
        assert lin.getBondCount() == 2;
        
        MolAtom m1 = lin.getLigand(0);
        MolAtom m2 = lin.getLigand(1);
        
        // The order data moves back from the inserted atom to the end that neighbours the R-atom,
        // mirroring splitBond.
        if (m1.getAtno() == MolAtom.RGROUP)
        {
            int[] dd = getImpliedRgroupIDs(m1.getRgroup(), maingraph);

            for (int i2=0;i2<dd.length;i2++)
            {
                AttachmentUtil.moveOrderData(lin, m2, dd[i2]);
            }
        }
        
        if (m2.getAtno() == MolAtom.RGROUP)
        {
            int[] dd = getImpliedRgroupIDs(m2.getRgroup(), maingraph);
            
            for (int i2=0;i2<dd.length;i2++)
            {
                AttachmentUtil.moveOrderData(lin, m1, dd[i2]);
            }
        }
        
        MolBond lb1 = lin.getBond(0);
        
        mol.removeAtom(lin);

        // The rejoined bond is cloned from lin's first bond, with its set sequence reset to 0.
        MolBond b3 = lb1.cloneBond(m1, m2);
        b3.setSetSeq(0);
        mol.add(b3);
    }
    
    
    private static int[] getImpliedRgroupIDs(int start, RgMolecule mol)
    {
        // Without an RgMolecule only the starting group is returned.
        if (mol == null) return new int[] {start};
        
        IntVector rr = new IntVector();
        rr.add(start);
        getImpliedRgroupIDs(rr, start, mol);
        return rr.toArray();
    }
    
    
    /**
     * Adds every R-group number found on R-atoms inside the members of start, then recurses into
     * each. For example, if a member of R1 holds R2, the result is {1, 2}; duplicates are not
     * filtered.
     */
    private static void getImpliedRgroupIDs(IntVector rr, int start, RgMolecule mol)
    {
        int ind = mol.findRgroupIndex(start);

        if (ind == -1) return;

        for (int j=mol.getRgroupMemberCount(ind)-1;j>=0;j--)
        {
            Molecule mem = (Molecule)mol.getRgroupMember(ind, j);
            
            for (int k=mem.getAtomCount()-1;k>=0;k--)
            {
                MolAtom a = mem.getAtom(k);

                if (a.getAtno() == MolAtom.RGROUP)
                {
                    int nrg = a.getRgroup();
                    
                    rr.add(nrg);
                    getImpliedRgroupIDs(rr, nrg, mol);
                }
            }
        }
    }
    
    
    
    
    
    private static void storeData(Molecule mol, MolAtom a)
    {
        // The outer order is snapshotted only for R-atoms with two or more bonds and no explicit
        // order data, which are the cases getOuterAtoms orders by the sign value.
        if (a.getAtno() == MolAtom.RGROUP && a.getBondCount() > 1 && !AttachmentUtil.hasOrderData(a))
        {
            a.setQProp(RGROUP_OUTERS, getOuterAtoms(mol, a));
        }
        
        if (a.isLinkNode())
        {
            a.setQProp(LINKNODE_ALLBONDS, getBonds(a));
            // Records the outer bonds as bond objects, not positions, so restoreData can find them
            // again after the bond list changes.
            a.setQProp(LINKNODE_OUTERBONDS, new MolBond[] {a.getBond(a.getLinkNodeOuterAtom(0)), a.getBond(a.getLinkNodeOuterAtom(1))});
            a.setQProp(LINKNODE_REPETITIONS, new int[] {a.getMinRepetitions(), a.getMaxRepetitions()});
        }
    }
    
    private static void updateData(MolAtom source, MoleculeGraph srcBaseMol, MolAtom target, MoleculeGraph targetMol, int[] mapping, ArrayList<MolAtom> modAtoms)
    {
        // Transfers stored data from a crossing atom of the original unit to its counterpart
        // target in a copy.
        MolAtom[] rgouters = (MolAtom[])source.getQProp(RGROUP_OUTERS);
        
        if (rgouters != null)
        {
            MolAtom[] rgouters_ = new MolAtom[rgouters.length];
            
            for (int j=0;j<rgouters.length;j++)
            {
                int e = rgouters[j].getQPropAsInt(ORIGINDEX);
                
                // An outer atom whose ORIGINDEX reads -1 is outside the repeated fragment and maps
                // to null.
                rgouters_[j] = (e != -1) ? targetMol.getAtom(mapping[e]) : null;
            }
            
            target.setQProp(RGROUP_OUTERS, rgouters_);
        }
        
        MolBond[] lobonds = (MolBond[])source.getQProp(LINKNODE_OUTERBONDS);
        
        if (lobonds != null)
        {
            MolBond[] lallbonds = (MolBond[])source.getQProp(LINKNODE_ALLBONDS);
            
            MolBond[] lobonds_ = transformBondData(lobonds, srcBaseMol, targetMol, mapping);
            MolBond[] lallbonds_ = transformBondData(lallbonds, srcBaseMol, targetMol, mapping);
            
            target.setQProp(LINKNODE_OUTERBONDS, lobonds_);
            target.setQProp(LINKNODE_ALLBONDS, lallbonds_);
        }
        
        // The repetitions array is shared by reference with the source, and target joins modAtoms
        // so it is restored later.
        target.setQProp(LINKNODE_REPETITIONS, source.getQProp(LINKNODE_REPETITIONS));
        
        modAtoms.add(target);
    }
    
    
    private static MolBond[] transformBondData(MolBond[] orig, MoleculeGraph g1, MoleculeGraph g2, int[] corr)
    {
        MolBond[] res = new MolBond[orig.length];
        
        for (int j=0;j<res.length;j++)
        {
            // A bond is remapped only when both its ends lie in g1; other entries stay null.
            int l1 = g1.indexOf(orig[j].getAtom1());
            
            if (l1 != -1)
            {
                int l2 = g1.indexOf(orig[j].getAtom2());
                
                if (l2 != -1)
                {
                    res[j] = g2.getAtom(corr[l1]).getBondTo(g2.getAtom(corr[l2]));
                }
            }
        }
        
        return res;
    }
    
    
    private static void restoreData(Molecule mol, MolAtom a)
    {
        
        MolAtom[] rgouters = (MolAtom[])a.getQProp(RGROUP_OUTERS);
        
        if (rgouters != null)
        {
            // If either snapshot position now holds the other atom, the order was swapped by the
            // rebuild and the sign is flipped. For example, snapshot {x, y} against current {y, x}
            // reverses it.
            MolAtom[] np = getOuterAtoms(mol, a);
            
            if (rgouters[0] == np[1] || rgouters[1] == np[0])
            {
                reverseRgroupLigandOrder(a);
            }
            
            a.setQProp(RGROUP_OUTERS, null);
        }
        
        
        MolBond[] outerbonds = (MolBond[])a.getQProp(LINKNODE_OUTERBONDS);
        
        if (outerbonds != null)
        {
            MolBond[] allbonds = (MolBond[])a.getQProp(LINKNODE_ALLBONDS);
         
            int japbond = -1;
            
            a.setLinkNodeOuterAtom(0, -1);
            a.setLinkNodeOuterAtom(1, -1);
            
            // Outer-bond slots are found again by identity; a bond missing from the stored full
            // list was created during expansion and is kept as a candidate.
            for (int j=a.getBondCount()-1;j>=0;j--)
            {
                MolBond db = a.getBond(j);
                
                if (db == outerbonds[0])
                {
                    a.setLinkNodeOuterAtom(0, j);
                }
                else if (db == outerbonds[1])
                {
                    a.setLinkNodeOuterAtom(1, j);
                }
                else if (!containsBond(allbonds, db))
                {
                    japbond = j;
                }
            }
            
            // A new bond fills the first empty outer slot, slot 0 before slot 1.
            if (japbond != -1)
            {
                if (a.getLinkNodeOuterAtom(0) == -1)
                {
                    a.setLinkNodeOuterAtom(0, japbond);
                }
                else if (a.getLinkNodeOuterAtom(1) == -1)
                {
                    a.setLinkNodeOuterAtom(1, japbond);
                }
            }
            
            
            // The repetition bounds saved before expansion are put back, and all three keys are
            // cleared.
            int[] loo = (int[])a.getQProp(LINKNODE_REPETITIONS);
            a.setMinRepetitions(loo[0]);
            a.setMaxRepetitions(loo[1]);
            
            a.setQProp(LINKNODE_OUTERBONDS, null);
            a.setQProp(LINKNODE_ALLBONDS, null);
            a.setQProp(LINKNODE_REPETITIONS, null);
        }
    }
    
    
    private static boolean containsBond(MolBond[] bonds, MolBond b)
    {
        // Compares by reference, not by bond content.
        for (int i=0;i<bonds.length;i++)
        {
            if (b == bonds[i]) return true;
        }
        return false;
    }
    
    
    private static MolBond[] getBonds(MolAtom a)
    {
        // A copy of the current bond list, so later bond removals do not change the stored
        // snapshot.
        MolBond[] bonds = new MolBond[a.getBondCount()];
        
        for (int i=0;i<bonds.length;i++)
        {
            bonds[i] = a.getBond(i);
        }
        
        return bonds;
    }
    
    
    public static Molecule fixRgroupDefs(RgMolecule mol)
    {
        // Without R-group definitions the root is returned directly.
        if (mol.getRgroupCount() == 0) return mol.getRoot();
        
        IntVector rr = new IntVector();
        
        for (int i=mol.getAtomCount()-1;i>=0;i--)
        {
            MolAtom a = mol.getAtom(i);
            
            if (a.getAtno() == MolAtom.RGROUP)
            {
                int ind = mol.findRgroupIndex(a.getRgroup());
                if (ind != -1 && !rr.contains(ind))
                {
                    rr.addElement(ind);
                }
            }
        }

        // size is fixed before the loop, because addReferencedRgroupIndexes appends the groups it
        // finds and recursion already covers them.
        int size = rr.size();
        
        for (int i=0;i<size;i++)
        {
            addReferencedRgroupIndexes(rr.elementAt(i), rr, mol);
        }
        
        // A new instance receives only the referenced definitions and the root, so unreferenced
        // R-groups are dropped.
        RgMolecule rmol = (RgMolecule)mol.newInstance();
        
        int count = rr.size();
        
        for (int i=0;i<count;i++)
        {
            int ind = rr.elementAt(i);
            
            int rg = mol.getRgroupId(ind);
            
            int rgs = mol.getRgroupMemberCount(ind);
            
            for (int j=0;j<rgs;j++)
            {
                rmol.addRgroup(rg, (Molecule)mol.getRgroupMember(ind, j));
            }
        }

        rmol.fuse(mol.getRoot(), false);
        
        
        return rmol.getSimplifiedMolecule();
    }
    
    
    private static void addReferencedRgroupIndexes(int ind, IntVector rr, RgMolecule mol)
    {
        for (int i=mol.getRgroupMemberCount(ind)-1;i>=0;i--)
        {
            Molecule rmol = (Molecule)mol.getRgroupMember(ind, i);
            
            for (int j=rmol.getAtomCount()-1;j>=0;j--)
            {
                MolAtom a = rmol.getAtom(j);
                
                if (a.getAtno() == MolAtom.RGROUP)
                {
                    int ind2 = mol.findRgroupIndex(a.getRgroup());
                    
                    // The contains check stops recursion into groups already collected, so mutual
                    // references end.
                    if (ind2 != -1 && !rr.contains(ind2))
                    {
                        rr.addElement(ind2);
                        addReferencedRgroupIndexes(ind2, rr, mol);
                    }
                }
            }
        }
    }

    
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol)
    {
        return getMulticenterSgroups(mol, null);
    }
    

    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom a)
    {
        // Scanned backwards, so results are in reverse sgroup order; insertLinkPart relies on this
        // order being the same for a molecule and its clone.
        ArrayList<Sgroup> arl = new ArrayList<Sgroup>(mol.getSgroupCount());
        
        for (int i=mol.getSgroupCount()-1;i>=0;i--)
        {
            Sgroup sg = mol.getSgroup(i);
            
            // multicenter sgroup type
            if (sg.getType() == 14)
            {
                // A null atom selects every multicenter; otherwise a group qualifies by containing
                // the atom or by having it as central atom.
                if (a == null || sg.hasAtom(a) || ((MulticenterSgroup)sg).getCentralAtom() == a)
                {
                    arl.add(sg);
                }
            }
        }
        
        MulticenterSgroup[] sgs = new MulticenterSgroup[arl.size()];
        
        arl.toArray(sgs);
        
        return sgs;
    }


    /**
     * Maps each bond type, used as index, to the concrete types it can stand for. Index 0 lists
     * single, double and triple; unset entries map to themselves. Bond types must be below 16 to
     * index it.
     */
    public static final int[][] BOND_TYPES = new int[16][];
    static {
        BOND_TYPES[0] = new int[] {MolBond.SINGLE, MolBond.DOUBLE, MolBond.TRIPLE};
        BOND_TYPES[MolBond.SINGLE_OR_DOUBLE] = new int[] {MolBond.SINGLE, MolBond.DOUBLE};
        BOND_TYPES[MolBond.SINGLE_OR_AROMATIC] = new int[] {MolBond.AROMATIC, MolBond.SINGLE};
        BOND_TYPES[MolBond.DOUBLE_OR_AROMATIC] = new int[] {MolBond.AROMATIC, MolBond.DOUBLE};

        
        for (int i=0;i<BOND_TYPES.length;i++)
        {
            if (BOND_TYPES[i] == null)
            {
                BOND_TYPES[i] = new int[] {i};
            }
        }
    }
    
    
    /**
     * Check if mol is Markush fragment.
     *
     * @return true if mol is a markush fragment.
     */
    public static boolean isMarkushMolecule(Molecule mol)
    {
        // Any R-group definition, an ANY atom or a link node makes the molecule Markush.
        if (mol instanceof RgMolecule)
        {
            if (((RgMolecule)mol).getRgroupCount() > 0)
                return true;
        }
        
        for (int i=0;i<mol.getAtomCount();i++)
        {
            MolAtom a = mol.getAtom(i);
            
            if (a.getAtno() == MolAtom.ANY || a.isLinkNode())
            {
                return true;
            }
        }

        for (int i=0;i<mol.getBondCount();i++)
        {
            MolBond b = mol.getBond(i);
            int bt = b.getType();
            
            // A bond whose type stands for more than one concrete type counts as Markush; the
            // second test compares fixed type and atom-number values as written.
            if (BOND_TYPES[bt].length != 1 || (bt != 9 && (b.getAtom1().getAtno() == 137 || b.getAtom2().getAtno() == 137)))
            {
                return true;
            }
        }

        // Homology groups and repeating units are the last two checks.
        if (HomologyConstants.containsHomology(mol)) return true;
        if (RepeatingUnitEnumerator.findRepeatingUnit(mol) != -1) return true;

        return false;
    }
    

    public static void clearUnusedOrders(Molecule mol, RgMolecule query)
    {
        IntVector rgids = new IntVector();
        
        MoleculeGraph queryMol = query.getGraphUnion();
        
        MoleculeGraph mol2 = mol.getGraphUnion();
        
        // Collects the distinct R-group numbers that appear in the query's union graph.
        for (int i=queryMol.getAtomCount()-1;i>=0;i--)
        {
            MolAtom a = queryMol.getAtom(i);
            
            int ind = a.getRgroup();
            
            if (ind != 0 && !rgids.contains(ind))
            {
                rgids.add(ind);
            }
        }
        
        for (int i=mol2.getAtomCount()-1;i>=0;i--)
        {
            MolAtom a = mol2.getAtom(i);
            
            int ind = a.getRgroup();
            
            if (ind != 0)
            {
                // Numbers still present on atoms of mol are removed from the list, leaving only
                // groups that no longer appear.
                rgids.removeElement(ind);
            }
        }
        
        
        int rs = rgids.size();
        
        // Order data for each remaining group is cleared on every atom of mol. For example, if the
        // query has R1 and R2 and mol still holds R2, only R1 order data is cleared.
        for (int i=mol2.getAtomCount()-1;i>=0;i--)
        {
            MolAtom a = mol2.getAtom(i);
            
            for (int k=0;k<rs;k++)
            {
                AttachmentUtil.clearOrder(a, rgids.get(k));
            }
        }
    }
}
