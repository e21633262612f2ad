package beldetia.marvin.view.swing;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field accepting whole numbers only.
 */
public class WholeNumberField extends JTextField
{
	/**
	 * Positive numbers option.
	 */
	public static final int POSITIVE = 1;
	/**
	 * Allows a zero as the first digit.
	 */
	public static final int ZERO = 2;	
	
	/**
	 * Indicates the options of input(ZERO|POSITIVE).
	 */
	private int options;

	private Toolkit toolkit;
	private NumberFormat integerFormatter;

	
	/**
	 * Constructor Specifying initial value
	 * @param value initial value
	 * @param size size of text-field
	 * @param options input option  POSITIVE or ZERO
	 */
	public WholeNumberField(int value, int size, int options)
	{
		super(size);
		toolkit = Toolkit.getDefaultToolkit();
		// Locale.US fixes the parse and format symbols regardless of the default locale.
		integerFormatter = NumberFormat.getNumberInstance(Locale.US);
		integerFormatter.setParseIntegerOnly(true);
		this.options = options;
		setValue(value);
	}

	/**
	 * Getter of text-field content. Parsing can occur.
	 * @return current value numeric, 0 (with a beep sound) if wrong format
	 */
	public int getValue()
	{
		int retVal = 0;
		try {
			// Parsing stops at the first character that cannot belong to an integer. Empty text
			// throws, which gives a beep and 0.
			retVal = integerFormatter.parse(getText()).intValue();
		}catch (ParseException e) {
			toolkit.beep();
		}
		return retVal;
	}

	/**
	 * Set int value to text-field
	 * @param value Numeric value to write in text-field
	 */ 
	public void setValue(int value)
	{
		// The text passes through WholeNumberDocument, so any sign or grouping comma from the
		// formatter is dropped, e.g. 12345 gives "12,345" and then "12345". Without ZERO, the
		// value 0 leaves the field empty.
		setText(integerFormatter.format(value));
	}

	/** 
	 * Creates a document that accepts digits only.
	 */
	@Override
	protected Document createDefaultModel()
	{
		return new WholeNumberDocument();
	}

	protected class WholeNumberDocument extends PlainDocument {

		@Override
		public void insertString(int aOffs, String aString, AttributeSet a) throws BadLocationException
		{
			char[] aStringCA = aString.toCharArray();
			int i, ci;
			for(i = ci = 0; i < aStringCA.length; i++)
			{
				char ac = aStringCA[i];
				// Rejected characters beep and are skipped, and accepted ones are packed to the
				// front of the array. A zero is refused only where it would become the first
				// character of the field. Example without ZERO: "007" inserted at offset 0 becomes
				// "7", while "0" at offset 2 is kept.
				if(!Character.isDigit(ac) || (ac == '0' && (aOffs + ci) == 0 && (options & ZERO) == 0))
					toolkit.beep();
				else
					aStringCA[ci++] = ac;
			}
			super.insertString(aOffs, new String(aStringCA, 0, ci), a);
		}
	}
}
