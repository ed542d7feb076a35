/*
 * Application object that wires the API client, image cache, cookies, fonts and login state
 * together, and relays data-model updates to the UI. onCreate builds a DataModel and registers
 * this object as its UI listener, so updates arrive in updateUi. updateUi first acts on login,
 * image, counter, redeem and error codes, then reposts the same code through the current
 * activity's UI thread to the registered UiUpdateListeners. Login state, the logged-in user id,
 * card counters and stored credentials live in shared preferences. Activities report themselves
 * through onActivityCreated and onActivityStarted, which sets currentActivity; dialogs, navigation
 * and dispatch depend on it.
 */
package ch.miveno.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.datatrans.payment.android.ResourceProvider;
import ch.miveno.api.ApiRequest;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FindFriendsFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.android.util.FacebookHelper;
import ch.miveno.android.util.MainThreadExecutor;
import ch.miveno.android.util.PushPayload;
import ch.miveno.android.util.ThemedContextWrapper;
import ch.miveno.android.util.AnalyticsTracker;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.util.DatabaseHelper;
import ch.miveno.android.util.cookie.PrefsCookieStore;
import ch.miveno.android.util.prefs.PreferenceStore;
import ch.miveno.dao.MivenoDao;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.User;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.newrelic.agent.android.NewRelic;
import com.parse.Parse;
import com.parse.PushService;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;
import net.vplay.util.UiUpdateListener;

import org.holoeverywhere.FontLoader;
import org.holoeverywhere.app.Application;
import org.holoeverywhere.preference.SharedPreferences;

public class MivenoApplication extends Application implements UiUpdateListener {

    /**
     * Placeholder put into imageCache while a download is in flight, and when an image response
     * carries no bytes. getCachedImage maps it back to null, but hasCachedImage still reports
     * true, so cacheImage does not request the same URL again.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

    private static final String logTag = MivenoApplication.class.getSimpleName();
    private static final int maxThreadPoolSize = 5;

    /**
     * Pool size passed to DataModel: 5 when the device reports more than one processor, otherwise
     * 2. For example, 4 processors give 5 threads.
     */
    public static final int threadPoolSize =
            Runtime.getRuntime().availableProcessors() > 1 ? maxThreadPoolSize : 2;


    /**
     * Full card details set by createPaymentMean. While non-null, startPayment pays with this card
     * instead of a stored alias, then clears it once the payment completes.
     */
    private PaymentMethodCreditCard creditCard;
    /**
     * Receivers of dispatched updates. While a dispatch is running, additions and removals go to
     * the two deferred lists instead of this set.
     */
    private Set<UiUpdateListener> listeners;
    private Activity currentActivity;
    /**
     * Set for the duration of updateUi, so listener changes made from callbacks during that time
     * are queued rather than applied to the set directly.
     */
    private boolean updating = false;
    /**
     * Listeners queued for removal while updating; dispatchUpdate removes them from listeners
     * after its loop.
     */
    private List<UiUpdateListener> deferredListeners = new LinkedList<>();
    /**
     * Listeners queued for addition while updating; dispatchUpdate adds them after its loop.
     */
    private List<UiUpdateListener> deferredAddedListeners = new LinkedList<>();
    private Class<? extends BaseFragment> fragmentClass;
    /**
     * Requests from responses that apiCallback did not show in a dialog, kept until
     * submitPendingOrders retries them or clearPendingOrders drops them.
     */
    private Set<ApiRequest> pendingOrders;
    /**
     * Volatile because the loader thread in getLoadingAnimation writes these fields outside the
     * lock that the calling thread reads them under.
     */
    private volatile boolean loadingAnimationBusy;
    private volatile AnimationDrawable loadingAnimation;
    private ObjectMapper objectMapper;
    /**
     * Raised and lowered by updateUi codes 46848/46849; hasPendingRequests tests it for a value
     * above zero.
     */
    private int pendingRequests;
    /**
     * Raised and lowered by updateUi codes 34817/34818; hasPendingTasks tests it for a value above
     * zero.
     */
    private int pendingTasks;
    private AnalyticsTracker tracker;

    private DataModel apiClient;
    private LruCache<String, Bitmap> imageCache;

    /**
     * Lazily creates one mapper, shared by the API client and push parsing. Unknown enum constants
     * deserialize to null instead of failing. The method is not synchronized; onCreate makes the
     * first call on the main thread.
     */
    public ObjectMapper getObjectMapper() {

        if(objectMapper == null) {

            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        }

        return objectMapper;
    }

    /**
     * Callback for the redeem-code messages shown from updateUi. Whichever button is pressed, it
     * posts update code 59409 to listeners.
     */
    private final net.vplay.util.Consumer<Boolean> successCallback = new net.vplay.util.Consumer<Boolean>() {
        @Override
        public void consume(final Boolean confirmed) {
            postUpdateUi(59409);
        }
    };

    /**
     * Callback the DataModel is built with; it decides whether a failed request is shown in a
     * dialog or kept for later.
     */
    private DataModel.DataModelListener apiCallback = new DataModel.DataModelListener() {

        @Override
        public void onError(boolean internal, ApiError error, ApiRequest request) {

            // When the internal flag is set and an activity is alive, this opens the
            // anonymous-upgrade screen. showAnonymousUpgrade throws if the user is not anonymous.
            if(internal && isActivityAlive()) {
                showAnonymousUpgrade();
            }
        }

        @Override
        public void onResponse(boolean isInternal, final ApiError error, final ApiRequest request) {

            // Only internal responses with a live activity get a dialog. Every other case,
            // including internal ones with no activity, falls to the else branch and is stored as
            // pending.
            if(isInternal && isActivityAlive()) {

                final boolean retry;

                final String message;

                // Internal errors get a cancelable dialog that offers a retry and shows the error
                // code. Other errors show the server message with an OK button only.
                if(error.isInternalError()) {

                    retry = true;

                    message = getString(R.string.dialog_retry_connect_message, error.getErrorCode());

                } else {

                    retry = false;

                    message = error.getMessage();
                }

                showDialogWithOptions(message, retry, new net.vplay.util.Consumer<Boolean>() {

                    @Override
                    public void consume(Boolean confirmed) {

                        // A retry happens only when OK was pressed on a retry dialog. OK on a
                        // message-only dialog just closes it, and cancel yields false.
                        if(confirmed) {
                            if(retry) {

                                apiClient.retryRequest(request);
                            }
                        }
                    }
                });

            } else {

                // The request is kept so submitPendingOrders can resend it. Code 59441 tells
                // listeners about the error and hands them the request.
                pendingOrders.add(request);

                postUpdateUi(59441, error, request);
            }
        }
    };

    //region Internals

    @Override
    public void onCreate() {

        super.onCreate();

        // The memory class is the per-app heap limit in megabytes; the image cache budget is
        // derived from it.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // 131072 bytes is one eighth of a megabyte, so the cache gets an eighth of the heap. For
        // example, a memory class of 64 gives 64 × 131072 = 8,388,608 bytes (8 MB).
        final int cacheSize = 131072 * activityManager.getMemoryClass();

        Log.i(logTag, "cache size for images: " + cacheSize + " Bytes");

        // Because sizeOf is overridden to return bytes, the LruCache maximum is a byte budget
        // rather than an entry count.
        imageCache = new LruCache<String, Bitmap>(cacheSize) {

            protected int sizeOfBitmap(String key, Bitmap value) {

                // Pixel memory of the bitmap. For example, a 100×100 ARGB_8888 bitmap has 400 row
                // bytes × 100 rows = 40,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {

                return sizeOfBitmap(key, value);
            }
        };

        NewRelic.withApplicationToken(getString(R.string.newrelic_app_token)).start(this);

        Parse.initialize(getApplicationContext(), getString(R.string.parse_app_id), getString(R.string.parse_client_key));


        // These sets are created before the DataModel is built, because apiCallback adds to
        // pendingOrders as soon as the client starts reporting.
        listeners = new HashSet<>();
        pendingOrders = new HashSet<>();
        pendingRequests = 0;
        pendingTasks = 0;

        // The persistent cookie handler is installed as the process-wide default before the API
        // client is created.
        initCookies();

        // Installs a 10 MB HTTP response cache (10 × 1024 × 1024 bytes) in the app cache
        // directory; flushHttpCache writes it out.
        ApplicationLocator.setupHttpCache(getCacheDir(), "http_cache", 10 * 1024 * 1024L);

        final String userAgent = getUserAgent();
        // The client gets a main-thread executor, an ORMLite connection over DatabaseHelper, the
        // error callback, the shared mapper, the pool size, a timeout from resources and the user
        // agent string.
        apiClient = new DataModel(getString(R.string.api_url), new MainThreadExecutor(),
                new AndroidConnectionSource(new DatabaseHelper(getApplicationContext())),
                apiCallback, getObjectMapper(), threadPoolSize,
                getResources().getInteger(R.integer.network_timeout_ms), userAgent);


        Log.d(logTag, "processors: " + Runtime.getRuntime().availableProcessors());

        // Routes the client's update codes into this object's updateUi.
        apiClient.setUiListener(this);

        // Credentials are read through PreferenceStore with the Android ID as the key argument,
        // the same way updateUi writes them after a login.
        apiClient.restoreCredentials(PreferenceStore.getValue(getDefaultSharedPreferences(), getAndroidId(),
                "last_username"), PreferenceStore.getValue(getDefaultSharedPreferences(), getAndroidId(), "last_password"),
                PreferenceStore.getValue(getDefaultSharedPreferences(), getAndroidId(), "last_fb_token"));

        // A database failure is only logged, and startup carries on.
        try {
            apiClient.initDb();
        } catch (SQLException e) {
            Log.w(logTag, "could not open data base connection", e);
        }

        // Runs after initDb. If preferences say the user is authenticated, it restores the current
        // user id and starts loading the user and notifications.
        refreshSession();

        initFonts();
    }

    /**
     * Persists java.net cookies in the private "cookies" preferences file. The CookieSyncManager
     * instance created here is the one syncCookiesToWebView later flushes through getInstance.
     */
    private void initCookies() {

        PrefsCookieStore cookieStore = new PrefsCookieStore();
        cookieStore.setPreferences(getSharedPreferences("cookies", Context.MODE_PRIVATE));

        CookieSyncManager.createInstance(getApplicationContext());
        // A null policy makes CookieManager use its default policy, which accepts cookies only
        // from the original server.
        CookieManager.setDefault(new CookieManager(cookieStore, null));
    }

    /**
     * Registers four bundled raw fonts and Roboto under family names taken from string resources,
     * with the regular font as the default.
     */
    private void initFonts() {

        FontLoader.setDefaultFont(

                new FontLoader.FontCollector()

                        .register(createFont(R.raw.ubuntu_regular, R.string.font_regular))
                        .asDefaultFont()

                        .register(createFont(R.raw.ubuntu_medium, R.string.font_medium))
                        .register(createFont(R.raw.ubuntu_light, R.string.font_light))
                        .register(createFont(R.raw.inconsolata_reduced, R.string.font_monospace))

                        .register(FontLoader.ROBOTO.setFontFamily(getString(R.string.font_roboto)))
        );
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onBackground() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onForeground() {
    }

    /**
     * Precondition for anything that needs a window: dialogs, UI-thread posting and starting
     * activities from the activity itself.
     */
    private boolean isActivityAlive() {

        return currentActivity != null && !currentActivity.isFinishing();
    }

    public Class<? extends BaseFragment> getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Returns null until a background thread has loaded and started the drawable, so callers must
     * handle null and ask again later. The busy flag, checked under the lock, keeps a second
     * loader from starting while one runs. It is reset in finally, so a failed load is retried on
     * the next call.
     */
    public AnimationDrawable getLoadingAnimation() {
        synchronized (this) {

            if(loadingAnimation == null && !loadingAnimationBusy) {

                loadingAnimationBusy = true;

                new Thread() {

                    @Override
                    public void run() {

                        try {
                            long started = System.currentTimeMillis();

                            Context c;

                            // When the application context is a ThemedContextWrapper, the drawable
                            // is loaded from its base context's resources.
                            if(getApplicationContext() instanceof ThemedContextWrapper) {

                                c = ((ThemedContextWrapper) getApplicationContext()).getBaseContext();

                            } else {

                                c = getApplicationContext();
                            }

                            loadingAnimation = (AnimationDrawable) c.getResources().getDrawable(R.drawable.loading_anim);
                            loadingAnimation.start();

                            long diff = System.currentTimeMillis() - started;

                            Log.d(logTag, "loading the loading animation took " + diff + "ms");

                        } catch (Exception e) {

                            Log.w("could not load loading animation", e);

                        } finally {

                            loadingAnimationBusy = false;
                        }
                    }

                }.start();
            }

            return loadingAnimation;
        }
    }

    private boolean isAnonymousRegistered() {

        return  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("anonymous_registered", false);
    }

    private void markAnonymousRegistered() {

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("anonymous_registered", true).apply();
    }

    /**
     * commit writes synchronously, so isAuthenticated and the other state checks called right
     * after see the new state.
     */
    private void saveLoginState(final LoginState state) {

        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("logged_in", state.getCode()).commit();
    }

    /**
     * Crash reports are uploaded without asking the user. Registration uses currentActivity, so it
     * must run after handleActivity has set it.
     */
    private void registerCrashManager() {

        int hockeyId = "store".equals("store") ? R.string.hockey_app_live_id : R.string.hockey_app_id;
        CrashManager.register(currentActivity, getString(hockeyId), new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    private void registerUpdateManager() {

        if("store".equals("release")) {

            UpdateManager.register(currentActivity, getString(R.string.hockey_app_id));
        }
    }

    /**
     * Wraps a single raw font file in its own collector, as a normal-style default font under the
     * family name from the given string resource.
     */
    private FontLoader.Font createFont(final int fileId, final int name) {

        return new FontLoader.FontCollector()

                .register(new FontLoader.RawFont(fileId).setFontStyle(FontLoader.TEXT_STYLE_NORMAL))
                .asDefaultFont()
                .setFontFamily(getString(name));
    }

    /**
     * Adds to the stored count synchronously, then posts code 59425 so listeners can refresh. For
     * example, a stored count of 3 plus 2 new cards stores 5.
     */
    private void incrementCardCounter(final int increment, final boolean instantPrize) {

        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt(counterKey(instantPrize), getCardCounter(instantPrize) + increment)
                .commit();

        postUpdateUi(59425);
    }

    /**
     * Regular and instant-prize cards are counted under separate preference keys.
     */
    private String counterKey(final boolean instantPrize) {

        return instantPrize ? "new_instant_prize_card_counter" : "new_card_counter";
    }

    /**
     * Does nothing when not authenticated. Otherwise it points the DAO at the stored user id and
     * starts the asynchronous user and notification loads.
     */
    private void refreshSession() {

        if(isAuthenticated()) {

            getSession().setCurrentUserId(getLoggedInUserId());

            apiClient.loadCurrentUser();
            apiClient.loadNotifications();
        }
    }

    /**
     * Requires getCurrentUser to be non-null; updateUi calls this only for code 46880, after the
     * current user is known. Tapping a push opens MainActivity.
     */
    private void subscribePush() {

        PushService.subscribe(getApplicationContext(), getSession()

                        .getCurrentUser()
                        .getPushNotificationChannel(),
                MainActivity.class,
                R.drawable.ic_launcher);
    }

    /**
     * Copies the java.net cookies stored for the API URL into the WebView cookie store, so web
     * views send the same session cookies, then flushes them with sync.
     */
    @SuppressWarnings("deprecation")
    private void syncCookiesToWebView() {

        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();

        CookieManager manager = (CookieManager) CookieManager.getDefault();

        String apiUrl = getString(R.string.api_url);

        List<HttpCookie> cookies = manager.getCookieStore().get(URI.create(apiUrl));

        if(cookies != null) {

            for (HttpCookie cookie: cookies) {

                cm.setCookie(apiUrl, cookie.toString());
            }
        }

        CookieSyncManager.getInstance().sync();
    }

    /**
     * Push is unsubscribed first, while the current user is still known. Then analytics, Facebook
     * and notifications are cleared, the login state and user id reset, the welcome screen opened
     * and the stored credentials removed.
     */
    private void logout() {

        final User user = getSession().getCurrentUser();

        if(user != null)
            PushService.unsubscribe(getApplicationContext(), user.getPushNotificationChannel());

        setAnalyticsUser(null);

        FacebookHelper.closeSession();

        getSession().clearTable(Notification.class);

        saveLoginState(LoginState.NOT_LOGGED_IN);
        saveLoggedInUserId(0);
        goToWelcome();

        getDefaultSharedPreferences().edit()
                .remove("last_password")
                .remove("last_username")
                .remove("last_fb_token")
                .apply();
    }

    /**
     * fromCode returns null for an unknown stored code. In that case isAuthenticated is true,
     * while isLoggedIn and isAnonymous are false.
     */
    private LoginState getLoginState() {

        return LoginState.fromCode(
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getInt("logged_in", LoginState.NOT_LOGGED_IN.getCode()));
    }

    /**
     * When no live activity exists, the runnable is dropped without running, so updates posted
     * through here are lost.
     */
    private void runOnUiThread(final Runnable runnable) {

        if(isActivityAlive()) {

            currentActivity.runOnUiThread(runnable);
        }
    }

    /**
     * Activity.runOnUiThread runs the task immediately when already on the UI thread. Then
     * dispatchUpdate runs inside updateUi while updating is still true, and listener changes made
     * by callbacks are deferred.
     */
    private void postUpdateUi(final int what, final Object... params) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dispatchUpdate(what, params);

            }
        });
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void showListDialog(final String[] items, final net.vplay.util.Consumer<Integer> selectionCallback) {

        // A tap dismisses the dialog and passes the tapped index to the callback. Cancelling with
        // back calls nothing.
        if(isActivityAlive()) {

            class ItemClickListener implements DialogInterface.OnClickListener {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    if(selectionCallback != null)
                        selectionCallback.consume(which);
                }
            }

            new AlertDialog.Builder(currentActivity)
                    .setItems(items, new ItemClickListener())
                    .setCancelable(true)
                    .show();
        }
    }

    public void confirmLogout() {

        // The welcome screen is opened on any confirmation. Only non-anonymous users also get
        // local logout and the server logout call; anonymous users keep their state.
        showMessageWithOptions(R.string.msg_confirm_logout, true, new net.vplay.util.Consumer<Boolean>() {
            @Override
            public void consume(final Boolean confirmed) {
                if(confirmed) {

                    goToWelcome();

                    if(!isAnonymous()) {

                        logout();

                        getApiClient().logout();
                    }
                }
            }
        });
    }

    /**
     * Prefixes are matched ignoring case, but are cut from the original string. For example, a
     * prefix "ABC" with scanned "abc123" redeems "123". The first matching prefix in array order
     * wins, an unmatched code shows a toast, and null is ignored.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    public void handleQrCode(final String qrCode) {

        if(qrCode != null) {

            String upperCaseCode = qrCode.toUpperCase();

            final String[] prefixes = getResources().getStringArray(R.array.qr_code_prefixes);
            CharSequence codeString = null;

            for(String prefix: prefixes) {

                if(upperCaseCode.startsWith(prefix.toUpperCase())) {

                    codeString = qrCode.substring(prefix.length());

                    break;
                }
            }

            if(codeString != null) {

                getApiClient().redeemCode(codeString);

            } else {

                showFormattedToast(R.string.code_does_not_exist);
            }
        }
    }

    // Returns true if the given activity may stay, false if another activity was started instead
    private boolean handleActivity(final Activity activity) {

        // currentActivity is updated before any redirect, so goToActivity and startIntent work
        // from the new activity.
        currentActivity = activity;

        Log.d(logTag, "current activity = " + activity.getClass().getSimpleName());

        boolean keepActivity = false;

        boolean welcome = activity instanceof WelcomeActivity;

        // A fully logged-in user on the welcome screen goes to main, and an unauthenticated user
        // anywhere else goes to welcome. An anonymous user may stay on welcome, for example for
        // the upgrade.
        if(isLoggedIn() && welcome) {

            goToMain();

        } else if(!isAuthenticated() && !welcome) {

            goToWelcome();

        } else {

            keepActivity = true;
        }

        return keepActivity;
    }

    //endregion Internals

    //region UI Methods

    private void goToActivity(final Class<? extends Activity> activityClass) {

        // Skips starting the activity when it is already current, which prevents redirect loops
        // between handleActivity and the target.
        if(activityClass.isInstance(currentActivity)) {

            Log.i(logTag, "goToActivity() called, but " + activityClass.getSimpleName() + " is already running.");

            return;
        }

        Intent intent = new Intent(getApplicationContext(), activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // From Honeycomb, CLEAR_TASK with NEW_TASK wipes the back stack. Older releases lack
        // CLEAR_TASK, so the current activity is finished instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        } else if(isActivityAlive()) {

            currentActivity.finish();
        }

        startIntent(intent);
    }

    /**
     * Without a live activity it starts from the application context. Android requires NEW_TASK
     * when an activity is started from a non-activity context.
     */
    public void startIntent(Intent intent) {

        if(isActivityAlive()) {

            currentActivity.startActivity(intent);

        } else {

            Log.w(logTag, "attempting to start activity, but no current activity known");

            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void goToWelcome() {

        goToActivity(WelcomeActivity.class);
    }

    public void goToMain() {

        goToActivity(MainActivity.class);
    }

    /**
     * Throws IllegalStateException unless the login state is ANONYMOUS, so callers must check
     * isAnonymous first.
     */
    public void showAnonymousUpgrade() {

        if(!isAnonymous()) {

            throw new IllegalStateException("Anonymous upgrade can only be shown to anonymous user");
        }

        startIntent(new Intent(getApplicationContext(), WelcomeActivity.class)
                .putExtra(WelcomeActivity.anonUpgradeExtra, true));
    }

    public void handleLink(final Uri uri) {

        // Handles only links whose authority is "webview". It pushes a web view fragment built
        // from the url and title query parameters, under the tag "webview".
        if(isActivityAlive() && currentActivity instanceof BaseActivity) {

            if(uri.getAuthority().equalsIgnoreCase("webview")) {

                ((BaseActivity) currentActivity).pushWithTitle(WebViewFragment.instantiate(uri.getQueryParameter("url")),
                        uri.getQueryParameter("title"), "webview").commit();
            }
        } else {

            Log.d(logTag, "link clicked, but no activity to show webview. link url = " + uri);
        }
    }

    public void showMessage(final int resourceId, final net.vplay.util.Consumer<Boolean> callback) {

        showMessageWithOptions(resourceId, false, callback);
    }

    public void showMessageWithOptions(final int resourceId, final boolean cancelable,
                                       final net.vplay.util.Consumer<Boolean> callback) {

        showDialogWithOptions(getString(resourceId), cancelable, callback);
    }

    public void showToast(final String message) {

        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void showFormattedToast(final int resourceId, final Object... params) {

        showToast(getString(resourceId, params));
    }

    public void showDialog(final String message, final net.vplay.util.Consumer<Boolean> callback) {

        showDialogWithOptions(message, false, callback);
    }

    @SuppressWarnings("deprecation")
    public void showDialogWithOptions(final String message, final boolean cancelable,
                                      final net.vplay.util.Consumer<Boolean> callback) {

        // Without a live activity nothing is shown and the callback is never called.
        if(isActivityAlive()) {

            // Each button reports a fixed choice: OK gives true and Cancel gives false. Dismissing
            // with back invokes no callback.
            class OptionClickListener implements DialogInterface.OnClickListener {

                private final Boolean choice;

                OptionClickListener(final boolean choice) {
                    this.choice = choice;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    if (callback != null) {

                        callback.consume(choice);
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity)
                    .setView(createMessageView(message))
                    .setPositiveButton(R.string.ok, new OptionClickListener(true));

            if(cancelable) {

                builder.setNegativeButton(R.string.cancel, new OptionClickListener(false));
            }
                    builder.setCancelable(true)
                    .show();
        }
    }

    public TextView createMessageView(final String message) {

        final TextView textView = (TextView) getLayoutInflater().inflate(R.layout.message_dialog_text);

        textView.setText(message);

        return textView;
    }

    public void showKeyboard(final View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(final View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void handlePushMessage(final NavigationDrawerActivity navigation,
                                  final String channel, final String data) {

        // Pushes are ignored unless the user is authenticated and the channel equals the current
        // user's channel. A payload that fails to parse is logged and dropped.
        if(isAuthenticated() && channel.equals(
                getSession().getCurrentUser().getPushNotificationChannel())) {

            try {

                PushPayload payload = getObjectMapper().readValue(data, PushPayload.class);

                navigateFromPush(navigation, payload.code, payload.message);

            } catch (IOException e) {

                Log.w(logTag, "could not parse push message: " + data, e);
            }
        }
    }

    public void navigateFromPush(final NavigationDrawerActivity navigation,
                                 final Notification.MessageCode code,
                                 final String message) {

        // Maps a notification code to a screen. GENERAL only shows the text; trade codes open the
        // trade tabs on the inbox or outbox tab.
        switch (code) {

            case GENERAL:

                showDialog(message, null);

                break;

            case NEW_TRADE_OFFER:

                navigation.showFragment(TradeFragment.Tabs.class)
                        .setStartTab(TradeFragment.InboxFragment.class);

                break;

            case FRIEND_REQUEST_ACCEPTED:

                navigation.showFragment(FriendsListFragment.class);

                break;

            case NEW_FRIEND_REQUEST:

                navigation.showFragment(FriendsListFragment.class);
                // A new friend request opens the friends list and then the find-friends screen on
                // top of it.
                navigation.showFragment(FindFriendsFragment.class);

                break;

            case TRADE_ACCEPTED:
            case TRADE_DECLINED:
            case STICKER_SENT:

                navigation.showFragment(TradeFragment.Tabs.class)
                        .setStartTab(TradeFragment.OutboxFragment.class);

                break;

            case NEW_CREDIT_AVAILABLE:

                navigation.showFragment(CardsFragment.class);

                break;

            default:

                Log.w(logTag, "push message code was invalid, can not navigate to corresponding view");

                break;
        }
    }

    //endregion UI Methods

    //region Methods

    public void saveLoggedInUserId(final long id) {

        // Saved synchronously. An id of 0 is written on logout and is also the default when
        // nothing is stored.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("logged_in_user", id).commit();
    }

    public long getLoggedInUserId() {

        return PreferenceManager.getDefaultSharedPreferences(this).getLong("logged_in_user", 0);
    }

    public void startPayment(final Order order, final ViewGroup parentView) {

        final Product product = order.getProduct();

        // Without a product the amount cannot be computed, so the payment is not started.
        if(product == null) {

            Log.i(logTag, "can not start payment if order.product == null");

            return;
        }

        // The amount is in cents, price plus shipping. For example, 1500 + 700 gives 2200. The
        // payment's server id and sign come from the order.
        final Payment payment = new Payment(getResources().getString(R.string.merchant_id),
                                            String.valueOf(order.getPayment().getServerId()),
                                            getResources().getString(R.string.currency_code),
                                            product.getPriceInCents() + product.getShippingCostsInCents(),
                                            order.getPayment().getSign(),
                                            null);

        // A card entered through createPaymentMean takes priority and asks for an alias. Otherwise
        // the order's stored payment mean alias is used.
        final boolean aliasRequested = creditCard != null;

        final PaymentMethod method;

        if (aliasRequested) {

            method = creditCard;

        } else {

            final PaymentMean mean = order.getPayment().getPaymentMean();

            if(mean == null) {

                Log.w(logTag, "can not start payment if no payment mean or credit card is set for order");

                return;
            }

            // The expiry is read in GMT. Calendar months are zero-based, hence the +1; for
            // example, a March expiry gives month 3.
            final Calendar cal = Calendar.getInstance(Locale.getDefault());

            cal.setTimeZone(TimeZone.getTimeZone("GMT"));

            cal.setTime(mean.getExpiryDate());

            final PaymentMethodType type = ApplicationLocator.toPaymentMethodType(mean.getType());

            method = new AliasPaymentMethodCreditCard(type,
                                            mean.getAlias(),
                                            mean.getCardNumberSuffix(),
                                            cal.get(Calendar.YEAR),
                                            cal.get(Calendar.MONTH) + 1,
                                            mean.getHolder());
        }

        final boolean processFlag = PaymentProcessAndroid.d;

        final ResourceProvider r = new ResourceProvider();

        final PaymentProcessAndroid paymentProcess = new PaymentProcessAndroid(r, parentView, payment, method);

        paymentProcess.setTestingEnabled(getResources().getBoolean(R.bool.datatrans_testing_mode));

        // Every state change is posted as code 59393 with the new state. On COMPLETED the order is
        // updated and a success toast shown; an ERROR with an exception shows a failure toast.
        paymentProcess.addStateListener(new IPaymentProcessStateListener() {

            @Override
            public void paymentProcessStateChanged(final PaymentProcessAndroid p) {

                Log.d(logTag, "process state changed to " + p.getState().toString());

                postUpdateUi(59393, p.getState());

                if(p.getState() == PaymentProcessState.COMPLETED) {

                    if(p.getAliasPaymentMethod() != null)
                        Log.d(logTag, "alias created: " + p.getAliasPaymentMethod().getAlias());

                    Log.i(logTag, "payment completed");
                    
                    // For a new card, the alias returned by the payment process is stored on the
                    // order's payment mean and uploaded, and creditCard is cleared. This requires
                    // the caller to have set that mean on the order beforehand.
                    if(aliasRequested) {
                        
                        if(order.getPayment().getPaymentMean() == null) {
                            
                            throw new IllegalStateException("payment mean must be set when payment is started");
                        }
                        order.getPayment().getPaymentMean().setAlias(p.getAliasPaymentMethod().getAlias());

                        getApiClient().addPaymentMean(order.getPayment().getPaymentMean());

                        creditCard = null;
                    }
                    
                    getApiClient().updateOrder(order);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showFormattedToast(R.string.order_payment_success);
                        }
                    });
                }

                if((p.getState() == PaymentProcessState.ERROR) && (p.getException() != null)) {

                    Log.w(logTag, "datatrans error", p.getException());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showFormattedToast(R.string.order_payment_failed);
                        }
                    });
                }
            }
        });

        /*
         * Start payment process
         */
        paymentProcess.start();
    }

    /**
     * Keeps the full card in creditCard for the next startPayment. The returned PaymentMean holds
     * only the last four digits; for example, a number ending in 1234 gives "1234". The card
     * number must have at least four characters, or substring throws.
     */
    public PaymentMean createPaymentMean(final String cardNumber, final int cvv,
                                          final Date expiryDate, final String holder) {

        final Calendar cal = Calendar.getInstance();

        cal.setTime(expiryDate);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));

        final PaymentMean.Type cardType = ApplicationLocator.toCardType(cardNumber);

        final PaymentMethodType pmType = ApplicationLocator.toPaymentMethodType(cardType);

        creditCard = new PaymentMethodCreditCard(pmType, cardNumber,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cvv, holder);

        final PaymentMean mean = new PaymentMean();

        mean.setCardNumberSuffix(cardNumber.substring(cardNumber.length() - 4));
        mean.setExpiryDate(expiryDate);
        mean.setHolder(holder);
        mean.setType(cardType);

        return mean;
    }

    //endregion Methods

    //region Getters/ Setters

    public void cacheImage(final String url) {

        // The placeholder is stored before the request goes out, so repeated calls during the
        // download do not request again. Image update codes 46858/46859 replace it.
        if(!hasCachedImage(url)) {

            imageCache.put(url, blankBitmap);

            getApiClient().requestImage(url);
        }
    }

    /**
     * Prefixes the system http.agent with the app version code, or with "Unknown" when the package
     * info lookup fails.
     */
    public String getUserAgent() {

        String versionCode;

        try {

            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "";

        } catch (Exception e) {

            versionCode = "Unknown";
        }

        return "SampleAppAndroid/" + versionCode + " " + System.getProperty("http.agent");
    }

    public void setFragmentClass(final Class<? extends BaseFragment> fragmentClass) {

        this.fragmentClass = fragmentClass;
    }

    public PaymentMethodCreditCard getCreditCard() {

        return creditCard;
    }

    public void setQuizAnswered(final boolean answered) {

        getDefaultSharedPreferences()
                .edit()
                .putBoolean("quiz_question_answered", answered)
                .commit();
    }

    public boolean isQuizAnswered() {

        return getDefaultSharedPreferences()
                .getBoolean("quiz_question_answered", false);
    }

    /**
     * Marks the quiz answered locally first, then tells the server.
     */
    public void completeQuiz() {

        setQuizAnswered(true);

        getApiClient().markContestAnswered();
    }

    public int getCardCounter(final boolean instantPrize) {

        return PreferenceManager.getDefaultSharedPreferences(this).getInt(counterKey(instantPrize), 0);
    }

    /**
     * The three login states stored in preferences give three checks. Authenticated covers both
     * anonymous and fully logged-in users.
     */
    public boolean isAuthenticated() {

        return getLoginState() != LoginState.NOT_LOGGED_IN;
    }

    public boolean isLoggedIn() {

        return getLoginState() == LoginState.LOGGED_IN;
    }

    public boolean isAnonymous() {

        return getLoginState() == LoginState.ANONYMOUS;
    }

    public CharSequence getDisplayName() {

        CharSequence result;

        // Without a loaded user this falls back to the stored username, and to an empty string
        // when none is stored.
        User user = getSession().getCurrentUser();

        if (user != null) {
            result = user.getName();
        } else {
            result = PreferenceStore.getValue(getDefaultSharedPreferences(), getAndroidId(), "last_username");
            if (result == null)
                result = "";
        }

        return result;
    }

    public boolean hasCachedImage(final String url) {

        return imageCache.get(url) != null;
    }

    public Bitmap getCachedImage(String url) {

        // Returns null for both a missing entry and the in-flight placeholder.
        Bitmap loaded = imageCache.get(url);

        return loaded == blankBitmap ? null : loaded;
    }

    public MivenoDao getSession() {

        return getApiClient().getDatabase();
    }

    public void addListener(final UiUpdateListener listener) {

        // During an update, an add cancels any queued removal of the same listener, and
        // removeListener does the reverse. This keeps each listener in at most one deferred list.
        if (!updating) {

            listeners.add(listener);
        } else {
            deferredListeners.remove(listener);
            deferredAddedListeners.add(listener);
        }
    }

    public void removeListener(final UiUpdateListener listener) {
        if (updating) {
            deferredAddedListeners.remove(listener);
            deferredListeners.add(listener);
        } else {
            listeners.remove(listener);
        }
    }

    public void resetCardCounter(final boolean instantPrize) {

        // Removing the key makes getCardCounter return its default of 0, and listeners are told
        // through code 59425.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove(counterKey(instantPrize)).commit();
        postUpdateUi(59425);
    }

    /**
     * The Android ID is used both as the key argument for PreferenceStore and as the credential
     * for the anonymous account.
     */
    public String getAndroidId() {

        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    public synchronized AnalyticsTracker getTracker() {

        if(tracker == null) {

            tracker = new AnalyticsTracker(this);
        }
        return tracker;
    }

    private void setAnalyticsUser(final String userId) {

        Log.v(logTag, "Set GA user...");

        // Passing null clears the analytics user id, as logout does.
        getTracker().setProperty("&uid", userId);
    }

    public boolean openUrl(final String url) {

        boolean result = false;

        // The URL is opened only if some activity resolves the intent; the result says whether one
        // was started.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        final List<ResolveInfo> list = getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if(list.size() > 0) {

            startIntent(intent);

            result = true;
        }

        return result;
    }

    public DataModel getApiClient() {
        return apiClient;
    }

    public void requestLoginOrRegister(final String facebookToken) {

        // Unauthenticated users log in with Facebook. Authenticated users, anonymous ones
        // included, connect Facebook to their current account.
        if (!isAuthenticated()) {
            getApiClient().loginWithFacebook(facebookToken);
        } else {
            getApiClient().connectFacebook(facebookToken);
        }
    }

    public void syncAnonymousAccount() {

        // The first call registers using the Android ID. Once code 31506 arrives with TRUE the
        // registered flag is set, and later calls log in with the same ID as a token.
        if (isAnonymousRegistered()) {
            getApiClient().loginWithToken(getAndroidId());
        } else {
            getApiClient().registerWithEmail(getAndroidId());
        }
    }


    public boolean hasPendingOrders() {

        return pendingOrders.size() > 0;
    }

    public boolean hasPendingRequests() {

        return pendingRequests > 0;
    }

    public boolean hasActiveRequests() {
        return hasPendingRequests() || hasPendingTasks();
    }

    public boolean hasPendingTasks() {

        return pendingTasks > 0;
    }

    public void submitPendingOrders() {
        // Each stored request is resent, then the whole set is cleared.
        for(ApiRequest request: pendingOrders) {

            getApiClient().retryRequest(request);
        }

        clearPendingOrders();
    }

    public void clearPendingOrders() {

        pendingOrders.clear();
    }

    public void flushHttpCache() {

        // HttpResponseCache exists from Ice Cream Sandwich on. flush writes buffered entries to
        // disk; nothing happens if no cache is installed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            HttpResponseCache cache = HttpResponseCache.getInstalled();

            if(cache != null) {

                cache.flush();
            }
        }
    }

    public boolean startOrderFlow(final Deal deal) {

        // Ordering is allowed when the deal is complete or has at least one option. The order flow
        // receives the deal's database id.
        boolean okToPay = getSession().isDealComplete(deal)
                || deal.getOptions() != null && deal.getOptions().size() > 0;

        if(okToPay) {

            startIntent(new Intent(getApplicationContext(), OrderFlowActivity.class)
                    .putExtra("deal_id", deal.getDbId()));
        }

        return okToPay;
    }

    //endregion Getters/Setter

    @Override
    public void updateUi(int what, Object... params) {

        // Marks a dispatch in progress, so listener changes made from callbacks are queued until
        // dispatchUpdate finishes.
        updating = true;

        switch (what) {

            case 31506:

                // A TRUE first parameter records that the anonymous account is registered. The
                // case has no break and continues into the shared login handling below.
                if (params[0] == Boolean.TRUE) {
                    markAnonymousRegistered();
                }
            case 46865:

                // The client's last credentials are stored through PreferenceStore, so
                // restoreCredentials can use them on the next start.
                final SharedPreferences.Editor editor = getDefaultSharedPreferences().edit();

                PreferenceStore.putValue(editor, getAndroidId(), "last_username", getApiClient().getLastUserId());
                PreferenceStore.putValue(editor, getAndroidId(), "last_password", getApiClient().getLastPassword());
                PreferenceStore.putValue(editor, getAndroidId(), "last_fb_token", getApiClient().getLastFacebookToken());

                editor.apply();

                // TRUE in the first parameter marks an anonymous login, anything else a full
                // login.
                saveLoginState(params[0] == Boolean.TRUE ? LoginState.ANONYMOUS :  LoginState.LOGGED_IN);

                refreshSession();

                goToMain();

                syncCookiesToWebView();

                String eventLabel;

                // The analytics label comes from the second parameter when present; with one
                // parameter or a null second one it is null.
                if(params.length < 2 || params[1] == null)
                    eventLabel = null;
                else
                    eventLabel = params[1].toString();

                getTracker().trackEvent("users", "Login", eventLabel);

                break;

            case 46870:
                showFormattedToast(R.string.fb_not_registered);
                break;

            // The failure toast is shown, and then the case continues into the logout handling
            // shared with codes 46869 and 46874.
            case 46867:
                showFormattedToast(R.string.login_failed);
            case 46869:
            case 46874:
                logout();
                goToWelcome();
                break;

            case 46868:

                showFormattedToast(R.string.register_failed, ((ApiError) params[0]).getMessage());

                break;

            case 46880:

                // Once the current user is loaded, its id and quiz flag are persisted and push is
                // subscribed. The analytics user id is set only for a full login.
                saveLoggedInUserId(getSession().getCurrentUserId());
                setQuizAnswered(getSession().getCurrentUser().getSettings().isContestAnswered());

                subscribePush();

                if(isLoggedIn()) setAnalyticsUser("" + getLoggedInUserId());

                break;

            case 50449:

                // Card counters grow by the number of regular and instant-prize cards in the
                // credit; for example, 3 cards add 3.
                Credit response = (Credit) params[0];

                if(response.hasCards()) {

                    incrementCardCounter(response.cards.size(), false);
                }

                if(response.hasInstantPrizeCards()) {

                    incrementCardCounter(response.instantPrizeCards.size(), true);
                }

                break;

            case 46944:

                incrementCardCounter(1, false);

                showFormattedToast(R.string.code_redeem_success_card);
                break;

            case 46945:
                incrementCardCounter(1, true);
                showFormattedToast(R.string.code_redeem_success_instant_prize);
                break;

            case 46956:
                showMessage(R.string.code_does_not_exist, successCallback);
                break;

            case 46955:
                showMessage(R.string.code_already_used, successCallback);
                break;

            case 46954:
                showMessage(R.string.code_already_used_by_you, successCallback);
                break;

            // Task and request counters go up and down here; hasActiveRequests reports whether
            // either is above zero.
            case 34817:
                pendingTasks++;
                break;

            case 34818:
                pendingTasks--;
                break;

            case 46848:
                pendingRequests++;
                break;

            case 46849:
                pendingRequests--;
                break;

            case 46858:
            case 46859:

                Bitmap decoded;

                byte[] blob;

                // Anything other than a byte array, such as no image data, caches the placeholder
                // instead of a decoded bitmap.
                if(params[0] instanceof byte[]){

                    blob = (byte[]) params[0];

                } else {

                    blob = null;
                }

                String url = params[1].toString();

                decoded = blob == null ? blankBitmap : BitmapFactory.decodeByteArray(blob, 0, blob.length, null);

                // When decoding fails the method resets updating and returns without dispatching.
                // The placeholder stays cached, so hasCachedImage keeps returning true for that
                // URL.
                if(decoded == null) {
                    Log.w(logTag, "could not decode Bitmap from byte[]");
                    updating = false;
                    return;
                }

                imageCache.put(url, decoded);

                // Listeners receive the decoded Bitmap in the first parameter instead of the raw
                // bytes.
                params[0] = decoded;

                break;

            case 50434:
                showFormattedToast(R.string.msg_send_card_failure);
                break;

            case 50433:
                showFormattedToast(R.string.msg_send_card_success);
                break;

            case 46863:
                showFormattedToast(R.string.msg_upload_profile_picture_failed);
                break;

            case 46862:
                showFormattedToast(R.string.msg_upload_profile_picture_success);
                break;

            case 46871:
                showFormattedToast(R.string.msg_fb_account_already_taken);
                break;

            case 46876:
                final ApiError error = (ApiError) params[0];

                final ApiRequest request = (ApiRequest) params[1];

                // Builds the analytics label from the login kind plus a code. For example,
                // Facebook with error code 12 gives "facebookerror12", and email with error code 0
                // and HTTP 500 gives "emailerror500".
                final StringBuilder label = new StringBuilder(request.usesFacebook ? "facebookerror" : "emailerror");

                if(error.getErrorCode() > 0) {

                    label.append(error.getErrorCode());

                } else {

                    label.append(error.getHttpCode());
                }

                getTracker().trackEvent("users", "Login", label.toString());

                break;

            default:
                break;
        }

        // Every code reaches listeners, whether or not it was handled above, except after the
        // image-decode failure return.
        postUpdateUi(what, params);

        updating = false;
    }

    /**
     * Calls each listener and logs, with the code in hex, any that takes over 10 ms. Anonymous
     * classes are logged as Enclosing.<anon>. Queued additions and then removals are applied after
     * the loop, so the set is not modified while it is iterated.
     */
    private void dispatchUpdate(int what, Object... params) {

        for (UiUpdateListener l : listeners) {

            long time = System.currentTimeMillis();

            l.updateUi(what, params);

            long elapsed = System.currentTimeMillis() - time;

            if(elapsed > 10) {

                String listenerName;

                Class clazz = l.getClass();

                if(clazz.isAnonymousClass()) {

                    listenerName = clazz.getEnclosingClass().getSimpleName() + ".<anon>";

                } else {

                    listenerName = clazz.getSimpleName();
                }

                Object p = params.length > 0 ? params[0] : null;

                Log.d(logTag, String.format("updating %s took %dms, p = %s, msg = %x", listenerName, elapsed, p, what));
            }
        }

        listeners.addAll(deferredAddedListeners);
        deferredAddedListeners.clear();

        for (UiUpdateListener l : deferredListeners) {

            listeners.remove(l);
        }

        deferredListeners.clear();
    }

    public boolean onActivityCreated(final Activity activity) {

        // handleActivity runs first, so crash registration uses the new activity. The result tells
        // the caller whether the activity may stay.
        boolean result = handleActivity(activity);

        registerCrashManager();

        return result;
    }

    public boolean onActivityStarted(final Activity activity) {

        boolean result = handleActivity(activity);

        registerUpdateManager();

        return result;
    }

    /**
     * Codes are persisted under the "logged_in" preference, so their numbers must stay stable
     * across releases.
     */
    public enum LoginState {
        NOT_LOGGED_IN(0),
        ANONYMOUS(1),
        LOGGED_IN(2);

        private final int code;

        LoginState(int code) {
            this.code = code;
        }

        /**
         * Linear search over the three states; an unknown code returns null rather than a default.
         */
        public static LoginState fromCode(int code) {

            for (LoginState state : values()) {

                if (state.getCode() == code) {
                    return state;
                }
            }

            return null;
        }

        public int getCode() {
            return code;
        }
    }
}
