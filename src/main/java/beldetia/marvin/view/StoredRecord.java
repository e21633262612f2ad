/*
 * Holds the cached state of one stored entry: a main document, field documents and their keys,
 * painters, centers, selected atoms, atom and bond set sequences, and label and text arrays. The
 * accessors store and return the given array references as they are, so callers and this record
 * share the same arrays.
 */
package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.util.List;

class StoredRecord{
    /**
     * Reset to 0 by clearDoc; isEmpty counts the record as empty only while it is 0.
     */
    private int accessQueueIndex = 0;
    /**
     * Only ever set to true; no method clears it, and a fixed record never counts as empty.
     */
    private boolean fixed = false;    
    private MDocument mainDocument;
    private MDocument[] fieldDocuments;
    private String[] fieldDocumentKeys;
    private MolPainter[] moleculePainters;
    private DPoint3[] moleculeCenters;
    private int[][] selectedAtoms;
    private int[][] atomSetSeqs;
    private List<int[]>[] bondSetSeqs;
    private String[] labLabels;    
    private String[] txtStrings;
    private boolean[] txtEnabled;
    public StoredRecord(MDocument doc){
        mainDocument = doc;
        fieldDocuments = null;
        fieldDocumentKeys = null;
        moleculeCenters = null;
        selectedAtoms = null;
        atomSetSeqs = null;
        bondSetSeqs = null;
    }
    /**
     * The label, text and enabled arrays are not checked, so a record holding only those still
     * counts as empty.
     */
    public boolean isEmpty(){
        return
            accessQueueIndex==0 &&
            !fixed &&
            mainDocument == null &&
            fieldDocuments == null &&
            fieldDocumentKeys == null &&
            moleculePainters == null &&
            moleculeCenters == null &&
            selectedAtoms == null &&
            atomSetSeqs == null &&
            bondSetSeqs == null;            
    }
    /**
     * Drops the documents, painters and centers and resets the queue index. It keeps the fixed
     * flag, the selected atoms, the atom and bond set sequences and the text arrays, so isEmpty
     * becomes true afterwards only if those are unset as well.
     */
    public void clearDoc(){
        mainDocument = null;
        fieldDocuments = null;
        fieldDocumentKeys = null;
        moleculePainters = null;
        moleculeCenters = null;
        accessQueueIndex = 0;
    }
    public int getAccessQueueIndex(){ return accessQueueIndex; }
    public void setAccessQueueIndex(int i){ accessQueueIndex = i; }
    public boolean isFixed(){ return fixed; }
    public void setFixed(){ fixed = true; }
    public MDocument getMainDocument(){ return mainDocument; }
    public void setMainDocument(MDocument doc){ mainDocument = doc; }
    public MDocument[] getFieldDocuments(){ return fieldDocuments; }
    public void setFieldDocuments(MDocument[] arr){ fieldDocuments = arr; }
    public String[] getFieldDocumentKeys(){ return fieldDocumentKeys; }
    public void setFieldDocumentKeys(String[] arr){ fieldDocumentKeys = arr; }
    public MolPainter[] getMolPainters(){ return moleculePainters; }
    public void setMolPainters(MolPainter[] molpainters){ moleculePainters = molpainters; }
    public DPoint3[] getMolCenters(){ return moleculeCenters; }
    public void setMolCenters(DPoint3[] centers){ moleculeCenters = centers; }
    public int[][] getSelectedAtoms(){ return selectedAtoms; }
    public void setSelectedAtoms(int[][] atoms){ selectedAtoms = atoms; }
    public int[][] getAtomSetSeqs(){ return atomSetSeqs; }
    public void setAtomSetSeqs(int[][] atoms){ atomSetSeqs = atoms; }
    public List<int[]>[] getBondSetSeqs(){ return bondSetSeqs; }
    public void setBondSetSeqs(List<int[]>[] bonds){ bondSetSeqs = bonds; }
    public String[] getLabels(){ return labLabels; }
    public void setLabels(String[] labels){ labLabels = labels; }
    public String[] getTxtStrings(){ return txtStrings; }
    public void setTxtStrings(String[] strings){ txtStrings = strings; }
    public boolean[] getTxtEnabled(){ return txtEnabled; }
    public void setTxtEnabled(boolean[] enabled){ txtEnabled = enabled; }
}
