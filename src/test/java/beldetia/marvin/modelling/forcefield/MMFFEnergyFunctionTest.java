/*
 * Tests MMFFEnergyFunction on small molecules built in 3D with hydrogens added. Its analytic
 * gradient is compared with central finite differences, GradientOptimization is run on butane, and
 * FFProvider atom types are compared with MMFF94 types. A missing parameter must make construction
 * throw. The finite-difference helper moves the variables and restores them at the end, so the
 * calls after it see the starting geometry.
 */
package beldetia.marvin.modelling.forcefield;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class MMFFEnergyFunctionTest {

    /** Heavy atoms with 3D coordinates and bonds {a, b, type}; hydrogens added in 3D. */
    static Molecule build(int[] atnos, double[][] xyz, int[][] bonds) throws Exception {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = new MolAtom(atnos[i], xyz[i][0], xyz[i][1], xyz[i][2]);
            m.add(a[i]);
        }
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]], b[2]));
        }
        m.setDim(3);
        // Fills open valences with hydrogens placed in 3D, so the atom count grows; for example,
        // butane's 4 carbons become 14 atoms.
        MolGeom.addHydrogens3D(m);
        return m;
    }

    static Molecule butane() throws Exception {
        // A zigzag chain with C-C distances of about 1.51, close to the 1.52 that the optimized
        // bond is expected to reach.
        return build(new int[] {6, 6, 6, 6},
                new double[][] {{0, 0, 0}, {1.25, 0.85, 0}, {2.5, 0, 0.1}, {3.75, 0.85, 0.3}},
                new int[][] {{0, 1, 1}, {1, 2, 1}, {2, 3, 1}});
    }

    static Molecule benzene() throws Exception {
        double[][] xyz = new double[6][];
        int[][] bonds = new int[6][];
        for (int i = 0; i < 6; i++) {
            // On a radius of 1.39 each neighbour is also 1.39 away, since a hexagon's side equals
            // its radius; each odd atom is raised 0.02, which leaves the ring slightly puckered.
            xyz[i] = new double[] {1.39 * Math.cos(i * Math.PI / 3), 1.39 * Math.sin(i * Math.PI / 3), 0.02 * (i % 2)};
            // Bond i joins atom i to atom i+1 (atom 5 joins atom 0), with orders alternating 2, 1,
            // 2, 1, 2, 1 as in a Kekule ring.
            bonds[i] = new int[] {i, (i + 1) % 6, i % 2 == 0 ? 2 : 1};
        }
        return build(new int[] {6, 6, 6, 6, 6, 6}, xyz, bonds);
    }

    static void assertGradientMatchesFiniteDifference(MMFFEnergyFunction f) {
        double[] x = f.getVariables().clone();
        f.getFunctionValue();
        // The value is computed at x before the gradient is read, and the gradient is cloned
        // before any variable is moved.
        double[] g = f.getFunctionGradient().clone();
        // The central difference (E(x+h) - E(x-h)) / 2h has an error of order h squared.
        double h = 1e-5;
        for (int i = 0; i < x.length; i++) {
            double[] xp = x.clone();
            xp[i] += h;
            f.setVariables(xp);
            double ep = f.getFunctionValue();
            double[] xm = x.clone();
            xm[i] -= h;
            f.setVariables(xm);
            double em = f.getFunctionValue();
            // The tolerance is 1e-3 in absolute terms for small components and relative for large
            // ones; a gradient of 250, for example, allows 0.25.
            assertEquals((ep - em) / (2 * h), g[i], 1e-3 * Math.max(1, Math.abs(g[i])), "coordinate " + i);
        }
        f.setVariables(x.clone());
    }

    /** Energy and gradient of MMFF94 on butane; the optimizer lowers the energy. */
    @Test
    void butaneGradientAndOptimization() throws Exception {
        Molecule m = butane();
        String file = FFProvider.getDefaultParameterFile();
        MMFFEnergyFunction f = new MMFFEnergyFunction(m, file);
        // 4 carbons and 10 added hydrogens.
        assertEquals(14, m.getAtomCount());
        assertGradientMatchesFiniteDifference(f);
        double e0 = f.getFunctionValue();
        GradientOptimization go = new GradientOptimization(f);
        go.setGradientRMSLimit(0.01);
        go.run();
        assertTrue(go.isOptimizationConverged());
        double e1 = f.getFunctionValue();
        assertTrue(e1 < e0, e1 + " < " + e0);
        double[] x = f.getVariables();
        // x holds three coordinates per atom in atom order, so indices 0-2 and 3-5 are the first
        // two carbons.
        double cc = Math.sqrt(Math.pow(x[3] - x[0], 2) + Math.pow(x[4] - x[1], 2) + Math.pow(x[5] - x[2], 2));
        assertEquals(1.52, cc, 0.03);
    }

    /** Aromatic typing (37 for ring carbons, 5 for their hydrogens) and the planar terms. */
    @Test
    void benzeneTypesAndGradient() throws Exception {
        Molecule m = benzene();
        String file = FFProvider.getDefaultParameterFile();
        FFProvider p = new FFProvider(file);
        p.setInputMolecule(m.cloneMolecule());
        int[] types = p.getAtomTypes();
        int[] expected = new int[m.getAtomCount()];
        for (int i = 0; i < expected.length; i++) {
            // Every carbon is expected to have type 37 and every added hydrogen type 5.
            expected[i] = m.getAtom(i).getAtno() == 6 ? 37 : 5;
        }
        assertArrayEquals(expected, types);
        MMFFEnergyFunction f = new MMFFEnergyFunction(m, file);
        assertGradientMatchesFiniteDifference(f);
    }

    /**
     * Cyanoacetamide N#C-CH2-C(=O)NH2: typing of polar atoms, and a gradient over the straight
     * angle, the donor-acceptor van der Waals pairs and the 1-4 charge pairs.
     */
    @Test
    void cyanoacetamideTypesAndGradient() throws Exception {
        Molecule m = build(new int[] {7, 6, 6, 6, 8, 7},
                new double[][] {{0, 0, 0}, {1.16, 0, 0}, {2.62, 0, 0.05}, {3.3, 1.3, 0}, {2.7, 2.35, 0.05}, {4.65, 1.3, -0.05}},
                new int[][] {{0, 1, 3}, {1, 2, 1}, {2, 3, 1}, {3, 4, 2}, {3, 5, 1}});
        String file = FFProvider.getDefaultParameterFile();
        FFProvider p = new FFProvider(file);
        p.setInputMolecule(m.cloneMolecule());
        int[] types = p.getAtomTypes();
        // Heavy atoms in build order: nitrile N 42, nitrile C 4, CH2 carbon 1, carbonyl C 3, O 7
        // and amide N 10.
        assertArrayEquals(new int[] {42, 4, 1, 3, 7, 10}, java.util.Arrays.copyOf(types, 6));
        for (int i = 6; i < m.getAtomCount(); i++) {
            // The remaining atoms are hydrogens; the first entry in a hydrogen's connection-table
            // row is taken as its neighbour, which gives type 28 on the amide N and 5 on carbon.
            assertEquals(m.getAtom(m.getCtab()[i][0]).getAtno() == 7 ? 28 : 5, types[i]);
        }
        assertGradientMatchesFiniteDifference(new MMFFEnergyFunction(m, file));
    }

    /** Methylsilane: MMFF94 has no C-Si bond parameter, which is reported by an exception. */
    @Test
    void missingBondParameterThrows() throws Exception {
        // Carbon and silicon 1.87 apart with a single bond, both filled with hydrogens;
        // construction must throw IllegalStateException.
        Molecule m = build(new int[] {6, 14}, new double[][] {{0, 0, 0}, {1.87, 0, 0}}, new int[][] {{0, 1, 1}});
        String file = FFProvider.getDefaultParameterFile();
        assertThrows(IllegalStateException.class, () -> new MMFFEnergyFunction(m, file));
    }
}
