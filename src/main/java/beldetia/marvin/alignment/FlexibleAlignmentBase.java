/*
 * Aligns a list of molecules so that they satisfy internal and external distance-like constraints,
 * using gradient optimization over dihedrals and, depending on the scheme, a quaternion fit or six
 * rigid-body degrees of freedom. Callers add molecules and constraints, call findFirst once, then
 * call findNext for further results. Both record a start time, let the molecule list prepare
 * itself, and run startOpt. startOpt builds the objective function for the current scheme and
 * tests whether the start geometry already matches; if not, optimize repeats gradient runs until
 * no proximity rebuild is requested. Results accumulate in the shared StatusOpt, and adding,
 * replacing or resetting molecules re-enables findFirst.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * INT and EXT fix the constraint types held in the two assigned lists and handed to every
 * alignment function built here.
 */
class FlexibleAlignmentBase<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> {
    
    /**
     * Default for convergenceLimit, which optimize passes to GradientOptimization as the gradient
     * RMS limit.
     */
    public static final double NORMAL_LIMIT   = 0.01;
    public static final double DF6LIMIT       = 1.e-5;
    
    public static final double EXACT_MATCH    = 0.01;
    public static final double USER_CONSTRAINT_MATCH = 0.01;

    /**
     * Defaults for the ring settings that createAlignmentMol passes to each new FlexibleMolecule.
     */
    public static final int ROTATABLE_BONDS_IN_RINGS = 4;
    public static final int ROTATABLE_RING_SIZE      = 8;
    
    int rotatableBondsInRings = ROTATABLE_BONDS_IN_RINGS;
    int rotatableRingSize = ROTATABLE_RING_SIZE;
    
    private long startTime;
    private boolean randomize = false;
    /**
     * Selects which objective setUpAlignmentFunction builds on the next run.
     */
    private AlignmentScheme alignmentScheme = AlignmentScheme.DIHEDRALS_WITH_QUATFIT;
    
    /**
     * True until findFirst has run. findNextBase refuses to run while it is set, and startOpt only
     * randomizes dihedrals once it is cleared, that is, during findNext.
     */
    boolean canFindFirstRun = true;    

    /**
     * -1 is the default for both limits; the values are passed unchanged to each alignment
     * function constructor.
     */
    private int stepLimit = -1;

    private int timeLimit = -1;

    private boolean wishCancel = true;

    Visualizer vis = null;
    MoleculeList molecules;
    AssignedConstraintList<INT> internals;
    AssignedConstraintList<EXT> externals;
    AlignmentFunction<INT, EXT> opt;

    Vector<Dihedral> allDihedrals;

    /**
     * Normally taken from the alignment function. findFirst creates its own StatusOpt when there
     * are no constraints, because no function exists yet.
     */
    StatusOpt statusOpt;

    /**
     * Upper bound on the gradient runs in one pass of optimize's inner loop.
     */
    private int optCountLimit = 4;
    /**
     * Kept with their concrete types: quatFit and setGr are only reachable through them, not
     * through opt.
     */
    private DihedralFunctionWithQuatFit<INT, EXT> q;    
    private DihedralFunctionWith6DF<INT, EXT> df6;

    double convergenceLimit = NORMAL_LIMIT;
    MProgressMonitor progressMonitor;
    /**
     * Carries the progress counter across runs. startOpt stores the function's counter here, and
     * the next setUpAlignmentFunction hands it back to the monitor.
     */
    private int counterStart;
    /**
     * When set, startOpt skips matching and optimization and only resets distances before
     * reporting energy and scores.
     */
    private boolean energyOnly = false;
    

    public FlexibleAlignmentBase() {
        molecules   = new MoleculeList();
        internals   = new AssignedConstraintList<INT>();
        externals   = new AssignedConstraintList<EXT>();
    }
    
    /**
     * A new function is built on every run, so a scheme change takes effect on the next findFirst
     * or findNext. DF6_ONLY uses the same function as DIHEDRALS_WITH_6DF but makes every dihedral
     * rigid, so only rigid-body motion remains.
     */
    void setUpAlignmentFunction() {
        if (alignmentScheme == AlignmentScheme.DIHEDRALS_ONLY) {
            opt = new DihedralFunction<INT, EXT>(molecules, internals, externals,
                    wishCancel, stepLimit, timeLimit);
        } else if (alignmentScheme == AlignmentScheme.DIHEDRALS_WITH_QUATFIT) {
            q   = new DihedralFunctionWithQuatFit<INT, EXT>(molecules, internals, 
                    externals, wishCancel, stepLimit, timeLimit);
            opt = q;
        } else if (alignmentScheme == AlignmentScheme.DIHEDRALS_WITH_6DF) {
            df6 = new DihedralFunctionWith6DF<INT, EXT>(molecules, internals,
                    externals, wishCancel, stepLimit, timeLimit);
            opt = df6;
        } else if (alignmentScheme == AlignmentScheme.DF6_ONLY) {
            df6 = new DihedralFunctionWith6DF<INT, EXT>(molecules, internals,
                    externals, wishCancel, stepLimit, timeLimit);
            opt = df6;
            df6.setAllDihedralsRigid(true);
        } else {
            throw new UnsupportedOperationException("invalid alignmentScheme");
        }        
        if (progressMonitor != null) {
            opt.setProgressMonitor(progressMonitor, counterStart);
        }
            
        // Replaces any earlier StatusOpt, so results from a previous run are no longer reachable
        // through getStatusOpt.
        statusOpt = opt.getStatusOpt();        
    }

    public void setWishCancel(boolean wishCancel) {
        this.wishCancel = wishCancel;
    }

    void setVisualizer(Visualizer vis) {
        this.vis = vis;
    }

    /**
     * Preconditions: at least one constraint, all constraints mapped, and no earlier successful
     * findFirst since the last molecule or map reset.
     */
    public void findFirst() throws AlignmentException {
        if (internals.size() == 0 && externals.size() == 0) {
            statusOpt = new StatusOpt();
            statusOpt.setStatus(StatusOpt.NO_CONSTRAINTS);
            throw new NoConstraintException();
        }

        if (!internals.isAssigned() || !externals.isAssigned()) {
            throw new AlignmentException("Not all constraints are mapped. ");
        }

        if (canFindFirstRun) {
            // Clears ring-disabled flags so the first run sees every constraint.
            internals.setDisabledByRing(false);
            startTime = System.currentTimeMillis();

            molecules.setUpFindFirst(internals, externals);

            startOpt();
            canFindFirstRun = false;
        } else {
            throw new AlignmentException("findFirst can only be applied once, then use findNext.");
        }
    }

    /**
     * forceRunning is passed through to the molecule list's findNext setup.
     */
    void findNextBase(boolean forceRunning) throws AlignmentException {
        if (canFindFirstRun) {
            throw new AlignmentException("findFirst can only be applied once, use findNext.");
        }

        startTime = System.currentTimeMillis();

        // When every constraint is disabled by ring, the previous StatusOpt is reset and marked
        // NO_CONSTRAINTS, and no optimization runs.
        if (getNumberOfEnabled() == 0) {
            statusOpt.resetForFindNext();
            statusOpt.setStatus(StatusOpt.NO_CONSTRAINTS);
            return;
        }
        molecules.setUpFindNext(forceRunning, internals, externals);
        startOpt();
    }

    public void setProximity(ProximityScheme proximityScheme,
            PotentialType pt, int i) {
        // Rigid molecules are skipped; non-rigid ones are cast to FlexibleMolecule.
        AlignmentMolecule mol = molecules.get(i);
        if (!mol.isRigid()) {
            ((FlexibleMolecule) mol).setProximity(proximityScheme, pt);
        }
    }

    public void setProximity(ProximityScheme proximityScheme,
            PotentialType pt) {
        for (int i = 0; i < molecules.size(); i++) {
            setProximity(proximityScheme, pt, i);
        }
    }

    public void setAlignmentScheme(AlignmentScheme alignmentScheme) {
        this.alignmentScheme = alignmentScheme;
    }

    public AlignmentScheme getAlignmentScheme() {
        return alignmentScheme;
    }

    public int getStepLimit() {
        return stepLimit;
    }

    public void setStepLimit(int stepLimit) {
        this.stepLimit = stepLimit;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setRandomize(boolean x) {
        randomize = x;
    }

    /**
     * Detects a start at a stationary point. If there are rotatable dihedrals and the optimizer
     * stopped after one step with the largest gradient component at or below the stop threshold,
     * it randomizes dihedrals, clears cancel and returns true, so optimize's inner loop runs
     * again.
     */
    private boolean mayBeTS(GradientOptimization gr) {
        if (opt.getRotatableDiheds().size() > 0) {
            double[] grad = opt.getFunctionGradient();
            double gMax = JLinAlg.VectMaxComponent(grad, true);
            if (gMax <= gr.getStopAtGradientMax()
                    && opt.getStepCount() == 1) {
                molecules.randomizeDihedrals();
                opt.resetCancel();
                return true;
            }
        }
        return false;
    }

    /**
     * Marks OPTIMIZATION_NOT_CONVERGED and prints the status when a run ended neither cancelled
     * nor converged.
     */
    private boolean redoNotConverged(GradientOptimization gr) throws GradientOptimization.GradientOptimizationException {
        if (!opt.wasCancelled() && !gr.isOptimizationConverged()) {
            statusOpt.setStatus(StatusOpt.OPTIMIZATION_NOT_CONVERGED);
            System.err.println(statusOpt);
            return false;
        }
        return false;
    }

    private void printCrds(String title) {
        System.err.println(title);
        for (int mp = 0; mp < molecules.size(); mp++) {
            AlignmentMolecule mol = molecules.get(mp);
            MolGeom.wr(mol.crd);
        }
    }

    /**
     * Shared body of findFirst and findNext. Every path ends by recording energy, per-molecule
     * status and the MSD score.
     */
    private void startOpt() {
        setUpAlignmentFunction();
        
        opt.initVariables();
        statusOpt.setStepCount(0);
        statusOpt.setConstraintCount(internals.size() + externals.size());
        if (!energyOnly) {
            if (vis != null) {
                opt.setVis(vis);
                vis.init(molecules, internals, externals);
            }

            boolean originalInPlane = false;
            // Randomization only happens on findNext runs with randomize set. originalInPlane
            // remembers that it happened.
            if (!canFindFirstRun && randomize) {
                originalInPlane = true;
                molecules.randomizeDihedrals();
                if (vis != null) {
                    vis.showSteps();
                }
            }
            molecules.resetMyDist();

            internals.resetDist();
            externals.resetDist();
            // After randomizing, a failed conformation check sends the run straight to optimize
            // without testing for a match.
            if (originalInPlane && !molecules.checkConf()) {
                optimize();
            } else {
                opt.calcMatch();
                // Work is only done when the current geometry does not already match.
                if (!statusOpt.isMatch()) {
                    if (opt.getRotatableDiheds().size() > 0) {
                        optimize();
                    } else if (opt.getExternals().size() > 0) {
                        if (alignmentScheme == AlignmentScheme.DIHEDRALS_WITH_QUATFIT) {
                            ((DihedralFunctionWithQuatFit) opt).quatFit();
                            if (vis != null) {
                                vis.showSteps();
                            }
                        } else {
                            optimize();
                        }
                    }
                }
            }
        } else {
            molecules.resetMyDist();
            internals.resetDist();
            externals.resetDist();
        }
        statusOpt.setEnergy(opt.getFunctionValue());
        for (AlignmentMolecule mol : molecules) {
            statusOpt.addStMol(mol.getStatus());
        }
        calcMSD();
        // Saved so the next run's progress continues from where this one stopped.
        counterStart = opt.progressBarCounter;
        
        if (vis != null) {
            vis.closeFile();
        }
    }

    void resetCoordinates() {
        molecules.resetToOriginalCoordinates();
    }

    private void rotateby() {
        try {
            System.err.println("rotateby");
            int steps = 100;
            double startrad = -Math.PI;
            double dtau = 2 * Math.PI / steps;
            int dihedPos = 1;
            double angle = startrad;
            Dihedral dh = opt.rotatableDiheds.get(dihedPos);
            System.err.println("Cycle start");
            for (int i = 0; i < steps; i++) {
                angle += dtau;
                opt.variables[dihedPos] = angle;
                opt.setVariables(opt.variables);
            }
        } catch (Exception ex) {
            Logger.getLogger(FlexibleAlignmentBase.class.getName()).
                    log(Level.SEVERE, null, ex);
        }
        System.exit(0);
    }

    /**
     * The outer loop repeats whole optimizations while rebuildProximities reports a change. Each
     * pass restarts the step count, the cancel flag and the variables, and uses a fresh
     * GradientOptimization limited by convergenceLimit.
     */
    void optimize() {
        boolean tryAgain;
        do {
            opt.setStepCount(0);
            opt.resetCancel();
            opt.initVariables();
            GradientOptimization gr = new GradientOptimization(opt);
            gr.setGradientRMSLimit(convergenceLimit);
            // df6 is only assigned for these two schemes, so only they receive the optimizer.
            if (alignmentScheme == AlignmentScheme.DIHEDRALS_WITH_6DF ||
                    alignmentScheme == AlignmentScheme.DF6_ONLY) {
                df6.setGr(gr);
            }
            try {
                int optCount = 0;
                // Runs again while a condition asks for it, at most optCountLimit times. For
                // example, a ring violation that persists stops after 4 runs. mayBeTS can
                // randomize dihedrals as a side effect, and step counts from all runs add up.
                do {
                    optCount++;
                    gr.run();
                    statusOpt.setStepCount(statusOpt.getStepCount() + opt.getStepCount());
                } while ((redoNotConverged(gr) || mayBeTS(gr) || molecules.isRingViolation()) && optCount < optCountLimit);

                if (optCount > 0) {
                    // After the runs, numeric gradients are switched off and ring weights restored
                    // for the next pass.
                    opt.setUseNumeric(false);
                    molecules.restoreRingWeights();
                }
            } catch(GradientOptimization.GradientOptimizationException ex) {
                // An optimizer failure is recorded as BUG, and the pass still continues to
                // calcMatch and the proximity rebuild.
                statusOpt.setStatus(StatusOpt.BUG);
                statusOpt.setStacktrace(ex.getStackTrace().toString());
                
            }
            opt.calcMatch();
            tryAgain = molecules.rebuildProximities(internals, externals);
            if (tryAgain) {
                opt.initVariables();
            }
        } while (tryAgain);
        // Measured from the start time set in findFirst or findNext, so it covers every pass.
        statusOpt.setTime((int)(System.currentTimeMillis()-startTime));
    }

    /**
     * Score is the mean MSD component over all internal and external constraints, ring-disabled
     * ones included. For example, components 0.2 and 0.4 give 0.3.
     */
    public void calcMSD() {
        double rms = 0;
        int counter = 0;
        for (INT c : internals) {
        	rms += c.getMSDComponent();
        	counter++;
        }
        for (EXT c : externals) {
        	rms += c.getMSDComponent();
        	counter++;
        }
        statusOpt.setScore(rms/counter);
    }

    /**
     * Counts the internal and external constraints that are not disabled by ring.
     */
    public int getNumberOfEnabled() {
    	int counter = 0;
    	for (INT c : internals) {
    		if (!c.isDisabledByRing()) {
    			counter++;
    		}
    	}
    	for (EXT c : externals) {
    		if (!c.isDisabledByRing()) {
    			counter++;
    		}
    	}
        return counter;
    }

    /**
     * Drops the function and re-enables findFirst; constraints are kept.
     */
    public void removeAllMolecules() {
        molecules.removeAllElements();
        opt = null;
        canFindFirstRun = true;
    }

    /**
     * Removes the first molecule with this ID, then every external constraint that refers to it by
     * either molecule ID, and every internal one on it. The index only advances when nothing was
     * removed, so adjacent matches are all caught.
     */
    public void removeMolcule(int molIdToRemove) {
        for (int i = 0; i < molecules.size(); i++) {
            AlignmentMolecule mol = molecules.get(i);
            if (mol.getMolID() == molIdToRemove) {
                molecules.remove(i);
                break;
            }
        }
        for (int i = 0; i < externals.size();) {
            ExternalLikeConstraint ec = externals.get(i);
            if (ec.getMolID() == molIdToRemove) {
                externals.remove(i);
            } else if (ec instanceof ExternalMolecularConstraint && 
                    ((ExternalMolecularConstraint)ec).getMolID2() == molIdToRemove) {
                externals.remove(i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < internals.size();) {
            InternalLikeConstraint ic = internals.get(i);
            if (ic.getMolID() == molIdToRemove) {
                internals.remove(i);
            } else {
                i++;
            }
        }
    }

    public void removeAllConstraints() {
        internals.removeAllElements();
        externals.removeAllElements();
        resetMolecules();
    }

    /**
     * Expects at most one equal constraint across both lists. A second match throws.
     */
    public void removeThisConstraintOnly(Constraint c) {
        molecules.removeThisConstraintOnly(c);
        boolean removed = false;
        for (int i = 0; i < externals.size(); i++) {
            if (externals.get(i).equals(c)) {
                externals.remove(i);
                if (!removed) {
                    removed = true;
                } else {
                    throw new UnsupportedOperationException("bug");
                }
            }
        }
        for (int i = 0; i < internals.size(); i++) {
            if (internals.get(i).equals(c)) {
                internals.remove(i);
                if (!removed) {
                    removed = true;
                } else {
                    throw new UnsupportedOperationException("bug");
                }
            }
        }
    }

    /**
     * Resets constraint distances and strips molecules of their constraints and dihedrals, so
     * findFirst may run again after a new mapping.
     */
    public void resetMap() {
        internals.resetDist();
        externals.resetDist();
        resetMolecules();
    }
    
    void resetMolecules() {
        molecules.removeMyConstraints();
        molecules.removeAllDihedrals();
        molecules.resetForNewMap();
        canFindFirstRun = true;
    }
    
    public AlignmentMolecule getMolecule(int molIndex) {
        return molecules.get(molIndex);
    }

    public StatusOpt getStatusOpt() {
        return statusOpt;
    }

    public void setRingFlexibilityProperties(int rotatableBondsInRings, int rotatableRingSize) {
        this.rotatableBondsInRings = rotatableBondsInRings;
        this.rotatableRingSize = rotatableRingSize;
    }

    public StatusMol getStatusMol(int molIndex) {
        return molecules.get(molIndex).getStatus();
    }

    public void findNext() throws AlignmentException {
        findNextBase(true);
    }

    /**
     * Rigid input gives a plain AlignmentMolecule. Flexible input gives a FlexibleMolecule that
     * reads the ring settings at this moment, so setRingFlexibilityProperties must come before
     * addMol. A molecule whose status reports an error is rejected with an exception.
     */
    AlignmentMolecule createAlignmentMol(Molecule mol, int moleculeId, boolean isRigid, boolean includeHydrogens) throws AlignmentException {
        AlignmentMolecule armol;
        if (isRigid) {
            armol = new AlignmentMolecule(moleculeId, mol, includeHydrogens);
        } else {
            armol = new FlexibleMolecule<INT, EXT>(moleculeId, mol, rotatableBondsInRings, rotatableRingSize, includeHydrogens);
        }
        if (armol.getStatus().isError()) {
            throw new AlignmentException(armol.getStatus().toString());
        }
        return armol;
    }
    
    StatusMol addMol(Molecule mol, boolean isRigid, boolean includeHydrogens) throws AlignmentException {
        // The new molecule's ID is the list size, that is, the position it is appended at.
        AlignmentMolecule armol = createAlignmentMol(mol, molecules.size(), isRigid, includeHydrogens);
        molecules.add(armol);
        canFindFirstRun = true;
        
        return armol.getStatus();
    }

    StatusMol addMol(Molecule mol, boolean isRigid) throws AlignmentException {
        return addMol(mol, isRigid, false);
    }
    
    /**
     * Replaces the molecule at idxMol and uses the index as its ID.
     */
    StatusMol setMolTo(Molecule m, boolean isRigid, int idxMol, boolean includeHydrogens) throws AlignmentException {
        AlignmentMolecule armol = createAlignmentMol(m, idxMol, isRigid, includeHydrogens);
        molecules.setElementAt(armol, idxMol);
        canFindFirstRun = true;
        
        return armol.getStatus();
    }

    public double getConvergenceLimit() {
        return convergenceLimit;
    }

    public void setConvergenceLimit(double convergenceLimit) {
        this.convergenceLimit = convergenceLimit;
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setCounterStart(int counterStart) {
        this.counterStart = counterStart;
    }          
    
    public void setEnergyOnly(boolean energyOnly) {
        this.energyOnly = energyOnly;
    }
}
