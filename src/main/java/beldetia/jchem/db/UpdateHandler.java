package beldetia.jchem.db;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.sss.screen.HashCode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes structures into a structure table: for each structure it computes
 * the generated columns (fingerprint, formula, sortable formula, mass, hash,
 * SMILES, flags, chemical terms columns) and inserts or updates the row.
 * <p>
 * Modes: {@link #UPDATE} (the row {@link #setID given} is rewritten),
 * {@link #INSERT} (the database assigns {@code cd_id}) and
 * {@link #INSERT_WITH_ID} (the given id is written). One handler serves one
 * thread; {@link #createRowData} may run on other handlers of the same table
 * in other threads and its result be written here with {@link #setRowData}.
 */
public class UpdateHandler {

    /** Mode: rewrite the row of the given cd_id. */
    public static final int UPDATE = 0;
    /** Mode: insert, the database assigns cd_id. */
    public static final int INSERT = 1;
    /** Mode: insert with the given cd_id. */
    public static final int INSERT_WITH_ID = 2;

    /** Default fingerprint length in 32-bit ints, by table type. */
    public static final int[] FP_DEFAULT_LENGTH_IN_INTS = {16, 16, 16, 16, 16, 16, 16, 16};
    /** Default number of bits set per pattern, by table type. */
    public static final int[] FP_DEFAULT_BITS_PER_PATTERN = {2, 2, 2, 2, 2, 2, 2, 2};
    /** Default longest pattern (bonds), by table type. */
    public static final int[] FP_DEFAULT_PATTERN_LENGTH = {7, 7, 7, 7, 7, 7, 7, 7};

    /**
     * Level of the cd_hash column value. Changing it changes the hash of newly written rows, so
     * findDuplicate, which matches on cd_hash, would miss rows written before.
     */
    private static final int HASH_LEVEL = 4;

    /**
     * The computed column values of one structure.
     */
    public static class RowData {
        public Molecule molecule;
        /**
         * Null when the row data was computed from a Molecule rather than from structure bytes.
         */
        public byte[] molString;
        public int[] fingerprint;
        public String flags;
        public String formula;
        public String sortableFormula;
        public int hashCode;
        public byte[] markushData;
        public double molWeight;
        public String smiles;
        public Molecule genericTautomer;
        /**
         * Chemical terms values keyed by column name, in expression order. Null when they were not
         * computed; the columns are then left out of the write.
         */
        public Map chemTermColValues;
        public MolRecord molRecord;
        public String molName;

        public RowData() {
        }
    }

    private final ConnectionHandler conh;
    private final Connection con;
    private final int mode;
    private final String tableName;
    private final String[] additionalColumns;
    private final Object[] additionalValues;
    private final int[] additionalTypes;
    private final int fpInts;
    /** True for a cartridge index table: its rows also hold the base table row id ({@code rid}). */
    private final boolean indexTable;
    private final int fpEdges;
    private final int fpOnes;
    private final boolean absoluteStereo;
    private final Map<String, String> chemTermExpressions = new LinkedHashMap<String, String>();
    private Map<String, ChemJEP> chemTermCompiled;
    private ChemicalFingerprint fingerprinter;

    private boolean emptyStructuresAllowed;
    private boolean ignoreChemTermsExceptions;
    private boolean setChiralFlag;
    private boolean duplicateFiltering;
    private boolean importDisabled;
    private boolean chemTermCalc = true;
    private String structureNameField;
    private String tempTable;
    private List<String> tempColumns;

    /**
     * -1 means unset; UPDATE and INSERT_WITH_ID refuse to execute until setID gives an id of 0 or
     * more.
     */
    private int id = -1;
    private String rowid;
    private byte[] structure;
    private RowData rowData;

    /**
     * Shared by the normal write and the pre-regeneration write. It is built once from the first
     * column list and reused until closeStatements.
     */
    private PreparedStatement writeStmt;
    private PreparedStatement dupStmt;
    private PreparedStatement flagStmt;

    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns)
            throws SQLException, PropertyNotSetException {
        this(conh, mode, tableName, additionalColumns, false, null, null);
    }

    public UpdateHandler(ConnectionHandler conh, int mode, String idxTableName, String additionalColumns,
            String baseTableQName, String idxColumn) throws SQLException, PropertyNotSetException {
        this(conh, mode, idxTableName, additionalColumns, false, baseTableQName, idxColumn);
    }

    /**
     * @param conh a connected handler
     * @param mode {@link #UPDATE}, {@link #INSERT} or {@link #INSERT_WITH_ID}
     * @param tableName the structure table
     * @param additionalColumns comma-separated additional columns whose
     *        values are given by {@link #setValueForAdditionalColumn}, or "" / null
     * @param regeneration true when the table is being regenerated: a table
     *        written by an older version is accepted then
     * @param baseTableQName the base table of an index table, or null
     * @param idxColumn the structure column of the base table, or null
     * @throws PropertyNotSetException if the table is no structure table
     * @throws SQLException if the table needs regeneration first or a mode is wrong
     */
    public UpdateHandler(ConnectionHandler conh, int mode, String tableName, String additionalColumns,
            boolean regeneration, String baseTableQName, String idxColumn)
            throws SQLException, PropertyNotSetException {
        // Relies on the mode constants being the contiguous values 0 to 2.
        if (mode < UPDATE || mode > INSERT_WITH_ID) {
            throw new SQLException("Unknown update mode: " + mode);
        }
        this.conh = conh;
        this.con = conh.getConnection();
        this.mode = mode;
        // The schema-qualified name is used for every property lookup and every SQL statement
        // below.
        this.tableName = TableInfo.getTableNameWithSchema(con, tableName);
        DatabaseProperties dp = new DatabaseProperties(conh);
        Map<String, String> props = dp.getTableProperties(this.tableName);
        // A table without a VERSION property is not treated as a structure table at all.
        if (props.get(PropertyConstants.Table.VERSION) == null) {
            throw new PropertyNotSetException("Table " + this.tableName + " is not a structure table (no "
                    + PropertyConstants.Table.VERSION + " property)");
        }
        // During regeneration a table of another version must still be writable, so the version
        // check is skipped.
        if (!regeneration) {
            int state = RegenerationChecker.isRegenerationNeeded(this.tableName, dp,
                    RegenerationConstants.REGENERATION_TYPE_ANY);
            if (state == RegenerationConstants.TABLE_VERSION_OLDER) {
                throw new SQLException("Table " + this.tableName + " was written by an older version;"
                        + " it must be upgraded/regenerated first");
            } else if (state == RegenerationConstants.TABLE_VERSION_NEWER) {
                throw new SQLException("Table " + this.tableName + " was written by a newer version");
            }
        }
        // An unknown or out-of-range type falls back to 2. Without that, the type would index past
        // the default arrays.
        int type = intProp(props, PropertyConstants.Table.TYPE, 2);
        if (type < 0 || type >= FP_DEFAULT_LENGTH_IN_INTS.length) {
            type = 2;
        }
        indexTable = baseTableQName != null;
        int fpCols = intProp(props, PropertyConstants.Table.FP_NUM_OF_COLS, FP_DEFAULT_LENGTH_IN_INTS[type]);
        // FP_NUM_OF_BITS is in bits, so 512 gives 16 ints. With 16 hashed ints and FP_NUM_OF_COLS
        // 4, fpInts is 20; with FP_NUM_OF_COLS 16 it stays 16. A missing property gives 0 and
        // leaves fpInts = fpCols.
        int hashedInts = intProp(props, PropertyConstants.Table.FP_NUM_OF_BITS, 0) / 32;
        // a cartridge index table counts only its structural key columns in FP_NUM_OF_COLS;
        // they follow the hashed fingerprint columns
        fpInts = hashedInts > fpCols ? hashedInts + fpCols : fpCols;
        fpEdges = intProp(props, PropertyConstants.Table.FP_NUM_OF_EDGES, FP_DEFAULT_PATTERN_LENGTH[type]);
        fpOnes = intProp(props, PropertyConstants.Table.FP_NUM_OF_ONES, FP_DEFAULT_BITS_PER_PATTERN[type]);
        // A missing property parses as false.
        absoluteStereo = Boolean.parseBoolean(props.get(PropertyConstants.Table.ABSOLUTE_STEREO));
        for (String col : dp.getChemTermColumns(this.tableName)) {
            chemTermExpressions.put(col, props.get(DatabaseProperties.CHEM_TERM_PREFIX + col));
        }
        List<String> add = new ArrayList<String>();
        if (additionalColumns != null) {
            // Blank entries are dropped, so "a,,b" gives two columns. The 1-based index of
            // setValueForAdditionalColumn counts this trimmed list.
            for (String c : additionalColumns.split(",")) {
                if (c.trim().length() > 0) {
                    add.add(c.trim());
                }
            }
        }
        this.additionalColumns = add.toArray(new String[add.size()]);
        this.additionalValues = new Object[add.size()];
        this.additionalTypes = new int[add.size()];
        // OTHER lets setParam bind the value untyped, and bind null as Types.NULL, until a type is
        // given.
        java.util.Arrays.fill(additionalTypes, Types.OTHER);
    }

    /**
     * A missing property gives the default, but a value that is present and not an integer fails
     * instead of silently taking the default.
     */
    private static int intProp(Map<String, String> props, String name, int def) throws PropertyNotSetException {
        String v = props.get(name);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new PropertyNotSetException("Bad value of table property " + name + ": " + v);
        }
    }

    // ------------------------------------------------------------ settings

    public void setEmptyStructuresAllowed(boolean b) {
        emptyStructuresAllowed = b;
    }

    public void setIgnoreChemicalTermsExceptions(boolean b) {
        ignoreChemTermsExceptions = b;
    }

    /** If true, every structure is written as absolute stereo (chiral flag set). */
    public void setSetChiralFlag(boolean b) {
        setChiralFlag = b;
    }

    /** If true, inserting a structure that is in the table already is refused. */
    public void setDuplicateFiltering(boolean b) {
        duplicateFiltering = b;
    }

    /** If true, nothing is written: {@link #execute(boolean)} only checks duplicates. */
    public void setImportDisabled(boolean b) {
        importDisabled = b;
    }

    /** Names the column that receives the name of each molecule. */
    public void setStructureNameField(String column) {
        structureNameField = column;
    }

    /** If false, the chemical terms columns are left as they are. */
    public void setChemTermCalc(boolean b) {
        chemTermCalc = b;
    }

    /**
     * Makes {@link #execute} write the computed columns into a
     * pre-regeneration table (see {@link PreRegeneration}) and mark the row
     * as pre-calculated, instead of rewriting it.
     */
    public void setTempTableToWrite(String tempTableName) throws SQLException {
        tempTable = tempTableName;
        tempColumns = new ArrayList<String>();
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + tempTableName + " WHERE 1=2")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String c = md.getColumnName(i).toLowerCase();
                // cd_id is dropped here because writeTemp always binds it as the first column.
                if (!c.equals("cd_id")) {
                    tempColumns.add(c);
                }
            }
        }
        // A write statement cached for the main table would otherwise be reused by writeTemp,
        // which only prepares its own statement when writeStmt is null.
        closeStatements();
    }

    public void setID(int id) {
        this.id = id;
    }

    /** Sets the row id of the base table row (index tables). */
    public void setROWID(String rowid) {
        this.rowid = rowid;
    }

    public void setStructure(byte[] structure) {
        this.structure = structure;
        // Drops row data computed for an earlier structure, so the next execute recomputes from
        // these bytes.
        this.rowData = null;
    }

    public void setStructure(String structure) {
        setStructure(structure == null ? null : structure.getBytes(StandardCharsets.UTF_8));
    }

    /** Sets precomputed row data; it is written by the next {@link #execute}. */
    public void setRowData(RowData rd) {
        this.rowData = rd;
        // Keeps the structure bytes in step with the row data that is about to be written.
        this.structure = rd.molString;
    }

    /**
     * @param index 1-based position in the additional column list
     * @param value the value
     * @throws UpdateHandlerException if there is no such column
     */
    public void setValueForAdditionalColumn(int index, Object value) throws UpdateHandlerException {
        setValueForAdditionalColumn(index, value, Types.OTHER);
    }

    public void setValueForAdditionalColumn(int index, Object value, int sqlType) throws UpdateHandlerException {
        if (index < 1 || index > additionalColumns.length) {
            throw new UpdateHandlerException("No additional column " + index + " (there are "
                    + additionalColumns.length + ")");
        }
        additionalValues[index - 1] = value;
        additionalTypes[index - 1] = sqlType;
    }

    // ------------------------------------------------------------ computing

    public RowData createRowData(String structure) throws UpdateHandlerException {
        return createRowData(structure == null ? null : structure.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Computes the generated column values of a structure.
     *
     * @param structure the structure in any format read by {@link MolHandler}
     * @throws UpdateHandlerException if the structure cannot be read, is empty
     *         while empty structures are not allowed, or a chemical terms
     *         expression fails while such errors are not ignored
     */
    public RowData createRowData(byte[] structure) throws UpdateHandlerException {
        Molecule mol;
        // Null or whitespace-only input is stored as the empty structure. It is still refused
        // below unless empty structures are allowed.
        boolean blank = structure == null || new String(structure, StandardCharsets.UTF_8).trim().length() == 0;
        if (blank) {
            mol = new Molecule();
            structure = TableInfo.EMPTY_STRUCTURE_AS_BYTES;
        } else {
            try {
                mol = new MolHandler(structure).getMolecule();
            } catch (Exception e) {
                throw new UpdateHandlerException("Cannot read structure: " + e.getMessage(), e);
            }
        }
        return createRowData(mol, structure);
    }

    /**
     * Computes the generated column values of a molecule (e.g. a search
     * query); the structure bytes of the result are null.
     */
    public RowData createRowData(Molecule mol) throws UpdateHandlerException {
        return createRowData(mol, null);
    }

    private RowData createRowData(Molecule mol, byte[] structure) throws UpdateHandlerException {
        RowData rd = new RowData();
        // Input that parses to zero atoms is refused the same way as blank input.
        if (mol.getAtomCount() == 0 && !emptyStructuresAllowed) {
            throw new UpdateHandlerException("Empty structure");
        }
        // This changes the passed molecule itself, including one given to createRowData(Molecule).
        if (setChiralFlag || absoluteStereo) {
            mol.setAbsStereo(true);
        }
        rd.molecule = mol;
        rd.molString = structure;
        rd.molName = mol.getName();
        rd.flags = mol.isAbsStereo() ? "c" : "";
        rd.formula = mol.getFormula();
        rd.sortableFormula = sortableFormula(rd.formula);
        rd.molWeight = mass(mol);
        // An empty molecule gets hash 0 without calling HashCode.
        rd.hashCode = mol.getAtomCount() == 0 ? 0 : new HashCode().getHashCode(mol, HASH_LEVEL);
        rd.fingerprint = fingerprint(mol);
        try {
            // A SMILES conversion error does not fail the row; cd_smiles is then written as NULL.
            rd.smiles = mol.getAtomCount() == 0 ? "" : mol.toFormat(FileToSQLHandler.CD_SMILES_FORMAT);
        } catch (Exception e) {
            rd.smiles = null;
        }
        // With chemical terms off, chemTermColValues stays null. An UPDATE then keeps the stored
        // values, and an INSERT does not list those columns.
        if (chemTermCalc && !chemTermExpressions.isEmpty()) {
            rd.chemTermColValues = evaluateChemTerms(mol);
        }
        return rd;
    }

    /**
     * Synchronized because the one fingerprinter object holds state between generate and
     * toIntArray. The length is in bits: 20 ints give 640.
     */
    private synchronized int[] fingerprint(Molecule mol) throws UpdateHandlerException {
        try {
            if (fingerprinter == null) {
                CFParameters p = new CFParameters();
                p.setLength(fpInts * 32);
                p.setBondCount(fpEdges);
                p.setBitCount(fpOnes);
                fingerprinter = new ChemicalFingerprint(p);
            }
            // An empty molecule gets an all-zero array of fpInts ints.
            if (mol.getAtomCount() == 0) {
                return new int[fpInts];
            }
            fingerprinter.generate(mol);
            return fingerprinter.toIntArray();
        } catch (Exception e) {
            throw new UpdateHandlerException("Fingerprint: " + e.getMessage(), e);
        }
    }

    /**
     * Expressions are compiled once per handler. If any of them fails to compile, chemTermCompiled
     * stays null, so every later call fails again.
     */
    private synchronized Map<String, Object> evaluateChemTerms(Molecule mol) throws UpdateHandlerException {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        try {
            if (chemTermCompiled == null) {
                Evaluator ev = new Evaluator();
                Map<String, ChemJEP> compiled = new LinkedHashMap<String, ChemJEP>();
                for (Map.Entry<String, String> e : chemTermExpressions.entrySet()) {
                    compiled.put(e.getKey(), ev.compile(e.getValue(), MolContext.class));
                }
                chemTermCompiled = compiled;
            }
        } catch (Exception e) {
            throw new UpdateHandlerException("Chemical terms expression: " + e.getMessage(), e);
        }
        for (Map.Entry<String, ChemJEP> e : chemTermCompiled.entrySet()) {
            Object v = null;
            try {
                v = e.getValue().evaluate(new MolContext(mol));
            } catch (Exception ex) {
                // When errors are ignored, the value stays null and the column is written as NULL.
                if (!ignoreChemTermsExceptions) {
                    throw new UpdateHandlerException("Chemical terms column " + e.getKey() + ": " + ex.getMessage(), ex);
                }
            }
            // Booleans are stored as 1 or 0.
            if (v instanceof Boolean) {
                v = ((Boolean) v) ? 1 : 0;
            }
            values.put(e.getKey(), v);
        }
        return values;
    }

    /** Average mass, with implicit hydrogens. */
    static double mass(Molecule mol) {
        double m = 0;
        // The mass of atomic number 1 is used for each implicit hydrogen.
        double h = PeriodicSystem.getMass(1);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // A negative implicit hydrogen count adds nothing.
            m += a.getMass() + Math.max(a.getImplicitHcount(), 0) * h;
        }
        return m;
    }

    /**
     * A formula that sorts by element counts as text: each count is padded to
     * five digits, e.g. "C2H6O" gives "C00002H00006O00001".
     */
    static String sortableFormula(String formula) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = formula.length();
        // Characters outside element symbols (charges, separators) are copied as they are. "Cl"
        // keeps its lowercase letter, so "Cl2" gives "Cl00002". Text order follows count order
        // only up to 99999, the largest five-digit count.
        while (i < n) {
            char c = formula.charAt(i);
            if (Character.isUpperCase(c)) {
                int j = i + 1;
                while (j < n && Character.isLowerCase(formula.charAt(j))) {
                    j++;
                }
                int k = j;
                while (k < n && Character.isDigit(formula.charAt(k))) {
                    k++;
                }
                int count = k > j ? Integer.parseInt(formula.substring(j, k)) : 1;
                sb.append(formula, i, j).append(String.format("%05d", count));
                i = k;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------ writing

    /** Writes the current structure. */
    public void execute() throws SQLException, UpdateHandlerException {
        execute(false);
    }

    /**
     * Writes the current structure (set by {@link #setStructure} or
     * {@link #setRowData}).
     *
     * @param returnId if true, the cd_id of an inserted row is read back
     * @return the cd_id written (0 when the id is not known or import is
     *         disabled), or minus the cd_id of the row holding the same
     *         structure when duplicate filtering refuses it
     */
    public int execute(boolean returnId) throws SQLException, UpdateHandlerException {
        // Precomputed row data is used once. A later execute recomputes from the structure bytes,
        // and null bytes count as blank.
        RowData rd = rowData != null ? rowData : createRowData(structure);
        rowData = null;
        // The structure is computed before this check, so an unreadable structure is reported
        // before a missing id.
        if (mode != INSERT && id < 0) {
            throw new UpdateHandlerException("No cd_id set");
        }
        // Duplicates are not checked while writing to a pre-regeneration table.
        if (duplicateFiltering && tempTable == null) {
            int dup = findDuplicate(rd);
            if (dup > 0) {
                // A refused duplicate is returned negated, so callers can tell it from a written
                // id.
                return -dup;
            }
        }
        // When import is disabled, duplicate checking still runs, but nothing is written.
        if (importDisabled) {
            return 0;
        }
        if (tempTable != null) {
            writeTemp(rd);
            return id;
        }
        List<String> cols = new ArrayList<String>();
        List<Object> vals = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        addColumns(rd, cols, vals, types);
        // The statement is built from the first call's columns and returnId. Every later call must
        // produce the same columns in the same order: rowid, chemical terms values and the name
        // field must be present every time or never.
        PreparedStatement ps = prepareWrite(cols, returnId);
        int i = 1;
        for (; i <= vals.size(); i++) {
            setParam(ps, i, vals.get(i - 1), types.get(i - 1));
        }
        // In UPDATE mode the cd_id for the WHERE clause is the parameter right after the column
        // values.
        if (mode == UPDATE) {
            ps.setInt(i, id);
        }
        int count = ps.executeUpdate();
        // If no row was updated, the id does not exist; this is an error rather than a silent
        // no-op.
        if (mode == UPDATE && count == 0) {
            throw new UpdateHandlerException("No row with cd_id=" + id + " in " + tableName);
        }
        if (mode == INSERT) {
            if (!returnId) {
                return 0;
            }
            // Generated keys are only available if the cached statement was prepared on a call
            // with returnId true.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
        return id;
    }

    /**
     * The order of the columns added here is the order of the SQL parameters. cd_timestamp is set
     * on every write.
     */
    private void addColumns(RowData rd, List<String> cols, List<Object> vals, List<Integer> types) {
        add(cols, vals, types, "cd_structure", rd.molString, Types.LONGVARBINARY);
        add(cols, vals, types, "cd_smiles", rd.smiles, Types.VARCHAR);
        add(cols, vals, types, "cd_formula", rd.formula, Types.VARCHAR);
        add(cols, vals, types, "cd_sortable_formula", rd.sortableFormula, Types.VARCHAR);
        add(cols, vals, types, "cd_molweight", rd.molWeight, Types.DOUBLE);
        add(cols, vals, types, "cd_hash", rd.hashCode, Types.INTEGER);
        add(cols, vals, types, "cd_flags", rd.flags, Types.VARCHAR);
        add(cols, vals, types, "cd_timestamp", new Timestamp(System.currentTimeMillis()), Types.TIMESTAMP);
        for (int i = 0; i < fpInts; i++) {
            // A fingerprint shorter than fpInts is padded with 0 and a longer one is cut off.
            // Columns are numbered from cd_fp1.
            int v = rd.fingerprint != null && i < rd.fingerprint.length ? rd.fingerprint[i] : 0;
            add(cols, vals, types, "cd_fp" + (i + 1), v, Types.INTEGER);
        }
        if (rd.chemTermColValues != null) {
            for (Object o : rd.chemTermColValues.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                add(cols, vals, types, e.getKey().toString(), e.getValue(), Types.OTHER);
            }
        }
        // cd_id is a written column only for INSERT_WITH_ID; UPDATE uses it in the WHERE clause
        // instead.
        if (mode == INSERT_WITH_ID) {
            add(cols, vals, types, "cd_id", id, Types.INTEGER);
        }
        if (indexTable && rowid != null) {
            add(cols, vals, types, "rid", rowid, Types.VARCHAR);
        }
        for (int i = 0; i < additionalColumns.length; i++) {
            add(cols, vals, types, additionalColumns[i], additionalValues[i], additionalTypes[i]);
        }
        if (structureNameField != null) {
            add(cols, vals, types, structureNameField, rd.molName, Types.VARCHAR);
        }
    }

    private static void add(List<String> cols, List<Object> vals, List<Integer> types, String col, Object v, int t) {
        cols.add(col);
        vals.add(v);
        types.add(t);
    }

    private PreparedStatement prepareWrite(List<String> cols, boolean returnId) throws SQLException {
        if (writeStmt != null) {
            return writeStmt;
        }
        StringBuilder sql = new StringBuilder();
        if (mode == UPDATE) {
            sql.append("UPDATE ").append(tableName).append(" SET ");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(cols.get(i)).append(" = ?");
            }
            sql.append(" WHERE cd_id = ?");
            writeStmt = con.prepareStatement(sql.toString());
        } else {
            sql.append("INSERT INTO ").append(tableName).append(" (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(cols.get(i));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < cols.size(); i++) {
                sql.append(i > 0 ? ", ?" : "?");
            }
            sql.append(")");
            if (mode == INSERT && returnId) {
                int dbms = DatabaseOptions.getDBMSType(con);
                // For PostgreSQL and Oracle, cd_id is named explicitly as the key column, so that
                // execute reads it as key column 1.
                writeStmt = dbms == DatabaseOptions.DBMS_POSTGRESQL || dbms == DatabaseOptions.DBMS_ORACLE
                        ? con.prepareStatement(sql.toString(), new String[] {"cd_id"})
                        : con.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            } else {
                writeStmt = con.prepareStatement(sql.toString());
            }
        }
        return writeStmt;
    }

    private static void setParam(PreparedStatement ps, int i, Object v, int type) throws SQLException {
        if (v == null) {
            // A null with type OTHER is bound as Types.NULL. A byte array always goes through
            // setBytes, whatever its type.
            ps.setNull(i, type == Types.OTHER ? Types.NULL : type);
        } else if (v instanceof byte[]) {
            ps.setBytes(i, (byte[]) v);
        } else if (type == Types.OTHER) {
            ps.setObject(i, v);
        } else {
            ps.setObject(i, v, type);
        }
    }

    /** @return the cd_id of a row with the same structure, or 0 */
    private int findDuplicate(RowData rd) throws SQLException {
        if (dupStmt == null) {
            // Hash and formula only narrow down the candidates; sameStructure makes the decision.
            dupStmt = con.prepareStatement("SELECT cd_id, cd_structure FROM " + tableName
                    + " WHERE cd_hash = ? AND cd_formula = ?");
        }
        dupStmt.setInt(1, rd.hashCode);
        dupStmt.setString(2, rd.formula);
        try (ResultSet rs = dupStmt.executeQuery()) {
            while (rs.next()) {
                int other = rs.getInt(1);
                // When a row is rewritten under its own id, it is not counted as a duplicate of
                // itself.
                if (mode != INSERT && other == id) {
                    continue;
                }
                if (sameStructure(rd, DatabaseTools.readBytes(rs, 2))) {
                    return other;
                }
            }
        }
        return 0;
    }

    /**
     * Compares a stored structure with the row data: same hash at a deeper
     * refinement, same fingerprint and same SMILES (stereo included).
     */
    private boolean sameStructure(RowData rd, byte[] stored) {
        try {
            // A null stored structure compares as an empty molecule. Any read or conversion error
            // counts as "not the same".
            Molecule m = stored == null ? new Molecule() : new MolHandler(stored).getMolecule();
            if (m.getAtomCount() != rd.molecule.getAtomCount()) {
                return false;
            }
            HashCode hc = new HashCode();
            // This uses twice the level of cd_hash, so rows that share cd_hash are told apart
            // further.
            return hc.getHashCode(m, HASH_LEVEL * 2) == hc.getHashCode(rd.molecule, HASH_LEVEL * 2)
                    && java.util.Arrays.equals(fingerprint(m), rd.fingerprint)
                    && m.toFormat("smiles").equals(rd.molecule.toFormat("smiles"));
        } catch (Exception e) {
            return false;
        }
    }

    private void writeTemp(RowData rd) throws SQLException {
        List<String> cols = new ArrayList<String>();
        List<Object> vals = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        addColumns(rd, cols, vals, types);
        // The flag statement is prepared together with the temp insert. setTempTableToWrite clears
        // both, so they are always rebuilt as a pair.
        if (writeStmt == null) {
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(tempTable).append(" (cd_id");
            for (String c : tempColumns) {
                sql.append(", ").append(c);
            }
            sql.append(") VALUES (?");
            for (int i = 0; i < tempColumns.size(); i++) {
                sql.append(", ?");
            }
            sql.append(")");
            writeStmt = con.prepareStatement(sql.toString());
            flagStmt = con.prepareStatement("UPDATE " + tableName + " SET cd_pre_calculated = 1 WHERE cd_id = ?");
        }
        writeStmt.setInt(1, id);
        for (int i = 0; i < tempColumns.size(); i++) {
            // Temp columns are matched to computed columns regardless of case. A column with no
            // computed value is written as NULL.
            int k = indexOfIgnoreCase(cols, tempColumns.get(i));
            setParam(writeStmt, i + 2, k < 0 ? null : vals.get(k), k < 0 ? Types.OTHER : types.get(k));
        }
        writeStmt.executeUpdate();
        flagStmt.setInt(1, id);
        // Marks the main table row, so a later "not pre-calculated" pass skips it.
        flagStmt.executeUpdate();
    }

    private static int indexOfIgnoreCase(List<String> l, String s) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).equalsIgnoreCase(s)) {
                return i;
            }
        }
        return -1;
    }

    private void closeStatements() throws SQLException {
        for (PreparedStatement ps : new PreparedStatement[] {writeStmt, dupStmt, flagStmt}) {
            if (ps != null) {
                ps.close();
            }
        }
        // Nulled so the next write prepares its statements again.
        writeStmt = null;
        dupStmt = null;
        flagStmt = null;
    }

    /** Releases the statements; the connection stays open. */
    public void close() throws SQLException {
        closeStatements();
    }

    // ------------------------------------------------------------ table-wide operations

    /**
     * Regenerates all generated columns of a table.
     *
     * @return false if some rows failed
     */
    public static boolean recalculateTable(ConnectionHandler conh, String tableName, boolean changeStandardization,
            String standardizerConfig, Map chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw)
            throws SQLException, PropertyNotSetException {
        return recalculateTable(conh, tableName, changeStandardization, standardizerConfig, chemTermColCfg,
                tautomerDuplicateFiltering, pw, RegenerationConstants.REGENERATION_MODE_NORMAL);
    }

    /**
     * @param regenerationMode one of the RegenerationConstants.REGENERATION_MODE_* values
     */
    public static boolean recalculateTable(ConnectionHandler conh, String tableName, boolean changeStandardization,
            String standardizerConfig, Map chemTermColCfg, Boolean tautomerDuplicateFiltering, ProgressWriter pw,
            int regenerationMode) throws SQLException, PropertyNotSetException {
        Regenerator r = new Regenerator(conh, tableName, changeStandardization, standardizerConfig, chemTermColCfg,
                tautomerDuplicateFiltering, pw, 0, true, regenerationMode);
        r.run();
        return !r.wasError;
    }

    /** Regenerates the generated columns except the chemical terms columns. */
    public static boolean recalculateWithoutCTColumns(ConnectionHandler conh, String tableName,
            boolean changeStandardization, String standardizerConfig, Boolean tautomerDuplicateFiltering,
            ProgressWriter pw) throws SQLException, PropertyNotSetException {
        return recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig,
                tautomerDuplicateFiltering, pw, RegenerationConstants.REGENERATION_MODE_NORMAL);
    }

    public static boolean recalculateWithoutCTColumns(ConnectionHandler conh, String tableName,
            boolean changeStandardization, String standardizerConfig, Boolean tautomerDuplicateFiltering,
            ProgressWriter pw, int regenerationMode) throws SQLException, PropertyNotSetException {
        Regenerator r = new Regenerator(conh, tableName, changeStandardization, standardizerConfig, null,
                tautomerDuplicateFiltering, pw, 0, false, regenerationMode);
        r.run();
        return !r.wasError;
    }

    /** Recomputes the given chemical terms columns of every row. */
    public static boolean recalculateCTColumns(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw) throws SQLException, PropertyNotSetException {
        return recalculateCTColumns(conh, tableName, columns, pw, RegenerationConstants.REGENERATION_MODE_NORMAL);
    }

    /**
     * Recomputes chemical terms columns. In pre-calculation mode the values go
     * to the pre-regeneration table; in "not pre-calculated" mode only rows
     * with {@code cd_pre_calculated = 0} are done.
     *
     * @return false if some rows failed
     */
    public static boolean recalculateCTColumns(ConnectionHandler conh, String tableName, String[] columns,
            ProgressWriter pw, int regenerationMode) throws SQLException, PropertyNotSetException {
        Connection con = conh.getConnection();
        String table = TableInfo.getTableNameWithSchema(con, tableName);
        DatabaseProperties dp = new DatabaseProperties(conh);
        Map<String, String> props = dp.getTableProperties(table);
        Map<String, ChemJEP> compiled = new LinkedHashMap<String, ChemJEP>();
        try {
            Evaluator ev = new Evaluator();
            // Every requested column must have a stored expression. Compile errors are wrapped,
            // while a missing expression is rethrown unchanged.
            for (String c : columns) {
                String expr = props.get(DatabaseProperties.CHEM_TERM_PREFIX + c);
                if (expr == null) {
                    throw new PropertyNotSetException("Column " + c + " of " + table + " is no chemical terms column");
                }
                compiled.put(c, ev.compile(expr, MolContext.class));
            }
        } catch (PropertyNotSetException e) {
            throw e;
        } catch (Exception e) {
            throw new PropertyNotSetException("Chemical terms expression: " + e.getMessage(), e);
        }
        String target = table;
        // Pre-calculation drops any old temp table (a failure to drop is ignored), creates a new
        // one, and clears every row's mark before computing.
        if (regenerationMode == RegenerationConstants.REGENERATION_MODE_PRECALCULATION) {
            PreRegeneration pr = new PreRegeneration(conh);
            try {
                pr.removeTempTable(table);
            } catch (SQLException ignore) {
                // there was none
            }
            pr.createTempTable(table, RegenerationConstants.REGENERATION_TYPE_CT);
            target = PreRegeneration.getTempTableName(table);
            resetPreCalculatedValues(conh, table);
        }
        if (pw != null) {
            pw.setMaximum(DBUtil.getRowCount(con, table));
        }
        boolean ok = true;
        // The "not pre-calculated" pass takes only rows left at 0 by a pre-calculation pass.
        String select = "SELECT cd_id, cd_structure FROM " + table
                + (regenerationMode == RegenerationConstants.REGENERATION_MODE_NOT_PRECALCULATED
                        ? " WHERE cd_pre_calculated = 0" : "");
        StringBuilder write = new StringBuilder();
        if (target == table) {
            write.append("UPDATE ").append(table).append(" SET ");
            int i = 0;
            for (String c : compiled.keySet()) {
                write.append(i++ > 0 ? ", " : "").append(c).append(" = ?");
            }
            write.append(" WHERE cd_id = ?");
        } else {
            // cd_id is the last parameter in both forms, matching ps.setInt(k, cdId) after the k
            // values.
            write.append("INSERT INTO ").append(target).append(" (");
            for (String c : compiled.keySet()) {
                write.append(c).append(", ");
            }
            write.append("cd_id) VALUES (");
            for (int i = 0; i < compiled.size(); i++) {
                write.append("?, ");
            }
            write.append("?)");
        }
        List<int[]> ids = new ArrayList<int[]>();
        List<byte[]> structures = new ArrayList<byte[]>();
        // All ids and structures are read, and the result set closed, before any write. Memory
        // therefore grows with the row count.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(select)) {
            while (rs.next()) {
                ids.add(new int[] {rs.getInt(1)});
                structures.add(DatabaseTools.readBytes(rs, 2));
            }
        }
        int done = 0;
        try (PreparedStatement ps = con.prepareStatement(write.toString());
                PreparedStatement flag = con.prepareStatement("UPDATE " + table
                        + " SET cd_pre_calculated = 1 WHERE cd_id = ?")) {
            for (int r = 0; r < ids.size(); r++) {
                // On cancel, the loop stops and the table properties below are not updated.
                if (pw != null && pw.isCanceled()) {
                    break;
                }
                int cdId = ids.get(r)[0];
                // A failing row is logged and sets ok to false, but the loop continues. In
                // pre-calculation mode that row stays unmarked.
                try {
                    byte[] s = structures.get(r);
                    Molecule mol = s == null ? new Molecule() : new MolHandler(s).getMolecule();
                    int k = 1;
                    for (ChemJEP jep : compiled.values()) {
                        Object v = jep.evaluate(new MolContext(mol));
                        if (v instanceof Boolean) {
                            v = ((Boolean) v) ? 1 : 0;
                        }
                        // Values are bound in compiled-map order, which is the column order of the
                        // SQL built above.
                        setParam(ps, k++, v, Types.OTHER);
                    }
                    ps.setInt(k, cdId);
                    ps.executeUpdate();
                    if (target != table) {
                        flag.setInt(1, cdId);
                        flag.executeUpdate();
                    }
                } catch (Exception e) {
                    ok = false;
                    if (pw != null) {
                        pw.log(ProgressWriter.ERROR, "Error at molecule with cd_id: " + cdId, e);
                    }
                }
                // Failed rows count toward progress too.
                done++;
                if (pw != null) {
                    pw.setProgress(done);
                }
            }
        }
        // Properties are updated even if some rows failed; only a cancel prevents it.
        if (pw == null || !pw.isCanceled()) {
            String prefix = DatabaseProperties.TABLE_PREFIX + table + ".";
            if (target == table) {
                // CT_VERSION is written before deduceTableVersion runs on the same properties
                // object.
                dp.setProperty(prefix + PropertyConstants.Table.CT_VERSION,
                        String.valueOf(VersionInfo.JCHEM_TABLE_VERSION));
                dp.setProperty(prefix + PropertyConstants.Table.VERSION, String.valueOf(
                        RegenerationChecker.deduceTableVersion(table, dp, RegenerationConstants.REGENERATION_TYPE_CT)));
                TableInfo.resetTableValidityTimestamp(dp, table, false);
            } else {
                // Pre-calculation only marks the temp table ready; the main table's version
                // properties are left unchanged.
                dp.setProperty(prefix + PreRegeneration.PROP_PREREGEN_STATUS, PreRegeneration.VALUE_STATUS_READY);
            }
        }
        return ok;
    }

    /**
     * Regenerates the molecular descriptor tables of a table (of all
     * structure tables when null). Descriptor tables are kept by
     * MDTableHandler; a table without descriptors only gets its
     * {@code mdVersion} set.
     *
     * @return false if a table has descriptors, which cannot be regenerated here
     */
    public static boolean recalculateMDTables(ConnectionHandler conh, String tableName, ProgressWriter pw)
            throws SQLException {
        DatabaseProperties dp = new DatabaseProperties(conh);
        List<String> tables = new ArrayList<String>();
        // A null table name means every structure table.
        if (tableName == null) {
            tables.addAll(dp.getStructureTableNames());
        } else {
            tables.add(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName));
        }
        boolean ok = true;
        for (String t : tables) {
            String[] mds = dp.getMolecularDescriptors(t);
            // A table with descriptors is reported and skipped. The others only get MD_VERSION
            // set, and nothing is computed for them.
            if (mds.length > 0) {
                ok = false;
                if (pw != null) {
                    pw.log(ProgressWriter.ERROR, "Molecular descriptors of " + t + " cannot be regenerated: no descriptor table handler",
                            null);
                }
                continue;
            }
            dp.setProperty(DatabaseProperties.TABLE_PREFIX + t + "." + PropertyConstants.Table.MD_VERSION,
                    String.valueOf(VersionInfo.JCHEM_TABLE_VERSION));
        }
        return ok;
    }

    /** Clears the pre-calculated marks of all rows. */
    public static void resetPreCalculatedValues(ConnectionHandler conh, String tableName) throws SQLException {
        try (Statement st = conh.getConnection().createStatement()) {
            // The name is used as given, with no schema qualification here.
            st.executeUpdate("UPDATE " + tableName + " SET cd_pre_calculated = 0");
        }
    }
}
