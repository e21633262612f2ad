/*
 * Renders list cells for completion items: each Completable shows its name in bold HTML with an
 * icon chosen by its type.
 */
package beldetia.marvin.util.codeassist;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class CompletionItemCellRenderer extends DefaultListCellRenderer
{
    private static final long serialVersionUID = 6746125418422903808L;

    @Override
    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        // The superclass call applies selection colours and the value's toString, so
        // non-Completable values keep that plain text.
        JLabel label= (JLabel) super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        
        if( value instanceof Completable )
        {
            Completable item= (Completable) value;
            label.setText( "<html><b>" + item.getName() + "</b></html>" );

            // Constants keep no icon, since DefaultListCellRenderer clears the icon for values
            // that are not Icons.
            if( item.getType() == Completable.CompletableType.USER_DEFINED )
                label.setIcon( CodeAssist.userdefinedIcon );
            else if( item.getType() == Completable.CompletableType.PLUG_IN )
                label.setIcon( CodeAssist.pluginIcon );
            else if( item.getType() == Completable.CompletableType.FUNCTION )
                label.setIcon( CodeAssist.fuctionIcon );
        }
        return label;
    }
}
