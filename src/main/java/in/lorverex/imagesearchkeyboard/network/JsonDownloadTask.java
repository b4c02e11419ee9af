/*
 * Fetches a URL in the background, parses the body as a JSON object and passes it to a
 * JsonCallback on the UI thread. The callback receives null when the status is not 200, the
 * connection fails or the body is not a JSON object. Only the first params element is used.
 */
package in.lorverex.imagesearchkeyboard.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonDownloadTask extends AsyncTask<String, Void, JSONObject>{

    public interface JsonCallback {
        void onJson(JSONObject json);

    }

    private JsonCallback callback;

    public JsonDownloadTask(JsonCallback callback) {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {

        HttpURLConnection urlConnection = null;
        JSONObject result = null;
        String url = params[0];

        try {
            URL requestUrl = new URL(url);

            urlConnection = (HttpURLConnection) requestUrl
                    .openConnection();

            StringBuilder sb = new StringBuilder();

            // Any status other than 200 returns null without reading the body.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(), "utf-8"));

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings. Appending "\n" puts a break back between
                    // lines, which JSON treats as whitespace.
                    sb.append(line).append("\n");
                }
                reader.close();

                try {
                    // A body that does not parse leaves result null.
                    result = new JSONObject(sb.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        deliverResult(result);
    }

    /**
     * deliverResult is protected, so a subclass can reroute the result instead of calling the
     * callback.
     */
    protected void deliverResult(JSONObject result){
        callback.onJson(result);
    }

}
