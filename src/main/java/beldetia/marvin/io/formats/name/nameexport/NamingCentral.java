/*
 * Builds a chemical name for a molecule and, separately, assigns locant numbers to its atoms.
 * getName canonicalizes the molecule, rejects unsupported input, then analyses it into parts,
 * names the resulting compound, rewrites systematic fragments into retained names and may add a
 * "rel-" prefix. getNumbering runs the same analysis and reads the locants of the best numbering
 * of each part. Analysis writes shared static state: SubmoleculeBuilder.globalMolecule,
 * topologyAnalyser, relativeStereoSwapRS and GroupSearch.calls. In the shown callers this only
 * happens while holding lock.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.Iterator;

public class NamingCentral {
    static final Object lock = new Object();
    static int relativeStereoSwapRS;
    static TopologyAnalyser topologyAnalyser;
    static boolean foreignCall = false;

    /**
     * Reads the molecule last stored by analyse, so it only makes sense after analyse. It returns
     * false as soon as one chiral atom has a stereo group type other than 2. A molecule without
     * chiral atoms gives true.
     */
    static boolean isAllRelativeStereo() {
        for (int i = SubmoleculeBuilder.globalMolecule.getAtomCount(); --i >= 0;) {
            MolAtom atom = SubmoleculeBuilder.globalMolecule.getAtom(i);
            if (Chem.getChirality(atom) != 0 && atom.getStereoGroupType() != 2) return false;
        }
        return true;
    }

    /**
     * Any failure, including the unsupported-radical error from checkSupport, is rethrown wrapped
     * in IUPACNamer.Error. An empty molecule returns "" before canonicalization.
     */
    String getName(Molecule mol) throws IUPACNamer.Error {
        if (mol.getAtomCount() == 0) return ""; // empty string for empty molecules

        try {
            mol = Canonicalizer.canonicalize(mol,true);
            checkSupport(mol);
            synchronized (lock) {
                // These counters are static, so they are reset inside the lock before each naming
                // run.
                relativeStereoSwapRS = 0;
                GroupSearch.calls = 0;
                String name = rewrite(new Compound(analyse(mol)).getName());
                if (relativeStereoSwapRS != 0 && isAllRelativeStereo()) name = "rel-" + name;
                return name;
            }
        } catch (Throwable th) {
            throw new IUPACNamer.Error("Name generation failed", th);
        }
    }

    void checkSupport(Molecule mol) {
        if (multipleRadicals(mol)) throw new IUPACNamer.UnsupportedError("Multiple " +
            "radicals are not supported");
    }
    
    /**
     * Stops at the second atom with a nonzero radical count. One atom carrying several radicals
     * counts only once, so it passes.
     */
    private boolean multipleRadicals(Molecule mol) {
        boolean radicalAtomFound = false;
        for (int i = mol.getAtomCount(); --i >= 0;) {
            if (mol.getAtom(i).getRadicalCount() > 0) {
                if (radicalAtomFound) return true;
                else radicalAtomFound = true;
            }
        }
        return false;
    }
    
    static Part[] analyse(Molecule mol) {
        // The global molecule is set before the analyser is built. isAllRelativeStereo later reads
        // this same molecule.
        SubmoleculeBuilder.globalMolecule = mol;
        topologyAnalyser = new TopologyAnalyser(mol);
        return topologyAnalyser.analyse();
    }

    String rewrite(String str) {
        // Order matters where one pattern contains another. "ethanoic acid" is a substring of
        // "methanoic acid", so replacing it first would turn "methanoic acid" into "macetic acid".
        // For the same reason each methane/methan form comes before its ethane/ethan form.
        str = StringUtil.replaceAll(str, "methanoic acid", "formic acid");
        str = StringUtil.replaceAll(str, "ethanoic acid", "acetic acid");
        str = StringUtil.replaceAll(str, "methanoate", "formate");
        str = StringUtil.replaceAll(str, "ethanoate", "acetate");
        str = StringUtil.replaceAll(str, "methanamid", "formamid");
        str = StringUtil.replaceAll(str, "ethanamid", "acetamid");
        str = StringUtil.replaceAll(str, "methanenitrile", "formonitrile");
        str = StringUtil.replaceAll(str, "ethanenitrile", "acetonitrile");
        str = StringUtil.replaceAll(str, "methanehydrazid", "formohydrazid");
        str = StringUtil.replaceAll(str, "ethanehydrazid", "acetohydrazid");
        str = StringUtil.replaceAll(str, "methanal", "formaldehyde");
        str = StringUtil.replaceAll(str, "ethanal", "acetaldehyde");
        str = StringUtil.replaceAll(str, "phenylcarbonyl", "benzoyl");
        str = StringUtil.replaceAll(str, "benzenecarbonyl", "benzoyl");
        str = StringUtil.replaceAll(str, "benzene-1-carbonyl", "benzoyl");
        str = StringUtil.replaceAll(str, "-1,4-oxazine", "-oxazine");
        if(Options.traditionalGroups) str = rewriteTraditional(str); //traditional
        // The lookup runs on the fully rewritten string. A hit replaces the whole name.
        String retained =  RetainedFullName.get(str); // retained full names
        if (retained != null) return retained;
        return str;
    }

    String rewriteTraditional(String str) { //traditional
        str = StringUtil.replaceAll(str, "benzene-1,2-dicarboxylate", "phthalate");
        return str;
    }

    /**
     * Returns one locant per atom index, or null when any top-level part cannot be numbered. The
     * previous foreignCall value is restored in finally, so it is reset even if analysis throws.
     */
    public static int[] getNumbering(Molecule molecule) {
        synchronized (lock) {
            boolean orgForeignCall = foreignCall;
            foreignCall = true;
            try {
                Part[] parts = analyse(molecule);
                int[] numbering = new int[molecule.getAtomCount()];
                for (int i = parts.length; --i >= 0;) {
                    if(setAtomNumbering(parts[i], numbering)) continue;
                    return null;
                }
                return numbering;
            } finally {
                foreignCall = orgForeignCall;
            }
        }
    }

    /**
     * Only SimplePart can be numbered. The first of its best numberings supplies the locants,
     * whose entries line up with the part's atoms. Each atom is mapped back to its molecule index.
     * The results of the recursive calls on substituents are ignored, so a substituent that cannot
     * be numbered leaves its entries at 0.
     */
    private static boolean setAtomNumbering(Part part, final int[] numbering) {
        if(!(part instanceof SimplePart)) return false;
        SimplePart simplePart = (SimplePart) part;
        int[][][] numberings = simplePart.bestNumberings(true);
        if(numberings == null || numberings.length == 0) return false;
        int[] locants = numberings[0][1];
        for (int j = simplePart.getAtomCount(); --j >= 0;) {
            numbering[SubmoleculeBuilder.indexOf(simplePart.getAtom(j))] = locants[j];
        }
        if(simplePart.modifiers.substituents != null) {
            for (Iterator i = simplePart.modifiers.substituents.iterator(); i.hasNext();) setAtomNumbering(((Substituent) i.next()).part, numbering);
        }
        return true;
    }

    /**
     * Returns false and leaves every atom unchanged when no numbering exists. Otherwise each atom
     * gets its locant text as an alias string or an extra label.
     */
    public static boolean numberMolecule(Molecule molecule, boolean aliasstr) {
        int[] numbering = getNumbering(molecule);
        if(numbering == null) return false;
        for (int i = numbering.length; --i >= 0;) {
            String locant = Util.locant(numbering[i]);
            MolAtom atom = molecule.getAtom(i);
            if(aliasstr) atom.setAliasstr(locant);
            else atom.setExtraLabel(locant);
        }
        return true;
    }
}
