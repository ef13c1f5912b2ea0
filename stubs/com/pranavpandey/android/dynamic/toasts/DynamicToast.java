/*
 * Stand-in for the DynamicToast class of the dynamic-toasts library, which no registry here
 * serves; written from this app's callers alone.
 */
package com.pranavpandey.android.dynamic.toasts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Makes toasts for the caller to show. They are plain text toasts, the kind that Android shows
 * for an app in the background too, so the icon is not drawn.
 */
public class DynamicToast {

    public static Toast make(@NonNull Context context, @Nullable CharSequence text) {
        return make(context, text, null, Toast.LENGTH_SHORT);
    }

    public static Toast make(@NonNull Context context, @Nullable CharSequence text,
                             @Nullable Drawable icon, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast makeSuccess(@NonNull Context context, @Nullable CharSequence text) {
        return make(context, text);
    }

    public static Toast makeError(@NonNull Context context, @Nullable CharSequence text) {
        return make(context, text);
    }
}
