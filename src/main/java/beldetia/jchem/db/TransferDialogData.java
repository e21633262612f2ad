package beldetia.jchem.db;

import beldetia.jchem.gui.TableSettings;
import beldetia.jchem.gui.TransferDialog;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The data transferred between a TransferDialog and an ImportDialog,
 * ExportDialog or a DeleteDialog instance.
 */
public class TransferDialogData {

    /**
     * The default number of records to import.
     */
    final static int DEFAULT_NUMBER_OF_RECORDS = 100;

    /**
     * The default isHaltAtError setting.
     */
    final static boolean DEFAULT_IS_HALT_AT_ERROR = true;

    /**
     * Defaults used when the import settings lack the matching key.
     */
    final static boolean DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED = true;
    final static boolean DEFAULT_SET_CHIRAL_FLAG = false;
    final static boolean DEFAULT_ALLOW_EMPTY = true;

    /**
     * The tables.
     */
    public Vector tables;

    /**
     * The name of the selected table.
     */
    public String selectedTable = null;

    /**
     * The selected file to import from or export to.
     */
    public String fileName = null;

    /**
     * The number of records to import.
     */
    public int numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
    public boolean isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;


    public boolean areDuplicateStructuresAllowed =
            DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED;


    public boolean setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;


    public boolean allowEmptyStructures = DEFAULT_ALLOW_EMPTY;

    /**
     * If drop is checked. This works only in DeleteDialogs.
     */
    public boolean isDrop = false;

    /**
     * The delete WHERE part string.
     */
    public String deleteWhereString = "";


    /**
     * If true indicates that all the preregeneration steps regenerates all
     * structures in the JChem table.
     */
    public boolean regenerateAll = false;

    /**
     * Not read or written by getFromSettings or save, so it is not persisted with the other
     * settings.
     */
    public Map<Integer, Boolean> regenerationOptions;

    /**
     * Table settings.
     */
    public TableSettings tableSettings = null;

    /**
     * Table settings. The old settings from the dialog's construction. For check.
     */
    public TableSettings oldTableSettings = null;


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private int type;


    /**
     * Constructor.
     * type see transfer setting types in <code>TransferDialog</code> .
     */
    public TransferDialogData(int type) {
        super();
        this.type = type;
        tables = new Vector();

    }


    /**
     * Gets the appropriate prefix string for transfer settings for each type.
     * type see transfer setting types in <code>TransferDialog</code> .
     */
    static String typeToString(int type) {
        // Unknown type values give null, which would make every property key start with "null.".
        String t = null;

        switch (type) {
            case TransferDialog.IMPORT:
                t = "import";
                break;
            case TransferDialog.EXPORT:
                t = "export";
                break;
            case TransferDialog.DELETE:
                t = "delete";
                break;
            case TransferDialog.REGENERATE:
                t = "regenerate";
                break;
            case 4:
                t = "table_options";
                break;
        }

        return t;
    }


    /**
     * Returns a TransferDialogData object, created from the given Properties.
     * Being mandatory, selectedTable, and fileName are not accessed via containsKey.
     *
     * @param settings The settings
     * @param type     See transfer setting types in <code>TransferDialog</code>.
     */
    public static TransferDialogData getFromSettings(Properties settings,
                                                     int type) {
        final String transfer = typeToString(type);

        TransferDialogData tdd = new TransferDialogData(type);

        tdd.selectedTable = settings.getProperty(transfer + ".selectedTable");
        if (type == TransferDialog.IMPORT || type == TransferDialog.EXPORT) {
            tdd.fileName = settings.getProperty(transfer + ".fileName");
        }

        if (type == TransferDialog.IMPORT) {
            String s = settings.getProperty(transfer + ".numberOfRecords");
            if (s == null) {
                tdd.numberOfRecords = DEFAULT_NUMBER_OF_RECORDS;
            } else {
                // A non-numeric stored value throws NumberFormatException; only a missing key
                // falls back to the default.
                tdd.numberOfRecords = Integer.valueOf(s).intValue();
            }

            s = settings.getProperty(transfer + ".isHaltAtError");
            if (s == null) {
                tdd.isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
            } else {
                // Boolean.valueOf treats any text other than "true" (ignoring case) as false, so a
                // malformed value reads as false rather than as the default.
                tdd.isHaltAtError = Boolean.valueOf(s).booleanValue();
            }

            s = settings.getProperty(transfer + ".areDuplicateStructuresAllowed");
            if (s == null) {
                tdd.areDuplicateStructuresAllowed =
                        DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED;
            } else {
                tdd.areDuplicateStructuresAllowed = Boolean.valueOf(s).booleanValue();
            }


            s = settings.getProperty(transfer + ".setChiralFlag");
            if (s == null) {
                tdd.setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
            } else {
                tdd.setChiralFlag = Boolean.valueOf(s).booleanValue();
            }


            s = settings.getProperty(transfer + ".areEmptyStructuresAllowed");
            if (s == null) {
                tdd.allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
            } else {
                tdd.allowEmptyStructures = Boolean.valueOf(s).booleanValue();
            }
        }
        return tdd;
    }


    /**
     * Saves the settings of this object.
     */
    public void save(Properties settings) {
        final String transfer = typeToString(type);

        if (selectedTable != null) {
            settings.put(transfer + ".selectedTable", selectedTable);
        }
        if (type == TransferDialog.IMPORT || type == TransferDialog.EXPORT) {
            // Properties extends Hashtable, so put throws NullPointerException if fileName is
            // still null for import or export.
            settings.put(transfer + ".fileName", fileName);
        }

        if (type == TransferDialog.IMPORT) {
            // A record count of 0 removes the key, so the next getFromSettings falls back to
            // DEFAULT_NUMBER_OF_RECORDS (100).
            if (numberOfRecords == 0) {
                settings.remove(transfer + ".numberOfRecords");
            } else {
                settings.put(transfer + ".numberOfRecords",
                        new Integer(numberOfRecords).toString());
            }

            settings.put(transfer + ".isHaltAtError",
                    new Boolean(isHaltAtError).toString());


            settings.put(transfer + ".areDuplicateStructuresAllowed",
                    new Boolean(areDuplicateStructuresAllowed).toString());


            settings.put(transfer + ".setChiralFlag",
                    new Boolean(setChiralFlag).toString());


            // Stored under the key areEmptyStructuresAllowed, which differs from the field name;
            // getFromSettings reads the same key.
            settings.put(transfer + ".areEmptyStructuresAllowed",
                    new Boolean(allowEmptyStructures).toString());
        }
    }
}
