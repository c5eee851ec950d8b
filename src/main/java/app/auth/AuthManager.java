/*
 * Runs an OAuth authorization-code login on Android through the AppAuth library and publishes the
 * outcome through LiveData. The constructor may decode a Base64 token, and initialize() must run
 * next, because it creates the configuration, the auth state store, the default authorization
 * request and the AuthorizationService that every later call uses. openLoginPage() sends the user
 * to a login URL built from that request. The redirect then comes back through handleDeepLink() or
 * handleAuthResponse(), which checks the state, records the response, exchanges the code for
 * tokens and ends in finishTokenExchange(). Observers read the access token, the authorized flag
 * and the session details from the three LiveData fields.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.MutableLiveData;

import app.image.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

import streamplayer.auth.Configuration;

public class AuthManager {
    public static       String     TAG             = "a";
    public              Context      context       = null;
    /**
     * Stays -1 unless the constructor gets a value above zero, and initialize() picks the
     * Configuration constructor from it.
     */
    public              int         configId      = -1;  // 看具体项目使用
    public static       String       BEARER_PREFIX          = "Bearer ";
    public              Configuration   configuration;
    /**
     * UTF-8 text decoded from the constructor's bearToken; initialize() hands it to the
     * configuration when it is not null.
     */
    public              String          decodedToken = null;
    public              AuthStateStore authStore;
    public              AuthorizationService authService;
    public              AuthorizationRequest authRequest;
    public              MutableLiveData<String> accessTokenLiveData    = new MutableLiveData<>();
    public              MutableLiveData<Boolean> authorizedLiveData    = new MutableLiveData<>();
    public              MutableLiveData<SessionInfo> sessionLiveData   = new MutableLiveData<>();
    public WebViewListener webViewListener;

    /**
     * A context that implements WebViewListener gets the login page in its own web view instead of
     * a Custom Tab.
     */
    public AuthManager(Context context, int configId, String bearToken) {
        this.context = context;
        if (context instanceof WebViewListener) {
            this.webViewListener = (WebViewListener) context;
        }
        if (configId > 0) {
            this.configId = configId;
        }
        if (bearToken != null) {
            try {
                // pad the Base64 input to a multiple of 4 characters
                if (bearToken.length() % 4 != 0) {
                    // Base64 input must be a multiple of 4 characters, so the missing count is
                    // added as '=' padding; a 10-character token gives 10 % 4 = 2, so v = 2 and
                    // two '=' are appended.
                    int v = 4 - bearToken.length() % 4;
                    for (int i = 0;i<v;i++) {
                        bearToken = bearToken + "=";
                    }
                }
                decodedToken = new String(Base64.decode(bearToken, Base64.DEFAULT), "UTF-8");
            }catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Snapshot of the current tokens and user that publishAuthorized() posts to sessionLiveData.
     */
    public class SessionInfo {
        public String accessToken;
        public String refreshToken;
        public String clientId;
        public String username;
        public Long expirationTime;

        public SessionInfo(String accessToken, String refreshToken, String clientId, String username, Long expirationTime) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.clientId = clientId;
            this.username = username;
            this.expirationTime = expirationTime;
        }
    }

    public interface WebViewListener {
        void startWebView(String loginurl);
    }

    public final String buildParam(@NonNull String paramName, @NonNull String content) {
        String param = "";
        try {
            // Each parameter starts with '&' because buildLoginUrl appends them after a fixed base
            // query. If encoding fails, an empty string is returned and the parameter is dropped
            // from the URL.
            param = "&" + paramName + "=" + URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return param;
    }

    /**
     * Replaces the stored auth state with a fresh one that keeps only the service
     * configuration and the last registration response.
     */
    @MainThread
    public void resetAuthState() {
        // Nothing can be reset before initialize() has created the store.
        if (authStore == null) {
            return;
        }
        AuthState authState = authStore.getCurrent();
        AuthorizationServiceConfiguration configuration = authState.getAuthorizationServiceConfiguration();
        // Without a service configuration the stored state is left as it is, but the access token
        // LiveData is still cleared below.
        if (configuration != null) {
            AuthState freshState = new AuthState(configuration);
            RegistrationResponse lastRegResponse = authState.getLastRegistrationResponse();
            if (lastRegResponse != null) {
                freshState.update(lastRegResponse);
            }
            authStore.replace(freshState);
        }
        accessTokenLiveData.postValue(null);
    }

    /**
     * Accepts only a redirect with a non-empty "code" query parameter. It passes a null verifier,
     * so the request built in initialize() is kept and its state must match the redirect's.
     */
    public boolean handleDeepLink(Intent intent) {
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        Logger.log(TAG, "deeplink:" + data);
        String code = data.getQueryParameter("code");
        String state = data.getQueryParameter("state");
        if (TextUtils.isEmpty(code)) return false;
        handleAuthResponse(data, null, intent);
        return true;
    }

    public static String withBearer(String token) {
        // Null or empty tokens come back unchanged; "abc" becomes "Bearer abc".
        if (TextUtils.isEmpty(token)) {
            return token;
        }
        return BEARER_PREFIX + token;
    }

    public static void handleTokenResponse(AuthManager manager, TokenResponse tokenResponse, AuthorizationException authException) {
        manager.finishTokenExchange(tokenResponse, authException);
    }

    /**
     * Reads the username from the "user" entry of the last token response, parsed as JSON. Any
     * failure there, such as a missing response or entry or bad JSON, leaves the username empty
     * and still publishes the tokens. Needs initialize() first, because configuration supplies the
     * client id.
     */
    public final void publishAuthorized() {
        String username = "";
        try {
            String user = authStore.getCurrent()
                                   .getLastTokenResponse().additionalParameters.get("user");
            JSONObject jsonObject = new JSONObject(user);
            username = jsonObject.getString("username");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.log(TAG, "displayAuthorized");
        Logger.log(TAG, "displayAuthorized:" + authStore);
        Logger.log(TAG, "username:" + username);
        accessTokenLiveData.postValue(authStore.getCurrent()
                                               .getAccessToken());
        sessionLiveData.postValue(new SessionInfo(authStore.getCurrent()
                                                           .getAccessToken(), authStore
                .getCurrent()
                .getRefreshToken(), configuration.getClientId(), username, authStore
                .getCurrent()
                .getAccessTokenExpirationTime()));
    }

    public final void showLoading(String message) {
        Logger.log(TAG, "displayLoading:" + message);
    }

    public final void showNotAuthorized(String message) {
        Logger.log(TAG, "displayNotAuthorized:" + message);
    }

    @MainThread
    public final void exchangeCode(AuthorizationResponse response) {
        showLoading("Exchanging authorization code");
        // Forwards the token result to finishTokenExchange through the static helper, then posts
        // false to authorizedLiveData whatever the outcome.
        performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(@Nullable TokenResponse resp, @Nullable AuthorizationException ex) {
                handleTokenResponse(AuthManager.this, resp, ex);
                authorizedLiveData.postValue(false);
            }
        });
    }

    /**
     * Builds the request with "bearer" as the response type and the redirect URI from a string
     * resource. When codeVerifier is null, the verifier that the AppAuth builder makes itself is
     * kept, and with it the state and code challenge that openLoginPage() sends.
     */
    public final AuthorizationRequest createAuthRequest(String codeVerifier) {
        // 跳转到登陆页面后通过redirectUri重新跳跃回来
        Uri authorizeEndpoint = configuration.getAuthEndpointUri();
        Uri tokenEndpoint = configuration.getTokenEndpointUri();
        Logger.log(TAG, "authUri:" + authorizeEndpoint + " tokenUri:" + tokenEndpoint);
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(new AuthorizationServiceConfiguration(authorizeEndpoint, tokenEndpoint, null), configuration.getClientId(), "bearer", Uri.parse(context.getString(app.resources.StringResources.auth_redirect_full_link)));
        builder.setScope(configuration.getScope());

        if (codeVerifier != null) {
            builder.setCodeVerifier(codeVerifier);
        }
        return builder.build();
    }

    public String buildLoginUrl(String loginBaseUrl, String redirectUri, String state, String codeChallenge, String codeChallengeMethod) {
        // The fixed base query from resources follows '?', so every optional parameter is added
        // with a leading '&'. URLEncoder turns a redirect of "a b" into "a+b".
        String uri =loginBaseUrl + "?" +context.getString(app.resources.StringResources.auth_base_param);
        if (redirectUri != null) {
            uri += buildParam("redirect_uri", redirectUri);
        }
        if (configuration != null && configuration.getClientId() != null) {
            uri += buildParam("client_id", configuration.getClientId());
        }
        if (state != null) {
            uri += buildParam("state", state);
        }
        // PKCE values are sent only as a pair; a challenge without a method adds neither.
        if (codeChallenge != null && codeChallengeMethod != null) {
            uri += buildParam("code_challenge", codeChallenge);
            uri += buildParam("code_challenge_method", codeChallengeMethod);
        }
        return  uri;
    }

    public String getCodeVerifierChallenge() {
        // These getters read authRequest, so they need initialize() or a later createAuthRequest()
        // first.
        return authRequest.codeVerifierChallenge;
    }

    public String getCodeVerifierChallengeMethod() {
        return  authRequest.codeVerifierChallengeMethod;
    }

    public String getRedirectUri() {
        return  authRequest.redirectUri.toString();
    }

    @WorkerThread
    public final void finishTokenExchange(TokenResponse response, AuthorizationException ex) {
        // The store is updated before checking, so isAuthorized() reflects this response. The
        // error code is appended only when an exception came with it.
        authStore.updateAfterTokenResponse(response, ex);
        if (!authStore.getCurrent()
                   .isAuthorized()) {
            showNotAuthorized("Authorization Code exchange failed " + (
                    (ex != null) ? ex.error : ""));
            Logger.log(TAG, "displayNotAuthorized detail:" + ex);
        } else {
            publishAuthorized();
        }
    }

    public void initialize() {
        // The id constructor is used only when configId is zero or more; the default -1 falls back
        // to Configuration(context).
        configuration = configId >= 0 ? new Configuration(context, configId) : new Configuration(context);
        if (decodedToken != null) {
            configuration.setToken(decodedToken);
        }
        authStore = AuthStateStore.getInstance(context);
        accessTokenLiveData.postValue(authStore.getCurrent()
                                               .getAccessToken());
        authRequest = createAuthRequest(null);
        // Calling initialize() again disposes the earlier service before replacing it.
        if (authService != null) authService.dispose();
        authService = new AuthorizationService(context, new AppAuthConfiguration.Builder().setConnectionBuilder(configuration.getConnectionBuilder())
                                                                                          .build());
    }

    public void openLoginPage() {
        // The state and challenge come from authRequest, so handleAuthResponse can later match the
        // redirect's state against the same request.
        String uri = buildLoginUrl(context.getString(app.resources.StringResources.auth_login_domain), getRedirectUri(),
                authRequest.state, getCodeVerifierChallenge(), getCodeVerifierChallengeMethod());
        Logger.log(TAG, "open page:" + uri);
        if (webViewListener == null) {
            CustomTabsIntent.Builder builder = authService.createCustomTabsIntentBuilder(
                    Uri.parse(uri));
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(uri));
        } else {
            webViewListener.startWebView(uri);
        }

    }

    @MainThread
    public final void performTokenRequest(TokenRequest request, AuthorizationService.TokenResponseCallback callback) {
        // Client authentication comes from the stored auth state; if its method is unsupported, no
        // request is sent.
        ClientAuthentication clientAuthentication;
        try {
            clientAuthentication = authStore.getCurrent()
                                            .getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
            Logger.error(TAG, "Token request cannot be made, "
                    + "client authentication for the token "
                    + "endpoint could not be constructed (%s)", ex);
            showNotAuthorized("Client authentication method is unsupported");
            // The callback is never invoked on this path, so authorizedLiveData is cleared here.
            authorizedLiveData.postValue(false);
            return;
        }
        authService.performTokenRequest(request, clientAuthentication, callback);
    }

    public final void handleAuthResponse(Uri uri, String codeVerifier, Intent tokenIntent) {
        // An already authorized state just republishes its tokens, and the redirect is ignored.
        if (authStore.getCurrent()
                     .isAuthorized()) {
            // 检查token状态
            publishAuthorized();
            return;
        }
        // 创建authState的时候需要跟发起认证时的codeVerifier保持一致
        boolean requestReplaced = false;
        // A verifier different from the current request's means the login started with another
        // verifier, so the request is rebuilt with it. The PKCE exchange needs the same verifier
        // that produced the challenge.
        if (codeVerifier != null && !codeVerifier.equals(authRequest.codeVerifier)) {
            authRequest = createAuthRequest(codeVerifier);
            requestReplaced = true;
        }
        if (authRequest != null) {
            String state = uri.getQueryParameter("state");
            // A rebuilt request carries its own state, which cannot match the redirect, so the
            // state check runs only when the original request is kept.
            if (!requestReplaced && !TextUtils.equals(authRequest.state, state)) {
                showNotAuthorized("Authorization state does not match the request");
                authorizedLiveData.postValue(false);
                return;
            }
            AuthorizationResponse response = new AuthorizationResponse.Builder(authRequest).fromUri(uri)
                                                                                           .build();
            // An error carried by the intent is recorded in the store before the branches below
            // use it.
            AuthorizationException exception = AuthorizationException.fromIntent(tokenIntent);
            if (exception != null) {
                authStore.updateAfterAuthorization(response, exception);
            }
            // True is posted before the code is checked, so on the failure branches observers see
            // true followed by false.
            authorizedLiveData.postValue(true);
            // update existing auth token
            if (response.authorizationCode != null) {
                // The store records the authorization response before exchangeCode starts the
                // token request. The token callback later posts false.
                authStore.updateAfterAuthorization(response, exception);
                exchangeCode(response);
            } else if (exception != null) {
                showNotAuthorized("Authorization flow failed: " + exception.getMessage());
                Logger.log(TAG, "displayNotAuthorized detail:" + exception);
                authorizedLiveData.postValue(false);
            } else {
                showNotAuthorized("No authorization state retained - reauthorization required");
                authorizedLiveData.postValue(false);
            }
        }
    }

    /**
     * Releases the AuthorizationService; later calls that use authService need initialize() to
     * create a new one.
     */
    public void dispose() {
        if (authService != null) {
            authService.dispose();
        }
    }
}
