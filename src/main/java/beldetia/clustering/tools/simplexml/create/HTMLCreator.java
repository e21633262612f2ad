/*
 * Builds an HTML page as a tree of SimpleXMLNode and NodeData nodes that an Updater writes to the
 * stream while the tree grows. The constructor writes the doctype, html and head (title plus an
 * optional stylesheet link) at once and leaves body open. tag, text and table add children to
 * body, and table returns a TablePrinter whose rows and cells are further nodes. Output advances
 * only through finished children, so content added after an unclosed table or row is held back
 * until that one is closed. close() closes the whole tree, and when the last node is written the
 * updater calls closed().
 */
package beldetia.clustering.tools.simplexml.create;

import java.io.PrintStream;

// Create an HTML page
//
// It supports printing "<tag>data</tag>", "text", special attributes and <table>.
//
// Currently printing by a connection happens through a shared output stream, so
// it is expected that the previous HTMLCreator closes, before
// the caller attempts to create a new.
public class HTMLCreator {
    /**
     * Top html node; closing it cascades to every node of the page.
     */
    XMLNode root;
    /**
     * Node that all page content is added to; it stays open until close().
     */
    XMLNode body;

    public HTMLCreator(String title, String css, final PrintStream ps) {
        SimpleXMLNode<PrintStream> root = new SimpleXMLNode<PrintStream>("html", true);
        this.root = root;
        // Marks the attributes as done so the opening tag can be finished once a child arrives.
        root.hintAttributesDone();
        final SimpleXMLNode.Updater<PrintStream> updater = new SimpleXMLNode.Updater<PrintStream>(root, ps);
        // Runs when the updater pops the last node off its stack, which happens once the html end
        // tag is written.
        updater.setClosedCallback(new XMLNodeAdmin.Pinger() {
            public void ping() {
                closed();
            }
        });

        // Printed before the first ping so it comes before "<html".
        ps.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        // This first ping writes only "<html", since root has no children yet. Each later addChild
        // pings again, so the page is written as it grows.
        updater.ping();
        XMLNode head = new SimpleXMLNode<PrintStream>("head", true);
        head.hintAttributesDone();
        root.addChild(head);
        // The title is printed as given, without escaping.
        head.addChild(new NodeData<PrintStream>(title, "title", false, false));
        if (css != null) {
            XMLNode cssl = new SimpleXMLNode<PrintStream>("link", true);
            cssl.addAttribute("href", css);
            cssl.addAttribute("rel", "stylesheet");
            cssl.addAttribute("type", "text/css");
            cssl.hintAttributesDone();
            head.addChild(cssl);
            // Closed before the head reaches it, so the link is written as a short "<link .../>"
            // tag.
            cssl.close();
        }
        // Closing head lets the updater move on to body.
        head.close();
        body = new SimpleXMLNode<PrintStream>("body", true);
        body.hintAttributesDone();
        root.addChild(body);
    }

    // Add an inter-node-data node to the body
    public void tag(String tag, String s) {
        // s is printed raw, so markup in it passes through. A null s throws from NodeData.
        body.addChild(new NodeData<PrintStream>(s, tag, false, false));
    }

    // Shortcut to tag <p>
    public void p(String s) {
        tag("p", s);
    }

    // Add plain text to the body
    public void text(String s) {
        // Text without any surrounding tag.
        body.addChild(new NodeData<PrintStream>(s, null, false, false));
    }

    // Shortcut to tag <h1>
    public void h1(String s) {
        tag("h1", s);
    }

    // Shortcut to tag <h2>
    public void h2(String s) {
        tag("h2", s);
    }

    // Use default align
    public TablePrinter table() {
        return table(HAlign.def);
    }

    // Create table with default width
    public TablePrinter table(HAlign halign) {
        return table(halign, null);
    }

    // Create a table
    public TablePrinter table(HAlign halign, String width) {
        final XMLNode table = new SimpleXMLNode<PrintStream>("table", true);
        table.addAttribute("border", "0");
        // Only center adds an align attribute. The table gets no align for left, right or def.
        switch (halign) {
            case center:
                table.addAttribute("align", "center");
                break;
        }
        // A null or empty width is left out. For example, "100%" gives width="100%".
        if (width != null && width.length() > 0) {
            table.addAttribute("width", width);
        }
        table.hintAttributesDone();
        body.addChild(table);

        final TablePrinter p = new TablePrinter() {
            // Each row becomes a child of the table. Cells added to a row are written only while
            // that row is the node being written.
            TableRow row(String n) {
                final XMLNode row = new SimpleXMLNode<PrintStream>(n, true);
                row.hintAttributesDone();
                table.addChild(row);
                return new TableRow() {
                    // Simple cells go through NodeData, which throws on null content, whereas the
                    // full cell method writes "&nbsp;" for null.
                    public void cell(String c) {
                        row.addChild(new NodeData<PrintStream>(c, "td", false, false));
                    }

                    // Attributes are written in the order they are added. For example, (2, 1,
                    // right, "td", "nobg", "x") gives align="right", id="nobg", colspan="2".
                    // rowspan 1 is left out.
                    public void cell(int colspan, int rowspan, HAlign halign, String tagname, String cl, String c) {
                        XMLNode cell = new SimpleXMLNode<PrintStream>(tagname, false);
                        row.addChild(cell);
                        if (halign != null && halign != HAlign.def) {
                            String alignValue = null;
                            switch (halign) {
                                case center:
                                    alignValue = "center";
                                    break;
                                case left:
                                    alignValue = "left";
                                    break;
                                case right:
                                    alignValue = "right";
                                    break;
                            }
                            cell.addAttribute("align", alignValue);
                        }
                        if (cl != null) {
                            // cl is written as an id attribute.
                            cell.addAttribute("id", cl);
                        }
                        if (rowspan > 1) {
                            cell.addAttribute("rowspan", "" + rowspan);
                        }
                        if (colspan > 1) {
                            cell.addAttribute("colspan", "" + colspan);
                        }
                        cell.hintAttributesDone();
                        // A null c becomes "&nbsp;", so the cell never ends up empty.
                        cell.addChild(new NodeData<PrintStream>(c == null ? "&nbsp;" : c, null, false, false));
                        // Closed at once, so the updater can write the whole cell and move on to
                        // the next one.
                        cell.close();
                    }

                    public void cell(HAlign halign, String c) {
                        cell(1, 1, halign, "td", null, c);
                    }

                    public void hcell(HAlign halign, String c) {
                        cell(1, 1, halign, "th", null, c);
                    }

                    public void cell(int colspan, int rowspan, HAlign halign, String c) {
                        cell(colspan, rowspan, halign, "td", null, c);
                    }

                    public void hcell(int colspan, int rowspan, HAlign halign, String c) {
                        cell(colspan, rowspan, halign, "th", null, c);
                    }

                    // A td cell carrying id="nobg".
                    public void ecell(int colspan, int rowspan, HAlign halign, String c) {
                        cell(colspan, rowspan, halign, "td", "nobg", c);
                    }

                    // Like cell(String), this throws on null content.
                    public void hcell(String c) {
                        row.addChild(new NodeData<PrintStream>(c, "th", false, false));
                    }

                    // Lets the updater finish this row's end tag and go on to the next row.
                    public void close() {
                        row.close();
                    }
                };
            }

            public void close() {
                // Closing the table also closes any row that is still open.
                table.close();
            }

            // Each call adds a new tr row to the table.
            public TableRow row() {
                return row("tr");
            }

        };
        return p;
    }

    // Close the document
    public void close() {
        // Closes every node, writes the remaining end tags and, through the updater's callback,
        // calls closed().
        root.close();
    }

    // Called when everything is written to the output
    public void closed() {
    }

    // HTML table printing helper
    public interface TablePrinter {
        /**
         * Adds a new row; any earlier row should be closed first so its cells can be written.
         */
        TableRow row();

        void close();
    }

    // HTML out code for table lines
    public interface TableRow {
        void cell(String c);

        void cell(HAlign halign, String c);

        void cell(int colspan, int rowspan, HAlign halign, String c);

        void ecell(int colspan, int rowspan, HAlign halign, String c);

        void hcell(String c);

        void hcell(HAlign halign, String c);

        void hcell(int colspan, int rowspan, HAlign halign, String content);

        void close();
    }

    // GRID cell alignement
    public enum HAlign {
        /**
         * def adds no align attribute.
         */
        def, left, center, right
    }
}
