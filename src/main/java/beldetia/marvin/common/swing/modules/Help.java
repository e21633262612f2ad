/*
 * Shows HTML help pages in one frame with a read-only editor pane, built the first time a page is
 * asked for and reused after that. The callback stores the owning panel or opens a URL, and a
 * clicked link loads into the same pane. If the panel is set before the first page is shown, the
 * frame is placed next to it. Load errors go to the panel when one is set.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Simple HTML help browser window (module "common.swing.Help"), used when JavaHelp is not
 * available. Callbacks: "setMolPanel" (MolPanel), "showURL" (URL); links are followed in the
 * window.
 */
public class Help implements CallbackIface, HyperlinkListener {

    private MolPanel molPanel;
    private JFrame frame;
    private JEditorPane pane;

    public Object callback(String op, Object arg) {
        if ("setMolPanel".equals(op)) {
            molPanel = (MolPanel)arg;
        } else if ("showURL".equals(op)) {
            showURL((URL)arg);
        }
        return null;
    }

    private void showURL(URL url) {
        // The frame and pane are built only once, so a "setMolPanel" sent after the first page no
        // longer moves the frame.
        if (frame == null) {
            frame = new JFrame("Help");
            pane = new JEditorPane();
            pane.setEditable(false);
            pane.addHyperlinkListener(this);
            frame.getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
            frame.setSize(640, 600);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLocationRelativeTo(molPanel);
        }
        setPage(url);
        frame.setVisible(true);
        frame.toFront();
    }

    private void setPage(URL url) {
        // A null URL, such as from a link that cannot be resolved, shows a fixed message. The
        // content type is set first so the text renders as HTML.
        if (url == null) {
            pane.setContentType("text/html");
            pane.setText("<html><body>No help page is available.</body></html>");
            return;
        }
        try {
            pane.setPage(url);
        } catch (IOException ex) {
            // A failed load goes to the panel's error display when there is one; otherwise the
            // message replaces the pane text.
            if (molPanel != null) {
                molPanel.getErrorDisplay().error(url + " is not found", ex);
            } else {
                pane.setText(url + " is not found");
            }
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks (ACTIVATED) navigate; the hover events ENTERED and EXITED are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            setPage(e.getURL());
        }
    }
}
