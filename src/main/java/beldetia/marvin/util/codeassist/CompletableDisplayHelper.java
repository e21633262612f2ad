/*
 * Builds the Swing pieces and HTML text that show completion items: a read-only HTML pane styled
 * with the label font, the HTML body that describes a Completable, and a text field that paints a
 * grey hint while it is empty. The HTML from getFullDescription is meant for a pane like the one
 * createDescriptionField returns, whose style sheet sets the body font and circle list markers.
 * All methods are static and keep no state.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

public class CompletableDisplayHelper
{
    /**
     * Creates an {@link JEditorPane} with setting the content type to {@code text/html},
     * using the default label {@link Font} and a light yellow background.
     * 
     * @return a {@link JEditorPane} to display text.
     */
    public static JEditorPane createDescriptionField()
    {
        JEditorPane descriptionPane= new JEditorPane();
        descriptionPane.setContentType("text/html");
        // The body rule copies the family and size of the look and feel's label font, so a 12
        // point font yields "font-size: 12pt;".
        Font defaultFont= UIManager.getFont("Label.font");
        String bodyRule= "body{ "
           + "font-family: " + defaultFont.getFamily() + "; "
           + "font-size: " + defaultFont.getSize() + "pt; }";
        
        String liRule= "li{ list-style-type: circle; list-style-position: inside; }";
        
        ((HTMLDocument) descriptionPane.getDocument()).getStyleSheet().addRule(bodyRule);
        ((HTMLDocument) descriptionPane.getDocument()).getStyleSheet().addRule(liRule);
        // The pane is neither focusable nor editable, so it only shows text and never takes
        // keyboard focus.
        descriptionPane.setFocusable(false);
        descriptionPane.setEditable(false);
        descriptionPane.setBackground(new Color(0xff, 0xf6, 0x9e));
        descriptionPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return descriptionPane;
    }
    
    /**
     * Fixed labels placed into the HTML built by getFullDescription.
     */
    static final String ARGUMENTS_TITLE= "Arguments:";
    static final String ARGUMENTS_OPTIONAL= "(optional)";
    static final String ARGUMENTS_MULTIPLE= "(multiple)";
    static final String FUNCTION_RETURNS= "Returns ";
    static final String EXAMPLE= "Example:";
    
    /**
     * @param item the item to describe.
     * @param exportable whether to list the arguments one by one and show the return type.
     * @return the full HTML description of the CompletionItem.
     */
    public static String getFullDescription( Completable item, boolean exportable )
    {
        String description= item.getDescription();
        // A null or empty description is replaced by "No description". A line break follows either
        // way, so the later sections start on a new line.
        StringBuffer fullDescription= new StringBuffer(description != null && description.length() != 0 ? description + "<br>" : "No description<br>");
       
        // Only DefaultCompletable items get the argument, return type and example sections; any
        // other Completable yields just the description line.
        if( item instanceof DefaultCompletable )
        {
            UserParam[] parameters= ((DefaultCompletable) item).getParameters();
            
            fullDescription.append( "<br>" );
            
            // The bulleted argument list needs exportable and at least one parameter. Otherwise,
            // including an exportable item with no parameters, the else branch shows the free-text
            // parameter description under a bold title.
            if( exportable && parameters != null && parameters.length > 0 )
            {
                fullDescription.append( "<u>" );
                fullDescription.append( ARGUMENTS_TITLE );
                fullDescription.append( "</u>" ).append( "<ul>" );
                
                for( int i= 0; i < parameters.length; i++ )
                {
                    // Each row reads type, name, then the optional and multiple markers, for
                    // example "<b>int</b>&nbsp;count&nbsp;<i>(optional)</i>".
                    fullDescription.append( "<b>" );
                    fullDescription.append( parameters[i].getType() );
                    fullDescription.append( "</b>&nbsp;" );
                    fullDescription.append( parameters[i].getName() );
                    fullDescription.append( "&nbsp;" );
                    
                    // Both markers can appear on one row when an argument is optional and also
                    // multiple.
                    if( !parameters[i].isMandatory() )
                    {
                        fullDescription.append( "<i>" );
                        fullDescription.append( ARGUMENTS_OPTIONAL );
                        fullDescription.append( "</i>" );
                    }
                    
                    if( parameters[i].isMultiple() ) {
                        fullDescription.append("<i>");
                        fullDescription.append(ARGUMENTS_MULTIPLE);
                        fullDescription.append("</i>");
                    }
                    
                    fullDescription.append( "<br>" );
                }
                
                fullDescription.append( "</ul>" ).append( "<br>" );
            }
            else
            {
                fullDescription.append( "<b>" );
                fullDescription.append( ARGUMENTS_TITLE );
                fullDescription.append( "</b><br>" );
                fullDescription.append( ((DefaultCompletable) item).getParameterDescription() );
                fullDescription.append( "<br>" );
            }
            
            // Constants get no return line; other types show their return type in bold, and only
            // when exportable.
            if( exportable && item.getType() != Completable.CompletableType.CONSTANT )
            {
                fullDescription.append( FUNCTION_RETURNS );
                fullDescription.append( "<b>" );
                fullDescription.append( ((DefaultCompletable) item).getReturnType() );
                fullDescription.append( "</b><br>" );
            }
            fullDescription.append("<br>");
            
            String examples = item.getExample();
            // A null or whitespace-only example leaves the example section out entirely.
            if(examples != null && examples.trim().length() > 0) {
                fullDescription.append("<b>");
                fullDescription.append(EXAMPLE);
                fullDescription.append("</b><br>");
                fullDescription.append(examples);
            }
        }
        
        return fullDescription.toString();
    }
    
    /**
     * @param item the item to describe.
     * @return the full HTML description of the CompletionItem, without any return type.
     */
    public static final String getFullDescription( Completable item )
    {
        // In this form parameters come from the free-text description and no return type is shown.
        return getFullDescription( item, false );
    }
    
    /**
     * Creates a {@link JTextField} subclass that paints a tip string on
     * empty content.
     * 
     * @param tip the tip to paint.
     * @return a newly allocated {@link JTextField}.
     */
    public static JTextField createTipOnEmptyTextField(final String tip )
    {
        return new JTextField() {
            
            private static final long serialVersionUID = -7375795683496853261L;

            @Override
            protected void paintComponent( Graphics g )
            {
                super.paintComponent( g );
                // The hint is painted after the normal painting and only while the field holds no
                // text, so it disappears as soon as a character is typed.
                if( getText().length() == 0 )
                {
                    // Drawing on a copy keeps the grey colour from leaking into the caller's
                    // Graphics; the copy is released with dispose.
                    Graphics2D g2= (Graphics2D) g.create();
                    g2.setColor( Color.GRAY );
                    Font f= getFont();
                    float textHeight= getFontMetrics(f).getLineMetrics(tip, g2).getHeight();
                    // This centres the text box vertically: with a height of 24 and a text height
                    // of 16, y is 4 and the baseline passed to drawString is 4 + 16 - 4 = 16.
                    float y= (getHeight()-textHeight)/2;
                    // The width difference is computed in int arithmetic before it is widened, so
                    // a width of 100 and a string width of 41 give x = 59 / 2 = 29.
                    float x= (getWidth()-getFontMetrics(f).stringWidth(tip))/2;
                    g2.drawString(tip, x, y+textHeight-4);
                    g2.dispose();
                }
            }
        };
    }
}
