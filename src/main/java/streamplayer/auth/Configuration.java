package streamplayer.auth;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.connectivity.ConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import app.resources.AuthConfigId;

/**
 * Sign-in endpoints and scope, read from a raw JSON resource (auth_config unless another id is
 * given). The client id is not in the file: AuthManager hands it over through setToken.
 */
public class Configuration {
    public String clientId = null;
    public Uri authEndpointUri = null;
    public Uri tokenEndpointUri = null;
    public String scope = null;

    public Configuration(Context context) {
        this(context, AuthConfigId.auth_config);
    }

    public Configuration(Context context, int rawId) {
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JSONObject config = new JSONObject(sb.toString());
            authEndpointUri = Uri.parse(config.getString("authorization_endpoint_uri"));
            tokenEndpointUri = Uri.parse(config.getString("token_endpoint_uri"));
            scope = config.getString("authorization_scope");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    public String getClientId() {
        return clientId;
    }

    public Uri getAuthEndpointUri() {
        return authEndpointUri;
    }

    public Uri getTokenEndpointUri() {
        return tokenEndpointUri;
    }

    public String getScope() {
        return scope;
    }

    public void setToken(String token) {
        clientId = token;
    }

    /**
     * Opens the token endpoint's connection with a 10 s connect timeout, on whatever scheme the
     * configured URI has.
     */
    public ConnectionBuilder getConnectionBuilder() {
        return new ConnectionBuilder() {
            @Override
            public HttpURLConnection openConnection(Uri uri) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(10000);
                return connection;
            }
        };
    }
}
