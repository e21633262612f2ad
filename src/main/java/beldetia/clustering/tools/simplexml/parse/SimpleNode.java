package beldetia.clustering.tools.simplexml.parse;

/**
 * Element read by {@link SimpleParser}: its name, attributes and content.
 */
public class SimpleNode {

	private final String name;
	private final String attributes;
	/**
	 * Appended to by SimpleParser while the node is open. It holds neither its own opening tag nor
	 * its own closing tag.
	 */
	final StringBuffer data = new StringBuffer();

	public SimpleNode(String name, String attributes) {
		this.name = name;
		this.attributes = attributes;
	}

	public String getName() {
		return name;
	}

	/** @return the text of the opening tag after the name, e.g. <code>a="1"</code> */
	public String getAttributes() {
		return attributes;
	}

	/**
	 * @return the content between the opening and closing tags (markup of nested elements
	 * included), trimmed
	 */
	public String getData() {
		return data.toString().trim();
	}

	@Override
	public String toString() {
		// Only the name is shown. Attributes and content are left out.
		return "<" + name + ">";
	}
}
