/*
 * Tests ChemicalFingerprint on small carbon chains built in code, using the default CFParameters.
 * It checks that similar structures come out closer, that the text and byte forms round-trip, and
 * that XML parameters are read and bad ones rejected.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

class ChemicalFingerprintTest {

    /** Carbon chain (ring if closed) with optional oxygen at the end; single bonds. */
    private static Molecule chain(int n, boolean ring, boolean oxygen) {
        Molecule m = new Molecule();
        MolAtom prev = null;
        // Each new carbon is bonded to the one before it. prev ends on the last carbon, and both
        // the ring closure and the oxygen attach there.
        for (int i = 0; i < n; i++) {
            MolAtom a = new MolAtom(6);
            m.add(a);
            if (prev != null) {
                m.add(new MolBond(prev, a));
            }
            prev = a;
        }
        if (ring) {
            // Closes the ring from the last carbon back to atom 0; chain(6, true, false) is
            // cyclohexane.
            m.add(new MolBond(prev, m.getAtom(0)));
        }
        if (oxygen) {
            MolAtom o = new MolAtom(8);
            m.add(o);
            m.add(new MolBond(prev, o));
        }
        return m;
    }

    private static ChemicalFingerprint fp(CFParameters p, Molecule m) throws MDGeneratorException {
        ChemicalFingerprint f = new ChemicalFingerprint(p);
        f.generate(m);
        return f;
    }

    @Test
    void similarStructuresAreCloserThanDifferentOnes() throws Exception {
        CFParameters p = new CFParameters();
        ChemicalFingerprint hexanol = fp(p, chain(6, false, true));
        ChemicalFingerprint pentanol = fp(p, chain(5, false, true));
        ChemicalFingerprint cyclohexane = fp(p, chain(6, true, false));
        // A separately generated copy of the same structure is at dissimilarity 0 under metric 0.
        assertEquals(0, hexanol.getDissimilarity(fp(p, chain(6, false, true)), 0));
        // Pentanol differs from hexanol by one carbon, while cyclohexane lacks the oxygen and
        // closes a ring, so it must be farther away.
        assertTrue(hexanol.getDissimilarity(pentanol, 0) < hexanol.getDissimilarity(cyclohexane, 0));
        assertTrue(hexanol.getDissimilarity(pentanol, 1) > 0);    // Euclidean
        // text and byte forms give back the same bits
        ChemicalFingerprint copy = new ChemicalFingerprint(p);
        // fromString restores the bits from the text form; a Tanimoto value of 0 against the
        // source means the bits are identical.
        copy.fromString(hexanol.toString());
        assertEquals(0, copy.getTanimoto(hexanol));
        // The same object is reused, so fromData replaces the bits read by fromString before the
        // int arrays are compared.
        copy.fromData(pentanol.toData());
        assertArrayEquals(pentanol.toIntArray(), copy.toIntArray());
        // 1024 bits make 32 ints at 36 characters each, so the binary string is 1152 characters
        // long.
        assertEquals(1024 / 32 * 36, hexanol.toBinaryString().length());
    }

    @Test
    void xmlParametersAreReadAndChecked() throws Exception {
        String xml = "<ChemicalFingerprintConfiguration Version=\"0.1\">"
            + "<Parameters Length=\"64\" BondCount=\"2\" BitCount=\"1\"/>"
            + "<ScreeningConfiguration><ParametrizedMetrics>"
            + "<ParametrizedMetric Name=\"Asym\" Metric=\"Tanimoto\" Threshold=\"0.5\" AsymmetryFactor=\"0.9\"/>"
            + "</ParametrizedMetrics></ScreeningConfiguration>"
            + "</ChemicalFingerprintConfiguration>";
        // The root element ChemicalFingerprintConfiguration selects the descriptor class that
        // newInstanceFromXML builds.
        ChemicalFingerprint f = (ChemicalFingerprint) MolecularDescriptor.newInstanceFromXML(xml);
        CFParameters p = (CFParameters) f.getParameters();
        assertEquals(64, p.getLength());
        assertEquals(2, p.getBondCount());
        assertEquals(1, p.getParametrizedMetricCount());
        // The metric with an AsymmetryFactor makes the parameters asymmetric, and its Threshold of
        // 0.5 becomes the threshold.
        assertTrue(p.isAsymmetric());
        assertEquals(0.5f, p.getThreshold());
        f.generate(chain(3, false, false));
        // A length of 64 bits is stored in 2 ints.
        assertEquals(2, f.toIntArray().length);
        // C-C-C has 3 paths (C, CC, CCC): at most 3 bits
        assertTrue(f.getBrightness() >= 1 && f.getBrightness() <= 3);
        // Each replacement breaks one thing (length 100, version 99.0, or a Cosine metric) and
        // must be rejected.
        assertThrows(MDParametersException.class, () -> new CFParameters(xml.replace("64", "100")));
        assertThrows(MDParametersException.class, () -> new CFParameters(xml.replace("0.1", "99.0")));
        assertThrows(MDParametersException.class,
            () -> new CFParameters(xml.replace("Metric=\"Tanimoto\"", "Metric=\"Cosine\"")));
        assertThrows(MDParametersException.class, () -> MolecularDescriptor.newInstanceFromXML("<Foo/>"));
    }
}
