package beldetia.marvin.modules.datatransfer;

/**
 * Describes a clipboard format of {@link Transferables}: its display name, the class of its
 * {@link MTransferable}, its copy priority (the natural order: smaller first) and paste
 * priority, and whether it is part of the default copy, listed in Copy As, and used for drag
 * and drop. A MIME type given instead of a class ("image/png") names the image transferable
 * of that type.
 */
public class TransferableDescriptor implements Comparable<TransferableDescriptor> {

    private static final String IMAGE_PACKAGE = "beldetia.marvin.modules.datatransfer.transferables.";

    private final String name;
    private final String representationClass;
    private final Integer priority;
    private final Integer inputPriority;
    private final boolean defaultTransferable;
    private final boolean copyAsTransferable;
    private final boolean dndTransferable;
    /**
     * Set only when the constructor received a MIME type; null otherwise.
     */
    private String mimeType;

    public TransferableDescriptor(String name, String representationClass, Integer priority,
            Integer inputPriority, boolean isDefault, boolean isCopyAs, boolean isDnd) {
        this.name = name;
        // Any '/' marks a MIME type, because a Java class name never contains one.
        if (representationClass != null && representationClass.indexOf('/') >= 0) {
            // a MIME type: served by the image transferable of that type
            this.mimeType = representationClass;
            representationClass = imageClassFor(representationClass);
        }
        this.representationClass = representationClass;
        this.priority = priority;
        this.inputPriority = inputPriority;
        this.defaultTransferable = isDefault;
        this.copyAsTransferable = isCopyAs;
        this.dndTransferable = isDnd;
    }

    /** As the 7-argument constructor, not used for drag and drop. */
    public TransferableDescriptor(String name, String representationClass, Integer priority,
            Integer inputPriority, boolean isDefault, boolean isCopyAs) {
        this(name, representationClass, priority, inputPriority, isDefault, isCopyAs, false);
    }

    private static String imageClassFor(String mimeType) {
        // Matching is by case-insensitive suffix. An unknown type such as "image/tiff" falls back
        // to PNG.
        String m = mimeType == null ? "" : mimeType.toLowerCase();
        if (m.endsWith("gif")) {
            return IMAGE_PACKAGE + "GifTransferable";
        } else if (m.endsWith("bmp")) {
            return IMAGE_PACKAGE + "BMPTransferable";
        } else if (m.endsWith("emf")) {
            return IMAGE_PACKAGE + "EMFTransferable";
        } else if (m.endsWith("jpeg") || m.endsWith("jpg")) {
            return IMAGE_PACKAGE + "JPGTransferable";
        }
        return IMAGE_PACKAGE + "PNGTransferable";
    }

    public String getName() { return name; }
    public String getRepresentationClass() { return representationClass; }
    public Integer getPriority() { return priority; }
    public Integer getInputPriority() { return inputPriority; }
    public boolean isDefaultTransferable() { return defaultTransferable; }
    public boolean isCopyAsTransferable() { return copyAsTransferable; }
    public boolean isDndTransferable() { return dndTransferable; }
    public String getMimeType() { return mimeType; }

    /**
     * Only the copy priority is compared. A null priority on either side throws
     * NullPointerException, and equal priorities compare as 0.
     */
    public int compareTo(TransferableDescriptor o) {
        return priority.compareTo(o.priority);
    }

    @Override
    public String toString() {
        return name;
    }
}
