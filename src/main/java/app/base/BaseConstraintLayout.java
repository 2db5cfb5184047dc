/*
 * Abstract ConstraintLayout base that subclasses build from a Context alone; no attribute set
 * reaches the superclass.
 */
package app.base;

import android.content.Context;

import app.ui.ConstraintHost;

/**
 * ConstraintLayout 容器封装基类
 */
public abstract class BaseConstraintLayout extends androidx.constraintlayout.widget.ConstraintLayout
        implements ConstraintHost {

    public static boolean enabled;

    protected BaseConstraintLayout(Context context) {
        super(context, null);
    }
}
