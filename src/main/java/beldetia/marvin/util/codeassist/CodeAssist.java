package beldetia.marvin.util.codeassist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Code assist for Chemical Terms: the icons that mark the kinds of items in
 * the completion list.
 */
public class CodeAssist
{
    /** Marks a user-defined macro. */
    public static final Icon userdefinedIcon= new LetterIcon( "u", new Color( 0x2e, 0x8b, 0x57 ) );
    /** Marks a function that runs a calculator plugin. */
    public static final Icon pluginIcon= new LetterIcon( "p", new Color( 0xc0, 0x60, 0x10 ) );
    /** Marks a function. */
    public static final Icon fuctionIcon= new LetterIcon( "f", new Color( 0x30, 0x50, 0xb0 ) );

    /**
     * Holds only the static icons, so it is never instantiated.
     */
    private CodeAssist() {}

    /** A 16x16 rounded square with a white letter. */
    private static class LetterIcon implements Icon
    {
        private static final int SIZE= 16;
        private final String letter;
        private final Color color;

        LetterIcon( String letter, Color color )
        {
            this.letter= letter;
            this.color= color;
        }

        public void paintIcon( Component c, Graphics g, int x, int y )
        {
            // Works on a copy so the antialiasing, colour and font set here do not leak into the
            // caller's Graphics; the copy is disposed at the end.
            Graphics2D g2= (Graphics2D) g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setColor( color );
            // Inset by one pixel, giving a 14x14 square with corner arcs of 5 inside the 16x16
            // icon.
            g2.fillRoundRect( x + 1, y + 1, SIZE - 2, SIZE - 2, 5, 5 );
            g2.setColor( Color.WHITE );
            g2.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 11 ) );
            FontMetrics fm= g2.getFontMetrics();
            // Centres the glyph on both axes: with ascent 11 and descent 3 the baseline sits at y
            // + (16 + 11 - 3) / 2 = y + 12.
            g2.drawString( letter, x + (SIZE - fm.stringWidth( letter )) / 2, y + (SIZE + fm.getAscent() - fm.getDescent()) / 2 );
            g2.dispose();
        }

        public int getIconWidth()
        {
            return SIZE;
        }

        public int getIconHeight()
        {
            return SIZE;
        }
    }
}
