/*
 * Wraps another molecule export module and gzip-compresses everything that module emits. open
 * picks the inner format from the option string, starts an in-memory gzip stream and compresses
 * the inner module's header output. convert and close feed each inner result into that same stream
 * and hand back the compressed bytes gathered in the buffer, emptying it each time. Joining the
 * values returned by convert and close, in call order, gives one gzip stream; open must run first,
 * because the other methods use the fields it sets.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class GzipExport extends MolExportModule {
    /**
     * Inner module chosen in open; null when no module exists for the format, and then convert
     * returns null.
     */
    private MolExportModule exporter;
    private ByteArrayOutputStream byteArrayOutputStream;
    private GZIPOutputStream gzipOutputStream;

    @Override
    protected void getOptionDescriptors(String format, String option, List desc) {

    }

    public Object open(String preExport, MPropertyContainer mpc) throws MolExportException {
        String format = "Mol";
        // Only the text after the first character with code 58 is passed on. A single leading
        // digit there is dropped, and the format name runs up to the next such character or to the
        // end. With no separator, or nothing after it, the format stays Mol and the inner module
        // gets an empty option string.
        int i = preExport != null ? preExport.indexOf(58) : -1;

        String preExport2 = i >= 0 ? preExport.substring(i + 1) : "";
        if (preExport2.length() > 0) {
            char ch = preExport2.charAt(0);
            if (ch >= '0' && ch <= '9') {
                preExport2 = preExport2.substring(1);
            }

            i = preExport2.indexOf(58);
            format = i >= 0 ? preExport2.substring(0, i) : preExport2;
        }
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
        exporter = MFileFormatUtil.createExportModule(format);
        if (exporter != null) {
            Object result = exporter.open(preExport2, mpc);
            if (result != null) {
                byte[] ba;
                if (result instanceof String)
                    ba = ((String) result).getBytes();
                else
                    ba = (byte[]) result;

                try {
                    gzipOutputStream.write(ba);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        // The header bytes stay in the buffer and come out with the first convert or with close.
        return null;
    }

    public Object convert(Molecule mol) throws MolExportException {
        if (exporter == null)
            return null;

        Object result = exporter.convert(mol);
        byte[] ba;
        if (result instanceof String)
            ba = ((String) result).getBytes();
        else
            ba = (byte[]) result;

        try {
            gzipOutputStream.write(ba);
        } catch (IOException e) {
            throw new MolExportException(e);
        }

        // The deflater can hold data back, so a call may return an empty array or bytes that
        // belong partly to earlier molecules; close flushes the rest.
        result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.reset();
        return result;
    }

    public Object close() throws MolExportException {
        Object result = exporter.close();
        try {
            if (result != null) {
                byte[] ba;
                if (result instanceof String)
                    ba = ((String) result).getBytes();
                else
                    ba = (byte[]) result;
                gzipOutputStream.write(ba);
            }
            gzipOutputStream.close();
        } catch (IOException e) {
            throw new MolExportException(e.getMessage());
        }
        result = null;
        if (byteArrayOutputStream.size() != 0) {
            result = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
        }
        return result;
    }
}
