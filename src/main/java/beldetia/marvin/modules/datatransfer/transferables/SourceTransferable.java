package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Plain text. Copying writes the molecule's source in the format named by property "format"
 * (MRV by default). Pasting reads a molecule from text in any recognized format; text that
 * is not a molecule is returned as the string itself.
 */
public class SourceTransferable extends MarvinTransferable
{
    public SourceTransferable()
    {
        // Plain text is shared with other members; DefaultTransferable filters duplicates of this
        // flavor.
        flavor = DataFlavor.stringFlavor;
        format = "source";
    }


    @Override
    protected Object getDataToClipboard(DataFlavor flav)
    {
        // With no properties, or no "format" entry, MRV is written.
        String fmt = properties != null ? properties.getProperty("format") : null;
        return molecule.toFormat(fmt != null ? fmt : "mrv");
    }


    @Override
    protected Object getDataFromClipboard(DataFlavor flav)
    {
        String text;
        try
        {
            // Always reads plain text, whichever flavor was requested.
            Object data = transfer.getTransferData(DataFlavor.stringFlavor);
            if (!(data instanceof String))
                return null;
            text = (String)data;
        }
        catch (UnsupportedFlavorException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
        Object mol = createMoleculeFromInputStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // Text that does not parse as a molecule is passed back unchanged as a String.
        return mol != null ? mol : text;
    }
}
