/*
 * Finds and remembers a reachable computer for the current account. tryPing is the shared probe:
 * an authenticated GET to host plus /api/pinglongcube that succeeds only on HTTP 200 with an
 * X-TIMESTAMP dated today. isConnected and updateHost fetch the account's computer list from the
 * accounts server, store each entry in the Computer table and save a host that answers into the
 * account. pingHost does the same from the stored table without contacting the server. The other
 * methods report Wi-Fi or general network state and the Wi-Fi IP, and send that IP to the server.
 */
package com.solnorel.longcube.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.solnorel.longcube.BaseConstants;
import com.solnorel.longcube.DatabaseHelper;
import com.solnorel.longcube.LongCubeApplication;
import com.solnorel.longcube.model.GCLResponse;
import com.solnorel.longcube.model.ormlite.Computer;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ConnectionUtils {

    private static final String TAG = "ConnectionUtils";

    /**
     * Check if wifi is connected and a computer of the account can be reached
     *
     * @param context
     * @return is Connected
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo != null && networkInfo.isConnected()) {
            LongCubeAccount longCubeAccount = LongCubeApplication.getAccount();
            if (longCubeAccount.getAccount() != null) {
                String device_id = longCubeAccount.getDeviceID();
                String token = longCubeAccount.getToken();

                // A previously stored host that still answers is used first and saves a server
                // round-trip; only if it fails is the computer list refreshed.
                if (longCubeAccount.getHost() != null) {
                    if (tryPing(longCubeAccount.getHost(), longCubeAccount)) {
                        return true;
                    }
                }

                // getComputerList returns null on any failure, and the method then falls through
                // to false.
                List<Computer> computerList = getComputerList(device_id, token);
                if (computerList != null) {
                    DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                    RuntimeExceptionDao<Computer, Integer> dao = databaseHelper.getComputerDao();

                    boolean connected = false;
                    // The loop doesn't stop at the first hit: every computer is saved, and setHost
                    // runs for each one that answers, so the last reachable one in list order is
                    // kept. For example, with A and C answering out of A, B and C, C ends as the
                    // host.
                    for (Computer computer : computerList) {
                        dao.createOrUpdate(computer);
                        if (tryPing(computer.host(), longCubeAccount)) {
                            connected = true;
                            longCubeAccount.setHost(computer.host(), computer.name, computer.access_token);
                        }
                    }
                    OpenHelperManager.releaseHelper();

                    if (connected) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Probes the stored host and then only computers already in the database, so it needs no
     * server call but never learns of new computers; it has no Wi-Fi check and returns on the
     * first computer that answers.
     */
    public static boolean pingHost(Context context) {
        LongCubeAccount longCubeAccount = LongCubeApplication.getAccount();
        if (longCubeAccount.getAccount() != null) {
            if (longCubeAccount.getHost() != null) {
                if (tryPing(longCubeAccount.getHost(), longCubeAccount)) {
                    return true;
                }
            }

            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            RuntimeExceptionDao<Computer, Integer> dao = databaseHelper.getComputerDao();
            List<Computer> computers = dao.queryForAll();
            // The helper is released right after queryForAll because the list is already in
            // memory, so the ping loop needs no database access.
            OpenHelperManager.releaseHelper();
            for (Computer computer : computers) {
                if (tryPing(computer.host(), longCubeAccount)) {
                    longCubeAccount.setHost(computer.host(), computer.name, computer.access_token);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Repeats the refresh half of isConnected without the Wi-Fi check or the stored-host probe, so
     * the server is contacted whenever getAccount() is non-null.
     */
    public static boolean updateHost(Context context) {
        LongCubeAccount longCubeAccount = LongCubeApplication.getAccount();
        if (longCubeAccount.getAccount() != null) {
            String device_id = longCubeAccount.getDeviceID();
            String token = longCubeAccount.getToken();

            List<Computer> computerList = getComputerList(device_id, token);
            if (computerList != null) {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                RuntimeExceptionDao<Computer, Integer> dao = databaseHelper.getComputerDao();

                boolean connected = false;
                for (Computer computer : computerList) {
                    dao.createOrUpdate(computer);
                    if (tryPing(computer.host(), longCubeAccount)) {
                        connected = true;
                        longCubeAccount.setHost(computer.host(), computer.name, computer.access_token);
                    }
                }
                OpenHelperManager.releaseHelper();

                if (connected) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Formatter.formatIpAddress turns WifiInfo's int address into dotted IPv4 text.
        return Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

    public static boolean tryPing(String host, LongCubeAccount longCubeAccount) {
        LogUtils.LOGD(TAG, host);
        HttpParams httpParameters = new BasicHttpParams();
        // Only the connect timeout is set, at 1000 ms, so a host that can't be reached fails
        // quickly in each loop step of the callers.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new AccountHttpGet(host + "/api/pinglongcube", longCubeAccount);
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // A reply counts only if its X-TIMESTAMP, read as epoch milliseconds, falls on
                // today's local date; for example, a value from late yesterday fails even with
                // HTTP 200. A missing header or a non-numeric value throws, the exception is
                // swallowed below, and the result is false.
                return DateTimeUtils.isToday(Long.parseLong(httpResponse.getFirstHeader("X-TIMESTAMP").getValue()));
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns the list only when response_code is 100, and null on other codes, an empty or
     * unreadable body, or IOException. The token is sent as is, not hashed.
     */
    public static List<Computer> getComputerList(String device_id, String token) {
        // A new client is created on each call, with default timeouts instead of tryPing's 1000 ms
        // connect limit.
        HttpClient httpClient = new DefaultHttpClient();

        HttpGet httpGet = new HttpGet("https://accounts.app-server.example/api/device/get_computer_list.php");
        httpGet.addHeader("X-DEVICE-ID", device_id);
        httpGet.addHeader("X-TOKEN", token);
        httpGet.addHeader("X-API-VERSION", "303");

        String response_str;
        HttpResponse httpResponse;

        try {
            httpResponse = httpClient.execute(httpGet);
            response_str = EntityUtils.toString(httpResponse.getEntity());
            Gson gson = new Gson();
            GCLResponse response = gson.fromJson(response_str, GCLResponse.class);
            if (response != null && response.response_code == BaseConstants.RESPONSECODE_OK) {
                return response.computer;
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * The response status and body are ignored and an IOException is only logged, so callers get
     * no signal whether the server stored the IP; the token is sent unhashed, as in
     * getComputerList.
     */
    public static void updateDeviceIP(String device_id, String token, String ip) {
        HttpClient httpClient = new DefaultHttpClient();

        HttpGet httpGet = new HttpGet("https://accounts.app-server.example/api/device/update_ip.php");
        httpGet.addHeader("X-DEVICE-ID", device_id);
        httpGet.addHeader("X-TOKEN", token);
        httpGet.addHeader("X-API-VERSION", "303");
        httpGet.addHeader("X-IP", ip);

        try {
            httpClient.execute(httpGet);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike isWifiConnected, this accepts any active network type and also counts one that is
     * still connecting.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
