/*
 * Parses the text as SMARTS into a new molecule, retrying it wrapped in brackets when the first
 * parse fails. If the first parse succeeds, a molecule with more than one atom is cleaned in the
 * requested dimension, valence-checked and moved to its center. Parse failures give null; the
 * sample molecule is a single carbon with query string "[]".
 */
package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.formats.MFileFormat;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class SmartsBuilder implements CustomPropertyBuilder {

    public Molecule buildMolecule(String visibleForm, int dim) {
        Molecule mol = null;
        try {
            mol = readMol(visibleForm);
        } catch (IOException e) {
            if (!visibleForm.startsWith("[")) {
                visibleForm = "[" + visibleForm + "]";
                try {
                    return readMol(visibleForm);
                } catch (Exception e2) {
                    return null;
                }
            }
            return null;
        }
        fixMolecule(mol, dim);
        return mol;
    }

    private Molecule readMol(String visibleForm) throws IOException {
        Molecule mol = new Molecule();

        // The bytes come from getBytes() with the platform default charset and are read with the
        // "smarts" format.
        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(visibleForm.getBytes()), "smarts");
        MolImportModule mim = MFileFormat.SMARTS.createImportModule();
        mim.initMolImport(mis);
        mim.readMol(mol);

        return mol;
    }

    private void fixMolecule(Molecule mol, int dim) {
        // Single-atom and empty results are left as parsed.
        if (mol.getAtomCount() > 1) {
            mol.clean(dim, null);
            mol.valenceCheck();
            mol.setLocation(mol.calcCenter());
        }
    }

    public Molecule buildRepresentativeMolecule() {
        MolAtom a = new MolAtom(6);
        a.setQuerystr("[]");
        return new Molecule(null, a);
    }
}
