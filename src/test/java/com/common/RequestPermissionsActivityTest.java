package com.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {
    private static final String[] ALL = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO
    };
    private static final int G = PackageManager.PERMISSION_GRANTED;
    private static final int D = PackageManager.PERMISSION_DENIED;
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertStartedNextAndFinished(RequestPermissionsActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private void clickPositive() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void allGrantedStartsSecondManifestActivity() {
        shadowOf(app).grantPermissions(ALL);
        assertStartedNextAndFinished(Robolectric.buildActivity(RequestPermissionsActivity.class).setup().get());
    }

    @Test
    public void denialWithRationaleAsksAgainForDeniedOnly() {
        RequestPermissionsActivity activity = Robolectric.buildActivity(RequestPermissionsActivity.class).setup().get();
        assertArrayEquals(ALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        shadowOf(app).grantPermissions(ALL[0], ALL[1]);

        activity.onRequestPermissionsResult(1, ALL, new int[] {G, G, D});
        clickPositive();

        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    public static class CameraActivity extends RequestPermissionsActivity {
        @Override
        protected String[] setPermissions() {
            return new String[] {Manifest.permission.CAMERA};
        }
    }

    @Test
    public void withOneManifestActivityFinishesWithoutStartingAnother() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.activities = new ActivityInfo[] {info.activities[0]};
        shadowOf(app).grantPermissions(ALL);
        RequestPermissionsActivity activity = Robolectric.buildActivity(RequestPermissionsActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    private void denyWithoutRationaleThenGrantInSettings(Class<? extends RequestPermissionsActivity> type,
            String[] requested, int[] results, String... grantedInSettings) {
        ActivityController<? extends RequestPermissionsActivity> controller = Robolectric.buildActivity(type).setup();
        RequestPermissionsActivity activity = controller.get();
        shadowOf(activity).getNextStartedActivity(); // the system's permission request
        activity.onRequestPermissionsResult(1, requested, results);
        clickPositive();

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());

        shadowOf(app).grantPermissions(grantedInSettings);
        controller.pause().resume();
        assertStartedNextAndFinished(activity);
    }

    @Test
    public void denialWithoutRationaleOpensSettingsAndRechecksOnResume() {
        denyWithoutRationaleThenGrantInSettings(RequestPermissionsActivity.class, ALL, new int[] {D, G, G}, ALL);
    }

    @Test
    public void subclassPermissionsAreTheOnesRecheckedOnResume() {
        String[] camera = {Manifest.permission.CAMERA};
        denyWithoutRationaleThenGrantInSettings(CameraActivity.class, camera, new int[] {D}, camera);
    }
}
