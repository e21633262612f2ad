package beldetia.marvin.uif.model;

/**
 * A toolbar: an item group with a button style (property "style").
 */
public interface ToolBarGroup extends ItemGroup {

    /** Icons only. */
    public static final int STYLE_ICON = 0;
    /** Texts only. */
    public static final int STYLE_TEXT = 1;
    /** Icons and texts on the buttons. */
    public static final int STYLE_ICON_AND_TEXT = 2;

    public int getButtonStyle();

    /**
     * Takes one of the STYLE_ constants, 0 to 2. DefaultToolBarGroup stores any int as given.
     */
    public void setButtonStyle(int style);
}
