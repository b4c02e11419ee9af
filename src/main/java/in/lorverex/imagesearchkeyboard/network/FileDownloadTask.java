/*
 * Downloads a URL to a file in the background and reports to a Listener on the UI thread. The
 * parameters are the URL, the destination path and a request id as a decimal string. The id is
 * passed through unchanged so callers can match callbacks to requests. The listener receives
 * destPath after a complete 200 download and "ERROR" in every other case.
 */
package in.lorverex.imagesearchkeyboard.network;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, Void, String> {

    public interface Listener{
        void onDownloaded(String path, int requestId);
    }

    private Listener listener;
    int requestId;

    public FileDownloadTask(Listener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {

        String filePath = "ERROR";
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        String url = params[0];
        String destPath = params[1];
        // It is parsed outside the try, so a non-numeric id throws out of doInBackground instead
        // of yielding "ERROR".
        requestId = Integer.parseInt(params[2]);

        try {
            URL requestUrl = new URL(url);

            urlConnection = (HttpURLConnection) requestUrl
                    .openConnection();

            File file = new File(destPath);

            // For error statuses such as 404, getInputStream throws, and the catch leaves filePath
            // at "ERROR".
            InputStream inputStream = urlConnection.getInputStream();

            //create a buffer...
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The file is created or truncated only once a 200 response has arrived, so an
                // error or failed connection leaves what is already at destPath.
                fileOutput = new FileOutputStream(file);

                // Copying stops at end of stream (-1) and also on a read of 0.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }

                fileOutput.close();
                // Success is marked only after the whole body has been written and the stream
                // closed.
                filePath = "SUCCESS";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            // This covers exceptions thrown mid-copy. Closing again after the normal close has no
            // further effect on a FileOutputStream.
            if (fileOutput != null){
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath.equals("SUCCESS") ? destPath : "ERROR";
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    /**
     * deliverResult is a separate protected hook, so a subclass can change how the result reaches
     * the listener.
     */
    protected void deliverResult(String path){
        listener.onDownloaded(path, requestId);
    }
}
