/*
 * Contract for an about dialog: setters supply the parent window, icon URL, program name, version
 * and graphics data, and show() displays it.
 */
package beldetia.marvin.common.swing;

import java.awt.Window;

public interface AboutDialog {

    public void setParent(Window parent);

    public void setIconURL(String url);

    public void setProgramName(String programName);

    public void setVersion(String version);

    public void setGraphicsData(String graphicsData);

    public void show();
}
