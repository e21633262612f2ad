package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * A transferable of one clipboard format. For copying it is given the molecule (and the
 * export properties) and supplies the data; for pasting it is given the clipboard's
 * transferable and reads a molecule from it.
 */
public interface MTransferable extends Transferable {

    /** Whether a molecule can be read from this format. */
    public boolean isInputAvailable();

    /** Registers the flavor's native clipboard names with the system flavor map. */
    public void registerNativeNames();

    /** Sets the molecule to copy (switches to copy mode). */
    public void setMolecule(Molecule m);

    /** Sets the export properties (image size, colours, ...). */
    public void setProperties(Properties props);

    /** Sets the transferable to read from (switches to paste mode). */
    public void setTransfer(Transferable t);
}
