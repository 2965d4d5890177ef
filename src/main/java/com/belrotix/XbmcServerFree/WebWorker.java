/*
 * Serves one accepted socket as a small HTTP/1.1 server. run registers the client with the shared
 * service, then handleClient loops over requests. For each one it reads a header block, parses it
 * into a Request, reads a POST body by Content-Length and percent-decodes the URI. It then applies
 * the per-address authorization state, which may demand Basic credentials checked against the
 * inherited userid and password. It routes the request to the XBMC, image or JSON command object,
 * which fill the Response and a text or binary body. printHeaders writes the status line and
 * headers before the body bytes, and the loop repeats until keep-alive is off, reading fails or
 * is_run turns false.
 */
package com.belrotix.XbmcServerFree;

import android.util.Log;

import com.resursivepizza.shared.Util;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

class WebWorker extends WebServer implements HttpConstants, Runnable {

    /**
     * Status, headers and connection options for one reply; handlers set status and contentType,
     * and printHeaders turns them into the status line and headers.
     */
    static class Response {
        int status;
        String statusMsg;
        String contentType;
        String www_auth1;
        String www_auth2;

        private boolean is_cache;
        private boolean is_keep_alive;

        /**
         * Defaults are 200 OK, text/html, keep-alive on and no caching, with both WWW-Authenticate
         * values empty so printHeaders skips them.
         */
        public void init() {
            status = 200;
            statusMsg = "OK";
            is_cache = false;
            is_keep_alive = true;
            contentType = "text/html";
            www_auth2 = "";
            www_auth1 = "";

        }

        void setCache(boolean value) {
            is_cache = value;
        }

        boolean isCache() {
            return is_cache;
        }

        void setKeepAlive(boolean value) {
            is_keep_alive = value;
        }

        boolean isKeepAlive() {
            return is_keep_alive;
        }

    }

    /**
     * Parsed form of one request; only the request line and the Connection, Authorization and
     * Content-Length headers are kept, all as strings.
     */
    static class Request {
        String method;
        String uri;
        String http;
        String connection;
        String authorization;
        String length;
        String body;

        public void clear() {
            body = "";
            authorization = "";
            length = "";
            connection = "";
            http = "";
            uri = "";
            method = "";
        }

        public boolean isKeepAlive_OLD() {
            return Util.ceq(http, "HTTP/1.1") || Util.ceq(connection, "Keep-Alive");
        }

        /**
         * The Connection header decides first: Keep-Alive gives true, Close gives false. Any other
         * or empty value falls back to the version, where HTTP/1.1 gives true and HTTP/1.0 or
         * anything else false; e.g. "HTTP/1.0" with "Connection: Keep-Alive" stays open.
         */
        public boolean isKeepAlive() {
            boolean result = true;
            if (Util.hasContent(connection)) {
                if (connection.equalsIgnoreCase("Keep-Alive")) {
                    return result;
                } else
                if (connection.equalsIgnoreCase("Close")) {
                    return false;
                }
            }
            if (Util.hasContent(http)) {
                if (http.equalsIgnoreCase("HTTP/1.1")) {
                    return result;
                } else
                if (http.equalsIgnoreCase("HTTP/1.0")) {
                    return false;
                }
            }
            return false;
        }

        public boolean isGet() {
            return method.equalsIgnoreCase("GET");
        }

        public boolean isPost() {
            return method.equalsIgnoreCase("POST");
        }

    }

    /**
     * blankSplit separates the Authorization scheme from its ticket; colonSplit separates userid
     * from password after Base64 decoding.
     */
    private static final Pattern blankSplit = Pattern.compile("\\s+");
    private static final Pattern colonSplit = Pattern.compile(":+");
    /**
     * Held per worker because SimpleDateFormat keeps state; formatDate sets its zone to GMT on
     * each call.
     */
    private SimpleDateFormat dateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private Socket sock;

    WebWorker(Socket in_sock) {
        sock = in_sock;
    }

    @Override
    public void run() {
        // Read before the try so the same address is used to add and later remove the client in
        // finally.
        InetAddress remote_address = sock.getInetAddress();
        try {
            service.addClient(remote_address, XbmcServiceFree.ClientType.WEB);
            handleClient(remote_address);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every exit path, so the service drops this client and the socket is closed
            // even after an exception.
            service.removeClient(remote_address, XbmcServiceFree.ClientType.WEB);
            try {
                sock.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads header lines up to the first empty line.
     */
    private void readHeader(BufferedReader d, ArrayList<String> aRequest) throws IOException {
        // The list is reused across requests, so it is emptied first; a null line at end of stream
        // also ends the block, leaving the list empty.
        aRequest.clear();
        for (;;) {
            String s = d.readLine();
            if (Util.isEmpty(s))
                break;
            aRequest.add(s);
        }
    }

    private void dumpHeader(ArrayList<String> aRequest) {
        for (int i = 0; i < aRequest.size(); i++) {
            Log.i(MainActivity.LOG_TAG, "request-line: " + aRequest.get(i));
        }
    }

    private void parseHeader(ArrayList<String> aRequest, Request request) {

        // Request line "GET /xbmcCmds HTTP/1.1" yields method GET, uri /xbmcCmds and http
        // HTTP/1.1; with no lines or no space the method becomes NOTHING, which matches neither
        // GET nor POST.
        request.clear();
        if (aRequest.size() < 1) {
            request.method = "NOTHING";
            return;
        }
        String request_line = aRequest.get(0);

        int i = request_line.indexOf(' ');
        if (i < 0) {
            request.method = "NOTHING";
            return;
        }

        request.method = request_line.substring(0, i);
        int j = request_line.indexOf(' ', i + 1);
        // "GET /a" without a version leaves http empty, so isKeepAlive returns false unless
        // Connection says Keep-Alive.
        if (j < 0) {
            request.uri = request_line.substring(i + 1);
        } else {
            request.uri = request_line.substring(i + 1, j);
            request.http = request_line.substring(j + 1);
        }

        for (i = 1; i < aRequest.size(); i++) {
            request_line = aRequest.get(i);
            j = request_line.indexOf(':');
            // Lines without a colon are ignored, and header names other than the three kept ones
            // are dropped.
            if (j >= 0) {
                String name = request_line.substring(0, j);
                j++;
                // skip blanks after the colon
                while (j < request_line.length() && request_line.charAt(j) == ' ')
                    j++;
                String value = request_line.substring(j);
                if (Util.ceq(name, "Connection"))
                    request.connection = value;
                else if (Util.ceq(name, "Authorization"))
                    request.authorization = value;
                else if (Util.ceq(name, "Content-Length"))
                    request.length = value;
            }
        }

    }

    private void dumpParsedRequest(Request request) {
        Log.i(MainActivity.LOG_TAG, "method=" + request.method + "<");
        Log.i(MainActivity.LOG_TAG, "uri=" + request.uri + "<");
        Log.i(MainActivity.LOG_TAG, "http=" + request.http + "<");
        Log.i(MainActivity.LOG_TAG, "connection=" + request.connection + "<");
        Log.i(MainActivity.LOG_TAG, "authorization=" + request.authorization + "<");
        Log.i(MainActivity.LOG_TAG, "length=" + request.length + "<");
        Log.i(MainActivity.LOG_TAG, "body=" + request.body + "<");
    }

    /**
     * Maps an ASCII hex digit to its value ('7' gives 7, 'c' or 'C' gives 12); bytes that are
     * neither letters nor digits come back unchanged.
     */
    private byte xtoi(byte c) {
        if (c >= '0' && c <= '9') {
            return (byte) (c - '0');
        }
        if (c >= 'a' && c <= 'z') {
            return (byte) (c - 'a' + 10);
        }
        if (c >= 'A' && c <= 'Z') {
            return (byte) (c - 'A' + 10);
        }
        return c;
    }

    private void shuffle(byte[] buf, int start, int delta, int len) {
        // start pointing to the first character to shuffle
        // len the length of the buffer
        // delta positive displacement
        // caller should drop the last delta bytes
        for (int i = start; i + delta < len; i++) {
            // For "a%20b" after the escape at index 1 is decoded, start 2 and delta 2 copy 'b'
            // from index 4 to index 2.
            buf[i] = buf[i + delta];
        }
    }

    /**
     * Returns new length of buf.
     */
    private int decodePercents(byte[] buf) {
        // Decodes in place: len shrinks by two per escape so later positions see compacted data.
        // Trace "a%20b": at i=1 the byte becomes 2*16+0=32, shuffle moves 'b' to index 2 and len
        // goes from 5 to 3, giving "a b". A plus also becomes a space.
        int len = buf.length;
        int i;
        for (i = 0; i < len; i++) {
            if (buf[i] == '%' && i + 2 < len) {
                // Take two hex characters and turn them
                // into the byte they represent.
                // So %20 becomes a blank.
                buf[i] = (byte) (xtoi(buf[i + 1]) * 16 + xtoi(buf[i + 2]));
                shuffle(buf, i + 1, 2, len);
                len -= 2;
            } else if (buf[i] == '+') {
                buf[i] = ' '; // replace plus with space
            }
        }
        return len;
    }

    private void decodeUriPercents(Request request) {
        if (request.uri != null) {
            // The platform default charset is used both ways, so bytes produced by %XX escapes are
            // read back in that charset when the string is rebuilt.
            byte[] byte_uri = request.uri.getBytes();
            int len = decodePercents(byte_uri);
            request.uri = new String(byte_uri, 0, len);
        }
    }

    /**
     * This method does not throw exceptions.
     */
    private void readBody(BufferedReader d, Request request) {
        char[] buf = new char[5 * 1024];

        // read the client's content based on its length
        boolean isLength = Util.hasContent(request.length);
        // Without Content-Length, or with zero, no body is read and body ends up empty.
        int remaining = isLength ? Util.stringToInt(request.length) : 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (int bytes_read; remaining > 0; ) {
            try {
                // Reads at most what remains, so reading stops at the declared length instead of
                // pulling in the following request's header lines.
                bytes_read = d.read(buf, 0, Math.min(buf.length, remaining));
            } catch (IOException e) {
                // An IOException or end of stream keeps whatever was read so far, which is how the
                // method avoids throwing.
                break;
            }
            if (bytes_read < 0)
                break;
            stringBuilder.append(buf, 0, bytes_read);
            // the length counts bytes, and a character may take several
            remaining -= new String(buf, 0, bytes_read).getBytes().length;
        }
        request.body = stringBuilder.toString();
    }

    private void setAuthResponse(Response response) {
        // Only www_auth2 is set, so printHeaders emits a single WWW-Authenticate Basic challenge
        // with this realm.
        String realm = "Sample Studio XBMC Server";
        response.www_auth2 = "Basic realm=\"" + realm + "\"";
    }

    /**
     * ticket is the Base64 part after the scheme; a failed decode leaves plain empty, which then
     * cannot be split and counts as unparseable.
     */
    private boolean checkAuthBasic(String ticket, Response response) {
        boolean result = false;

        byte[] plain_b = null;
        try
        {
            plain_b = Base64.decode(ticket);
        }
        catch (IOException ex) {
        }
        String plain = plain_b == null ? "" : new String(plain_b);
        // Splits at the first run of colons with limit 2, so "user:pa:ss" gives "user" and
        // "pa:ss".
        String[] userAndPassword = colonSplit.split(plain, 2);

        // Wrong credentials give 403 while an unsplittable ticket gives 401; both add the
        // challenge and log to the service, and only the 403 path logs the offered userid.
        if (userAndPassword.length == 2) {
            String this_userid = userAndPassword[0];
            String this_password = userAndPassword[1];

            if (good_userid.equals(this_userid)
                    && good_password.equals(this_password))
                result = true;
            else {
                response.status = 403; // forbidden
                response.statusMsg = "Userid and/or password are wrong";
                setAuthResponse(response);
                service.addLog("Authenticate", "Bad userid and/or password");
                Log.i(MainActivity.LOG_TAG, "Basic Authentication failed.  " +
                        "Userid and/or password is wrong.  " +
                        "They used userid=" + this_userid);
            }
        } else {
            response.status = 401; // not authorized
            response.statusMsg = "Can not parse userid and password";
            setAuthResponse(response);
            service.addLog("Authenticate", "Can not parse userid and password");
        }

        return result;
    }

    /**
     * Returns true only when Basic credentials match; every other path leaves a 401 or 403 with a
     * challenge, and the reply then has headers but no command output.
     */
    private boolean checkAuth(Request request, Response response) {
        boolean result = false;
        if (Util.isSpace(request.authorization)) {
            // no authorization header; send request for one
            response.status = 401; // not authorized
            response.statusMsg = "Please supply a Authorization:";
            setAuthResponse(response);
            Log.i(MainActivity.LOG_TAG, "Authorization: required");

        } else {
            // Splits at the first whitespace run, so "Basic <ticket>" yields scheme and ticket; a
            // value with no whitespace fails here.
            String[] schemeAndTicket = blankSplit.split(request.authorization, 2);
            if (schemeAndTicket.length != 2) {
                response.status = 401; // not authorized
                response.statusMsg = "Can not parse authorization request";
                setAuthResponse(response);
                service.addLog("Authenticate", "Can not parse authorization request");
                Log.i(MainActivity.LOG_TAG, "Can not parse authorization request");

            } else {
                String scheme = schemeAndTicket[0];
                if (Util.ceq(scheme, "Basic")
                        || Util.ceq(scheme, "WWW-Authenticate:")) {
                    result = checkAuthBasic(schemeAndTicket[1], response);
                } else {
                    response.status = 401; // not authorized
                    response.statusMsg = "Authentication scheme " + scheme + " is not currently supported (only Basic is)";
                    setAuthResponse(response);
                    service.addLog("Authenticate", "Unsupported scheme: " + scheme);
                    Log.i(MainActivity.LOG_TAG, "Sorry, do not support " + scheme + " authentication (only Basic is supported currently)");
                }
            }
        }
        return result;
    }

    private String formatDate(GregorianCalendar cal) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(cal.getTime()) + " GMT";
    }

    /**
     * Writes the status line and headers, ending with the blank line; length must equal the byte
     * count of the body written afterwards. Always returns true.
     */
    private boolean printHeaders(OutputStream p,
                                 Request request, Response response,
                                 int length) {

        // HTTP version, space, status, space, status message
        // line breaks in the message (e.g. from a decoded uri) would end the status line
        print(p, "HTTP/1.1 " + response.status
                + " " + String.valueOf(response.statusMsg).replaceAll("[\r\n]", " ")
                + STR_HTTP_EOL);

        // server
        print(p, "Server: Sample Studio XBMC Server" + STR_HTTP_EOL);

        // date or cache
        if (response.isCache()) {
            // Cacheable replies get Date now and Expires one day later, both in GMT; others get
            // the two no-cache headers instead.
            GregorianCalendar cal = new GregorianCalendar();
            print(p, "Date: " + formatDate(cal) + STR_HTTP_EOL);
            cal.add(Calendar.DATE, 1); // add one day to the date
            print(p, "Expires: " + formatDate(cal) + STR_HTTP_EOL);
        } else {
            print(p, "Pragma: no-cache" + STR_HTTP_EOL);
            print(p, "Cache-control: no-cache" + STR_HTTP_EOL);
        }

        // auth related headers
        if (Util.hasContent(response.www_auth1))
            print(p, "WWW-Authenticate: " + response.www_auth1 + STR_HTTP_EOL);
        if (Util.hasContent(response.www_auth2))
            print(p, "WWW-Authenticate: " + response.www_auth2 + STR_HTTP_EOL);

        // content length
        print(p, "Content-Length: " + length + STR_HTTP_EOL);

        // keep-alive
        if (isKeepAlive(request, response))
            print(p, "Connection: Keep-Alive" + STR_HTTP_EOL);
        else
            print(p, "Connection: Close" + STR_HTTP_EOL);

        // content type
        print(p, "Content-Type: " + response.contentType + STR_HTTP_EOL);

        // end of headers
        print(p, STR_HTTP_EOL); // blank line between headers and content

        return true;
    }

    /**
     * Both sides must agree: the client asks to keep the connection and the handler has not turned
     * keep-alive off.
     */
    private boolean isKeepAlive(Request request, Response response) {
        return request.isKeepAlive() && response.is_keep_alive;
    }

    /**
     * Serves requests on this connection until it is no longer kept alive.
     */
    private void handleClient(InetAddress remote_address) throws Exception {
        StringBuilder body_text = new StringBuilder();
        ByteArrayOutputStream body_binary = new ByteArrayOutputStream(5 * 1024);

        ArrayList<String> aRequest = new ArrayList<String>();
        Request request = new Request();
        Response response = new Response();
        // Looked up once per connection from the service by remote address, with the service's
        // initial setting passed in; later changes are written back with setClientAuth.
        XbmcServiceFree.ClientAuth auth = service.getClientAuth(remote_address, service.getInitialAuth());

        Log.i(MainActivity.LOG_TAG, "handleClient: remote_address=" + remote_address.toString());

        // Header lines and POST bodies both come from this one buffered reader; reading the raw
        // stream separately would miss bytes already buffered here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()), 5*1024);
        OutputStream theOutput = sock.getOutputStream();

        XbmcCommand xbmc_cmd = new XbmcCommand(service, player);
        JsonCommand json_cmd = new JsonCommand(service, player);
        // Command objects are created once per connection and reused for every request on it.
        ImageCommand img_cmd = new ImageCommand();

        // With the read timeout, an idle connection makes readHeader throw SocketTimeoutException,
        // and the loop simply retries, so idle clients stay connected while is_run holds.
        sock.setSoTimeout(timeout); // 30 seconds
        sock.setTcpNoDelay(true);

        while (is_run) {
            try {
                this.readHeader(reader, aRequest);

            } catch (SocketTimeoutException ste) {
                continue;
            } catch (IOException ioe) {
                Log.i(MainActivity.LOG_TAG, "handleClient: empty request (probably timeout), dropping.  s=" + sock.toString());
                sock.close();
                return;
            }

            if (aRequest.size() == 0) {
                Log.i(MainActivity.LOG_TAG, "handleClient: empty request.  s=" + sock.toString());
            }

            this.parseHeader(aRequest, request);
            // The body buffers are shared across the keep-alive loop, so they are reset for each
            // request.
            body_text.setLength(0);
            body_binary.reset();

            if (request.method.equalsIgnoreCase("POST"))
                this.readBody(reader, request);

            this.decodeUriPercents(request);

            // UNKNOWN is treated as not requiring authorization for this connection; the change is
            // not written back to the service.
            if (auth == XbmcServiceFree.ClientAuth.UNKNOWN)
                auth = XbmcServiceFree.ClientAuth.NOT_REQUIRED;

            // Once checkAuth succeeds the state becomes REQUIRED_DONE locally and in the service,
            // so later requests on this connection skip the check.
            if (auth == XbmcServiceFree.ClientAuth.REQUIRED_NOT_DONE) {
                Log.i(MainActivity.LOG_TAG, "Authorization is required and not yet done so will now request it (if not present) or check it (if present)" );
                if (this.checkAuth(request, response)) {
                    auth = XbmcServiceFree.ClientAuth.REQUIRED_DONE;
                    service.setClientAuth(remote_address, auth);
                }
            }

            // When not allowed, no handler runs and the reply carries only the status and
            // challenge set by checkAuth, with an empty body.
            if (XbmcServiceFree.isAllowed(auth)) {

                if (request.isGet()) {
                    // GET goes to the XBMC command object first, then the image one, which writes
                    // binary output; anything neither claims gets 406 with the URI in the message.
                    // POST always goes to the JSON object, and other methods get an empty body
                    // with the current status.
                    if (xbmc_cmd.isMine(request)) {
                        xbmc_cmd.processSingleRequest(request, response, body_text);
                    } else if (img_cmd.isMine(request)) {
                        img_cmd.processSingleRequest(request, response, body_binary);
                    } else {
                        response.status = 406; // not acceptable
                        response.statusMsg = "unsupported uri: " + request.uri;
                    }
                } else if (request.isPost()) {
                    json_cmd.processSingleRequest(request, response, body_text);
                }
            }

            // Encoded once so the same bytes give the Content-Length and the written body; text
            // and binary sizes are summed because both are sent.
            byte[] body_text_bytes = body_text.toString().getBytes();

            this.printHeaders(theOutput, request, response,
                    body_text_bytes.length + body_binary.size());

            if (body_text.length() > 0) {
                theOutput.write(body_text_bytes);
            }

            if (body_binary.size() > 0)
                theOutput.write(body_binary.toByteArray(), 0, body_binary.size());

            theOutput.flush();

            if (!isKeepAlive(request, response)) {
                Log.i(MainActivity.LOG_TAG, "handleClient: Connection isn't Keep-Alive, dropping");
                sock.close();
                break;
            }

        } // read/write loop

    } // handleClient()

} // WebWorker class
