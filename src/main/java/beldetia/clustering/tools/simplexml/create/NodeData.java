/*
 * Leaf node holding one piece of text, printed raw or wrapped in a tag and optionally in CDATA.
 * writeStream prints it in one pass, clears data and reports writeFinished, so the updater pops it
 * at once. Because a leaf has no attributes or children, adding either throws, and the hints and
 * close do nothing.
 */
package beldetia.clustering.tools.simplexml.create;

import java.io.PrintStream;

public class NodeData<S extends PrintStream>  implements XMLNodeAdmin<S>
{
    String data;
    String name;
    boolean cdata;
    boolean newline;
    S stream = null;

    public NodeData(String data, String name, boolean cdata, boolean newline) {
        // data doubles as the "not yet written" marker, so null content is rejected up front.
        if (data==null) throw new NullPointerException();
        this.data = data;
        this.cdata = cdata;
        this.name = name;
        this.newline = newline;
    }

    public void addAttribute(String name, String s) {
        throw new UnsupportedOperationException();
    }

    public void addChild(XMLNode<S> child) {
        throw new UnsupportedOperationException();
    }

    public void hintAttributesDone() {}

    public void hintChildsDone() {}

    public void close() {}

    public String getName() {
        // A node without a tag returns a placeholder name, used in log lines.
        if (name!=null) return name;
        return "***UNNAMED***";
    }

    public void setStream(S stream) {
        this.stream = stream;
    }

    public void setPinger(Pinger pinger) {}

    public updateState writeStream() {
        if (data==null) {
            throw new UnsupportedOperationException();
        }
        if (newline) {
            stream.println();
        }
        if (name!=null) {
            stream.print('<'); stream.print(name); stream.print('>');
        }
        if (cdata) stream.print("<![CDATA[");
        stream.print(data);
        if (cdata) stream.print("]]>");
        if (name!=null) {
            stream.print("</"); stream.print(name); stream.print('>');
        }
        // Clearing data makes a second writeStream call throw rather than print the text twice.
        data = null;
        return XMLNodeAdmin.updateState.writeFinished;
    }

    public XMLNodeAdmin<S> getNextChild() {
        throw new UnsupportedOperationException();
    }

}
