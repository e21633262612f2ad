/*
 * Adds, after the dihedral slots, six variables per affected molecule, each block handled by a
 * TransRot that gets the shared variables and gradient arrays plus its start offset. setVariables,
 * the gradient and the numeric derivatives pass through to every TransRot alongside the superclass
 * work. initVariables must run first, since it creates t. Dihedrals here rotate on both sides,
 * unlike the one-sided mode of the dihedral-only function.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

class DihedralFunctionWith6DF<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> extends AlignmentFunction<INT, EXT> {

    TransRot[] t;
    boolean keepOneMolFreezed = false;

    public DihedralFunctionWith6DF(MoleculeList molecules, AssignedConstraintList<INT> internals, AssignedConstraintList<EXT> externals, boolean b, int pairID, int rotID) {
        super(molecules, internals, externals, b, pairID, rotID);
    }

    void initVariables() {
        super.initVariables();

        int m = affectedMolecules.cardinality();
        // With freezing on, one affected molecule gets no block, so one fewer is allocated.
        if (keepOneMolFreezed) {
            m--;
        }
        variables = new double[rotatableDiheds.size() + 6 * m];
        gradient = new double[variables.length];
        //Init 6DF:
        t = new TransRot[m];
        int a = 0;
        // Blocks start right after the dihedral slots and advance by 6; with 4 dihedrals and two
        // TransRots they are slots 4-9 and 10-15.
        int cut = rotatableDiheds.size();
        boolean b = false;


        for (int i = 0; i < molecules.size(); i++) {
            // Molecule 0 is never the frozen one; the first affected molecule after it is skipped.
            // Example: affected {0,2,3} gives TransRots for 0 and 3 only.
            if (i > 0) {
                if (keepOneMolFreezed && affectedMolecules.get(i)) {
                    if (b == false) {
                        b = true;  //this molecul is fix now
                        continue;
                    }
                }
            }
            if (affectedMolecules.get(i)) {
                t[a++] = new TransRot(molecules.get(i), this.variables, this.gradient, this.externals, cut);
                cut += 6;
            }
        }

        molecules.setOneSideRotation(false, externals);
        calcAngles();
    }

    /**
     * TransRots read their slots before the superclass applies the dihedral part; success is
     * always reported.
     */
    public boolean setVariables(double[] x) {
        for (TransRot temp : t) {
            temp.setVariables(x);
        }
        super.setVariables(x);
        return true;
    }


    /**
     * Updates and returns the gradient, including the translation-rotation part.
     */
    public double[] getFunctionGradient() {
        // The superclass fills the dihedral slots, then each TransRot writes its block into the
        // same shared array, which is returned.
        super.getFunctionGradient();

        for (TransRot temp : t) {
            temp.getFunctionGradient();
        }

        return gradient;
    }

    /**
     * TransRots switch to numeric derivatives only for this call and are switched back before
     * returning.
     */
    double[] getNumericDerivateAll(double der[]) {
        for (int i = 0; i < der.length; i++) {
            der[i] = 0;
        }
        for (TransRot temp : t) {
            temp.setUseNumericDerivates(true);
        }
        super.getNumericDerivateOfDihedrals(der);
        //dist trans-rot
        for (TransRot temp : t) {
            temp.getNumericDerivate(der);
        }

        for (TransRot temp : t) {
            temp.setUseNumericDerivates(false);
        }
        return der;
    }

    public void setGr(GradientOptimization gr) {
        for (TransRot temp : t) {
            temp.setGr(gr);
        }
    }


    /**
     * Central differences of the numeric gradient: row a is (g(x + h) - g(x - h)) / 2h for a shift
     * h = 1e-5 in variable a; each shift goes through setVariables and is undone, so variables end
     * where they began.
     */
    private double[][] getHessian() {
        double step = 0.00001d;
        double[][] hessian = new double[variables.length][variables.length];
        double[] d = new double[variables.length];
        double[] e = new double[variables.length];

        int a;
        for (a = 0; a < variables.length; a++) {
            double val = variables[a];
            variables[a] += step;
            setVariables(variables);
            getNumericDerivateAll(d);
            variables[a] = val - step;

            setVariables(variables);
            getNumericDerivateAll(e);
            variables[a] = val;

            setVariables(variables);
            for (int i = 0; i < hessian.length; i++) {
                hessian[a][i] = (d[i] - e[i]) / (2 * step);
            }
        }
        return hessian;
    }

}
