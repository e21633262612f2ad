package beldetia.calculations;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;

/**
 * This class prepares molecules for pKa increment calculations and drives the training
 * through {@link #calculatepKaIncrements(MolImporter, String, String)}. <p>
 *
 * Every molecule with valid experimental data is transformed the following way: <br>
 * 1. hydrogens are implicitized, <br>
 * 2. the molecule is dearomatized, <br>
 * 3. N+-O- and S+-O- charge pairs are neutralized, <br>
 * 4. the molecule is aromatized again. <p>
 *
 * A property: "pKa<i>X</i>" should be given to the inputed molecules that value of <i>X</i> is an
 * experimental pKa value. The associated atom can be indicated with the "ID<i>X</i>" property. <i>X</i>
 * is an indexer that uses only for bonding to the same pKa values ("pKa1" property is only for "ID1" property).<br>
 * <p>
 * If a pKa model is given, predicted pKa values are calculated as well. If it is not, only the "unknown"
 * increments of the new created train set will be returned.
 */
public class pKaTeaching {

    /**
     * Constructor of the object. <br>
     * It modifies the charges of the given Molecule, neutralizes its ionic charge pairs
     * and implicitizes the hydrogens. <br>
     *
     * @param mol This is specially for the Molecule to modify it in appropriate form.
     */
    private pKaTeaching(Molecule mol) {
        //implicitize the hydrogens
        mol.implicitizeHydrogens(511);

        // The charge pairs are matched on single bonds and rewritten as single or double bonds, so
        // the search runs on the Kekulé form. Aromaticity is restored only after all pairs are
        // handled.
        mol.dearomatize();

        standardizeIonicGroups(mol);

        mol.aromatize(1);

    }

    //neutralizes N+-O- and S+-O- charge pairs
    private void standardizeIonicGroups(Molecule mol) {
        // Walking from the last atom down keeps every unvisited atom reachable when transformIonic
        // removes a hydrogen. The removal only shifts higher indices down by one, and at worst the
        // already neutralized atom is seen again with charge 0.
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 7 && atom.getCharge() == 1) {
                //N
                int radical = atom.getRadical();
                if (radical == 2 || radical == 6 || radical == 10
                ) //skip radical nitrogens
                {
                    continue;
                }
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolAtom oxygen = atom.getLigand(j);
                    if (oxygen.getAtno() == 8) {
                        MolBond oxygenBond = atom.getBond(j);
                        if (oxygenBond.getType() == 1 && oxygen.getCharge() == -1) {
                            transformIonic(mol, atom, oxygen, oxygenBond);
                            // After the first pair the nitrogen is neutral, so at most one oxygen
                            // per nitrogen is converted.
                            break; //not to process same atom again
                        }
                    }
                }
            } else if (atom.getAtno() == 16 && atom.getCharge() == 1) {
                //S
                int ading = 0;
                MolAtom oxygen = null;
                MolBond oxygenBond = null;
                // The downward loop keeps the last match, so with several charged oxygens the one
                // at the lowest bond index is converted.
                for (int j = atom.getBondCount() - 1; j >= 0; j--) {
                    MolAtom ligand = atom.getLigand(j);
                    MolBond ligandBond = atom.getBond(j);
                    if (ligand.getAtno() == 8) {
                        if (ligandBond.getType() == 1 && ligand.getCharge() == -1) {
                            oxygenBond = ligandBond;
                            oxygen = ligand;
                        }
                    } else if (ligand.getAtno() == 6) {
                        // carbon
                        if (ligandBond.getType() == 1 && ligand.getCharge() == 0) {
                            ++ading;
                        }
                    }
                }
                // Only sulfur with at least two neutral, singly bonded carbons is converted; a
                // sulfur with one such carbon keeps its charges.
                if (oxygenBond != null && ading >= 2) {
                    // 2 or more carbons
                    transformIonic(mol, atom, oxygen, oxygenBond);
                }
            }
        }
    }

    /**
     * Turns a charged pair into a neutral bond. If the positive atom has an implicit hydrogen, the
     * bond stays single. If it has an explicit hydrogen that can be removed, that hydrogen is
     * dropped and the bond also stays single. Otherwise the bond becomes double. Both charges are
     * then set to 0 and the valences rechecked.
     */
    private void transformIonic(Molecule mol, MolAtom plus, MolAtom oxygen, MolBond oxygenBond) {

        // Both callers pass an atom with charge +1 as plus, so bonded is plus here.
        MolAtom bonded = (plus.getCharge() > 0) ? plus : oxygen;
        int bondType = 2;
        if (bonded.getImplicitHcount() > 0) {
            //is protonized
            bondType = 1;
        } else {
            for (int j = bonded.getBondCount() - 1; j >= 0; j--) {
                MolAtom n = bonded.getLigand(j);
                if (n.isImplicitizableH(0)) {
                    // The loop stops right after the removal, so the stale bond index j is never
                    // used again.
                    mol.removeAtom(n);
                    bondType = 1;
                    break;
                }
            }
        }
        oxygenBond.setType(bondType);
        plus.setCharge(0);
        oxygen.setCharge(0);
        plus.valenceCheck();
        oxygen.valenceCheck();
    }

    /**
     * Function that is reading out the pKa values from the properties of the molecule.
     *
     * @param mol Given molecule
     *
     * @return Array that has 2 rows: <i>[0][]</i> is pKa value and <i>[1][]</i> is atom index,
     *         or null if the properties are invalid.
     */
    private static double[][] getExperimentalpKaCouples(Molecule mol) {

        // Reads "pKa<X>"/"pka<X>" and "ID<X>"/"id<X>" properties. X and both values must parse as
        // numbers, and every ID must land on an atom that is not an explicit hydrogen. Otherwise
        // null is returned and the caller skips the molecule. IDs are 1-based in the input and
        // 0-based in the result.
        int offset = 1;
        int numH = mol.getExplicitHcount();
        int atcount = mol.getAtomCount();
        // Largest 0-based index once explicit hydrogens are gone; e.g. 12 atoms with 3 explicit H
        // give maxid 8.
        int maxid = atcount - numH - offset;
        int hcount = 0;

        int[] hPositions = new int[numH];

        //find the positions of hydrogenes
        if (numH != 0) {
            for (int i = 0; i < atcount; i++) {
                MolAtom ma = mol.getAtom(i);
                if (ma.getAtno() == 1) {
                    hPositions[hcount] = i;
                    hcount++;
                }
            }
        }


        // Each property fills at most one slot, so arrays sized by the property count cannot
        // overflow.
        int pcount = mol.getPropertyCount();

        int pNum = 0;
        int idNum = 0;
        double[] pKa = new double[pcount];
        int[] pKaId = new int[pcount];
        int[] pKaAtom = new int[pcount];
        int[] idNumbers = new int[pcount];

        for (int i = 0; i < pcount; i++) {

            String key = mol.getPropertyKey(i);
            String type = "";

            //pKa -->
            if (key.length() > 3 && !Character.isDigit(key.charAt(2))) {
                type = key.substring(0, 3);
            } else if (key.length() > 2) {
                type = key.substring(0, 2);
            }
            //<-- pKa
            if (type.equals("pKa") || type.equals("pka")) {
                try {
                    // The text after the three-letter prefix is the pairing index, e.g. "pKa2"
                    // pairs with "ID2".
                    pKaId[pNum] = Integer.parseInt(key.substring(3, key.length()));
                    pKa[pNum] = Double.parseDouble(mol.getProperty(key));
                    pNum++;
                } catch (NumberFormatException en) {
                    return null;
                }
                //<-- ID
            } else if (type.equals("ID") || type.equals("id")) {
                try {
                    idNumbers[idNum] = Integer.parseInt(key.substring(2, key.length()));
                    pKaAtom[idNum] = Integer.parseInt(mol.getProperty(key));

                    //we have to check, whether the given id number is in an appropriate range or not
                    //it could be raised upper result because of the hydrogens added to the molecule
                    int basea = getBaseIndexShift(pKaAtom[idNum], hPositions); //basealteration
                    // Explicit hydrogens before the atom are subtracted so the ID matches the atom
                    // order after hydrogens are implicitized.
                    pKaAtom[idNum] -= basea;

                    if (isCorrect(pKaAtom[idNum] - offset, maxid)) {
                        idNum++;
                    } else {
                        return null;
                    }
                } catch (NumberFormatException en) {
                    return null;
                }
            }
        }

        // At most min(pKa count, ID count) pairs can be formed; slots that unmatched IDs leave
        // behind stay NaN.
        int number = pNum;
        if (number >= idNum) {
            number = idNum;
        }
        double[][] matrix = new double[2][number];
        for (int i = 0; i < number; i++) {
            matrix[0][i] = Double.NaN;
            matrix[1][i] = Double.NaN;
        }

        number = 0;
        // Each ID takes the first pKa with the same index. IDs without a pKa, and pKa values
        // without an ID, are dropped.
        for (int i = 0; i < idNum; i++) {
            int j = 0;
            boolean idfound = false;
            while (j < pNum && !idfound) {
                if (pKaId[j] == idNumbers[i]) {
                    idfound = true;
                }
                j++;
            }
            if (idfound) {
                matrix[0][number] = pKa[j - 1];  //Note: we've increased j earlie a bit than needed at that state.
                matrix[1][number] = pKaAtom[i] - offset;
                number++;
            }
        }

        return matrix;
    }

    /**
     * checks whether the index is inside the given ranges or no
     */
    private static boolean isCorrect(int index, int maxIndex) {
        boolean isCorrect = true;
        if (index < 0) {
            isCorrect = false;
        } else if (index > maxIndex) {
            isCorrect = false;
        }
        return isCorrect;
    }

    /**
     * Counts the explicit hydrogens that precede the given atom id, so that the id
     * can be shifted to the index of the molecule without explicit hydrogens.
     *
     * @param pKaAtom     Inputed ID value.
     * @param hPositions  Explicit hydrogen indexes.
     *
     * @return            The number of positions the id should be shifted.
     */
    private static int getBaseIndexShift(int pKaAtom, int[] hPositions) {
        int toChange = 0;
        // pKaAtom is 1-based and hPositions 0-based. E.g. hydrogens at 0 and 4 with ID 6 compare
        // against 5 and give a shift of 2, so ID 6 becomes 4.
        int toCompare = pKaAtom - 1;
        for (int i = 0; i < hPositions.length; i++) {
            if (toCompare > hPositions[i]) {
                toChange++;
            }
        }
        return toChange;
    }

    /**
     * Deletes a whole directory with all of its content.
     *
     * @param dir The directory that should be deleted.
     * @return <i>True</i> if success or <i>false</i> if it was not.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // The first child that cannot be deleted stops the walk, and the directory itself is
            // kept.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Deletes recursively every file in the given directory whose name has neither a digit
     * nor a "V" as the fifth character from the end.
     *
     * @param dir The directory or file to process.
     */
    private static void deleteAllUnUsedFiles(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteAllUnUsedFiles(new File(dir, children[i]));
            }
        } else {
            String name = dir.getName();
            int length = name.length();
            // The name needs at least five characters. The checked character sits just before the
            // last four, e.g. '2' in "x12.csv".
            String subName = name.substring(length - 5, length - 4);

            try {
                if (!subName.equals("V")) {
                    // parseInt serves only as a digit test: any character other than a digit or
                    // "V" throws, and the file is deleted.
                    Integer.parseInt(subName);
                }
            } catch (NumberFormatException ne) {
                dir.delete();
            }
        }
    }

    /**
     * Deletes the empty directories in the given directory.
     *
     * @param dir The directory to process.
     */
    private static void deleteAllUnUsedDirs(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();

            // Emptiness is judged before the children are visited, so a directory emptied only
            // during this call is kept.
            if (children.length == 0) {
                dir.delete();
            }

            for (int i = 0; i < children.length; i++) {
                deleteAllUnUsedDirs(new File(dir, children[i]));
            }
        }
    }

    /**
     * This allows to calculate pKa increments values from molecules. <br>
     * See in createpKaCenterDataFile class. <br> <br>
     * The folders and files will be put in the specified directory. If under that folder already exists
     * "pKaReg" directory; it will be deleted, and recreated again. <br> <br>
     * Note that several files will be created there, but some of them irrelevants for user.
     * These unwanted files are deleted at the end. <br><br>
     * Example to call this method: <br><br>
     * public static void main(String[] args) throws Exception{ <br>
     *      File file = new File("D:/MyDataDir/MyFile.mol"); <br>
     *      MolImporter mi = new MolImporter(file.toString()); <br>
     *      pKaTeaching.calculatepKaIncrements(mi, "D:/MyDirForResult", "D:/MyModelDir/pKavalueCalculator"); <br>
     * } <br><br>
     * For calculating only the unknown values, instead of pKa model, this argument should be null. <br>
     *
     * @param importer                  MolImporter related to the data file.
     * @param workDirectoryPath         Directory where the files will be put.
     * @param pKaModelFileName          Path of the pKa model.
     *
     * @throws NumberFormatException
     * @throws IOException
     */
    public static void calculatepKaIncrements(MolImporter importer, String workDirectoryPath, String pKaModelFileName)
            throws NumberFormatException, IOException {
        //create a data folder and put files inside
        String data = "pKaReg";
        // Without a working directory, pKaReg is created relative to the current directory.
        String path = data; //equals
        if (workDirectoryPath == null || workDirectoryPath.length() == 0) {
            path = data;
        } else if (workDirectoryPath.endsWith("/")) {
            path = workDirectoryPath + path;
        } else {
            path = workDirectoryPath + "/" + path;
        }

        File file = new File(path);
        // Results from an earlier run are removed so they do not mix with the new files.
        if (file.exists()) {
            deleteDir(file);
        }

        boolean isearch = false;
        if (!(pKaModelFileName == null || pKaModelFileName.length() == 0)) {
            //not null
            isearch = true;
        }

        createpKaCenterDataFile cpdf = new createpKaCenterDataFile();
        cpdf.setWorkdirectoryPath(path);
        cpdf.setpKaModelFileName(pKaModelFileName);
        cpdf.initCenterDirectories();
        int number = 0;
        Molecule mol = new Molecule();

        double[][] rawData = null;

        //Read molecules given in the SD file (please note that one molecule is read in one turn)
        //this will make the .d file as well
        while (importer.read(mol)) {
            // The properties are read before the constructor implicitizes hydrogens, because the
            // ID shift needs the hydrogen positions of the molecule as read.
            rawData = getExperimentalpKaCouples(mol);
            if (rawData != null) {
                // The constructor is run only to standardize mol in place; the object is not kept.
                new pKaTeaching(mol);

                cpdf.setpKaExpAtomIdCouples(rawData);
                cpdf.setActMolIndex(number);
                cpdf.createpKaCenterDataFile(mol);
            }
            // Counted for every record, skipped ones too, so indices stay the record positions in
            // the file.
            number++;
        }

        //in case of unknown increments, there will be just .d file
        //we are making the iteration for this features here, when the .d file is already prepared
        cpdf.setUnknownpKaParameters();

        boolean first = false;
        if (isearch) {

            //reset
            try {
                // If the importer cannot rewind, the second pass reads only the records left after
                // the first pass. An IOException here is ignored.
                if (importer.isRewindable()) {
                    importer.seekRecord(0, null);
                }
            } catch (IOException ie) {
            }

            int ttnumber = 0;
            while (importer.read(mol)) {
                rawData = getExperimentalpKaCouples(mol);
                if (rawData != null) {
                    new pKaTeaching(mol);

                    cpdf.setpKaExpAtomIdCouples(rawData);
                    if (!first) {
                        // The flag is false for the first molecule with data and true for all
                        // later ones; the leave-one-out loop follows the same rule.
                        cpdf.calcPredictedpKa(mol, ttnumber, false);
                        first = true;
                    } else {
                        cpdf.calcPredictedpKa(mol, ttnumber, true);
                    }
                }
                ttnumber++;
            }

            //leave-one-out cross validation
            first = false;
            cpdf.setLOOCVFlag(true);
            for (int i = 0; i < ttnumber; i++) {
                // Unlike the rewind above, a failure here propagates as IOException.
                importer.seekRecord(0, null);

                int count = 0;
                // read must come first in the condition so that mol holds record i when the loop
                // stops; e.g. i = 1 reads records 0 and 1.
                while (importer.read(mol) && count != i) {
                    count++;
                }

                rawData = getExperimentalpKaCouples(mol);
                if (rawData != null) {
                    //just Reset
                    cpdf.setReducedUnknownpKaParameters(i);

                    new pKaTeaching(mol);

                    cpdf.setpKaExpAtomIdCouples(rawData);

                    if (!first) {
                        cpdf.calcPredictedpKa(mol, i, false);
                        first = true;
                    } else {
                        cpdf.calcPredictedpKa(mol, i, true);
                    }
                }
            }
            cpdf.setLOOCVFlag(false);
        }

        //delete the unused files and the empty directories
        deleteAllUnUsedFiles(new File(path));
        deleteAllUnUsedDirs(new File(path));
    }

}
