/*
 * Runs an image search request off the main thread and sends the parsed JSON back to the keyboard.
 * doInBackground fetches the URL through fetchPage and parses the body; if parsing fails, it
 * fetches and parses once more. onPostExecute passes the result to showResults on the UI thread,
 * which chooses between a failure callback, an error message, a no-results message or displaying
 * the "items" array. The keyboard is held through a WeakReference, so keyboardRef.get() returns
 * null once the keyboard has been collected. fetchPage also writes the shared static statusCode.
 */
package in.lorverex.imagesearchkeyboard;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import in.lorverex.imagesearchkeyboard.model.SearchState;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSearchTask extends AsyncTask<Void, Void, JSONObject>{

    private WeakReference<ImageKeyboard> keyboardRef;
    private String url;
    /**
     * Static, so every fetchPage call shares it: it is set to 603 on an unknown host and to 200
     * when a body is read to its end, and any other outcome keeps the previous value.
     */
    public static int statusCode;

    ImageSearchTask(ImageKeyboard keyboard, String url) {
        keyboardRef = new WeakReference<ImageKeyboard>(keyboard);
        this.url = url;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {

        JSONObject json = null;
        // fetchPage returns null on any connection or read failure, which leaves json null and
        // makes showResults report a failed search.
        String s = fetchPage(url);
        if (s != null) {
            try {
                json = new JSONObject(s);
            } catch (Exception e) {
                e.printStackTrace();
                Log.wtf("SearchTask",e.getMessage());
                // The retry fetches the page again rather than reparsing the same text, and any
                // failure here leaves json null.
                try {
                    s = fetchPage(url);
                    json = new JSONObject(s);
                }catch (JSONException e1) {
                    e1.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    FirebaseCrash.report(e1);
                }
            }
        }
        return json;
    }

    protected void showResults(JSONObject json) {
        try {
            // A null result calls onSearchFailed, and any exception from a collected keyboard is
            // ignored here.
            if (json == null){
                try{
                    keyboardRef.get().onSearchFailed();
                }
                catch (Exception e){

                }
            }
            else if (json.has("error")){
                FirebaseCrash.log(json.getString("error"));
                keyboardRef.get().onSearchFailed();
                keyboardRef.get().showMessage(json.getString("error"), false);
            }
            else if (!json.has("items")){
                keyboardRef.get().showMessage("No results were found", false);
            }
            else {
                // The array is kept in SearchState so that code outside this task can read the
                // latest results.
                SearchState.jsonResults = json.getJSONArray("items");
                keyboardRef.get().displayImages(SearchState.jsonResults);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        } catch (NullPointerException ne){
            ne.printStackTrace();
            Log.wtf("SearchTask",ne.toString());
        } catch (Exception e){
            e.printStackTrace();
            Log.wtf("SearchTask",json.toString());
            FirebaseCrash.report(e);
        }
    }


    /**
     * Returns the response body as a UTF-8 string, "" for an empty body, or null when connecting
     * or reading fails. It sends browser-style Accept headers with 5000 ms connect and read
     * timeouts.
     */
    public static String fetchPage(String urlString) {

        boolean success = false;
        boolean checkResponse = false;
        InputStream input = null;
        URLConnection conn = null;
        StringBuilder sb = null;

        try {

            URL url = new URL(urlString);
            conn = url.openConnection();
            conn.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
            conn.addRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            conn.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn instanceof HttpURLConnection) {
                final HttpURLConnection httpConnection = (HttpURLConnection) conn;
                httpConnection.setInstanceFollowRedirects(true);

                // getResponseCode sends the request. HttpURLConnection follows redirects by itself
                // only within one protocol, so a 301, 302 or 303 that still arrives here is
                // followed by hand, for one hop only.
                final int responseCode = httpConnection.getResponseCode();
                final boolean needRedirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                if (needRedirect) {
                    String redirectLocation = httpConnection.getHeaderField("Location");
                    String setCookie = httpConnection.getHeaderField("Set-Cookie");
                    // The new connection gets the first response's Set-Cookie value as its Cookie
                    // header, and the headers are set again because they do not carry over to a
                    // new connection.
                    conn = new URL(redirectLocation).openConnection();
                    httpConnection.disconnect();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Cookie", setCookie);
                    conn.addRequestProperty("Accept-Language", "en-us,en;q=0.5");
                    conn.addRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    conn.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
                }
            }

            conn.connect();
            input = conn.getInputStream();
            success = true;
            checkResponse = true;
        } catch (Throwable e) {
            if (e instanceof SocketTimeoutException) {
                // a timeout skips the response code query
            } else if (e instanceof UnknownHostException) {
                // not an HTTP status; marks an unresolved host
                statusCode = 603;
                checkResponse = true;
            } else if (e instanceof SocketException) {
                String message = e.getMessage();
                // Of the socket errors, only connection resets lead to the response code query.
                checkResponse = message != null && message.contains("ECONNRESET");
            } else if (e instanceof FileNotFoundException) {
                checkResponse = true;
            }else {
                checkResponse = true;
            }
            Log.e("SearchTask", e.toString());
        }

        // The response code is fetched and discarded, and any failure is only logged.
        if (checkResponse && conn != null && conn instanceof HttpURLConnection) {
            try {
                ((HttpURLConnection) conn).getResponseCode();
            } catch (Exception e) {
                Log.e("SearchTask", e.toString());
            }
        }

        if (input != null) {
            try {
                byte[] buffer = new byte[32768];

                // Reads 32 KB chunks until end of stream (-1), which sets statusCode to 200. A
                // read of 0 or any exception sets success to false, so null is returned.
                while (success) {
                    int read;
                    try {
                        read = input.read(buffer);
                        if (read > 0) {
                            if (sb == null) sb = new StringBuilder();
                            sb.append(new String(buffer, 0, read, "UTF-8"));
                        } else if (read == -1) {
                            statusCode = 200;
                            success = true;
                            break;
                        } else {
                            success = false;
                        }
                    } catch (Throwable e) {
                        success = false;
                        Log.e("SearchTask", e.toString());
                        break;
                    }
                }
            } catch (Throwable e) {
                success = false;
                Log.e("SearchTask", e.toString());
            }

        }

        // The stream is closed whether or not reading succeeded.
        if (input != null) {
            try {
                input.close();
            } catch (Throwable e) {
                Log.e("SearchTask", e.toString());
            }
        }

        // An empty body reads as "", not as a failure.
        return success ? (sb == null ? "" : sb.toString()) : null;
    }

    /**
     * Runs on the UI thread, so showResults may touch the keyboard's views.
     */
    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        showResults(jsonObject);
    }
}
