package beldetia.marvin.util;

import beldetia.struc.Molecule;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Properties;

/**
 * Utility class providing static methods for handling clipboard operations.
 *
 * @deprecated no longer supported.
 */
@Deprecated
public final class ClipboardHandler {

    /**
     * Creates a Runnable for the <I>put molecule to clipboard</I> operation.
     * <br>
     * Deprecated!
     *
     * @param mol            the molecule to put onto the clipboard
     * @param currentPrefs   the user preferences
     * @param transferFormat null or format id
     * @return the <I>copy</I> Runnable
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Runnable getMoleculeToClipboardTask(Molecule mol, Properties currentPrefs, String transferFormat) {
        // Every method of this class throws javax.help.UnsupportedOperationException
        // unconditionally, so callers get no Runnable, clipboard object, format list or other
        // result. Calling code needs javax.help on the classpath to load the exception type.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Creates an OLE <I>copy</I> Runnable.
     * <br>
     * Deprecated!
     *
     * @param mol          the molecule to put onto the clipboard
     * @param currentPrefs the user preferences
     * @return the <I>copy</I> Runnable
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Runnable getOLEToClipboardTask(Molecule mol, Properties currentPrefs) {
        // Throws without reading mol or currentPrefs; the arguments are never validated.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Creates a text copy Runnable.
     * <br>
     * Deprecated!
     *
     * @param text the text to copy
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Runnable getStringToClipboardTask(String text) {
        // Throws before any task is created, so nothing is scheduled or run.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Creates a copy Runnable for an image.
     * <br>
     * Deprecated!
     *
     * @param img the image to put onto the clipboard
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Runnable getImageToClipboardTask(Image img) {
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Creates a clipboard clearing Runnable.
     * <br>
     * Deprecated!
     *
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Runnable getClipboardClearerTask() {
        // No Runnable is returned, so there is never a task to schedule.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Deprecated.
     *
     * @param text the text to put onto the clipboard
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void putStringToClipboard(String text) {
        // Throws on every call regardless of the argument; the clipboard is not touched.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Deprecated.
     *
     * @param img the image to put onto the clipboard
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void putImageToClipboard(Image img) {
        // Throws on every call; the image argument is ignored.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Deprecated.
     *
     * @param mol          the molecule to put onto the clipboard
     * @param currentPrefs the user preferences
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void putMoleculeToClipboard(Molecule mol, Properties currentPrefs) {
        // Throws without using either argument.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Deprecated.
     *
     * @param mol            the molecule to put onto the clipboard
     * @param currentPrefs   the user preferences
     * @param transferFormat null or format id
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void putMoleculeToClipboard(Molecule mol, Properties currentPrefs, String transferFormat) {
        // transferFormat is ignored; the method always throws, including when it is null.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Deprecated.
     *
     * @param mol          the molecule to put onto the clipboard
     * @param currentPrefs the user preferences
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void putOLEToClipboard(Molecule mol, Properties currentPrefs) {
        // Always throws, on every platform.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves the text on the clipboard (if any).
     *
     * @return the clipboard text or null.
     * @deprecated no longer supported.
     */
    @Deprecated
    public static String getStringFromClipboard() {
        // Always throws instead of returning null, so callers cannot use null to detect an empty
        // clipboard.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves an OLE object on the clipboard (if any).
     *
     * @return the OLE object or null if none is found
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Object getDataFromClipboardOLE() {
        // Always throws, never returns null.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves the text on the clipboard (if any) as a molecule.
     *
     * @param exhaustive whether to parse the text as a molecule string of any known transfer format
     * @return the corresponding molecule object
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Object getObjectFromClipboard(boolean exhaustive) {
        // The exhaustive flag has no effect; the call always throws.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Converts the given clipboard object (if any) to a molecule.
     *
     * @param clipboardObject the clipboard object to parse
     * @param exhaustive      whether to parse the text as a molecule string of any known transfer format
     * @return the corresponding molecule object
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Object getObjectFromTransferable(Transferable clipboardObject, boolean exhaustive) {
        // The Transferable argument is never inspected.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Creates a <I>Transferable</I> object from the given molecule.
     *
     * @param mol            the molecule to put onto the clipboard
     * @param currentPrefs   the user preferences
     * @param transferFormat null or format id
     * @return a <I>Transferable</I> for the given molecule
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Transferable getTransferableFor(Molecule mol, Properties currentPrefs, String transferFormat) {
        // No Transferable is ever built; the method always throws.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Creates a <I>Transferable</I> object from the given molecule.
     *
     * @param mol          the molecule to put onto the clipboard
     * @param currentPrefs the user preferences
     * @return a <I>Transferable</I> for the given molecule
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Transferable getTransferableFor(Molecule mol, Properties currentPrefs) {
        // Always throws, like the three-argument overload.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Checks whether the specified data transfer format is supported.
     *
     * @param formatName the format name
     * @return true if found supported
     * @deprecated no longer supported.
     */
    @Deprecated
    public static boolean isSupportedTransferFormat(String formatName) {
        // Throws instead of answering, so it cannot be used to probe whether a format is
        // supported.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves the default data transfer format id.
     *
     * @return the default format
     * @deprecated no longer supported.
     */
    @Deprecated
    public static String getDefaultTransferFormatId() {
        // Always throws; no default format id is returned.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves a list of all known output format ids.
     *
     * @return a list of all known output format ids.
     * @deprecated no longer supported.
     */
    @Deprecated
    public static List<String> getOutputTransferFormatIds() {
        // Always throws instead of returning a list.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Deletes the content of the system clipboard.
     *
     * @deprecated no longer supported.
     */
    @Deprecated
    public static synchronized void clearClipboard() {
        // Although synchronized, this method only throws.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves the system clipboard instance.
     *
     * @return the clipboard object
     * @deprecated no longer supported.
     */
    @Deprecated
    public static Clipboard getClipboard() {
        // Always throws; the system clipboard instance is never returned.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Removes OLE support from the clipboard.
     *
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void removePermanentOLESupport() {
        // Always throws; nothing is removed.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Removes the permanent reference to the handler local copy of
     * <I>MarvinOleServer</I>.
     *
     * @deprecated no longer supported.
     */
    @Deprecated
    public static void removePermanentOLEEnsurerReference() {
        // Always throws; no reference is released.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

    /**
     * Retrieves the set of richest output format id names.
     *
     * @return a list of richest output format names
     * @deprecated no longer supported.
     */
    @Deprecated
    public static List<String> getDefaultOutputTransferFormatIds() {
        // Always throws instead of returning a list.
        throw new javax.help.UnsupportedOperationException("beldetia.marvin.util.ClipboardHandler class is unsopported.");
    }

}
