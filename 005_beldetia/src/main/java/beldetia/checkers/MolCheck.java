package beldetia.checkers;

import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * This class provides the entry point of the MolCheck standalone application.
 */
public final class MolCheck {

    private static final String HELP_STRING = "MolCheck's help comes here";

    private boolean isDone = false;
    private boolean isHelpPrinted = false;
    private boolean isErrorOccured = false;

    public void run(String[] args) {
        for(String arg : args) {
            // Any unknown switch, as well as -h or --help, prints help and stops before any input
            // is read.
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
        // When no -c option is given, an empty action string configuration is used.
        ConfigurationReader configurationReader = new ActionStringBasedConfigurationReader("");
        for(int i = 0; i < args.length; i++) {
            // Options that take a value consume the next argument with ++i. A trailing switch with
            // no value throws ArrayIndexOutOfBoundsException.
            if(args[i].equals("-o")) {
                try {
                    // The stream is opened, which creates or truncates the file, but it is
                    // discarded; results still go to System.out.
                    new FileOutputStream(args[++i]);
                } catch (FileNotFoundException e) {
                    e.printStackTrace(errorStream);
                    throw new IllegalArgumentException(e);
                }
            } else if( args[i].equals("-f")) {
                // The value is read and discarded, so the format stays "smiles" and only the
                // argument is skipped.
                String formatS = args[++i];
            } else if(args[i].equals("-c")) {
                // The -c value is treated as an XML file if such a file exists; otherwise the
                // argument itself is used as an action string.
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
                // A bare argument is an input file if one exists; otherwise its own text is parsed
                // as the molecule input. The last such argument wins.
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
            CheckerRunner checker = new CheckerRunnerImpl(configurationReader);
            while((mol = importer.read()) != null) {
                checker.setMolecule(mol);
                // In fix mode problems are fixed and isErrorOccured never becomes true; only check
                // mode records errors.
                if(fixMode != 0) {
                    checker.fix();
                } else {
                    if(checker.checkAndWait().size() > 0) {
                        isErrorOccured = true;
                    }
                }
            }
        } catch (MolFormatException e) {
            e.printStackTrace(errorStream);
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            e.printStackTrace(errorStream);
        }
        isDone = true;
    }

    public static void main(String[] args) {
        new MolCheck().run(args);
    }

    private void prinbtHelp() {
        System.out.println(HELP_STRING);
        isHelpPrinted = true;
    }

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
