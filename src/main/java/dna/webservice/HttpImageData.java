/*
 * Compresses a Bitmap to JPEG bytes and posts them, together with a JSON string, as a
 * multipart/form-data request on a background AsyncTask, then reports the server's text or an
 * error message to an HttpListener. openUrl stores the request in the queue field and the bytes in
 * imgData, then connect starts UploadTask. doInBackground reads those fields and leaves its
 * outcome in returnMessage and succes, which onPostExecute hands to parseRespone or responseError.
 * Each instance holds one request at a time, because a second openUrl call replaces queue and
 * imgData, which a running task also reads.
 */
package dna.webservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpImageData {

    HttpURLConnection httpConn = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    int httpRespCode;
    String httpResponseMessage;

    String CrLf = "\r\n";
    String twoHypens = "--";
    /**
     * Must match both the Content-Type header and the delimiter lines written in doInBackground,
     * or the server cannot split the parts.
     */
    String boundary = "---------------------------7d935033608e2";
    byte[] imgData = null;

    private String srvMessage;
    private String returnMessage;
    private String response;
    public boolean succes = false;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds this
     * object, and listener callbacks run on that thread.
     */
    public Handler handler = null;

    public HttpImageData() {

        handler = new Handler();
    }

    public void connect() {

        UploadTask mTask = new UploadTask();
        mTask.execute();
    }

    private QueueUrl queue;

    /**
     * The bitmap must not be null, since it is compressed here before any upload starts.
     */
    public void openUrl(HttpListener listener, String url, Bitmap bitmap, String filename, String jsonstring, int codeReq) {

        queue = new QueueUrl(listener, url, bitmap, filename, jsonstring, codeReq);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = new byte[16 * 1024];
            options.inSampleSize = 6;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 90 JPEG; the resulting bytes, not the Bitmap, are what gets uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            System.out.println(baos.size());

            imgData = baos.toByteArray();

            baos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Started only after imgData is filled, because the task streams that array.
        connect();

    }

    /**
     * The listener gets the whole response body as result, with a null dialog.
     */
    private void parseRespone(final String response, final QueueUrl q) {

        System.out.println(" -------- :" + response);
        handler.post(new Runnable() {
            public void run() {

                q.listener.onHttpResponse(q.codeReq, response, null);
            }
        });
    }

    private void responseError(final QueueUrl queue, final String message) {

        System.out.println(" -Error- :" + message);
        handler.post(new Runnable() {
            public void run() {

                queue.listener.onError(queue.codeReq, message, null);
            }
        });

    }

    public void disconnect() {

    }

    class QueueUrl {

        HttpListener listener;
        String url;
        Bitmap img;
        String filename;
        String jsonstring;
        int codeReq;

        public QueueUrl(HttpListener listener, String url, Bitmap img, String filename, String jsonstring, int codeReq) {
            this.listener = listener;
            this.url = url;
            this.img = img;
            this.filename = filename;
            this.jsonstring = jsonstring;
            this.codeReq = codeReq;
        }
    }

    /**
     * Ignores its varargs; all input comes from the outer queue and imgData fields.
     */
    private class UploadTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread with the succes value that doInBackground returned; the
            // listener call is then posted again through handler.
            if (result)
                parseRespone(returnMessage, queue);
            else
                responseError(queue, returnMessage);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            try {

                try {

                    URL url = new URL(queue.url);

                    System.out.println(" -Request Url- :" + queue.url);
                    System.out.println(" -Request Json- :" + queue.jsonstring);

                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setDoInput(true);
                    httpConn.setDoOutput(true);
                    httpConn.setUseCaches(false);

                    httpConn.setAllowUserInteraction(true);
                    httpConn.setReadTimeout(60000);
                    httpConn.setConnectTimeout(60000);

                    httpConn.setRequestMethod("POST");

                    httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    dos = new DataOutputStream(httpConn.getOutputStream());
                    // Each part opens with "--" plus the boundary; a blank line separates a part's
                    // headers from its body.
                    dos.writeBytes(twoHypens + boundary + CrLf);

                    dos.writeBytes("Content-Disposition: form-data; name=\"jsondata\"" + CrLf + CrLf);
                    dos.writeBytes(queue.jsonstring + CrLf);

                    dos.writeBytes(twoHypens + boundary + CrLf);

                    // ".jpg" is appended to the given name, so "photo" is sent as "photo.jpg".
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                            + queue.filename
                            + ".jpg\""
                            + CrLf);
                    dos.writeBytes("Content-Type: image/jpeg" + CrLf + CrLf);

                    // write the image data in 1 KB chunks
                    int bytesWritten = 0;
                    int byteSize = 1024;
                    do {
                        System.out.println("write:" + bytesWritten);
                        // Shrinks the last chunk to what remains; for 2500 bytes it writes 1024,
                        // 1024, then 452 and stops at 2500. An empty array writes zero bytes once
                        // and exits.
                        if (bytesWritten + byteSize > imgData.length)
                            byteSize = imgData.length - bytesWritten;

                        dos.write(imgData, bytesWritten, byteSize);
                        bytesWritten += byteSize;

                    } while (bytesWritten < imgData.length);

                    // The closing delimiter carries a trailing "--", marking the end of the
                    // multipart body.
                    dos.writeBytes(CrLf + twoHypens + boundary + twoHypens + CrLf);

                    System.out.println("--write done--");
                    // Reading the status code completes the request and waits for the server's
                    // reply.
                    httpRespCode = httpConn.getResponseCode();
                    httpResponseMessage = httpConn.getResponseMessage();

                    dos.flush();
                    dos.close();
                    // Only status 200 reads a body; any other code returns the HTTP status message
                    // as the error text.
                    if (httpRespCode == HttpURLConnection.HTTP_OK) {

                        try {
                            dis = new DataInputStream(httpConn.getInputStream());
                            srvMessage = "";
                            // readLine drops line endings, so the lines of the body are joined
                            // with nothing between them.
                            while ((response = dis.readLine()) != null) {
                                srvMessage += response;
                            }
                            returnMessage = srvMessage;

                            dis.close();
                            succes = true;
                        } catch (Exception e) {
                            succes = false;
                            returnMessage = e.getMessage();
                        }

                    } else {
                        succes = false;
                        returnMessage = httpResponseMessage;
                    }

                } catch (Exception ex) {
                    succes = false;
                    returnMessage = ex.getMessage();
                }
            } catch (Throwable t) {
            }

            // Closes the connection on both success and failure paths once it was opened.
            if (httpConn != null)
                httpConn.disconnect();
            return succes;
        }
    }

}
