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

import b.a.d.k;
import b.a.d.l;
import b.a.d.m;

import com.f.a.crypto.AesCipherProvider;

import java.net.CacheResponse;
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

/**
 * Runs API requests on a background pool, keeps two tokens encrypted in the "oauth" preferences,
 * and skips repeated GETs using per-tag cache state.
 */
@SuppressLint("DefaultLocale")
public class PushManager {

    private SharedPreferences prefs;
    private String userId;
    private k accessToken;
    private k refreshToken;
    HashMap<Object, CacheEntry> tagStates = new HashMap<>();
    ArrayList<String> recentMessages = new ArrayList<>();

    private String userAgent;

    private b.a.e.c client;
    private ExecutorService executor;
    private ConnectivityManager connectivityManager;
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    ApiConfig apiConfig;

    /**
     * Throws on a null context.
     */
    public PushManager(Context context, ApiConfig apiConfig) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }
        // Ciphers and the client are set up here, so later token load and save calls need no
        // context.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        prefs = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
        encryptCipher = AesCipherProvider.getEncryptCipher(context);
        decryptCipher = AesCipherProvider.getDecryptCipher(context);
        client = new b.a.a.a_2()
                .a(new OAuthProvider(apiConfig.getBaseUrl()))
                .a(apiConfig.getApiKey())
                .b(apiConfig.getApiSecret())
                .a();
        userAgent = buildUserAgent(context);
        userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        this.apiConfig = apiConfig;
    }

    /**
     * If the package lookup throws, the app part stays empty and the result ends in a space.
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
     * When g() is true, the status code is left out, e.g. "Corrupted: x - y" versus "404: x - y".
     */
    private static String describeError(b.a.d.i response) {
        if (response.g()) {
            return String.format(Locale.US, "Corrupted: %s - %s", response.e(), response.b());
        } else {
            return String.format(Locale.US, "%d: %s - %s", response.d(), response.e(), response.b());
        }
    }

    /**
     * Always a POST with cacheTime -1. It never takes the cached path and only marks its tags
     * stale on success.
     */
    public void send(String url, PushRequest request, PushMode mode, int successStatus, PushCallback callback, Object... tags) {
        enqueue(prepareTask(url, request, l.POST, mode, -1L, successStatus, callback, tags));
    }

    public void start() {
        ensureExecutor();
    }

    /**
     * Only a GET with at least one tag can skip the network, and only the first tag decides.
     */
    private Runnable prepareTask(String url, PushRequest request, l verb, PushMode mode, long cacheTime, int successStatus, PushCallback callback, Object... tags) {
        boolean requestNeeded = true;
        if (verb == l.GET && tags != null && tags.length >= 1) {
            // Tasks update the tag state on pool threads, under the same lock.
            synchronized (tagStates) {
                CacheEntry state = tagStates.get(tags[0]);
                if (state != null) {
                    long now = new Date().getTime();
                    // A request is skipped only when the entry is not stale, has not expired
                    // (expiresAt of 0 or below never expires), and this url is in recentMessages.
                    requestNeeded = state.stale || (state.expiresAt > 0 && state.expiresAt < now) || !this.recentMessages.contains(url);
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
     * Runs on a pool thread. Callback exceptions are logged so that they never escape the task.
     */
    private Runnable newRequestTask(final String url, final PushRequest request, final l verb, final PushMode mode, final long cacheTime, final int successStatus, final PushCallback callback, final Object... tags) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    b.a.d.i response = executeRequest(request, apiConfig.getBaseUrl() + url, verb, mode);
                    // Tag state is updated only when a callback is given. A request without one
                    // leaves the cache untouched.
                    if (callback != null) {
                        // Success needs a() true, g() false and the exact expected status.
                        // Anything else goes to onFailure.
                        if (response.a() && !response.g() && response.d() == successStatus) {
                            try {
                                synchronized (tagStates) {
                                    if (tags != null) {
                                        for (Object tag : tags) {
                                            CacheEntry state = tagStates.get(tag);
                                            if (state == null) {
                                                state = new CacheEntry();
                                                tagStates.put(tag, state);
                                            }
                                            if (verb == l.GET) {
                                                state.stale = false;
                                                // Example: cacheTime 60000 keeps the tag fresh for one
                                                // minute from now.
                                                state.expiresAt = new Date().getTime() + cacheTime;
                                            } else {
                                                state.stale = true; // Flag for refresh on subsequent GET requests
                                            }
                                            // Removing before adding holds the list at 31 entries at
                                            // most. The url is added once per tag, so repeats are
                                            // possible.
                                            if (recentMessages.size() > 30) {
                                                recentMessages.remove(0);
                                            }
                                            recentMessages.add(url);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("Push", "task", e);
                            }
                            try {
                                callback.onSuccess(response.b());
                            } catch (Exception e) {
                                Log.d("Push", "task", e);
                            }
                        } else {
                            try {
                                callback.onFailure(response.d(), describeError(response), response.b());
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
     * Empty strings and 0 are what loadAccessToken treats as absent. commit() writes before the
     * method returns.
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
     * trim() drops the line breaks Base64.DEFAULT may add. Any failure is rethrown unchecked.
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
     * The value is trimmed before encryption, so leading or trailing spaces are not preserved.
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
     * With no network, the task is dropped silently and its callback is never called.
     */
    private synchronized void enqueue(Runnable task) {
        if (isNetworkAvailable()) {
            try {
                executor.execute(task);
            } catch (RejectedExecutionException ignored) {
                // A rejected task makes this replace the pool and enqueue the same task again.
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

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A connection still being set up counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Uses refreshToken, so it must already be loaded or requested. On failure the stored access
     * token is wiped and the exception rethrown.
     */
    private void refreshAccessToken() {
        try {
            accessToken = client.a(refreshToken, new m(refreshToken.a()));
            saveAccessToken();
        } catch (Exception e) {
            clearAccessToken();
            throw e;
        }
    }

    /**
     * On failure the stored refresh token is wiped and the exception rethrown.
     */
    private void requestRefreshToken() {
        try {
            HashMap<String, String> extraParams = new HashMap<>();
            extraParams.put("userId", userId);
            refreshToken = client.a(extraParams);
            client.a(refreshToken);
            saveRefreshToken();
        } catch (Exception e) {
            clearRefreshToken();
            throw e;
        }
    }

    /**
     * Both token and secret must be non-empty. The pair is kept only when d() returns false, and a
     * decrypt failure propagates to the caller.
     */
    private void loadAccessToken() {
        String token = prefs.getString("at", "");
        k at = null;
        if (!token.equals("")) {
            String secret = prefs.getString("as", "");
            if (!secret.equals("")) {
                k attempt = new k(decrypt(token), decrypt(secret), prefs.getLong("ae", 0));
                if (!attempt.d()) {
                    at = attempt;
                }
            }
        }
        accessToken = at;
    }

    private void loadRefreshToken() {
        String token = prefs.getString("rt", "");
        k rt = null;
        if (!token.equals("")) {
            String secret = prefs.getString("rs", "");
            if (!secret.equals("")) {
                k attempt = new k(decrypt(token), decrypt(secret), prefs.getLong("re", 0));
                if (!attempt.d()) {
                    rt = attempt;
                }
            }
        }
        refreshToken = rt;
    }

    /**
     * Does nothing when the field is null.
     */
    private void saveAccessToken() {
        if (accessToken != null) {
            String token = encrypt(accessToken.a());
            String secret = encrypt(accessToken.b());
            prefs.edit().putString("at", token).putString("as", secret).putLong("ae", accessToken.c()).commit();
        }
    }

    private void saveRefreshToken() {
        if (refreshToken != null) {
            String token = encrypt(refreshToken.a());
            String secret = encrypt(refreshToken.b());
            prefs.edit().putString("rt", token).putString("rs", secret).putLong("re", refreshToken.c()).commit();
        }
    }

    /**
     * Adds the Accept and User-Agent headers, then the body in the form the request's BodyType
     * selects.
     */
    private static b.a.d.c buildRequest(l verb, String url, PushRequest request, String userAgent) {
        b.a.d.c oauthRequest = new b.a.d.c(verb, url);
        oauthRequest.b("Accept", "application/json");
        oauthRequest.b("User-Agent", userAgent);
        switch (request.getBodyType()) {
            case JSON:
                oauthRequest.a(b.a.d.g.CONTENT_JSON);
                oauthRequest.a(request.getJsonBody());
                break;
            case FORM_URLENCODED:
                oauthRequest.a(b.a.d.g.CONTENT_URL_FORM);
                HashMap<String, String> map = request.getParams();
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    oauthRequest.c(entry.getKey(), entry.getValue());
                }
                break;
        }
        return oauthRequest;
    }

    @SuppressLint("NewApi")
    private b.a.d.i executeRequest(PushRequest params, String url, l verb, PushMode mode) {
        boolean cached = false;
        b.a.d.c request = buildRequest(verb, url, params, this.userAgent);
        // DISABLE skips all token handling and the client.a call.
        // The access token this request is signed and verified with, kept even if another
        // request's 401 clears the field meanwhile.
        k token = accessToken;
        if (mode != PushMode.DISABLE) {
            // The check repeats inside the lock, so concurrent callers fetch tokens only once.
            if (mode == PushMode.ENABLE && (refreshToken == null || refreshToken.d() || token == null || token.d())) {
                synchronized (this) {
                    // The refresh token comes first because refreshAccessToken depends on it.
                    // Stored values are tried before any network call.
                    if (refreshToken == null || refreshToken.d()) {
                        try {
                            loadRefreshToken();
                        } catch (Exception e) {
                            Log.d("Push", "task", e);
                            refreshToken = null;
                        }
                        if (refreshToken == null) {
                            requestRefreshToken();
                        }
                    }
                    if (accessToken == null || accessToken.d()) {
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
                    token = accessToken;
                }
            }
            // ENABLE_NO_TOKEN passes b.a.d.b_2.a in place of the access token.
            client.a(mode == PushMode.ENABLE_NO_TOKEN ? b.a.d.b_2.a : token, request);
        }
        request.a(5, TimeUnit.SECONDS);
        request.b(10, TimeUnit.SECONDS);
        request.a(false);
        b.a.d.i response = request.c();
        // A response counts as cached when the installed HttpResponseCache holds an entry with the
        // same etag. Any exception, such as no cache being installed, leaves it false.
        if (Build.VERSION.SDK_INT >= 14) {
            try {
                CacheResponse cr = HttpResponseCache.getInstalled().get(new URI(request.g()), request.k().toString(), null);
                cached = cr != null && cr.getHeaders() != null && response.a("etag").equals(cr.getHeaders().get("etag").get(0));
            } catch (Exception ignored) {
            }
        }
        // Cached responses skip this check.
        if (mode == PushMode.ENABLE && !cached && response.a() && !client.a(token, request, response)) {
            response.f();
        }
        // A 401 in either token mode wipes both tokens, so the next ENABLE request gets new ones.
        if (!response.a() && mode != PushMode.DISABLE && response.d() == 401) {
            synchronized (this) {
                clearAccessToken();
                clearRefreshToken();
            }
        }
        return response;
    }

    /**
     * Creates threads on demand, one step below normal priority. A shut-down pool is replaced.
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
     * Lets checked exceptions leave methods that do not declare them. It always throws and never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
