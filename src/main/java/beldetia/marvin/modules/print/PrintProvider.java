package beldetia.marvin.modules.print;

import java.awt.print.Printable;

/**
 * A Printable that also reports its paging state. The PDF loop and the preview Next button both
 * depend on it.
 */
public interface PrintProvider extends Printable {
	/**
	 * Tells printJob whether this object can print more than one page.
	 */
	boolean isMultiPageSupported();

	/**
	 * Tells printJob whether there are more pages to print.
	 */
	boolean hasMorePages();
}
