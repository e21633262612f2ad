/*
 * Reads a structure from a file that was dropped or pasted as a Java file list; copying out is not
 * supported. getDataFromClipboard opens the first listed file through getInputStreamFromClipboard
 * and hands the stream to createMoleculeFromInputStream, while getDataToClipboard always returns
 * null.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The transferable for files.
 * 
 * 
 */
public class FileTransferable extends MarvinTransferable
{
    /**
     * The constructor.
     */
    public FileTransferable()
    {
        flavor = DataFlavor.javaFileListFlavor;
        format = "file";
    }


    @Override
    protected Object getDataFromClipboard(DataFlavor flavor)
    {
        InputStream is = getInputStreamFromClipboard();
        if (is != null)
            return createMoleculeFromInputStream(is);
        return null;
    }


    @Override
    protected Object getDataToClipboard(DataFlavor flavor)
    {
        return null;
    }


    protected InputStream getInputStreamFromClipboard()
    {
        Object data = null;
        FileInputStream fs = null;
        try
        {
            // Unsupported-flavor and IO failures are swallowed, leaving data null so the method
            // returns null.
            data = transfer.getTransferData(flavor);
        }
        catch (UnsupportedFlavorException e)
        {
        }
        catch (IOException e)
        {
        }
        // Only the first entry of the list is read; any other files are ignored.
        if (data instanceof List<?>)
            if (((List<?>)data).get(0) instanceof File)
            {
                File f = (File)((List<?>)data).get(0);
                try
                {
                    fs = new FileInputStream(f);
                }
                catch (IOException e)
                {
                    // A file that cannot be opened is reported, and null is returned.
                    System.err.println("cannot read file " + f.getPath());
                }
            }
        return fs;
    }
}
