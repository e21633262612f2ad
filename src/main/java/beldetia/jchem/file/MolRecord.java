package beldetia.jchem.file;

import beldetia.marvin.io.MRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A record read from a structure file: the structure text ("molfile" in any
 * format), the record it came from and the data fields the reader kept.
 */
public class MolRecord {

    private final MRecord mRecord;
    /**
     * Not final: setMolfile can replace the structure text while the source record stays the same.
     */
    private String molfile;
    /**
     * Fields keep the order they were added in; a repeated name is stored again.
     */
    private final List<FieldData> fields = new ArrayList<FieldData>();

    public MolRecord(MRecord mRecord, String molfile) {
        this.mRecord = mRecord;
        this.molfile = molfile;
    }

    public MRecord getMRecord() {
        return mRecord;
    }

    public String getMolfile() {
        return molfile;
    }

    public void setMolfile(String molfile) {
        this.molfile = molfile;
    }

    /** Adds a data field. */
    public void addField(FieldData field) {
        fields.add(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * i runs from 0 to getFieldCount() - 1; other values throw IndexOutOfBoundsException.
     */
    public FieldData getField(int i) {
        return fields.get(i);
    }
}
