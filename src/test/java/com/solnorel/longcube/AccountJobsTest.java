/*
 * Runs each account job end to end under Robolectric. A test builds the real screens, clicks their
 * views and hands each screen's started intent to the next screen or SDK activity. It then feeds
 * results back with receiveResult and checks what the app stored in AccountManager and on the
 * account server. The static helpers below do the shared steps, and AccountRulesTest reuses some
 * of them. The account store and GooglePlay.consented are static and shared, so a test that relies
 * on them resets or sets them itself.
 */
package com.solnorel.longcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.gson.JsonObject;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.solnorel.longcube.activity.ChangeUserNameActivity;
import com.solnorel.longcube.activity.LoginActivity;
import com.solnorel.longcube.activity.MainActivity;
import com.solnorel.longcube.activity.ModifyImageActivity;
import com.solnorel.longcube.activity.SelectSingleImageActivity;
import com.solnorel.longcube.activity.SettingsActivity;
import com.solnorel.longcube.activity.WebActivity;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

/**
 * The account jobs (sign-in, sign-out, my profile, settings, feedback) as a user runs them, against
 * the replacement servers.
 */
public class AccountJobsTest extends AppTest {

    /**
     * The Facebook button's request goes to the SDK's real FacebookActivity. A success redirect is
     * fed to its web dialog, and the SDK's result goes back to the login screen. The expected
     * account name uses the uid placed inside signed_request.
     */
    @Test
    public void j1FacebookSignInThroughTheSdkWebLogin() throws Exception {
        // Granted at install, as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_facebook).performClick();
        IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The SDK's own activity, with no Facebook app on the phone, logs in in its web dialog.
        ActivityController<FacebookActivity> fb = Robolectric.buildActivity(FacebookActivity.class, request.intent);
        // Gives the SDK activity a caller, as starting it for a result on a phone would, so the
        // result it sets can be read back for the login screen.
        shadowOf(fb.get()).setCallingActivity(login.getComponentName());
        fb.setup();
        // The web login shows in a dialog, so its decor view is searched depth first for the first
        // WebView.
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        String uid = "fb-" + rnd();
        // URL_SAFE, NO_WRAP and NO_PADDING give one line of base64url without '=' padding, the
        // form the payload part of a signed request takes.
        String signed = "sig." + Base64.encodeToString(("{\"user_id\":\"" + uid + "\"}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success#access_token=fb-token&expires_in=3600&granted_scopes=public_profile&signed_request=" + signed);
        // Runs what the SDK posted, so its result code and intent are set before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The original request intent is passed back with the SDK's result, as the system would
        // pair them for onActivityResult.
        shadowOf(login).receiveResult(request.intent, shadowOf(fb.get()).getResultCode(), shadowOf(fb.get()).getResultIntent());
        // "2" is the stored key_3rd_party_type, the code that AccountRulesTest maps to FACEBOOK.
        assertSignedIn(login, "Facebook " + uid, "2");
    }

    @Test
    @Config(shadows = GooglePlay.class)
    public void j1GoogleSignInAfterConsent() throws Exception {
        // The flag is static and outlives earlier tests, so it is reset here. That makes the first
        // getToken throw the consent exception.
        GooglePlay.consented = false;
        LoginActivity login = loginScreen();
        View google = login.findViewById(R.id.login_google);
        // The Google button starts hidden. The test clicks the background six times and then
        // expects the button to be shown.
        assertFalse(google.isShown());
        for (int i = 0; i < 6; i++) {
            login.findViewById(R.id.sign_background).performClick();
        }
        assertTrue(google.isShown());
        google.performClick();
        IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        // The first result request is the account pick, which must carry request code 1000.
        assertEquals(1000, pick.requestCode);
        String email = "g" + rnd() + "@gmail.example";
        // Returns the chosen account under KEY_ACCOUNT_NAME, as an account picker does.
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        // The token is fetched off the main thread, so the main looper is idled until the app
        // starts the intent from the thrown UserRecoverableAuthException.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        IntentForResult consent = shadowOf(login).getNextStartedActivityForResult();
        // The consent screen must come with request code 1002.
        assertEquals(1002, consent.requestCode);
        // After consent the app asks for the token again. consented is now true, so getToken
        // returns "google-token-" plus the e-mail, and sign-in finishes with type "3" (GOOGLE).
        shadowOf(login).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        assertSignedIn(login, "Google " + email, "3");
    }

    @Test
    public void j1WeiboSignIn() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_weibo).performClick();
        String uid = rnd();
        // Weibo's SSO reply carries uid, access_token and expires_in as string extras. The account
        // is named "Weibo " plus the uid and stored with type "5" (SINAWEIBO).
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("uid", uid).putExtra("access_token", "wb-token").putExtra("expires_in", "3600"));
        assertSignedIn(login, "Weibo " + uid, "5");
    }

    @Test
    public void j1QqSignIn() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.login_qq).performClick();
        String openid = rnd();
        // QQ's reply is a single "response" extra holding JSON with openid, access_token and
        // expires_in. The account is named "QQ " plus the openid and stored with type "6".
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "{\"openid\":\"" + openid + "\",\"access_token\":\"qq-token\",\"expires_in\":\"3600\"}"));
        assertSignedIn(login, "QQ " + openid, "6");
    }

    @Test
    public void j1CancelShowsAuthFailedAndARefusalStoresNothing() throws Exception {
        LoginActivity login = loginScreen();
        // Each provider is cancelled in turn, with a null data intent.
        for (int button : new int[]{R.id.login_qq, R.id.login_weibo}) {
            login.findViewById(button).performClick();
            shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            // The toast is checked after the looper runs. The toast is then reset so the next
            // provider's check cannot pass on the previous toast.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(login.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        // A Weibo token without a user id: the server refuses the sign-in.
        login.findViewById(R.id.login_weibo).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "wb-token").putExtra("expires_in", "3600"));
        // The refusal comes back asynchronously, so the test waits until a toast appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.connection_failed_server), ShadowToast.getTextOfLatestToast());
        // After a refusal no account is stored and the login screen stays open for another try.
        assertNull(LongCubeApplication.getAccount().getAccount());
        assertFalse(login.isFinishing());
    }

    @Test
    public void j2EmailSignUpThenSignIn() throws Exception {
        String email = "e" + rnd() + "@example.com";
        LoginActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("pw-" + email);
        login.findViewById(R.id.sign_up).performClick();
        // Signing up both stores the account and opens MainActivity, with no separate sign-in.
        assertMainStarted(login);
        String userId = LongCubeApplication.getAccount().getUserID();
        assertEquals(email.split("@")[0], LongCubeApplication.getAccount().getNickname());

        // removeAccount signs out. A new login screen then shows the last e-mail filled in.
        LongCubeApplication.getAccount().removeAccount();
        LoginActivity again = loginScreen();
        assertEquals(email, ((EditText) again.findViewById(R.id.email)).getText().toString());
        // A wrong password: the account server's reason is shown, not a network failure.
        ((EditText) again.findViewById(R.id.password)).setText("wrong");
        again.findViewById(R.id.sign_in).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast text is the server's own message, unlike the fixed network-failure string
        // checked in j1.
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertNull(LongCubeApplication.getAccount().getAccount());
        ((EditText) again.findViewById(R.id.password)).setText("pw-" + email);
        again.findViewById(R.id.sign_in).performClick();
        assertMainStarted(again);
        assertEquals(email, LongCubeApplication.getAccount().getName());
        // Signing in again gives back the same user id that sign-up created.
        assertEquals(userId, LongCubeApplication.getAccount().getUserID());
    }

    @Test
    public void j3SignOutOpensTheLoginScreen() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings rows 0, 1 and 3 are the terms, the privacy policy and sign-out. Rows 0 and 1
        // open WebActivity with those URLs as data.
        clickPreference(settings, 0);
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(BaseConstants.URL_STRING_TERMS_OF_SERVER, terms.getDataString());
        clickPreference(settings, 1);
        assertEquals(BaseConstants.URL_STRING_PRIVACY_POLICY, shadowOf(settings).getNextStartedActivity().getDataString());
        clickPreference(settings, 3);
        // Sign-out leaves no account of type "com.longcube".
        assertEquals(0, AccountManager.get(settings).getAccountsByType("com.longcube").length);
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        // The login screen is started with FLAG_ACTIVITY_CLEAR_TASK so screens from the signed-in
        // session do not stay behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(R.id.sign_in).isShown());
        // With no stored account, the login screen starts nothing and stays on the sign-in form.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void j4MeShowsNameAndPhotoFromTheServer() throws Exception {
        User me = signIn();
        // The name and photo are changed straight on the server, as another phone would. Showing
        // them proves the Me tab reads the server and not only local data.
        profile(me, "update_profile.php", "displayName", "Mia Other");
        profile(me, "update_profile_photo.php", "photoId", "9001");
        MainActivity main = meTab();
        waitFor(() -> "Mia Other".equals(((TextView) main.findViewById(R.id.textView_Name)).getText().toString()));
        assertEquals("9001", LongCubeApplication.getAccount().getPhoto());
        ImageView photo = (ImageView) main.findViewById(R.id.imageView_Portrait);
        // Glide loads the portrait asynchronously, so the test waits until the view holds a
        // GlideDrawable.
        waitFor(() -> photo.getDrawable() instanceof GlideDrawable);

        // A Me tab whose screen closes before the reply comes stores the reply all the same.
        profile(me, "update_profile.php", "displayName", "Mia Later");
        // Selecting tab 2 starts the profile fetch. The screen is then destroyed before the reply
        // arrives, and the stored nickname must still change.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) closed.get().findViewById(R.id.pager)).setCurrentItem(2);
        closed.pause().stop().destroy();
        waitFor(() -> "Mia Later".equals(LongCubeApplication.getAccount().getNickname()));
    }

    @Test
    public void j5ChangeMyName() throws Exception {
        User me = signIn();
        MainActivity main = meTab();
        main.findViewById(R.id.relativeLayout_UserInfo).performClick();
        // Tapping the user info row starts ChangeUserNameActivity for a result.
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        ChangeUserNameActivity change = Robolectric.buildActivity(ChangeUserNameActivity.class, edit.intent).setup().get();
        ((EditText) change.findViewById(R.id.editText_Name)).setText("Renamed " + me.userId);
        change.findViewById(R.id.button_save).performClick();
        // Saving goes to the server first, so the screen only finishes once the reply is handled.
        waitFor(change::isFinishing);
        // Passing the rename screen's result back is what updates the name shown on the Me tab.
        shadowOf(main).receiveResult(edit.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("Renamed " + me.userId, ((TextView) main.findViewById(R.id.textView_Name)).getText().toString());
        // The server's own profile must show the new name too.
        assertEquals("Renamed " + me.userId, profile(me, "get_personal_profile.php").get("displayName").getAsString());
    }

    @Test
    public void j6ChangeMyPhoto() throws Exception {
        User me = signIn();
        // One photo goes into the media store, so the picker grid has two tiles: the camera tile
        // at position 0 and the photo at position 1.
        media("pic.jpg", "image/jpeg", System.currentTimeMillis());
        MainActivity main = meTab();
        main.findViewById(R.id.relativeLayout_Portrait).performClick();
        IntentForResult select = shadowOf(main).getNextStartedActivityForResult();
        SelectSingleImageActivity picker = Robolectric.buildActivity(SelectSingleImageActivity.class, select.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.PhoneImageGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // A fresh tile view is built from the adapter and its thumbnail is clicked. That opens the
        // crop screen for a result.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.thumbImage).performClick();
        IntentForResult modify = shadowOf(picker).getNextStartedActivityForResult();
        ModifyImageActivity crop = Robolectric.buildActivity(ModifyImageActivity.class, modify.intent).setup().get();
        // Done on the crop screen uploads the image. The test waits until that screen finishes.
        crop.findViewById(R.id.button_done).performClick();
        waitFor(crop::isFinishing);
        // The results go back in order: crop to picker, which then finishes, and picker to the Me
        // tab.
        shadowOf(picker).receiveResult(modify.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(select.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The photo id the server now holds must equal the one stored in the app.
        String photoId = profile(me, "get_personal_profile.php").get("profilePic").getAsString();
        assertEquals(photoId, LongCubeApplication.getAccount().getPhoto());
        ImageView photo = (ImageView) main.findViewById(R.id.imageView_Portrait);
        waitFor(() -> photo.getDrawable() instanceof GlideDrawable);

        // A photo from the camera tile goes to the crop screen to be uploaded as well.
        main.findViewById(R.id.relativeLayout_Portrait).performClick();
        picker = Robolectric.buildActivity(SelectSingleImageActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        grid = (GridView) picker.findViewById(R.id.PhoneImageGrid);
        PostJobsTest.takePhoto(picker, grid.getAdapter().getView(0, null, grid).findViewById(R.id.thumbImage));
        // The camera's photo reaches the crop screen with extra_upload set to true, as a picked
        // photo does.
        assertTrue(shadowOf(picker).getNextStartedActivityForResult().intent.getBooleanExtra("extra_upload", false));
    }

    @Test
    public void j7FeedbackOpensTheFeedbackPage() throws Exception {
        User me = signIn();
        MainActivity main = meTab();
        main.findViewById(R.id.feedback).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity must load exactly the URL it was started with.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(intent.getDataString(), url);
        try (InputStream in = new URL(url).openStream()) {
            // With delimiter "\A" the Scanner reads the whole stream as one token. The page must
            // name Feedback and the signed-in user's e-mail.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html, html.contains("Feedback") && html.contains(me.email));
        }
    }

    @Test
    public void j8SettingsFromMeAndSignOutClosesMain() throws Exception {
        signIn();
        MainActivity main = meTab();
        main.findViewById(R.id.setting).performClick();
        IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Settings is opened for a result from the Me tab. Row 3 is sign-out, which starts the
        // login screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
        clickPreference(settings, 3);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Passing the sign-out result back to MainActivity makes it finish as well, so it cannot
        // stay open after sign-out.
        shadowOf(main).receiveResult(open.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(main.isFinishing());
    }

    // ---- helpers

    /** The launcher, signed out, on a phone with the Weibo and QQ apps but no Play services. */
    static LoginActivity loginScreen() throws Exception {
        // Registers an SSO activity for each of the two apps before the screen is built, so the
        // login screen finds them installed.
        installApp(SsoHandler.WEIBO_PACKAGE, SsoHandler.ACTION_SSO);
        installApp(Tencent.QQ_PACKAGE, Tencent.ACTION_LOGIN);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static void installApp(String pkg, String action) throws Exception {
        // A made-up activity, the package name plus ".SsoActivity", is declared under the package.
        ComponentName sso = new ComponentName(pkg, pkg + ".SsoActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sso);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed because implicit intents given to startActivity only match
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sso, filter);
    }

    static void assertMainStarted(Activity from) throws Exception {
        // Waits for the screen to finish, then checks that the activity it started last is
        // MainActivity.
        waitFor(from::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    static void assertSignedIn(Activity from, String name, String type) throws Exception {
        assertMainStarted(from);
        Account account = LongCubeApplication.getAccount().getAccount();
        assertEquals(name, account.name);
        // Checks the account name, the stored provider code and a non-null user token. Together
        // these mean the sign-in is complete.
        assertEquals(type, AccountManager.get(from).getUserData(account, "key_3rd_party_type"));
        assertNotNull(LongCubeApplication.getAccount().getUserToken());
    }

    /** MainActivity, as the launcher starts it for a stored account, on its Me tab. */
    static MainActivity meTab() {
        // MainActivity opens on another tab, so the pager is moved to item 2 (Me).
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // Idling runs the tab's posted work, so its views and first loads are in place when the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static void clickPreference(SettingsActivity settings, int position) {
        ListView list = settings.getListView();
        // The row view comes fresh from the adapter, and its position is also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the click's posted work, such as starting an activity or finishing the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A profile call of the account server as the given user, as the app makes it. */
    static JsonObject profile(User user, String php, String... fields) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userId", user.userId);
        body.addProperty("token", user.userToken);
        // Extra fields go in as name and value pairs. An odd last name has no value and is
        // skipped, because the loop needs i + 1 in range.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.addProperty(fields[i], fields[i + 1]);
        }
        JsonObject reply = post(Constants.ACCOUNT_URL + "/api/device/" + php, body);
        // Any reply code other than 100 fails the test, with the whole reply as the message.
        assertEquals(reply.toString(), 100, reply.get("responseCode").getAsInt());
        return reply;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the given type, the root included. It
        // returns null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String rnd() {
        // The first eight characters of a random UUID come before its first hyphen, so they are
        // all hex digits, such as "3f2a9c1b".
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** Play services' token call: the first asks for the user's consent, then a token is given. */
    @Implements(GoogleAuthUtil.class)
    public static class GooglePlay {
        /**
         * Static and shared by every test that installs this shadow. Each such test must set it
         * first.
         */
        static boolean consented;

        @Implementation
        public static String getToken(Context context, String email, String scope) throws Exception {
            // The first call sets the flag and throws with an intent, the way Play services asks
            // for consent. Every later call returns "google-token-" plus the e-mail.
            if (!consented) {
                consented = true;
                throw new UserRecoverableAuthException("consent", new Intent("consent"));
            }
            return "google-token-" + email;
        }
    }
}
