package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.PopupManagerModel;

import javax.swing.JComponent;

/** The popup menus; edited as the menus are. */
public class PopupView {

    private final PopupManagerModel model;

    public PopupView(PopupManagerModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        // Shows the same list and "Edit..." button as the menus, passing the popup model where
        // MenuView takes a MenuManagerModel.
        return new MenuView(model).getComponent();
    }
}
