/*
 * Turns D/L stereo descriptors into amino-acid configurations across the tree. Substituents are
 * handled before their parent. Each D/L stereo locant becomes the configuration of an AminoAcid;
 * on any other structure it raises MolNameFormatException.
 */
package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.MolNameFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.parse.data.AminoAcid;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;

public class DLConfigChecker implements Refactoring<Structure> {
   
    public boolean checkTree(Structure structure) {
        if (structure == null) {
            return false;
        }
        boolean changed = false;
        
        for (int i = 0; i < structure.substituentCount(); i++) {
            changed |= checkTree(structure.getSubstituent(i));
        }
        
        for (int i = 0; i < structure.getStereoLocants().size(); i++) {
            StereoNumber sn = (StereoNumber)structure.getStereoLocants().getLocant(i);
            
            if (sn.isDLconfiguration()) {
                if (!(structure instanceof AminoAcid)) {
                    throw new MolNameFormatException("Invalid stereo descriptor: " + sn);
                }
                ((AminoAcid)structure).setConfiguration(sn.getStereoData());
                // The post-decrement steps back after removal so the locant shifted into slot i is
                // still checked. The cast above expects each stereo locant to be a StereoNumber.
                structure.getStereoLocants().removeLocant(i--);
                changed = true;
            }
        }
        
        return changed;
    }
}
