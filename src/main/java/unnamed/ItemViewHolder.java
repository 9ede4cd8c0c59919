/*
 * Holds the five child views of a list row, looked up once when CursorListAdapter.getView inflates
 * a new row and stored in that row's tag, so they need not be searched for again.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jefury.pet.R;

public final class ItemViewHolder {

    public final TextView primaryText;
    public final TextView secondaryText;
    public final ImageView primaryIcon;
    public final ImageView secondaryIcon;
    public final ImageView editQuery;

    public ItemViewHolder(final View rootView) {
        primaryText = rootView.findViewById(android.R.id.text1);
        secondaryText = rootView.findViewById(android.R.id.text2);
        primaryIcon = rootView.findViewById(android.R.id.icon1);
        secondaryIcon = rootView.findViewById(android.R.id.icon2);
        // The edit-query icon uses the app's own resource id, the other four use framework ids;
        // findViewById gives null for any id the layout lacks.
        editQuery = rootView.findViewById(R.id.edit_query);
    }
}
