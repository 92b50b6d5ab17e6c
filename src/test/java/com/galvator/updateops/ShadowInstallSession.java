package com.galvator.updateops;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test-side stand-in for the system installer's answer to a committed session: Robolectric's own
 * commit sends the status receiver no status. This one sends it {@link #status} and the package
 * name, as the installer does.
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {

    /** What the next commits answer: STATUS_SUCCESS or a failure status. */
    public static int status = PackageInstaller.STATUS_SUCCESS;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Context context = RuntimeEnvironment.getApplication();
        int sessionId = ReflectionHelpers.getField(this, "sessionId");
        String packageName = context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId).getAppPackageName();
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        try {
            statusReceiver.sendIntent(context, 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }
}
