/*
 * Abstract status bar panel that shows page navigation for multi-page documents. The navigation
 * controls are built lazily the first time they are needed, and each is bound to an action from
 * the PageActionProvider given at construction. update(doc) decides whether the pages panel
 * belongs in the bar and asks the subclass through relayout to add or remove it. It then refreshes
 * the page number, the page total and the button states from PageSettings.
 */
package beldetia.marvin.common.swing;

import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Dimension;
import java.awt.Font;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class CommonStatusBar extends JPanel {

    /**
     * Supplies the actions bound to the navigation buttons and the page field; each getter is
     * called once, when the controls are first built.
     */
    public static interface PageActionProvider {

        public Action getNextPageAction();

        public Action getPreviousPageAction();

        public Action getFirstPageAction();

        public Action getLastPageAction();

        public Action getGoToPageAction();
    }

    private JPanel pagesPanel;
    private JTextField  selectedPageField;
    private JLabel  allPagesLabel;
    private JLabel pagesLabel;
    private JButton previousPageButton;
    private JButton nextPageButton;
    private JButton firstPageButton;
    private JButton lastPageButton;

    /**
     * Per-instance bundle that holds the label and tooltip texts looked up by key below.
     */
    private final ResourceBundle RESOURCES = ResourceBundle.getBundle(CommonStatusBar.class.getName());

    private PageActionProvider pgActions;

    public CommonStatusBar(PageActionProvider pgActions) {
        this.pgActions = pgActions;
    }

    /**
     * Unlike getPagesPanel, this check never builds the controls.
     */
    protected boolean hasPagesPanel() {
        return pagesPanel != null;
    }

    protected JPanel getPagesPanel() {
        ensureStatusBarPagesItemsExists();
        return pagesPanel;
    }

    /**
     * firstPageButton serves as the built flag because every control is created together in this
     * method. pgActions must be non-null by this point, or building the buttons fails.
     */
    private void ensureStatusBarPagesItemsExists() {
        /* Lazy init */
        if (firstPageButton != null) {
            return;
        }
        firstPageButton = createFirstPageButton(pgActions);
        previousPageButton = createPreviousPageButton(pgActions);
        nextPageButton = createNextPageButton(pgActions);
        lastPageButton = createLastPageButton(pgActions);

        selectedPageField = createPageField(pgActions);
        pagesLabel = new JLabel(RESOURCES.getString("page") + ":  "); //NOI18N
        Font f = pagesLabel.getFont();
        Font newFont = new Font(f.getName(), Font.PLAIN, f.getSize());
        pagesLabel.setFont(newFont);
        selectedPageField.setFont(newFont);
        pagesLabel.setSize(pagesLabel.getWidth(), nextPageButton.getHeight());
        allPagesLabel = new JLabel();
        allPagesLabel.setSize(allPagesLabel.getWidth(), nextPageButton.getHeight());
        allPagesLabel.setFont(newFont);

        pagesPanel = new JPanel();
        pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.X_AXIS));
        pagesPanel.add(pagesLabel);
        pagesPanel.add(firstPageButton);
        pagesPanel.add(previousPageButton);
        pagesPanel.add(selectedPageField);
        pagesPanel.add(nextPageButton);
        pagesPanel.add(lastPageButton);
        pagesPanel.add(allPagesLabel);
        // The panel copies the bar's enabled state only once, when it is created.
        pagesPanel.setEnabled(isEnabled());
    }

    private JButton createNextPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("forwardToolTipText"),
                RESOURCES.getString("next"), "next16.png",  //NOI18N
                pgActions.getNextPageAction());
    }

    private JButton createLastPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("lastToolTipText"),
                RESOURCES.getString("last"), "last16.png",
                pgActions.getLastPageAction());
    }

    private JButton createFirstPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("firstToolTipText"),
                RESOURCES.getString("first"), "first16.png",
                pgActions.getFirstPageAction());
    }

    private JButton createPreviousPageButton(PageActionProvider pgActions) {
        return makeNavigationButton(RESOURCES.getString("backToolTipText"),
                RESOURCES.getString("back"), "previous16.png",
                pgActions.getPreviousPageAction());
    }

    private JTextField createPageField(PageActionProvider pgActions) {
        // Five columns and a 50x25 maximum size keep BoxLayout from stretching the field across
        // the bar; the first update replaces the blank text.
        JTextField f =  new JTextField(5);
        f.setAction(pgActions.getGoToPageAction());
        f.setText("     ");
        f.setColumns(5);
        f.setMaximumSize(new Dimension(50, 25));
        return f;
    }

    /**
     * Shows the zero-based selected page as a one-based number, out of rows times columns. For
     * example, a 2x3 grid with page index 5 shows "6" and "of 6"; maxPage is 5, so Next is
     * disabled. Index 0 disables Previous. The First and Last buttons are not changed here.
     */
    private void updatePagesItems(PageSettings ps) {
        selectedPageField.setText(Integer.toString(ps.getSelectedPage() + 1));
        allPagesLabel.setText("   of " + (ps.getColumnCount() * ps.getRowCount())); //NOI18N

        // Navigation buttons enabled conditions.
        previousPageButton.setEnabled(ps.getSelectedPage() != 0);
        int maxPage = ps.getRowCount() * ps.getColumnCount() - 1;
        nextPageButton.setEnabled(ps.getSelectedPage() != maxPage);
    }

    /**
     * Null until the page controls are first built.
     */
    public JTextField getSelectedPageField() {
        return selectedPageField;
    }

    /**
     * update calls this with true when the pages panel is needed but not yet inside this bar, and
     * with false when it is inside but no longer needed.
     */
    public abstract void relayout(boolean visible);

    /**
     * A null document changes nothing. Before the first build pagesPanel is null, and
     * isAncestorOf(null) returns false, so single-page documents never cause a relayout. relayout
     * is requested only when the state changes, not on every update.
     */
    protected void update(MDocument doc) {
        if (doc != null) {
            PageSettings ps = doc.getPageSettings();
            if (ps.isMultiPageEnabled()) {
                ensureStatusBarPagesItemsExists();
                if (!isAncestorOf(pagesPanel)) {
                    relayout(true);
                }
                updatePagesItems(ps);
            } else {
                if (isAncestorOf(pagesPanel)) {
                    relayout(false);
                }
            }
        }
    }

    /**
     * Loads the icon from the classpath under the pages folder. When the icon is found, the text
     * set by the action is cleared; when it is missing, the alt text is shown instead, so the
     * button still has a label.
     */
    private JButton makeNavigationButton(String toolTipText, String alt, String ressourceName, Action action) {
        String imgLocation = "/beldetia/icons/marvin/pages/" + ressourceName;  //NOI18N
        URL imageURL = CommonStatusBar.class.getResource(imgLocation);
        JButton button = new JButton(action);
        Icon icon = null;
        if (imageURL != null) {
            icon = new ImageIcon(imageURL, alt);
            button.setIcon(icon);
            button.setText("");
        } else {
            button.setText(alt);
        }

        button.setToolTipText(toolTipText);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setRolloverEnabled(true);
        button.setMaximumSize(new Dimension(25, 20));
        return button;
    }
}
