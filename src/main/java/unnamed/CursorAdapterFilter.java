/*
 * The filter gets a cursor for the typed text in performFiltering, which Android's Filter runs on
 * a worker thread. publishResults then swaps that cursor into the shared adapter on the UI thread.
 * convertResultToString turns a chosen row back into its primary text through the adapter's
 * convertToString.
 */
package unnamed;

import android.database.Cursor;
import android.widget.Filter;

/** Filters a {@link CursorListAdapter} by swapping in the cursor its query provider returns. */
public final class CursorAdapterFilter extends Filter {

    public CursorListAdapter adapter;

    @Override
    public CharSequence convertResultToString(final Object resultValue) {
        return resultValue == null ? "" : adapter.convertToString((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(final CharSequence constraint) {
        // Only an ItemCursorAdapter carries a filterQueryProvider, so the adapter is cast to reach
        // it; with no provider the current cursor comes back unchanged.
        final ItemCursorAdapter itemAdapter = (ItemCursorAdapter) adapter;
        final Cursor cursor = itemAdapter.filterQueryProvider != null ? itemAdapter.filterQueryProvider.runQuery(constraint) : adapter.cursor;

        final FilterResults results = new FilterResults();
        results.values = cursor;
        results.count = cursor != null ? cursor.getCount() : 0;
        return results;
    }

    @Override
    protected void publishResults(final CharSequence constraint, final FilterResults results) {
        final Cursor cursor = (Cursor) results.values;
        // Swapping only a different, non-null cursor means a filter without a provider, which
        // returns the current cursor, causes no change.
        if (cursor != null && cursor != adapter.cursor)
            adapter.changeCursor(cursor);
    }
}
