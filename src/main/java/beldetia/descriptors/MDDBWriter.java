package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes molecular descriptors of structures into the descriptor tables of a structure
 * table (or cartridge index table), as registered by {@link MDTableHandler}: for each
 * structure and each descriptor name, the descriptor is generated with its registered
 * settings and its data stored under the structure's cd_id.
 */
public class MDDBWriter {

    private final boolean indexTable;
    private ConnectionHandler conh;
    private String structureTable;
    private String[] mdNames = new String[0];
    private boolean updateMode;
    private MolecularDescriptor[] descriptors;
    private PreparedStatement[] statements;

    /**
     * @param indexTable true when the structure table is a cartridge index table
     */
    public MDDBWriter(boolean indexTable) {
        this.indexTable = indexTable;
    }

    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
    }

    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
    }

    public void setMDNames(String[] mdNames) {
        this.mdNames = mdNames.clone();
    }

    /**
     * @param updateMode true to replace the data of existing rows, false to insert new rows
     */
    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    private void init() throws SQLException {
        MDTableHandler h = new MDTableHandler(conh, structureTable, indexTable);
        descriptors = new MolecularDescriptor[mdNames.length];
        statements = new PreparedStatement[mdNames.length];
        for (int i = 0; i < mdNames.length; i++) {
            String table = h.getMDTableName(mdNames[i]);
            String settings = h.getMDSettings(mdNames[i]);
            // A name without a registered table or settings fails the whole set-up.
            if (table == null || settings == null) {
                throw new SQLException("No molecular descriptor " + mdNames[i] + " for " + structureTable);
            }
            descriptors[i] = MolecularDescriptor.newInstanceFromXML(settings);
            // md_data is bound first and cd_id second in both statement forms, so put binds them
            // the same way whether updating or inserting.
            statements[i] = conh.getConnection().prepareStatement(updateMode
                ? "UPDATE " + table + " SET md_data = ? WHERE cd_id = ?"
                : "INSERT INTO " + table + " (md_data, cd_id) VALUES (?, ?)");
        }
    }

    /**
     * Generates and stores the descriptors of a structure.
     * @param structure the structure in any format {@link MolHandler} reads
     * @param cdId the row of the structure table
     */
    public void put(String structure, int cdId) throws SQLException, MDGeneratorException {
        // Set-up happens on the first put, using the names, table and mode set by then. close
        // resets it, so a later put sets up again with the current settings.
        if (descriptors == null) {
            init();
        }
        Molecule mol;
        try {
            mol = new MolHandler(structure.getBytes(java.nio.charset.StandardCharsets.UTF_8)).getMolecule();
        } catch (Exception e) {
            throw new MDGeneratorException("Structure of cd_id " + cdId + " cannot be read: " + e.getMessage());
        }
        for (int i = 0; i < descriptors.length; i++) {
            // The descriptor objects are reused for every structure, so each is cleared before
            // generating.
            descriptors[i].clear();
            descriptors[i].generate(mol);
            statements[i].setBytes(1, descriptors[i].toData());
            statements[i].setInt(2, cdId);
            // Each descriptor is written on its own. If a later one fails, the earlier ones for
            // this cd_id stay written. In update mode, a cd_id without a row writes nothing and
            // raises no error.
            statements[i].executeUpdate();
        }
    }

    /**
     * Releases the statements; the connection stays open.
     */
    public void close() throws SQLException {
        if (statements != null) {
            for (PreparedStatement ps : statements) {
                if (ps != null) {
                    ps.close();
                }
            }
        }
        statements = null;
        descriptors = null;
    }
}
