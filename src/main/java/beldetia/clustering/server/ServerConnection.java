/*
 * Answers a single HTTP request on an accepted socket in its own thread. run() reads the request
 * line, accepts GET and HEAD, and picks a reply in this order: a redirect page for an empty path,
 * a classpath resource from a static mapping, then an action that is handed this connection.
 * Anything else gets a 404 line. Every respond method ends in close(), which flushes the output,
 * clears outS and closes the socket, so only one reply can be written. The respondHTML(boolean,
 * String) path is the exception: it leaves the connection open until the returned HTMLCreator
 * finishes writing and its closed() callback closes it.
 */
package beldetia.clustering.server;

import beldetia.clustering.tools.simplexml.create.HTMLCreator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handle HTTP connections for the server.
 *
 * Handles HTTP GET and HEAD, implemented static (resource based) mappings and Actions, serves 404
 * for everything else.
 *
 */
public class ServerConnection extends Thread {
    Log log = LogFactory.getLog(ServerConnection.class);

    /**
     * Server that supplies the redirect target, the static mappings and the actions.
     */
    Server srv;
    /**
     * Accepted client socket; it is read once and closed by close().
     */
    Socket sock;

    /**
     * Output for the reply; close() sets it back to null, so null means the reply is already done.
     */
    PrintStream outS = null;
    /**
     * HTML page still being written through respondHTML(boolean, String); it is null when no page
     * is open.
     */
    HTMLCreator htmlco = null;

    public ServerConnection(Server srv, Socket sock) {
        if (log.isDebugEnabled()) log.debug("ServerConnection constructed.");
        // One step below normal priority.
        setPriority(NORM_PRIORITY - 1);
        this.srv = srv;
        this.sock = sock;
    }

    @Override
    public void run() {
        try {
            // ISO-8859-1 maps each byte to one char, so any byte sequence in the request line
            // decodes without error.
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "8859_1"));
            OutputStream out = sock.getOutputStream();
            new PrintWriter(new OutputStreamWriter(out, "8859_1"), true);
            outS = new PrintStream(out);
            // An empty connection gives a null line; the tokenizer then throws, the exception is
            // logged and the connection is closed.
            String request = in.readLine();
            if (log.isDebugEnabled()) log.debug("Request received: " + request);
            StringTokenizer tok = new StringTokenizer(request);
            boolean foundHEAD = false;
            boolean foundGET = false;
            // Methods other than GET and HEAD leave both flags false. The path is still read, and
            // the request ends in the 404 line.
            String method = tok.nextToken();
            if (method.equals("GET")) {
                foundGET = true;
            }
            else if (method.equals("HEAD")) {
                foundHEAD = true;
            }

            // A request line holding only a method throws NoSuchElementException here, which is
            // caught and logged, and the connection is closed.
            String req = tok.nextToken();
            // strip the leading slashes from the request path
            while (req.startsWith("/"))
                req = req.substring(1);

            if (foundGET || foundHEAD) {
                // Applies only when the path is empty after stripping; for example, "GET /
                // HTTP/1.0" gives "". The page refreshes after 0 seconds to emptyRedirect.
                if (req.equals("") && srv.emptyRedirect != null) {
                    respondHTML("<HTML>\n" +
                            "<HEAD>\n" +
                            "<TITLE>Redirect to start page</TITLE>\n" +
                            "<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL=" +
                            srv.emptyRedirect + "\">" +
                            "</HEAD>\n" +
                            "</HTML>", foundHEAD);
                    return;
                }

                Server.StaticMap.MapResult mapping;
                // Static mappings are tried before actions, so a path that has both is served as a
                // resource.
                if ((mapping = srv.getStaticMapping(req)) != null) {
                    if (log.isTraceEnabled()) log.trace("Requested " + mapping.mapped);
                    // Class.getResourceAsStream resolves the path against this class's package
                    // unless it starts with "/".
                    InputStream is = getClass().getResourceAsStream(mapping.mapped);
                    if (is == null) {
                        respondError("404 File not found: " + mapping.mapped);
                        return;
                    }
                    String contentType = null;
                    // The type follows the request path, not the mapped resource. For example,
                    // "docs/a.html" is sent as text/html and "style.css" as text/plain.
                    if (!req.endsWith(".htm") && !req.endsWith(".html")) {
                        contentType = "text/plain";
                    }
                    else {
                        contentType = "text/html";
                    }
                    respondStrean(contentType, is, foundHEAD, mapping.processor, mapping.session);
                    return;
                }

                Server.Action action;
                if ((action = srv.getStaticAction(req)) != null) {
                    if (log.isTraceEnabled()) log.trace("Action found: " + action.toString());
                    // The action is expected to reply through one of the respond methods or
                    // through the page returned by respondHTML(boolean, String).
                    action.execute(this);
                    // A page the action left open is closed here. That writes its remaining end
                    // tags, and the creator's callback then closes the connection.
                    if (htmlco != null) {
                        close();
                    }
                    if (outS == null) {
                        return; // Because close() has already been called
                    }
                    if (log.isTraceEnabled()) { // This is not necessarily an error...
                        log.trace("Action returned but not closed");
                    }
                }
            }
            // Reached for other methods, for paths with no mapping or action, and when an action
            // returned without replying.
            respondError("404 Not Found request: " + req);
        }
        catch (Exception e) {
            if (log.isErrorEnabled()) log.error("Exception in run(): " + e.getMessage(), e);
            close();
        }
    }

    /**
     * Writes only the message, for example "404 Not Found request: foo", with no Content-type
     * header, then closes.
     */
    public void respondError(String msg) {
        if (log.isTraceEnabled()) log.trace(msg);
        outS.println(msg);
        close();
    }

    /**
     * Sends content.toString() as the body. For HEAD, only the status line and header are written.
     */
    public void respondHTML(Object content, boolean headOnly) {
        if (log.isTraceEnabled()) log.trace("Respond HTML content. headOnly: " + headOnly);
        outS.print("HTTP/1.0 200 OK\r\n");
        outS.print("Content-type: text/html\r\n\r\n");
        if (!headOnly) {
            outS.print(content.toString());
        }
        close();
    }

    /**
     * Same as respondHTML(Object, boolean), but with a caller-chosen Content-type.
     */
    public void respond(String contentType, Object content, boolean headOnly) {
        if (log.isTraceEnabled()) log.trace("Respond " + contentType + " headOnly: " + headOnly);
        outS.print("HTTP/1.0 200 OK\r\n");
        outS.print("Content-type: " + contentType + "\r\n\r\n");
        if (!headOnly) {
            outS.print(content.toString());
        }
        close();
    }

    /**
     * Writes the bytes unchanged, without any character conversion.
     */
    public void respondByteAttay(String contentType, byte[] data, boolean headOnly) throws IOException {
        if (log.isTraceEnabled()) log.trace("Respond contentType: " + contentType + " headOnly: " + headOnly);
        outS.print("HTTP/1.0 200 OK\r\n");
        outS.print("Content-type: " + contentType + "\r\n\r\n");
        if (!headOnly) {
            outS.write(data);
        }
        close();
    }

    /**
     * Without a processor, the resource is copied byte for byte. With one, it is decoded as text
     * and the processor writes to outS itself, getting the mapping's session.
     */
    void respondStrean(String contentType, InputStream is, boolean headOnly, Server.TextProcessor proc,
            Server.Session session) throws IOException {
        if (log.isTraceEnabled()) log.trace("Respond contentType: " + contentType + " headOnly: " + headOnly);
        outS.print("HTTP/1.0 200 OK\r\n");
        outS.print("Content-type: " + contentType + "\r\n\r\n");
        if (!headOnly) {
            if (proc == null) { // Just copy the stream
                // Copies in chunks of up to 10000 bytes until read() returns -1. A 25000-byte
                // resource takes three writes.
                byte[] buff = new byte[10000];
                int rc;
                int n = 0;
                while (true) {
                    rc = is.read(buff);
                    if (rc < 0) break;
                    outS.write(buff, 0, rc);
                    n += rc;
                }
                if (log.isTraceEnabled()) log.trace("EOF; read and sent " + n + " bytes");
            }
            else {
                // Uses the platform default charset, unlike the request side.
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                proc.process(r, outS, session);
                // Closing the reader also closes the resource stream under it.
                r.close();
            }
        }
        close();
    }

    /**
     * Returns null for HEAD after closing. Otherwise it returns a page whose start is already
     * written, and the connection stays open until the page is closed.
     */
    public HTMLCreator respondHTML(boolean headOnly, String title) {
        if (log.isTraceEnabled()) log.trace("Respond HTML content. headOnly: " + headOnly);
        outS.print("HTTP/1.0 200 OK\r\n");
        outS.print("Content-type: text/html\r\n\r\n");
        if (headOnly) {
            close();
            return null;
        }
        // The creator writes the doctype and the opening html and head tags at construction,
        // linking a fixed stylesheet path.
        htmlco = new HTMLCreator(title, "/static/style.css", outS) {
            @Override
            public void closed() {
                super.closed();
                if (log.isTraceEnabled()){
                    log.trace("closed() called in HTMLCreator");
                }
                // Cleared before closing the connection, so the nested close() skips
                // htmlco.close() and just flushes and closes the socket.
                htmlco = null;
                ServerConnection.this.close();
            }
        };
        return htmlco;
    }

    // Closes the HTML creator, flushes the output and closes the socket.
    void close() {
        // htmlco.close() can re-enter this method through the creator's closed() callback. The
        // null checks make the outer run skip the flush the inner run already did.
        if (htmlco != null) {
            htmlco.close();
            htmlco = null;
        }
        if (outS != null) {
            outS.flush();
            outS = null;
        }
        try {
            sock.close();
        }
        catch (Exception e1) {
            if (log.isErrorEnabled()) log.error("Excepotion in close(): " + e1.getMessage(), e1);
        }
    }

}
