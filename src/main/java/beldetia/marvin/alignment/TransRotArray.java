/*
 * Exposes a set of molecules to GradientOptimization as one function with six variables per
 * molecule. Every TransRot writes into the same variables and gradient arrays at offset i*6. A
 * gradient call therefore has each one fill its own slots before the shared array is returned. The
 * function value is read straight from the constraint list's energy.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class TransRotArray<T extends ExternalLikeConstraint> implements GradientOptimization.FunctionToMinimize {

    TransRot t[];
    double variables[];
    double gradient[];
    Visualizer vis;
    MoleculeList mols;
    AssignedConstraintList<T> usr;

    public TransRotArray(MoleculeList mols, AssignedConstraintList<T> usr) {
        this.mols = mols;
        this.usr = usr;
        t = new TransRot[mols.size()];
        // tmp only supplies the length, six slots per molecule.
        double tmp[] = new double[mols.size()*6];
        variables = new double[tmp.length];
        gradient = new double[tmp.length];

        for (int i = 0; i < mols.size(); i++) {
            t[i] = new TransRot(mols.get(i), variables, gradient, usr, i*6);
        }
    }

    void showSteps() {
        if (vis != null)
            vis.showSteps();
    }

    /**
     * Reports cancellation only when every TransRot is cancelled; a single one still running keeps
     * the optimization going.
     */
    public boolean isCancelled() {
        for (TransRot rot : t) {
            if (!rot.isCancelled())
                return false;
        }
        return true;
    }

    public double[] getVariables() {
        return variables;
    }

    public double getFunctionValue() {
        return usr.getEnergy();
    }

    public double[] getFunctionGradient() {
        showSteps();
        for (TransRot rot : t) {
            rot.getFunctionGradient();
        }
        return gradient;
    }

    public boolean setVariables(double[] var) {
        for (TransRot rot : t) {
            rot.setVariables(var);
        }
        return true;
    }

    /**
     * Reads the first TransRot's counter, so the list must hold at least one molecule.
     */
    public int getStepCount() {
        return t[0].stepCount;
    }

    public void print() {
    }

    public void print(String s) {
    }

    public void setGr(GradientOptimization gr) {
        for (TransRot rot : t) {
            rot.setGr(gr);
        }
    }

    public void setVis(Visualizer visualizer) {
        this.vis = visualizer;
    }
}
