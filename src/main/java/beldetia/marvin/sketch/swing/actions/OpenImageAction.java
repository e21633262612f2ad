/*
 * Opens an image through the panel. It stays enabled whatever panel is assigned, and
 * isOSRAAvailable reports whether an OSRA environment variable is set to a usable value.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OpenImageAction extends AbstractSketchAction {

    public OpenImageAction(SketchPanel panel) {
        super(panel);
        update();
    }

    public OpenImageAction() {
        update();
    }

    public void setSketchPanel(SketchPanel panel) {
        super.setSketchPanel(panel);
        update();
    }

    private void update() {
        // Called from both constructors and setSketchPanel, so the action is enabled even before a
        // panel exists.
        setEnabled(true); // always enabled
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doOpenImage();
    }

    /**
     * Checks whether OSRA is available in the system.
     *
     * @return True if OSRA is available.
     */
    private boolean isOSRAAvailable() {
        String osname = System.getProperty("os.name");
        String OSRA = null;
        boolean OSRAAvailable = false;

        // On Windows the variable is read by having the shell echo it; elsewhere System.getenv is
        // used.
        if (osname.startsWith("Windows")) {
            String cmd;
            // Names containing 95, 98 or ME use command.com, and all other Windows versions use
            // cmd.
            if (osname.indexOf("95") >= 0 || osname.indexOf("98") >= 0 || osname.indexOf("ME") >= 0) {
                cmd = "command.com /C \"echo %OSRA%\"";
            } else {
                cmd = "cmd /C \"echo %OSRA%\"";
            }

            Runtime runtime = Runtime.getRuntime();
            Process process = null;

            try {
                process = runtime.exec(cmd);

                InputStream is = process.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                // Only the first output line is read, before waiting for the process to end.
                String osraValue = br.readLine();
                process.waitFor();

                try {
                    br.close();
                    isr.close();
                    is.close();
                } catch (Exception e) {
                }

                // If the variable is unset, echo prints the literal text back, so the literal
                // forms, null output and values shorter than three characters all count as
                // unavailable.
                if (osraValue == null || osraValue.length() < 3 || osraValue.equals("%OSRA%") || osraValue.equals("$OSRA")) {
                    OSRAAvailable = false;
                } else {
                    OSRAAvailable = true;
                }

            } catch (Exception e) {
                // OSRA is treated as unavailable
            }
        } else {
            OSRA = System.getenv("OSRA");
            // An empty value or the text "null" also counts as unavailable.
            OSRAAvailable = (OSRA != null && OSRA.length() > 0 && !OSRA.equals("null"));
        }
        return OSRAAvailable;
    }

}
