/*
 * Produces annotated SMILES for multiplier naphthalene units strung into a chain. The first unit
 * opens ring closure 3, each further unit appends the repeat unit, and a final 3 closes back to
 * the first atom.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyNaphthylene extends PolyRingSystem{

    public PolyNaphthylene(int multiplier) {
        super(multiplier, false);
    }
    
    protected String build(){
        String repeatUnit = "c1cc2ccccc2cc1";
        int last = 6 * multiplier;
        int start = 6;
        StringBuffer result = new StringBuffer("");
        StringBuffer anns = new StringBuffer(" |$");
        result.append("c13cc2ccccc2cc1");
        anns.append(""+ (last - 1) +"02;"+ last+";"+last+"01;");
        anns.append("1;2;3;4;401;5;501;");

        for(int i = 0; i < multiplier - 1; i++){
            result.append(repeatUnit);
            // Each unit numbers its atoms from start onward and leaves start six higher: with
            // start 6 the unit gets 502;6;601;7;8;9;10;1001;11;1101, and the next unit begins at
            // 12.
            anns.append(""+ (start - 1) +"02;"+ start+";"+start+"01;");
            anns.append("" + (++start) + ";" + (++start) + ";" + (++start) + ";" + (++start) + ";");
            anns.append("" + start + "01;" + (++start) + ";" + (start++) + "01;");
            
        }
        result.append("3");
        // Drops the trailing semicolon left by the last annotation group.
        anns.delete(anns.length()-1, anns.length());
        anns.append("$|");
        return result.toString() + anns.toString();
    }
    
    public Structure cloneStructure(){
        PolyNaphthylene cloned = new PolyNaphthylene(multiplier);
        cloneProperties(cloned);
        return cloned;
    }
  
}
