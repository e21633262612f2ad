/*
 * Generates the annotated SMILES for a helicene of multiplier fused rings. The first ring opens
 * with closure 1, a chain opens one new closure per extra ring, four outer atoms follow, and the
 * way back closes those closures in reverse before closure 1 ends the string. Annotation text
 * after a space records the atom numbers, with fused atoms numbered like 401.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyHelicene extends PolyRingSystem {

    public PolyHelicene(int length) {
        super(length, false);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.io.formats.name.nameimport.parse.data.PolyRingSystem#build()
     */
    protected String build() {

        char atomCode = 'c';
        int closure = 1;
        int index = 1;
        StringBuffer result = new StringBuffer();
        StringBuffer anns = new StringBuffer(" |$");
        
        result.append(atomCode + "" + closure);
        anns.append(index);
        
        index++;
        
        addAtom(result, anns, -1, atomCode, index, -1);
        for (int i = 0; i < multiplier -1; i++) {
                index++;
            addAtom(result, anns, -1, atomCode, index, -1);
            index++;
            addAtom(result, anns, -1, atomCode, index, -1);
            closure++;
            addAtom(result, anns, closure, atomCode, index, 1);
        }
        
        for (int i = 0; i < 4; i++) {
            index++;
            addAtom(result, anns, -1, atomCode, index, -1);
        }
                
        for (int i = 0; i < multiplier - 1 ; i++) {
            // For multiplier 2 the parts give c1cccc2ccccc21 with numbers 1;2;3;4;401;5;6;7;8;801,
            // and closure is back at 1 for the final append.
            addAtom(result, anns, closure--, atomCode, index, i + 1);
        }
        result.append(closure + "");
        anns.append("$|");
        
        
        return result.toString() + anns.toString();
    }

    public Structure cloneStructure() {
        PolyHelicene result = new PolyHelicene(multiplier);
        cloneProperties(result);
        return result;
    }

}
