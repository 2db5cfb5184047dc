/*
 * Keeps a copy-on-write list of menu providers, a provider state map and an invalidation callback;
 * menu creation and item selection consult that list.
 */
package app.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class MenuHostHelper {
    public final CopyOnWriteArrayList menuProviders = new CopyOnWriteArrayList<>();
    public final Map providerStates = new HashMap<>();
    public final Runnable invalidateCallback;

    public MenuHostHelper(Runnable invalidateCallback) {
        this.invalidateCallback = invalidateCallback;
    }

    /**
     * With no providers the iterator is empty and the menu is left unchanged.
     */
    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        Iterator i = this.menuProviders.iterator();
        if (i.hasNext()) {
            Objects.requireNonNull(i.next());
            // Any registered provider ends in a NullPointerException.
            throw null;
        }
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        Iterator i = this.menuProviders.iterator();
        if (i.hasNext()) {
            Objects.requireNonNull(i.next());
            // Any registered provider ends in a NullPointerException.
            throw null;
        }

        // False reports the item as unhandled, which is the result whenever the provider list is
        // empty.
        return false;
    }
}
