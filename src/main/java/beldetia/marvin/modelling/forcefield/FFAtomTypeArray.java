package beldetia.marvin.modelling.forcefield;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** This class is an MMFF94 atom type expert.
 * It holds atom typing rules read from an xml file,
 * each rule given as a SMILES-encoded pattern.
 * If A represents an instance of FFAtomTypeArray
 * then every time when the atom type of a new molecule is required
 * it can be obtained by calling the A.getMoleculeProp(Molecule mol) method.
 *
 */

public class FFAtomTypeArray {

	private Vector <FFAtomType> atomtypes=new Vector <FFAtomType>();
	private double []fcharge; 
	
	public void addAtomType(Molecule mol,int type){
		FFAtomType at=new FFAtomType(mol,type);
		atomtypes.add(at);
		
	}
	public void addAtomType(String smiles,int type) throws IOException{
		SmilesImport s=new SmilesImport();
		Molecule mol=new Molecule();
		s.readMol(smiles, mol);
		addAtomType(mol,type);
	}
	
	public FFAtomType getAtomType(int i){
		return atomtypes.get(i);
	}
	
	public MoleculeTypeCharge getMoleculeProp(Molecule mol){
		// Aromatizes and adds explicit hydrogens to mol in place before the arrays are sized, so
		// the result has one entry per atom, hydrogens included.
		mol.aromatize(1);
		mol.hydrogenize(true);
		int [] tt=new int[mol.getAtomCount()];
		double [] qqt=new double[mol.getAtomCount()];
		Substructure3DSearch ss=new Substructure3DSearch();
		ss.setIgnoreCharge(false);
		ss.setIgnoreQueryProperties(false);
		// Matching is topological only; 3D coordinates of mol are not compared.
		ss.setIgnoreGeometryMatching(true,0.0);
		ss.setTarget(mol);
		// Rules run in file order and a later match overwrites an earlier one, so the last
		// matching rule wins; unmatched atoms keep type 0 and charge 0.
		for(int q=0;q<atomtypes.size();q++){
			Molecule mol2=new Molecule();
			ss.setQuery(getAtomType(q).getMolecule());
			if (ss.findFirst()){
				do{
					int [] h=ss.getResult();
					if (h==null)break;
					int index=getAtomType(q).getLabel();
					// The label is an atom index within the rule pattern; h maps it to the target
					// atom.
					tt[h[index]]=getAtomType(q).getType();
					// fcharge is indexed by rule number; rules without a charge entry give charge 0.
					qqt[h[index]]=(fcharge!=null && q<fcharge.length)?fcharge[q]:0.0;
				}while(ss.findNext());
			}
			
		}
		MoleculeTypeCharge q=new MoleculeTypeCharge();
		q.setMolAtomTypes(tt);
		q.setMolFormalCharges(qqt);
		
		return q;
	}
	
	public FFAtomTypeArray(String filename) 
		throws ParserConfigurationException, SAXException, IOException
	{
		XML2FF atomtypefile=new XML2FF(filename);
		atomtypefile.readAtomtypes();
		for(int q=0;q<atomtypefile.smiles.length;q++){
			String smiles=atomtypefile.smiles[q];
			int type=atomtypefile.type[q];
			addAtomType(smiles,type);
		}
		fcharge=atomtypefile.fcharge;
	}

	public FFAtomTypeArray(){
		
	}
}
