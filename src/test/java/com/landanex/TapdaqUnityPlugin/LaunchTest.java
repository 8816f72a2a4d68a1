/*
 * Checks under Robolectric that the app's launcher intent resolves to TapdaqUnity, and that
 * building that activity through setup makes it UnityPlayer's current activity.
 */
package com.landanex.TapdaqUnityPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void tapdaqUnityIsTheLauncherActivityAndTheCurrentActivity() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.PelleFen.FortuneMemory");
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // Compares class names, because resolving the intent gives an ActivityInfo rather than a
        // class.
        assertEquals(TapdaqUnity.class.getName(), resolved.activityInfo.name);

        TapdaqUnity activity = Robolectric.buildActivity(TapdaqUnity.class, launcher).setup().get();

        // assertSame checks identity, so any other TapdaqUnity instance would fail.
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
