package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Reads amino acid residues given by their three-letter codes. A residue is added to a molecule
 * as a contracted superatom S-group named by the code, with attachment point 1 on the amine N
 * and 2 on the carbonyl C.
 */
public class PeptideReader {

    /**
     * Residues: three-letter code and the side chain on the alpha carbon (SMILES), or a whole
     * residue with '*' at the alpha carbon for proline. Glycine has no side chain.
     */
    private static final String[][] RESIDUES = {
        {"Ala", "C"}, {"Arg", "CCCNC(=N)N"}, {"Asn", "CC(=O)N"}, {"Asp", "CC(=O)O"},
        {"Cys", "CS"}, {"Gln", "CCC(=O)N"}, {"Glu", "CCC(=O)O"}, {"Gly", ""},
        {"His", "Cc1c[nH]cn1"}, {"Ile", "C(C)CC"}, {"Leu", "CC(C)C"}, {"Lys", "CCCCN"},
        {"Met", "CCSC"}, {"Phe", "Cc1ccccc1"}, {"Pro", "N1[C*H](CCC1)C=O"}, {"Ser", "CO"},
        {"Thr", "C(C)O"}, {"Trp", "Cc1c[nH]c2ccccc12"}, {"Tyr", "Cc1ccc(O)cc1"},
        {"Val", "C(C)C"}, {"Sec", "C[SeH]"}, {"Pyl", "CCCCNC(=O)C1CC(C)C=N1"}
    };

    /**
     * Gets the residue SMILES of a code: N first and the carbonyl C=O last.
     * @param variant 0 no stereo, 1 L, 2 D
     * @return the SMILES, or null if the code is unknown
     */
    static String residueSmiles(String code, int variant) {
        for (int i = 0; i < RESIDUES.length; i++) {
            if (RESIDUES[i][0].equals(code)) {
                String side = RESIDUES[i][1];
                // Glycine's empty entry gives the fixed chain "NCC=O", so the variant has no
                // effect on it.
                if (side.length() == 0) {
                    return "NCC=O";
                }
                // Variant 1 writes "C@@" and variant 2 "C@". Any other value falls back to a plain
                // "C" with no stereo mark.
                String ca = variant == 1 ? "C@@" : variant == 2 ? "C@" : "C";
                if (side.indexOf('*') >= 0) {
                    // Proline's entry already holds its N and C=O, and only the '*'-marked alpha
                    // carbon is rewritten. For example, variant 1 gives "N1[C@@H](CCC1)C=O".
                    return side.replace("C*H", variant == 0 ? "CH" : ca + "H");
                }
                // For example, Ala with variant 1 gives "N[C@@H](C)C=O": N first and the carbonyl
                // oxygen last, which threeLetterStrToSgroup relies on.
                return "N[" + ca + "H](" + side + ")C=O";
            }
        }
        return null;
    }

    /**
     * Adds a residue to a molecule as a contracted superatom S-group.
     * @param mol the molecule
     * @param code three-letter code, such as "Ala"
     * @param variant 0 unspecified, 1 the L form, 2 the D form
     * @return the superatom of the residue
     * @throws MolFormatException if the code is not an amino acid
     */
    public SgroupAtom threeLetterStrToSgroup(Molecule mol, String code, int variant)
            throws MolFormatException {
        String smiles = residueSmiles(code, variant);
        if (smiles == null) {
            throw new MolFormatException("Unknown amino acid: " + code);
        }
        Molecule res = MolImporter.importMol(smiles, "smiles");
        int n = res.getAtomCount();
        // The residue atoms are remembered before fusing, so they can still be addressed once they
        // belong to mol.
        MolAtom[] atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = res.getAtom(i);
        }
        mol.fuse(res, false);
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        sg.setSubscript(code);
        for (int i = 0; i < n; i++) {
            mol.setSgroupParent(atoms[i], sg, true);
        }
        // Attachment points rely on the SMILES atom order. Atom 0 is the amine N, and since every
        // residue SMILES ends in "C=O", atom n-2 is the carbonyl C and n-1 its O. For glycine,
        // "NCC=O" gives n=4 and the carbonyl C at index 2.
        atoms[0].setAttach(1);
        atoms[n - 2].setAttach(2);
        sg.contract(0);
        return (SgroupAtom) sg.getSuperAtom();
    }
}
