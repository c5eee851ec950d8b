/*
 * Keeps one AuthState for the process and saves it as JSON under the "state" key of the private
 * "AuthState" preferences. getInstance builds the store on the first call; getCurrent loads the
 * state lazily and caches it in current. The update methods apply a response to that cached
 * object, and then replace writes it back. Every instance method is synchronized, so each read,
 * update and save runs without another call on the same store in between.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * The one AuthState of the app, kept in SharedPreferences in its JSON form.
 */
public class AuthStateStore {
    public static AuthStateStore instance = null;
    public SharedPreferences prefs;
    public AuthState current = null;

    public AuthStateStore(Context context) {
        prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
    }

    public static synchronized AuthStateStore getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the store holds no reference to the caller's
            // context.
            instance = new AuthStateStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Read once from preferences; an absent or unreadable entry gives an empty state.
     */
    public synchronized AuthState getCurrent() {
        if (current == null) {
            current = new AuthState();
            String json = prefs.getString("state", null);
            if (json != null) {
                try {
                    current = AuthState.jsonDeserialize(json);
                } catch (JSONException e) {
                    // On a parse failure, current stays the empty state made above, and later
                    // calls return that state.
                    e.printStackTrace();
                }
            }
        }
        return current;
    }

    public synchronized void replace(AuthState state) {
        // commit writes synchronously, so the JSON is stored before current changes and before the
        // method returns.
        prefs.edit().putString("state", state.jsonSerializeString()).commit();
        current = state;
    }

    public synchronized void updateAfterAuthorization(AuthorizationResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        replace(state);
    }

    public synchronized void updateAfterTokenResponse(TokenResponse response, AuthorizationException ex) {
        AuthState state = getCurrent();
        state.update(response, ex);
        replace(state);
    }
}
