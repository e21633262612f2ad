package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * Creates a dialog for a model (the context), so models can open sub-dialogs without knowing
 * their classes.
 */
public interface DialogProvider {

    /**
     * The owner may be null, as ConfigurationModel passes when it has no component. The caller
     * opens the returned dialog.
     */
    public AbstractDialog create(Window owner, Object context);
}
