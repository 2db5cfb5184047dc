/*
 * Result contract for launching any Intent. createIntent passes the given intent through
 * buildIntent unchanged, and parseResult wraps the result code and returned data in an
 * ActivityResult.
 */
package app.result;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class IntentResultContract extends ResultContract<Intent, ActivityResult> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        return buildIntent(context, input);
    }

    public Intent buildIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
