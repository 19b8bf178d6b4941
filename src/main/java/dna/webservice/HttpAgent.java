/*
 * Sends one HTTP POST per openUrl call on an AsyncTask and passes the outcome to a listener.
 * openUrl stores the listener, URL, body, request code and dialog in fields, then starts PostTask.
 * doInBackground writes the body as UTF-8 form data, reads the reply and sets returnMessage and
 * succes. onPostExecute then calls onHttpResponse or onError based on that result. Both task
 * methods read the same fields, so a second openUrl before the first finishes overwrites what the
 * first task uses.
 */
package dna.webservice;

import android.app.Dialog;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request's text as form data and reports the result to an HttpListener on the UI
 * thread, handing on the dialog that the caller dismisses.
 */
public class HttpAgent {

    /**
     * The connection is a field so that it can be disconnected after both the success path and the
     * exception path.
     */
    HttpURLConnection httpConn = null;

    private HttpListener listener;
    private String url;
    private Object object;
    private int codeReq;
    private Dialog dialog;
    private String returnMessage;
    /**
     * Set to true only after a 200 reply has been read in full; doInBackground returns it.
     */
    public boolean succes = false;

    public void openUrl(HttpListener listener, String url, Object object, int codeReq, Dialog dialog) {
        this.listener = listener;
        this.url = url;
        this.object = object;
        this.codeReq = codeReq;
        this.dialog = dialog;
        // Runs with no arguments; doInBackground reads the fields, not args.
        new PostTask().execute();
    }

    private class PostTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. returnMessage holds the body on success, or the status or
            // exception text on failure.
            if (result)
                listener.onHttpResponse(codeReq, returnMessage, dialog);
            else
                listener.onError(codeReq, returnMessage, dialog);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                System.out.println(" -Request Url- :" + url);
                httpConn = (HttpURLConnection) new URL(url).openConnection();
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                httpConn.setUseCaches(false);
                httpConn.setReadTimeout(60000);
                httpConn.setConnectTimeout(60000);
                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStream os = httpConn.getOutputStream();
                // String.valueOf turns a null object into the text "null". A body such as "uid=7"
                // is sent as-is, so the caller must encode it.
                os.write(String.valueOf(object).getBytes("UTF-8"));
                os.close();

                // Only 200 counts as success; any other status, including other 2xx codes, goes to
                // onError.
                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = httpConn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    // Copies the reply in chunks of up to 1024 bytes until read returns -1 at the
                    // end of the stream.
                    for (int n; (n = is.read(buf)) != -1; )
                        body.write(buf, 0, n);
                    is.close();
                    returnMessage = body.toString("UTF-8");
                    succes = true;
                } else {
                    // For example, a name conflict gives "409 Conflict".
                    returnMessage = httpConn.getResponseCode() + " " + httpConn.getResponseMessage();
                }
            } catch (Exception ex) {
                // A refused connection, for example, yields text beginning
                // "java.net.ConnectException", passed to onError.
                returnMessage = ex.toString();
            }

            // httpConn is still null only if building the URL threw, so this check guards the
            // disconnect.
            if (httpConn != null)
                httpConn.disconnect();
            return succes;
        }
    }
}
