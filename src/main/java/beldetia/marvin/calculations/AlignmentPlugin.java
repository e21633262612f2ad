package beldetia.marvin.calculations;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentType;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Calculator plugin that splits the input into fragments, aligns them with Alignment and returns
 * the aligned molecule as result. A warning message is kept when alignment fails.
 */
public class AlignmentPlugin extends CalculatorPlugin {

    /**
     * Progress steps per unit used in run. It is public and not final, so it can be changed at run
     * time.
     */
    public static int STEP_DEFAULT = 2000;

    private Alignment alignment;
    private Molecule result;
    private Object[] types = {"Alignment"};
    private String error;
    private Molecule[] molGeoms;
    private MProgressMonitor progressMonitor;
    private double volumeTanimoto = 0;


    @Override
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    @Override
    public String getProductName() {
        return "Conformation Plugin Group";
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        // The input is held as result until run replaces it with the aligned molecule.
        this.result = mol;
    }

    @Override
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    @Override
    public String getWarningMessage() {
        return error;
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        return result;
    }

    /**
     * Set the type of the alignment algorithm.
     * @param alignType one of CXN, PHARMACOPHORIC, MCS, USER_ONLY
     * @see AlignmentType
     */
    public void setAlignmentType(AlignmentType alignType) {
        alignment = new Alignment(alignType);
    }

    /**
     * Set the convergence limit for anchor point optimization and local refinement.
     * @param limit 1.0e-1 : low, 1.0e-3 : medium, 1.0e-5 : high, 1.0e-8 : very high
     * @throws PluginException
     * @see Alignment#setConvergenceLimit(double)
     */
    public void setConvergenceLimit(double limit) throws PluginException {
        if (alignment == null) {
            alignment = new Alignment();
        }
        alignment.setConvergenceLimit(limit);
    }

    /**
     * Sets the ring flexibility used during the local optimization of the alignment.
     * @param allowCX the number of ring conformations
     * @param rotBRing the number of rotatable bonds
     * @see Alignment#setRingFlexibility(int, int)
     */
    public void setRingFlexibility(int allowCX, int rotBRing) {
        if (alignment == null) {
            alignment = new Alignment();
        }
        alignment.setRingFlexibility(allowCX, rotBRing);
    }

    /**
     * Specify a minimum size for the substructures used in alignment. If no alignment type was set,
     * Maximum Common Substructure based alignment is used.
     * @param minimumcommonsize - Minimum common substructure size.
     * @throws PluginException
     * @see Alignment#setMinimumCommonSize(int)
     */
    public void setMinimumCommonSize(int minimumcommonsize) throws PluginException {
        if (alignment == null) {
            // An existing alignment keeps its type; MCS is picked only when none was set.
            alignment = new Alignment(AlignmentType.MCS);
        }
        alignment.setMinimumCommonSize(minimumcommonsize);
    }

    /**
     * Set plugin-parameters from command-line paremeters.
     *
     * @param ctab The assigned parameters of the plug-in as a Properties object in the form of <parameter name>= <data>. The following commands are available.
     *             <p/>
     *             Plug-in parameters and their recognised values:<ul>
     *             <li>calctype : mcs,usr,phr,cxn, mcssize : int</li>
     *             <li>accuracy :0,1,2,3, rotBRing :int, ringLimit :int </li></ul>
     */
    @Override
    public void setParameters(Properties ctab) throws PluginException {
        // An unrecognized calctype keeps the alignment set before.
        String algoType = ctab.getProperty("calctype", "cxn").toLowerCase();
        if (algoType.equals("cxn")) {
            alignment = new Alignment(AlignmentType.CXN);
        } else if (algoType.equals("mcs")) {
            alignment = new Alignment(AlignmentType.MCS);
        } else if (algoType.equals("usr")) {
            alignment = new Alignment(AlignmentType.USER_ONLY);
        } else if (algoType.equals("phr")) {
            alignment = new Alignment(AlignmentType.PHARMACOPHORIC);
        } else if (alignment == null) {
            alignment = new Alignment();
        }
        // accuracy, ringLimit and rotBRing must be present; a missing key makes parseInt throw
        // NumberFormatException. Accuracy values outside 0 to 3 fall back to 1e-3.
        int accu = Integer.parseInt((String) ctab.get("accuracy"));
        double accuracy = 1e-3;
        if (accu == 0) {
            accuracy = 1e-1;
        } else if (accu == 1) {
            accuracy = 1e-3;
        } else if (accu == 2) {
            accuracy = 1e-5;
        } else if (accu == 3) {
            accuracy = 1e-8;
        }
        alignment.setConvergenceLimit(accuracy);
        int ringLimit = Integer.parseInt((String) ctab.get("ringLimit"));
        int rotBRing = Integer.parseInt((String) ctab.get("rotBRing"));
        alignment.setRingFlexibility(ringLimit, rotBRing);
        // mcssize is read only for MCS and is then required as well.
        if (alignment.getAlignmentType() == AlignmentType.MCS) {
            int mcsSize = Integer.parseInt((String) ctab.get("mcssize"));
            alignment.setMinimumCommonSize(mcsSize);
        }
    }

    @Override
    public boolean run() throws PluginException {

        // Cleared on every run so getWarningMessage reports only this run.
        error = "";
        //generate 3D coordinates if the input is not 3D
        if (result.getDim() != 3) {
            result.clean(3, null);
        }

        molGeoms = MolGeom.breakMol(result);
        int sumPow = 0;
        int chunck = molGeoms.length * (molGeoms.length - 1);
        for (int i = 1; i < molGeoms.length; i++) {
            sumPow += MolGeom.myPow(2, i);
        }
        int perNum = STEP_DEFAULT;
        // The progress budget for the alignment grows with the n(n-1) fragment pairs; with one
        // fragment it is 0. MAX adds 10 percent for preparation, split evenly as bMax per
        // fragment. E.g. a MULT_FACT of 4000 with 2 fragments gives MAX 4400 and bMax 220.
        int MULT_FACT = sumPow * (perNum * chunck);

        double MULT_FACT2 = 0.1;
        int MAX = (int) (MULT_FACT * (1 + MULT_FACT2));
        int bMax = (int) (MAX * MULT_FACT2 / molGeoms.length);
        int ii = 0;

        if (progressMonitor != null) {
            progressMonitor = progressMonitor.newInstance();
            progressMonitor.initProgressMonitor("Alignment in progress ...", 0, MAX);
            progressMonitor.setProgressValue(ii);
        }

        boolean[] selectedMols = new boolean[molGeoms.length];
        for (int i = 0; i < selectedMols.length; i++) {
            selectedMols[i] = false;
            // A fragment counts as selected when any of its atoms is selected.
            for (int j = 0; j < molGeoms[i].getAtomCount() && !selectedMols[i]; j++) {
                selectedMols[i] = molGeoms[i].getAtom(j).isSelected();
            }

            molGeoms[i].aromatize(1);
            // Failure aborts the run with an exception instead of a warning.
            if (!molGeoms[i].hydrogenize(false)) {
                throw new PluginException("Hydrogen removal failed for input molecules.");
            }

            if (progressMonitor != null) {
                ii += bMax;
                progressMonitor.setProgressValue(ii);
            }
        }
        //setting up the alignment and its progressMonitor
        if (alignment == null) {
            alignment = new Alignment();
        }
        if (progressMonitor != null) {
            // The alignment continues the progress bar from where preparation left it.
            alignment.setProgressMonitor(progressMonitor, ii);
        }

        // Molecules and constraints from an earlier run are cleared before the fragments are
        // added.
        alignment.removeAllConstraints();
        alignment.removeAllMolecules();

        try {
            for (int i = 0; i < selectedMols.length; i++) {
                alignment.addMolecule(molGeoms[i], selectedMols[i]);
            }

            alignment.addConstraintsFromUserMappedAtoms();
            result = alignment.align();

            volumeTanimoto = alignment.getVolumeTanimoto();
        } catch (AlignmentException ae) {
            // On failure, result keeps its current value and the message is returned by
            // getWarningMessage.
            error = ae.getMessage();
            return false;
        }
        return true;
    }

    public double getVolumeTanimoto() {
        return volumeTanimoto;
    }

}
