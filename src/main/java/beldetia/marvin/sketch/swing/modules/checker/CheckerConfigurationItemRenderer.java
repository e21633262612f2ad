/*
 * Renders checker configuration items in both tables and lists. Each cell is built from a checker
 * editor's component and gets an HTML tooltip. Tables pass true, so a selected item with its own
 * editor shows that live editor component. Lists pass false, so they always get the default
 * editor's component with a gray or white background. Any other value falls back to default table
 * rendering, or to a plain label in a list.
 */
package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;

public class CheckerConfigurationItemRenderer extends DefaultTableCellRenderer implements ListCellRenderer {
	private static final long serialVersionUID = -7650929681748232213L;

	/**
	 * Builds the tooltip as the bold name, a line break, then the help text, with extraText on a
	 * further line only when it is non-null. For example, name "A" and help "B" with null give
	 * "<html><body><b>A</b><br>B</body></html>". Name and help are appended without escaping.
	 */
	protected static String getToolTip(CheckerConfigurationItem item, String extraText) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><body><b>");
        sb.append(item.getName());
        sb.append("</b><br>");
        sb.append(item.getHelpText());
        if (extraText != null) {
            sb.append("<br>");
            sb.append(extraText);
        }
        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * The base version passes null, so no extra line is added; subclasses can override it to
     * change the tooltip for every cell.
     */
    protected String getToolTipForItem(CheckerConfigurationItem item) {
        return getToolTip(item, null);
    }

    protected Component getCellRendererComponent(CheckerConfigurationItem item, boolean isSelected, boolean focused, boolean useDefaultIfSelected) {
        JComponent result;
        CheckerEditor editor = CheckerEditorInstanceProvider.getEditor(item);
        // The item's own editor is used only when the cell is selected, an editor exists for the
        // item, and the caller allows it.
        if (isSelected && editor != null && useDefaultIfSelected) {
            editor = CheckerEditorInstanceProvider.getEditor(item);
            result = editor.getEditorComponent(item);
        } else {
            editor = CheckerEditorInstanceProvider.getDefaultEditor();
            result = editor.getEditorComponent(item);
            // Only the default-editor branch sets a background, so selection is marked by light
            // gray and anything else shows white.
            result.setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
        }
        result.setToolTipText(getToolTipForItem(item));
        return result;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean focused, int row, int column) {
        if (value instanceof CheckerConfigurationItem) {
            return getCellRendererComponent((CheckerConfigurationItem) value, isSelected, focused, true);
        } else {
            return super.getTableCellRendererComponent(table, value, isSelected, focused, row, column);
        }
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof CheckerConfigurationItem) {
            return getCellRendererComponent((CheckerConfigurationItem) value, isSelected, cellHasFocus, false);
        } else {
            return new JLabel(value.toString());
        }
    }

}
