package beldetia.marvin.io;

public class MolExportException extends beldetia.marvin.util.MolExportException {
    
    /**
     * Stays -1 until setMolIndex is called, meaning the molecule index is not known.
     */
    private int molIndex = -1;

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is copied from the cause, so cause must not be null.
     */
    public MolExportException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     *
     * @param molIndex the index of the molecule causing the exception
     */
    public void setMolIndex(int molIndex) {
        this.molIndex = molIndex;
    }

    /**
     *
     * @return the index of the molecule causing the exception, or -1.
     */
    public int getMolIndex() {
        return molIndex;
    }
}
