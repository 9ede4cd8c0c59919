package unnamed;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FilterQueryProvider;

import com.jefury.pet.R;

/**
 * Shows each row's SUGGEST_COLUMN_TEXT_1/_2 and SUGGEST_COLUMN_ICON_1/_2 (drawable ids) in
 * {@code R.layout.item_row}, for list and drop-down rows alike.
 */
public class ItemCursorAdapter extends CursorListAdapter {

    public final LayoutInflater inflater;
    public final int itemLayout;
    public final int dropDownLayout;
    public final int editQueryIcon;
    /** Runs the filter's query with the typed text; when null, filtering keeps the current cursor. */
    public FilterQueryProvider filterQueryProvider;

    public ItemCursorAdapter(final Context context, final Cursor cursor) {
        inflater = LayoutInflater.from(context);
        itemLayout = R.layout.item_row;
        dropDownLayout = R.layout.item_row;
        editQueryIcon = R.drawable.edit_query;
        changeObserver = new CursorChangeObserver(this);
        dataSetObserver = new CursorDataSetObserver(this);
        changeCursor(cursor);
    }

    @Override
    public void bindView(final View view, final Cursor cursor) {
        // Drop-down rows carry no holder, so their views are looked up on each bind.
        final ItemViewHolder holder = view.getTag() instanceof ItemViewHolder ? (ItemViewHolder) view.getTag() : new ItemViewHolder(view);
        holder.primaryText.setText(string(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
        holder.secondaryText.setText(string(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2));
        holder.primaryIcon.setImageResource(drawable(cursor, SearchManager.SUGGEST_COLUMN_ICON_1));
        holder.secondaryIcon.setImageResource(drawable(cursor, SearchManager.SUGGEST_COLUMN_ICON_2));
    }

    @Override
    public String convertToString(final Cursor cursor) {
        return string(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
    }

    /** The column's text, or null when the cursor has no such column. */
    private static String string(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /** The column's drawable id, or 0 (no image) when the cursor has no such column. */
    private static int drawable(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }
}
