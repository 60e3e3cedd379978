package com.solnorel.longcube;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the app runs under Robolectric against the replacement servers of stubs/
 * (started by stubs/start.sh; reached through the hosts file and trust store of surefire's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** A user of the replacement servers, as its login reply gives it. */
    public static class User {
        public String email, userId, userToken, accessToken, deviceId;
    }

    @Before
    public void asOnAPhone() {
        // As on a phone without Play services: the Facebook SDK's bind to the advertising-id
        // service fails instead of connecting with a null binder.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Signs a new user up on the replacement account server. */
    public static User newUser() throws Exception {
        JsonObject body = new JsonObject();
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        body.addProperty("email", email);
        body.addProperty("identifier", "test-device");
        body.addProperty("password", "secret");
        JsonObject reply = post(BaseConstants.S_SIGNUP_URL, body);
        if (reply.get("response_code").getAsInt() != 100) {
            fail("sign-up refused: " + reply);
        }
        User user = new User();
        user.email = email;
        user.userId = reply.get("user_id").getAsString();
        user.userToken = reply.get("user_token").getAsString();
        user.accessToken = reply.get("access_token").getAsString();
        user.deviceId = reply.get("device_id").getAsString();
        return user;
    }

    /** A new user, stored in the app as its e-mail login stores it. */
    public static User signIn() throws Exception {
        User user = newUser();
        LongCubeApplication.getAccount().addAccount(user.email, user.accessToken, user.userId, user.deviceId, user.userToken);
        return user;
    }

    /** An API call as the given user (another phone), with the BaseRequest fields in the body. */
    public static JsonObject api(User user, String path, JsonObject body) throws Exception {
        body.addProperty("userId", user.userId);
        body.addProperty("token", user.userToken);
        body.addProperty("apiVersion", Constants.API_VERSION);
        body.addProperty("language", "en");
        return post(Constants.API_URL + path, body);
    }

    public static JsonObject post(String url, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, JsonObject.class);
        }
    }

    /** Runs the main looper until the condition holds, as replies arrive from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
