package unnamed;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * Base adapter that exposes the rows of a {@link Cursor} to a list.
 * Rows are identified by the {@code _id} column of the cursor.
 */
public abstract class CursorListAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = "jefury";

    // region Fields
    public boolean autoRequery;
    /**
     * Optional observers. swapCursor unregisters them from the old cursor and registers them on
     * the new one, skipping whichever is null.
     */
    public CursorChangeObserver changeObserver;
    public CursorDataSetObserver dataSetObserver;
    public CursorAdapterFilter filter;
    /**
     * This is true only while cursor is non-null, and every getter checks it before using the
     * cursor.
     */
    public boolean dataValid;
    /**
     * Index of the _id column in the current cursor, or -1 when no cursor is set.
     */
    public int rowIdColumn;
    public Cursor cursor;
    // endregion Fields

    // region Getters
    @Override
    public final int getCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public final Object getItem(int position) {
        if (dataValid && cursor != null) {
            // The result of the move is ignored. Callers get the shared cursor itself, so a later
            // move made elsewhere changes the row it points at.
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // A return of 0 covers both "no data" and a position the cursor cannot reach.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // swapCursor sets dataValid only together with a non-null cursor, so no null check is
        // needed here.
        if (dataValid) {
            if (!cursor.moveToPosition(position)) {
                Log.w(TAG, "couldn't move cursor to position " + position);

                return null;
            }

            if (convertView == null) {
                // Inflation requires this adapter to be an ItemCursorAdapter. Any other subclass
                // fails here with ClassCastException.
                final ItemCursorAdapter itemAdapter = (ItemCursorAdapter) this;
                convertView = itemAdapter.inflater.inflate(itemAdapter.itemLayout, parent, false);

                // The holder and the edit icon are set up only on freshly inflated views. Recycled
                // views keep the ones set when they were created.
                final ItemViewHolder viewHolder = new ItemViewHolder(convertView);
                convertView.setTag(viewHolder);

                viewHolder.editQuery.setImageResource(itemAdapter.editQueryIcon);
            }

            bindView(convertView, cursor);
            return convertView;
        } else {
            Log.w(TAG, "this should only be called when the cursor is valid");
            return null;
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (dataValid) {
            cursor.moveToPosition(position);

            if (convertView == null) {
                final ItemCursorAdapter itemAdapter = (ItemCursorAdapter) this;
                // Drop-down rows get no ItemViewHolder tag.
                convertView = itemAdapter.inflater.inflate(itemAdapter.dropDownLayout, parent, false);
            }

            bindView(convertView, cursor);
            return convertView;
        } else {
            return null;
        }
    }

    @Override
    public final Filter getFilter() {
        // Created on first use and reused on every later call.
        if (filter == null) {
            filter = new CursorAdapterFilter();
            filter.adapter = this;
        }
        return filter;
    }
    // endregion Getters

    // region Operations
    public void changeCursor(Cursor cursor) {
        // Null comes back when the cursor is unchanged or none was set, so the cursor still in use
        // is never closed here.
        final Cursor oldCursor = swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    /**
     * Returns a human-readable String representing the row the cursor points to.
     *
     * @param cursor The {@link Cursor} positioned on the row to convert
     * @return a {@link String} already prepared for any displaying purposes
     */
    public abstract String convertToString(Cursor cursor);

    public abstract void bindView(View view, Cursor cursor);
    // endregion Operations

    // region Util
    /**
     * Swap in a new Cursor, returning the old Cursor. Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new {@link Cursor} to be used.
     * @return Returns the previously set {@link Cursor}, or null if a
     *         {@link Cursor} was not set or is the same. It will not be closed by this method.
     */
    private Cursor swapCursor(Cursor newCursor) {
        // Setting the same cursor again does nothing: no observers move, no notification is sent,
        // and changeCursor closes nothing.
        if (newCursor == cursor) {
            return null;
        }

        final Cursor oldCursor = cursor;
        if (oldCursor != null) {
            if (changeObserver != null) oldCursor.unregisterContentObserver(changeObserver);
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
        }

        cursor = newCursor;

        if (newCursor != null) {
            if (changeObserver != null) newCursor.registerContentObserver(changeObserver);
            if (dataSetObserver != null) newCursor.registerDataSetObserver(dataSetObserver);

            // Throws IllegalArgumentException when the new cursor has no _id column. By then the
            // cursor field and the observers have already been switched.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;

            // notify the observers about the lack of a data set
            notifyDataSetInvalidated();
        }

        return oldCursor;
    }
    // endregion Util
}
