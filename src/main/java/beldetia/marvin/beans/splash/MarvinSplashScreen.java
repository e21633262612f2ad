package beldetia.marvin.beans.splash;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The splash window shown while an application starts. A null image URL (image not found),
 * an image that cannot be read or a headless environment shows nothing.
 */
public class MarvinSplashScreen {
    private static JWindow window;

    private MarvinSplashScreen() {
    }

    /** Shows the image in the middle of the screen until {@link #disposeSplash()}. */
    public static synchronized void splash(URL imageUrl) {
        // While a splash is shown, further calls are ignored.
        if (imageUrl == null || window != null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        ImageIcon icon = new ImageIcon(imageUrl);
        // ImageIcon gives a width of -1 when the image cannot be loaded, so nothing is shown then.
        if (icon.getIconWidth() <= 0) {
            return;
        }
        JWindow w = new JWindow();
        w.getContentPane().add(new JLabel(icon));
        w.pack();
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centered. For example, a 400 pixel wide image on a 1920 pixel screen gets
        // x = 760.
        w.setLocation((s.width - w.getWidth()) / 2, (s.height - w.getHeight()) / 2);
        w.setVisible(true);
        window = w;
    }

    /** Closes the splash window, if one is shown. */
    public static synchronized void disposeSplash() {
        final JWindow w = window;
        // The field is cleared under the lock so a new splash can start at once. The window is
        // disposed later on the event thread.
        window = null;
        if (w != null) {
            SwingUtilities.invokeLater(w::dispose);
        }
    }
}
