/*
 * Converts molecule files between formats: options are gathered in a Builder, either directly or
 * by parsing molconvert command-line arguments in createMolConverter, then copied and turned into
 * one MolExporter by init. Each convert() call reads the next document of the current input
 * through a MolImporter, passes its structures through field filtering, fragment and hydrogen
 * removal, cleaning and fragment fusion, and hands the main structure to write, which either
 * exports it or buffers it for a union. Inputs are opened lazily in list order, and the exporter
 * is closed once the last input runs dry. Per-run state (file and molecule cursors, bytes read,
 * the index-range cursor and the union buffer) lives in instance fields shared by convert,
 * convert0, write and printError, so calls must go through convert in sequence. main loops
 * convert() with progress output, and exit() either ends the JVM or throws when run through
 * mainWithoutExit.
 */
package beldetia.formats;

import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.util.ErrorProcessor;
import beldetia.util.IntRange;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Converts molecules between various file formats. The input is read from files or
 * streams, the output is written with a <code>MolExporter</code> either to a file or
 * to an <code>OutputStream</code>. The class is also the <code>molconvert</code>
 * command-line application.
 */
public class MolConverter {
    /**
     * Platform line separator, used by writeHelpTo to end each help line and by getFormatList when
     * a format list wraps.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Buffer whose document is passed, together with the molecule itself, to every
     * MolImporter.readDoc call made by readDoc.
     */
    private RgMolecule molBuf = new RgMolecule();

    /**
     * Stream of the input currently being read; convert replaces it per file, convert0 reads its
     * file pointer for progress, and the verbose messages print its format.
     */
    private MolInputStream molInputStream = null;
    /**
     * Importer for the current input; left null when its construction failed under ignoreError, in
     * which case convert0 returns false and the input counts as empty.
     */
    private MolImporter molimp = null;
    /**
     * The single exporter built in init and shared by all inputs; it is flushed after each input
     * and closed once every input is done.
     */
    private MolExporter exporter = null;
    /**
     * Opened in "rw" mode and truncated by the constructors that take an output file name; the
     * exporter writes through a FileOutputStream over its descriptor, otell reads its position and
     * close closes it.
     */
    private RandomAccessFile oraf = null; //output file for otell()
    /**
     * Set whenever this converter opened the output file itself; close then passes 1 to the
     * exporter instead of the caller's flag.
     */
    private boolean ownsTheOutputStream = false;

    /**
     * Zero-based atom indices from the -2:F option; when non-null, convert0 uses partialClean with
     * these atoms fixed, and init keeps cleaning out of the exporter.
     */
    private int[] cleanFixedAtoms = null;

    /**
     * Builder copy in effect after init; its cleaning fields are cleared when the exporter takes
     * over cleaning, which is what stops convert0 from cleaning a second time.
     */
    private Builder theOptions;

    /**
     * Index into theOptions.inFiles of the input being read; -1 until convert opens the first one.
     */
    private int inFileIndex;
    /**
     * Zero-based index of the molecule being read in the current input, reset to -1 after each
     * input; when a read finds no more documents it equals the number read, e.g. 3 after molecules
     * 0, 1 and 2.
     */
    private int inMolIndex;
    /**
     * Summed over all inputs from file-pointer differences around each read; main divides it by
     * sumInputFileLengths to print a percentage.
     */
    private long inBytesRead; //number of bytes already read

    /**
     * Verbosity level counted from the -v letters: above 0 prints per-input and total counts,
     * above 1 adds per-file messages and stack traces in printError.
     */
    private int verbose = 0;

    /**
     * When true, read and export failures are printed by printError and replaced by an empty
     * molecule so the conversion goes on.
     */
    private boolean ignoreError = false;

    /**
     * Set by -F, -Y and --mol-fields-to-records; convert0 applies them to every structure it
     * processes.
     */
    private boolean removeSmallFrags = false;
    private boolean removeH = false;
    private boolean molFieldsToRecords = false;

    /**
     * convert tests it to decide between continuing the current input and opening the next one.
     */
    private boolean hasMoreMols; //! indicates if there are more molecules in the current file

    /**
     * Field names of the -c conditions; condOPs and condValues hold the operator and value at the
     * same index, and null means no filtering.
     */
    private String[] condNames = null;

    /**
     * Operator codes written by parseSDFConditions and compared in checkCond.
     */
    private static final int LESS = -2;
    private static final int LESS_OR_EQUAL = -1;
    private static final int EQUAL = 0;
    private static final int GREATER_OR_EQUAL = 1;
    private static final int GREATER = 2;

    private int[] condOPs = null;
    private String[] condValues = null;

    /**
     * Keys are the -R option text after the dash, such as "R", "R1" or "R1:2"; values are "file"
     * or "file:range"; fuseFragments interprets both.
     */
    private Properties fuseFragsTable = null;

    /**
     * 1-based index range from -I; when null, every molecule is processed.
     */
    private IntRange molIndexRange = null;
    /**
     * Zero-based index of the next molecule the range wants, or -1 once the range is exhausted;
     * for -I 5-8,15 it starts at 4.
     */
    private int nextMolIndex = -1; //! the next desired molecule's index

    /**
     * Non-null only with -U; write adds molecules here instead of exporting, and writeUnion fuses
     * and writes them once, then sets the field to null so molecules read after that point are
     * written individually.
     */
    private ArrayList<Molecule> unionList = null;

    /**
     * -1 leaves the exporter's and the importers' thread settings untouched; any other value is
     * passed to the exporter in init and to each importer as its input is opened.
     */
    private int threadCount = -1;

    /**
     * The %{...} macros in this text are replaced by writeHelpTo with the current lists of export,
     * graphics and archive format names.
     */
    private static final String HELP_BASIC =
"Molecule File Converter, version "+VersionInfo.MARVIN_VERSION+", (C) 1999-2010 BeldeTia Ltd.\n"+
"Usage: molconvert [options] outformat[:export-opts] [files...]\n"+
"Converts the specified files to another format.\n"+
"  Output molecule formats: %{MOLECULE_FORMATS}.\n"+
"  Graphics formats: %{GRAPHICS_FORMATS}.\n"+
"  Archiving formats: %{ARCHIVE_FORMATS}.\n"+
"Options:\n"+
"-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options\n"+
"               -H3D   3D coordinate calculation options help\n"+
"-v  verbose    -vv  very verbose, stack trace on error\n"+
"-o < file>      write output to file     -m     produce multiple output files\n"+
"-s <string>    read SMILES, SMARTS, peptide or IUPAC name (recognize format)\n"+
"-s <string>{format:[options]}  read the string in specified format\n"+
"--smiles <string>   read SMILES        --smarts <string>   read SMARTS\n"+
"--peptide <string>  read a 1- or 3-letter-abbreviated peptide sequence name\n"+
"-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output\n"+
"       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern\n"+
"       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese).\n"+
"   To query the recognized encoding, use molconvert query-encoding [files...]\n"+
"-g  continue with next molecule on error\n"+
"-Y  remove explicit H's                -F  remove small fragments, keep largest\n"+
"-I  <range>                process input molecules with molecule index\n"+
"                           (1-based) falling into the specified range\n"+
"                           (e.g. 5-8,15 refers to molecules 5,6,7,8,15)\n"+
"-U                         fuse input molecules and output the union\n"+
"-R  < file>[:<range>]       fuse fragments to input molecule(s) from file\n"+
"                           with specified mol index range\n"+
"                           range syntax: \"-5,10-20,25,26,38-\"\n"+
"                           (e.g. -R frags.mrv:20-) \n"+
"-R<i>  < file>[:<range>]    fuse R<i> definition members\n"+
"                           to input molecule(s) from file\n"+
"                           in specified index range\n"+
"                           (e.g. -R1 rdef1.mrv:5-8,19) \n"+
"-R<i>:<1|2>  < file>[:<range>]   fuse R<i> definition members\n"+
"                           to input molecule(s) from file\n"+
"                           in specified index range, filter molecules\n"+
"                           having 1 (2, resp.) attachment points\n"+
"                           (e.g. -R1:2 rdef1.mrv:-3,8-10) \n"+
"-T <f1>:<f2>... print SDfile fields (use \"*\" for all fields) in SMILES export\n"+
"-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields\n"+
"   in the case of SDfile import. <OP> may be: =,<,>,<=,>=\n"+
"--mol-fields-to-records  convert molecule type fields to separate records\n"+
"-0  skip coordinate calculation for SMILES input\n"+
"-2[:opts][:F<i1>,<i2>,...,<iN>]  2D coordinate calculation\n"+
"                                 (useful if the input is SMILES)\n"+
" 2D opts:  e  make cis/trans either bonds\n"+
" F<i1>,<i2>,...,<iN>  partial clean with atoms i1, i2, ... iN are fixed\n"+
"                      where i1, i2, ..., iN are 1-based atom indexes\n"+
"-3[:opts]  3D coordinate calculation\n"+
" 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact\n"+
"           S{fast}     Fast clean, if failed, perform fine clean,\n"+
"                       accept any generated structure (default)\n"+
"           S{nofaulty} Same as S{fast}, but leave failed fragments intact.\n"+
"Examples:\n"+
"  molconvert -2:e mol foo.smiles -o foo.mol   (SMILES to Molfile)\n"+
"  molconvert smiles:a bar.mol -o bar.smiles   (Molfile to aromatized SMILES)\n"+
"  molconvert cml:A foo.mol -o foo.cml         (Molfile to CML with arrays)\n"+
"  molconvert sdf *.mol - -o molecules.sdf     (Molfiles + STDIN to SDfile)\n"+
"  molconvert query-encoding *.sdf             (queries detected encodings)\n"+
"  molconvert sdf -U -I -4,9,11 fragments.sdf  (fuse input mols in index range)\n"+
"  molconvert mrv in.mrv -R2:1 rdef.mrv        (fuse R2 definition from file)\n"+
"  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100\n"+
"                          JPEG image on yellow background, with 95% quality)\n";

    /**
     * Printed by -Ho; it has no macros, so writeHelpTo only re-terminates its lines with NL.
     */
    private static final String HELP_MOL_FORMATS =
"Output molecule file formats:\n"+
"  cml    CML                     mrv         BeldeTia Marvin Document\n"+
"  mol    MDL Mol, RG or Rxnfile  csmol       BeldeTia Compressed Molfile\n"+
"  rgf    MDL RGfile (.mol)       csrgf       BeldeTia Compressed RGfile (.csmol)\n"+
"  rxn    MDL Rxnfile             csrxn       BeldeTia Compressed Rxnfile\n"+
"  sdf    MDL SDfile              cssdf       BeldeTia Compressed SDfile\n"+
"  rdf    MDL RDfile              csrdf       BeldeTia Compressed RDfile\n"+
"  smiles SMILES                  cxsmiles    BeldeTia Extended SMILES\n"+
"  smarts SMARTS                  cxsmarts    BeldeTia Extended SMARTS\n"+
"                                 abbrevgroup BeldeTia SMILES Abbreviated Groups\n"+
"  inchi  IUPAC InChI             inchikey    IUPAC InChIKey\n"+
"  name   IUPAC Name              peptide:1   1-letter Peptide Sequence\n"+
"  cube   Gaussian Cube           peptide:3   3-letter Peptide Sequence\n"+
"  gjf    Gaussian Output         mol2        Tripos Mol2\n"+
"  pdb    Protein Data Bank       sybyl       Tripos SYBYL molfile (.mol)\n"+
"  xyz    MSC XYZ\n"+
"Miscellaneous formats:\n"+
"  gzip  GZIP compressed file  base64      Base64 encoding\n"+
"Export options for various formats:\n"+
"  XXX:a or XXX:+a or XXX:a_gen  general aromatization,\n"+
"  XXX:a_bas  basic aromatization, XXX:a_loose  loose aromatization\n"+
"  XXX:-a or XXX:-a_gen  general dearomatization\n"+
"  XXX:-a_huckel huckel dearomatization\n"+
"  XXX:-a_huckel_ex huckel dearomatization with exception on failure\n"+
"  XXX:+numbering  assign atom numberings corresponding to the (IUPAC) name\n"+
"  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)\n"+
"  MDL:V3  use Extended Molfile Format (MDL=mol,rxn,sdf,rdf)\n"+
"  MDL:b#  scale molecule in such a way that C-C bond lengths will be\n"+
"          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)\n"+
"  pdb:-c     do not store connections\n"+
"  cml:A      use arrays in CML\n"+
"  smiles:0   do not write stereo information in SMILES\n"+
"  smiles:q   check atom equivalences using graph invariants at double bonds\n"+
"               Note: Use this option if you want unique SMILES export\n"+
"  smiles:s   write query smarts (don't write explicit H in bracket) \n"+
"  gzip:X:Y   convert to format X with options Y, then GZIP it\n"+
"  base64:X:Y convert to format X with options Y, then base64-encode it";


    /**
     * Printed by -Hg.
     */
    private static final String HELP_GRAPHICS =
"Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas.\n"+
"  Common options:\n"+
"    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)\n"+
"    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)\n"+
"    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)\n"+
"    #<[aa]rrggbb>,                          (background color)\n"+
"    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)\n"+
"    mono, cpk, shapely, group, atomset,     (color scheme)\n"+
"    wireframe, wireknobs, ballstick, spacefill   (rendering style)\n"+
"    noantialias                             (antialiasing off)\n"+
"  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk\n"+
"        2D: #ffffffff,wireframe      3D: #ff000000,ballstick\n"+
"2D vector graphics formats:                 3D graphics formats:\n"+
"  svg    Scalable Vector Graphics             pov    POV-Ray input file\n"+
"         (needs the Apache Batik library)\n"+
"Export options for various formats:\n"+
"  jpeg:Q... JPEG quality (0-100),  default: 90\n"+
"  png:b...  Bits/pixel (24 or 32), default: 24\n"+
"  png:Z...  PNG compression (0-9), default: 9";

    /**
     * Printed by -Hi.
     */
    private static final String HELP_IMPORT =
"Import options can be specified between braces, in one of the following forms:\n"+
"  filename{options}, filename{MULTISET,options},\n"+
"  filename{format:}                 - to skip automatic format recognition\n"+
"  filename{format:options}, filename{format:MULTISET,options}\n"+
"MULTISET is a global option to merge many imported molecules into one that\n"+
"  contains sets.\n"+
"Import options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):\n"+
"    Xsg    expands all S-groups          Usg  ungroups all S-groups\n"+
"    nomolp reads molecule type data fields ($DTYPE $MFMT and $RFMT) as text\n"+
"Import options for XYZ and PDB (without CONECT records):\n"+
"    f#   set bond length cut-off (default: #=1.12)\n"+
"    b    try to guess bond orders\n"+
"    C#   maximum number of connections for element C is #\n"+
"Import options for SMILES :\n"+
"    f<field>  import field after smiles string\n"+
"Examples:\n"+
"  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"\n"+
"     - imports the XYZ file with bond-length cut-off = 1.4, max. number\n"+
"       of Carbon connections = 4 and max. Chlorine connections = 1\n"+
"  molconvert smiles \"foo.xyz{xyz:}\"\n"+
"     - imports file as XYZ, do not try to recognize the file format\n"+
"  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"\n"+
"     - imports file as Gzipped XYZ, with the specified options\n"+
"  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"\n"+
"     - merge molecules into one multi-set molecule and export in mol format\n"+
"  molconvert sdf \"foo.smi{fname,fID}\"\n"+
"     - imports smiles file with name and ID";

    /**
     * Printed when a NoClassDefFoundError message names a class under org/apache/batik/.
     */
    private static final String ERROR_BATIK_MISSING =
"No SVG export: Apache Batik library is missing from CLASSPATH\n"+
"It can be downloaded from http://xml.apache.org/batik/";

    /**
     * Shared by all instances; only mainWithoutExit clears it and nothing sets it back, so after
     * that call every exit() throws for the rest of the process.
     */
    private static boolean isExitAllowed = true;


    /**
     * Used by Builder.build; interpretOptions works on a copy, so later changes to the caller's
     * Builder do not reach this converter.
     */
    private MolConverter(Builder options) throws MolFormatException, MolExportException, 
                                                 IOException, IllegalArgumentException
    {
        // Every instance field keeps its default here, so verbosity, filters and error skipping
        // stay off for converters built this way.
        init(interpretOptions(options));
    }

    /**
     * Takes the same path as the Builder constructor.
     */
    public MolConverter(Options options) throws MolFormatException, MolExportException,
                                                IOException, IllegalArgumentException
    {
        init(interpretOptions(options));
    }

    /**
     * Returns a copy of the options; when an output file name is set without F_MULTIPLE_FILES, the
     * file is opened here and the copy is switched to a stream over it, so init builds a stream
     * exporter and otell works. With F_MULTIPLE_FILES the name stays, the exporter handles the
     * files and oraf stays null.
     */
    private Builder interpretOptions(Builder options) throws IOException{
        // Copying first keeps the caller's Builder unchanged when setOutput below replaces its
        // file name and init clears its cleaning settings.
        Builder opts = (Builder) options.clone();
        // If output filename is specified and the multiple files flag is not set
        if ((opts.outputFilename != null) && (opts.outputFlags & MolExporter.F_MULTIPLE_FILES) == 0) {
            ownsTheOutputStream = true;
            oraf = new RandomAccessFile(opts.outputFilename, "rw");
            // Opening in "rw" mode keeps existing content, so the length is cut to zero to
            // overwrite an older file.
            oraf.setLength(0);
            // This setOutput overload nulls outputFilename, which sends init to its stream branch.
            opts.setOutput(new FileOutputStream(oraf.getFD()), opts.formatAndOptions);
        }
        return opts;
    }

    /**
     * Creates a new <code>MolConverter</code> that converts molecules read from one input stream. 
     * @param is          the input stream containing the molecules
     * @param os          the output stream
     * @param formatOpts  the different export options
     * @param multi       specifies whether the output files will be numbered
     */
    public MolConverter(InputStream is, OutputStream os, String formatOpts, 
                        boolean multi) throws MolFormatException, MolExportException, 
                                              IOException, IllegalArgumentException
    {
        // One unnamed input with an empty option string, written to the caller's stream; the
        // caller keeps ownership of both streams.
        Builder opts = new Builder();
        opts.addInput(is, "");
        opts.setOutput(os, formatOpts);
        // setOutputFlags ORs its argument in, so multi false adds nothing to the default of 0.
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        init(opts); 
    }
    
    /**
     * Creates a new <code>MolConverter</code> that converts molecules read from an input stream
     * to the file given by its name. 
     * @param is      the input stream containing the molecules
     * @param outputFilename  the filename to write the output
     * @param outFmt  the name of the output format
     * @param multi   specifies whether the output files will be numbered
     */
    public MolConverter(InputStream is, String outputFilename,
                        String outFmt, boolean multi) throws MolFormatException, MolExportException,
                                                             IOException, IllegalArgumentException
    {
        // The file is opened here before the Builder is filled, and ownsTheOutputStream makes
        // close release it.
        ownsTheOutputStream = true;
        oraf = new RandomAccessFile( outputFilename , "rw" );
        oraf.setLength(0);
        FileOutputStream os = new FileOutputStream( oraf.getFD() );
        Builder opts = new Builder();
        opts.addInput(is, "");
        opts.setOutput(os, outFmt);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        init(opts); 
    }

    /**
     * Creates a new <code>MolConverter</code> that converts the given input sources
     * and writes the output to this output stream. 
     * @param inFiles  the list of input sources
     * @param inFormats  the list of input formats (equal size as the previous)
     * @param os  the output stream
     * @param outFmt  the output format
     * @param multi   specifies whether the output files will be numbered
     */
    public MolConverter(List<Object> inFiles, List<String> inFormats, OutputStream os, String outFmt, 
                        boolean multi) throws MolFormatException, MolExportException,
                                              IOException, IllegalArgumentException
    {
        // Inputs may be InputStream, File or String objects, as convert rejects any other type
        // with an IOException; inFormats may be null for no options, otherwise it needs one entry
        // per input.
        Builder opts = new Builder();
        for (int i = 0; i < inFiles.size(); i++)
            opts.addAnyInput(inFiles.get(i), inFormats != null ? inFormats.get(i) : "");
        opts.setOutput(os, outFmt);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        init(opts);
    }

    /**
     * The field names are passed to the exporter as incFields.
     */
    public MolConverter(List<Object> inFiles, List<String> inFormats,
                        OutputStream os, String outFormat, 
                        boolean multi, String[] fields) throws MolFormatException, MolExportException,
                                                               IOException, IllegalArgumentException
    {
        Builder opts = new Builder();
        for (int i = 0; i < inFiles.size(); i++)
            opts.addAnyInput(inFiles.get(i), inFormats != null ? inFormats.get(i) : "");
        opts.setOutput(os, outFormat);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        opts.setFields(fields);
        init(opts);
    }

    /**
     * encodings has the form "IN..OUT" or just "IN", as split by parseEncodings.
     */
    public MolConverter(List<Object> inFiles, List<String> inFormats,
                        OutputStream os, String outFormat, 
                        boolean multi, String[] fields, String encodings) 
                            throws MolFormatException, MolExportException,
                                   IOException, IllegalArgumentException
    {
        Builder opts = new Builder();
        for (int i = 0; i < inFiles.size(); i++)
            opts.addAnyInput(inFiles.get(i), inFormats != null ? inFormats.get(i) : "");
        opts.setOutput(os, outFormat);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        opts.setFields(fields);
        opts.setEncodings(encodings);
        init(opts);
    }

    /**
     * Used by createMolConverter; the fields must be set before init, because init reads the
     * conditions, fixed atoms, fusion table, record flag, index range, thread count and error flag
     * to decide who cleans and how errors are handled.
     */
    private MolConverter(Builder options, boolean removeSmallFrags, boolean removeH,
                 boolean molFieldsToRecords, Properties fuseFragsTable,
                 IntRange molIndexRange, boolean fuseUnion,
                 String[] condNames, int[] condOPs,
                 String[] condValues, int[] cleanFixedAtoms,
                 int threadCount, boolean ignoreError, int verbose) 
                            throws MolFormatException, MolExportException,
                                   IOException, IllegalArgumentException {
        Builder opts = interpretOptions(options);
        this.removeSmallFrags = removeSmallFrags;
        this.removeH = removeH;
        this.molFieldsToRecords = molFieldsToRecords;
        this.fuseFragsTable = fuseFragsTable;
        this.molIndexRange = molIndexRange;
        // A non-null list switches write into collecting mode for -U.
        this.unionList = fuseUnion ? new ArrayList() : null;

        this.condNames = condNames;
        this.condOPs = condOPs;
        this.condValues = condValues;
        this.cleanFixedAtoms = cleanFixedAtoms;

        this.threadCount = threadCount;
        this.ignoreError = ignoreError;
        this.verbose = verbose;

        init(opts);
   }


    /**
     * Creates a new <code>MolConverter</code> that converts the given input sources
     * and writes the output to this output stream. 
     * @param in  the list of input sources
     * @param os  the output stream
     * @param outFmt  the output format
     * @param multi   specifies whether the output files will be numbered
     */
    public MolConverter(List<Object> in, OutputStream os, String outFmt, boolean multi) 
                            throws MolFormatException, MolExportException, 
                                   IOException, IllegalArgumentException
    {
        // Inputs get no format options, so each format comes from file names or content.
        Builder opts = new Builder();
        for (int i = 0; i < in.size(); i++)
            opts.addAnyInput(in.get(i), "");
        opts.setOutput(os, outFmt);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        init(opts); 
    }
    
    /**
     * Creates a new <code>MolConverter</code> that converts the given input sources
     * and writes the output to the file specified by its name. 
     * @param in  the list of input sources
     * @param outputPath  the filename of the output file
     * @param outFmt  the output format
     * @param multi   specifies whether the output files will be numbered
     */
    public MolConverter(List<Object> in, String outputPath, String outFmt, 
                        boolean multi) throws MolFormatException, MolExportException,
                                              IOException, IllegalArgumentException
    {
        // Same ownership rules as the stream-input file constructor: the converter opens,
        // truncates and later closes the file.
        ownsTheOutputStream = true;
        oraf = new RandomAccessFile( outputPath , "rw" );
        oraf.setLength(0);
        FileOutputStream os = new FileOutputStream( oraf.getFD() );
        Builder opts = new Builder();
        for (int i = 0; i < in.size(); i++)
            opts.addAnyInput(in.get(i), "");
        opts.setOutput(os, outFmt);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        init(opts); 
    }
    
    /**
     * Creates a new <code>MolConverter</code> that converts the given input sources
     * and writes the output to the file specified by its name. 
     * @param in  the list of input sources
     * @param inFormats  the list of input formats
     * @param outputPath  the filename of the output file
     * @param outFmt  the output format
     * @param multi   specifies whether the output files will be numbered
     */
    public MolConverter(List<Object> in, List<String> inFormats, 
                        String outputPath, String outFmt, boolean multi) 
                            throws MolFormatException, MolExportException,
                                   IOException, IllegalArgumentException
    {
        // inFormats is read without a null check here, so it must hold one entry per input.
        ownsTheOutputStream = true;
        oraf = new RandomAccessFile( outputPath , "rw" );
        oraf.setLength(0);
        FileOutputStream os = new FileOutputStream( oraf.getFD() );
        Builder opts = new Builder();
        for (int i = 0; i < in.size(); i++)
            opts.addAnyInput(in.get(i), inFormats.get(i));
        opts.setOutput(os, outFmt);
        opts.setOutputFlags(multi ? MolExporter.F_MULTIPLE_FILES : 0);
        init(opts); 
    }

    /**
     * Initializes the <code>MolConverter</code> object.
     */
    private void init(Builder options) throws MolFormatException, MolExportException, 
                                               IOException, IllegalArgumentException
    {        
        // Resets the per-run cursors that convert and convert0 advance.
        inFileIndex = -1;
        inMolIndex = -1;
        inBytesRead = 0;
        hasMoreMols = false;
        // Primes the range cursor; for -I 5-8,15 the first next() is 5 and nextMolIndex becomes 4,
        // while an empty range gives -1 and convert0 stops at once.
        if (molIndexRange != null)
            nextMolIndex = molIndexRange.hasNext() ? molIndexRange.next()-1 : -1;

        int cleanDim = 0;
        String cleanOpts = null;

        // Cleaning moves into the exporter only when no per-molecule step in convert0 (conditions,
        // fixed atoms, fusion or field records) needs cleaning done there; otherwise cleanDim
        // stays 0 and convert0 cleans.
        if (options.forceCleaning 
                && condNames == null
                && cleanFixedAtoms == null
                && fuseFragsTable == null
                && !molFieldsToRecords) {
            // Let the exporter do the cleaning!
            cleanDim = options.cleanDim;
            cleanOpts = options.cleanOpts;
        }

        this.theOptions = options;
        // In init a file name remains only in multiple-files mode, since interpretOptions and the
        // file-taking constructors turn single-file output into a stream.
        if (options.outputFilename != null) {
            exporter = new MolExporter(options.outputFilename, 
                                       options.formatAndOptions, 
                                       options.outputFlags,
                                       options.incFields, 
                                       options.outputEncoding);
        } 
        else {
            // The stream exporter takes only a multiple-files boolean taken from the flags, not
            // the full flag set.
            exporter = new MolExporter(options.outputStream, 
                                       options.formatAndOptions,
                                       (options.outputFlags & MolExporter.F_MULTIPLE_FILES) != 0, 
                                       options.incFields,
                                       options.outputEncoding);
        }
        if (threadCount != -1)
            exporter.setThreadCount(threadCount);
        // Called with 0 and null when cleaning stays in convert0.
        exporter.setClean(cleanDim, cleanOpts);

        // The processor prints each export error and returns true.
        if (ignoreError)
            exporter.setErrorProcessor(new ConverterErrorProcessor());

        // We gave it over to exporter, so make sure we won't repeat the cleaning    
        if (cleanDim != 0) {
            options.cleanDim = 0;
            options.cleanOpts = null;

            options.forceCleaning = false;
        }
    }

    /**
     * Replaces the exporter's error processor right away; readDoc and write read the field on each
     * call, so the change applies from the next molecule.
     */
    public void setIgnoreError(boolean ignore) {
        this.ignoreError = ignore;
        exporter.setErrorProcessor(ignoreError ? new ConverterErrorProcessor() : null);
    }

    /**
     * The exporter changes at once; importers pick up the value only when convert opens the next
     * input.
     */
    public void setThreadCount(int threadCount) throws IllegalStateException {
        this.threadCount = threadCount;
        exporter.setThreadCount(threadCount);
    }

    /**
     * Returns the current input file name.
     */
    private String currentFileName() {
        if (inFileIndex >= 0 && inFileIndex < theOptions.inFiles.size()) {
            Object fname = theOptions.inFiles.get(inFileIndex);
            if (fname instanceof String)
                return (String)fname;
            if (fname instanceof File)
                return ((File)fname).getPath();
            return "file " + (inFileIndex + 1);
        } 
        else
            return "";
    }

    /**
     * Reads every File or String input to its end and returns each property key seen on main
     * molecule graphs, in order of first appearance; stream inputs are skipped. Keys differing
     * only in case are kept once, in the spelling met first, e.g. "ID" then "id" gives only "ID".
     * Used for -T "*", so those files are read once here and again by the conversion.
     */
    private static String[] collectFieldInfo(List<Object> inFiles, 
                                             List<String> inFormats,
                                             String defaultEncoding, 
                                             int verbose) throws IOException {
        // Reused as the read buffer for every document of every file.
        RgMolecule rband2 = new RgMolecule();
        List fieldList = new ArrayList();
        // Holds lower-cased keys to detect duplicates, while fieldList keeps the original spelling
        // and order.
        Set fieldNameSet = new TreeSet();

        for (int inFileIndex = 0;  inFileIndex < inFiles.size(); inFileIndex++) {
            Object fname = inFiles.get(inFileIndex);
            String prefFormat = inFormats.get(inFileIndex);
            String[] fmtOpt = MFileFormatUtil.splitFormatAndOptions(prefFormat);
            String fileName;
            InputStream fin = null;

            if (fname instanceof File) {
                File fl = (File)fname;
                // A name-based format is looked up only when the options name none.
                if (fmtOpt[0] == null)
                    fmtOpt[0] = MFileFormatUtil.getUnguessableFormat(fl.getName());
                fin = new FileInputStream(fl);
                fileName = fl.getPath();
            } 
            else if (fname instanceof String) {
                fileName = (String)fname;
                if (fmtOpt[0] == null)
                    fmtOpt[0] = MFileFormatUtil.getUnguessableFormat(fileName);
                fin = new FileInputStream(fileName);
            } 
            else 
                continue;
            // Get encodings from options
            String[] encPair = MFileFormatUtil.getEncodingFromOptions(prefFormat);
            String encoding = encPair[0];
            if (encoding == null)
                encoding = defaultEncoding;
            String options = encPair[1];

            // Create a MolInputStream based on file contents
            MolInputStream mis = null;
            if (fin instanceof MolInputStream)
                mis = (MolInputStream)fin;
            else
                mis = new MolInputStream(fin, fmtOpt[0], encoding, fileName);

            if (verbose > 1) {
                String sNam = "";
                if (fileName != null && fileName.length() != 0)
                    sNam = ": " + fileName;
                System.err.println("Reading file "+(inFileIndex+1)+sNam+" (" + mis.getFormat() + " format) ... ");
            }

            mis.getFormat();

            MolImporter molimp = new MolImporter(mis, options, encoding);
            
            MDocument doc;
            while ((doc = molimp.readDoc(rband2.getDocument(), rband2)) != null ) {
                MPropertyContainer pc = doc.getMainMoleculeGraph().properties();
                String[] keys = pc.getKeys();
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i].toLowerCase();
                    if (!fieldNameSet.contains(key)) {
                        fieldNameSet.add(key);
                        fieldList.add(keys[i]);
                    }
                }
            }

            // Each file is closed after its last document, before the next one is opened.
            mis.close();
        }
        String[] fields = new String[fieldList.size()];
        fieldList.toArray(fields);
        return fields;
    }

    /**
     * Converts the next molecule or file and writes the results to the output streams.
     * Returns true if the convert() method could be called again to get more molecules.
     * @throws IOException
     */
    public boolean convert() throws IOException {

        // Continue the open input; inMolIndex is bumped before the read so it matches the
        // zero-based index of the molecule convert0 reads.
        if (hasMoreMols) {
            inMolIndex++;
            hasMoreMols = convert0();
            // End of this input: write any pending union, report the count, close the importer and
            // flush the exporter before another input is opened.
            if (!hasMoreMols) {
                writeUnion();
                if (verbose > 0 && inFileIndex >= 0 ) {
                    if ( verbose > 1 ) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted "+inMolIndex+
                            " molecule(s)"+
                            " from "+currentFileName()+"{"+molInputStream.getFormat()+"}");
                }
                inMolIndex = -1;
                molimp.close();
                exporter.flush();
            }
        }

        // Opens inputs in order while none is active; an input with no molecules is finished
        // inside this loop, so one call may pass over several empty inputs.
        while (!hasMoreMols && inFileIndex < theOptions.inFiles.size() - 1) {
            inFileIndex++;
            Object fname = theOptions.inFiles.get(inFileIndex);
            String prefFormat = theOptions.inOptions.get(inFileIndex);
            String[] fmtOpt = MFileFormatUtil.splitFormatAndOptions(prefFormat);
            String fileName = null;
            InputStream fin = null;

            // Streams are used as given, leaving fileName null, which drops the name from the
            // verbose messages.
            if (fname instanceof InputStream) {
                fin = (InputStream)fname;
            } 
            else if (fname instanceof File) {
                File fl = (File)fname;
                if (fmtOpt[0] == null)
                    fmtOpt[0] = MFileFormatUtil.getUnguessableFormat(fl.getName());
                fin = new FileInputStream(fl);
                fileName = fl.getPath();
            } 
            else if (fname instanceof String) {
                fileName = (String)fname;
                if (fmtOpt[0] == null)
                    fmtOpt[0] = MFileFormatUtil.getUnguessableFormat(fileName);
                fin = new FileInputStream(fileName);
            } 
            else
                throw new IOException("internal error:"+
                                      "bad object type in files vector: "+fname.getClass().getName());

              // Get encodings from options
            String[] encPair = MFileFormatUtil.getEncodingFromOptions(prefFormat);
            String encoding = encPair[0];
            // An encoding in the per-input options wins over the Builder's input encoding.
            if (encoding == null)
                encoding = theOptions.inputEncoding;
            String options = encPair[1];

            // Create a MolInputStream based on file contents
            if (fin instanceof MolInputStream)
                molInputStream = (MolInputStream)fin;
            else {
                molInputStream = new MolInputStream(fin, fmtOpt[0], encoding, fileName);
            }

            if (verbose > 1) {
                String sNam = "";
                if (fileName != null && fileName.length() != 0)
                    sNam = ": " + fileName;
                System.err.println("Reading file "+(inFileIndex+1)+sNam+" (" + molInputStream.getFormat() + " format) ... ");
            }

            molInputStream.getFormat();

            // Reset first so a failed construction leaves null behind; with ignoreError the
            // failure is dropped and convert0 then treats the input as empty.
            molimp = null;
            try {
                molimp = new MolImporter(molInputStream, options, encoding);
            }
            catch (IOException e) {
                if (!ignoreError)
                    throw e;
            }

            if (threadCount != -1 && molimp != null) 
                molimp.setThreadCount(threadCount);

            // read first molecule in this file:
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                writeUnion();
                if (verbose > 0) {
                    if ( verbose > 1 ) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted "+inMolIndex+
                            " molecule(s)"+
                            " from "+currentFileName());
                }
                inMolIndex = -1;
                if (molimp != null)
                    molimp.close();
                exporter.flush();
            }
        }
        // Runs once nothing is left, including when there are no inputs at all.
        if (!hasMoreMols)
            exporter.close(2);

        return hasMoreMols;
   }

    /**
     * Does nothing unless -U collected molecules; otherwise fuses them all into a new instance of
     * the first molecule's class and writes the result.
     */
    private void writeUnion() throws MolExportException, IOException {
        if (unionList == null || unionList.isEmpty()) {
            return;
        }
        // fuse
        Molecule[] molArray = new Molecule[unionList.size()];
        unionList.toArray(molArray);
        // Must be cleared before write(union) below, or write would add the union back into the
        // list instead of exporting it.
        unionList = null;
        Molecule union = molArray[0].newInstance();
        // clean if necessary
        if (molArray[0].getDim() != 0 && exporter.isCleanable()) {
            CleanUtil.arrangeMolecules(molArray, 2, -1);
        }
        // create union molecule
        for (Molecule m: molArray) {
            union.fuse(m);
        }
        //write
        write(union);
    }

    /**
     * Returns the biggest fragment of a molecule.
     */
    private Molecule findLargestFragment(Molecule m)
    {
        MoleculeGraph[] frags = m.findFrags(m.getClass());
        if (frags.length == 0)
            return m;
        Molecule lb = null;
        int lba = -1;
        for (int i = 0; i < frags.length; i++) {
            int fi = frags[i].getAtomCount();
            if (fi > lba) {
                lba = fi;
                lb = (Molecule)frags[i];
            }
        }

        // copy properties
        MPropertyContainer pc = m.properties();
        String[] keys = pc.getKeys();
        for (int i = 0; i < keys.length; i++ )
            lb.properties().set(keys[i], pc.get(keys[i]));
        lb.setName(m.getName());
        lb.setComment(m.getComment());

        return lb;
    }

    /**
     * Converts the next molecule in the input file to the output files.
     *  @throws MolExportException, IOException
     */
    private boolean convert0() throws MolExportException, IOException {
            if (molimp != null) {
                // Stops reading this input as soon as the range has nothing left to take.
                if (molIndexRange != null && nextMolIndex == -1)
                    return false;

                // The file-pointer difference around the read gives the bytes it consumed.
                long b = molInputStream.getFilePointer();
               
                MDocument doc = readDoc();
                
                long a = molInputStream.getFilePointer();

                // count the read characters to track reading progress
                inBytesRead += (a - b);

                // check index range
                if (molIndexRange != null) {
                    assert (inMolIndex <= nextMolIndex);
                    // Earlier molecules are skipped; on a match the cursor moves on, e.g. for -I
                    // 5-8,15 it goes 4, 5, 6, 7, then 14 after the read at index 7.
                    if (inMolIndex < nextMolIndex)
                        return true;
                    else if (inMolIndex == nextMolIndex)
                        nextMolIndex = molIndexRange.hasNext() ? molIndexRange.next()-1 : -1;
                }
                
                // A null document means no more input and falls through to return false.
                if (doc != null) {
                    boolean ret = true;
                    Molecule mainm = null;
                    // Every chemical structure in the document is processed, but only the one that
                    // is the document's main molecule graph is written.
                    for (int i = 0; i < doc.getObjectCount(); i++) {
                        MObject mo = doc.getObject(i);
                        if (mo instanceof MChemicalStruct ) {
                            Molecule mol = (Molecule)((MChemicalStruct)mo).getMoleculeGraph();

                            Molecule m = mol;

                            // Get the format
                            String fmt = mol.getInputFormat();
                            // Drops options after the colon, e.g. "smiles:xyz" becomes "smiles",
                            // so the name can be matched below.
                            int col = fmt != null ? fmt.indexOf(':') : -1;
                            if (fmt != null && col >= 0)
                                fmt = fmt.substring(0,col);
                            String outfmt = exporter.getFormat();

                            // Automatic clean for coordinate-less SMILES or SMARTS input:
                            // Builder.clear sets cleanDim to 2, so it is on by default, and -0 or
                            // handing cleaning to the exporter turns it off; mrv and cml output
                            // are left uncleaned.
                            boolean clean = 
                                    mol.getDim() == 0 && theOptions.cleanDim > 0 && 
                                        fmt != null && 
                                           (fmt.equals("smiles") || 
                                            fmt.equals("smarts") ||
                                            fmt.equals("cxsmiles") || 
                                            fmt.equals("cxsmarts")) && 
                                            exporter.isCleanable() &&
                                        !outfmt.equals("mrv") && 
                                        !outfmt.equals("cml");

                            // Search for conditions failure
                            if (condNames != null && !condOK(mol)) 
                                continue;

                            if (removeSmallFrags) {
                                // get only the biggest frag
                                m = findLargestFragment(m);
                            }
                            if (removeH) {
                                m.implicitizeHydrogens(33);
                            }

                            // clean if necessary
                            if (theOptions.forceCleaning || clean) { 
                                if (cleanFixedAtoms == null) {
                                    m.clean(theOptions.cleanDim, theOptions.cleanOpts);
                                } else {
                                    // cleanFixedAtoms is already zero-based, converted while -2:F
                                    // was parsed.
                                    m.partialClean(theOptions.cleanDim, cleanFixedAtoms, theOptions.cleanOpts);
                                }
                            }
                            
                            // Compares the original graph, not m, because m may have been replaced
                            // by its largest fragment.
                            if (mol == doc.getMainMoleculeGraph()) {
                                mainm = m;
                            }
                        }
                    }
                    if (mainm != null) {
                        // fuse other fragments
                        if (fuseFragsTable != null) {
                            // Fusion needs an R-group molecule, so a plain molecule becomes the
                            // root of a new one with the same dimension.
                            RgMolecule fused = null;
                            if (mainm instanceof RgMolecule) {
                                fused = (RgMolecule)mainm;
                            } else {
                                fused = new RgMolecule();
                                fused.setDim(mainm.getDim());
                                fused.setRoot(mainm);
                            }
                            fuseFragments(fused, fuseFragsTable);
                            mainm = fused;
                        }
                        // write main
                        if (molFieldsToRecords) {
                            ret = writeMolWithFieldsAsRecords(mainm);
                        } else {
                            ret = write(mainm);
                        } 
                    }
                    return ret;
                }
            }
            return false;
    }

    /**
     * Loads fusion data for every table entry: key "R" loads plain fragments, "R<i>" loads members
     * of R-group i, and "R<i>:<n>" adds an attachment filter. For key "R1:2" and value
     * "rdef1.mrv:-3,8-10", the file is rdef1.mrv, the range "-3,8-10", i is 1 and n is 2. The
     * value is split at its first colon, and the order of Properties entries is unspecified.
     */
    private static void fuseFragments(RgMolecule mol, Properties table) throws IOException {
        Enumeration enum0 =table.propertyNames ();
        while (enum0.hasMoreElements ()) {
            String defname = (String)enum0.nextElement();
            String valuestr = table.getProperty(defname);
            String fname = valuestr;
            IntRange rnge = null;
            int index = valuestr.indexOf(':');
            if (index != -1) {
                fname = valuestr.substring(0,index);
                rnge = new IntRange(valuestr.substring(index+1));
            }
            if (defname.equals("R")) {
                loadFragments(mol, fname, rnge);
            } else {
                int rsite = -1;
                int ri = defname.indexOf(':');
                if (ri != -1) {
                    rsite = Integer.parseInt(defname.substring(ri+1));
                    defname = defname.substring(0,ri);
                }
                loadRgroupMembers(mol, fname, rnge, Integer.parseInt(defname.substring(1)), rsite);
            }
        }
    }

    /**
     * Opens the file, loads the fragments in the range (all when the range is null) into the
     * molecule and closes the importer.
     */
    private static void loadFragments(RgMolecule mol, String rfile, IntRange rnge) throws IOException {
        MolImporter mi = new MolImporter(rfile);
        MolFragLoader mfl = new MolFragLoader(mi);
        mfl.setRange(rnge);
        mfl.loadFrags(mol, true);
        mi.close();
    }

    /**
     * Loads members of R-group ri from the file and arranges them; rsite 1 or 2 picks an
     * attachment-count filter, while any other value, including -1, applies none.
     */
    private static void loadRgroupMembers(RgMolecule mol, String rfile, IntRange rnge, int ri, int rsite) throws IOException {
        MolImporter mi = new MolImporter(rfile);
        MolFragLoader mfl = new MolFragLoader(mi);
        mfl.setRange(rnge);
        switch(rsite) {
            case 1: mfl.setFilter(MolFragLoader.FILTER_ONE_ATTACHMENT); break;
            case 2: mfl.setFilter(MolFragLoader.FILTER_TWO_ATTACHMENTS);
        }
        mfl.loadRgroupMembers(mol, ri);
        mfl.arrangeRgroupMembers(mol);
        mi.close();
    }


    /**
     * Writes out that molecule such that fields that hold molecules
     * will be written as separate records.
     */
    private boolean writeMolWithFieldsAsRecords(Molecule mol) 
                            throws MolExportException, IOException {
        
        List records = null;
        MPropertyContainer pc = mol.properties();
        for (MProp prop: pc.getPropList()) {
            if (prop instanceof MMoleculeProp && !mol.isSelfReference(prop)) {
                MMoleculeProp mpl = (MMoleculeProp)prop;
                if (records == null)
                    records = new ArrayList();
                records.add(mpl.getMolecule());
                pc.remove(mpl);
            }
        }

        // write main without the molecule fields
        if (!write(mol))
            return false;

        // write out the records
        if (records != null) {
            Iterator it = records.iterator();
            while (it.hasNext()) {
                if (!write((Molecule)it.next()))
                    return false;
            }
        }
        return true;
    }

   /**
    * Reads the next document, and handles exceptions.
    * Returns the document read.
    * @throws IOException
    */
   private MDocument readDoc() throws IOException {
      try {
         return molimp.readDoc(molBuf.getDocument(), molBuf);
      }
      catch (Exception e) {
         if (ignoreError) {
            printError(e,verbose);
            return new MDocument(new Molecule());
         }
         if (e instanceof IOException)
            throw (IOException)e;
         if (e instanceof RuntimeException)
            throw (RuntimeException)e;
       
         return null;
      }
   }

    /**
     * Writes out a molecule.
     * @throws MolExportException, IOException
     */
    private boolean write(Molecule m) 
                            throws MolExportException, IOException {
        if (unionList == null) {
            try {
                if (exporter.write(m))
                    return true;
                return false;
            } 
            catch (MolExportException e) {
                if (ignoreError) {
                    printError(e,verbose);
                    exporter.write(new Molecule());
                    return true;
                }
                throw e;
            }
        } else {
            unionList.add(m);
            return true;
        }
    }

    /**
     * Returns the current position in the output file.
     * @throws IOException
     */
    public long otell() throws IOException {
        if (oraf == null)
            throw new IOException("MolConverter cannot determine output "
                                  +"file position");
        return oraf.getFilePointer();
    }

    /**
     * Closes the MolConverter object. If MolConverter has created the output stream,
     * it will be closed.
     * @throws IOException
     */
    public void close() throws IOException {
        close(1);
    }

    /**
     * The caller's flag reaches the exporter only when the caller owns the output stream; the file
     * this converter opened is closed after the exporter.
     */
    public void close(int flag) throws IOException {
        exporter.close((ownsTheOutputStream) ? 1 : flag);
        if (oraf != null) {
            oraf.close();
        }
    }

    /**
     * Prints an error message to standard error.
     */
    private void printError(Throwable e, int verb) {
        Object fname = theOptions.inFiles.get(inFileIndex);
        String text = "";
        if (fname instanceof String) {
            text += (String)fname;
            text += ":";
        }
        else if (fname instanceof File) {
            text += ((File)fname).getPath();
            text += ":";
        }

        // Append line number if possible
        int lnm = 0;
        if (e instanceof MolFormatException) {
            lnm = ((MolFormatException)e).getLineNumberInFile();
        }
        // A line number of 0 means none was known and adds nothing.
        if (lnm != 0)
            text += lnm+":";

        // Append fixed error text
        if (e instanceof MolExportException) {
            text += " cannot convert molecule";
            // The exception's own index is used when set, else the current one; both are printed
            // 1-based, e.g. " cannot convert molecule 5 to sdf".
            int i = ((MolExportException)e).getMolIndex();
            if (i == -1)
                i = inMolIndex;
            if (i != -1)
                text += " " + (i+1);
            text += " to "+exporter.getFormat();
        }
        else {
            // The molecule number is left out for the first molecule and when it is not below the
            // line number.
            if (inMolIndex > 0 &&
                    (inMolIndex+1 < lnm || lnm == 0))
                text += " error in molecule " + (inMolIndex + 1);
            else
                text += " error";
        }
            
        // Above 1 the trace is printed; at exactly 2 it is the root cause's trace, above 2 the
        // whole chain.
        if (verb > 1) {
            System.err.println(text);
            if (verb == 2) {
                while (e.getCause() != null)
                    e = e.getCause();
            }
            e.printStackTrace();
        } 
        else {
            // Print shorter error message
            if (text.length() != 0)
                text += ": ";
            // The short form reports only the innermost cause's message.
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            text += cause.getMessage();
            System.err.println(text);
        }
    }

   /**
    * Checks if molecule satisfies all the values specified at the command line.
    */
   private boolean condOK(Molecule m) {
      for (int i = 0; i < condNames.length; i++) {
         String val = m.getProperty(condNames[i].toLowerCase());
         if (val == null || !checkCond(val, condOPs[i], condValues[i])) {
            return false;
         }
      }
      return true;
   }

   /**
    * Checks a molecule property value against a condition.
    */
   private boolean checkCond(String val, int op, String cond) {
      float f1, f2;
      try {
         f1 = Float.parseFloat(val);
         f2 = Float.parseFloat(cond);
         switch (op) {
         case LESS: return f1 < f2;
         case LESS_OR_EQUAL: return f1 <= f2;
         case EQUAL: return f1 == f2;
         case GREATER_OR_EQUAL: return f1 >= f2;
         case GREATER: return f1 > f2;
         default: return false;
         }
      } catch (Throwable t) {
         int d = val.compareTo(cond);
         switch (op) {
         case LESS: return d < 0;
         case LESS_OR_EQUAL: return d <= 0;
         case EQUAL: return d == 0;
         case GREATER_OR_EQUAL: return d >= 0;
         case GREATER: return d > 0;
         default: return false;
         }
      }
   }

    /**
     * Converts a command line molecule string to an input stream.
     */
    private static void readInputStringFromCommandLine(String fileOpts, 
                                        Builder options,
                                        String format) 
    {
        String[] parts;
        if (format == null || format.equals("--peptide") || format.equals("--na"))
            parts = MFileFormatUtil.splitFileAndOptions(fileOpts);
        else 
            parts = new String[] {fileOpts, null};
        // Create a memory buffer
        byte[] buffer = parts[0].getBytes();
        InputStream sis = new ByteArrayInputStream(buffer);
        
        // Set the options
        String opts = parts[1];
        if (format != null && format.indexOf(':') < 0)
            format += ":";

        String fmtopt;
        if (opts == null)
            if (format == null) {
                String fmt = MFileFormatUtil.recognizeOneLineFormat(parts[0]);
                fmtopt = (fmt != null) ? fmt + ":" : "cxsmiles:";
            }
            else 
                fmtopt = format;
        else {
            String[] op = MFileFormatUtil.splitFormatAndOptions(opts);
            if (op[0] == null)
                if (format == null) {
                    String fmt = MFileFormatUtil.recognizeOneLineFormat(parts[0]);
                    fmtopt = (fmt != null) ? fmt + ":" + op[1] : "cxsmiles:" + op[1];
                }
                else
                    fmtopt = format + op[1];
            else
                fmtopt = opts;
        }
        options.addInput(sis, fmtopt);
    }

    /**
     * Writes the text line by line, each ending in NL, replacing every macro with a format list
     * wrapped at 80 columns and indented by 4. The position array starts at the macro's column and
     * comes back as the column where the list ends; if the rest of the line would pass column 80,
     * a new indented line starts.
     */
    private static void writeHelpTo(OutputStream out, String str) throws IOException {
        String[] macros = {"%{MOLECULE_FORMATS}",
                           "%{GRAPHICS_FORMATS}",
                           "%{ARCHIVE_FORMATS}"};

        int i = 0;
        while (i >= 0 && i < str.length()) {
            int i2 = str.indexOf('\n', i);
            if (i2 < 0) i2 = str.length();
            String line = str.substring(i, i2);

            // Process macros
            for (int j = 0; j < macros.length; j++) {
                int k = line.indexOf(macros[j]);
                while (k >= 0) {
                    int[] start = new int[] {k};
                    String list = processMacro(macros[j], start,
                                               80, NL, 4);
                    if (list == null)
                        throw new RuntimeException(macros[j] +
                                                   ": unknown macro");
                    StringBuilder str2 = new StringBuilder();
                    str2.append(line.substring(0, k));
                    str2.append(list);
                    int restlen = line.length() - k - macros[j].length();
                    // E.g. a list ending at column 79 followed by a 1-character rest gives 80,
                    // which still fits, while 81 would start a new line.
                    if (start[0] + restlen > 80) {
                        str2.append(NL + "    ");
                    }
                    str2.append(line.substring(k + macros[j].length()));
                    line = str2.toString();
                    // Searches past the inserted list so text in the list is not rescanned.
                    k = line.indexOf(macros[j], k + list.length());
                }
            }
            
            i = i2 + 1;
            out.write(line.getBytes());
            out.write(NL.getBytes());
        }
        out.flush();
    }

    private static final String
    processMacro(String macro, int[] pos, int SLINE, String NL, int indent) {
        return getFormatList(macro, pos, SLINE, NL, indent);
    }

    /**
     * Maps each of the three macro names to a flag and mask pair for MFileFormatUtil.findFormats;
     * any other name returns null.
     */
    private static final String
    getFormatList(String macro, int[] pos, int SLINE, String NL, int indent) {
        // format flags and masks passed to MFileFormatUtil.findFormats
        long flags = 0, mask = 0;
        if (macro.equals("%{MOLECULE_FORMATS}")) {
            flags = MFileFormat.F_EXPORT;
            mask = MFileFormat.F_EXPORT | MFileFormat.F_ARCHIVE | MFileFormat.F_GRAPHICS;
        } else if (macro.equals("%{GRAPHICS_FORMATS}")) {
            flags = MFileFormat.F_GRAPHICS;
            mask = MFileFormat.F_GRAPHICS | MFileFormat.F_GRAPHICS_UNLISTED;
        } else if (macro.equals("%{ARCHIVE_FORMATS}")) {
            flags = MFileFormat.F_ARCHIVE;
            mask = MFileFormat.F_ARCHIVE;
        } else {
            return null;
        }
        return getFormatList(flags, mask, pos, SLINE, NL, indent);
    }

    /**
     * Collects the names of the found formats, dropping names shared by several formats, puts
     * commas after all but the last and wraps greedily. A name fits when pos + length + 1 is below
     * SLINE and is then preceded by a space, except the first; otherwise a newline and indent come
     * first and pos restarts at the indent. At pos 78, "mol," gives 83, so it wraps and pos ends
     * at 8.
     */
    private static final String
    getFormatList(long flags, long mask,
                  int[] pos, int SLINE, String NL, int indent)
    {
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, flags, mask);
        StringBuilder str = new StringBuilder();
        List names = new ArrayList();
        for (int i = 0; i < formats.length; i++) {
            String[] fnames = formats[i].getNames();
            for (int l = 0; l < fnames.length; l++) {
                if (!names.contains(fnames[l]))
                    names.add(fnames[l]);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            String s = (String)names.get(i);
            if (i < names.size()-1)
                s += ",";
            if (pos[0] + s.length() + 1 < SLINE) {
                if (i != 0) {
                    str.append(' ');
                    pos[0]++;
                }
            }
            else {
                str.append(NL);
                for (int j = 0; j < indent; j++)
                    str.append(' ');
                pos[0] = indent;
            }
            str.append(s);
            pos[0] += s.length();
        }
        return str.toString();
    }

    /**
     * Returns the collective size of all the input files. If at least one length cannot be
     * determined - e.g. one of the inputs is not given by a file name - returns -1.
     */
    private long sumInputFileLengths() {
        File[] inFiles = new File[theOptions.inFiles.size()];
        long totalLen = 0;
        for (int i = 0; i < theOptions.inFiles.size(); i++) {
            Object obj = theOptions.inFiles.get(i);
            if (obj instanceof String)
                inFiles[i] = new File ((String)obj);
            if (inFiles[i] == null)
                return -1;
            totalLen += inFiles[i].length();
        }
        return totalLen;
    }

    /**
     * Pads the name to 21 columns, the width of "default[]" plus 12, so file names line up; e.g.
     * "UTF-8" gets 16 trailing spaces, and longer names stay whole.
     */
    private static void printEncoding(String name, String file) {
        int width = "default[]".length() + 12;
        if (name.length() < width)
            name = (name+"                    ").substring(0, width);
        System.out.println(name + " " + file);
    }

    /**
     * For query-encoding: prints the detected encoding of each input, or the default in brackets
     * when none was detected; stream inputs are labeled "-" and read failures print ERROR.
     */
    private static void queryEncoding(List<Object> inFiles, String encoding) {
        for (Object obj : inFiles) {
            MolInputStream mis = null;
            String file = "-";
            try {
                if (obj instanceof InputStream) {
                    InputStream fin = (InputStream)obj;
                    mis = new MolInputStream(fin, null, encoding);
                } else if (obj instanceof String) {
                    file = (String)obj;
                    InputStream fin = new FileInputStream(file);
                    mis = new MolInputStream(fin, null, encoding);
                }
                Encoding enc = mis.getEncoding();
                String encName = enc != null ? enc.name() : 
                        ("default["+Encoding.DEFAULT.name()+"]");
                printEncoding(encName, file);
            }
            catch(IOException e) {
                printEncoding("ERROR", file);
            }
        }
    }
    
    /**
     * Creates the appropriate MolConverter object and sets up all the options. It returns
     * null if a help message or the encodings are printed, or an error occurs.
     * 
     * @param is  the InputStream to read from. System.in used if this parameter is null. 
     * @param os  the OutputStream to print help messages. If this parameter is null, System.out is used.
     *            If it is not null, options reading from the command line or writing to files
     *            are not allowed.
     * @param args  list of all command-line arguments
     * @param intBuffer  if it is not null, the verbosity level is stored in intBuffer[0]
     */
    public static MolConverter createMolConverter(InputStream is, OutputStream os, 
                                                  String args[], int[] intBuffer)
                            throws IOException
    {
        InputStream  in   = System.in;
        OutputStream iout = System.out;
        OutputStream err  = System.err;
        if (is != null) 
            in = is;
        // In embedded use help and error text go to the same stream.
        if (os != null) {
            iout =
            err  = os;
        }
        int cleanDim = 0;
        String cleanOpts = "";
        int[] cleanFixedAtoms = null;
        int choosed; // temporary variable for option processing
        boolean forceCleaning = false;
        boolean unionOutput = false;
        int verbose = 0;
        boolean ignoreError = false;
        boolean removeSmallFrags = false;
        boolean removeH = false;
        boolean molFieldsToRecords = false;

        String outputfilename = null;
        String outputFormat   = null;
        Builder options = new Builder();

        String[] condNames = null;
        int[] condOPs = null;
        String[] condValues = null;

        String[] includedFields = null;
        Properties fuseFragsTable = null;
        IntRange molIndexRange = null;

        int threadCount = -1; 

        if (args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // A lone "-" reads standard input with no options.
                if (args[i].equals("-")) {
                    if ( is != null )
                        throw new IllegalArgumentException("Invalid option: '-'"+
                                " (standard input) is allowed only "+
                                "in case of command line usage");
                    options.addInput(System.in, "");
                } 
                else if ((args[i].startsWith("-{") && args[i].endsWith("}")) ||
                         (args[i].startsWith("-(") && args[i].endsWith(")"))) {
                    if ( is != null )
                        throw new IllegalArgumentException("Invalid option: '-'"+
                                " (standard input) is allowed only "+
                                "in case of command line usage");
                    options.addInput(System.in, args[i].substring(2, args[i].length()-1));
                } 
                else if (args[i].equals("--mol-fields-to-records")) {
                    molFieldsToRecords = true;
                }
                else if (args[i].equals("--smiles") || args[i].equals("--smarts")) {
                    if (is != null)
                        throw new IllegalArgumentException("Invalid option: "+args[i]
                                +" is allowed only "+
                                "in case of command line usage");
                    String fmt = null;
                    if (args[i].equals("--smiles"))
                        fmt = "cxsmiles";
                    else
                        fmt = "cxsmarts";
                    // The next argument is consumed as the molecule string.
                    i++;
                    readInputStringFromCommandLine(args[i],options, fmt);
                }
                else if (args[i].equals("--peptide")) {
                    if (is != null)
                        throw new IllegalArgumentException("Invalid option: "+args[i]
                                +" is allowed only "+
                                "in case of command line usage");
                    String fmt = "peptide:1";
                    // Read as 1-letter code when the recognizer accepts it, otherwise as 3-letter
                    // code.
                    if (!PeptideRecognizer.canBe1LetterPeptide(args[i+1]))
                        fmt = "peptide:3";
                    i++;
                    readInputStringFromCommandLine(args[i], options, fmt);
                } 
                else if (args[i].equals("--concurrent")) {
                    // The next argument is the thread count for the exporter and importers.
                    i++;
                    threadCount = Integer.parseInt(args[i]);
                }
                else if (args[i].indexOf("--na") == 0) {
                    if (is != null)
                        throw new IllegalArgumentException("Invalid option: "+args[i]
                                +" is allowed only "+
                                "in case of command line usage");
                    // Since this sets the output format, a later positional argument is taken as
                    // an input file, not as the format.
                    if (outputFormat == null)
                        outputFormat = "mrv";
                    String fmt = null;
                    // DNA is tested first, so a sequence that fits both is read as DNA; one
                    // fitting neither stops parsing with MolFormatException.
                    if (NucleicAcidRecognizer.canBeDNASequence(args[i+1])) {
                        fmt = "dna";
                    }
                    else {
                        if (NucleicAcidRecognizer.canBeRNASequence(args[i+1])) {
                            fmt = "rna";
                        }
                        else {
                            throw new MolFormatException("Sequence "+args[i+1]+
                                    " was not recognised either DNA or RNA");
                        }
                    } 
                    i++;
                    readInputStringFromCommandLine(args[i], options, fmt);
                }
                else if (args[i].charAt(0) == '-') {
                    // options taking a value advance i, so keep the option string itself
                    String arg = args[i];
                    // Each letter is handled in turn; letters that take a value or a suffix move j
                    // to the end so the rest is not read as more letters.
                    for (int j = 1; j < arg.length(); j++) {
                        switch (arg.charAt(j)) {
                        case 'h':
                            writeHelpTo(iout, HELP_BASIC);
                            return null;

                        // The letter after H picks the topic; every topic returns null so no
                        // conversion runs.
                        case 'H':
                            j++;
                            char ch = j < args[i].length() ? args[i].charAt(j) : 0;
                            if (ch == 'o') {
                                writeHelpTo(iout, HELP_MOL_FORMATS);
                            }
                            else if (ch == 'g') {
                                writeHelpTo(iout, HELP_GRAPHICS);
                            }
                            else if (ch == 'i') {
                                writeHelpTo(iout, HELP_IMPORT);
                            }
                            else if (ch == '3' && args[i].length() > j + 1 && 
                                    args[i].charAt(j+1) == 'D') {
                                j++;
                                // "H3D" loads the Clean3D module and prints its help to the error
                                // stream; a SecurityException propagates, while other load
                                // failures print a trace and no help.
                                CallbackIface c3d = null;
                                try {
                                    c3d = (CallbackIface)
                                        MarvinModule.load("Clean3D", null);
                                } catch (SecurityException e) {
                                    throw e;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (c3d != null)
                                    writeHelpTo(err, c3d.callback("gethelpstring", null).toString());
                            }
                            else {
                                // An unknown topic exits with 1 only in command-line use; embedded
                                // calls just return null.
                                writeHelpTo(err, "No such help topic");
                                if (os == null)
                                    exit(1);
                                return null;
                            }
                            return null;
                            
                        case 'v':
                            // Each v adds a level, so "-vv" gives 2.
                            verbose++;
                            break;

                        case 'o':
                            if (os != null)
                                throw new IllegalArgumentException("Invalid option: '-o'");

                            // choosed holds the index of the consumed file-name argument; a second
                            // -o exits in parseOutFile.
                            outputfilename = parseOutFile(args, (choosed = i+1), outputfilename);
                            i = choosed;
                            break;
                        case 'm':
                            // With this flag interpretOptions leaves the output file name to the
                            // exporter.
                            options.setOutputFlags(MolExporter.F_MULTIPLE_FILES);
                            break;
                            
                        case 'Y':
                            removeH = true;
                            break;

                        case 'F':
                            removeSmallFrags = true;
                            break;
                        case 'U':
                            unionOutput = true;
                            break;
                        // The key is the option text from R on, e.g. "-R1:2" gives "R1:2", and the
                        // next argument is the file and range; a repeated key replaces the earlier
                        // entry.
                        case 'R':
                            {
                                if (fuseFragsTable == null)
                                    fuseFragsTable = new Properties();
                                String key = args[i].substring(j);
                                String value = args[++i];
                                fuseFragsTable.put(key,value);
                                j = arg.length()-1;
                                break;
                            }
                        // For "-2:e:F1,5,7" the part after F is parsed into atom indices and made
                        // zero-based (1 becomes 0), k moves back over the colon before F, and
                        // cleanOpts becomes "e". "-2:F1,2" leaves cleanOpts empty, and "-2" alone
                        // or "-2:" takes no options.
                        case '2':
                            cleanDim = 2;
                            forceCleaning = true;
                            if (j < args[i].length()-2 &&
                                (args[i].charAt(j+1) == ':' ||
                                 args[i].charAt(j+1) == '=')) {
                                int k = args[i].indexOf("F");
                                if (k == -1) {
                                    k = args[i].length();
                                } 
                                else {
                                    cleanFixedAtoms = StringUtil.parseInts(args[i].substring(k));

                                    // zero-index-based conversion
                                    for (int ii = 0; ii < cleanFixedAtoms.length; ++ii)
                                        --cleanFixedAtoms[ii];

                                    if (args[i].charAt(k-1) == ':')
                                        k--;
                                }
                                if (k != j+1) {
                                    cleanOpts = args[i].substring(j+2, k);
                                }
                                j = args[i].length()-1;
                            }
                            break;
                            
                        
                        // "-3:S{fine}" sets cleanOpts to "S{fine}"; the options run to the end of
                        // the argument.
                        case '3':
                            cleanOpts = "";
                            cleanDim = 3;
                            forceCleaning = true;
                            if (j < args[i].length()-2 &&
                                (args[i].charAt(j+1) == ':' ||
                                 args[i].charAt(j+1) == '=')) {
                                cleanOpts = args[i].substring(j+2);
                                j = args[i].length()-1;
                            }
                            break;

                        // Zeroing the Builder's default dimension of 2 turns off the automatic
                        // SMILES cleaning in convert0.
                        case '0':
                            cleanDim = 0;
                            options.cleanDim = 0;
                            break;

                        case 's':
                        {
                            if (is != null)
                                throw new IllegalArgumentException("Invalid option: '-s'");
                            i++;
                            readInputStringFromCommandLine(args[i], options, null);
                            break;
                        }
                        case 'e':
                        {
                            i++;
                            // The next argument has the form "IN", "IN..OUT" or "..OUT".
                            options.setEncodings(args[i]);
                            break;
                        }

                        case 'g':
                        {
                            ignoreError = true;
                            break;
                        }
                        case 'T':   // SMILES conversion specialty
                        {
                            i++;
                            // Colon-separated names with backslash escapes; a lone "*" is expanded
                            // later by collectFieldInfo.
                            includedFields = parseFields(args[i]);
                            break;
                        }
                        case 'c':
                        {
                            // Conditions are joined by "&" and the arrays are sized by the token
                            // count, e.g. "mw>=300&name=foo" gives two entries.
                            StringTokenizer st = new StringTokenizer(args[++i],"&");
                            int n = st.countTokens();
                            condNames = new String[n];
                            condOPs     = new int[n];
                            condValues = new String[n];
                            parseSDFConditions(st, condNames, condOPs, condValues);
                            break;
                        }
                        case 'I':
                        {
                            molIndexRange = new IntRange(args[++i]);
                            break;
                        }
                        // In embedded use an unknown letter is reported and parsing goes on with
                        // the next letter.
                        default:
                            writeHelpTo(err, "Unknown option: -" + arg.charAt(j));
                            writeHelpTo(err, "Use -h for help.");
                            if (os == null)
                                exit(1);
                            break;
                        }
                    }
                }
                else {
                    // When a caller stream was given, any second positional argument throws, so
                    // the existence check below runs only in command-line use.
                    if (outputFormat == null)
                        outputFormat = args[i];
                    else {
                        if (is != null)
                            throw new IllegalArgumentException("Not allowed: "+args[i]);
                        // File exists?

                        String[] lfargs = MFileFormatUtil.splitFileAndOptions(args[i]);
                        options.addInput(lfargs[0], lfargs[1] == null ? "" : lfargs[1]);
                        // The file is opened and closed at once only to report a missing or
                        // unreadable file before conversion starts.
                        try {
                            InputStream fis = new FileInputStream(lfargs[0]);
                            fis.close();
                        } 
                        catch (FileNotFoundException e) {
                            System.err.println(lfargs[0].concat(": not found"));
                            exit(1);
                        } catch (IOException e) {
                            System.err.println(lfargs[0].concat(": cannot open"));
                            exit(1);
                        }
                    } 
                }
            }

            // With exits disabled this throws instead of stopping, so the lines below are not
            // reached without a format.
            if (outputFormat == null) {
                System.err.println("Output format is not specified"+
                                   ". Use the \"-h\" option to "+
                                   "consult with the help.");
                exit(1);
            }

            // With no inputs named, the caller's stream or standard input is read.
            if (options.getInputCount() == 0)
                options.addInput(in, "");

            if (outputFormat.equals("query-encoding")) {
                queryEncoding(options.inFiles, options.inputEncoding);
                return null;
            }

            MolConverter mc = null;
            try {
                // "*" or a quoted "*" asks for every field found in the input files.
                if (includedFields != null &&
                    includedFields.length == 1 &&
                    (includedFields[0].equals("*") ||
                     includedFields[0].equals("\"*\"")))
                    includedFields = collectFieldInfo(options.inFiles,
                                                      options.inOptions,
                                                      options.inputEncoding,
                                                      verbose);

                // A file name is opened later by interpretOptions, not here.
                if (outputfilename != null)
                    options.setOutput(outputfilename, outputFormat);
                else 
                    options.setOutput(iout, outputFormat);
                             
                options.setFields(includedFields);
                // This only records the request; init decides whether the exporter or convert0
                // does the cleaning.
                if (forceCleaning)
                    options.clean(cleanDim, cleanOpts);
                mc = new MolConverter(options, removeSmallFrags, removeH, 
                                      molFieldsToRecords, fuseFragsTable, 
                                      molIndexRange, unionOutput, condNames, 
                                      condOPs, condValues, cleanFixedAtoms, 
                                      threadCount, ignoreError, verbose);
                // Hands the verbosity back so main can decide whether to print progress.
                if (intBuffer != null)
                    intBuffer[0] = verbose;
            } 
            catch (NoClassDefFoundError e) {
                String cn = e.getMessage();
                if (cn.startsWith("org/apache/batik/")) {
                    System.err.println(ERROR_BATIK_MISSING);
                }
                else {
                    e.printStackTrace();
                }
                // Embedded callers get the error rethrown; command-line use exits with 1.
                if (os != null)
                    throw e;
                exit(1);
            } catch (Exception e) {
                if (verbose > 1)
                    e.printStackTrace();
                else
                    System.err.println(e.getMessage());
                // Embedded callers get the failure wrapped in a RuntimeException.
                if (os != null)
                    throw JavaLangUtil.newRuntimeException(e);
                else
                    exit(1);
            }
            return mc;
        }
        else
            writeHelpTo(iout, HELP_BASIC);
        return null;
    }
    

    /**
     * Converts file(pointer)s to file(pointer)s or standard output based on command line parameters.<br>
     *
     */
    public static void main(String[] args) throws IOException {

        int[] intBuffer = new int[1];
        MolConverter mc = null;
        try {
            mc = createMolConverter(null, null, args, intBuffer);
        } catch (IllegalCharsetNameException e) {
            System.err.println("Illegal input or output encoding name \"" + e.getCharsetName() + "\"");
            exit(1);
        } catch (UnsupportedCharsetException e) {
            System.err.println("Unsupported input or output encoding \"" + e.getCharsetName() + "\"");
            exit(1);
        }
        if (mc == null)
            return;

        long inLen = mc.sumInputFileLengths();
        long prevTime = System.currentTimeMillis();
        int n = 0;

        try {
            while (mc.convert()) {
                n++;
                // check time to refresh progress
                if (intBuffer[0] > 0) {
                    long curTime = System.currentTimeMillis();
                    // Progress is refreshed at most once per second; e.g. 2,500,000 of 10,000,000
                    // bytes prints " 25% n".
                    if (curTime - prevTime >= 1000) {
                        if (inLen > 0) {
                            int percent = (int)(100L * mc.inBytesRead / inLen);
                            String sPr = percent < 10 ? "  " + percent : " " + percent;
                            System.err.print(sPr + "% " + n + "\r");
                        }
                        else {
                            System.err.print("" + n + "\r");
                        }
                        // Advances by whole elapsed seconds only, e.g. 2300 ms adds 2000, keeping
                        // updates on a one-second grid.
                        prevTime += 1000 * ((curTime - prevTime) / 1000);
                    }
                }
            }  
            // Flag 2 is used when writing to standard output, 1 otherwise.
            mc.close((mc.theOptions.outputStream == System.out) ? 2 : 1);
        } 
        catch (NoClassDefFoundError e) {
            String cn = e.getMessage();
            if (cn.startsWith("org/apache/batik/")) {
                System.err.println(ERROR_BATIK_MISSING);
            }
            else {
                e.printStackTrace();
            }
            exit(1);
        } catch (IllegalCharsetNameException e) {
            System.err.println("Illegal encoding name \"" + e.getCharsetName() + "\"");
            mc.printError(e, intBuffer[0]);
            exit(1);
        } catch (UnsupportedCharsetException e) {
            System.err.println("Unsupported encoding \"" + e.getCharsetName() + "\"");
            mc.printError(e, intBuffer[0]);
            exit(1);
        } catch (IOException e2) {
            mc.printError(e2, intBuffer[0]);
            exit(1);
        } catch (Throwable t) {
            mc.printError(t, intBuffer[0]);
            t.printStackTrace();
            exit(1);
        }

        if (intBuffer[0] > 0) { // verbose
            if (n == 0)
                System.err.println("no structures found");
            else {
                System.err.print(n + " molecule");
                if (n > 1)
                    System.err.print("s");
                System.err.println(" converted");
            }
        }
        exit(0);
    }


    /**
     * With exits disabled the code is carried in the exception message, e.g. "molconvert exit:1".
     */
    private static void exit(int code) {
        if (isExitAllowed)
            System.exit(code);
        else
            throw new RuntimeException("molconvert exit:" + code);
    }
    

    /**
     * Runs the command-line application without calling <code>System.exit</code>.
     * Instead of calling <code>System.exit</code>, it throws a RuntimeException
     * with the exit code.
     */
    public static void mainWithoutExit (String[] args) throws IOException
    {
        isExitAllowed = false;
        main(args);
    }

    /**
     * Returns the output filename. If more than one file specified, exits. 
     */
    private static String parseOutFile(String[] args, int ii, String name) {
        if (name != null) {
            System.err.println("error: more than one output file specified");
            exit(1);
            return null;
        }
        return args[ii];
    }
    // for -c option
    private static void parseSDFConditions(StringTokenizer st, 
                                           String[] cnames, 
                                           int[] cops, 
                                           String[] cvalues) 
    {
        int op = 0;
        int i = 0;
        while (st.hasMoreTokens()) {
            String sCond = st.nextToken();
            String sOp = null;
            if (sCond.indexOf(">=") > 0) {
                op = GREATER_OR_EQUAL;
                sOp = ">=";
            } else
            if (sCond.indexOf("<=") > 0) {
                op = LESS_OR_EQUAL;
                sOp = "<=";
            } else
            if (sCond.indexOf("=") > 0) {
                op = EQUAL;
                sOp = "=";
            } else
            if (sCond.indexOf(">") > 0) {
                op = GREATER;
                sOp = ">";
            } else
            if (sCond.indexOf("<") > 0) {
                op = LESS;
                sOp = "<";
            } else {
                System.err.println("Unknown operator in "+sCond);
                exit(1);
            }
            cops[i] = op;
            try {
                int j = sCond.indexOf(sOp);
                cnames[i]  = sCond.substring(0, j);
                cvalues[i] = sCond.substring(j+sOp.length());
            } catch (Throwable t) {
                System.err.println("Error in condition: "+sCond);
            }
            i++;
        }
    }

    // for -T option
    private static String[] parseFields(String fieldD) {
        List fields = new ArrayList();
        new StringTokenizer(fieldD,",");
        int  i = 0;
        char c;
        StringBuffer field = new StringBuffer();
        while (i < fieldD.length()) {
            c = fieldD.charAt(i);
            if (c == '\\') {
                i++;
                if (i < fieldD.length()) {
                    c = fieldD.charAt(i);
                }
                field.append(c);
            } else
            if (c == ':') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
            i++;
        }
        fields.add(field.toString());
        String[] arr = new String[fields.size()];
        fields.toArray(arr);
        return arr;
    }

    /**
     * "Cp1250..UTF-8" sets both entries to canonical names; a string without ".." sets only the
     * input entry and leaves the output entry null.
     */
    private static String[] parseEncodings(String encodings) {
        String[] enc = new String[2];
        int idx = (encodings != null) ? encodings.indexOf("..") : -1;
        if (idx >= 0) {
            enc[0] = Encoding.canonicalName(encodings.substring(0, idx));
            enc[1] = Encoding.canonicalName(encodings.substring(idx+2));
        } else {
            enc[0] = Encoding.canonicalName(encodings);
        }
        return enc;
    }

    /**
     * Lets the exporter report errors through printError with the converter's verbosity at call
     * time; returning true tells it to go on.
     */
    private class ConverterErrorProcessor implements ErrorProcessor {

        public boolean processError(Throwable t) {
            printError(t, verbose);
            return true;
        }
    }
    
    /**
     * Collects the inputs, each paired with an option string at the same index in two parallel
     * lists, plus the output target, flags, encodings, fields and cleaning settings; the converter
     * works on a copy made by clone.
     */
    public static class Builder {
        /**
         * Holds InputStream, File or String objects; convert accepts only these types.
         */
        private List<Object>     inFiles;    //! list of arbitrary input source elements
        private List<String>     inOptions;  //! list of input options
        /**
         * At most one of outputStream and outputFilename is set, as each setOutput overload clears
         * the other.
         */
        private OutputStream     outputStream; //! destination of conversion
        private String           outputFilename;
        private String           formatAndOptions;   //! export output format

        private int outputFlags;

        private String inputEncoding;  //! input encoding name
        private String outputEncoding; //! output encoding name

        private String[] incFields;      //! the fields printed in SMILES export

        /**
         * Set only by the clean methods and cleared by init when the exporter takes over cleaning.
         */
        private boolean forceCleaning;    //! true if cleaning is forced
        /**
         * Defaults to 2 in clear and, even without forceCleaning, drives the automatic SMILES
         * clean in convert0.
         */
        private int cleanDim;
        private String cleanOpts;

        /**
         * Creates an empty Builder object.
         */
        public Builder() {
            clear();
        }
    
        public MolConverter build()
            throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
            // The new converter works on a copy, so this Builder can be changed or reused
            // afterwards.
            return new MolConverter(this);
        }

        /**
         * Resets all settings to their defaults and removes all inputs.
         */
        public void clear() {
            inFiles = new ArrayList<Object>();
            inOptions = new ArrayList<String>();
            outputStream = null;
            outputFilename = null;
            formatAndOptions = null;
            outputFlags = 0;
            inputEncoding = null;
            outputEncoding = null;
            incFields = null;
            forceCleaning = false;
            cleanDim = 2;
            cleanOpts = null;
        }

        public void addInput(InputStream input, String format) {
            inFiles.add(input);
            // A null format is stored as "" so the two lists always stay the same length.
            inOptions.add((format != null) ? format : "");
        }
    
        public void addInput(File file, String format) {
            inFiles.add(file);
            inOptions.add((format != null) ? format : "");
        }
    
        public void addInput(String inputFileName, String format) {
            inFiles.add(inputFileName);
            inOptions.add((format != null) ? format : "");
        }
        
        public int getInputCount() {
            return inFiles.size();
        }
    
        /**
         * Adds an  input source.
         */
        private void addAnyInput(Object input, String format) {
            inFiles.add(input);
            inOptions.add((format != null) ? format : "");
        }
    
        /**
         * Sets an output stream and stores the <code>formatAndOptions</code> parameter. 
         */
        public void setOutput(OutputStream output, String formatAndOptions) {
            outputStream = output;
            outputFilename = null;
            this.formatAndOptions = formatAndOptions;
        }
        
        /**
         * Sets an output file and stores the <code>formatAndOptions</code> parameter. 
         */
        public void setOutput(File output, String formatAndOptions) {
            outputStream = null;
            outputFilename = output.getPath();
            this.formatAndOptions = formatAndOptions;
        }
        
        /**
         * Sets an output file name and stores the <code>formatAndOptions</code> parameter. 
         */
        public void setOutput(String outputFileName, String formatAndOptions) {
            outputStream = null;
            this.outputFilename = outputFileName;
            this.formatAndOptions = formatAndOptions;
        }

        /**
         * Adds the given flags to the output flags.
         */
        public void setOutputFlags(int flags) {
            // Flags are only ever added; clear is the only way to drop them.
            outputFlags |= flags;
        }

        public void setEncodings(String encoding) {
            String[] enc = parseEncodings(encoding);
            inputEncoding = enc[0];
            outputEncoding = enc[1];
        }

        public void setFields(String[] inFields) {
            incFields = inFields;
        }

        /**
         * Leaves cleanOpts as it was.
         */
        public Builder clean(int cleanDim) {
            forceCleaning = true;
            this.cleanDim = cleanDim;
            return this;
        }

        public Builder clean(int cleanDim, String cleanOpts) {
            forceCleaning = true;
            this.cleanDim = cleanDim;
            this.cleanOpts = cleanOpts;
            return this;
        }

        /**
         * Calls cloneBuilder instead of Object.clone, so the class needs no Cloneable.
         */
        @Override
        protected Object clone() {
            return cloneBuilder();
        }

        /**
         * New lists with the same input objects, so streams are shared but adding inputs to the
         * copy leaves this Builder alone; the fields array is copied.
         */
        private Builder cloneBuilder() {
            Builder newOpts = new Builder();
            // Shallow copy of input data
            for (int i = 0; i < inFiles.size(); i++) {
                newOpts.inFiles.add(inFiles.get(i));
                newOpts.inOptions.add(inOptions.get(i));
            }
            newOpts.outputStream = outputStream;
            newOpts.outputFilename = outputFilename;
            newOpts.formatAndOptions = formatAndOptions;
            newOpts.outputFlags = outputFlags;

            newOpts.inputEncoding = inputEncoding;
            newOpts.outputEncoding = outputEncoding;
            if (incFields != null) {
                newOpts.incFields = new String[incFields.length];
                System.arraycopy(incFields, 0, newOpts.incFields, 0, incFields.length);
            }

            newOpts.forceCleaning = forceCleaning;
            newOpts.cleanDim = cleanDim;
            newOpts.cleanOpts = cleanOpts;
            return newOpts;
        }    
    }

    /**
     * Adds nothing to Builder; it exists as the parameter type of the public constructor.
     */
    public static class Options extends Builder {
    }
}
