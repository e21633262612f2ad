/*
 * Generates a SMILES string with a cx atom-label block for a chain of ring atoms closed into
 * nested rings whose count grows with multiplier. isMultiplierValid rejects any multiplier below
 * 2.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyCane extends PolyRingSystem {

    public PolyCane(int multiplier, boolean aromatic) {
        super(multiplier, aromatic);
    }

    @Override
    public Structure cloneStructure() {
        PolyCane retVal = new PolyCane(multiplier, isAromatic);
        cloneProperties(retVal);
        return retVal;
    }

    @Override
    protected String build() {
        int atomChar = (isAromatic ? 'c' : 'C');
        int ringAtom = 1;
        int ring1 = 2;
        StringBuffer smilesString = new StringBuffer();
        StringBuffer cxNumbering = new StringBuffer("|$");
        smilesString.append((char) atomChar + "" + ringAtom); //first atom with twin ring index
        cxNumbering.append(ringAtom);

        for (int i = 0; i < 3; i++) { //the next 3 atoms of the chain
            ringAtom++;
            addAtom(smilesString, cxNumbering, -1, (char) atomChar, ringAtom, -1);
        }
        //the first n atoms
        for (int i = 0; i < multiplier - 1; i++) {
            addAtom(smilesString, cxNumbering, ring1++, (char) atomChar, ringAtom, 1);
            ringAtom++;
            addAtom(smilesString, cxNumbering, -1, (char) atomChar, ringAtom, -1);
        }
        //the middle 2 atoms
        for (int i = 0; i < 2; i++) {
            ringAtom++;
            addAtom(smilesString, cxNumbering, -1, (char) atomChar, ringAtom, -1);
        }
        //the last n atoms
        for (int i = 0; i < multiplier - 1; i++) {
            ringAtom++;
            addAtom(smilesString, cxNumbering, -1, (char) atomChar, ringAtom, -1);
            ring1--;
            addAtom(smilesString, cxNumbering, ring1, (char) atomChar, ringAtom, 1);
        }
        // Closes ring index 1 opened on the first atom. The space separates the SMILES from the
        // label block.
        smilesString.append("1 ");
        cxNumbering.append("$|");
        return smilesString.toString() + cxNumbering.toString();
    }

    @Override
    protected Structure getStructure(int structureIndex) {
        return this;
    }

    @Override
    protected boolean isMultiplierValid() {
        // With a multiplier of 1, both n-atom loops would be skipped.
        return multiplier > 1;
    }

}
