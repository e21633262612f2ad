/*
 * Aligns two or more molecules using external molecular constraints between atoms of different
 * molecules. It also configures a DistanceRangeSetFactory and reads or stores each molecule's
 * distance range sets for pre-alignment or volume alignment. The constructor's second scheme call
 * wins, so the default is DIHEDRALS_WITH_6DF. findFirst requires at least two molecules, and the
 * quaternion-fit scheme is limited to two.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

class FlexibleAlignmentOnMols<INT extends InternalLikeConstraint> extends FlexibleAlignmentBase<INT, 
        ExternalMolecularConstraint> implements AlignmentOnMols {

    DistanceRangeSetFactory factory;
    
    public FlexibleAlignmentOnMols() {
        super();
        setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_QUATFIT);
        setAlignmentScheme(AlignmentScheme.DIHEDRALS_WITH_6DF);
        factory = new DistanceRangeSetFactory();
    }
    

    public void addConstraint(int molAtomSeqNumber1, int molIndex1, int molAtomSeqNumber2, 
            int molIndex2, double lowerLimit, double upperLimit,
            PotentialType pt) throws AlignmentException {
        
        // The molecule list builds the constraint from atom sequence numbers and molecule indices.
        externals.add(molecules.createConstraint(molAtomSeqNumber1, molIndex1, molAtomSeqNumber2, 
                molIndex2, lowerLimit, upperLimit, pt));
    }
    
    /**
     * The flag chooses which of the molecule's two sets is replaced.
     */
    void setDistanceRangeSet(int molIndex, DistanceRangeSet drs, boolean isVolumeAlignment) {
        if (isVolumeAlignment) {
            molecules.get(molIndex).setForVolAlign(drs);
        } else {
            molecules.get(molIndex).setForPreAlign(drs);
        }
    }
    
    DistanceRangeSet getDistanceRangeSet(int molIndex, boolean isVolumeAlignment) {
        if (isVolumeAlignment) {
            return molecules.get(molIndex).getDrsForVolAlign();
        } else {
            return molecules.get(molIndex).getDrsForPreAlign();
        }
    }

    /**
     * One shared colour for atoms picked by maximum graph distance, with only colours stored.
     */
    public void setupDistanceRangeSetByMaxDist() {
        factory.setAts(DistanceRangeSetFactory.AtomSelection.MAX_DISTANCE_ON_GRAPH);
        factory.setCol(DistanceRangeSetFactory.ColorSelection.SAME);
        factory.setStoreColorsOnly(true);
    }

    /**
     * Selects every nth atom and colours it by Dreiding type; the flags are passed through to the
     * factory.
     */
    public void setupDistanceRangeSetByDreidingAtomTypes(int every, boolean storeColorsOnly, boolean aromatize, boolean connHydrDiff) {
        factory.setAts(DistanceRangeSetFactory.AtomSelection.EVERY_NTH);
        factory.setEvery(every);
        factory.setCol(DistanceRangeSetFactory.ColorSelection.BY_DREIDING_TYPE);
        factory.setStoreColorsOnly(storeColorsOnly);
        factory.setConnHydrDiff(connHydrDiff);
        factory.setAromatize(aromatize);
    }

    public void setupDistanceRangeSetByAtomicNumbers(int every, boolean storeColorsOnly) {
        factory.setAts(DistanceRangeSetFactory.AtomSelection.EVERY_NTH);
        factory.setEvery(every);
        factory.setCol(DistanceRangeSetFactory.ColorSelection.BY_ATOMIC_NUMBER);
        factory.setStoreColorsOnly(storeColorsOnly);
    }

    /**
     * Selects every atom, all with the same colour.
     */
    public void setupSameColors() {
        factory.setAts(DistanceRangeSetFactory.AtomSelection.EVERY_NTH);
        factory.setEvery(1);
        factory.setCol(DistanceRangeSetFactory.ColorSelection.SAME);
        factory.setStoreColorsOnly(true);
    }    

    public void addConstraint(ExternalMolecularConstraint c) {
        externals.add(c);
    }

    @Override
    public StatusMol addMol(Molecule m, boolean isRigid, boolean includeHydrogens) throws AlignmentException {
        StatusMol mol = super.addMol(m, isRigid, includeHydrogens);
        
        // The molecule is added before this check, so when a third molecule is rejected under
        // QUATFIT it remains in the list.
        if (molecules.size() > 2) {
            if (getAlignmentScheme() == AlignmentScheme.DIHEDRALS_WITH_QUATFIT) {
                // quat fit only for two molecules
                throw new AlignmentException("more than two molecules!!");
            }
        }
        return mol;
    }

    /**
     * Adds a flexible molecule without hydrogens.
     */
    public StatusMol addMol(Molecule m) throws AlignmentException {
        return addMol(m, false, false);
    }

    public void removeConstraintAt(int idx) {
        externals.remove(idx);
    }

    public int getExternalConstraintCount() {
        return externals.size();
    }
    
    @Override
    public void findFirst() throws AlignmentException {
        if (molecules.size() < 2) {
            throw new AlignmentException("Two or more molecules are requested to align");
        }
        super.findFirst();        
    }
}
