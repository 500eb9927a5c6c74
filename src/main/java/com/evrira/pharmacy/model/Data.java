/*
 * Keeps the app's session and cached pharmacy data in one lazily created instance, and sends every
 * server request through one shared OkHttp client. loadConfig must run first, because it supplies
 * the server root, the store code and the URL templates with their placeholders. The login methods
 * keep the card number and PIN, and the profile, order and drug-info calls send them again later.
 * Each request is queued asynchronously, its XML reply is parsed with DOM, the results go into the
 * instance's lists, and most callers hear back on the OkHttp callback thread. Orders are split per
 * store and sent one after another, and an optional Timer refreshes the store directory and
 * reports the outcome through local broadcasts.
 */
package com.evrira.pharmacy.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.evrira.pharmacy.pharmachoice_client.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Data {

    /**
     * Store code, sent as the scode parameter with most requests and in a custom header for image
     * uploads; loadConfig or setCode sets it.
     */
    private String mCode = null;
    /**
     * Server root; hostname() appends a slash and endpoint names are concatenated to it, so
     * loadConfig or setServer must set it before any login, profile, order or refill call.
     */
    private String mServer = null;
    /**
     * Created lazily by initClient and shared by all requests so they reuse one connection pool;
     * stop only evicts idle connections and keeps the client.
     */
    private OkHttpClient mClient = null;
    /**
     * Card number and PIN captured by the login methods and sent again as id and pin by
     * loadStoreList, order and loadDrugInfo; they stay null until a login method runs.
     */
    private String mCard = null;
    private String mPin = null;
    /**
     * PIN requested by loginWithChangedPin; it replaces mPin only after the server answers the
     * login without an error element.
     */
    private String mNewPin = null;

    /**
     * URL templates read from resources; the search and refresh methods fill %lat%, %lng%, %ids%,
     * %city%, %postalcode% and %name% with String.replace, which replaces every occurrence.
     */
    private String mSearch = null;
    private String mSearchWithIds = null;
    private String mSearchByGps = null;
    private String mSearchByCity = null;
    private String mSearchByPostalCode = null;
    private String mSearchByName = null;

    /**
     * Templates for the per-store services and languages queries (with an %id% placeholder) and
     * for the agreement text; canLoadServices and canLoadLanguages treat null or empty as
     * unavailable.
     */
    private String mLoadServices = null;
    private String mLoadLanguages = null;
    private String mLoadAgreement = null;

    /**
     * Store directory entries, either built from resource arrays, read from the cache, or replaced
     * by the periodic refresh; getSelectedStoreInfoList returns this list unless the source type
     * is DynamicWithLocation.
     */
    private ArrayList<StoreInfo> mStoreInfoList = new ArrayList<StoreInfo>();
    /**
     * Stores the user picked; refreshSelectedStoreInfo sends their ids to the server and the timed
     * refresh replaces this list with the answer.
     */
    private ArrayList<StoreInfo> mSelectedStoreInfoList = new ArrayList<StoreInfo>();
    /**
     * Set only when a timed directory refresh succeeds; null makes isStoreInfoExpired report true.
     */
    private Date mStoreInfoLoadTime = null;
    /**
     * Stores returned by the last login, with no repeated ids; findStoreById searches it when
     * orders and profiles are matched to stores.
     */
    private ArrayList<Store> mStoreList = new ArrayList<>();
    /**
     * Stores whose profiles loadStoreList last requested, kept as the caller passed them.
     */
    private ArrayList<Store> mRequestedStoreList = new ArrayList<>();
    /**
     * Prescriptions from the last profile load, sorted with PrescriptionComparator; order() groups
     * its own input the same way.
     */
    private ArrayList<Prescription> mPrescriptionList = new ArrayList<>();
    /**
     * Queue of per-store order requests; sendOrderQuery always sends the head and moves it to
     * mCompletedList once its reply or failure arrives.
     */
    private ArrayList<OrderInfo> mOrderList = new ArrayList<>();
    private ArrayList<OrderInfo> mCompletedList = new ArrayList<>();
    /**
     * Per-prescription results of the current order, also checked by hasBeenOrdered and exposed
     * through orderCount and orderAt.
     */
    private ArrayList<OrderResult> mResultList = new ArrayList<>();
    /**
     * Rx numbers of the last refill request, kept so that a parse failure can still list each of
     * them as failed.
     */
    private ArrayList<String> mRxNumList = null;
    /**
     * Per-item outcome of the last refill; refillByEmail clears it without adding entries.
     */
    private ArrayList<RefillResult> mRefillList = new ArrayList<RefillResult>();

    /**
     * Serves as the age limit in isStoreInfoExpired and as the auto-refresh timer period, both in
     * milliseconds.
     */
    public static final int ExpireTime = 900000; // 15 minutes

    /**
     * Counselling entries from the last loadDrugInfo reply; each reply replaces the list object
     * rather than clearing it.
     */
    private ArrayList<DrugInfo> mDrugInfo = new ArrayList<DrugInfo>();

    /**
     * Local broadcast actions sent by the auto-refresh timer; the int extra status is 0 on success
     * and otherwise the failure code, with a parse failure's 0 changed to -1.
     */
    public static final String ACTION_STOREINFO_LOADED = "ACTION_STOREINFO_LOADED";
    public static final String ACTION_SELECTEDINFO_LOADED = "ACTION_SELECTEDINFO_LOADED";

    /**
     * Patient contact details from the last profile load; empty strings until one succeeds.
     */
    private String mPatientEmail = "";
    private String mPatientAddress = "";
    private String mPatientPhone = "";

    /**
     * Set when any patient entry in the login reply has agreement or passwordchange equal to "0";
     * both are reset to false at the start of each error-free login parse.
     */
    private boolean mHasToAcceptAgreement = false;
    private boolean mHasToChangePin = false;

    /**
     * Only stored and returned; no request in this class reads it.
     */
    private String mProposedPin = null;

    /**
     * Tests a fixed package-name literal for a substring, so the result does not depend on runtime
     * state; with the literal here it is false.
     */
    public static boolean isBoggios() {
        return "com.evrira.pharmacy.pharmachoice_client".contains("examplepharmacy");
    }

    /**
     * Receives the outcome of loadDrugInfo on the OkHttp callback thread; the loaded entries are
     * read afterwards through getDrugInfo.
     */
    public interface DrugInfoLoadDelegate {
        void onDrugInfoFailed(String message);

        void onDrugInfoLoaded();
    }

    /**
     * One counselling entry built from a row element's categoryname and counseltext attributes; a
     * missing attribute yields an empty string, since DOM getAttribute returns "" when absent.
     */
    public class DrugInfo {
        private String mName = null;
        private String mContent = null;

        public DrugInfo(Element data) {
            mName = data.getAttribute("categoryname");
            mContent = data.getAttribute("counseltext");
        }

        public String name() {
            return mName;
        }

        public String content() {
            return mContent;
        }
    }

    /**
     * Held for the process lifetime once instance() creates it on first use.
     */
    private static Data mInstance = null;

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized Data instance() {
        if (mInstance == null) {
            mInstance = new Data();
        }
        return mInstance;
    }

    /**
     * Package-private, so code outside this package has to go through instance().
     */
    Data() {

    }

    /**
     * Does nothing once a client exists. Otherwise it builds one with a 30 s connect timeout and
     * 120 s read and write timeouts, so slow XML replies and image uploads have time to finish. An
     * exception is only logged and leaves mClient null.
     */
    public void initClient() {
        try {
            if (mClient == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(30, TimeUnit.SECONDS);
                builder.readTimeout(120, TimeUnit.SECONDS);
                builder.writeTimeout(120, TimeUnit.SECONDS);

                mClient = builder.build();
            }
        } catch (Exception ex) {
            Log.e("Pharmacy", ex.toString());
        }
    }

    /**
     * Every URL template and the server root start as null, so this must run before any request is
     * built. The store-info source decides how mStoreInfoList is seeded. Fixed builds it from
     * parallel resource arrays, Dynamic reads the list the auto-refresh cached under the key
     * AllStore, and any other source leaves it unchanged.
     */
    public void loadConfig(ContextWrapper ctx) {
        mCode = ctx.getResources().getString(R.string.code);
        mServer = ctx.getResources().getString(R.string.server);

        mSearch = ctx.getResources().getString(R.string.storelistquery);
        mSearchWithIds = ctx.getResources().getString(R.string.storelistquery_selected);
        mSearchByGps = ctx.getResources().getString(R.string.storequerywithlocation);
        mSearchByCity = ctx.getResources().getString(R.string.storequerywithlocationandcity);
        mSearchByPostalCode = ctx.getResources().getString(R.string.storequerywithlocationandpostalcode);
        mSearchByName = ctx.getResources().getString(R.string.storequerywithlocationandname);

        mLoadLanguages = ctx.getResources().getString(R.string.languagesquery);
        mLoadServices = ctx.getResources().getString(R.string.servicesquery);
        mLoadAgreement = ctx.getResources().getString(R.string.agreementquery);

        if (AppConfig.getStoreInfoSource(ctx) == StoreInfo.SourceType.Fixed) {
            // fillStoreInfo does nothing while the list already holds entries, so calling
            // loadConfig again does not duplicate the fixed stores.
            instance().fillStoreInfo(
                    ctx.getResources().getStringArray(R.array.store_name_list),
                    ctx.getResources().getStringArray(R.array.store_address_list),
                    ctx.getResources().getStringArray(R.array.store_hours_list),
                    ctx.getResources().getStringArray(R.array.store_phone_list),
                    ctx.getResources().getStringArray(R.array.store_phone_list_value),
                    ctx.getResources().getStringArray(R.array.store_email_list),
                    ctx.getResources().getStringArray(R.array.store_email_list_value));
        } else if (AppConfig.getStoreInfoSource(ctx) == StoreInfo.SourceType.Dynamic) {
            mStoreInfoList = AppCache.loadStores(ctx, "AllStore");
        }
    }

    /**
     * Returns the live list, not a copy; a later setStoreInfo or refresh swaps in a new list that
     * earlier holders do not see.
     */
    public ArrayList<StoreInfo> getStoreInfoList() {
        return mStoreInfoList;
    }

    /**
     * Replaces the list with a new one holding only si; the previous list object is left as it was
     * for anyone still holding it.
     */
    public void setStoreInfo(StoreInfo si) {
        mStoreInfoList = new ArrayList<StoreInfo>();
        mStoreInfoList.add(si);
    }

    public void setStoreInfoList(ArrayList<StoreInfo> storeList) {
        mStoreInfoList = storeList;
    }

    public void setSelectedStoreList(ArrayList<StoreInfo> storeInfoList) {
        mSelectedStoreInfoList = storeInfoList;
    }

    /**
     * Under DynamicWithLocation the user's selection is the relevant set; every other source type
     * returns the whole directory.
     */
    public ArrayList<StoreInfo> getSelectedStoreInfoList() {
        if (AppConfig.instance().getSourceType() == StoreInfo.SourceType.DynamicWithLocation) {
            return mSelectedStoreInfoList;
        } else {
            return mStoreInfoList;
        }
    }

    /**
     * Closes idle pooled connections without shutting the client down, so later requests still
     * work; ctx is not used.
     */
    public void stop(Context ctx) {
        try {
            if (mClient != null) {
                mClient.connectionPool().evictAll();
            }
        } catch (Exception ex) {
            Log.e("Pharmacy", ex.toString());
        }
    }

    /**
     * Fetches the agreement text with a GET to the configured URL. The raw body, decoded with the
     * platform default charset, goes to the delegate, and a non-2xx reply reports the HTTP reason
     * phrase.
     */
    public void loadAgreement(Context ctx, AgreementLoadDelegate delegate) {
        initClient();

        final Request request = new Request.Builder().url(mLoadAgreement).get().build();

        mClient.newCall(request).enqueue(new Callback() {

            // OkHttp runs these callbacks on a worker thread, not the main thread, so the delegate
            // has to move any UI work itself.
            private AgreementLoadDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onAgreementFailed(e.getLocalizedMessage());
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String val = new String(response.body().bytes());
                    if (mDelegate != null) {
                        mDelegate.onAgreementLoaded(val);
                    }
                } else {
                    if (mDelegate != null) {
                        mDelegate.onAgreementFailed(response.message());
                    }
                }
            }
        });
    }

    /**
     * Clears the store list before the request so stores from an earlier account do not merge with
     * the new reply; the card and PIN are saved at once, before the server confirms them.
     */
    public void login(Context ctx, String cardNumber, String pin, LoginDelegate delegate) {
        initClient();
        mStoreList.clear();

        mCard = cardNumber;
        mPin = pin;

        Map<String, String> values = new HashMap<>();
        values.put("id", cardNumber);
        values.put("pin", pin);
        values.put("scode", getCode());

        runLoginRequest(ctx, hostname() + "Amjaygetlogin", values, delegate);
    }

    /**
     * Same as login, but adds agree=Agree with empty pinchange and newpin values, for use after
     * hasToAcceptAgreement was reported.
     */
    public void loginWithAgreement(Context ctx, String cardNumber, String pin, LoginDelegate delegate) {
        initClient();
        mStoreList.clear();

        mCard = cardNumber;
        mPin = pin;

        Map<String, String> values = new HashMap<>();
        values.put("id", cardNumber);
        values.put("pin", pin);
        values.put("scode", getCode());
        values.put("agree", "Agree");
        values.put("pinchange", "");
        values.put("newpin", "");

        runLoginRequest(ctx, hostname() + "Amjaygetlogin", values, delegate);
    }

    /**
     * Sends pinchange=Ok with the new PIN. mNewPin is held until the reply parses without an
     * error, so mPin keeps the PIN the server still accepts if the change fails.
     */
    public void loginWithChangedPin(Context ctx, String cardNumber, String pin, String newPin, LoginDelegate delegate) {
        initClient();
        mStoreList.clear();

        mCard = cardNumber;
        mPin = pin;
        mNewPin = newPin;

        Map<String, String> values = new HashMap<>();
        values.put("id", cardNumber);
        values.put("pin", pin);
        values.put("scode", getCode());
        values.put("agree", "");
        values.put("pinchange", "Ok");
        values.put("newpin", newPin);

        runLoginRequest(ctx, hostname() + "Amjaygetlogin", values, delegate);
    }

    private HttpUrl.Builder getBuilder(String url, Map<String, String> values) {
        HttpUrl.Builder builder;
        HttpUrl httpUrl;
        httpUrl = HttpUrl.parse(url);
        builder = new HttpUrl.Builder().scheme(httpUrl.scheme()).host(httpUrl.host()).port(httpUrl.port());
        for (String param: httpUrl.pathSegments()) {
            builder.addPathSegment(param);
        }

        // queryParameterNames is a set and queryParameter returns the first value, so a template
        // with a=1&a=2 comes out as a=1 only.
        for (String name:httpUrl.queryParameterNames()) {
            builder.addQueryParameter(name, httpUrl.queryParameter(name));
        }

        if (values != null) {
            for (String name : values.keySet()) {
                builder.addQueryParameter(name, values.get(name));
            }
        }
        return builder;
    }

    /**
     * Shared by the three login variants. The reply either has an error element, whose first
     * grandchild's error attribute is reported, or it has patients and stores sections that set
     * the agreement and PIN flags and fill mStoreList.
     */
    private void runLoginRequest(Context ctx, String url, Map<String, String> values, LoginDelegate delegate) {

        HttpUrl.Builder builder = getBuilder(url, values);
        HttpUrl httpUrl = builder.build();

        final Request.Builder requestBuilder = new Request.Builder().url(httpUrl).get();
        final Request request = requestBuilder.build();

        mClient.newCall(request).enqueue(new Callback() {

            private LoginDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onLoginFailed(e.getLocalizedMessage());
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // The outer catch turns any exception from here, including parse errors
                        // and failed casts, into onLoginFailed.
                        Document doc = getXmlDocument(response.body().bytes());
                        NodeList errorNode = doc.getElementsByTagName("error");
                        if (errorNode.getLength() > 0) {
                            // DOM returns null attributes for a non-element node, so when that
                            // grandchild is text neither delegate callback is made.
                            NamedNodeMap map = errorNode.item(0).getFirstChild().getFirstChild().getAttributes();
                            if (map != null) {
                                if (mDelegate != null) {
                                    mDelegate.onLoginFailed(map.getNamedItem("error").getNodeValue());
                                }
                            }
                        } else {
                            // Reset before the loop because the flags are built by OR over all
                            // patient entries: one entry with agreement="0" is enough to require
                            // acceptance.
                            mHasToAcceptAgreement = false;
                            mHasToChangePin = false;
                            NodeList patientList = doc.getElementsByTagName("patients");
                            for (int i = 0; i < patientList.getLength(); ++i) {
                                Node node = patientList.item(i);
                                NodeList childList = node.getChildNodes();
                                for (int j = 0; j < childList.getLength(); ++j) {
                                    // Each child node is cast to Element, so the reply must have
                                    // no whitespace or text between child elements; a text node
                                    // throws ClassCastException, which is reported as a login
                                    // failure.
                                    Element el = (Element) childList.item(j);
                                    if (el.hasAttribute("agreement")) {
                                        mHasToAcceptAgreement |= el.getAttribute("agreement").equals("0");
                                    }
                                    if (el.hasAttribute("passwordchange")) {
                                        mHasToChangePin |= el.getAttribute("passwordchange").equals("0");
                                    }
                                }
                            }
                            NodeList storeList = doc.getElementsByTagName("stores");
                            for (int i = 0; i < storeList.getLength(); ++i) {
                                Node node = storeList.item(i);
                                NodeList childList = node.getChildNodes();
                                for (int j = 0; j < childList.getLength(); ++j) {
                                    Element el = (Element) childList.item(j);
                                    Store store = new Store(el);
                                    // Skips stores whose id is already in mStoreList; for example,
                                    // a store listed under two stores sections is kept once.
                                    if (findStoreById(store.id()) == null) {
                                        mStoreList.add(store);
                                    }
                                }
                            }
                            // Promotes the pending PIN only on a successful reply, so later
                            // requests authenticate with the PIN the server now holds.
                            if (mNewPin != null) {
                                mPin = mNewPin;
                                mNewPin = null;
                            }
                            if (mDelegate != null) {
                                mDelegate.onLoginSuccess();
                            }
                        }
                    } else {
                        if (mDelegate != null) {
                            mDelegate.onLoginFailed(response.message());
                        }
                    }
                } catch (Exception ex1) {
                    if (mDelegate != null) {
                        mDelegate.onLoginFailed(ex1.getLocalizedMessage());
                    }
                }
            }
        });
    }

    /**
     * Loads the full store directory from mSearch and parses it off the network thread in
     * PopulateStoreInfoTask. Failures carry one of three codes: 503 for a network exception, the
     * real HTTP status for a non-2xx reply, and 0 from the task when parsing fails or the server
     * returns an error element.
     */
    public void loadStoreInfo(Context ctx, int tag, StoreInfoDelegate delegate) {
        initClient();

        Request request = new Request.Builder().get().url(mSearch).build();
        mClient.newCall(request).enqueue(new Callback() {
            private int mTag = tag;
            private StoreInfoDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onInfoLoadFailed(e.getLocalizedMessage(), 503, mTag);
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // bytes() reads and closes the response body here; the task parses this
                    // in-memory copy later.
                    InputStream stream = new ByteArrayInputStream(response.body().bytes());
                    new PopulateStoreInfoTask(mDelegate, mTag).execute(stream);
                } else {
                    if (mDelegate != null) {
                        mDelegate.onInfoLoadFailed("Server error", response.code(), mTag);
                    }
                }
            }
        });
    }

    /**
     * Asks the server for fresh details of the selected stores only, with their ids joined by
     * commas in %ids%. Example: ids 101 and 205 give "101,205", and an empty selection gives an
     * empty string. The reply is handled as in loadStoreInfo.
     */
    public void refreshSelectedStoreInfo(Context ctx, int tag, StoreInfoDelegate delegate) {
        initClient();

        String queryWithIds;
        ArrayList<String> storeIdList = new ArrayList<>();
        for (StoreInfo selectedStore : mSelectedStoreInfoList) {
            storeIdList.add(selectedStore.id());
        }
        queryWithIds = mSearchWithIds.replace("%ids%", TextUtils.join(",", storeIdList));

        Request request = new Request.Builder().get().url(queryWithIds).build();

        mClient.newCall(request).enqueue(new Callback() {
            private int mTag = tag;
            private StoreInfoDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onInfoLoadFailed(e.getLocalizedMessage(), 503, mTag);
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    InputStream stream = new ByteArrayInputStream(response.body().bytes());
                    new PopulateStoreInfoTask(mDelegate, mTag).execute(stream);
                } else {
                    if (mDelegate != null) {
                        mDelegate.onInfoLoadFailed("Server error", response.code(), mTag);
                    }
                }
            }
        });
    }

    /**
     * Shared by the four search methods, whose callers run initClient first. Unlike loadStoreInfo,
     * a non-2xx reply reports the HTTP reason phrase instead of the fixed text Server error.
     */
    private void runSearchStoreRequest(Context ctx, String url, StoreInfoDelegate delegate, final int tag) {
        Request request = new Request.Builder().get().url(url).build();

        mClient.newCall(request).enqueue(new Callback() {
            StoreInfoDelegate mDelegate = delegate;
            private int mTag = tag;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onInfoLoadFailed(e.getLocalizedMessage(), 503, mTag);
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    InputStream stream = new ByteArrayInputStream(response.body().bytes());
                    new PopulateStoreInfoTask(mDelegate, mTag).execute(stream);
                } else {
                    if (mDelegate != null) {
                        mDelegate.onInfoLoadFailed(response.message(), response.code(), mTag);
                    }
                }
            }
        });
    }

    /**
     * Coordinates are written with String.valueOf, so a latitude of 43.65 becomes "43.65" and a
     * negative longitude keeps its minus sign.
     */
    public void searchStoreByGps(Context ctx, Location location, StoreInfoDelegate delegate, final int tag) {
        initClient();

        String url = mSearchByGps.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));

        runSearchStoreRequest(ctx, url, delegate, tag);
    }

    /**
     * The city is URL-encoded before substitution, so "St. John's" becomes "St.+John%27s". UTF-8
     * is always supported, so the empty catch does not run in practice; if it did, the placeholder
     * would stay in the URL.
     */
    public void searchStoreByCity(Context ctx, Location location, String city, StoreInfoDelegate delegate, final int tag) {
        initClient();

        String url = mSearchByCity.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));
        try {
            city = URLEncoder.encode(city, "UTF-8");
            url = url.replace("%city%", city);
        } catch (UnsupportedEncodingException ex) {
        }

        runSearchStoreRequest(ctx, url, delegate, tag);
    }

    /**
     * Same pattern as searchStoreByCity with the %postalcode% placeholder; a code such as "K1A
     * 0B1" is sent as "K1A+0B1".
     */
    public void searchStoreByPostalCode(Context ctx, Location location, String postalCode, StoreInfoDelegate delegate, final int tag) {
        initClient();

        String url = mSearchByPostalCode.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));
        try {
            postalCode = URLEncoder.encode(postalCode, "UTF-8");
            url = url.replace("%postalcode%", postalCode);
        } catch (UnsupportedEncodingException ex) {
        }

        runSearchStoreRequest(ctx, url, delegate, tag);
    }

    /**
     * Same pattern with %name%, and the finished URL is logged at verbose level.
     */
    public void searchStoreByName(Context ctx, Location location, String name, StoreInfoDelegate delegate, final int tag) {
        initClient();

        String url = mSearchByName.replace("%lat%", String.valueOf(location.getLatitude())).replace("%lng%", String.valueOf(location.getLongitude()));
        try {
            name = URLEncoder.encode(name, "UTF-8");
            url = url.replace("%name%", name);
        } catch (UnsupportedEncodingException ex) {
        }

        Log.v("Requesting URL", url);

        runSearchStoreRequest(ctx, url, delegate, tag);
    }

    /**
     * False when the services template is null (before loadConfig) or empty, so callers can tell
     * the query is not configured.
     */
    public boolean canLoadServices() {
        if (mLoadServices == null) {
            return false;
        } else {
            return !mLoadServices.isEmpty();
        }
    }

    /**
     * Requests one store's service names, with the store id placed in %id%. An error element
     * reports its first grandchild's error attribute. Otherwise the text of every name element
     * inside each row is collected in document order.
     */
    public void loadServices(Context ctx, StoreInfo info, StoreLanguagesAndServicesDelegate delegate) {
        initClient();

        String url;
        String license = info.id();
        url = mLoadServices.replace("%id%", license);

        Log.i("pharmacy", url);

        Request request = new Request.Builder().get().url(url).build();

        mClient.newCall(request).enqueue(new Callback() {
            StoreLanguagesAndServicesDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onStoreServicesFailed(e.getLocalizedMessage());
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ArrayList<String> serviceList = new ArrayList<>();
                    try {
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body().bytes()));
                        NodeList nodeList = doc.getElementsByTagName("error");
                        if (nodeList.getLength() > 0) {
                            NamedNodeMap node = nodeList.item(0).getFirstChild().getFirstChild().getAttributes();
                            if (node != null) {
                                String message = node.getNamedItem("error").getNodeValue();
                                if (mDelegate != null) {
                                    mDelegate.onStoreServicesFailed(message);
                                }
                            }
                        } else {
                            nodeList = doc.getElementsByTagName("row");

                            for (int i = 0; i < nodeList.getLength(); ++i) {
                                Element el = (Element) nodeList.item(i);
                                NodeList list = el.getElementsByTagName("name");

                                for (int j = 0; j < list.getLength(); ++j) {
                                    el = (Element) list.item(j);
                                    // getFirstChild is null for an empty name element; the
                                    // resulting exception is reported through
                                    // onStoreServicesFailed.
                                    String service = el.getFirstChild().getNodeValue();
                                    serviceList.add(service);
                                }
                            }

                            if (mDelegate != null) {
                                mDelegate.onStoreServicesLoaded(serviceList);
                            }
                        }
                    } catch (Exception ex) {
                        if (mDelegate != null) {
                            mDelegate.onStoreServicesFailed(ex.getLocalizedMessage());
                        }
                    }
                } else {
                    if (mDelegate != null) {
                        mDelegate.onStoreServicesFailed(response.message());
                    }
                }
            }
        });
    }

    /**
     * Same rule as canLoadServices, applied to the languages template.
     */
    public boolean canLoadLanguages() {
        if (mLoadLanguages == null) {
            return false;
        } else {
            return !mLoadLanguages.isEmpty();
        }
    }

    /**
     * Works like loadServices but with the languages template, and reports through the same
     * delegate's language callbacks.
     */
    public void loadLanguages(Context ctx, StoreInfo info, StoreLanguagesAndServicesDelegate delegate) {
        initClient();

        String url;
        String license = info.id();

        url = mLoadLanguages.replace("%id%", license);
        Log.i("pharmacy", url);

        Request request = new Request.Builder().get().url(url).build();

        mClient.newCall(request).enqueue(new Callback() {
            private StoreLanguagesAndServicesDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onStoreLanguagesFailed(e.getLocalizedMessage());
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    ArrayList<String> languages = new ArrayList<>();
                    try {
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body().bytes()));
                        NodeList nodeList = doc.getElementsByTagName("error");
                        if (nodeList.getLength() > 0) {
                            NamedNodeMap node = nodeList.item(0).getFirstChild().getFirstChild().getAttributes();
                            if (node != null) {
                                String message = node.getNamedItem("error").getNodeValue();
                                if (mDelegate != null) {
                                    mDelegate.onStoreLanguagesFailed(message);
                                }
                            }
                        } else {
                            nodeList = doc.getElementsByTagName("row");

                            for (int i = 0; i < nodeList.getLength(); ++i) {
                                Element el = (Element) nodeList.item(i);
                                NodeList list = el.getElementsByTagName("name");

                                for (int j = 0; j < list.getLength(); ++j) {
                                    el = (Element) list.item(j);
                                    String service = el.getFirstChild().getNodeValue();
                                    languages.add(service);
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.onStoreLanguagesLoaded(languages);
                            }
                        }
                    } catch (Exception ex) {
                        if (mDelegate != null) {
                            mDelegate.onStoreLanguagesFailed(ex.getLocalizedMessage());
                        }
                    }
                } else {
                    if (mDelegate != null) {
                        mDelegate.onStoreLanguagesFailed(response.message());
                    }
                }
            }
        });
    }

    /**
     * Receives either a parsed document with a null error, or a null document with an error
     * message.
     */
    public interface OnStoreOptionsListener {
        void onStoreOptions(Document options, String error);
    }

    /**
     * An empty list returns before any request, and the listener is never called. Otherwise the
     * stores' phoneAsStoreId values are joined with commas and appended to url_store_options;
     * values A1 and B2 give "A1,B2". The trailing comma left by the loop is removed with
     * deleteCharAt.
     */
    public void getStoreOptions(Context ctx, ArrayList<StoreInfo> storeList, OnStoreOptionsListener listener) {
        if (storeList.size() == 0) return;

        initClient();

        StringBuilder sb = new StringBuilder();
        for (StoreInfo info : storeList) {
            sb.append(info.phoneAsStoreId());
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        String params = sb.toString();
        final String url = ctx.getResources().getString(R.string.url_store_options) + params;
        Request request = new Request.Builder().get().url(url).build();


        mClient.newCall(request).enqueue(new Callback() {

            // Set to null after the first notification, so the listener hears at most once even if
            // handling the result throws.
            private OnStoreOptionsListener mListener = listener;

            private void handleError(String message) {
                if (mListener != null) {
                    mListener.onStoreOptions(null, message);
                    mListener = null;
                }
            }

            public void onFailure(Call call, IOException e) {
                handleError(e.getLocalizedMessage());
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Document doc = getXmlDocument(response.body().bytes());
                        if (mListener != null) {
                            mListener.onStoreOptions(doc, null);
                        }
                    } catch (Exception ex) {
                        handleError(ex.getLocalizedMessage());
                    }
                    mListener = null;

                } else {
                    handleError(response.message());
                }
            }
        });
    }

    /**
     * Receives the offer elements with a null error, or a null list with an error message; an
     * unconfigured URL yields an empty list and a null error.
     */
    public interface OffersListener {
        void onOffersLoaded(ArrayList<Element> offerList, String error);
    }

    /**
     * If the resource contains %s it is formatted with param. An empty resource means offers are
     * not configured, and then the listener is called synchronously on the caller's thread rather
     * than from a network callback.
     */
    public void loadOffers(Context ctx, String param, OffersListener listener) {
        initClient();

        String url = ctx.getResources().getString(R.string.url_offer_list);
        if (url.contains("%s")) {
            url = String.format(url, param);
        }
        if (url.isEmpty()) {
            if (listener != null) {
                listener.onOffersLoaded(new ArrayList<Element>(), null);
            }
        } else {
            Request request = new Request.Builder().get().url(url).build();

            mClient.newCall(request).enqueue(new Callback() {

                OffersListener mListener = listener;

                private void handleError(String message) {
                    if (mListener != null) {
                        mListener.onOffersLoaded(null, message);
                        mListener = null;
                    }
                }

                public void onFailure(Call call, IOException e) {
                    handleError(e.getLocalizedMessage());
                }

                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            ArrayList<Element> offers = new ArrayList<>();
                            // Each direct child of the root is cast to Element, so any text or
                            // whitespace between offers makes the cast throw and the whole load
                            // fail.
                            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body().bytes())).getDocumentElement().getChildNodes();
                            for (int i = 0; i < nodes.getLength(); ++i) {
                                Element el = (Element) nodes.item(i);
                                offers.add(el);
                            }
                            if (mListener != null) {
                                mListener.onOffersLoaded(offers, null);
                            }
                        } catch (Exception ex) {
                            handleError(ex.getLocalizedMessage());
                        }
                    } else {
                        handleError(response.message());
                    }
                }
            });
        }
    }

    /**
     * Builds fixed store entries from parallel arrays indexed over names. addresses and telephones
     * must be at least as long as names; the last four arrays may be shorter, and missing entries
     * become "". loadConfig passes its hours, phone, phone-value, email and email-value arrays in
     * the third to seventh positions, so they reach StoreInfo by position, not by these parameter
     * names. Every entry gets a null id.
     */
    public void fillStoreInfo(String[] names, String[] addresses, String[] telephones, String[] informations, String[] informations_value, String[] websites, String[] websites_value) {
        if (mStoreInfoList.isEmpty()) {
            for (int i = 0; i < names.length; ++i) {
                String n = names[i];
                String a = addresses[i];
                String t = telephones[i];
                String in = informations.length > i ? informations[i] : "";
                String iv = informations_value.length > i ? informations_value[i] : "";
                String w = websites.length > i ? websites[i] : "";
                String wv = websites_value.length > i ? websites_value[i] : "";
                StoreInfo si = new StoreInfo(null, n, a, t, in, iv, w, wv);
                mStoreInfoList.add(si);
            }
        }
    }

    /**
     * Example: after a load at time T, a check at T + 899999 ms is fresh and one at T + 900000 ms
     * is expired, since the test is >=. If no timed refresh has succeeded yet, it counts as
     * expired.
     */
    public boolean isStoreInfoExpired() {
        if (mStoreInfoLoadTime == null)
            return true;
        Date d = new Date();
        return d.getTime() - mStoreInfoLoadTime.getTime() >= ExpireTime;
    }

    /**
     * Uses a fresh default DocumentBuilderFactory, which is not namespace-aware, so tag names are
     * matched as written.
     */
    private static Document getXmlDocument(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * Requests the profiles of the given stores with the saved card and PIN, with store ids joined
     * by commas (e.g. "12,34"). The reply updates the patient contact fields, rebuilds and sorts
     * mPrescriptionList and refreshes matching Store objects. It then clears earlier order results
     * before onStoreLoad.
     */
    public void loadStoreList(Context ctx, ArrayList<Store> requestedStoreList, StoreDelegate delegate) {
        initClient();
        mRequestedStoreList = requestedStoreList;

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", mCard);
        params.put("pin", mPin);
        params.put("scode", getCode());


        StringBuilder stores = new StringBuilder();
        for (int i = 0; i < requestedStoreList.size(); ++i) {
            stores.append(requestedStoreList.get(i).id());
            if (i != requestedStoreList.size() - 1) {
                stores.append(",");
            }
        }
        params.put("store", stores.toString());

        HttpUrl.Builder builder = getBuilder(hostname() + "Amjaymultigetprofile", params);
        HttpUrl httpUrl = builder.build();

        Request request = new Request.Builder().get().url(httpUrl).build();

        mClient.newCall(request).enqueue(new Callback() {

            private StoreDelegate mDelegate = delegate;

            private void handleError(String message) {
                if (mDelegate != null) {
                    mDelegate.onStoreFailed(message);
                }
            }

            public void onFailure(Call call, IOException e) {
                handleError(e.getLocalizedMessage());
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        Document doc = getXmlDocument(response.body().bytes());
                        Prescription presc;

                        NodeList patientList = doc.getElementsByTagName("patient");
                        // Each child of every patient element overwrites the contact fields, so
                        // when there are several, the last one wins.
                        for (int i = 0; i < patientList.getLength(); ++i) {
                            Node node = patientList.item(i);
                            NodeList childList = node.getChildNodes();
                            for (int j = 0; j < childList.getLength(); ++j) {
                                Element el = (Element) childList.item(j);
                                mPatientEmail = el.getAttribute("email");
                                StringBuilder sb = new StringBuilder();
                                // Parts go in the order country, province, city, line1, line2,
                                // each followed by a space, and empty parts are skipped. Example:
                                // CA, ON, Ottawa, "1 Main St" and "" give "CA ON Ottawa 1 Main St
                                // " with a trailing space.
                                addToAddress(sb, el.getAttribute("country"));
                                addToAddress(sb, el.getAttribute("province"));
                                addToAddress(sb, el.getAttribute("cityname"));
                                addToAddress(sb, el.getAttribute("line1"));
                                addToAddress(sb, el.getAttribute("line2"));
                                mPatientAddress = sb.toString();
                                mPatientPhone = el.getAttribute("phone");
                            }
                        }

                        // Cleared only after the reply has parsed, so a failed request keeps the
                        // previous prescriptions.
                        mPrescriptionList.clear();
                        NodeList profileList = doc.getElementsByTagName("profile");
                        for (int i = 0; i < profileList.getLength(); ++i) {
                            Node node = profileList.item(i);
                            NodeList childList = node.getChildNodes();
                            // presc ends as the last Prescription built for this profile, valid or
                            // not, and its store id picks which Store the following store sections
                            // update.
                            presc = null;
                            for (int j = 0; j < childList.getLength(); ++j) {
                                Element el = (Element) childList.item(j);
                                presc = new Prescription(el);
                                if (presc.isValid()) {
                                    mPrescriptionList.add(presc);
                                }
                            }
                            if (presc != null) {
                                // Walks the siblings after this profile element. For each store
                                // element, its first child is applied to the Store whose id
                                // matches that last prescription. A profile with no child rows
                                // leaves presc null and skips the walk.
                                while ((node = node.getNextSibling()) != null) {
                                    if (node instanceof Element) {
                                        Element el = (Element) node;
                                        String tag = el.getTagName();
                                        if (tag.equalsIgnoreCase("store")) {
                                            NodeList storeList = el.getChildNodes();
                                            if (storeList.getLength() > 0) {
                                                el = (Element) storeList.item(0);
                                                Store store = findStoreById(presc.storeId());
                                                if (store != null) {
                                                    store.updateStore(el);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Sorting here keeps the exposed list in comparator order;
                        // clearOrderResult empties the old results so hasBeenOrdered starts fresh
                        // for the new profile.
                        Collections.sort(mPrescriptionList, new PrescriptionComparator());
                        clearOrderResult();

                        if (mDelegate != null) {
                            mDelegate.onStoreLoad();
                        }
                    } catch (Exception ex1) {
                        handleError(ex1.getLocalizedMessage());
                    }
                } else {
                    handleError(response.message());
                }
            }
        });
    }

    /**
     * True when every prescription has the same store id as the first, compared with compareTo; an
     * empty list counts as one store. Example: ids A, A, B give false on reaching B.
     */
    public boolean isSingleStore(ArrayList<Prescription> prescriptionList) {
        if (prescriptionList.size() == 0) {
            return true;
        } else {
            String prevId = prescriptionList.get(0).storeId();
            for (int i = 1; i < prescriptionList.size(); ++i) {
                String id = prescriptionList.get(i).storeId();
                if (id.compareTo(prevId) != 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Splits the prescriptions into one OrderInfo per store and starts sendOrderQuery, which sends
     * them one at a time. Each OrderInfo carries the shared parameters plus store and comma-joined
     * rxids. Results, completed orders and the queue are cleared first, so a new order discards
     * earlier outcomes. The caller's list is sorted in place, and an empty list queues nothing, so
     * the delegate is never called.
     */
    public void order(Context ctx, ArrayList<Prescription> prescriptionList, OrderDelegate delegate, String email,
                      String pdeladdress, String pickupDelivery, String pdeldate, String pdeltime, String note) {

        initClient();
        mOrderList.clear();
        mCompletedList.clear();
        mResultList.clear();

        Map<String, String> params = new HashMap<String, String>();

        params.put("id", mCard);
        params.put("pin", mPin);
        params.put("scode", getCode());
        params.put("email", email);
        params.put("deladdress", pdeladdress);
        params.put("pickdeltime", pdeltime);
        params.put("pickdeldate", pdeldate);
        params.put("pickupdelivery", pickupDelivery);
        params.put("note", note);

        Collections.sort(prescriptionList, new PrescriptionComparator());

        // Group the sorted prescriptions by store
        ArrayList<ArrayList<Prescription>> lists = new ArrayList<ArrayList<Prescription>>();

        // A new group starts only when the store id changes, so grouping relies on the sort above
        // placing equal store ids next to each other. Example: sorted ids A, A, B give groups [A,
        // A] and [B].
        String prevId = "";
        ArrayList<Prescription> list = null;
        for (int i = 0; i < prescriptionList.size(); ++i) {
            Prescription presc = prescriptionList.get(i);
            if (prevId.compareTo(presc.storeId()) != 0) {
                if (list != null) {
                    lists.add(list);
                }
                list = new ArrayList<>();
            }
            if (list != null) {
                list.add(presc);
            }
            prevId = presc.storeId();
        }
        if (list != null) {
            lists.add(list);
        }

        for (int j = 0; j < lists.size(); ++j) {
            list = lists.get(j);
            StringBuilder rxids = new StringBuilder();
            // Every member of a group shares one store id, so the last one read is enough.
            // Example: rx 7 and 9 at store A become store=A and rxids=7,9.
            String active = null;
            for (int i = 0; i < list.size(); ++i) {
                Prescription presc = list.get(i);
                rxids.append(presc.rxId());
                if (i != list.size() - 1) {
                    rxids.append(",");
                }
                active = presc.storeId();
            }
            if (active != null) {
                // Copies the shared parameters so each group gets its own store and rxids without
                // changing the other groups.
                Map<String, String> parms = new HashMap<String, String>(params);
                parms.put("store", active);
                parms.put("rxids", rxids.toString());

                // findStoreById returns null for a store id absent from the last login's stores,
                // and the OrderInfo then holds no store.
                mOrderList.add(new OrderInfo(instance().findStoreById(active), parms));
            }
        }
        sendOrderQuery(ctx, delegate);
    }

    /**
     * Sends a plain-text refill or transfer request as a form POST to url_send_mail. The store
     * lines appear only when both store name and phone are non-null, which also switches
     * subject_type from refill to transfer. Success needs a body equal to ok, ignoring case; any
     * other body goes to onRefillFailed as the message. mRefillList is cleared and gets no entries
     * here.
     */
    public void refillByEmail(Context ctx, RefillDelegate delegate, String storeName, String storePhone, String patientName, String patientEmail, String patientPhone, String patientData, String note) {
        initClient();

        StringBuilder sb = new StringBuilder();

        if (!(storeName == null || storePhone == null)) {
            sb.append("Pharmacy name: ");
            sb.append(storeName);
            sb.append("\r\n");
            sb.append("Pharmacy phone: ");
            sb.append(storePhone);
            sb.append("\r\n");
        }

        // Lines are separated with CRLF; StringBuilder appends a null field as the text null.
        sb.append("Name: ");
        sb.append(patientName);
        sb.append("\r\n");
        sb.append("Phone: ");
        sb.append(patientPhone);
        sb.append("\r\n");
        sb.append("Email: ");
        sb.append(patientEmail);
        sb.append("\r\n");

        sb.append("Drugs: ");
        sb.append(patientData);
        sb.append("\r\n");

        sb.append("Notes: ");
        sb.append(note);

        mRefillList.clear();

        Map<String, String> params = new HashMap<String, String>();
        params.put("scode", getCode());
        params.put("message", sb.toString());
        params.put("subject_type", (storeName == null || storePhone == null) ? "refill" : "transfer");

        FormBody.Builder builder = new FormBody.Builder();
        for (String k:params.keySet()) {
            builder.add(k, params.get(k));
        }

        RequestBody body = builder.build();

        Request request = new Request.Builder().post(body).
                url(ctx.getResources().getString(R.string.url_send_mail)).build();

        mClient.newCall(request).enqueue(new Callback() {

            private RefillDelegate mDelegate = delegate;

            public void onFailure(Call call, IOException e) {
                if (mDelegate != null) {
                    mDelegate.onRefillFailed(e.getLocalizedMessage());
                }
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String message = new String(response.body().bytes());
                    if (mDelegate != null) {
                        if (message.compareToIgnoreCase("ok") == 0) {
                            mDelegate.onRefillFinished();
                        } else {
                            mDelegate.onRefillFailed(message);
                        }
                    }
                } else {
                    if (mDelegate != null) {
                        mDelegate.onRefillFailed(response.message());
                    }
                }
            }
        });
    }

    /**
     * Orders refills by Rx number with a GET to Amjayorderbyrxnum. Each row of every orderitems
     * element becomes a RefillResult, which succeeds only when its status is exactly Ordered. An
     * error element reports its first grandchild's error attribute instead. The order queues are
     * cleared as well, discarding any unfinished order state.
     */
    public void refill(Context ctx, RefillDelegate delegate, String pid, String email, String phone, ArrayList<String> rxnums, String pickup, String pickday, String picktime, String note) {

        initClient();
        mOrderList.clear();
        mCompletedList.clear();
        mResultList.clear();

        // Kept by reference and read by copyRxNumsToResult if the reply cannot be parsed.
        mRxNumList = rxnums;

        Map<String, String> params = new HashMap<String, String>();

        params.put("scode", getCode());
        params.put("email", email);
        params.put("pdel", pickup);
        params.put("note", note);
        params.put("storetelephone", pid);
        params.put("telephone", phone);

        mRefillList.clear();

        // Joins the numbers with commas, e.g. [1234567, 7654321] gives "1234567,7654321"; an empty
        // list sends an empty rxnums value.
        StringBuilder rxnumsString = new StringBuilder();
        for (int i = 0; i < rxnums.size(); ++i) {
            rxnumsString.append(rxnums.get(i));
            if (i != rxnums.size() - 1) {
                rxnumsString.append(",");
            }
        }
        params.put("rxnums", rxnumsString.toString());

        HttpUrl.Builder builder = getBuilder(hostname() + "Amjayorderbyrxnum", params);
        HttpUrl httpUrl = builder.build();
        Log.i("Pharmacy", httpUrl.toString());

        Request request = new Request.Builder().get().url(httpUrl).build();

        mClient.newCall(request).enqueue(new Callback() {

            private RefillDelegate mDelegate = delegate;

            // Wraps the delegate call so an exception thrown by the delegate is logged instead of
            // escaping into the OkHttp callback.
            private void handleError(String message) {
                try {
                    if (mDelegate != null) {
                        mDelegate.onRefillFailed(message);
                    }
                } catch (Exception ex) {
                    Log.e("Pharmacy", ex.getMessage());
                }
            }

            public void onFailure(Call call, IOException e) {
                handleError(e.getLocalizedMessage());
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String orderedStatus = "Ordered";
                    Document doc;
                    try {
                        doc = getXmlDocument(response.body().bytes());
                        NodeList errorNode = doc.getElementsByTagName("error");
                        if (errorNode.getLength() > 0) {
                            NamedNodeMap map = errorNode.item(0).getFirstChild().getFirstChild().getAttributes();
                            if (map != null) {
                                String message = map.getNamedItem("error").getNodeValue();
                                if (mDelegate != null) {
                                    mDelegate.onRefillFailed(message);
                                }
                            }
                        } else {
                            NodeList itemsList = doc.getElementsByTagName("orderitems");
                            for (int i = 0; i < itemsList.getLength(); ++i) {
                                NodeList rowList = ((Element) itemsList.item(i)).getElementsByTagName("row");
                                for (int j = 0; j < rowList.getLength(); ++j) {
                                    Element el = (Element) rowList.item(j);
                                    String num = el.getAttribute("rxnumber");
                                    String name = el.getAttribute("drugname");
                                    String status = el.getAttribute("status");
                                    RefillResult refill = new RefillResult();
                                    // Html.fromHtml decodes entities and drops tags in the drug
                                    // name, e.g. "A &amp; B" becomes "A & B".
                                    refill.setName(Html.fromHtml(name).toString());
                                    refill.setNumber(num);
                                    // compareTo is case-sensitive, so a status of ordered in lower
                                    // case counts as failed.
                                    refill.setFailed(status.compareTo(orderedStatus) != 0);
                                    refill.setMessage(el.getAttribute("message"));

                                    mRefillList.add(refill);
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.onRefillFinished();
                            }
                        }

                    } catch (Exception ex) {
                        // On any parse or handling exception, every requested number is listed as
                        // failed before the failure is reported.
                        copyRxNumsToResult();
                        handleError(ex.getLocalizedMessage());
                    }
                } else {
                    handleError(response.message());
                }
            }
        });
    }

    /**
     * Counts every occurrence of the character; loadDrugInfo uses this to count positional format
     * specifiers.
     */
    private static int countOccurrences(String stringToLookIn, char charToFind) {
        int result = 0;
        for (int i = 0; i < stringToLookIn.length(); ++i) {
            if (stringToLookIn.charAt(i) == charToFind) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Chooses the format arguments by counting '$' characters, one per positional specifier such
     * as %1$s. Three means card, PIN and locale; four puts rxnum before locale; any other count
     * leaves uri empty and returns with no callback. initClient is not called, so an earlier
     * request must have created mClient. The reply fills mDrugInfo from the rows of the first
     * counselling element, or an error root supplies the message.
     */
    public void loadDrugInfo(Context ctx, DrugInfoLoadDelegate delegate, String url, String rxnum, int locale) {
        String uri = "";
        int count = countOccurrences(url, '$');
        if (count == 3) {
            // No rxnum, login and pin is needed
            uri = String.format(url, mCard, mPin, locale);
        } else if (count == 4) {
            uri = String.format(url, mCard, mPin, rxnum, locale);
        }

        if (uri.length() == 0) {
            return;
        }

        Request request = new Request.Builder().get().url(uri).build();

        mClient.newCall(request).enqueue(new Callback() {

            private DrugInfoLoadDelegate mDelegate = delegate;

            private void handleError(String message) {
                try {
                    if (mDelegate != null) {
                        mDelegate.onDrugInfoFailed(message);
                    }
                } catch (Exception ex) {
                    Log.e("Pharmacy", ex.getMessage());
                }
            }

            public void onFailure(Call call, IOException e) {
                handleError(e.getLocalizedMessage());
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Document doc;
                    try {
                        doc = getXmlDocument(response.body().bytes());
                        mDrugInfo = new ArrayList<DrugInfo>();
                        String errorMessage = null;

                        Element root = doc.getDocumentElement();
                        if (root != null) {
                            // getElementsByTagName searches all of the root's descendants, and
                            // only the first counselling element's rows are used.
                            NodeList nodes = root.getElementsByTagName("counselling");
                            if (nodes != null) {
                                if (nodes.getLength() != 0) {
                                    Element element = (Element) nodes.item(0);
                                    nodes = element.getElementsByTagName("row");
                                    if (nodes != null) {
                                        for (int i = 0; i < nodes.getLength(); ++i) {
                                            element = (Element) nodes.item(i);
                                            mDrugInfo.add(new DrugInfo(element));
                                        }
                                    }
                                } else {
                                    // Checked only when there is no counselling element. The
                                    // message is the error attribute of the root's first
                                    // grandchild; children are cast to Element, so whitespace
                                    // between them throws, and the exception message is reported
                                    // instead.
                                    if (root.getTagName().equals("error")) {
                                        if (root.getChildNodes().getLength() > 0) {
                                            Element rowsElement = (Element) root.getChildNodes().item(0);
                                            if (rowsElement != null) {
                                                if (rowsElement.getChildNodes().getLength() > 0) {
                                                    Element rowElement = (Element) rowsElement.getChildNodes().item(0);
                                                    errorMessage = rowElement.getAttribute("error");

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (mDelegate != null) {
                            // A reply with no entries and no server message still fails, with a
                            // fixed apology text.
                            if (mDrugInfo.isEmpty() || errorMessage != null) {
                                if (errorMessage == null) {
                                    errorMessage = "No drug info found, sorry.";
                                }
                                handleError(errorMessage);
                            } else {
                                mDelegate.onDrugInfoLoaded();
                            }
                        }

                    } catch (Exception ex) {
                        handleError(ex.getLocalizedMessage());
                    }
                } else {
                    handleError(response.message());
                }
            }
        });

    }

    /**
     * Longest allowed side, in pixels, of an uploaded photo; larger images are scaled down to it
     * with their aspect ratio kept.
     */
    public final int MaxImageSize = 1000;

    /**
     * Downscales the bitmap, encodes it as JPEG at quality 99 and posts it with the patient fields
     * as multipart form data, with the store code in a custom header. An exception before the
     * request is queued, such as a null bitmap, is only logged, and the delegate is not called.
     */
    public void uploadRxImage(Context ctx, String pid, String name, String phone, String notes, Bitmap bitmap, UploadRxImageDelegate delegate) {
        try {
            if (bitmap.getWidth() > MaxImageSize || bitmap.getHeight() > MaxImageSize) {
                int newWidth;
                int newHeight;
                // The longer side becomes 1000 and the other keeps the ratio, truncated. Example:
                // 4000x3000 gives 1000x750, 3000x4000 gives 750x1000, and a square 2000x2000 takes
                // the else branch and gives 1000x1000.
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    newWidth = MaxImageSize;
                    newHeight = (int) (bitmap.getHeight() / (bitmap.getWidth() / (float) newWidth));
                } else {
                    newHeight = MaxImageSize;
                    newWidth = (int) (bitmap.getWidth() / (bitmap.getHeight() / (float) newHeight));
                }
                // The filter flag makes the scaling smooth rather than nearest-neighbour.
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 99, bos);
            byte[] imageBytes = bos.toByteArray();

            initClient();

            final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");

            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("storetelephone", pid)
                    .addFormDataPart("patname", name)
                    .addFormDataPart("phone", phone)
                    .addFormDataPart("Note", notes)
                    .addFormDataPart("file_contents", "userfile.jpg", RequestBody.create(MEDIA_TYPE_JPG, imageBytes))
                    .build();

            Request request = new Request.Builder().addHeader("X-erefill-args", "scode=" + getCode()).url(ctx.getResources().getString(R.string.url_rx_upload)).post(formBody).build();

            mClient.newCall(request).enqueue(new Callback() {

                private UploadRxImageDelegate mDelegate = delegate;

                private void handleError(String message) {
                    try {
                        if (mDelegate != null) {
                            mDelegate.onRxImageFailed(message);
                        }
                    } catch (Exception ex) {
                        Log.e("Pharmacy", ex.getLocalizedMessage());
                    }
                }

                public void onFailure(Call call, IOException e) {
                    handleError(e.getLocalizedMessage());
                }

                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            byte[] body = response.body().bytes();
                            if (body == null) {
                                handleError("No response data");
                            } else {
                                Log.d("Pharmacy", new String(body));
                                final Element documentElement = getXmlDocument(body).getDocumentElement();
                                NodeList nodes = documentElement.getElementsByTagName("newrxitems");
                                // The upload counts as accepted when any newrxitems element holds
                                // at least one row.
                                boolean hasNewRows = false;
                                for (int i = 0; i < nodes.getLength(); ++i) {
                                    hasNewRows |= ((Element) nodes.item(i)).getElementsByTagName("row").getLength() > 0;
                                }
                                if (mDelegate != null) {
                                    if (hasNewRows) {
                                        mDelegate.onRxImageUploaded();
                                    } else {
                                        // With no new rows, every row in the document is scanned,
                                        // and the last one with an error attribute supplies the
                                        // message; if there is none, a generic retry text is used.
                                        nodes = documentElement.getElementsByTagName("row");
                                        String errorMessage = null;

                                        for (int i = 0; i < nodes.getLength(); ++i) {
                                            Element element = (Element) nodes.item(i);
                                            if (element.hasAttribute("error")) {
                                                errorMessage = element.getAttribute("error");
                                            }
                                        }

                                        if (errorMessage != null) {
                                            errorMessage = "Server error: " + errorMessage;
                                        } else {
                                            errorMessage = "No luck in sending photo. Please try again later.";
                                        }

                                        handleError(errorMessage);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            handleError(ex.getLocalizedMessage());
                        }
                    } else {
                        handleError(response.message());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Pharmacy", ex.getLocalizedMessage());
        }
    }

    /**
     * Downloads a file into the public Downloads directory and names it after the last segment of
     * the URL's file part. getFile keeps the query, so .../a/offer.pdf?v=2 is saved as
     * offer.pdf?v=2, and an existing file of that name is overwritten. A malformed URL is only
     * logged. initClient is not called, so mClient must already exist.
     */
    public void downloadOffer(Context ctx, String filepath, DownloadFileDelegate delegate) {
        try {
            URL url = new URL(filepath);
            String name = url.getFile();
            name = name.substring(name.lastIndexOf("/") + 1);
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);

            Request request = new Request.Builder().get().url(filepath).build();

            mClient.newCall(request).enqueue(new Callback() {

                private DownloadFileDelegate mDelegate = delegate;
                private File mFile = file;

                private void handleError(String message) {
                    try {
                        if (mDelegate != null) {
                            mDelegate.onDownloadFinished(null, message);
                        }
                    } catch (Exception ex) {
                        Log.e("Pharmacy", ex.getMessage());
                    }
                }

                public void onFailure(Call call, IOException e) {
                    handleError(e.getLocalizedMessage());
                }

                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // try-with-resources closes the stream even when writing fails; a write
                        // error is reported and returns before the success callback.
                        try (FileOutputStream os = new FileOutputStream(mFile.getAbsolutePath())) {
                            os.write(response.body().bytes());
                        } catch (IOException ex) {
                            handleError(ex.getLocalizedMessage());
                            return;
                        }
                        // Delegate exceptions are only logged, so a throwing delegate is not
                        // reported back to it as a failed download.
                        try {
                            if (mDelegate != null) {
                                mDelegate.onDownloadFinished(mFile, null);
                            }
                        } catch (Exception ex) {
                            Log.e("Pharmacy", ex.getMessage());
                        }
                    } else {
                        handleError(response.message());
                    }
                }
            });
        } catch (MalformedURLException ex) {
            Log.e("Pharmacy", ex.getMessage());
        }

    }

    /**
     * Lowercase hex digits, indexed by nibble value.
     */
    final private static char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. Masking with 0xff maps
     * negative bytes into 0..255, so (byte)0xa0 = -96 becomes 160, giving a and 0. {0x0f,
     * (byte)0xa0} yields "0fa0", and an empty array yields an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            int v = bytes[i] & 0xff;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0f];
        }
        return new String(hexChars);
    }

    /**
     * Registers or deactivates a push token with a GET to url_push_token, sending fixed build,
     * type and bundle_id values plus active=true or false. The reply is only logged, and no caller
     * is notified.
     */
    public void manageRegToken(Context ctx, String token, boolean register) {
        initClient();

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("build", "release");
            params.put("token", token);
            params.put("type", "android");
            params.put("bundle_id", "com.evrira.pharmacy.pharmachoice_client");
            params.put("active", register ? "true" : "false");
            HttpUrl.Builder builder = getBuilder(ctx.getResources().getString(R.string.url_push_token), params);

            HttpUrl httpUrl = builder.build();

            Request request = new Request.Builder().get().url(httpUrl).build();
            mClient.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                          Log.e("Pharmacy", e.getMessage());
                }

                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.i("Pharmacy", "Reg token is uploaded. Answer: " + new String(response.body().bytes()));
                        }
                    } catch (Exception ex) {
                        Log.e("Pharmacy", ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Pharmacy", ex.toString());
        }
    }

    /**
     * Linear search by exact, case-sensitive id over the stores from the last login; returns null
     * when none matches.
     */
    public Store findStoreById(String id) {
        for (int i = 0; i < mStoreList.size(); ++i) {
            if (mStoreList.get(i).id().compareTo(id) == 0) {
                return mStoreList.get(i);
            }
        }
        return null;
    }

    /**
     * Matches ignoring case and skips entries with a null id, which includes every fixed entry
     * built by fillStoreInfo.
     */
    public StoreInfo findStoreInfo(Store store) {
        String storeId = store.id();
        for (StoreInfo info : mStoreInfoList) {
            if (info.id() != null) {
                if (info.id().equalsIgnoreCase(storeId)) {
                    return info;
                }
            }
        }
        return null;
    }

    public int indexOfStore(Store store) {
        return mStoreList.indexOf(store);
    }

    /**
     * Sends the head of mOrderList, and its callback calls this method again until the queue is
     * empty, so orders for different stores go out strictly one after another. Each finished
     * OrderInfo moves to mCompletedList, and onOrderFinished is called once with that list at the
     * end. An empty queue returns at once without notifying the delegate.
     */
    private void sendOrderQuery(Context ctx, OrderDelegate delegate) {
        if (mOrderList.isEmpty()) {
            return;
        }

        initClient();

        HttpUrl.Builder builder = getBuilder(hostname() + "Amjayorderrx", mOrderList.get(0).params());

        HttpUrl httpUrl = builder.build();
        Request request = new Request.Builder().get().url(httpUrl).build();

        mClient.newCall(request).enqueue(new Callback() {

            private OrderDelegate mDelegate = delegate;
            private Context mContext = ctx;

            // Marks the head as failed with the message, moves it to the completed list and lets
            // it add its own entries to mResultList. It then continues with the next store, so one
            // failure does not stop the rest.
            private void handleError(String message) {
                mContext = null;
                if (mOrderList.size() > 0) {
                    OrderInfo info = mOrderList.get(0);
                    info.setFailed(true);
                    info.setErrorMessage(message);
                    mOrderList.remove(info);
                    mCompletedList.add(info);
                    info.fillResultList(mResultList);
                }
                if (mOrderList.size() > 0) {
                    sendOrderQuery(ctx, mDelegate);
                } else {
                    if (mDelegate != null) {
                        mDelegate.onOrderFinished(mCompletedList);
                    }
                }
            }

            public void onFailure(Call call, IOException e) {
                handleError(e.getMessage());
            }

            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        Document doc;
                        doc = getXmlDocument(response.body().bytes());

                        OrderInfo info = mOrderList.get(0);

                        NodeList errorNode = doc.getElementsByTagName("error");
                        // A server error marks this store's order as failed but adds no result
                        // rows, unlike handleError, which calls fillResultList.
                        if (errorNode.getLength() > 0) {
                            NamedNodeMap map = errorNode.item(0).getFirstChild().getFirstChild().getAttributes();
                            if (map != null) {
                                String message = map.getNamedItem("error").getNodeValue();
                                info.setErrorMessage(message);
                                info.setFailed(true);
                            }
                        } else {
                            NodeList rxsNode = doc.getElementsByTagName("rxs");
                            for (int i = 0; i < rxsNode.getLength(); ++i) {
                                NodeList list = ((Element) rxsNode.item(i)).getElementsByTagName("row");
                                for (int j = 0; j < list.getLength(); ++j) {
                                    Element el = (Element) list.item(j);
                                    OrderResult result = new OrderResult(el);
                                    // Each result row is tagged with the store it was ordered
                                    // from, so results from several stores can be told apart.
                                    result.setStore(info.store());
                                    mResultList.add(result);
                                }
                            }
                        }
                        mCompletedList.add(info);

                        mOrderList.remove(info);
                        if (mOrderList.size() > 0) {
                            sendOrderQuery(mContext, mDelegate);
                        } else {
                            mContext = null;
                            if (mDelegate != null) {
                                mDelegate.onOrderFinished(mCompletedList);
                            }

                        }
                    } else {
                        handleError(response.message());
                    }
                } catch (Exception ex1) {
                    handleError(ex1.getMessage());
                }
            }
        });
    }

    /**
     * Endpoint names such as Amjaygetlogin are appended directly to the returned string.
     */
    public String hostname() {
        return mServer + "/";
    }

    /**
     * Appends a non-empty part followed by one space; null and empty parts add nothing.
     */
    private void addToAddress(StringBuilder sb, String s) {
        if (s != null) {
            if (s.length() > 0) {
                sb.append(s);
                sb.append(" ");
            }
        }
    }

    /**
     * Rebuilds the refill results as one failed entry per requested number, without names or
     * messages; needs refill to have set mRxNumList.
     */
    private void copyRxNumsToResult() {
        mRefillList.clear();
        for (int i = 0; i < mRxNumList.size(); ++i) {
            RefillResult result = new RefillResult();
            result.setNumber(mRxNumList.get(i));
            result.setFailed(true);
            mRefillList.add(result);
        }
    }

    public int storesCount() {
        return mStoreList.size();
    }

    public Store storeAt(int index) {
        return mStoreList.get(index);
    }

    public int prescriptionCount() {
        return mPrescriptionList.size();
    }

    /**
     * With no prescriptions it returns a placeholder built from null for any index instead of
     * throwing; otherwise the index must be in range.
     */
    public Prescription prescriptionAt(int index) {
        if (mPrescriptionList.size() == 0) {
            return new Prescription(null);
        } else {
            return mPrescriptionList.get(index);
        }
    }

    public int indexOfPrescription(Prescription item) {
        return mPrescriptionList.indexOf(item);
    }

    /**
     * Counts order results, one per prescription row, not queued orders.
     */
    public int orderCount() {
        return mResultList.size();
    }

    public OrderResult orderAt(int index) {
        return mResultList.get(index);
    }

    public String patientEmail() {
        return mPatientEmail;
    }

    public String patientAddress() {
        return mPatientAddress;
    }

    public String patientPhone() {
        return mPatientPhone;
    }

    public int refillCount() {
        return mRefillList.size();
    }

    public RefillResult getRefillResult(int index) {
        return mRefillList.get(index);
    }

    /**
     * Returns the trade name of the first prescription whose rxnumber matches exactly, or its
     * generic name when the trade name is empty; returns "" when none matches.
     */
    public String findDrugnameByRxnumber(String rxnum) {
        for (Prescription p : mPrescriptionList) {
            if (p.rxnumber().compareTo(rxnum) == 0) {
                if (p.tradename().length() > 0) {
                    return p.tradename();
                } else {
                    return p.genericname();
                }
            }
        }
        return "";
    }

    /**
     * Case-insensitive match against the current order's results; a null rxid gives false.
     */
    public boolean hasBeenOrdered(String rxid) {
        if (mResultList != null && rxid != null) {
            for (OrderResult item : mResultList) {
                if (item.rxnumber().equalsIgnoreCase(rxid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearOrderResult() {
        if (mResultList != null) {
            mResultList.clear();
        }
    }

    /**
     * Counts prescriptions whose store id equals store, ignoring case; those with a null store id
     * are skipped.
     */
    public int findNumberOfPrescriptionsForStore(String store) {
        int count = 0;
        for (Prescription item : mPrescriptionList) {
            String storeId = item.storeId();
            if (storeId != null && storeId.equalsIgnoreCase(store)) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<Store> getRequestedStoreList() {
        return mRequestedStoreList;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public boolean hasToAcceptAgreement() {
        return mHasToAcceptAgreement;
    }

    public boolean hasToChangePin() {
        return mHasToChangePin;
    }

    public String getProposedPin() {
        return mProposedPin;
    }

    public void setProposedPin(String pin) {
        mProposedPin = pin;
    }

    public ArrayList<DrugInfo> getDrugInfo() {
        return mDrugInfo;
    }

    /**
     * Timer driving the periodic refresh, and the number of 404 retries made during the current
     * tick.
     */
    private Timer mRefreshStoreListTimer = null;
    private int m404Counter = 0;

    /**
     * Starts a Timer that runs at once and then every ExpireTime milliseconds on the timer's own
     * thread; a second call while the timer exists does nothing. Each tick reloads either the
     * whole directory or only the selected stores, depending on the source type. It caches the
     * result and announces the outcome with a local broadcast. The task holds appContext for as
     * long as the timer runs.
     */
    public void setAutoRefreshStoreList(final Context appContext) {
        if (mRefreshStoreListTimer == null) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (AppConfig.getStoreInfoSource(appContext) == StoreInfo.SourceType.Dynamic) {
                        // Reset on each tick so every refresh gets its own three retries.
                        m404Counter = 0;
                        loadStoreInfo(appContext, 0, new StoreInfoDelegate() {
                            public void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag) {
                                Data.this.setStoreInfoList(storeList);
                                mStoreInfoLoadTime = new Date();
                                // Saved under AllStore, the key loadConfig reads at startup for
                                // the Dynamic source.
                                AppCache.saveStores(appContext, "AllStore", 315360000, storeList);
                                LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(appContext);
                                lbcm.sendBroadcast((new Intent()).setAction(ACTION_STOREINFO_LOADED).putExtra("status", 0));
                            }

                            public void onInfoLoadProgress(StoreInfo store, int tag) {
                            }

                            public void onInfoLoadFailed(String error, int code, int tag) {
                                // A 404 is retried at once up to three times, so a tick can make
                                // at most four requests; other codes, or a fourth 404, are
                                // broadcast.
                                if (code == 404 && m404Counter < 3) {
                                    ++m404Counter;
                                    loadStoreInfo(appContext, 0, this);
                                } else {
                                    LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(appContext);
                                    // Status 0 means success in the broadcast, so the
                                    // parse-failure code 0 from PopulateStoreInfoTask is sent as
                                    // -1.
                                    if (code == 0) {
                                        code = -1;
                                    }
                                    lbcm.sendBroadcast((new Intent()).setAction(ACTION_STOREINFO_LOADED).putExtra("status", code));
                                }
                            }
                        });
                    } else if (AppConfig.getStoreInfoSource(appContext) == StoreInfo.SourceType.DynamicWithLocation) {
                        refreshSelectedStoreInfo(appContext, 0, new StoreInfoDelegate() {
                            public void onInfoLoaded(ArrayList<StoreInfo> storeList, int tag) {
                                Data.this.setSelectedStoreList(storeList);
                                AppCache.saveSelectedStores(appContext, storeList);
                                LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(appContext);
                                lbcm.sendBroadcast((new Intent()).setAction(ACTION_SELECTEDINFO_LOADED).putExtra("status", 0));
                            }

                            public void onInfoLoadProgress(StoreInfo store, int tag) {
                            }

                            public void onInfoLoadFailed(String error, int code, int tag) {
                                LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(appContext);
                                if (code == 0) {
                                    code = -1;
                                }
                                lbcm.sendBroadcast((new Intent()).setAction(ACTION_SELECTEDINFO_LOADED).putExtra("status", code));
                            }
                        });
                    }
                }
            };
            mRefreshStoreListTimer = new Timer();
            mRefreshStoreListTimer.scheduleAtFixedRate(task, 0L, ExpireTime);
        }
    }

    /**
     * Cancels the timer and clears the field so setAutoRefreshStoreList can start a new one;
     * requests already in flight still complete and may broadcast.
     */
    public void unsetAutoRefreshStoreList(Context ctx) {
        if (mRefreshStoreListTimer != null) {
            mRefreshStoreListTimer.cancel();
            mRefreshStoreListTimer = null;
        }
    }

    /**
     * Parses a store directory reply with AsyncTask. doInBackground builds StoreInfo entries off
     * the main thread and publishes each one to onInfoLoadProgress. onPostExecute then reports the
     * whole list or the error on the main thread.
     */
    class PopulateStoreInfoTask extends AsyncTask<InputStream, StoreInfo, Integer> {

        private ArrayList<StoreInfo> mStoreList = null;
        private StoreInfoDelegate mDelegate = null;
        private int mTag = 0;
        /**
         * Null means success; a parse exception or a server error element sets it, possibly to an
         * empty string.
         */
        private String mError = null;

        public PopulateStoreInfoTask(StoreInfoDelegate delegate, int tag) {
            mDelegate = delegate;
            mTag = tag;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Errors are reported with code 0, which the auto-refresh turns into -1.
            if (mDelegate != null) {
                if (mError != null) {
                    mDelegate.onInfoLoadFailed(mError, 0, mTag);
                } else {
                    mDelegate.onInfoLoaded(mStoreList, mTag);
                }
            }
        }

        /**
         * Reads the stream as UTF-8 in 1024-char chunks until read returns -1; any exception
         * yields an empty string.
         */
        protected String streamToString(InputStream input) {
            try {
                int n = 0;
                char[] buffer = new char[1024];
                StringBuilder sb = new StringBuilder();
                Reader reader = new InputStreamReader(input, "UTF-8");

                while (true) {
                    n = reader.read(buffer, 0, buffer.length);

                    if (n < 0) break;
                    sb.append(buffer, 0, n);
                }
                return sb.toString();
            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        protected Integer doInBackground(InputStream... params) {
            // With no delegate there is nobody to report to, so parsing is skipped.
            if (mDelegate == null) {
                return 0;
            }
            Document doc = null;

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                doc = docBuilderFactory.newDocumentBuilder().parse(params[0]);
            } catch (Exception ex) {
                // String.valueOf keeps mError non-null even when the exception has no message, so
                // onPostExecute still takes the failure branch.
                mError = String.valueOf(ex.getMessage());
            }

            mStoreList = new ArrayList<>();
            if (doc != null) {
                NodeList errorNode = doc.getElementsByTagName("error");
                if (errorNode.getLength() > 0) {
                    // Set to "" first, so an error element without attributes is still reported as
                    // a failure.
                    mError = "";
                    NamedNodeMap map = errorNode.item(0).getFirstChild().getFirstChild().getAttributes();
                    if (map != null) {
                        mError = map.getNamedItem("error").getNodeValue();
                    }
                } else {
                    // Each row element anywhere in the document becomes one StoreInfo, in document
                    // order.
                    NodeList rowList = doc.getElementsByTagName("row");

                    for (int i = 0; i < rowList.getLength(); ++i) {

                        Element el = (Element) rowList.item(i);
                        StoreInfo info = new StoreInfo(el);

                        mStoreList.add(info);
                        publishProgress(info);
                    }
                }
            }

            return mStoreList.size();
        }

        @Override
        protected void onProgressUpdate(StoreInfo... values) {
            // Runs on the main thread; mDelegate is not null here, since doInBackground returns
            // before publishing when it is.
            for (StoreInfo value : values) {
                mDelegate.onInfoLoadProgress(value, mTag);
            }
        }
    }
}
