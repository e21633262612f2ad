package beldetia.clustering.tools.simplexml.parse;

import java.util.ArrayList;

/**
 * Small push parser of XML-like text fed line by line: elements (also empty ones,
 * <code>&lt;a/&gt;</code>) and text; comments, processing instructions and declarations are
 * skipped, entities are not resolved.
 */
public class SimpleParser {

	private final Callback cb;
	private final StringBuffer buf = new StringBuffer();
	/**
	 * Open elements, with the innermost one last.
	 */
	private final ArrayList<SimpleNode> stack = new ArrayList<SimpleNode>();

	public SimpleParser(Callback cb) {
		this.cb = cb;
	}

	/** Feeds a line of the text. */
	public void lineRead(String line) {
		// The newline is kept, so text content keeps its line breaks. A tag split over lines is
		// parsed once its '>' arrives.
		buf.append(line).append('\n');
		parse(false);
	}

	/** Ends the text: unclosed elements are reported as errors. */
	public void eof() {
		parse(true);
		// Text is left in buf at the end only when no element was open or when a tag never got its
		// '>'.
		if (buf.toString().trim().length() > 0 && stack.isEmpty()) {
			cb.error("Text outside of elements: " + buf.toString().trim());
		}
		if (!stack.isEmpty()) {
			// Only the innermost unclosed element is named, even when several are still open.
			cb.error("Unclosed element " + stack.get(stack.size() - 1).getName());
		}
		buf.setLength(0);
	}

	private SimpleNode top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Appends text to the content of every open element. */
	private void text(String s) {
		// Text goes to every open element, so an outer node's data holds all nested content.
		for (SimpleNode n : stack) {
			n.data.append(s);
		}
	}

	private void parse(boolean end) {
		while (true) {
			int lt = buf.indexOf("<");
			if (lt < 0) {
				// With no open element, text without '<' stays in buf until a tag follows or eof
				// reports it.
				if (!stack.isEmpty()) {
					text(buf.toString());
					buf.setLength(0);
				}
				return;
			}
			if (lt > 0) {
				String t = buf.substring(0, lt);
				// Whitespace between top-level tags is not an error.
				if (stack.isEmpty() && t.trim().length() > 0) {
					cb.error("Text outside of elements: " + t.trim());
				}
				text(t);
				buf.delete(0, lt);
			}
			// Comments end only at "-->", so a '>' inside a comment, as in "<!-- a > b -->", does
			// not end it.
			String closer = buf.indexOf("<!--") == 0 ? "-->" : ">";
			int gt = buf.indexOf(closer);
			if (gt < 0) {
				return; // tag continues on the next line
			}
			String tag = buf.substring(0, gt + closer.length());
			buf.delete(0, gt + closer.length());
			// Comments, declarations and processing instructions never reach any element's data.
			if (tag.startsWith("<!") || tag.startsWith("<?")) {
				continue;
			}
			String in = tag.substring(1, tag.length() - 1).trim();
			if (in.startsWith("/")) {
				String name = in.substring(1).trim();
				SimpleNode n = top();
				// A mismatched closing tag is dropped. The open element still waits for its own
				// closing tag.
				if (n == null || !n.getName().equals(name)) {
					cb.error("Unexpected closing tag </" + name + ">");
					continue;
				}
				stack.remove(stack.size() - 1);
				// Appended after the pop, so the closing tag goes to the ancestors' data only.
				text(tag);
				cb.nodeClosed(n, top());
			} else {
				// Example: for <a x="1"/>, the name is a, the attributes are x="1", and the
				// element is never pushed.
				boolean empty = in.endsWith("/");
				if (empty) {
					in = in.substring(0, in.length() - 1).trim();
				}
				int sp = 0;
				while (sp < in.length() && !Character.isWhitespace(in.charAt(sp))) {
					sp++;
				}
				SimpleNode n = new SimpleNode(in.substring(0, sp), in.substring(sp).trim());
				SimpleNode parent = top();
				// Appended before the push, so the element's own opening tag goes to its
				// ancestors' data only.
				text(tag);
				cb.nodeOpened(n, parent);
				if (empty) {
					cb.nodeClosed(n, parent);
				} else {
					stack.add(n);
				}
			}
		}
	}
}
