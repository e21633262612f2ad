package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class implements the MTransferable interface with the default transferable data that are of
 * the highest priority.
 * 
 * 
 */
public class DefaultTransferable implements MTransferable
{

    /**
     * The list of the default transfer flavors.
     */
    protected List<MTransferable> transferables;

    /**
     * Constructs an instance of {@link DefaultTransferable}.
     */
    public DefaultTransferable()
    {
        // The list is built once at construction and is unmodifiable; later configuration changes
        // are not seen here.
        transferables = Transferables.getInstance().getDefaultTransferables();
    }


    /**
     * Returns true if this transferable can be used for input.
     */
    public boolean isInputAvailable()
    {
        return false;
    }


    /**
     * Registers the native flavors of the transferables in the list.
     */
    public void registerNativeNames()
    {
        for (MTransferable tr : transferables)
            tr.registerNativeNames();
    }


    /**
     * Passes the molecule parameter to the used transferables.
     * 
     * @param m the molecule to transfer.
     */
    public void setMolecule(Molecule m)
    {
        for (MTransferable tr : transferables)
            tr.setMolecule(m);
    }


    /**
     * Passes the properties parameter to the used transferables.
     * 
     * @param props the properties to pass.
     */
    public void setProperties(Properties props)
    {
        for (MTransferable tr : transferables)
            tr.setProperties(props);
    }


    /**
     * Passes the transfer parameter to the used transferables.
     * 
     * @param tr the object to be transfered.
     */
    public void setTransfer(Transferable tr)
    {
        for (MTransferable transf : transferables)
            transf.setTransfer(tr);
    }


    /**
     * Returns the transfer data in the requested representation.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException,
            IOException
    {
        // The first transferable supporting the flavor supplies the data; null is returned when
        // none does.
        for (MTransferable transf : transferables)
            if (transf.isDataFlavorSupported(flavor))
                return transf.getTransferData(flavor);
        return null;
    }  


    public DataFlavor[] getTransferDataFlavors()
    {
        List<DataFlavor> lD = new ArrayList<DataFlavor>();
        DataFlavor dfs[] = null;
        for (int i = 0; i < transferables.size(); i++)
        {
            dfs = transferables.get(i).getTransferDataFlavors();
            for (DataFlavor d : dfs)
            {
                // Plain text and image flavors, which several members share, are added only
                // without OLE support, and then only once; all other flavors are added even if
                // repeated.
                if ((!DataFlavor.stringFlavor.equals(d) && !DataFlavor.imageFlavor.equals(d)) 
                        || (!Environment.isOLESupported() && !lD.contains(d)))
                    lD.add(d);
            }
        }
        // A new array is always allocated, so no member's own flavor array is reused.
        return lD.toArray(new DataFlavor[lD.size()]);
    }


    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (MTransferable tr : transferables)
            if (tr.isDataFlavorSupported(flavor))
                return true;
        return false;
    }
}
