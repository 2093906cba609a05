/*
 * Shared HTTP layer for every APICommand. One lazily created instance holds a thread-safe
 * HttpClient registered for https on port 443 and sends either JSON or multipart POSTs. Any
 * failure is turned into a JSON reply with success false, so callers always get an object. Cookies
 * from each reply go into a static list, which is restored from a private file when the instance
 * is built and written back by setIsLoggedIn. Login, phone code and the logged-in flag live in the
 * "prirelix_api" shared preferences.
 */
package ru.prirelix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.PrirelixApplication;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NetworkUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;

public class PrirelixAPI{

    private String mHost = "service.example";

    /**
     * Only stored and returned here; requests take their port from the https scheme, 443.
     */
    private int mPort = 80;
    
    private boolean mNeedPasswordChange;

    public void setNeedPasswordChange(boolean needPasswordChange) {
        mNeedPasswordChange = needPasswordChange;
    }

    public String getHost() {
        return mHost;
    }
    public void setHost(String mHost) {
        this.mHost = mHost;
    }

    public int getPort() {
        return mPort;
    }
    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    private static PrirelixAPI mInstance = null;
    private DefaultHttpClient mHttpClient;
    private SharedPreferences mSettings;
    private Context mContext;
    /**
     * Static cookie list shared across the process; null until the first getCoockies, then
     * replaced by the client's list after each request.
     */
    private static List<Cookie> sCookies = null;
    private static String DEBUG_TAG = "PrirelixApi";

    private PrirelixAPI(Context cxt) {
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only https is registered, matching the https URLs that APICommand builds.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        // The thread-safe manager lets AsyncTask workers from several commands share this one
        // client.
        mHttpClient = new DefaultHttpClient(cm, params);
        // по умолчанию - нет кукисов
        mHttpClient.getCookieStore().clear();
        mContext = cxt;
        mSettings = cxt.getSharedPreferences("prirelix_api", 0);
        List<Cookie> cookies = getCoockies();
        for (Cookie cookie : cookies) {
            mHttpClient.getCookieStore().addCookie(cookie);
        }
    }

    /**
     * The context from the first call is kept as mContext and used for preferences and cookie
     * files; contexts passed later are ignored.
     */
    public static PrirelixAPI getInstance(Context cxt){
        if (mInstance == null){
            mInstance = new PrirelixAPI(cxt);
        }        
        return mInstance;
    }

    /**
     * Отправляет изображение из params ("bytes") как multipart-запрос
     */
    public JSONObject postPage(HttpPost command, JSONObject params, String mApiVersion) {

        DefaultHttpClient httpClient = getHttpClient();

        JSONObject responseJson = null;
        try {
            // params must hold a byte[] under "bytes"; a missing key or another type throws, and
            // the catch below turns that into the fallback reply.
            byte[] bytes = (byte[]) params.get("bytes");

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.addPart("image", new ByteArrayBody(bytes, "image/jpeg", "image.jpg"));
            HttpEntity entity = builder.build();

            command.setEntity(entity);
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 120000;
            // Uploads allow 120 s to connect and 120 s between data, against 10 s and 20 s for
            // JSON requests; the headers from customizeRequest are not added here.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 120000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            command.setParams(httpParameters);

            responseJson = httpClient.execute(command, new JSONHandler());

            // Cookies are kept only in memory here; they reach the file when setIsLoggedIn is
            // called.
            setCoockies(httpClient.getCookieStore().getCookies());
        } catch (Exception e) {
            LogUtils.e(PrirelixAPI.class.getName(),e);
        }

        // Null means an exception was thrown or JSONHandler could not parse the body. The
        // replacement carries success false and one error with code unknown, which
        // APICommand.parseErrors reads like any server reply.
        if(responseJson == null){
            try {
                responseJson = new JSONObject("{ \"result\":{}, \"success\":false,\"errors\":[{\"error\":\"unknown\",\"alert\":\"\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0430 c \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u043e\u0439\"}]}");
            } catch (JSONException e) {

            }
        }
        return responseJson;
    }

    /**
     * Отправляет params как JSON-тело запроса
     */
    public JSONObject executeRequest(HttpPost command, JSONObject params, String api_version) {

        DefaultHttpClient httpClient = getHttpClient();

        JSONObject responseJson = null;
        try {
            // Headers and timeouts are set first; with null params the POST goes out with no
            // entity.
            customizeRequest(command, api_version);
            if(params != null){
                StringEntity e = new StringEntity(params.toString(), "UTF-8");
                e.setContentEncoding("UTF-8");
                e.setContentType("application/json");
                command.setEntity(e);
            }

            // Send Flurry stats
            String urlStr = command.getURI().toString();
            FlurryAgent.logEvent(urlStr.replace("https://" + mHost, ""));

            // Only the four checked exceptions below are caught; a runtime exception from execute
            // propagates to APICommand.
            responseJson = httpClient.execute(command, new JSONHandler());

            setCoockies(httpClient.getCookieStore().getCookies());
        } catch (ClientProtocolException e) {
            LogUtils.e(PrirelixAPI.class.getName(),e);
        } catch (IllegalStateException e) {
            LogUtils.e(PrirelixAPI.class.getName(),e);
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(PrirelixAPI.class.getName(),e);
        } catch (IOException e) {
            LogUtils.e(PrirelixAPI.class.getName(),e);
        }

        // Reached after a caught exception or an unparseable body. A status other than 200 or 403
        // does not get here, since JSONHandler returns an empty object for it. The _no_internet
        // code makes APICommand.handleErrors show the no-internet toast.
        if(responseJson == null){
            try {
                responseJson = new JSONObject("{ \"result\":{}, \"success\":false,\"errors\":[{\"error\":\"_no_internet\",\"alert\":\"\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u0430 \u0441 \u0441\u0435\u0442\u044c\u044e\"}]}");
            } catch (JSONException e) {

            }
        }
        return responseJson;
    }

    /**
     * Fixed headers come first, so they are sent even if the try block fails; a failure there
     * skips the later headers and is only logged, while the timeouts below are still set.
     */
    private void customizeRequest(HttpPost command, String api_version) {
        addHeader(command, "Api-Version", api_version);
        addHeader(command, "Accept", "application/json");
        addHeader(command, "X-Requested-With", "XMLHttpRequest");
        addHeader(command, "X-Platform", "android");
        try {
            // Uses the application context rather than mContext for package info, preferences and
            // network state.
            Context context = PrirelixApplication.getInstance().getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // X-UDID
            String udid = new Preferences(context).getUniqueIdentifier();
            addHeader(command, "X-UDID", udid);

            // X-Client-Version:
            String clientVersion = packageInfo.versionName;
            addHeader(command, "X-Client-Version", clientVersion);

            // X-Platform-Version
            String platformVersion = Build.VERSION.RELEASE;
            addHeader(command, "X-Platform-Version", platformVersion);

            // connection-type
            String connectionType = NetworkUtils.getConnectionType(context);
            // The header is left out when the connection type is empty or null.
            if (StringUtils.isNotEmpty(connectionType)) {
                addHeader(command, "X-Connection-Type", connectionType);
            }
        } catch (Exception e) {
            LogUtils.e(PrirelixAPI.class.getName(),e);
        }

        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        // Ten seconds to connect and twenty seconds of silence while reading before the request
        // fails with an IOException.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        command.setParams(httpParameters);
    }

    private void addHeader(HttpPost command, String key, String value) {
        if (command != null) {
            // setHeader replaces any header of the same name, so a second call keeps the last
            // value.
            command.setHeader(key, value);
        }
    }

    public String getNowTime()
    {
        // Gives 24-hour time with seconds in the device's default locale and time zone.
        DateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        return df.format (new Date());
    }
    public String formatTime(Date date)
    {
        DateFormat df = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", new Locale ("ru-RU"));
        return df.format (date);
    }


    private DefaultHttpClient getHttpClient() {
        return this.mHttpClient;
    }

    public  String getLogin() {
        // Returns an empty string until setLogin has been called; commit writes the value
        // synchronously.
        return mSettings.getString("login", "");
    }

    public  void setLogin(String login) {
        mSettings.edit().putString("login", login).commit();
    }
    
    public  String getPhoneCode() {
        return mSettings.getString("phone_code", "");
    }

    public  void setPhoneCode(String phone_code) {
        mSettings.edit().putString("phone_code", phone_code).commit();
    }
    
    public void setCoockies(List<Cookie> coockies) {
        // Replaces the static list only; nothing is written to disk here.
        sCookies = coockies;
    }

    public boolean isLoggedIn() {
        return mSettings.getBoolean("loggedin", false);
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        // Logging out empties both the client's cookie store and the static list, then overwrites
        // the file with no cookies; logging in writes the cookies gathered so far.
        mSettings.edit().putBoolean("loggedin", isLoggedIn).commit();
        // если выходим то убиваем все куки и т.п.
        if(isLoggedIn == false){
            getHttpClient().getCookieStore().clear();
            sCookies = new ArrayList<Cookie>();
            writeCoockies();
        }else{
            writeCoockies();
        }
    }

    /**
     * Returns the cached list once it exists, so the file is read at most once unless the list is
     * reset to null elsewhere.
     */
    synchronized public List<Cookie> getCoockies() {
        if (sCookies != null) {
            return sCookies;
        }
        sCookies = new ArrayList<Cookie>();
        FileInputStream foi = null;
        try {
            foi = mContext.openFileInput("coockies");
            ObjectInput in = new ObjectInputStream(foi);
            // Each stored object is one string "name\nvalue\nexpires". Reading stops at a null
            // object or at the end of the stream, whose IOException is caught, and the cookies
            // read so far are kept.
            while (true) {
                Object p = in.readObject();
                if ( p == null) {
                    break;
                }
                String[] strings = ((String) p).split("\n");
                BasicClientCookie cookie = new BasicClientCookie(strings[0], strings[1]);
                // Domain and path are not stored in the file; every restored cookie gets mHost and
                // "/".
                cookie.setDomain(mHost);
                cookie.setPath("/");
                cookie.setAttribute("path", "/");
                cookie.setAttribute("expires", strings[2]);
                sCookies.add(cookie);
            }
            in.close();
            foi.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            // A string with fewer than three lines ends the read, and the cookies parsed before it
            // stay in the list.
            e.printStackTrace();
        } finally {
            if (foi != null) {
                try {
                    foi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sCookies;
    }
    /**
     * Overwrites the file with one string per cookie in list order. Any failure, including a
     * cookie that is not a BasicClientCookie, is only printed and can leave the file partly
     * written.
     */
    private void writeCoockies(){
        try {
            
            FileOutputStream fos = mContext.openFileOutput("coockies", Context.MODE_PRIVATE);
            ObjectOutput out = new ObjectOutputStream(fos);
            for (Cookie cookie : sCookies) {
                String cook = cookie.getName() + "\n" +
                        cookie.getValue() + "\n" + ((BasicClientCookie) cookie).getAttribute("expires");
                out.writeObject(cook);
            }
            out.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
