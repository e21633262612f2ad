package beldetia.struc.graphics;

/**
 * A text box showing the generated name of the structure. It remembers the graph
 * invariant change counter of the structure its text was made for, so the name is
 * regenerated only after the structure changed.
 */
public class MNameTextBox extends MTextBox
{
    private static final long serialVersionUID = 4385916526473090735L;

    /**
     * -1 means no name was made yet. The counter is not serialized.
     */
    private transient long grinv = -1;

    public MNameTextBox()
    {
	super();
    }

    protected MNameTextBox(MNameTextBox box)
    {
	super(box);
	// The copy keeps the counter, so a clone does not regenerate an unchanged name.
	grinv = box.grinv;
    }

    public Object clone()
    {
	return new MNameTextBox(this);
    }

    /**
     * Returns the change counter the text was made for (-1: never).
     */
    public long getGrinv()
    {
	return grinv;
    }

    public void setGrinv(long cc)
    {
	grinv = cc;
    }

    /**
     * The name is generated, not typed.
     */
    public boolean isEditable()
    {
	return false;
    }
}
