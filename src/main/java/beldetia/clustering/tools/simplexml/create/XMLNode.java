package beldetia.clustering.tools.simplexml.create;

/**
 * Node of an XML document written to a stream while it is being built.
 */
public interface XMLNode<S> {

	/**
	 * Must be called before hintAttributesDone or close.
	 */
	void addAttribute(String name, String value);

	void addChild(XMLNode<S> child);

	/** No more attributes will be added: the opening tag can be written. */
	void hintAttributesDone();

	/** No more children will be added. */
	void hintChildsDone();

	/** Finishes the node (and its children): it can be written in full. */
	void close();

	/**
	 * The tag name of the node.
	 */
	String getName();
}
