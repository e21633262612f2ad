package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Cleans molecules in 2D after templates: the first template found in the
 * molecule (substructure search) gives the coordinates of the matching
 * atoms, and only the other atoms get a new layout.
 */
public class TemplateBasedClean {
    private final Molecule[] templates;

    /**
     * @param templates the templates with 2D coordinates, in order of priority
     */
    public TemplateBasedClean(Molecule[] templates) {
        // The array is copied, so later changes to the caller's array do not alter the priority
        // order. Null gives no templates, and clean then always returns -1.
        this.templates = templates == null ? new Molecule[0] : templates.clone();
    }

    /**
     * Cleans the molecule after the first matching template.
     * @param mol the molecule, changed in place
     * @return the index of the template used, -1 if none matched (the
     * molecule is then left as it is)
     */
    public int clean(Molecule mol) throws SearchException {
        StructureSearch s = new StructureSearch();
        s.setTarget(mol);
        for (int i = 0; i < templates.length; i++) {
            // Null and atom-less templates are skipped and never reported as the match.
            if (templates[i] == null || templates[i].getAtomCount() == 0) {
                continue;
            }
            s.setQuery(templates[i]);
            int[] hit = s.findFirst();
            // A hit whose partial clean fails does not end the loop; the next template is tried.
            if (hit != null && mol.partialClean(templates[i], hit, null)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the number of templates */
    public int getTemplateCount() {
        return templates.length;
    }
}
