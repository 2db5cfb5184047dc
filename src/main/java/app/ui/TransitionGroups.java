/*
 * Static helper that reports whether a ViewGroup is treated as a single transition unit.
 */
package app.ui;

import android.view.ViewGroup;

public abstract class TransitionGroups {

    public static boolean isTransitionGroup(ViewGroup group) {
        return group.isTransitionGroup();
    }
}
