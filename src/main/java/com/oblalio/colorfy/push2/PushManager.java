/*
 * Sends HTTP requests to the configured API on a background pool, optionally signed with OAuth
 * 1.0a, and reports each outcome through a PushCallback. send builds a task with prepareTask, and
 * enqueue hands it to the executor that start creates. The task calls executeRequest, which
 * obtains tokens, signs, sends, verifies and clears tokens on 401, then updates per-tag cache
 * state and calls the callback. Token fields are written under the lock on this and persisted in
 * the "oauth" preferences, with token and secret encrypted by the AesCipherProvider ciphers and
 * Base64-encoded. Tag states and recent urls are shared between threads under the tagStates lock.
 */
package com.oblalio.colorfy.push2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.f.a.crypto.AesCipherProvider;

import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.scribe.builder.OAuth10aClientBuilder;
import org.scribe.model.CheckedResponse;
import org.scribe.model.ExpiringToken;
import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuth10aClient;

@SuppressLint("DefaultLocale")
public class PushManager {

    /**
     * Keys at, as and ae hold the access token, its secret and its expiry; rt, rs and re hold the
     * same for the refresh token.
     */
    private SharedPreferences prefs;
    /**
     * Device ANDROID_ID, sent as the userId extra parameter when requesting a refresh token.
     */
    private String userId;
    private ExpiringToken accessToken;
    private ExpiringToken refreshToken;
    /**
     * Maps tag objects (compared by equals and hashCode) to their cache state; read and written
     * only while holding its own lock.
     */
    HashMap<Object, CacheEntry> tagStates = new HashMap<>();
    /**
     * Relative urls of recent successful tagged requests, oldest first; also guarded by the
     * tagStates lock.
     */
    ArrayList<String> recentUrls = new ArrayList<>();

    private String userAgent;

    private OAuth10aClient client;
    /**
     * Null until start runs; replaced with a new pool when it rejects a task.
     */
    private ExecutorService executor;
    private ConnectivityManager connectivityManager;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    ApiConfig apiConfig;

    public PushManager(Context context, ApiConfig apiConfig) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
        encryptCipher = AesCipherProvider.getEncryptCipher(context);
        decryptCipher = AesCipherProvider.getDecryptCipher(context);
        client = new OAuth10aClientBuilder()
                .provider(new OAuthProvider(apiConfig.getBaseUrl()))
                .apiKey(apiConfig.getApiKey())
                .apiSecret(apiConfig.getApiSecret())
                .build();
        userAgent = buildUserAgent(context);
        userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        this.apiConfig = apiConfig;
    }

    /**
     * Joins the system http.agent and the app tag with a space. If reading the package info
     * throws, the app part stays empty, while a system agent read before it is kept.
     */
    private static String buildUserAgent(Context context) {
        String systemAgent = "";
        String appAgent = "";
        try {
            systemAgent = System.getProperty("http.agent");
            appAgent = "ColorfyAndroid_v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return systemAgent + " " + appAgent;
    }

    /**
     * When the response is corrupted, the status code is left out, e.g. "Corrupted: x - y" versus
     * "404: x - y".
     */
    private static String describeError(CheckedResponse response) {
        if (response.isCorrupted()) {
            return String.format(Locale.US, "Corrupted: %s - %s", response.getMessage(), response.getBody());
        } else {
            return String.format(Locale.US, "%d: %s - %s", response.getCode(), response.getMessage(), response.getBody());
        }
    }

    /**
     * Posts to url relative to the base url. As a POST, it is never answered from the tag cache,
     * and on success it marks every given tag stale. successStatus is the exact status code that
     * counts as success.
     */
    public void send(String url, PushRequest request, PushMode mode, int successStatus, PushCallback callback, Object... tags) {
        enqueue(prepareTask(url, request, Verb.POST, mode, -1L, successStatus, callback, tags));
    }

    /**
     * Must run before send. Otherwise executor is null, the execute call in enqueue fails inside
     * its try, and the task is only logged.
     */
    public void start() {
        ensureExecutor();
    }

    /**
     * Only a GET with at least one tag can be answered from the cache, and only its first tag is
     * consulted. A cache hit yields a task that just calls onCached.
     */
    private Runnable prepareTask(String url, PushRequest request, Verb verb, PushMode mode, long cacheTime, int successStatus, PushCallback callback, Object... tags) {
        boolean requestNeeded = true;
        if (verb == Verb.GET && tags != null && tags.length >= 1) {
            // Tasks update the tag state on pool threads, under the same lock.
            synchronized (tagStates) {
                CacheEntry state = tagStates.get(tags[0]);
                if (state != null) {
                    // For example, cacheTime 60000 stored at time T gives expiresAt T+60000. A GET
                    // for the same url at T+30000 is skipped, and one at T+70000 runs again.
                    long now = new Date().getTime();
                    // A request is skipped only when the entry is not stale, has not expired
                    // (expiresAt of 0 or below never expires), and this url is in recentUrls.
                    requestNeeded = state.stale || (state.expiresAt > 0 && state.expiresAt < now) || !this.recentUrls.contains(url);
                }
            }
        }
        if (requestNeeded) {
            return newRequestTask(url, request, verb, mode, cacheTime, successStatus, callback, tags);
        } else {
            return newCallbackTask(callback);
        }
    }

    /**
     * Runs on a pool thread. Exceptions before a response arrives, such as a failed token fetch or
     * a network error, go to onError, and a received response goes to onSuccess or onFailure. Tag
     * state is updated only when a callback is present. Callback exceptions are logged and
     * swallowed, so an onSuccess that throws never triggers onFailure.
     */
    private Runnable newRequestTask(final String url, final PushRequest request, final Verb verb, final PushMode mode, final long cacheTime, final int successStatus, final PushCallback callback, final Object... tags) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    CheckedResponse response = executeRequest(request, apiConfig.getBaseUrl() + url, verb, mode);
                    if (callback != null) {
                        // Success needs a successful, uncorrupted response with the exact expected status.
                        // Anything else goes to onFailure.
                        if (response.isSuccessful() && !response.isCorrupted() && response.getCode() == successStatus) {
                            try {
                                synchronized (tagStates) {
                                    if (tags != null) {
                                        for (Object tag : tags) {
                                            CacheEntry state = tagStates.get(tag);
                                            if (state == null) {
                                                state = new CacheEntry();
                                                tagStates.put(tag, state);
                                            }
                                            // A successful GET is cached for cacheTime
                                            // milliseconds from now. Any other verb marks the tag
                                            // stale, so the next GET with that tag runs.
                                            if (verb == Verb.GET) {
                                                state.stale = false;
                                                state.expiresAt = new Date().getTime() + cacheTime;
                                            } else {
                                                state.stale = true; // Flag for refresh on subsequent GET requests
                                            }
                                            // Keeps at most 31 entries: at 31, the oldest is
                                            // dropped before the add. The url is added once per
                                            // tag, so a request with three tags adds it three
                                            // times.
                                            if (recentUrls.size() > 30) {
                                                recentUrls.remove(0);
                                            }
                                            recentUrls.add(url);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("Push", "task", e);
                            }
                            try {
                                callback.onSuccess(response.getBody());
                            } catch (Exception e) {
                                Log.d("Push", "task", e);
                            }
                        } else {
                            try {
                                callback.onFailure(response.getCode(), describeError(response), response.getBody());
                            } catch (Exception e) {
                                Log.d("Push", "task", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("Push", "task", e);
                    if (callback != null) {
                        try {
                            callback.onError(e);
                        } catch (Exception e2) {
                            Log.d("Push", "task", e2);
                        }
                    }
                }
            }
        };
    }

    /**
     * Used for cache hits; it still runs on the pool and does nothing without a callback.
     */
    private Runnable newCallbackTask(final PushCallback callback) {
        return new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCached();
                }
            }
        };
    }

    /**
     * Empty strings and a zero expiry are what loadAccessToken reads as no stored token.
     */
    private void clearAccessToken() {
        synchronized (this) {
            accessToken = null;
            prefs.edit().putString("at", "").putString("as", "").putLong("ae", 0).commit();
        }
    }

    private void clearRefreshToken() {
        synchronized (this) {
            refreshToken = null;
            prefs.edit().putString("rt", "").putString("rs", "").putLong("re", 0).commit();
        }
    }

    /**
     * Reverses encrypt: trims, Base64-decodes, decrypts and reads the bytes as UTF-8. Any failure,
     * checked or not, propagates unchanged through rethrow.
     */
    private String decrypt(String value) {
        try {
            byte[] bytes = Base64.decode(value.trim(), Base64.DEFAULT);
            bytes = decryptCipher.doFinal(bytes, 0, bytes.length);
            return new String(bytes, "UTF-8");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The input is trimmed first, so surrounding whitespace in a token or secret is not kept. The
     * final trim drops the trailing line break that Base64.DEFAULT adds.
     */
    private String encrypt(String value) {
        try {
            byte[] bytes = value.trim().getBytes("UTF-8");
            bytes = encryptCipher.doFinal(bytes, 0, bytes.length);
            return Base64.encodeToString(bytes, Base64.DEFAULT).trim();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * When no network is connected or connecting, the task is dropped without any callback. On
     * rejection, the pool is shut down (interrupting running tasks), a new one is created and the
     * task is submitted again. Being synchronized on this keeps two enqueue calls from swapping
     * the pool at once.
     */
    private synchronized void enqueue(Runnable task) {
        if (isNetworkAvailable()) {
            try {
                executor.execute(task);
            } catch (RejectedExecutionException ignored) {
                executor.shutdownNow();
                executor = null;
                ensureExecutor();
                if (executor != null && !executor.isShutdown() && !executor.isTerminated()) {
                    enqueue(task);
                }
            } catch (Exception e) {
                Log.d("Push", "enqueue", e);
            }
        }
    }

    /**
     * No active network counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Exchanges the refresh token for an access token, using the refresh token's own token string
     * as the verifier, so refreshToken must be non-null. On failure, the stored access token is
     * cleared and the exception goes on to the task's onError.
     */
    private void refreshAccessToken() {
        try {
            accessToken = client.getAccessToken(refreshToken, new Verifier(refreshToken.getToken()));
            saveAccessToken();
        } catch (Exception e) {
            clearAccessToken();
            throw e;
        }
    }

    /**
     * Gets a request token with the device id as an extra parameter, authorizes it through the
     * client and keeps it as the refresh token. On failure, it clears the stored refresh token and
     * rethrows.
     */
    private void requestRefreshToken() {
        try {
            HashMap<String, String> extraParams = new HashMap<>();
            extraParams.put("userId", userId);
            refreshToken = client.getRequestToken(extraParams);
            client.authorize(refreshToken);
            saveRefreshToken();
        } catch (Exception e) {
            clearRefreshToken();
            throw e;
        }
    }

    /**
     * Both token and secret must be non-empty. The pair is kept only when it has not expired, and a
     * decrypt failure propagates to the caller.
     */
    private void loadAccessToken() {
        String token = prefs.getString("at", "");
        ExpiringToken at = null;
        if (!token.equals("")) {
            String secret = prefs.getString("as", "");
            if (!secret.equals("")) {
                ExpiringToken attempt = new ExpiringToken(decrypt(token), decrypt(secret), prefs.getLong("ae", 0));
                if (!attempt.isExpired()) {
                    at = attempt;
                }
            }
        }
        accessToken = at;
    }

    /**
     * Same rules as loadAccessToken, applied to the rt, rs and re keys.
     */
    private void loadRefreshToken() {
        String token = prefs.getString("rt", "");
        ExpiringToken rt = null;
        if (!token.equals("")) {
            String secret = prefs.getString("rs", "");
            if (!secret.equals("")) {
                ExpiringToken attempt = new ExpiringToken(decrypt(token), decrypt(secret), prefs.getLong("re", 0));
                if (!attempt.isExpired()) {
                    rt = attempt;
                }
            }
        }
        refreshToken = rt;
    }

    /**
     * Does nothing when there is no token. Otherwise it stores the encrypted token and secret with
     * the plain expiry, and commit writes them synchronously.
     */
    private void saveAccessToken() {
        if (accessToken != null) {
            String token = encrypt(accessToken.getToken());
            String secret = encrypt(accessToken.getSecret());
            prefs.edit().putString("at", token).putString("as", secret).putLong("ae", accessToken.getExpiresAt()).commit();
        }
    }

    private void saveRefreshToken() {
        if (refreshToken != null) {
            String token = encrypt(refreshToken.getToken());
            String secret = encrypt(refreshToken.getSecret());
            prefs.edit().putString("rt", token).putString("rs", secret).putLong("re", refreshToken.getExpiresAt()).commit();
        }
    }

    /**
     * Only JSON and FORM_URLENCODED add a body; any other body type sends just the Accept and
     * User-Agent headers. A JSON body is the string stored under the json key.
     */
    private static OAuthRequest buildRequest(Verb verb, String url, PushRequest request, String userAgent) {
        OAuthRequest oauthRequest = new OAuthRequest(verb, url);
        oauthRequest.addHeader("Accept", "application/json");
        oauthRequest.addHeader("User-Agent", userAgent);
        switch (request.getBodyType()) {
            case JSON:
                oauthRequest.addHeader("Content-Type", "application/json");
                oauthRequest.addPayload(request.getJsonBody());
                break;
            case FORM_URLENCODED:
                oauthRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                HashMap<String, String> map = request.getParams();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    oauthRequest.addBodyParameter(entry.getKey(), entry.getValue());
                }
                break;
        }
        return oauthRequest;
    }

    /**
     * Token setup runs only in ENABLE mode and only when either token is missing or expired. Under
     * the lock, each token is loaded from preferences and fetched from the server only if nothing
     * valid was stored. The refresh token comes first because the access token exchange needs it,
     * and fetch failures propagate to the task's onError.
     */
    @SuppressLint("NewApi")
    private CheckedResponse executeRequest(PushRequest pushRequest, String url, Verb verb, PushMode mode) {
        boolean cached = false;
        OAuthRequest request = buildRequest(verb, url, pushRequest, this.userAgent);
        // DISABLE skips all token handling and the signing.
        // The access token this request is signed and verified with, kept even if another
        // request's 401 clears the field meanwhile.
        ExpiringToken token = accessToken;
        if (mode != PushMode.DISABLE) {
            if (mode == PushMode.ENABLE && (refreshToken == null || refreshToken.isExpired() || token == null || token.isExpired())) {
                synchronized (this) {
                    // Re-checked under the lock, so a token another thread obtained meanwhile is
                    // reused instead of requested again.
                    if (refreshToken == null || refreshToken.isExpired()) {
                        try {
                            // A stored value that fails to decrypt is treated as absent.
                            loadRefreshToken();
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                            refreshToken = null;
                        }
                        if (refreshToken == null) {
                            requestRefreshToken();
                        }
                    }
                    if (accessToken == null || accessToken.isExpired()) {
                        try {
                            loadAccessToken();
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                            accessToken = null;
                        }
                        if (accessToken == null) {
                            refreshAccessToken();
                        }
                    }
                    // Takes the token settled under the lock for both signing and the later
                    // verification.
                    token = accessToken;
                }
            }
            // ENABLE_NO_TOKEN signs with the empty token in place of the access token.
            client.signRequest(mode == PushMode.ENABLE_NO_TOKEN ? OAuthConstants.EMPTY_TOKEN : token, request);
        }
        request.setConnectTimeout(5, TimeUnit.SECONDS);
        request.setReadTimeout(10, TimeUnit.SECONDS);
        // Redirects are not followed, so a 3xx response reaches the caller as it is.
        request.setFollowRedirects(false);
        CheckedResponse response = new CheckedResponse(request.send());
        // When the installed HTTP cache holds an entry whose etag equals this response's etag, the
        // response counts as cached and its signature check is skipped. Any exception here, such
        // as no installed cache or no etag header, leaves cached false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                CacheResponse cr = HttpResponseCache.getInstalled().get(new URI(request.getCompleteUrl()), request.getVerb().toString(), null);
                cached = cr != null && cr.getHeaders() != null && response.getHeader("etag").equals(cr.getHeaders().get("etag").get(0));
            } catch (Exception ignored) {
            }
        }
        // Only ENABLE responses are verified, using the same token that signed the request. A
        // failed check marks the response corrupted, and the task then reports it through
        // onFailure.
        if (mode == PushMode.ENABLE && !cached && response.isSuccessful() && !client.verifyResponse(token, request, response)) {
            response.markCorrupted();
        }
        // A 401 in any signing mode drops both tokens from memory and preferences, so the next
        // ENABLE request obtains new ones.
        if (!response.isSuccessful() && mode != PushMode.DISABLE && response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            synchronized (this) {
                clearAccessToken();
                clearRefreshToken();
            }
        }
        return response;
    }

    /**
     * Creates a pool when there is none or the current one is shut down. The cached pool adds
     * threads as needed and reuses idle ones, each running one priority below normal.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                }
            });
        }
    }

    /**
     * Throws t as it is. Because T is inferred as RuntimeException at the call sites, checked
     * exceptions pass without a throws clause, and the declared return type lets callers write
     * throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
