package beldetia.marvin.plugin;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The calculator plugins of a {@link MolPanel}'s Tools menu, loaded by the panel by name and
 * driven through {@link #callback(String, Object)}. The plugins are listed in
 * <code>plugins/plugins.properties</code> next to the program, else in the resource
 * <code>/xjars/plugins.properties</code>, else in the files of the panel's "toolfiles"
 * parameter (comma separated). The list: <code>plugins=key1,key2,...</code>, and for each key
 * <code>key.class</code>, <code>key.menu</code>, optional <code>key.mnemonic</code>,
 * <code>key.group</code>, <code>key.groupMnemonic</code>, <code>key.jar</code>,
 * <code>key.display</code> (a {@link CalculatorPluginDisplay} class) and default parameters
 * <code>key.param.name=value</code>. Parameters in the user settings under
 * <code>plugin.key.name</code> override the defaults.
 */
public class PluginManager implements CallbackIface {

    /**
     * Plugin keys in menu order. A key appears once, and only if its own file gives it a ".class"
     * entry.
     */
    private final List<String> keys = new ArrayList<String>();

    /**
     * Entries of every loaded list. A later list overwrites same-named entries of an earlier one.
     */
    private final Properties config = new Properties();

    /** The parameters of the last run of each plugin, stored by "saveParameterSettings". */
    private final Properties lastParams = new Properties();

    private MolPanel panel;

    /**
     * Commands: "init" (MolPanel; returns the plugin count, null if there are no plugins),
     * "getCount", "getMenu", "getKey", "getMnemonic", "getGroup", "getGroupMnemonic" (Integer
     * index), "runPlugin" (key, molecule, index, parameter text), "saveParameterSettings".
     */
    public Object callback(String name, Object param) {
        if ("init".equals(name)) {
            return init((MolPanel) param);
        } else if ("getCount".equals(name)) {
            return Integer.valueOf(keys.size());
        } else if ("getKey".equals(name)) {
            // An index outside 0 to getCount() - 1 throws IndexOutOfBoundsException, as do the
            // other index commands.
            return keys.get(((Integer) param).intValue());
        } else if ("getMenu".equals(name)) {
            String key = keys.get(((Integer) param).intValue());
            return config.getProperty(key + ".menu", key);
        } else if ("getMnemonic".equals(name)) {
            return charOf(keys.get(((Integer) param).intValue()) + ".mnemonic");
        } else if ("getGroup".equals(name)) {
            return config.getProperty(keys.get(((Integer) param).intValue()) + ".group");
        } else if ("getGroupMnemonic".equals(name)) {
            Character c = charOf(keys.get(((Integer) param).intValue()) + ".groupMnemonic");
            // Never null: '\0' is returned when no group mnemonic is configured, unlike
            // "getMnemonic".
            return c != null ? c : Character.valueOf('\0');
        } else if ("runPlugin".equals(name)) {
            Object[] args = (Object[]) param;
            // The index in args[2] is not read; the key alone picks the plugin.
            runPlugin((String) args[0], (Molecule) args[1], (String) args[3]);
            return null;
        } else if ("saveParameterSettings".equals(name)) {
            // Before "init" there is no panel, and nothing is saved.
            UserSettings us = panel != null ? panel.getUserSettings() : null;
            if (us != null) {
                // The keys already carry the "plugin.key." prefix, so they land where
                // getParameters looks them up.
                for (String k : lastParams.stringPropertyNames()) {
                    us.put(k, lastParams.getProperty(k));
                }
            }
            return null;
        }
        return null;
    }

    private Object init(MolPanel p) {
        panel = p;
        // A file next to the program wins over the resource. The "toolfiles" list is read only
        // when neither exists.
        InputStream is = new ExternalFileLoader("plugins/plugins.properties").openFileOutJar();
        if (is == null) {
            is = Environment.getResourceAsStream(PluginManager.class, "/xjars/plugins.properties");
        }
        try {
            if (is != null) {
                load(is);
            } else if (p.getParameter("toolfiles") != null) {
                for (String f : p.getParameter("toolfiles").split(",")) {
                    // Trimmed so that "a.properties, b.properties" finds both files. Missing files
                    // are skipped silently.
                    InputStream in = new ExternalFileLoader(f.trim()).openFileOutJar();
                    if (in == null) {
                        in = Environment.getResourceAsStream(PluginManager.class, f.trim());
                    }
                    if (in != null) {
                        load(in);
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("Error reading plugin configuration: " + e);
            // Returns null even if earlier tool files already added keys, so the panel gets no
            // plugins.
            return null;
        }
        // Null rather than 0 tells the panel there are no plugins.
        return keys.isEmpty() ? null : Integer.valueOf(keys.size());
    }

    private void load(InputStream is) throws IOException {
        Properties p = new Properties();
        try {
            p.load(is);
        } finally {
            // Closed even when parsing fails.
            is.close();
        }
        config.putAll(p);
        // Only keys listed in this file, with a ".class" in this file, are added. Empty items from
        // "a,,b" are skipped, and a key seen in an earlier file keeps its first position.
        for (String k : p.getProperty("plugins", "").split(",")) {
            k = k.trim();
            if (k.length() != 0 && !keys.contains(k) && p.getProperty(k + ".class") != null) {
                keys.add(k);
            }
        }
    }

    private Character charOf(String prop) {
        String s = config.getProperty(prop);
        // Only the first character counts; an empty value is the same as a missing one.
        return s != null && s.length() != 0 ? Character.valueOf(s.charAt(0)) : null;
    }

    /**
     * Returns the parameters of a plugin: the defaults of the configuration, the user settings
     * over them, then the given parameter text ("name=value" lines).
     */
    Properties getParameters(String key, String paramText) throws IOException {
        Properties params = new Properties();
        String prefix = key + ".param.";
        UserSettings us = panel != null ? panel.getUserSettings() : null;
        // Only parameters with a configured default are taken; a user setting for any other name
        // is ignored.
        for (String k : config.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                String name = k.substring(prefix.length());
                String v = us != null ? us.get("plugin." + key + "." + name) : null;
                params.setProperty(name, v != null ? v : config.getProperty(k));
            }
        }
        if (paramText != null && paramText.length() != 0) {
            // Read last, so these lines override both defaults and user settings.
            params.load(new StringReader(paramText));
        }
        return params;
    }

    /**
     * Runs a plugin on a copy of the molecule and shows its results in a window named
     * "plugin_" + key; errors and warnings are shown in a message window.
     */
    void runPlugin(String key, Molecule mol, String paramText) {
        String title = config.getProperty(key + ".menu", key);
        try {
            CalculatorPlugin plugin = CalculatorPlugin.create(config.getProperty(key + ".class"),
                config.getProperty(key + ".jar"));
            Properties params = getParameters(key, paramText);
            plugin.setParameters(params);
            // Recorded before the run, so the parameters are kept even when the check or the run
            // fails.
            for (String k : params.stringPropertyNames()) {
                lastParams.setProperty("plugin." + key + "." + k, params.getProperty(k));
            }
            // A refused molecule throws here, before any copy is made, and is shown as an error
            // message.
            plugin.checkMolecule(mol);
            Molecule m = mol.cloneMolecule();
            // Standardizing and the run work on m, not on the molecule passed in.
            plugin.standardize(m);
            plugin.setMolecule(m);
            // A failed run shows only the warning, with no result window.
            if (!plugin.run()) {
                showMessage(title, plugin.getWarningMessage(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Built here so that its exceptions reach the catch below. Only the frame itself is
            // built on the event thread.
            final Component c = createResultComponent(key, plugin);
            final String warning = plugin.getWarningMessage();
            // Final copies for the anonymous Runnable.
            final String t = title;
            final String name = "plugin_" + key;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JFrame f = new JFrame(t);
                    f.setName(name);
                    // Closing the result window releases it rather than hiding it.
                    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    f.getContentPane().add(c, BorderLayout.CENTER);
                    if (warning != null) {
                        f.getContentPane().add(new JTextArea(warning), BorderLayout.SOUTH);
                    }
                    f.pack();
                    f.setLocationRelativeTo(panel);
                    f.setVisible(true);
                }
            });
        } catch (Exception e) {
            // Some exceptions have no message; toString gives at least the class name.
            showMessage(title, e.getMessage() != null ? e.getMessage() : e.toString(),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The results: the configured display shows the result molecule; otherwise the default
     * result is shown (molecules in a view panel), with every other molecule-wide result that
     * is not a molecule as a "type: value" line.
     */
    private Component createResultComponent(String key, CalculatorPlugin plugin)
            throws Exception {
        String displayClass = config.getProperty(key + ".display");
        if (displayClass != null) {
            // The display class needs a public no-argument constructor. It is given only the
            // result molecule, not the other results.
            CalculatorPluginDisplay d = (CalculatorPluginDisplay) Class.forName(displayClass)
                .getDeclaredConstructor().newInstance();
            d.setPlugin(plugin);
            d.setParent(panel);
            return d.getResultComponent(new Molecule[] {plugin.getResultMolecule()});
        }
        Object[] types = plugin.getResultTypes();
        List<Molecule> mols = new ArrayList<Molecule>();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            String type = types[i].toString();
            // Atom-wise and other non-molecule-wide results are left out.
            if (plugin.getResultDomain(type) != CalculatorPlugin.MOLECULE) {
                continue;
            }
            Object r = plugin.getResult(type, 0);
            if (r instanceof Molecule[]) {
                // Only the first result type's molecules are shown. Molecule results of later
                // types are dropped, and they do not appear as text either.
                if (i == 0) {
                    for (Molecule m : (Molecule[]) r) {
                        mols.add(m);
                    }
                }
            } else if (r instanceof Molecule) {
                if (i == 0) {
                    mols.add((Molecule) r);
                }
            } else if (r != null) {
                text.append(type).append(": ").append(r).append('\n');
            }
        }
        JPanel p = new JPanel(new BorderLayout());
        if (!mols.isEmpty()) {
            p.add(createViewPanel(mols.toArray(new Molecule[mols.size()])), BorderLayout.CENTER);
        }
        if (text.length() != 0) {
            JTextArea ta = new JTextArea(text.toString());
            ta.setEditable(false);
            // Without molecules the text fills the centre.
            p.add(ta, mols.isEmpty() ? BorderLayout.CENTER : BorderLayout.SOUTH);
        }
        return p;
    }

    private static Component createViewPanel(Molecule[] mols) {
        // At most 4 columns, and rows are rounded up. For example, 10 molecules give 4 columns and
        // 3 rows, and 13 give 4 rows of which 3 are visible.
        int cols = Math.min(mols.length, 4);
        int rows = (mols.length + cols - 1) / cols;
        // Callers pass at least one molecule. The first molecule decides between a 3D and a 2D
        // view for all.
        ViewPanel vp = new ViewPanel(null, mols[0].getDim() == 3 ? 3 : 2, null);
        Properties vpar = new Properties();
        vpar.put("rows", "" + rows);
        vpar.put("cols", "" + cols);
        vpar.put("visibleRows", "" + Math.min(rows, 3));
        vpar.put("visibleCols", "" + cols);
        vp.setProperties(vpar);
        vp.setEditable(0);
        for (int i = 0; i < mols.length; i++) {
            // Each molecule goes into its own cell, numbered in row order.
            vp.molLoaded(new Molecule[] {mols[i]}, i);
        }
        return vp;
    }

    /** Shows a message in a window that does not block the caller. */
    private void showMessage(final String title, final String msg, final int type) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JDialog d = new JOptionPane(msg, type).createDialog(panel, title);
                // createDialog makes a modal dialog. Turning that off lets setVisible return at
                // once.
                d.setModal(false);
                d.setName("pluginMessage");
                d.setVisible(true);
            }
        });
    }
}
