/*
 * Exercises ItemCursorAdapter on MatrixCursors under Robolectric. rows builds cursors with
 * suggestion text and icon columns. adapter registers an observer that counts changed and
 * invalidated notices into notices. text and image read back what a bound row shows. The tests
 * cover binding of list and drop-down rows, swapping cursors, filtering through a query provider,
 * and requery when content changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jefury.pet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemCursorAdapterTest {

    Context context;
    /**
     * Parent passed to getView, so rows are inflated against a real ViewGroup.
     */
    FrameLayout parent;
    /** changed and invalidated notices the adapter gave its own observers */
    final int[] notices = new int[2];

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        parent = new FrameLayout(context);
    }

    static MatrixCursor rows(final String... texts) {
        // Each row's _id is 10 plus its index, so row 1 has id 11; the second text is the first
        // with " 2" added.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_ICON_2});
        for (int i = 0; i < texts.length; i++)
            cursor.addRow(new Object[]{10 + i, texts[i], texts[i] + " 2", android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_delete});
        return cursor;
    }

    ItemCursorAdapter adapter(final Cursor cursor) {
        final ItemCursorAdapter adapter = new ItemCursorAdapter(context, cursor);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notices[0]++;
            }

            @Override
            public void onInvalidated() {
                notices[1]++;
            }
        });
        return adapter;
    }

    static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int image(final View row, final int id) {
        // getCreatedFromResId gives the resource id the shadow drawable was loaded from, so icons
        // are compared by id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsBecomeItemViews() {
        final MatrixCursor cursor = rows("Rex", "Tom");
        final ItemCursorAdapter adapter = adapter(cursor);
        assertEquals(2, adapter.getCount());
        // Row 1 of rows("Rex", "Tom") has _id 11; getItem hands back the cursor itself.
        assertEquals(11, adapter.getItemId(1));
        assertSame(cursor, adapter.getItem(1));

        final View row = adapter.getView(1, null, parent);
        // List rows get an ItemViewHolder as their tag; drop-down rows, in the next test, get
        // none.
        assertTrue(row.getTag() instanceof ItemViewHolder);
        assertEquals("Tom", text(row, android.R.id.text1));
        assertEquals("Tom 2", text(row, android.R.id.text2));
        assertEquals(android.R.drawable.ic_menu_add, image(row, android.R.id.icon1));
        assertEquals(android.R.drawable.ic_menu_delete, image(row, android.R.id.icon2));
        // The edit_query image shows R.drawable.edit_query for every row, as no cursor column
        // feeds it.
        assertEquals(R.drawable.edit_query, image(row, R.id.edit_query));
        // a recycled view shows the other row
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals("Rex", text(row, android.R.id.text1));
        // Position 2 is past the two rows, so getView returns null rather than throwing.
        assertNull(adapter.getView(2, null, parent));
    }

    @Test
    public void dropDownRowsShowTheTextsWithoutAHolder() {
        final View row = adapter(rows("Rex")).getDropDownView(0, null, parent);
        // A null tag sends bindView down its path that looks the views up on each bind.
        assertNull(row.getTag());
        assertEquals("Rex", text(row, android.R.id.text1));
        assertEquals("Rex 2", text(row, android.R.id.text2));
    }

    @Test
    public void changeCursorClosesTheOldOneAndNullEmptiesTheList() {
        final MatrixCursor first = rows("Rex");
        final ItemCursorAdapter adapter = adapter(first);
        adapter.changeCursor(rows("Tom", "Max"));
        // Swapping closes the previous cursor and gives exactly one changed notice.
        assertTrue(first.isClosed());
        assertEquals(2, adapter.getCount());
        assertEquals(1, notices[0]);

        // A null cursor empties the list and gives one invalidated notice instead of a changed
        // one.
        adapter.changeCursor(null);
        assertEquals(0, adapter.getCount());
        assertNull(adapter.getView(0, null, parent));
        assertEquals(1, notices[1]);

        // A cursor lacking _id and the suggestion columns is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> adapter.changeCursor(new MatrixCursor(new String[]{"name"})));
    }

    @Test
    public void filterSwapsInTheProvidersCursorForTheTypedText() {
        final ItemCursorAdapter adapter = adapter(rows("Rex", "Tom"));
        final String[] typed = new String[1];
        final MatrixCursor found = rows("Tom");
        // The provider records the constraint it was given and returns found.
        adapter.filterQueryProvider = constraint -> {
            typed[0] = constraint.toString();
            return found;
        };
        final boolean[] done = new boolean[1];
        // The listener runs once results are published on the main looper, so the loop idles the
        // looper until then, for at most 5 s.
        adapter.getFilter().filter("to", count -> done[0] = true);
        final long end = System.currentTimeMillis() + 5000;
        while (!done[0] && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle();

        assertEquals("to", typed[0]);
        // publishResults swapped found in through changeCursor, since it differed from the current
        // cursor.
        assertSame(found, adapter.cursor);
        assertEquals(1, adapter.getCount());
        // convertResultToString reads SUGGEST_COLUMN_TEXT_1 at the cursor's current row, so the
        // cursor is first moved onto a row.
        found.moveToFirst();
        assertEquals("Tom", adapter.getFilter().convertResultToString(found));
    }

    @Test
    public void theListFollowsItsCursor() {
        final MatrixCursor cursor = rows("Rex");
        final ItemCursorAdapter adapter = adapter(cursor);
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = Uri.parse("content://com.jefury.pet/pets");
        // Attaching the notification URI lets notifyChange reach the cursor's content observers,
        // among them the adapter's change observer.
        cursor.setNotificationUri(resolver, uri);

        resolver.notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With autoRequery off, the change is ignored and no changed notice is given.
        assertEquals(0, notices[0]);
        adapter.autoRequery = true;
        resolver.notifyChange(uri, null);
        shadowOf(Looper.getMainLooper()).idle();
        // With autoRequery on, the requery gives one changed notice through the cursor's data set
        // observer.
        assertEquals(1, notices[0]);

        // deactivate invalidates the cursor: one invalidated notice arrives and the adapter then
        // reports no rows.
        cursor.deactivate();
        assertEquals(1, notices[1]);
        assertEquals(0, adapter.getCount());
        // requery validates it again: a second changed notice, the row back, and the cursor still
        // open.
        assertTrue(cursor.requery());
        assertEquals(2, notices[0]);
        assertEquals(1, adapter.getCount());
        assertFalse(cursor.isClosed());
    }
}
