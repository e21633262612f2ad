/*
 * Base for fused ring systems with retained names. create tries Polyacene, Polyalene,
 * Polyphenylene and Polyhelicene in that order and returns the first non-null result, or null if
 * none applies.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

abstract class SpecialFusedRingSystem extends SimplePart {
    /**
     * The ring system passed to create, kept for use by subclasses.
     */
    RingSystem rs;

    static SpecialFusedRingSystem create(Molecule query, int[] atomIndexMap, RingSystem ringSystem) {
        SpecialFusedRingSystem system = Polyacene.create(query, atomIndexMap, ringSystem);
        if (system != null) {
            return system;
        }
        SpecialFusedRingSystem system2 = Polyalene.create(query, atomIndexMap, ringSystem);
        if (system2 != null) {
            return system2;
        }
        SpecialFusedRingSystem system3 = Polyphenylene.create(query, atomIndexMap, ringSystem);
        if (system3 != null) {
            return system3;
        }
        SpecialFusedRingSystem system4 = Polyhelicene.create(query, atomIndexMap, ringSystem);
        if (system4 != null) {
            return system4;
        }
        return null;
    }

    SpecialFusedRingSystem(Molecule query, int[] atomIndexMap, RingSystem ringSystem) {
        super(query, atomIndexMap);
        this.rs = ringSystem;
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    boolean hasRetainedName() {
        return true;
    }

    /**
     * These systems never report a saturated base, unlike SimplePart's default of true.
     */
    @Override
    boolean hasSaturatedBase() {
        return false;
    }
}
