package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyaLene extends PolyRingSystem {

    public PolyaLene(int multiplier) {
        super(multiplier, false);
    }

    protected String build() {
        char a = 'C';
        int index = 1;
        StringBuffer result = new StringBuffer();
        StringBuffer anns = new StringBuffer("|$");
        // maintains information about the alternating bonds
        boolean shouldPlaceDoubleBond = false;
        result.append(a + "1=");
        anns.append(index);


        // The first arm gets multiplier minus 3 atoms, for example one atom when multiplier is 4.
        for (int i = 0; i < multiplier - 3 ; i++) {
            index++;
            addAtom(result, anns, -1, a, index, -1);

            // TODO: check for double bond opportunity
            if (shouldPlaceDoubleBond) {
                result.append('=');
            }

            shouldPlaceDoubleBond = !shouldPlaceDoubleBond;
        }

        // Closure 2 opens here and is closed by the second addAtom call with closure 2, forming
        // the inner ring.
        addAtom(result, anns, 2, a, index, 1);

        // TODO: check for double bond opportunity
        if (shouldPlaceDoubleBond) {
            result.append('=');
        }

        shouldPlaceDoubleBond = !shouldPlaceDoubleBond;
        
        for (int i = 0; i < multiplier - 2; i++) {

            index++;
            addAtom(result, anns, -1, a, index, -1);

            // TODO: check for double bond opportunity
            
            if (shouldPlaceDoubleBond) {
                result.append('=');
            }
            shouldPlaceDoubleBond = !shouldPlaceDoubleBond;
        }

        addAtom(result, anns, 2, a, index, 1);

        // TODO: check for double bond opportunity
        if (shouldPlaceDoubleBond) {
            result.append('=');
        }

        // Closing ring 1 links the last atom back to the first; the trailing space separates the
        // SMILES from the annotations.
        result.append("1 ");
        anns.append("$|");
        return result.toString() + anns.toString();
    }

    public Structure cloneStructure() {
        PolyaLene result = new PolyaLene(multiplier);
        cloneProperties(result);
        return result;
    }

    /**
     * Checks whether the multiplier is valid.
     * 
     * @return true if the multiplier is greater than 2.
     */
    protected boolean isMultiplierValid() {
        // At least three is required so that both chain loops can build a valid ring system.
        return multiplier > 2;
    }
}
