/*
 * Collects the program name, version, icon location and optional graphics text through setters,
 * then builds a modal About window. Its text area shows those values plus Java, VM, OS and memory
 * details from the running process. The setters only store values: getText assembles the text
 * fresh on each call, and show creates a new dialog every time, so setters must run before show to
 * take effect.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.AboutDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "About" dialog (module "common.swing.AboutDialogImpl"): program name and version, the icon,
 * the graphics data and the Java VM the program runs in.
 */
public class AboutDialogImpl implements AboutDialog {

    private Window parent;
    private String iconURL;
    /**
     * Empty rather than null, so the title and text never contain the word null. The setters below
     * keep this by turning null back into an empty string.
     */
    private String programName = "";
    private String version = "";
    private String graphicsData;
    private JDialog dialog;

    public void setParent(Window parent) {
        this.parent = parent;
    }

    public void setIconURL(String url) {
        iconURL = url;
    }

    public void setProgramName(String programName) {
        this.programName = programName != null ? programName : "";
    }

    public void setVersion(String version) {
        this.version = version != null ? version : "";
    }

    public void setGraphicsData(String graphicsData) {
        this.graphicsData = graphicsData;
    }

    /** The text of the dialog. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        sb.append(programName).append(' ').append(version).append("\n\n");
        sb.append("Java ").append(System.getProperty("java.version"))
          .append(" (").append(System.getProperty("java.vendor")).append(")\n");
        sb.append(System.getProperty("java.vm.name")).append(' ')
          .append(System.getProperty("java.vm.version")).append('\n');
        sb.append(System.getProperty("os.name")).append(' ')
          .append(System.getProperty("os.version")).append(' ')
          .append(System.getProperty("os.arch")).append('\n');
        Runtime rt = Runtime.getRuntime();
        // Both figures are whole mebibytes from integer division: 268435456 bytes gives 256, and
        // anything under 1 MiB gives 0.
        sb.append("Memory: ").append(rt.totalMemory() / (1024 * 1024)).append(" MB used of ")
          .append(rt.maxMemory() / (1024 * 1024)).append(" MB\n");
        // When no graphics data is set, this block is left out entirely rather than printed as
        // null.
        if (graphicsData != null) {
            sb.append('\n').append(graphicsData).append('\n');
        }
        return sb.toString();
    }

    public void show() {
        // The owner constructor must match the parent's type. Any other window, or no parent,
        // leaves the dialog without an owner.
        if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent, "About " + programName, true);
        } else if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog)parent, "About " + programName, true);
        } else {
            dialog = new JDialog((Frame)null, "About " + programName, true);
        }
        JPanel p = new JPanel(new BorderLayout(8, 8));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (iconURL != null) {
            try {
                // A malformed URL is caught here, and the dialog is then shown without the icon.
                p.add(new JLabel(new ImageIcon(new URL(iconURL))), BorderLayout.WEST);
            } catch (Exception ex) {
                // no icon
            }
        }
        JTextArea text = new JTextArea(getText(), 10, 40);
        text.setEditable(false);
        p.add(new JScrollPane(text), BorderLayout.CENTER);
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel south = new JPanel();
        south.add(ok);
        p.add(south, BorderLayout.SOUTH);
        dialog.setContentPane(p);
        // Makes the Enter key close the dialog through the OK button.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this call blocks until OK disposes it or the window is closed.
        dialog.setVisible(true);
    }
}
