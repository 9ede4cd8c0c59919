/*
 * Content observer whose onChange runs on the main looper. It re-runs the adapter's cursor query
 * and stores whether that worked as the adapter's dataValid.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/** Requeries the adapter's cursor when its content changes, if the adapter's autoRequery is set. */
public final class CursorChangeObserver extends ContentObserver {

    public final CursorListAdapter adapter;

    public CursorChangeObserver(final CursorListAdapter adapter) {
        super(new Handler(Looper.getMainLooper()));
        this.adapter = adapter;
    }

    /**
     * Self notifications are delivered too, so a change sent through this same observer still
     * leads to a requery.
     */
    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(final boolean selfChange) {
        if (adapter.autoRequery && adapter.cursor != null && !adapter.cursor.isClosed())
            adapter.dataValid = adapter.cursor.requery();
    }
}
