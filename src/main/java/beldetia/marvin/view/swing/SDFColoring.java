package beldetia.marvin.view.swing;

import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class used to support the ViewPanel to color the atoms depending on their role using an SD property
 */
public class SDFColoring{
 
    private ViewPanel vpan;
    private String         sdfColoringPropertyTag = null;
    private Properties     sdfColoringProps = null;
    private ArrayList      colorKeys = null;

    /** Creates a new SDFColoring instance
     *
     * @param vpan Viewpanel which use this instance
     * @param tag SDFile property which stores role information
     * @param props Role-color pairs
     */
    public SDFColoring(ViewPanel vpan, String tag, Properties props){
        this.vpan = vpan;
        sdfColoringPropertyTag = tag;
        sdfColoringProps = props;
    }


    /** Initializes the SDFColoring. Withdraw the role names which are possible properties from the Properties object and set the specific colors to the atomsets.
     */
    public void init(){

        if(sdfColoringPropertyTag != null && sdfColoringProps != null){
            //setup color palette
            colorKeys = new ArrayList();
            String key;
            String cpar;
            Color col;
            for(Enumeration enumeration = sdfColoringProps.keys(); enumeration.hasMoreElements(); ){
                key = (String)enumeration.nextElement();
                cpar = sdfColoringProps.getProperty(key);
                try{
                    col = ColorParser.parseColor(cpar);
                } catch(IllegalArgumentException iae){
                    System.err.println("Unknown color string: \""+cpar+"\".");
                    col = Color.black;
                }
                // "other" maps to set 63 and "empty" to set 0; every other key is a role and takes
                // the next free set number.
                if(key.equals("other"))
                    vpan.setAtomSetColor(63, col);
                else if(key.equals("empty"))
                    vpan.setAtomSetColor(0, col);
                else{
                    vpan.setAtomSetColor(colorKeys.size()+1, col);
                    // Roles are stored with their "/" parts sorted, so "b/a" and "a/b" are the
                    // same role.
                    colorKeys.add(orderTokens(key, "/" ));
                }
            }
        }
    }


    /**
     * Applies the SD coloring according to the current
     * {@link #sdfColoringPropertyTag SDFcoloring property} name setting
     * and {@link #sdfColoringProps coloring rules}.
     *
     * @return	<tt>true</tt> if atom set information is added, otherwise <tt>false</tt>.
     */
    public boolean perform(MDocument doc){
        boolean isModified = false;
        Molecule mainmol = (Molecule)doc.getMainMoleculeGraph();
        Molecule mol = doc.getPrimaryMolecule();
        if(sdfColoringPropertyTag != null){
            String all_atoms_prop = mainmol.getProperty(sdfColoringPropertyTag);
            if(all_atoms_prop != null){
                StringTokenizer st = new StringTokenizer(all_atoms_prop, ";", true);
                ArrayList al = new ArrayList();
                String token; 
                // The tokenizer returns the ";" delimiters too, so an empty entry is added
                // whenever two semicolons meet or the string starts or ends with one; example:
                // "a;;b;" gives "a", "", "b", "".
                boolean lastIsSemi = true; //this is semi virtually before the string :)
                while(st.hasMoreTokens()){
                    token = st.nextToken();
                    if(token.equals(";")){
                        if(lastIsSemi)
                            al.add(new String());
                        lastIsSemi = true;
                    }
                    else{
                        lastIsSemi = false;
                        al.add(token);
                    }
                }
                if(lastIsSemi)
                    al.add(new String());
                // Nothing is colored unless there is exactly one entry per atom of the primary
                // molecule.
                if(al.size() != mol.getAtomCount()){
                    System.err.println("Warning : Property count and molecule number mismatch.");
                }
                else{
                    int ix;
                    for(int i=0; i<al.size(); i++){
                        token = (String)al.get(i);
                        // Atoms with an empty entry keep their current set.
                        if(token.length() > 0){
                            token = orderTokens(token, "/");
                            al.set(i, token);
                            // colorKeys is set only by init, so init must run before perform; an
                            // unknown role falls back to set 63, the "other" color.
                            ix = colorKeys.indexOf(token);
                            if(ix != -1)
                                mol.getAtom(i).setSetSeq(ix+1);
                            else{
                                mol.getAtom(i).setSetSeq(63);
                            }
                            isModified = true;
                        }
                    }
                }
            }
        }
        return isModified;
    }



    private static String orderTokens(String cont, String ddel){
        String res = null;
        if(ddel==null)
            return res;
        if(ddel.length()==0)
            return res;
        // Only the first character of the delimiter is used for splitting, while the whole
        // delimiter is used for joining.
        StringTokenizer st = new StringTokenizer(cont, ddel.substring(0,1));
        ArrayList toks = new ArrayList();
        while(st.hasMoreTokens()){
            toks.add(st.nextToken());
        }
        Collections.sort(toks);
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<toks.size(); i++){
            if(i > 0)
                sb.append(ddel);
            sb.append((String)toks.get(i));
        }
        return sb.toString();
    }

}
