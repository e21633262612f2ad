package beldetia.clustering.tools.simplexml.create;

/**
 * The side of an {@link XMLNode} used by the writer (see SimpleXMLNode.Updater).
 */
public interface XMLNodeAdmin<S> extends XMLNode<S> {

	/**
	 * Given by the writer before writeStream is called. writeStream prints to this stream.
	 */
	void setStream(S stream);

	/** Sets what to notify when the node has new content to write. */
	void setPinger(Pinger pinger);

	/** Writes as much of the node as its state allows. */
	updateState writeStream();

	/** @return the next child to write, null if none is there yet */
	XMLNodeAdmin<S> getNextChild();

	/** Notification of new content. */
	public interface Pinger {
		void ping();
	}

	/** Outcome of {@link #writeStream()}. */
	public enum updateState {
		/**
		 * writingTag means the opening tag is not finished. waitingForChild means the tag is open
		 * and the next child is needed.
		 */
		writeFinished, writingTag, waitingForChild
	}
}
