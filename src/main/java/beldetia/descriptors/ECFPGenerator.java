/*
 * Computes the integer feature set of an ECFP for a molecule and, on request, per-bit frequency
 * statistics of the folded vector. generate standardizes the molecule and passes it to
 * generateFeatures. generateFeatures hashes chosen atom properties into an initial id per atom. It
 * then runs a number of neighbourhood iterations: each iteration rehashes an atom's previous id
 * together with its sorted bonds and neighbour ids, and grows the set of atoms the feature covers.
 * Features covering the same atom set are reduced to one, and the remaining ids become the feature
 * set. The nbCount and classifier fields are filled during one generateFeatures call and nulled at
 * its end.
 */
package beldetia.descriptors;

import beldetia.jep.ChemJEP;
import beldetia.jep.context.AtomContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * MDGenerator implementation for ECFPs.
 *
 * @see ECFP
 * @see ECFPParameters
 */
public class ECFPGenerator
    extends MDGenerator
{

    /**
     * Bond-neighbour count per atom index; properties 1, 2 and 9 read it.
     */
    private int[] nbCount = null;
    /**
     * Ring classifier; built only when standard property 10 is requested.
     */
    private BondClassifier classifier = null;

    /**
     * Generates the ECFPs for molecule <code>mol</code>, using the given parameters.
     *
     * @param mol   molecule to generate descriptors for
     * @param descr The molecular descriptor object which stores the result.
     * @return (always) null
     * @exception MDGeneratorException
     */
    public String[] generate( Molecule mol, MolecularDescriptor descr )
        throws MDGeneratorException
    {
        ECFPParameters params = (ECFPParameters)descr.getParameters();
        ECFP ecfp = (ECFP)descr;
        // Features are computed on the molecule that params.standardize returns, not on mol
        // itself.
        Molecule copyMol = params.standardize(mol);
        // fromFeatureSet also resets the folded bit vector. updateStatistics therefore runs after
        // it, so the statistics see the new features.
        ecfp.fromFeatureSet(generateFeatures(copyMol, params));
        // update statistical information, frequency and brightness values
        if (createStatistics)
            updateStatistics( descr );
        
        return null;
    }
    
    /**
     * This method reimplements the standard calcFreqCount method to handle the
     * long bit vector output of the ECFPs.
     * It also calculates the brightness.
     *
     * @param d The descriptor which (requires binary vector) contains the value
     * to count frequencies for.
     * @return The brightness of the fingerprint descriptor.
     */
    protected int calcFreqCount( MolecularDescriptor d ) {
        // Bit pos of the folded vector is stored as 1 << (31 - pos % 32) in word pos / 32, and
        // freqCount is indexed to match that layout.
        ECFP f = (ECFP)d;
        f.requireBinaryVector();
        int bi;
        for( int i=0; i<f.fp.length; i++  ) {
            // The lowest bit of word i is position 32*i+31, so a mask starting at 1 pairs with
            // b=31. Example: mask 2 pairs with b=30.
            bi = 1;
            // mask walks from the lowest bit upwards while b walks down
            for( int b=31; b>= 0; b-- ) {
                if( ( f.fp[i] & bi ) != 0 ) freqCount[32*i+b]++;
                bi <<= 1;
            }
        }
        // Brightness is the number of distinct set bits in the folded vector.
        return f.getBrightness();
    }

    private static int getHashCode(int[] array) {
        // Seeding with the length keeps arrays of different sizes apart; e.g. {5} gives 1*691 ^ 5
        // = 694.
        int result=array.length;
        for (int i:array) {
            result=result*691 ^ i;
        }
        return result;
    }

    private static int getHashCode(ArrayList<Integer> array) {
        // Same mixing as the int[] version, so the two give equal results for equal contents.
        int result=array.size();
        for (Integer i:array) {
            result=result*691 ^ i.intValue();
        }
        return result;
    }

    private int getStandardAtomProperty(int atomPropertyIndex, MolAtom a, int ix) {
        // Indices outside 0..11 contribute 0. Case 10 relies on startInitialAtomIdCalc having
        // built the classifier.
        switch (atomPropertyIndex) {
            case 0: // atom number
                return a.getAtno();
            case 1: // neighbour count + implicit H count
                return nbCount[ix] + a.getImplicitHcount();
            case 2: // neighbour count - explicit H count
                return nbCount[ix] - a.getExplicitHcount();
            case 3: // H_COUNT (H_EXPLICIT + H_IMPLICIT);
                return a.getExplicitHcount() + a.getImplicitHcount();
            case 4: // VALENCE
                return a.getValence();
            case 5: // CHARGE
                return a.getCharge();
            case 6: // MASS
                return (int)a.getMass();
            case 7: // ISOTOPE
                return a.getMassno();
            case 8: // 1 if atom has aromatic bond
                return a.hasAromaticBond() ? 1 : 0;
            case 9: // 1 if atom is terminal
                return nbCount[ix] == 1 ? 1 : 0;
            case 10: // 1 if atom is ring member
                return classifier.isRingAtom(ix) ? 1 : 0;
            case 11: // 1 if atom flag bit 64 is set
                return (a.getFlags() & 64)!=0 ? 1 : 0;
            default:
                return 0;
        }
    }

    private int getCustomAtomProperty(ChemJEP jep, Molecule m, MolAtom a, int ix) {
        AtomContext ctx = new AtomContext();
        ctx.setMolecule(m);
        ctx.setAtom(ix);
        double val = 0;
        try {
            // Any evaluation failure leaves val at 0, and the cast truncates the double toward
            // zero.
            val = jep.evaluate_double(ctx);
        }
        catch (Exception e) {}
        return (int)val;
    }

    private void startInitialAtomIdCalc(Molecule mol, ECFPParameters params) {
        // A single match is enough, so the loop stops after building the classifier.
        for(Integer e:params.stdProperties){
            if(e.intValue() == 10){
            classifier = new BondClassifier(); 
            classifier.classify(mol);
            break;
            }    
        }
    }

    private int getInitialAtomId(Molecule mol, MolAtom a, int ix, ECFPParameters params) {
        // Standard properties come first, then custom ones, each in parameter order; changing that
        // order changes every id.
        ArrayList<Integer> iData = new ArrayList<Integer>();
        for (Integer i:params.stdProperties) {
            iData.add(new Integer(getStandardAtomProperty(i.intValue(), a, ix)));
        }
        for (ChemJEP j:params.customProperties) {
            iData.add(new Integer(getCustomAtomProperty(j, mol, a, ix)));
        }
        return getHashCode(iData);
    }

    /**
     * Neighbour entry sorted by bond type and then by id, so the hash does not depend on the order
     * in which the iterator visits neighbours.
     */
    private static class LigandData implements Comparable {

        int bond;
        int id;

        public LigandData(int bond, int id) {
            this.bond = bond;
            this.id = id;
        }

        public int compareTo(Object o) {
            LigandData other = (LigandData)o;
            if (bond != other.bond) {
                return bond - other.bond;
            }
            if (id != other.id) {
                // Ids are arbitrary hash values, so they are compared rather than subtracted,
                // which could overflow.
                return id < other.id ? -1 : 1;
            }
            return 0;
        }

    }

    /**
     * iter is the layer, atom the centre atom index, and value the hashed feature id.
     */
    private static class Feature implements Comparable {
        int iter;
        int atom;
        int value;
        
        public Feature(int iter, int atom, int value) {
            this.iter = iter;
            this.atom = atom;
            this.value = value;
        }

        public void setUnion(Feature other) {
        }

        public int compareTo(Object o) {
            return 0;
        }
    }

    private static class GeneralFeature extends Feature {
        /**
         * Atom indices covered by this feature; used for molecules of more than 64 atoms.
         */
        TreeSet<Integer> set;
        /**
         * Stays 0 until updateHashCode runs, and compareTo orders by it first, so updateHashCode
         * must run before sorting.
         */
        int hash=0;

        public GeneralFeature(int iter, int atom, int value) {
            super(iter, atom, value);
            set=new TreeSet<Integer>();
            set.add(atom);
        }

        public void updateHashCode() {
            hash=set.size();
            for (Integer x:set) {
                hash = hash*691 ^ x.intValue();
            }
        }

        public void setUnion(Feature other) {
            set.addAll(((GeneralFeature)other).set);
        }

        public int compareTo(Object o) {
            GeneralFeature other=(GeneralFeature)o;
            if (hash!=other.hash) {
                return hash<other.hash ? -1 : 1;
            }
            if (iter!=other.iter) {
                return iter-other.iter;
            }
            if (value!=other.value) {
                return value<other.value ? -1 : 1;
            }
            return 0;
        }
    }

    private static class SmallFeature extends Feature {
        /**
         * Bitmask of covered atom indices, which fits only indices 0..63.
         */
        long set;

        public SmallFeature(int iter, int atom, int value) {
            super(iter, atom, value);
            // Example: atom 3 gives mask 8.
            set=1L << atom;
        }

        public void setUnion(Feature other) {
            set|=((SmallFeature)other).set;
        }

        public int compareTo(Object o) {
            SmallFeature other=(SmallFeature)o;
            // Sorting by the atom set first groups equal coverage together, and iter then puts the
            // earliest layer first within each group.
            if (set!=other.set) {
                return set<other.set ? -1 : 1;
            }
            if (iter!=other.iter) {
                return iter-other.iter;
            }
            if (value!=other.value) {
                return value<other.value ? -1 : 1;
            }
            return 0;
        }
    }

    private Set<Integer> generateFeatures(Molecule mol, ECFPParameters params) {
        // maxIter is level/2: level 4 or 5 gives two iterations, and level 0 or 1 keeps only the
        // initial ids.
        int level=params.getLevel();
        int n=mol.getAtomCount();
        int maxIter;
        if (n<=0 || level < 0) {
            return new TreeSet<Integer>();
        } else {
            maxIter=level/2;
        }
        
        IteratorFactory itFactory=new IteratorFactory(mol, 14, 0);
        // Flat array of layers of n slots; the feature of atom i at layer k sits at k*n+i.
        Feature[] features=new Feature[(maxIter+1)*n];
        Arrays.fill(features, null);
        nbCount = new int[n];
        Arrays.fill(nbCount, 0);

        // ring detection is only needed for the ring member property
        startInitialAtomIdCalc(mol, params);

        // calculate the initial data for each atom
        IteratorFactory.AtomIterator ait=itFactory.createAtomIterator();
        while (ait.hasNext()) {
            MolAtom a=ait.nextAtom();
            int i=mol.indexOf(a);

            // count neighbours
            int cnt=0;
            IteratorFactory.BondNeighbourIterator nit=itFactory.createBondNeighbourIterator(a);
            while (nit.hasNext()) {
                cnt++;
                nit.nextBond();
            }
            nbCount[i] = cnt;

            // The layer-0 id depends only on the atom's own properties.
            int initId = getInitialAtomId(mol, a, i, params);
            if (n<=64) {
                features[i] = new SmallFeature(0, i, initId);
            } else {
                features[i] = new GeneralFeature(0, i, initId);
            }
        }

        // iterate
        int iter=1;
        // base is the start of the previous layer and curr is the start of the layer being filled.
        int base=0;
        int curr=n;
        while (iter<=maxIter) {
            ait=itFactory.createAtomIterator();
            while (ait.hasNext()) {
                MolAtom a=ait.nextAtom();
                int i=mol.indexOf(a);

                // data for current atom
                LigandData[] ldata=new LigandData[nbCount[i]];
                int nc=0;

                // build ligand id
                IteratorFactory.BondNeighbourIterator nit=itFactory.createBondNeighbourIterator(a);
                while (nit.hasNext()) {
                    MolBond nb=nit.nextBond();
                    MolAtom na=nb.getOtherAtom(a);
                    // Neighbour ids come from the previous layer, so every atom of one iteration
                    // sees the same generation of ids.
                    ldata[nc++]=new LigandData(nb.getType(), features[base+mol.indexOf(na)].value);
                }

                // sort ligand id
                Arrays.sort(ldata);

                // build hash data
                int[] hdata=new int[2+2*ldata.length];
                // Hash input is iter, the own previous id, then bond/id pairs. Example: one
                // neighbour gives a length of 4.
                hdata[0]=iter;
                hdata[1]=features[base+i].value;
                for (int j=0; j!=ldata.length; j++) {
                    hdata[2*j+2]=ldata[j].bond;
                    hdata[2*j+3]=ldata[j].id;
                }

                // update features
                if (n<=64) {
                    // The new id is stored at curr+i, never at base, so the previous layer stays
                    // intact while the rest of the atoms read it.
                    features[curr+i]=new SmallFeature(iter, i, getHashCode(hdata));
                } else {
                    features[curr+i]=new GeneralFeature(iter, i, getHashCode(hdata));
                }
                
                // store accessible
                IteratorFactory.BondNeighbourIterator nit1 = itFactory.createBondNeighbourIterator(a);
                while (nit1.hasNext()) {
                    MolAtom na = nit1.nextBond().getOtherAtom(a);
                    // Own atom plus the neighbours' previous sets. Example: in chain A-B-C, B at
                    // iteration 1 covers {A,B,C}.
                    features[curr+i].setUnion(features[base+mol.indexOf(na)]);
                }
            }

            // next
            iter++;
            // Both offsets advance by one layer of n slots.
            base+=n;
            curr+=n;
        }

        // clean-up
        nbCount=null;
        classifier=null;

        // count features that were actually created
        int cnt=0;
        for (Feature f:features) {
            if (f != null) {
                // Slots whose atom the iterator never visited stay null, so they are counted and
                // dropped before sorting.
                cnt++;
            }
        }
        // update hash codes (large ECFP only)
        if (n > 64) {
            // Set hashes are computed once here, after every union is complete.
            for (Feature f:features) {
                if (f != null) {
                    ((GeneralFeature)f).updateHashCode();
                }
            }
        }

        // compact features array
        Feature[] sortedFeatures;
        if (cnt==features.length) {
            // No nulls, so the original array is sorted in place.
            sortedFeatures=features;
        } else {
            sortedFeatures=new Feature[cnt];
            cnt=0;
            for (Feature f:features) {
                if (f != null) {
                    sortedFeatures[cnt++]=f;
                }
            }
        }

        // empty?
        if (sortedFeatures.length == 0) {
            return new TreeSet<Integer>();
        }

        // sort features
        Arrays.sort(sortedFeatures);
        Feature[] farray=new Feature[sortedFeatures.length];

        // uniquefy sorted features
        if (n<=64) {
            cnt = 0;
            // The first feature of each atom-set group, the lowest iter, is the one kept.
            farray[cnt++] = sortedFeatures[0];
            for (int i=1; i != sortedFeatures.length; i++) {
                Feature cf = sortedFeatures[i];
                // Sorted by set, so comparing with the last kept feature suffices to drop later
                // duplicates.
                if (((SmallFeature)cf).set != ((SmallFeature)farray[cnt-1]).set) {
                    farray[cnt++] = cf;
                }
            }
        } else {
            cnt = 0;
            // block marks where the kept features with the current hash begin.
            int block = 0;
            farray[cnt++] = sortedFeatures[0]; 
            for (int i=1; i != sortedFeatures.length; i++) {
                Feature cf = sortedFeatures[i];
                // Equal hashes may still hide different sets, so the new feature is checked
                // against each kept one in the block by real set equality.
                if (((GeneralFeature)cf).hash == ((GeneralFeature)farray[block]).hash) {
                    boolean ins = true;
                    for (int j=block; j != cnt; j++) {
                        if (((GeneralFeature)cf).set.equals(((GeneralFeature)farray[j]).set)) {
                            ins = false;
                            break;
                        }
                    }
                    if (ins) {
                        farray[cnt++] = cf;
                    }
                } else {
                    // A new hash starts a new block.
                    block = cnt;
                    farray[cnt++] = cf;
                }
            }
        }

        // store unique features
        TreeSet<Integer> fset=new TreeSet<Integer>();
        for (int i=0; i != cnt; i++) {
            // Different atom sets that hash to the same value collapse into one entry here.
            fset.add(new Integer(farray[i].value));
        }

        // end
        return fset;
    }
}
