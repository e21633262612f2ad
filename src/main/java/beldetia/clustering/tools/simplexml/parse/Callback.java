package beldetia.clustering.tools.simplexml.parse;

/**
 * Receives the elements read by {@link SimpleParser}.
 */
public interface Callback {

	/** @param parent the enclosing element, null at top level */
	void nodeOpened(SimpleNode node, SimpleNode parent);

	/** Called at the closing tag; the content of the node is complete then. */
	void nodeClosed(SimpleNode node, SimpleNode parent);

	/**
	 * Reported problems do not stop the parse. The offending tag or text is dropped.
	 */
	void error(String msg);
}
