/*
 * Builds naphthalene by hand as two six-membered rings sharing a bond, loads the SSSR module by
 * name through MarvinModule, and drives it through CallbackIface string commands, first setGraph
 * and then findSSSR.
 */
package beldetia.marvin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

/** Ring perception reached the way the gearch cache reaches it: MarvinModule.load("SSSR"). */
class SSSRModuleTest {

    @Test
    void naphthaleneHasTwoSixRings() {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[10];
        // Atoms are placed at distinct points on the unit circle; the rings are defined by the
        // bond list below.
        for (int i = 0; i < 10; i++) {
            m.add(a[i] = new MolAtom(6, Math.cos(i), Math.sin(i), 0));
        }
        // Ring 0-1-2-3-4-5 and ring 4-6-7-8-9-5 share the bond 4-5; 11 bonds on 10 atoms in one
        // piece give exactly 2 smallest rings.
        int[][] bonds = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}, {4, 6}, {6, 7}, {7, 8}, {8, 9}, {9, 5}};
        for (int[] b : bonds) {
            m.add(new MolBond(a[b[0]], a[b[1]]));
        }
        CallbackIface sssr = (CallbackIface) MarvinModule.load("SSSR", null);
        assertNotNull(sssr);
        // setGraph must come before findSSSR, which returns one atom-index array per ring.
        sssr.callback("setGraph", m.smol());
        int[][] rings = (int[][]) sssr.callback("findSSSR", null);
        assertEquals(2, rings.length);
        assertEquals(6, rings[0].length);
        assertEquals(6, rings[1].length);
    }
}
