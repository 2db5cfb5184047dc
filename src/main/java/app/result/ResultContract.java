/*
 * Base contract describing how an input becomes a launch Intent and how a result code with its
 * data Intent becomes an output. getSynchronousResult returns null by default, meaning there is no
 * immediate result, and SynchronousResult wraps a single value.
 */
package app.result;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

public abstract class ResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public SynchronousResult<O> getSynchronousResult(Context context, @SuppressLint({"UnknownNullness"}) I input) {
        return null;
    }

    public abstract O parseResult(int resultCode, Intent intent);

    public static final class SynchronousResult<T> {
        public final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public T getValue() {
            return this.value;
        }
    }
}
