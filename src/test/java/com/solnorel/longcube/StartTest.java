/*
 * Runs the app's start-up under Robolectric with native graphics and checks which screen results.
 * `launch` asks the package manager which activity answers a MAIN/LAUNCHER intent for the app's
 * own package, then builds that activity through `setup()`. `collectTexts` and `screenshot` record
 * what that activity shows, and both tests call them before asserting. The second test calls the
 * inherited `signIn` first. It then expects the launcher activity to start `MainActivity` rather
 * than stay, and it builds `MainActivity` from the intent that was started.
 */
package com.solnorel.longcube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import com.solnorel.longcube.activity.MainActivity;
import android.support.v4.view.ViewPager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the Application from the manifest, then the launcher activity from its MAIN/LAUNCHER
 * filter, as a phone starts the app. Prints the texts on the screen and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startShowsTheLoginScreen() throws Exception {
        Activity activity = launch();
        List<String> texts = new ArrayList<>();
        // The texts are printed before the assertions so the screen's content still reaches the
        // output when an assertion fails.
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + texts);
        // The screenshot is also taken before the assertions, so an image exists for a failing run
        // too.
        screenshot(activity, "start");
        assertEquals("LoginActivity", activity.getClass().getSimpleName());
        assertTrue(activity.findViewById(R.id.login_facebook).isShown());
        assertTrue(activity.findViewById(R.id.login_qq).isShown());
    }

    @Test
    public void startWithAStoredAccountOpensMainWithItsThreeTabs() throws Exception {
        signIn();
        // `getNextStartedActivity` gives the intent the launched activity started, or null if it
        // started none, in which case the next line fails with a `NullPointerException`.
        Intent next = shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the started intent, not a new one, passes along any extras and flags the
        // launcher activity put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // A child count above zero shows that `setup()` laid out at least one page, not only that
        // the adapter reports three.
        assertTrue(pager.getChildCount() > 0);
        screenshot(main, "main");
    }

    static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Only the first match is used. With no launcher activity, `get(0)` throws
        // `IndexOutOfBoundsException`.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // The component is set on the same MAIN/LAUNCHER intent, so the activity receives what a
        // phone's launcher would send.
        return Robolectric.buildActivity(launcher, main.setClassName(RuntimeEnvironment.getApplication(), launcher.getName()))
                .setup().get();
    }

    static void collectTexts(View view, List<String> texts) {
        // `isShown` is false when the view or any ancestor is not visible, so a hidden group skips
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // `createBitmap` throws `IllegalArgumentException` for a width or height of 0, so this
        // depends on `setup()` having laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
