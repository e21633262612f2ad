package beldetia.clustering.tools.simplexml.create;

import java.io.PrintStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//
// Restrictions:
//  - Do not reuse the XMLNode after closing it.
//  - To introduce data in a node some additional node has to be created and linked.
//      This is because sequence children and strings have to be intermixed.
//
// A node that collects attributes and children and writes itself to the stream
// as far as its state allows. It is linked up to a root node whose Updater takes care of output.
public class SimpleXMLNode<S extends PrintStream> implements XMLNodeAdmin<S> {

    /**
     * Output is lazy: the node writes only when the Updater pings it, and only as far as its state
     * allows; later adds ping it again.
     */
    Log log = LogFactory.getLog(SimpleXMLNode.class);

    S stream;

    // Hint status passed over from client interface
    boolean attributesDone = false;
    boolean childsDone = false;

    // Where to kick up the updating machine
    Pinger ping = null;

    // Writing state
    boolean wrsTagOpenNameWritten = false;
    boolean wrsTagOpenFullyWritten = false;
    boolean wrsNodeWritten = false;

    // XML stuff
    boolean newline = false;
    String name = null;

    // Child/attrib storage before output has been started
    Vector<String> attribs = null;
    Vector<XMLNodeAdmin<S>> childs = null;

    Vector<XMLNodeAdmin<S>> passedchilds = null;

    // name is the tag name of the node
    public SimpleXMLNode(String name, boolean newline) {
        if (log.isDebugEnabled()) log.debug("[" + name + "] Node constructed");
        this.name = name;
        this.newline = newline;
    }

    public void addAttribute(String name, String value) {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] Add attribute: " + name + "=" + value);
        // Attributes are refused after the attributes-done hint, because the opening tag may
        // already be finished.
        if (attributesDone) throw new UnsupportedOperationException("addParam on closed node");
        if (attribs == null) {
            attribs = new Vector();
        }
        attribs.add(name);
        attribs.add(value);
        if (wrsTagOpenNameWritten) update();
    }

    public void setPinger(Pinger ping) {
        this.ping = ping;
    }

    public void addChild(XMLNode<S> child) {
        if (log.isTraceEnabled()) log.trace("[" + name + "] Add child: " + child.getName());
        // This is only logged; a child added before attributes are done does not fail, but the tag
        // cannot be opened until the hint arrives.
        if (!attributesDone && log.isInfoEnabled()) log.info("Child added before attributes done", new Throwable());
        if (childsDone) throw new UnsupportedOperationException("addChild on closed node");
        if (childs == null) {
            childs = new Vector();
        }
        // Children are held until the Updater pulls them with getNextChild, which keeps them in
        // order.
        childs.add((XMLNodeAdmin) child);
        if (wrsTagOpenNameWritten) update();
    }

    // Closes the node and all its children
    public void close() {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] close");
        // Closing marks both lists done and closes every child recursively, so one close on the
        // root ends the whole tree.
        attributesDone = true;
        childsDone = true;
        if (passedchilds != null) {
            for (int i = 0; i < passedchilds.size(); i++) {
                XMLNodeAdmin<S> child = passedchilds.get(i);
                child.close();
            }
        }
        if (childs != null) {
            for (int i = 0; i < childs.size(); i++) {
                XMLNodeAdmin<S> child = childs.get(i);
                child.close();
            }
        }
        // Nodes that have not started writing do not ping; they are written when the Updater
        // reaches them.
        if (wrsTagOpenNameWritten) update();
    }

    ////////////////////////////////////////////////////////////////////////
    // Helper functions if backbone assemblement is preferred over data assemblement
    ////////////////////////////////////////////////////////////////////////

    public void hintChildsDone() {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] hintChildsDone");
        childsDone = true;
        if (wrsTagOpenNameWritten) update();
    }

    public void hintAttributesDone() {
        if (log.isTraceEnabled()) log.trace("[" + getName() + "] hintAttribsDone");
        attributesDone = true;
        if (wrsTagOpenNameWritten) update();
    }

    ////////////////////////////////////////////////////////////////////////
    // Updaters' interface
    ////////////////////////////////////////////////////////////////////////

    private void update() {
        if (ping != null) ping.ping();
    }

    ////////////////////////////////////////////////////////////////////////
    // XMLNodeInternal interface
    ////////////////////////////////////////////////////////////////////////

    public XMLNodeAdmin<S> getNextChild() {
        // Called by the Updater only in the waitingForChild state, in which the children list is
        // non-null.
        if (childsDone && childs.size() == 0) throw new UnsupportedOperationException("Not supported yet.");
        // A null result tells the Updater to wait for more children.
        if (!childsDone && childs.size() == 0) return null;
        // Written children are moved to passedchilds so that close() still reaches a child that is
        // only partly written.
        XMLNodeAdmin c = childs.remove(0);
        if (passedchilds == null) passedchilds = new Vector();
        passedchilds.add(c);
        return c;
    }

    public updateState writeStream() {
        while (true) {
            if (wrsNodeWritten) {
                return updateState.writeFinished;
            }
            // Writing open tag

            if (!wrsTagOpenNameWritten) {
                wrsTagOpenNameWritten = true;
                if (newline) stream.println();
                stream.print('<'); stream.print(name);
                if (log.isTraceEnabled()) log.trace("[" + getName() +"] Tag open name written");
                continue;
            }

            // (Writing attributes)
            if (wrsTagOpenNameWritten && attribs != null && attribs.size() > 0) {
                for (int i = 0; i < attribs.size(); i++) {
                    if (log.isTraceEnabled()) log.trace("["+ getName() + "] Write attribute " + attribs.get (i));
                    // Names and values are stored as pairs, so i moves on by two per pass; values
                    // are escaped before writing.
                    stream.print(' '); stream.print(attribs.get(i++)); stream.print('='); stream.print('"');
                    stream.print(escapeAttr(attribs.get(i))); stream.print('"');
                }
                attribs.clear();
                continue;
            }
            // Attributes may still come, so the opening tag cannot be finished yet.
            if (!attributesDone) {
                return updateState.writingTag;
            }

            // Is there any way to write a short close tag? If not, then, what to write?
            if (childsDone && (childs == null || childs.size() == 0) && !wrsTagOpenFullyWritten)
            {
                // Yes, simplest case
                if (log.isTraceEnabled()) log.trace("["+ getName() + "] Write short close tag");
                stream.print("/>");
                wrsNodeWritten = true;
                continue;
            }
            if (childs != null && childs.size() > 0 && !wrsTagOpenFullyWritten) {
                // If there is child, long close tag should be written.
                if (log.isTraceEnabled()) log.trace("["+ getName() + "] Finish opening tag");
                stream.print('>');
                wrsTagOpenFullyWritten = true;
                continue;
            }

            if (!wrsTagOpenFullyWritten)
            {
                // No children yet, but more may come --> give a new chance later.
                return updateState.writingTag;
            }

            // Write closing tag when no more children can come
            if (wrsTagOpenFullyWritten && childsDone && childs.size() == 0)
            {
                if (newline) stream.println();
                if (log.isTraceEnabled()) log.trace("["+ getName() + "] Write closing tag");
                stream.println("</" + name + ">");
                wrsNodeWritten = true;
                continue;
            }

            // Another child may appear later
            if (wrsTagOpenFullyWritten && !(childsDone && childs.size() == 0))
            {
                if (log.isTraceEnabled()) log.trace("["+ getName() + "] Waiting for child");
                return updateState.waitingForChild;
            }

            throw new UnsupportedOperationException("Internal state error "
                + wrsTagOpenFullyWritten  + " " + wrsTagOpenNameWritten);
        }
    }

    public String getName() {
        return name;
    }

    private static String escapeAttr(String v) {
        if (v == null) return v;
        StringBuilder sb = new StringBuilder(v.length());
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }

    // Helper function to initialize root node
    public static XMLNode createXML(final PrintStream ps, String rootNodeName) {
        SimpleXMLNode<PrintStream> root = new SimpleXMLNode<PrintStream>(rootNodeName, true);
        Updater<PrintStream> updater = new Updater(root, ps);
        updater.setClosedCallback(new Pinger() {
            public void ping() {
                ps.close();
            }
        });
        ps.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        updater.ping();
        return root;
    }

    public void setStream(S stream) {
        this.stream = stream;
    }

    ////////////////////////////////////////////////////////////////////////
    // Generic updater helper --- adds stream and manages runtime stack
    ////////////////////////////////////////////////////////////////////////

    // Writes the node tree to the stream, keeping the nodes being written on a stack.
    public static class Updater<S> implements Pinger {
        Log log = LogFactory.getLog(Updater.class);
        XMLNodeAdmin<S> root;
        S stream;
        Vector<XMLNodeAdmin<S>> stack;
        Pinger closedCallback = null;
        boolean pinging = false;

        public Updater(XMLNodeAdmin<S> root, S stream) {
            if (log.isDebugEnabled()) log.debug("Constructed. Root name: " + root.getName());
            this.root = root;
            this.stream = stream;
            stack = new Vector();
            addToStack(root);
        }

        void addToStack(XMLNodeAdmin<S> item) {
            item.setPinger(this);
            item.setStream(stream);
            stack.add(item);
        }

        // Called when everything is written to the output
        public void setClosedCallback(Pinger closedCallback) {
            this.closedCallback = closedCallback;
        }

        // Pings arriving while a ping is already in progress are ignored.
        public void ping() {
            // Pings from nodes changed while the stack is being written are dropped; the running
            // loop picks up their changes.
            if (pinging) return;
            pinging = true;
            pingStack();
            pinging = false;
        }

        void pingStack() {
            if (log.isTraceEnabled()) log.trace("Ping");
            boolean newLoop = true;
            while (newLoop) {
                newLoop = false;
                if (stack.size() == 0) {
                    return;
                }
                XMLNodeAdmin<S> tos = stack.lastElement();
                XMLNodeAdmin.updateState state = tos.writeStream();
                if (log.isTraceEnabled()) log.trace("TOS: " + tos.getName() + " state: " + state);
                switch (state) {
                    // Write new child and change loop
                    case waitingForChild:
                        XMLNodeAdmin<S> child = tos.getNextChild();
                        if (child != null) {
                            addToStack(child);
                            newLoop = true;
                        }
                        break;

                    // Remove top of stack and change loop
                    case writeFinished:
                        // After removing a finished node, the loop continues with its parent,
                        // which may now take its next child or close.
                        stack.remove(stack.size() - 1);
                        newLoop = true;
                        if (stack.size() == 0) {
                            // When everything is written, notify the callback
                            if (closedCallback != null) {
                                closedCallback.ping();
                            }
                            return;
                        }
                        break;

                    // The node cannot go on yet; wait for a new ping.
                    default:
                        break;
                }
            }
        }
    }
}
