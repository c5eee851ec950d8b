/*
 * Fetches a URL's body over HTTP on a background thread and hands it, with a caller tag, to
 * onResult on the main thread. Each FetchTask attempt goes through requestWithRetry, which runs
 * the request and, on a non-200 status with an Authorization value, may retry once with a newer
 * token from getCurrentToken, waiting up to about six seconds for one to appear. getCurrentToken,
 * shouldRetry and onResult are hooks for subclasses; the base versions return no token and never
 * retry. The generation counter is the shared state: bumpGeneration increments it and wakes any
 * thread waiting for a token so it stops.
 */
package app.theme;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.image.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A base class to perform a network request.
 */
public class HttpRequester {
    public final String tag = getClass().getName();
    /**
     * Incremented by bumpGeneration; each Response records the value at creation so a token wait
     * in requestWithRetry can tell it was cancelled.
     */
    public int generation = 0;

    /**
     * Holds one request's state across attempts: the Authorization value sent, the last status
     * with body or error text, and whether a transport failure happened or the one token refresh
     * was already used.
     */
    public class Response {
        public String body;
        public String error;
        /**
         * Stays -1 until a response code has been read.
         */
        public int statusCode = -1;
        public boolean failed = false;
        public String tag;
        public boolean tokenRefreshed = false;
        public String requestAuth;
        public int startGeneration;

        public Response(String auth) {
            requestAuth = auth;
            startGeneration = generation;
        }

        public Response(String auth, String tag) {
            requestAuth = auth;
            this.tag = tag;
            startGeneration = generation;
        }

        /**
         * Only status 200 fills body; any other code, including other 2xx codes, puts the text in
         * error, so statusCode must be set before this is called.
         */
        public void storeResponse(String response) {
            if (statusCode == HttpURLConnection.HTTP_OK) {
                body = response;
            }
            else {
                error = response;
            }
        }
    }

    public String getCurrentToken() {
        return null;
    }

    /**
     * Subclasses decide from the sent auth, status and error body whether a new token could help;
     * the default false makes requestWithRetry return after the first attempt.
     */
    public boolean shouldRetry(String auth, int statusCode, String error) {
        return false;
    }

    /**
     * Runs r once, then for a non-200 result retries at most once with a different token. If the
     * token already changed it retries at once; if not, it polls every 500 ms for 12 rounds (6 s),
     * stopping on a new token, a generation change or an interrupt. tokenRefreshed blocks a second
     * refresh on later calls with the same Response.
     */
    public void requestWithRetry(Response resp, Runnable r) {
        resp.failed = false;
        if (r == null) return;
        r.run(); // Initial call

        if (resp != null && resp.statusCode != HttpURLConnection.HTTP_OK) {
            if (resp.requestAuth == null || resp.tokenRefreshed || !shouldRetry(resp.requestAuth, resp.statusCode, resp.error))
                return; // We don't handle retry for this request

            // Token may be old;
            String currentToken = getCurrentToken();
            if (resp.requestAuth == null || resp.requestAuth.equals(currentToken)) {
                // Current token is still bad
                // Poll for up to 6 seconds to see if it updates
                for (int count = 0; count < 12; count++) {
                    try {
                        // wait needs this object's monitor; bumpGeneration's notifyAll on the same
                        // monitor ends the wait early.
                        synchronized (this) {
                            wait(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restores the interrupt flag for the caller and gives up without a retry.
                        Thread.currentThread().interrupt();
                        return;
                    }

                    // Any bump since the Response was created means the wait is cancelled, and no
                    // retry is made.
                    if (generation != resp.startGeneration) {
                        // Cancelled
                        break;
                    }

                    // Try again
                    currentToken = getCurrentToken();
                    if (resp.requestAuth != null && !resp.requestAuth.equals(currentToken)) {
                        resp.requestAuth = currentToken;
                        resp.tokenRefreshed = true;
                        r.run();
                        return;
                    }
                }
                // Gave up
            } else {
                // Try once with new token
                resp.requestAuth = currentToken;
                resp.tokenRefreshed = true;
                r.run();
            }
        }
    }

    public void onResult (String tag, String result) {
        throw null;
    }

    /**
     * Increments before notifying, so a woken waiter sees the new generation and leaves its
     * polling loop.
     */
    public void bumpGeneration() {
        generation++;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * params[0] is the URL; a missing or empty one returns "" without touching the network.
     */
    public class FetchTask extends AsyncTask<String, Void, String> {
        public String taskTag = "";
        public String authHeader = null;

        public FetchTask (String tag) {
            taskTag = tag;
        }

        public FetchTask(String tag, String auth) {
            taskTag = tag;
            // An empty auth string counts as none, so no Authorization header is sent.
            if (!TextUtils.isEmpty(auth)) {
                authHeader = auth;
            }
        }

        @Override
        public String doInBackground(String... params) {
            Logger.log(tag, "taskTAG: " + taskTag);
            String result = "";
            if (params.length == 0) return result;
            final String urlString = params[0];
            if (urlString == null || urlString.length() == 0) {
                return result;
            }
            try {
                final URL url = new URL(urlString);
                final Response response = new Response(authHeader);
                // Up to three rounds on the same Response, each of which may run the request
                // twice, so at most six connections; only a non-failed 200 ends the loop early,
                // otherwise the result stays "".
                for (int count = 0; count < 3; count++) {
                    requestWithRetry(response, new Runnable( ) {
                        public void run( ) {
                            HttpURLConnection urlConnection = null;
                            BufferedReader br = null;
                            try {
                                StringBuilder sb = new StringBuilder();
                                urlConnection = (HttpURLConnection) url.openConnection();
                                urlConnection.setConnectTimeout(10000);
                                urlConnection.setReadTimeout(10000);
                                if (response.requestAuth != null) {
                                    urlConnection.setRequestProperty("Authorization", response.requestAuth);
                                }
                                // getResponseCode sends the request, with 10 s connect and read
                                // timeouts applied.
                                response.statusCode = urlConnection.getResponseCode();
                                InputStream is;
                                // Non-200 bodies come from the error stream so their text still
                                // reaches storeResponse as error.
                                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                                    is = urlConnection.getInputStream();
                                } else {
                                    is = urlConnection.getErrorStream();
                                }
                                // Lines are appended without separators, so newlines in the body
                                // are dropped.
                                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                                response.storeResponse(sb.toString());
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception, including a timeout, marks the attempt failed;
                                // statusCode keeps whatever was last read.
                                response.failed = true;
                            } finally {
                                if (br != null) {
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (urlConnection != null) {
                                    urlConnection.disconnect();
                                }
                            }
                        }});
                    if (!response.failed && response.statusCode == HttpURLConnection.HTTP_OK) {
                        // Fetch succeeded
                        result = response.body;
                        break;
                    }
                }
            }
            catch (IOException e) {
                // A malformed URL raises MalformedURLException, an IOException, so it ends here
                // and "" is returned.
                e.printStackTrace();
            }
            Log.d(tag, "(" + taskTag + ") Result: " + result);
            return result;
        }

        /**
         * Runs on the main thread: the result is re-decoded as UTF-8 and passed to onResult with
         * this task's tag.
         */
        @Override
        public void onPostExecute(String result) {
            try {
                byte[] bytes = result.getBytes();
                result = new String(bytes, "UTF-8");
                onResult(taskTag, result);
            } catch (UnsupportedEncodingException e) {
                Log.e("utf8", "conversion", e);
            }
        }
    }
}
