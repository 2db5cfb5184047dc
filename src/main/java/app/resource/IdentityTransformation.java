/*
 * Provides a shared no-op implementation of n4.m_2: a returns the given input object itself
 * whatever size is requested, and b adds nothing to the digest.
 */
package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import p4.v_2;

public final class IdentityTransformation implements n4.m_2 {

    public static final n4.m_2 INSTANCE = new IdentityTransformation();

    // Returns the shared instance; the input is passed through unchanged.
    @SuppressWarnings("unchecked")
    public static IdentityTransformation getInstance() {
        // The cast always succeeds because INSTANCE is created as this class.
        return (IdentityTransformation) INSTANCE;
    }

    @Override
    @SuppressWarnings("resource")
    public v_2 a(Context context, v_2 input,
                         int outWidth,
                         int outHeight) {
        return input;
    }

    @Override
    public void b(MessageDigest messageDigest) {
    }
}
