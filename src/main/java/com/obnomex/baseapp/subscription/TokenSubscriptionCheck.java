/*
 * Checks a subscription against a token web service and decides which documents may be read. When
 * email and password are held, performCheck logs in for access and refresh tokens, then fetches
 * the user record, whose editions array becomes the set of readable regions. Without them it
 * reuses the stored access token or refreshes it. Tokens, email, the raw user record and the group
 * id are persisted through writeState and readState; the password is not, so a restored check
 * always takes the token path. A failed check unsubscribes the group and revokes the refresh token
 * in the background.
 */
package com.obnomex.baseapp.subscription;

import android.os.AsyncTask;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.model.Document;
import com.obnomex.p4p.model.SubscriptionCheck;
import com.obnomex.util.HttpUtil;

import de.sz.obnomex.R;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenSubscriptionCheck extends SubscriptionCheckBase {
    /**
     * Formats the suffix that getEditionLabel appends: a dash followed by year, month and day,
     * padded with zeros.
     */
    private final SimpleDateFormat dateSuffixFormat = new SimpleDateFormat("-yyyy-MM-dd");
    private String email;
    /**
     * Set only by the two-argument constructor and never written to the state stream.
     */
    private String password;
    /**
     * Holds the raw body of the user-info response from the last successful login; parseEditions
     * reads its "editions" array.
     */
    private String editionsJson;
    private String accessToken;
    private String refreshToken;
    /**
     * Absolute expiry of the access token in epoch milliseconds; 0 means there is no valid token.
     */
    private long tokenExpiry;
    private int groupId = -1;
    /**
     * Null or empty means no readable editions, which makes canRead false for every document.
     */
    private JSONArray editions = null;

    /**
     * Reports the subscription state of one group through SubscriptionCheck.updateSubscriptions
     * off the main thread: true after a valid login, false after a failed check.
     */
    class SubscriptionTask extends AsyncTask<Boolean, Void, Boolean> {
        private final int groupId;

        SubscriptionTask(int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                boolean subscribed = params[0];
                // params[0] must be supplied, which execute(true) or execute(false) does. Failures
                // are printed and dropped. The boolean result goes unused because onPostExecute is
                // empty.
                SubscriptionCheck.updateSubscriptions(new int[]{this.groupId}, "Verlagsabo", subscribed);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Used for a login: fromLogin is true, and the group id comes from the region group selected
     * at that moment.
     */
    public TokenSubscriptionCheck(String email, String password) {
        super(0, true);
        this.tokenExpiry = 0;
        this.email = email;
        this.password = password;
        this.groupId = BaseApp.getInstance().getSelectedRegionGroup().getId();
    }

    /**
     * Returns null when there is no response or body. When the body holds a non-empty "errors"
     * array, returns the first error's message. Otherwise returns an empty string, including when
     * the body is not JSON or has no "errors" key. Reading the body consumes it.
     */
    private String parseErrorMessage(Response response) {
        if (response == null || response.body() == null) {
            return null;
        }
        try {
            JSONArray errors = new JSONObject(response.body().string()).optJSONArray("errors");
            if (errors.length() > 0) {
                return errors.getJSONObject(0).optString("message", "");
            }
        } catch (Throwable th) {
            log("getErrorMessage | error: " + th);
        }
        return "";
    }

    private String getBaseUrl() {
        return BaseApp.getInstance().getAboUrl(true);
    }

    /**
     * Uses the password grant. The email is trimmed and the password is sent as given, along with
     * device data from buildDeviceParams.
     */
    private Response requestLoginToken(OkHttpClient client) throws JSONException, IOException {
        String url = getBaseUrl() + "/tokens";
        JSONObject body = new JSONObject();
        body.put("grant_type", "password");
        body.put("email", this.email.trim());
        body.put("password", this.password);
        body.put("data", buildDeviceParams());
        log("getFirstLoginResponse | body: " + body);
        return client.newCall(new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()).execute();
    }

    private String bearerHeader(String token) {
        return "Bearer " + token;
    }

    /**
     * Exchanges the stored refresh token for new tokens; the caller passes the response to
     * parseTokens.
     */
    private Response requestRefreshToken(OkHttpClient client) throws JSONException, IOException {
        String url = getBaseUrl() + "/tokens";
        JSONObject body = new JSONObject();
        body.put("grant_type", "refresh_token");
        body.put("refresh_token", this.refreshToken);
        log("getRefreshTokenResponse | body: " + body);
        return client.newCall(new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build()).execute();
    }

    /**
     * AppIDePaper is included only when an app id exists. The "cnt" value depends on whether the
     * app runs on a tablet.
     */
    private JSONObject buildDeviceParams() throws JSONException {
        String appId = DeviceIdentity.getInstance().getAppId();
        JSONObject params = new JSONObject();
        if (appId != null) {
            params.put("AppIDePaper", appId);
        }
        params.put("client", App.getInstance().getString(R.string.jwtClientName));
        params.put("deviceId", DeviceIdentity.getDeviceId(App.getInstance()));
        params.put("cnt", BaseApp.getInstance().isTablet() ? "epaperappandroidtablet" : "epaperappandroidphone");
        return params;
    }

    /**
     * Sends the current accessToken as a bearer token. Callers read the body only on the login
     * path.
     */
    private Response requestUserInfo(OkHttpClient client) throws IOException {
        String url = getBaseUrl() + "/users/me";
        return client.newCall(new Request.Builder().url(url).get().addHeader("Content-Type", "application/json").addHeader("Authorization", bearerHeader(this.accessToken)).build()).execute();
    }

    /**
     * The comparison is strict, so a token whose expiry equals the current millisecond already
     * counts as expired.
     */
    private boolean isAccessTokenValid() {
        boolean valid = this.tokenExpiry > System.currentTimeMillis();
        log("isAccessTokenValid: " + valid);
        return valid;
    }

    // Gives up after three attempts, otherwise retries with basic auth credentials
    private Request authenticate(Route route, Response response) {
        // OkHttp calls this for 401 responses. Returning null passes the 401 to the caller, which
        // is how performCheck's 401 branches are reached. Otherwise the error text from the
        // response is kept in errorMessage, and the request is sent again with a basic
        // Authorization header.
        if (HttpUtil.countResponses(response) >= 3) {
            return null;
        }
        errorMessage = parseErrorMessage(response);
        log("authenticator | errorMessage: " + errorMessage);
        return response.request().newBuilder().header("Authorization", Credentials.basic(BaseApp.getInstance().getContactUrl(), BaseApp.getInstance().getContactUrl())).build();
    }

    /**
     * Asks the service to revoke the stored refresh token. The response is not inspected, and any
     * exception is dropped.
     */
    private void revokeToken() {
        try {
            String url = getBaseUrl() + "/revokes";
            JSONObject body = new JSONObject();
            body.put("token_type", "refresh_token");
            body.put("token", this.refreshToken);
            Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
            HttpUtil.createClient(BaseApp.getInstance().getContactUrl(), BaseApp.getInstance().getTermsUrl()).newBuilder().build().newCall(request).execute();
        } catch (Exception ignored) {
        }
    }

    // Logging is disabled
    private void log(String message) {}

    /**
     * Throws when editionsJson is null, empty or not a JSON object. A missing "editions" key sets
     * editions to null, which hasNoEditions treats as empty.
     */
    private void parseEditions() throws JSONException {
        JSONArray parsedEditions = new JSONObject(this.editionsJson).optJSONArray("editions");
        editions = parsedEditions;
        log("parseProducts | regions: " + parsedEditions);
    }

    /**
     * On a parse error, earlier token values may be partly overwritten and the failure is dropped.
     * A missing token becomes an empty string through optString.
     */
    private void parseTokens(Response response) {
        try {
            JSONObject tokens = new JSONObject(response.body().string());
            this.accessToken = tokens.optString("access_token");
            this.tokenExpiry = tokens.optLong("expires_in", 0L);
            this.refreshToken = tokens.optString("refresh_token");
            // expires_in is relative in seconds; stored as absolute time in milliseconds
            this.tokenExpiry = (System.currentTimeMillis() / 1000) + this.tokenExpiry;
            this.tokenExpiry *= 1000;
        } catch (Throwable th) {
            log("parseTokens | error: " + th);
        }
    }

    /**
     * Each call starts a new single-thread executor so the revoke request runs off the calling
     * thread.
     */
    private void scheduleRevoke() {
        Executors.newSingleThreadScheduledExecutor().execute(() -> revokeToken());
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    /**
     * Returns a tag of the form "Verlagsabo-yyyy-MM-dd" for the given date; getEditionTags uses
     * it.
     */
    public String getEditionLabel(Date date) {
        return "Verlagsabo" + this.dateSuffixFormat.format(date);
    }

    public boolean hasNoEditions() {
        JSONArray editions = this.editions;
        return editions == null || editions.length() == 0;
    }

    @Override
    protected Date getLastCheckDate() {
        return null;
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * Restoring constructor: fromLogin is false, and editions are parsed from whatever
     * editionsJson holds at this point. If parsing throws, onCheckFailed runs, which unsubscribes
     * the group and schedules a revoke.
     */
    public TokenSubscriptionCheck() {
        super(0, false);
        this.tokenExpiry = 0;
        try {
            parseEditions();
        } catch (Throwable th) {
            onCheckFailed();
        }
    }

    @Override
    protected boolean readState(DataInput dataInput) throws IOException {
        this.editionsJson = dataInput.readUTF();
        this.email = dataInput.readUTF();
        this.accessToken = dataInput.readUTF();
        this.refreshToken = dataInput.readUTF();
        this.tokenExpiry = dataInput.readLong();
        this.groupId = dataInput.readInt();
        return true;
    }

    @Override
    public boolean canRead(Document document) {
        String regionId;
        // Needs a non-empty edition list and a non-null region id, then tests whether that id
        // occurs anywhere in the array's JSON text. This is a substring test, so an id "12" also
        // matches inside "112".
        return !hasNoEditions() && (regionId = document.getGroup().getRegion().getId()) != null && this.editions.toString().contains(regionId);
    }

    @Override
    public String[] getEditionTags(Document document) {
        // Returns one tag for readable documents and an empty array otherwise.
        if (canRead(document)) {
            return new String[]{getEditionLabel(document.getDate())};
        }
        return new String[0];
    }

    @Override
    public long getRefreshInterval() {
        // One minute, overriding the five hours of the base class.
        return TimeUnit.MINUTES.toMillis(1);
    }

    @Override
    protected SubscriptionCheck.CheckResult performCheck() {
        // Makes up to two attempts. Only an exception leads to a second attempt, because every
        // other outcome returns inside the loop. Example: a network error on the first pass and
        // success on the second returns VALID; errors on both passes reach the FAILED_TO_CHECK
        // after the loop.
        int i = 2;
        while (i > 0) {
            i--;
            try {
                // Credentials exist only after the two-argument constructor. A restored check has
                // no password and goes to the token branches.
                boolean hasCredentials = this.email != null && this.email.length() > 0 && this.password != null && this.password.length() > 0;
                OkHttpClient.Builder builder = HttpUtil.createClient(BaseApp.getInstance().getContactUrl(), BaseApp.getInstance().getTermsUrl()).newBuilder();
                // The authenticator applies to every request this client makes, including login
                // and refresh.
                builder.authenticator((route, response) -> authenticate(route, response));
                OkHttpClient client = builder.build();
                if (hasCredentials) {
                    errorMessage = "";
                    if (this.email == null || this.password == null) {
                        return SubscriptionCheck.CheckResult.FAILED_TO_CHECK;
                    }
                    Response loginResponse = requestLoginToken(client);
                    log("getFirstLoginResponse | response: " + loginResponse.code());
                    // 200 continues. 401 and 423 mean rejected credentials and give INVALID. Any
                    // other status means the check could not be done.
                    if (!(loginResponse.code() == 200 || loginResponse.code() == 401 || loginResponse.code() == 423)) {
                        return SubscriptionCheck.CheckResult.FAILED_TO_CHECK;
                    }
                    if (loginResponse.code() == 401) {
                        return SubscriptionCheck.CheckResult.INVALID;
                    }
                    if (loginResponse.code() != 200) {
                        return SubscriptionCheck.CheckResult.INVALID;
                    }
                    parseTokens(loginResponse);
                    // Empty tokens count as missing, because parseTokens stores absent values as
                    // empty strings.
                    if (this.accessToken == null || this.accessToken.isEmpty() || this.refreshToken == null || this.refreshToken.isEmpty()) {
                        return SubscriptionCheck.CheckResult.FAILED_TO_CHECK;
                    }
                    Response userInfoResponse = requestUserInfo(client);
                    if (userInfoResponse.code() != 200) {
                        return SubscriptionCheck.CheckResult.INVALID;
                    }
                    // Only this branch stores the user record. The other branches re-parse
                    // whatever editionsJson already holds and use the fresh response only for its
                    // status code.
                    this.editionsJson = userInfoResponse.body().string();
                    parseEditions();
                    if (this.editions.length() == 0) {
                        // errorCode "error_no_abo" makes showErrorForCode show the no-subscription
                        // dialog with a feedback-mail button.
                        errorMessage = "Sie besitzen keinen gültigen Zugang. Bitte melden Sie sich bei uns, damit wir Ihnen helfen können.";
                        this.errorCode = "error_no_abo";
                        return SubscriptionCheck.CheckResult.INVALID;
                    }
                    // Marks the group as subscribed in the background before reporting VALID.
                    new SubscriptionTask(this.groupId).execute(true);
                    return SubscriptionCheck.CheckResult.VALID;
                }
                // Without credentials, a still-valid access token needs only a user-info status
                // check; the editions come from the stored record.
                if (isAccessTokenValid()) {
                    if (requestUserInfo(client).code() != 200) {
                        return SubscriptionCheck.CheckResult.INVALID;
                    }
                    parseEditions();
                    return SubscriptionCheck.CheckResult.VALID;
                }
                // Without a refresh token, an expired session cannot be renewed.
                if (this.refreshToken == null || this.refreshToken.length() == 0) {
                    return SubscriptionCheck.CheckResult.INVALID;
                }
                Response userInfoResponse = requestUserInfo(client);
                // A 401 arrives here only after the authenticator gives up. The refresh then
                // replaces both tokens, and user info is requested once more.
                if (userInfoResponse.code() == 401) {
                    Response refreshResponse = requestRefreshToken(client);
                    if (refreshResponse.code() != 200) {
                        return SubscriptionCheck.CheckResult.INVALID;
                    }
                    parseTokens(refreshResponse);
                    userInfoResponse = requestUserInfo(client);
                }
                if (userInfoResponse.code() != 200) {
                    return SubscriptionCheck.CheckResult.INVALID;
                }
                parseEditions();
                return SubscriptionCheck.CheckResult.VALID;
            } catch (Throwable th) {
                log("performCheck | error: " + th);
            }
        }
        return SubscriptionCheck.CheckResult.FAILED_TO_CHECK;
    }

    @Override
    public void onCheckFailed() {
        super.onCheckFailed();
        new SubscriptionTask(this.groupId).execute(false);
        scheduleRevoke();
    }

    @Override
    protected boolean writeState(DataOutput dataOutput) throws IOException {
        String editionsJson = this.editionsJson;
        dataOutput.writeUTF(editionsJson == null ? "" : editionsJson);
        String email = this.email;
        dataOutput.writeUTF(email == null ? "" : email);
        String accessToken = this.accessToken;
        dataOutput.writeUTF(accessToken == null ? "" : accessToken);
        String refreshToken = this.refreshToken;
        dataOutput.writeUTF(refreshToken != null ? refreshToken : "");
        long tokenExpiry = this.tokenExpiry;
        dataOutput.writeLong(tokenExpiry == -1L ? -1L : tokenExpiry);
        dataOutput.writeInt(this.groupId);
        return true;
    }
}
