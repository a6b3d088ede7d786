import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class DownloadCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    public Thread workerThread;
    public int progressMax;
    private int progressValue = 1;
    private String statusText;
    private String response;
    private String url;
    /**
     * The size is read when the object is constructed, so later size changes are not seen.
     */
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();
    private boolean finished = false;
    private short requestKind;
    static int totalBytes = 0;
    static int savedBytes;

    public DownloadCanvas(MIDlet midlet) {
        this.midlet = midlet;
    }

    // get string from lang pack
    private String getMessage(String key) {
        return (String) LangPack.entries.get(key);
    }

    // start
    public void start(String url, short requestKind) {
        statusText = getMessage("PREPARE_MSG");
        progressValue = 1;
        finished = false;
        workerThread = new Thread(this);
        workerThread.setPriority(Thread.NORM_PRIORITY + 2);
        this.url = url;
        this.requestKind = requestKind;
    }

    // draw display
    private void setStatus(String s, int value) {
        statusText = s;
        progressValue = value;
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics gr) {
        // The worker sets finished, and the result is handed off here on the UI thread, only once
        // per download.
        if (finished) {
            finished = false;
            // allow painting main screen
            WeatherUi.loadFinished = true;
            // hand the response to the controller
            if (response != null) {
                ((ClimateControl) midlet).dispatchLoad(response, requestKind);
            }
            response = null;
            workerThread = null;
            System.gc();
        }
        WeatherUi.drawProgressBar(gr, 0, canvasHeight - 13, canvasWidth - 1, canvasHeight - 1,
                progressMax, progressValue, true, statusText);
    }

    // cancel on exit key
    protected void keyPressed(int keyCode) {
        if (keyCode == ForecastCanvas.getIntParam("exit")) {
            cancel();
        }
    }

    // exit
    private void cancel() {
        // Clearing workerThread makes the worker quit at its next check, without handing on a reply.
        workerThread = null;
        ((ClimateControl) midlet).showResult(getMessage("LOAD_STOP"), true, false);
    }

    // free allocated resources in an orderly fashion
    private void closeQuietly(HttpConnection httpConnection,
            InputStream inputStream) {
        Thread currentThread = Thread.currentThread();
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ioe) {
            // Close errors are reported only from the current worker, so errors from an abandoned
            // download stay silent.
            if (currentThread == workerThread) {
                reportError(ioe);
            }
        }
        try {
            if (httpConnection != null) {
                httpConnection.close();
            }
        } catch (IOException ioe) {
            if (currentThread == workerThread) {
                reportError(ioe);
            }
        }
    }

    // call showError in controller
    private void reportError(Throwable t) {
        ((ClimateControl) midlet).showError(t);
    }

    // download the server response while updating the progress bar
    public void run() {
        setStatus(getMessage("PREPARE_MSG"), 2);
        Thread currentThread = Thread.currentThread();
        final String HTTP_METHOD = "GET";
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        response = null;
        try {
            // open connection and send request
            httpConnection = (HttpConnection) Connector.open(url);
            httpConnection.setRequestMethod(HTTP_METHOD);
            // Clearing or replacing workerThread makes a running download quit at the next
            // checkpoint.
            if (currentThread != workerThread) {
                return;
            }
            // get server response data stream
            setStatus(getMessage("JOIN_MSG"), 3);
            if (httpConnection != null) {
                inputStream = httpConnection.openInputStream();
            }
            if (currentThread != workerThread) {
                return;
            }
            setStatus(getMessage("CONECTED_MSG"), 4);
            int ch;
            // read data and show a progress bar
            if (currentThread != workerThread) {
                return;
            }
            final int MAX_CHARS = 270;
            final StringBuffer s = new StringBuffer(MAX_CHARS);
            int step = 1;
            // For request kinds other than 0 and 3, progress advances every 17 bytes instead of
            // every byte.
            if (requestKind != 0 & requestKind != 3)
                step = 17;
            int maxSize = MAX_CHARS + 5;
            int amount = 0;
            int counter = 0;
            int i = 5;
            setStatus(getMessage("DOWNL_MSG"), 5);
            // loop
            while ((ch = inputStream.read()) != -1) {
                // Control characters and CR/LF become spaces, so the response has no line breaks.
                if (ch <= 32) {
                    ch = 32;
                }
                // count bytes for the next progress step
                counter++;
                if (counter == step) {
                    i++;
                    // allow screen refresh on progressbar (update image)
                    setStatus(getMessage("DOWNL_MSG"), i);
                    counter = 0;
                }
                // add the byte to the response string
                s.append((char) ch);
                // safe limit check
                amount = s.length();
                // Responses reaching 275 characters are stopped with an error and a cancel; the
                // partial text is still counted below, but not handed on.
                if (amount >= maxSize) {
                    reportError(null);
                    cancel();
                    break;
                }
            }
            // if got what was given, store the result
            response = s.toString();
            totalBytes += response.length();
            if (currentThread != workerThread) {
                return;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // OutOfMemoryError is reported only while this thread is the current worker.
            if (currentThread == workerThread) {
                reportError(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Like the close errors, the failure of a cancelled download stays silent.
            if (currentThread == workerThread) {
                reportError(e);
            }
        } finally {
            closeQuietly(httpConnection, inputStream);
            // Only the current worker flags completion, so a cancelled one hands nothing on to a
            // later download.
            if (currentThread == workerThread)
                finished = true;
            repaint();
        }
    }
}
