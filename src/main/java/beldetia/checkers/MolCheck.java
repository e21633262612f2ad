/*
 * Runs structure checks over every molecule read from a file, a command-line string or standard
 * input, and prints one line per finding; with -x it also fixes molecules that have findings and
 * exports every molecule in the chosen format. run first screens the arguments for unknown
 * switches. It then builds the input, output, format, fix flag and ConfigurationReader, and feeds
 * the molecules one at a time through a single CheckerRunnerImpl. main maps the error flag onto
 * the exit status.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * This class provides the entry point of the MolCheck standalone application.
 */
public final class MolCheck {

    private static final String HELP_STRING =
            "Usage: MolCheck [-c <config.xml>|<action string>] [-x] [-o <file>] [-f <format>] [<file>|<molecule>]\n"
            + "  -c  checker configuration: an XML file, or an action string such as isotope..bondLength\n"
            + "  -x  fix the errors and write the fixed molecules\n"
            + "  -o  output file (default: standard output)\n"
            + "  -f  format of the fixed molecules (default: smiles)\n"
            + "Prints one line per error found; exits with 1 on errors.";

    /**
     * Set only as run's last step, so it stays false after help is printed or after input parsing
     * throws.
     */
    private boolean isDone = false;
    private boolean isHelpPrinted = false;
    /**
     * Set by a finding in check mode, an unfixable molecule in fix mode, or a license or I/O
     * failure; main turns it into exit status 1.
     */
    private boolean isErrorOccured = false;

    public void run(String[] args) {
        for(String arg : args) {
            // Every argument starting with '-' is screened, not just switches, so a value or input
            // text beginning with '-' also prints help and stops run.
            if(arg.startsWith("-") && (arg.equals("-h") || arg.equals("--help") || !isSwtichCorrect(arg))) {
                prinbtHelp();
                return;
            }
        }

        InputStream inputstream = System.in;
        PrintStream outputStream = System.out;
        PrintStream errorStream = System.err;
        String format = "smiles";
        int fixMode = 0;
        ConfigurationReader configurationReader = new ActionStringBasedConfigurationReader("");
        // Switch values are read through args[++i], which also skips them in this loop; a
        // value-taking switch given as the last argument throws ArrayIndexOutOfBoundsException.
        // When a switch is repeated, the last one wins.
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-o")) {
                try {
                    // The file is created or truncated; results (or fixed molecules) go there.
                    outputStream = new PrintStream(new FileOutputStream(args[++i]), true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace(errorStream);
                    throw new IllegalArgumentException(e);
                }
            } else if( args[i].equals("-f")) {
                // The output format of the fixed molecules.
                format = args[++i];
            } else if(args[i].equals("-c")) {
                // An existing path is read as an XML configuration; any other text is taken as an
                // action string.
                File f = new File(args[++i]);
                if(f.exists()) {
                    try {
                        configurationReader = new XMLBasedConfigurationReader(new FileInputStream(f));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace(errorStream);
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    configurationReader = new ActionStringBasedConfigurationReader(args[i]);
                }
            } else if(args[i].equals("-x")) {
                fixMode = 1;
            } else {
                // Any non-switch argument selects the input: an existing file is opened, and
                // otherwise the argument's bytes in the platform charset are parsed. Without such
                // an argument, standard input is read.
                File f = new File(args[i]);
                if(f.exists()) {
                    try {
                        inputstream = new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace(errorStream);
                        throw new IllegalArgumentException(e);
                    }
                } else {
                    inputstream = new ByteArrayInputStream(args[i].getBytes());
                }
            }
        }
        try {
            MolImporter importer = new MolImporter(inputstream);
            Molecule mol;
            // One runner serves every molecule, and setMolecule must come before each
            // checkAndWait.
            CheckerRunner checker = new CheckerRunnerImpl(configurationReader);
            MolExporter exporter = null;
            // The 1-based number of the current molecule, used as the prefix of each printed line.
            int count = 0;
            while((mol = importer.read()) != null) {
                count++;
                checker.setMolecule(mol);
                List<StructureCheckerResult> results = checker.checkAndWait();
                // In fix mode the results go to the error stream and the fixed molecules, in the
                // -f format, to the output; an error that cannot be fixed counts as an error.
                printResults(fixMode != 0 ? errorStream : outputStream, count, mol, results);
                if(fixMode != 0) {
                    // fix runs only when there are findings; a false return marks the run as
                    // failed, yet the molecule is exported anyway.
                    if(!results.isEmpty() && !checker.fix()) {
                        errorStream.println(count + ": not every error could be fixed");
                        isErrorOccured = true;
                    }
                    // Created lazily on the first molecule, so input with no molecules writes no
                    // output and no footer.
                    if(exporter == null) {
                        exporter = new MolExporter(outputStream, format);
                    }
                    exporter.write(mol);
                } else {
                    if(results.size() > 0) {
                        isErrorOccured = true;
                    }
                }
            }
            if(exporter != null) {
                // Writes the footer and leaves the stream open; a -o file is closed below.
                exporter.close(2);
            }
        } catch (MolFormatException e) {
            // Unreadable input is rethrown unchecked, which skips closing the -o stream and leaves
            // isDone false.
            e.printStackTrace(errorStream);
            throw new IllegalArgumentException(e);
        } catch (LicenseException e) {
            // License and I/O failures only set the error flag, so run still closes the output and
            // finishes.
            errorStream.println(e.getMessage());
            isErrorOccured = true;
        } catch (IOException e) {
            e.printStackTrace(errorStream);
            isErrorOccured = true;
        }
        // Only a -o file stream is closed; standard output stays open.
        if(outputStream != System.out) {
            outputStream.close();
        }
        isDone = true;
    }

    /**
     * Prints one line per result: the number of the molecule, the checker name, the description,
     * and the (1-based) indices of the atoms and bonds in error.
     */
    private static void printResults(PrintStream out, int count, Molecule mol, List<StructureCheckerResult> results) {
        // Each result gives exactly one line; a result with no atoms and no bonds prints just the
        // prefix, the name and the description.
        for(StructureCheckerResult result : results) {
            StringBuilder line = new StringBuilder();
            line.append(count).append(": ").append(result.getName()).append(": ").append(result.getDescription());
            if(!result.getAtoms().isEmpty()) {
                line.append(" atoms:");
                for(MolAtom atom : result.getAtoms()) {
                    // indexOf is 0-based, hence the +1; e.g. atom index 4 prints as 5.
                    line.append(' ').append(mol.indexOf(atom) + 1);
                }
            }
            if(!result.getBonds().isEmpty()) {
                line.append(" bonds:");
                for(MolBond bond : result.getBonds()) {
                    line.append(' ').append(mol.indexOf(bond) + 1);
                }
            }
            out.println(line);
        }
    }

    /**
     * Exits with status 1 when an error was found (or could not be fixed), the input could not be
     * read or there is no license.
     */
    public static void main(String[] args) {
        MolCheck molCheck = new MolCheck();
        molCheck.run(args);
        // Printing help leaves the flag false, so the program exits with status 0.
        if(molCheck.isErrorOccured()) {
            System.exit(1);
        }
    }

    private void prinbtHelp() {
        System.out.println(HELP_STRING);
        isHelpPrinted = true;
    }

    /**
     * Only these four switches are recognised; -h and --help are tested separately before this
     * one.
     */
    private static boolean isSwtichCorrect(String arg) {
        return arg.equals("-o") || arg.equals("-f") || arg.equals("-c") || arg.equals("-x");
    }

    protected boolean isHelpPrinted() {
        return isHelpPrinted;
    }

    protected boolean isDone() {
        return isDone;
    }

    public boolean isErrorOccured() {
        return isErrorOccured;
    }

}
