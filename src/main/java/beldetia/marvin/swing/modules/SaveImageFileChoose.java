/*
 * Runs the save-image file dialog behind a string-keyed callback interface. "setParentComponent"
 * stores the owner and checks for Batik, "setFormat" preselects a format, and "show" loops the
 * chooser until it can return a path and a format. Formats that cannot be written go into
 * disabledFormats: emf and pdf when image copying is off, and svg and svgz without Batik. That set
 * is passed to every ImageFileFilter lookup. The working folder is kept in cwd, and when the owner
 * is a MolPanel it is read from and saved to that panel. setParentComponent should precede show,
 * because init adds the svg exclusions.
 */
package beldetia.marvin.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ImageFileFilter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.File;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class SaveImageFileChoose implements CallbackIface {

    private static final ResourceBundle RESOURCES =
            ResourceBundle.getBundle(SaveImageFileChoose.class.getName());
    /**
     * Read once when the class loads, so later changes to Environment do not affect these flags.
     */
    private static boolean EMF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
    private static boolean PDF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
    private Component parentComponent = null;
    protected String imageFile = null;

    private String currentFormat;
    private boolean batik_lib_present;
    private File cwd = null;
    /**
     * Holds lower-case format names hidden from the filters and ignored when an extension is
     * resolved.
     */
    private HashSet disabledFormats;

    public SaveImageFileChoose() {
        super();

        // A SecurityException leaves cwd null, so makeChooser falls back to the chooser's default
        // folder.
        try {
            if (Environment.MACOS &&
                Environment.getCodeBase() != null) {
                cwd = new File(System.getProperty("user.home"));
            }
            else {
                cwd = new File(System.getProperty("user.dir"));
            }
        }
        catch (SecurityException ex) {}

        // Preselects the jpeg filter on the first show, provided a filter for that format exists.
        currentFormat = "jpeg";
        disabledFormats = new HashSet();
        if (!EMF_SUPPORTED) {
            disabledFormats.add("emf");
        }
        if (!PDF_SUPPORTED) {
            disabledFormats.add("pdf");
        }
    }

    // CallbackIface
    public Object callback(String key, Object data) {
        // Unknown keys return null, and data of the wrong type fails with a ClassCastException.
        if (key.equals("setParentComponent")) {
            parentComponent = (Component) data;
            init();
        }
        else if (key.equals("setFormat")) {
            currentFormat = (String) data;
        }
        else if (key.equals("show")) {
            // "show" expects the array {Integer imageType, String defaultFileName}; a null Integer
            // fails when it is unboxed for show.
            Object[] args = (Object[])data;
            Integer imageType = (Integer)args[0];
            String defaultFileName = (String)args[1];

            return show(imageType, defaultFileName);
        }
        return null;
    }

    private void init() {

        batik_lib_present = false;
        try {
            // With a code base set, the class probe is skipped and Batik is taken as present.
            if (Environment.getCodeBase() == null) {
                Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            }
            batik_lib_present = true;
        }
        catch (ClassNotFoundException e) {}
        // Adding to the set twice has no effect, so repeated setParentComponent calls are
        // harmless.
        if (!batik_lib_present) {
            disabledFormats.add("svg");
            disabledFormats.add("svgz");
        }
    }

    private String[] show(int imageType, String defaultFileName) {

        // The filters are built once per show, while a fresh chooser is built on each pass through
        // the loop.
        ImageFileFilter[] fileFilters = ImageFileFilter.createAll(imageType, disabledFormats);
        File choosed;
        String choosed_format = null;

        do {
            JFileChooser m_chooser = makeChooser(fileFilters, defaultFileName);

            m_chooser.setDialogTitle(RESOURCES.getString("title"));

            int returnVal = m_chooser.showSaveDialog(parentComponent);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                choosed = m_chooser.getSelectedFile();

                if (choosed != null) {

                    FileFilter filter = m_chooser.getFileFilter();

                    choosed_format =
                    (filter instanceof ImageFileFilter) ?
                     ((ImageFileFilter)filter).getFormat() : null;

                    this.setCwd(choosed);

                    String fileName = choosed.getName();
                    String lowerName = fileName.toLowerCase();

                    // Example: "Mol.PNG" gives "png"; a name with no period gives null.
                    int extensionIndex = lowerName.lastIndexOf('.');
                    String extension =
                        (extensionIndex != -1) ?
                            lowerName.substring(extensionIndex + 1) : null;

                    // An extension that resolves to a format beats the selected filter: "x.png"
                    // saved under the jpeg filter becomes png.
                    String format =
                    ImageFileFilter.formatFromExtension(extension, imageType, disabledFormats);


                    if (format != null) {
                        choosed_format = format;

                        for (int i = 0; i < fileFilters.length; i++) {
                            if (fileFilters[i].getFormat().equals(format)) {
                                filter = fileFilters[i];
                                break;
                            }
                        }
                    }

                    // The filter gave a format but the name has no usable extension, so the
                    // matching extension is appended, for example "pic" becomes "pic.<ext>".
                    if (choosed_format != null && format == null) {
                        extension = ImageFileFilter.extensionFromFormat(choosed_format, imageType, disabledFormats);
                        choosed = new File(choosed.getParent(),
                                           fileName + "." + extension);
                    }
                    // With neither an extension nor a filter format, an error is shown and the
                    // loop reopens the chooser.
                    if (choosed_format == null) {
                        JOptionPane.showMessageDialog(parentComponent,
                                                      "File format cannot be recognized",
                                                      "Cannot guess file format",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                    else {
                        // This is set before the overwrite question, so after a "No" the reopened
                        // chooser preselects this format.
                        currentFormat = choosed_format;
                        if (choosed.exists()) {
                            if (showOverwriteDialog(choosed))
                                break;
                        }
                        else
                            break;
                    }
                }
            }
            else {
                // Cancel or close sets choosed to null, which ends the loop below and makes show
                // return null.
                choosed = null;
            }
            if (choosed == null)
                break;
        }
        while (true);
        // The result is {path, format}; the format is the one just chosen, because currentFormat
        // was updated above.
        return (choosed != null) ? new String[] {choosed.getPath(), currentFormat} : null;
    }

    private JFileChooser makeChooser(ImageFileFilter[] imageFileFilters, String defaultFileName) {

        // On each call a MolPanel owner replaces cwd: its stored save folder when it has no file,
        // otherwise its directory.
        if (parentComponent != null &&
            parentComponent instanceof MolPanel) {
            // without a file, get cwd from the user settings
            if (((MolPanel)parentComponent).getFile() == null) {               
                cwd = ((MolPanel)parentComponent).getSaveCwdFromUserSettings();
            } else 
                cwd = ((MolPanel)parentComponent).getDirectory();               
        }

        ImageFileFilter selectedFilter = null;
        if (currentFormat != null) {
            for (int i = 0; i < imageFileFilters.length; ++i) {
                if (imageFileFilters[i].getFormat().equals(currentFormat)) {
                    selectedFilter = imageFileFilters[i];
                    break;
                }
            }

        }

        // MyFileChooser is used so that switching filters rewrites the extension of the typed
        // name.
        JFileChooser m_chooser = (cwd != null) ?
                                 new MyFileChooser(cwd) : new MyFileChooser();

        for (int i = 0; i < imageFileFilters.length; i++) {
            m_chooser.addChoosableFileFilter(imageFileFilters[i]);
        }

        if (selectedFilter != null) {
            m_chooser.setFileFilter(selectedFilter);
        }

        if (defaultFileName != null) {
            // selectedFilter is null if no filter matches currentFormat.
            String altName = getDefaultName(defaultFileName, selectedFilter);

            m_chooser.setSelectedFile((cwd != null) ?
                                           new File(cwd, altName) :
                                           new File(altName));
        }
        return m_chooser;
    }

    /*
     * Strip existing extension from default name, replace it with
     * prefered extension.
     */
    public String getDefaultName(String defaultFileName,ImageFileFilter selectedFilter) {
        // Only the file part of the split is used; the directory part of that path is dropped
        // further down.
        String opts[] = MFileFormatUtil.splitFileAndOptions(defaultFileName);

        String fname = opts[0];
        File file = new File(fname);
        String oldName = file.getName();
        // Without a filter the name is returned unchanged and keeps its own extension.
        if (selectedFilter == null) {
            return oldName; // no filter for the format: the name keeps its own extension
        }
        String oldExt = MFileFormatUtil.getKnownExtension(oldName);
        String newExt = selectedFilter.getExtension();
        String defaultName = null;

        // Example with the png filter: "mol.mrv" becomes "mol.png" if getKnownExtension recognises
        // mrv, otherwise "mol.mrv.png".
        if (oldExt != null) {
            int lastPeriod = oldName.lastIndexOf('.');
            defaultName = oldName.substring(0, lastPeriod + 1) + newExt;
        }
        else {
            defaultName = oldName + "." + newExt;
        }
        return defaultName;
    }

    /**
     * Only the first button, "Yes", counts as consent; "No" or closing the dialog returns false.
     */
    private static boolean showOverwriteDialog(File file) {
        String[] possibilities = new String[] {
                                 "Yes", "No"};
        return JOptionPane.showOptionDialog(null,
                                            "File " + file.getName() +
                                            " exists. Overwrite?",
                                            "File exists",
                                            JOptionPane.YES_NO_CANCEL_OPTION,
                                            JOptionPane.QUESTION_MESSAGE,
                                            null,
                                            possibilities,
                                            possibilities[0]) ==
               JOptionPane.YES_OPTION;
    }

    //accept,parse filename
    private void setCwd(File cwd) {
        // A file is reduced to its parent folder; a file with no parent leaves cwd as it was.
        if (cwd != null) {
            if (cwd.isDirectory()) {
                this.cwd = cwd;
            }
            else {
                String parent = cwd.getParent();
                if (parent != null) {
                    this.cwd = new File(parent);
                }
            }
            // save cwd to user settings
            if (parentComponent instanceof MolPanel) {
                ((MolPanel) parentComponent).setSaveCwdToUserSettings(cwd);
            }
        }
    }

    /**
     * Rewrites the selected name to the new filter's extension whenever the filter changes.
     */
    private class MyFileChooser
        extends JFileChooser {

        public MyFileChooser() {
            super();
        }

        public MyFileChooser(File cwd) {
            super(cwd);
        }

        public void setFileFilter(FileFilter filter) {
            // JFileChooser can clear a selected file that the new filter rejects, so the name is
            // read before the filter is changed.
            final File currentFile = getSelectedFile();

            super.setFileFilter(filter);

            if (currentFile != null && filter != null &&
                filter instanceof ImageFileFilter) {
                final String name = currentFile.getName();
                final String newName =
                getDefaultName(name, (ImageFileFilter)filter);

                setSelectedFile(new File(currentFile.getParent(), newName));
            }
        }
    }

}
