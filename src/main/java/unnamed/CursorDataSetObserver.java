package unnamed;

import android.database.DataSetObserver;

/** Passes the cursor's changed and invalidated on to the adapter's own observers. */
public final class CursorDataSetObserver extends DataSetObserver {

    public final CursorListAdapter adapter;

    public CursorDataSetObserver(final CursorListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.dataValid = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        adapter.dataValid = false;
        adapter.notifyDataSetInvalidated();
    }
}
