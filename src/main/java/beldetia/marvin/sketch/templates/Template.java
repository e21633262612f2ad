package beldetia.marvin.sketch.templates;

import beldetia.struc.Molecule;

/**
 * A template molecule with its name and abbreviations.
 */
public final class Template implements java.io.Serializable {

    public static final String ABBREVIATION = "abbreviation";
    public static final String RIGHT_ABBREVIATION = "right_abbreviation";
    public static final String ROTATION_UNIT = "rotation.unit";

    private Molecule molecule;
    private String   longName;
    private String   leftAbbreviation;
    private String   rightAbbreviation;
    private int      rotationUnit;

    private boolean  editable = false;

    /**
     * Outside this class only the constructor taking a Molecule can be used.
     */
    private Template(){
    }

    /**
     * Builds a template from the molecule's name and properties. A single-atom molecule with an
     * empty name is named by its alias, or by its symbol if the alias is null.
     */
    public static Template createTemplate(Molecule mol) {
        Template t = new Template(mol);
        t.setLongName(mol.getName());
        if ("".equals(mol.getName()) && mol.isAtom()) {
            t.setLongName(mol.getAtom(0).getAliasstr());
            if (t.getLongName() == null) {
                t.setLongName(mol.getAtom(0).getSymbol());
            }
        }
        // The ABBREVIATION property wins over the first Sgroup subscript. A null result leaves the
        // left abbreviation unset.
        t.setLeftAbbreviation(getAbbreviation(mol));
        t.setRightAbbreviation(mol.getProperty(RIGHT_ABBREVIATION));
        t.setRotationUnit(mol.getProperty(ROTATION_UNIT));
        return t;
    }

    /**
     * Returns the ABBREVIATION property if present, else the first Sgroup subscript, else null.
     */
    public static String getAbbreviation(Molecule m) {
        String s = null;
        if (m.getSgroupLigands() != null) {
            s = m.getSgroup(0).getSubscript();
        }
        String abr = m.getProperty(ABBREVIATION);
        return abr != null ? abr : s;
    }

    /**
     * Writes both places, so a later getAbbreviation reads back this value.
     */
    public static void setAbbreviation(Molecule m, String abbr) {
        if (m.getSgroupLigands() != null) {
            m.getSgroup(0).setSubscript(abbr);
        }
        m.setProperty(ABBREVIATION, abbr);
    }

    /**
     * Creates template instance from the molecule.
     * @param m
     */
    public Template(Molecule m) {
        molecule = m;
    }

    /**
     * Returns the molecule of the template.
     * @return
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Returns the long name of the molecule.
     * @return
     */
    public String getLongName() {
        return longName;
    }

    /**
     * Sets the name of the template.
     * @param name new name of the molecule
     */
    public void setLongName(String name) {
        // The molecule is renamed too, keeping its name and longName in step.
        molecule.setName(name);
        this.longName = name;
    }

    /**
     * Returns the abbreviation shown at left.
     * @return
    */
    public String getLeftAbbreviation() {
        return leftAbbreviation;
    }

    /**
     * Sets the abbreviation for the template molecule.
     * @param abbr
     */
    public void setLeftAbbreviation(String abbr) {
        // Null is ignored, so the previous abbreviation and the molecule stay unchanged.
        if (abbr != null) {
            this.leftAbbreviation = abbr;
            setAbbreviation(molecule, abbr);
        }
    }

    /**
     * Returns the abbreviation shown at right.
     * @return
     */
    public String getRightAbbreviation(){
        return rightAbbreviation;
    }

    /**
     * Sets the abbreviation for the template molecule to be shown at right side.
     * @param str
     */
    public void setRightAbbreviation(String str) {
        rightAbbreviation = str;
    }

    /**
     * Returns the rotation unit property
     * @return
     */
    public int getRotationUnit() {
        return rotationUnit;
    }

    /**
     * Sets the rotation unit of the Template.
     * It is need for the application of rotations.
     * @param str
     */
    public void setRotationUnit(String str) {
        // A null or non-numeric value keeps the current unit (0 by default). For example, "90"
        // gives 90 and "abc" changes nothing.
        if (str == null) {
            return;
        }
        try {
            rotationUnit = Integer.parseInt(str);
        } catch(NumberFormatException nfe) {
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Specifies if the template is changeable, can be removed.
     * @param editable
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

}
