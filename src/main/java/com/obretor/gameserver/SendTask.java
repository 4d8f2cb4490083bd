/*
 * Keeps a client's outgoing text messages, batches them into one HTTP POST per run on an
 * ExecQueue, and passes the line-based reply to handlers looked up by key. post appends to
 * pendingBuffer and schedules run; run builds the request under the pendingBuffer lock, trySend
 * calls exchange, and each reply ID becomes an ack line held in resendBuffer for the next request.
 * A failed exchange puts the unsent text back and reschedules. delayLevel (0 to 5) and
 * currentDelay are tuned from elapsed request times, and exchange is serialized on requestLock.
 */
package com.obretor.gameserver;

import com.obretor.io.ReplyMessageHandler;
import com.obretor.util.ExecQueue;
import com.obretor.util.ExecQueueTask;
import com.obretor.util.StringTokenizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class SendTask extends ExecQueueTask {
    public ExecQueue queue;
    public String sessionId;

    /**
     * Text lines queued by post, joined with CRLF; this object is also the monitor guarding both
     * buffers and sessionId.
     */
    public StringBuffer pendingBuffer;
    /**
     * Ack lines from earlier replies; run sends them with the next request and clears them, and a
     * failed run puts them back.
     */
    public StringBuffer resendBuffer;

    /**
     * Polling interval in ms, never below 1000; currentDelay restarts from it and grows by a tenth
     * of it per empty reply.
     */
    public long baseDelay;
    public SendTaskInfoListener listener;

    public String protocol;
    public String host;
    public String port;
    public String path;
    public String url; // protocol://host:port/path

    public Hashtable handlers;
    public HttpConnection connection;
    public OutputStream outputStream;
    public InputStream inputStream;

    public Game game;

    /**
     * When false, run sends no pollDelay line and setPollingEnabled stretches currentDelay to five
     * times baseDelay.
     */
    public boolean pollEnabled;
    /**
     * Set while exchange talks to the server; post reads it without the lock to judge how long the
     * current request has been running.
     */
    public boolean requestInProgress;
    public long requestStartTime;
    /**
     * Wait time sent to the server with the last session request: half of currentDelay capped at
     * 7000 ms, or 0.
     */
    public long pollDelay;
    public long currentDelay;
    /**
     * Both levels stay within 0 to 5: exchange derives delayLevel from baseDelayLevel and the
     * response time and then copies it back, so each level moves half way toward the newest
     * measurement.
     */
    public int baseDelayLevel;
    public int delayLevel;

    /**
     * Fresh object used only as the monitor that lets one exchange run at a time.
     */
    public Integer requestLock;

    // Separador que se agrega al final de cada mensaje enviado
    public static byte[] SEPARATOR = new byte[]{ 13, 10, 13, 10, 13, 10 };

    /**
     * Grows to the largest Content-Length seen and is reused; responseLength counts the valid
     * bytes from the last exchange.
     */
    public byte[] responseBuffer;
    public int responseLength;

    /**
     * Constructor de SendTask
     *
     * @param queue ExecQueue utilizado internamente.
     * @param baseDelay interval de polling
     * @param listener Puente hacia el cliente, para implementar el onError y helloFailed!
     */
    public SendTask(
        ExecQueue queue,
        long baseDelay,
        SendTaskInfoListener listener,
        String protocol, String host, String port, String path,
        Hashtable handlers,
        Game game) {

        super();

        this.connection = null;
        this.outputStream = null;
        this.inputStream = null;

        this.sessionId = null;
        this.pendingBuffer = new StringBuffer();
        this.resendBuffer = new StringBuffer();
        this.pollEnabled = true;
        this.requestInProgress = false;
        this.requestStartTime = 0;
        this.pollDelay = 0;

        this.responseBuffer = new byte[128];
        this.responseLength = 0;

        this.queue = queue;
        // A baseDelay of 500 becomes 1000, so delays and pollDelay are never derived from less
        // than a second.
        this.baseDelay = baseDelay > 1000 ? baseDelay : 1000;
        this.currentDelay = this.baseDelay;
        this.listener = listener;

        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.handlers = handlers;
        this.game = game;

        StringBuffer buffer = new StringBuffer();
        buffer.append(protocol);
        buffer.append("://");
        buffer.append(host);
        buffer.append(':');
        buffer.append(port);
        buffer.append('/');
        buffer.append(path);
        // The url is built once from its four parts with no checks; exchange opens it on every
        // request.
        this.url = buffer.toString();

        // Both levels start at 3, in the middle of the 0 to 5 range.
        this.baseDelayLevel = 3;
        this.delayLevel = 3;
        this.requestLock = new Integer(0);
    }

    /**
     * Drops the session and all queued and ack text under the buffer lock, so a run right after
     * this sends only the clientId line.
     */
    public void cancelPending() {
        synchronized (this.pendingBuffer) {
            this.sessionId = null;
            this.resendBuffer.delete(0, this.resendBuffer.length());
            this.pendingBuffer.delete(0, this.pendingBuffer.length());
        }
    }

    /**
     * Envia un mensaje al server.
     *
     * @param sessionId
     * @param message
     * @param priority
     */
    public void post(String sessionId, String message, boolean priority) {
        // A cancelled task ignores posts and is not rescheduled.
        if (!isCancelled()) {
            long delay = this.currentDelay;
            // While a request is running, its age can raise the delay level: with delay 2000 and
            // 9000 ms elapsed, (9000-2000-500)/4000 gives 1; levels only rise here, capped at 5.
            if (this.requestInProgress) {
                long elapsed = System.currentTimeMillis() - this.requestStartTime;
                if (elapsed > delay + 500) {
                    int level = (int) ((elapsed - delay - 500) / (2 * delay));
                    if (level > 5) {
                        level = 5;
                    }
                    if (level > this.delayLevel) {
                        this.delayLevel = level;
                        this.baseDelayLevel = level;
                    }
                }
            }

            this.game.resumeQueues();

            synchronized (this.pendingBuffer) {
                // A null sessionId keeps the current one; null or empty messages are not queued
                // but still schedule a run.
                if (sessionId != null) {
                    this.sessionId = sessionId;
                }
                if (message != null && message.length() != 0) {
                    if (this.pendingBuffer.length() != 0) {
                        this.pendingBuffer.append("\r\n");
                    }
                    this.pendingBuffer.append(message);
                }
            }

            // Priority posts run after 10 ms, others after the current delay.
            queue.schedule(priority ? 10 : delay, this);
        }
    }

    /**
     * Current level from 0 to 5, higher after slow or failed requests.
     */
    public int getDelayLevel() {
        return this.delayLevel;
    }

    /**
     * Builds one request from everything queued, sends it, and reschedules itself: after 200 ms on
     * success, or after the delay it started with on failure.
     */
    public void run() {
        String oldPending = null;
        String oldResend = null;
        String req = null;

        long startingDelay = this.currentDelay;

        this.game.showProgress(false, false);

        // Snapshots taken before merging, so a failure can restore exactly what was taken out.
        synchronized(this.pendingBuffer) {
            oldPending = this.pendingBuffer.toString();
            oldResend = this.resendBuffer.toString();

            // The request reads clientId line, sessionId line, queued messages, ack lines, then
            // pollDelay, all CRLF separated; the insert(0, ...) calls therefore run in reverse
            // order.
            if (this.pendingBuffer.length()!=0 && this.resendBuffer.length()!=0)
                this.pendingBuffer.append("\r\n");
            this.pendingBuffer.append(oldResend);

            if (this.sessionId!=null) {
                if (this.pendingBuffer.length()!=0)
                    this.pendingBuffer.insert(0, "\r\n");
                this.pendingBuffer.insert(0, this.sessionId);
                this.pendingBuffer.insert(0, "sessionId:");
                this.pollDelay = 0;
                if (this.pollEnabled) {
                    // With currentDelay 3000 the server is told pollDelay 1500; 20000 would give
                    // 10000, capped to 7000.
                    this.pollDelay = startingDelay / 2;
                    if (this.pollDelay > 7000)
                        this.pollDelay = 7000;
                    this.pendingBuffer.append("\r\npollDelay:").append(Long.toString(this.pollDelay));
                }
            }
            if (this.pendingBuffer.length()!=0)
                this.pendingBuffer.insert(0, "\r\n");
            this.pendingBuffer.insert(0, this.game.getClientId());
            this.pendingBuffer.insert(0, "clientId:");
            req = this.pendingBuffer.toString();

            // Both buffers are emptied so posts arriving during the send start a fresh batch.
            this.resendBuffer.delete(0, this.resendBuffer.length());
            this.pendingBuffer.delete(0, this.pendingBuffer.length());
        }

        if (req.length() != 0) {
            boolean ok = false;

            try {
                ok = this.trySend(req);
                if (ok) {
                    // On success send again soon, picking up the next batch and delivering the new
                    // ack.
                    this.queue.schedule(200, this);
                    return;
                }
                else {
                    this.game.showProgress(false, true);

                    // The help screen is skipped when the failure came from cancellation.
                    if (!this.isCancelled())
                        this.listener.showHelp("hello_failed_fname");
                }
            }
            catch (Throwable e) {}

            // Both a false result and any exception land here, pinning both delay levels at the
            // maximum.
            this.delayLevel = 5;
            this.baseDelayLevel = 5;

            // Restored text goes after anything posted during the send, and the old acks go back
            // so they are sent again.
            synchronized (this.pendingBuffer) {
                if (this.pendingBuffer.length()!=0)
                    this.pendingBuffer.append("\r\n");
                this.pendingBuffer.append(oldPending);

                if (this.resendBuffer.length()!=0)
                    this.resendBuffer.append("\r\n");
                this.resendBuffer.append(oldResend);
            }

            // Retry after the delay this run started with, not one changed by the failed exchange.
            this.queue.schedule(startingDelay, this);
        }
    }

    /**
     * Returns false only when exchange got no answer; a reply ID is queued as an ack:ID line for
     * the next request, while an empty answer slows polling, e.g. baseDelay 2000 adds 200 ms per
     * such reply, up to 60000.
     */
    public boolean trySend(String msg) {
        String reply = this.exchange(msg, true);
        if (reply != null) {
            if (reply.length() > 0) {
                synchronized (this.pendingBuffer) {
                    if (this.resendBuffer.length() != 0) {
                        this.resendBuffer.append("\r\n");
                    }
                    this.resendBuffer.append("ack:").append(reply);
                }
            }
            else {
                this.currentDelay += this.baseDelay / 10;
                if (this.currentDelay > 60000) {
                    this.currentDelay = 60000;
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Resets currentDelay, wiping growth from empty replies; disabling gives five times baseDelay,
     * so 1000 becomes 5000. Returns the new flag.
     */
    public boolean setPollingEnabled(boolean enabled) {
        this.currentDelay = enabled ? this.baseDelay : this.baseDelay * 5;
        return this.pollEnabled = enabled;
    }

    /**
     * Función que representa la principal transacción com el webserver.
     * Cada vez que se corre este método se encierra al objeto para evitar dar
     * inicio a múltiples llamadas concurrentes (requestLock). Esta es una
     * medida muy cautelosa pero asegurada la correcta serialización de la
     * interacción.
     */
    public String exchange(String mensaje, boolean waitResponse) {
        // Stays null unless the reply holds an ID, an OK or a handled line; trySend treats null as
        // failure.
        String answer = null;
        StringTokenizer stk = null;

        synchronized (this.requestLock) {
            // Reset first because the finally block below closes the resources but does not null
            // them.
            this.responseLength = 0;
            this.connection = null;
            this.outputStream = null;
            this.inputStream = null;

            try {
                this.game.showProgress(true, false);

                // The start time is what post and the delay level adjustment below measure
                // against.
                this.requestStartTime = System.currentTimeMillis();
                this.requestInProgress = true;

                // Crear una conexión HTTP al servidor mediante su url asociado,
                // con aviso de timeouts habilitado
                this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);

                // Comienza lo crítico. El POST (supone pero no es obligatorio) Content-Length
                this.connection.setRequestMethod(HttpConnection.POST);
                this.connection.setRequestProperty("Content-Type", "text/plain");

                // Recupera el arreglo de bytes del mensaje a enviar
                byte[] msgBytes = mensaje.getBytes();

                // Suma el largo de datos del separador
                this.connection.setRequestProperty(
                    "Content-Length",
                    Integer.toString(msgBytes.length + SEPARATOR.length));

                // Solicita un stream de output (gestionado por el HTTPConnection)
                this.outputStream = this.connection.openOutputStream();

                // Escribir el mensaje y el separador
                this.outputStream.write(msgBytes);
                // The separator follows the body and is counted in Content-Length, so a 40 byte
                // body declares 46.
                this.outputStream.write(SEPARATOR);

                // Forzar el flush del buffer interno a la salida hacia el socket
                this.outputStream.flush();

                // Cualquier código distinto de 200 se reporta como error
                if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    // A non-200 status leaves stk null, so no lines are parsed and the caller gets
                    // null.
                    this.listener.showError("error_lab", this.connection.getResponseMessage(), null);
                }
                else if (waitResponse) {
                    // Solicitar el stream (gestionado por el HTTPConnection)
                    this.inputStream = this.connection.openInputStream();

                    // Comprobar que el tamaño devuelto por la respuesta no supere
                    // el máximo de Buffer mantenido por la aplicación
                    int contentLength = (int) this.connection.getLength();

                    // An unknown length reads at most the current buffer size, 128 bytes at first;
                    // a declared 500 replaces the buffer with a 500 byte one that is kept for
                    // later calls.
                    if (contentLength <= 0) {
                        // Largo desconocido: leer a lo sumo el tamaño del buffer
                        contentLength = this.responseBuffer.length;
                    }
                    else {
                        // Se recibió una respuesta no nula
                        if (contentLength > this.responseBuffer.length) {
                            // Extend buffer: la reserva propia de memoria es muy
                            // muy conservadora, porque nunca libera memoria
                            this.responseBuffer = new byte[contentLength];
                        }
                    }

                    // Receptar los datos que vienen de lado servidor y llenar el bufer
                    int read;
                    // Stops at the expected length or at end of stream, so a short body just
                    // yields fewer bytes.
                    while (this.responseLength < contentLength
                        && (read = this.inputStream.read(
                            this.responseBuffer,
                            this.responseLength,
                            contentLength - this.responseLength)) != -1) {
                        this.responseLength += read;
                    }

                    // Se construye un stringTokenizer que funcionará con un string
                    // decodificado desde el bufer binaro
                    stk = new StringTokenizer(new String(this.responseBuffer, 0, this.responseLength), '\n');

                    // Ajustar el nivel de demora según el tiempo de respuesta
                    long elapsed = System.currentTimeMillis() - this.requestStartTime;
                    // Example with pollDelay 1500: 7000 ms elapsed is 3500 over the 3500 ms
                    // threshold, so the level becomes (baseDelayLevel+4)/2, 3 for base 3; a reply
                    // within the threshold halves the base, 3 to 1.
                    if (elapsed > this.pollDelay + 2000) {
                        elapsed -= this.pollDelay + 2000;

                        if (elapsed > 6000) {
                            this.delayLevel = (this.baseDelayLevel + 6) / 2;
                        }
                        else {
                            if (elapsed > 4000)
                                this.delayLevel = (this.baseDelayLevel + 5) / 2;
                            else {
                                if (elapsed > 3000)
                                    this.delayLevel = (this.baseDelayLevel + 4) / 2;
                                else {
                                    if (elapsed > 2000)
                                        this.delayLevel = (this.baseDelayLevel + 3) / 2;
                                    else
                                        this.delayLevel = (this.baseDelayLevel + 2) / 2;
                                }
                            }
                        }
                    }
                    else {
                        this.delayLevel = this.baseDelayLevel / 2;
                    }

                    this.baseDelayLevel = this.delayLevel;
                }

                // The normal path closes and nulls each resource so the finally block does not
                // close it again.
                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    }
                    catch (Throwable e) {}

                    this.inputStream = null;
                }

                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    }
                    catch (Throwable e) {}

                    this.outputStream = null;
                }

                if (this.connection != null) {
                    try {
                        this.connection.close();
                    }
                    catch (Throwable e) {}
                    this.connection = null;
                }
            }
            catch (IOException e) {
                // After cancellation an IO error only closes the game; otherwise delays go to
                // maximum, and a "network locked" message closes and quiets the game instead of
                // reporting an error.
                if (!this.isCancelled()) {
                    this.delayLevel = 5;
                    this.baseDelayLevel = 5;
                    if ("network locked".equals(e.getMessage())) {
                        this.game.onClose();
                        this.game.quiet();
                    }
                    else {
                        this.game.showProgress(false, true);
                        this.listener.showError("error_lab", "sendBlocking", e);
                    }
                }
                else {
                    this.game.onClose();
                }
            }
            // La vm no nos permite la operación
            catch (SecurityException e) {
                // A denied connection shows SECURITY, then closes and quiets like a locked
                // network.
                this.listener.showInfo("SECURITY");
                this.game.onClose();
                this.game.quiet();
            }
            catch (Throwable e) {
                this.listener.showInfo("ERROR");
                this.game.onClose();
            }
            finally {
                // The flag is cleared on every path; the closes here only act on what an exception
                // left open.
                this.requestInProgress = false;

                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    }
                    catch (IOException ex) {}
                }

                if (this.outputStream != null) {
                    try {
                        this.outputStream.close();
                    }
                    catch (IOException ex) {}
                }

                if (this.connection != null) {
                    try {
                        this.connection.close();
                    }
                    catch (IOException ex) {}
                }
            }
        }

        try {
            // Iterar las líneas de la respuesta hasta que no haya más
            while (stk != null && stk.hasMoreTokens()) {
                String line = stk.nextToken();

                // Lines without a colon are skipped; the key is the text before the first colon.
                int ndx = line.indexOf(':');
                if (ndx == -1)
                    continue;

                String k = line.substring(0, ndx);
                String v = line.substring(ndx + 1);

                // ID sets the answer and may overwrite an earlier one; OK only marks success when
                // nothing is set yet.
                if (k.equals("ID")) {
                    answer = v;
                }
                else if (k.equals("OK")) {
                    if (answer == null) {
                        answer = "";
                    }
                }
                else if ((mensaje.indexOf("sessionId:") != -1) && (answer == null)) {
                    continue;
                }
                else {
                    if (answer == null)
                        answer = "";

                    // Handlers come from the table given to the constructor, keyed by line key; a
                    // handler exception is reported and parsing goes on.
                    ReplyMessageHandler h = (ReplyMessageHandler) this.handlers.get(k);
                    if (h != null) {
                        try {
                            h.handle(k, v, line);
                        }
                        catch (Throwable e) {
                            this.listener.showInfo("handler failed");
                        }
                    }
                }
            }

            return answer;
        }
        catch (NoSuchElementException e) {
        }
        catch (Throwable e) {
            this.listener.showInfo("interpret");
        }
        finally {
            // onClose runs after every exchange, including the normal return above.
            this.game.onClose();
        }
        return answer;
    }
}
