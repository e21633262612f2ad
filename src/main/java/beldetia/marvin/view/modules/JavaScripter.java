package beldetia.marvin.view.modules;

import beldetia.marvin.util.MarvinModule;

import java.lang.reflect.Method;

import javax.swing.JApplet;

/**
 * Runs JavaScript statements in the web page of the applet holding a panel
 * (MolPanel.js). The first call gives the applet; later calls give the
 * statements. The page is reached through the browser's Java-to-JavaScript
 * bridge (<code>netscape.javascript.JSObject</code>) when the runtime has one.
 */
public class JavaScripter extends MarvinModule {

    /**
     * Set by the first call; statements given before it return null.
     */
    private JApplet applet;
    /**
     * Cached page window; it is looked up on the first statement after an applet is given.
     */
    private Object window;

    public JavaScripter() {
    }

    /**
     * @param param the applet (first call) or a JavaScript statement
     * @return the value of the statement, null without a page
     */
    public Object modfunc(Object param) {
        if (param instanceof JApplet) {
            applet = (JApplet) param;
            // A new applet discards the old window so the next statement looks up the new page.
            window = null;
            return null;
        }
        if (!(param instanceof String) || applet == null) {
            return null;
        }
        try {
            if (window == null) {
                // Reflection lets this class load and run where the bridge class is missing; that
                // case only prints a message.
                Class<?> js = Class.forName("netscape.javascript.JSObject");
                Method getWindow = js.getMethod("getWindow", java.applet.Applet.class);
                window = getWindow.invoke(null, applet);
            }
            Method eval = window.getClass().getMethod("eval", String.class);
            return eval.invoke(window, (String) param);
        } catch (ClassNotFoundException e) {
            System.err.println("JavaScript is not available: no browser bridge");
        } catch (ReflectiveOperationException e) {
            // Prints the cause, which is set when getWindow or eval itself threw.
            System.err.println("JavaScript error: " + e.getCause());
        }
        return null;
    }
}
