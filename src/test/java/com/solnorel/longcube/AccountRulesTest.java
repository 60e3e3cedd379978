/*
 * Checks, one rule per test, the parts the account jobs depend on. These are how HttpCallback
 * sorts server reply codes, when a stored account counts as signed in, how server codes map to
 * SsoType, and which provider session logout ends. Each test builds its pieces directly: a bare
 * Activity, BaseResponse objects from reply, and the shared account from LongCubeApplication.
 */
package com.solnorel.longcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.solnorel.longcube.auth.GeneralAccessToken.SsoType;
import com.solnorel.longcube.auth.GeneralSsoHandler;
import com.solnorel.longcube.retrofit.HttpCallback;
import com.solnorel.longcube.retrofit.model.BaseResponse;
import com.solnorel.longcube.util.LongCubeAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

/** The rules the account jobs rest on. */
public class AccountRulesTest extends AppTest {

    @Test
    public void httpCallbackSplitsRepliesBy100And451() {
        // A bare Activity is enough, since the callback only needs a screen for toasts, starting
        // the store page and finishing.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> succeeded = new ArrayList<>();
        HttpCallback<BaseResponse> callback = new HttpCallback<BaseResponse>(screen) {
            @Override
            public void onResultSuccess(BaseResponse response, Response response2) {
                succeeded.add(response.responseCode);
            }
        };
        // The second Response argument is null, since the callback decides only by responseCode.
        callback.success(reply(100), null);
        assertNull(ShadowToast.getLatestToast());
        callback.success(reply(400), null);
        // A code that is neither 100 nor 451, here 400, shows action_failed and leaves the screen
        // open.
        assertEquals(screen.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        callback.success(reply(451), null);
        assertEquals(screen.getString(R.string.upgrade_required), ShadowToast.getTextOfLatestToast());
        // 451 shows upgrade_required, opens the app's store page and finishes the screen.
        assertEquals("market://details?id=com.solnorel.longcube", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
        // Of the three replies, only the one with code 100 reached onResultSuccess.
        assertEquals(1, succeeded.size());
    }

    @Test
    public void anAccountCountsOnlyWithAUserToken() {
        LongCubeAccount account = LongCubeApplication.getAccount();
        assertNull(account.getAccount());
        account.addAccount("ann@example.com", "access-1", "7", "8", "user-token-1");
        // As after a restart: the stored account is found again.
        assertEquals("ann@example.com", new LongCubeAccount(RuntimeEnvironment.getApplication()).getAccount().name);
        AccountManager.get(RuntimeEnvironment.getApplication()).invalidateAuthToken("com.longcube", "user-token-1");
        // Once the user token is invalidated, getAccount returns null even though the access token
        // can still be read.
        assertNull(account.getAccount());
        assertEquals("access-1", account.getToken());
    }

    @Test
    public void ssoTypesMapFromTheServersCodes() {
        // Codes 0 to 7 are checked. 0, 1 and 7 map to LONGCUBE, and 2 to 6 map to FACEBOOK,
        // GOOGLE, WECHAT, SINAWEIBO and QQ.
        SsoType[] byCode = {SsoType.LONGCUBE, SsoType.LONGCUBE, SsoType.FACEBOOK, SsoType.GOOGLE, SsoType.WECHAT,
                SsoType.SINAWEIBO, SsoType.QQ, SsoType.LONGCUBE};
        for (int code = 0; code < byCode.length; code++) {
            assertEquals(byCode[code], SsoType.getSsoTypeFromInt(code));
        }
    }

    @Test
    public void logoutEndsOnlyTheStoredProvidersSession() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GeneralSsoHandler sso = GeneralSsoHandler.getInstance(screen);
        LongCubeAccount account = LongCubeApplication.getAccount();
        account.addAccount("ann@example.com", "access-1", "7", "8", "user-token-1");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-7",
                null, null, null, null, null));
        // The account as added does not have the Facebook type, so the Facebook token survives
        // this logout.
        sso.logout();
        assertNotNull(AccessToken.getCurrentAccessToken());
        // First the stored type is set to QQ ("6"), and the token must survive that logout. Then
        // it is set to Facebook ("2"), and the token must be cleared.
        for (String type : new String[]{"6", "2"}) {
            AccountManager.get(screen).setUserData(account.getAccount(), LongCubeAccount.KEY_3RD_PARTY_TYPE, type);
            assertNotNull(type, AccessToken.getCurrentAccessToken());
            sso.logout();
        }
        assertNull(AccessToken.getCurrentAccessToken());
    }

    static BaseResponse reply(int code) {
        // A reply with only its code set, all that HttpCallback's sorting reads.
        BaseResponse response = new BaseResponse();
        response.responseCode = code;
        return response;
    }
}
