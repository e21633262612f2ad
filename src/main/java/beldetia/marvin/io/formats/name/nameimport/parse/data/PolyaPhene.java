/*
 * Builds the annotated SMILES of a system of multiplier fused rings, using aromatic or aliphatic
 * carbon letters according to isAromatic. The path runs out along one edge, opening ring closures
 * 2, 3 and onward. It then goes round four outer atoms and comes back, closing those closures in
 * reverse, and ends by closing ring 1 to the first atom.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyaPhene extends PolyRingSystem {

    public PolyaPhene(int multiplier, boolean isAromatic) {
        super(multiplier, isAromatic);
    }

    public Structure cloneStructure() {
        PolyaPhene result = new PolyaPhene(multiplier, isAromatic);
        cloneProperties(result);
        return result;
    }

    
    protected String build() {
        char a = isAromatic ? 'c' : 'C';
        int index = 1;
        int closure = 2;
        StringBuffer result = new StringBuffer();
        StringBuffer anns = new StringBuffer("|$");
        result.append(a + "1");
        anns.append(index);
        
        // build the first part
        for (int i = 0; i < 3; i++) {
            index++;
            addAtom(result, anns, -1, a, index, -1);
        }

        // With multiplier 4 this gives a4Count 1 and a1Count 2, which yields 18 atoms with
        // closures 1 to 4 and numbers 1;2;3;4;401;5;6;601;7;701;8;9;10;11;1101;12;1201;1202.
        int a4Count = multiplier % 2 == 0 ? (multiplier -2 ) / 2 : (multiplier -1) / 2;
        
        // a3
        for (int i = 0; i < a4Count - 1; i++) {
            addAtom(result, anns, closure++, a, index, 1);
            
            index++;            
            addAtom(result, anns, -1, a, index, -1);            
        }
        
        // a3->a7
        addAtom(result, anns, closure++, a, index, 1);

        index++;
        addAtom(result, anns, -1, a, index, -1);
        
        index++;
        addAtom(result, anns, -1, a, index, -1);

        // a7
        addAtom(result, anns, closure++, a, index, 1);

        int a1Count = multiplier % 2 == 0 ? a4Count + 1 : a4Count;
        // a1
        for (int i = 0; i < a1Count -1; i++) {
            index++;
            addAtom(result, anns, -1, a, index, -1);
            addAtom(result, anns, closure++, a, index, 1);
        }
        
        // a2

        for (int i = 0; i < 4; i++) {
            index++;
            addAtom(result, anns, -1, a, index, -1);
        }
        
        // a8
        for (int i = 0; i < a1Count -1; i++) {
            addAtom(result, anns, --closure, a, index, 1);
            
            index++;            
            addAtom(result, anns, -1, a, index, -1);            
        }
        
        // a8->a12b
        addAtom(result, anns, --closure, a, index, 1);
        // This atom and the one before it both close rings and take the same index, told apart by
        // the suffixes 01 and 02.
        addAtom(result, anns, --closure, a, index, 2);


        // a12b
        for (int i = 0; i < a4Count - 1; i++) {
            index++;            
            addAtom(result, anns, -1, a, index, -1);            

            addAtom(result, anns, --closure, a, index, 1);
        }
        
        
        // Every closure opened on the way out has been closed by now, so only ring 1 remains to
        // join the last atom to the first.
        result.append("1 ");
        anns.append("$|");
        return result.toString() + anns.toString();
    }
}
