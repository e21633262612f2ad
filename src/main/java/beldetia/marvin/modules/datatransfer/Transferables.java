package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * The singleton class that describes which MTransferables are available in Marvin. The
 * configuration is loaded from the "Transferables.properties" file located in this
 * package, and is overridden by "/beldetia/marvin/datatransfer.properties" located
 * in the classpath.
 * 
 * 
 */
public final class Transferables
{
    
    /**
     * The instance of this class. Only one instance is allowed.
     */
    private static Transferables instance = null;

    /**
     * The list of the transferable datas.
     */
    @SuppressWarnings("unchecked")
    private List<TransferableDescriptor> transferableData;

    /**
     * True, if the transferables are initialized.
     */
    private boolean initialized = false;
    
    /**
     * The name of the ole
     */
    private String OLEId;
    
    /**
     * A comma separated list of formats of the transferables
     * that can be covered by OLE 
     */
    private String OLECoveredFormats;

    /**
     * Flag indicating whether OLE support is enabled or not
     */
    private boolean oleSupported = Environment.isOLESupported();

    /**
     * The id of the default transferable.
     */
    private String defaultId;

    /**
     * The id of the transferables that deserve separators in the cascading menu.
     */
    private List<String> separator;
    
    /**
     * Holds the merged configuration; lookups fall back to the packaged defaults when the
     * classpath override file does not define a key.
     */
    private Properties props;
    

    /**
     * Creates an instance of this class.
     */
    private Transferables()
    {
        // Load order matters: the packaged file becomes the defaults of props, so keys loaded from
        // the override file shadow them without erasing unspecified keys.
        Properties p = new Properties();
        try
        {
            p.load(getClass().getResourceAsStream("Transferables.properties"));
            props = new Properties(p);
            InputStream is =
                    Environment.getResourceAsStream(getClass(), "/beldetia/marvin/datatransfer.properties");
            if (is != null)
                props.load(is);

            // Must run before the OLE step below, because removeOLESupport edits the descriptor
            // list that configure builds.
            configure(props);
            
            defaultId = props.getProperty("default.name");
            OLEId = props.getProperty("ole.name");
            OLECoveredFormats = props.getProperty("ole.coveredformats");
            // A missing "ole.enabled" key reads as false, so OLE is removed unless the
            // configuration enables it and the environment supports it.
            if (!Boolean.valueOf(props.getProperty("ole.enabled")).booleanValue() || !isOLESupported())
                removeOLESupport();
            
            separator = new ArrayList<String>();
            // Each listed key is mapped to its display name, because getCopyAsTransferableNames
            // compares names, not keys.
            for (String key : props.getProperty("separator").split(","))
                separator.add(props.getProperty(key + ".name"));
        }
        catch (IOException e)
        {
            // On failure the instance is still returned with whatever fields were set so far;
            // transferableData may stay null and separator may stay null.
            System.err.println("Marvin ERROR: Copy module could not be initialized.");
        }
    }
    
    
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot build two
     * instances.
     */
    public static synchronized Transferables getInstance()
    {
        if (instance == null) 
            instance = new Transferables();
        return instance;
    }


    /**
     * Registers the native names of all transferable data in the system, unless this has
     * already been done.
     */
    public void init()
    {
        init(false);
    }


    /**
     * Registers the native names of all transferable data in the system.
     * 
     * @param force register again even if already initialized
     */
    public synchronized void init(boolean force)
    {
        // The flag is set before registering, so a failing registration is not retried unless
        // force is passed.
        if (initialized && !force)
            return;
        initialized = true;
        for (TransferableDescriptor desc : transferableData)
        {
            MTransferable mtd = createTransferable(desc);
            if (mtd != null)
                mtd.registerNativeNames();
        }
    }


    /**
     * Removes the TransferableDescriptor with the specified name.
     * Returns the TransferableDescriptor that has been removed, or null if
     * the list didn't contain it. 
     * @param name The name of the TransferableDescriptor to annihilate.
     * @return The removed TransferableDescriptor or null.
     */
    public TransferableDescriptor removeTransferableDescriptor(String name)
    {
        // Returning right after the removal keeps the modifying loop from advancing the iterator,
        // which would otherwise throw ConcurrentModificationException.
        for (TransferableDescriptor td : transferableData)
        {
            if (td.getName().equals(name))
            {
                transferableData.remove(td);
                return td;
            }
        }
        return null;
    }


    /**
     * Adds a TransferableDescriptor to the list.
     * If td is null, the method does nothing.
     * @param td The TransferableDescriptor to be inserted into the list.
     */
    public void addTransferableDescriptor(TransferableDescriptor td)
    {
        if (td != null)
            synchronized (transferableData)
            {
                transferableData.add(td);
                // Re-sorting after every insertion keeps the list in its natural descriptor order,
                // which the getters rely on.
                Collections.sort(transferableData);
            }
    }


    /**
     * Creates a TransferableData object.
     * 
     * @param desc the description of the TransferableData.
     * @return the TransferableData object.
     */
    private MTransferable createTransferable(TransferableDescriptor desc)
    {
        if (desc == null)
            return null;
        try
        {
            // Any load or instantiation failure yields null, so callers must skip null results.
            return (MTransferable)Class.forName(desc.getRepresentationClass()).newInstance();
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (InstantiationException e)
        {
            return null;
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
    }


    /**
     * Returns the list of the default transferable data objects. A transferable is default if
     * its "use.default" property is true and its dependencies are satisfied. The returned data
     * are sorted, and they are initialized, that is their native flavors are registered and
     * they are able to return data objects.
     * 
     * @return the list of the default transferable datas.
     */
    public List<MTransferable> getDefaultTransferables()
    {
        List<MTransferable> result = new ArrayList<MTransferable>();
        MTransferable mTransferable = null;
        // Clone the list to minimize the time spent with synchronization.
        List<TransferableDescriptor> l = null;
        synchronized (transferableData)
        {
            l = new ArrayList<TransferableDescriptor>(transferableData);
        }
        // Sorting the copy keeps the returned order independent of how the shared list was
        // mutated.
        Collections.sort(l);

        for (TransferableDescriptor dataType : l)
            if (dataType.isDefaultTransferable())
            {
                mTransferable = createTransferable(dataType);
                if (mTransferable != null)
                {
                    mTransferable.registerNativeNames();
                    result.add(mTransferable);
                }
            }
        return Collections.unmodifiableList(result);
    }


    /**
     * Returns the list of the drag and drop transferables.
     * 
     * @return the list of the drag and drop transferables.
     */
    public List<MTransferable> getDndTransferables()
    {
        List<MTransferable> result = new ArrayList<MTransferable>();
        MTransferable mTransferable = null;
        // Clone the list to minimize the time spent with synchronization.
        List<TransferableDescriptor> l = null;
        synchronized (transferableData)
        {
            l = new ArrayList<TransferableDescriptor>(transferableData);
        }
        Collections.sort(l);
        for (TransferableDescriptor dataType : l)
            if (dataType.isDndTransferable())
            {
                mTransferable = createTransferable(dataType);
                if (mTransferable != null)
                {
                    mTransferable.registerNativeNames();
                    result.add(mTransferable);
                }
            }
        return Collections.unmodifiableList(result);
    }


    /**
     * Returns the list of the input available transferables.
     * 
     * @return the list of the input available transferables.
     */
    public List<MTransferable> getInputTransferables()
    {
        List<MTransferable> result = new ArrayList<MTransferable>();
        MTransferable mTransferable = null;
        // Clone the list to minimize the time spent with synchronization.
        List<TransferableDescriptor> l = null;
        synchronized (transferableData)
        {
            l = new ArrayList<TransferableDescriptor>(transferableData);
        }
        // Input lists are ordered by input priority instead of the natural order used for copying.
        Collections.sort(l, new InputTransferableComparator());
        for (TransferableDescriptor dataType : l)
        {
            mTransferable = createTransferable(dataType);
            // Only implementations that report input availability are kept, regardless of the
            // descriptor flags.
            if (mTransferable != null && mTransferable.isInputAvailable())
            {
                mTransferable.registerNativeNames();
                result.add(mTransferable);
            }
        }
        return Collections.unmodifiableList(result);
    }


    /**
     * Returns the list of the transferable datas that can be used in the 'Copy As' operation. The
     * id of the MarvinOLETransfer is the first element (if available).
     * 
     * @return the list of the transferable datas that can be used in the 'Copy As' operation.
     */
    public List<String> getCopyAsTransferableNames()
    {
        List<String> result = new ArrayList<String>();
        // The OLE entry, when configured, always comes first in the Copy As list.
        if (OLEId != null)
            result.add(OLEId);
        // Clone the list to minimize the time spent with synchronization.
        List<TransferableDescriptor> l = null;
        synchronized (transferableData)
        {
            l = new ArrayList<TransferableDescriptor>(transferableData);
        }
        Collections.sort(l);
        for (TransferableDescriptor dataType : l)
            if (dataType.isCopyAsTransferable())
            {
                result.add(dataType.getName());
                // A marker entry follows each name listed under "separator" so the menu can draw a
                // divider there.
                if (separator.contains(dataType.getName()))
                    result.add("   ---------");
            }
        return Collections.unmodifiableList(result);
    }


    /**
     * Returns an instance of the MTransferable with the specified name.
     * 
     * @param name the name of the transferable.
     * @return the MTransferable.
     */
    public MTransferable getTransferable(String name)
    {
        String dataName = (name == null) ? defaultId : name;
        // "___dnd" is an alias resolved to the configured drag and drop transferable name.
        if (dataName.equals("___dnd"))
            dataName = props.getProperty("dnd.name");
        TransferableDescriptor tData = null;
        int i = 0;
        synchronized (transferableData)
        {
            // The first descriptor with a matching name wins; if none matches, tData stays null
            // and the method returns null.
            while (tData == null && i < transferableData.size())
            {
                TransferableDescriptor td = transferableData.get(i);
                if (td != null && td.getName().equals(dataName))
                    tData = td;
                i++;
            }
        }
        MTransferable result = createTransferable(tData);
        if (result != null)
            result.registerNativeNames();
        return result;
    }


    /**
     * Returns the MTransferable for the plain text.
     * 
     * @return the MTransferable for the plain text.
     */
    public MTransferable getStringTransferable()
    {
        return getTransferable(props.getProperty("string.name"));
    }


    /**
     * Returns the name of the ole
     * 
     * @return the name of the ole
     */
    public String getOLEId()
    {
        return OLEId;
    }
    

    /**
     * Returns whether OLE support is enabled. It is false if the environment
     * does not support OLE or {@link #removeOLESupport()} has been called.
     * @return Whether OLE support is enabled.
     */
    public boolean isOLESupported()
    {
    	return oleSupported;
    }


    /**
     * @deprecated use {@link #removeOLESupport()} instead
     */
    @Deprecated
    public void OLEIsRemoved()
    {
        removeOLESupport();
    }


    /**
     * Removes OLE support, and uses the default configuration of the covered
     * formats.
     */
    public void removeOLESupport()
    {
        oleSupported = false;
        Properties p = props;
        // modifies the covered formats
        MarvinOLETransfer.removeOLEReference();
        // Each covered format is taken out and re-added with default and DnD flags recomputed
        // without the OLE exclusion, so those formats become default again.
        String[] keys = OLECoveredFormats.split(",");
        TransferableDescriptor td;
        for (String key : keys)
        {
            td = removeTransferableDescriptor(p.getProperty(key + ".name"));
            if (td == null)
                continue;
            // uses default configuration instead of OLE configuration
            boolean isDefaultTransferable =
                    Boolean.valueOf(p.getProperty(key + ".use.default")).booleanValue()
                            && runtimeValOf(p.getProperty(key + ".use.default.depends"));
            // A covered key that was disabled or failed to load has no descriptor and is skipped
            // above.
            addTransferableDescriptor(new TransferableDescriptor(td.getName(),
                    td.getRepresentationClass(), td.getPriority(), td.getInputPriority(),
                    isDefaultTransferable, td.isCopyAsTransferable(), isDefaultTransferable));
        }
    }


    /**
     * Determines whether OLE supported operations are able to import
     * Marvin related data back to Marvin.
     *
     * @return Whether or not ole supported operations are able to import
     * Marvin related data back to Marvin.
     */
    public boolean canOLEImportProperly(final Transferable data)
    {
        boolean canImport = false;
        final DataFlavor[] supportedFlavors = data.getTransferDataFlavors();
        for (final DataFlavor flavor : supportedFlavors)
            if (flavor.isMimeTypeEqual("chemical/x-beldetia-marvinfile"))
            {
                canImport = true;
                break;
            }
        return canImport;
    }


    /**
     * Configures the transferables with the settings of the properties list.
     * 
     * @param p the properties list.
     */
    @SuppressWarnings("unchecked")
    private void configure(Properties p)
    {
        transferableData = new ArrayList<TransferableDescriptor>();
        String implPackage = p.getProperty("implementation.package");
        String[] keys = p.getProperty("implementation.keys").split(",");
        for (String key : keys)
        {
            // The disabled flag is read from props, the same object as p when called from the
            // constructor.
            if (!Boolean.valueOf(props.getProperty(key + ".disabled")).booleanValue())
            {
                String name = p.getProperty(key + ".name");
                String implClass = p.getProperty(key + ".implementation");
                // A missing or non-numeric priority throws NumberFormatException, which is not
                // caught here.
                Integer copyPriority = Integer.valueOf(p.getProperty(key + ".priority.copy"));
                Integer pastePriority = Integer.valueOf(p.getProperty(key + ".priority.paste"));
                // A format listed in "ole.coveredformats" is never default while OLE is
                // configured; the check is a substring match on the key.
                boolean isDefaultTransferable =
                        Boolean.valueOf(p.getProperty(key + ".use.default")).booleanValue()
                                && runtimeValOf(p.getProperty(key + ".use.default.depends"))
                                && (p.getProperty("ole.coveredformats") == null || !p.getProperty(
                                        "ole.coveredformats").contains(key));
                boolean isCopyAsTransferable =
                        Boolean.valueOf(p.getProperty(key + ".use.dialog")).booleanValue()
                                && runtimeValOf(p.getProperty(key + ".use.dialog.depends"));
                boolean isDndTransferable =
                        Boolean.valueOf(p.getProperty(key + ".use.default")).booleanValue()
                                && runtimeValOf(p.getProperty(key + ".use.default.depends"));
                if (implPackage != null && name != null && implClass != null
                        && copyPriority != null && pastePriority != null)
                    try
                    {
                        // If a preload class is missing, the exception skips adding this
                        // descriptor, so the format silently becomes unavailable.
                        preloadIfNeeded(p, key, isDefaultTransferable);
                        TransferableDescriptor tData =
                                new TransferableDescriptor(name, implPackage + "." + implClass,
                                        copyPriority, pastePriority,
                                        isDefaultTransferable, isCopyAsTransferable,
                                        isDndTransferable);
                        transferableData.add(tData);
                    }
                    catch (ClassNotFoundException e)
                    {
                    }
            }
        }
    }


    /**
     * Loads the preload classes configured for the given key when preloading is requested.
     * 
     * @param p the properties list.
     * @param key the key of the transferable.
     * @param isDefaultTransferable whether the transferable is a default one.
     * @throws ClassNotFoundException if a preload class cannot be found.
     */
    private void preloadIfNeeded(Properties p, String key, boolean isDefaultTransferable)
            throws ClassNotFoundException
    {
        boolean preloadDefault =
                Boolean.valueOf(p.getProperty("default.preload")).booleanValue();
        boolean preloadDefaultCopy =
                Boolean.valueOf(p.getProperty("default.preload.copy")).booleanValue();
        boolean preloadDefaultPaste =
                Boolean.valueOf(p.getProperty("default.preload.paste")).booleanValue();
        boolean preload =
                Boolean.valueOf(p.getProperty(key + ".preload")).booleanValue();
        boolean preloadCopy =
                Boolean.valueOf(p.getProperty(key + ".preload.copy")).booleanValue();
        boolean preloadPaste =
                Boolean.valueOf(p.getProperty(key + ".preload.paste")).booleanValue();
        String preloadClass = p.getProperty(key + ".preload.class");
        String preloadCopyClass = p.getProperty(key + ".preload.copy.class");
        String preloadPasteClass = p.getProperty(key + ".preload.paste.class");
        // The general preload class loads for any preload flag; the copy and paste classes below
        // load only for their own flags or the general one.
        if (preloadClass != null
                && !preloadClass.equals("")
                && (preload || preloadCopy || preloadPaste || isDefaultTransferable
                        && (preloadDefault || preloadDefaultCopy || preloadDefaultPaste)))
            Class.forName(preloadClass);
        if (preloadCopyClass != null
                && !preloadCopyClass.equals("")
                && (preload || preloadCopy || isDefaultTransferable
                        && (preloadDefault || preloadDefaultCopy)))
            Class.forName(preloadCopyClass);
        if (preloadPasteClass != null
                && !preloadPasteClass.equals("")
                && (preload || preloadPaste || isDefaultTransferable
                        && (preloadDefault || preloadDefaultPaste)))
            Class.forName(preloadPasteClass);
    }


    /**
     * Evaluates the properties expression. Allowed conditional keywords are: olesupported,
     * imagecopy, windows, false.
     * 
     * @param s the property string.
     * @return the result of the conditional evaluation.
     */
    private boolean runtimeValOf(String s)
    {
        // A missing dependency expression means no dependency, so it evaluates to true.
        if (s == null)
            return true;
        boolean result = true;

        // Keywords are found by substring and combined with AND; for example "windows,imagecopy"
        // needs both to hold.
        if (s.contains("imagecopy"))
            result = result && Environment.IMAGECOPY_ENABLED;

        if (s.contains("olesupported"))
            result = result && Environment.isOLESupported() && Boolean.valueOf(props.getProperty("ole.enabled")).booleanValue();

        if (s.contains("windows"))
            result = result && Environment.MSWINDOWS;

        // "false" overrides every other keyword.
        if (s.contains("false"))
            result = false;

        return result;
    }
    /**
     * Comparator implementation.
     * This comparator class is used for comparing TransferableDescriptors
     * according to their input priority. 
     *     
     */
    private class InputTransferableComparator implements Comparator<TransferableDescriptor>
    {
        public int compare(TransferableDescriptor d1, TransferableDescriptor d2)
        {
            // Equal input priorities compare as 0, so the stable sort keeps their previous order.
            return d1.getInputPriority().compareTo(d2.getInputPriority());
        }
    }

}
