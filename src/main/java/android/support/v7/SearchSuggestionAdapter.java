/*
 * Feeds the search box's drop-down with suggestions taken from MainActivity.suggestions. For each
 * non-empty constraint, the filter builds a SuggestionCursor. That cursor copies the non-empty
 * suggestions and keeps those that start with the typed text, ignoring case. The cursor lives in
 * memory and supports only the reads the list needs. Column 0 returns the row position as the id,
 * and column 1 returns the suggestion string shown in text1.
 */
package android.support.v7;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;

import com.galralio.tubeplayer.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class SearchSuggestionAdapter extends SimpleCursorAdapter {

    private final static String[] resultColumn = new String[]{"result"};
    private static final int[] toViewIds = new int[]{android.R.id.text1};
    /**
     * SimpleCursorAdapter needs an "_id" column, so index 0 is the id and index 1 is the displayed
     * text.
     */
    private static final String[] columnNames = new String[]{"_id", "result"};

    public SearchSuggestionAdapter(Context context) {
        // The adapter starts with no cursor; each filter run supplies a new one.
        super(context, android.R.layout.simple_list_item_1, null, resultColumn, toViewIds, 0);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // An empty constraint gives no cursor, so nothing is suggested until text is typed.
        if (constraint.length() > 0) {
            return new SuggestionCursor(constraint);
        } else return null;
    }

    private static class SuggestionCursor extends AbstractCursor {
        /**
         * Starts empty, so getCount is 0 when MainActivity.suggestions is null.
         */
        private ArrayList matches = new ArrayList();

        public SuggestionCursor(CharSequence constraint) {

            String[] suggestions = MainActivity.suggestions;

            if (suggestions != null) {
                int arraySize = suggestions.length;
                matches = new ArrayList(arraySize);
                for (int i = 0; i < arraySize; i++) {
                    if (suggestions[i].length() > 0) {
                        matches.add(suggestions[i]);
                    }
                }
            }

            if (!TextUtils.isEmpty(constraint)) {
                // Both sides are lowercased with Locale.ROOT, so matching does not depend on the
                // device locale. For example, typing "Ca" keeps "cats" and "CAR" but drops "scar".
                String cs = constraint.toString().toLowerCase(Locale.ROOT);
                Iterator iter = matches.iterator();
                while (iter.hasNext()) {
                    String v = ((String) iter.next()).toLowerCase(Locale.ROOT);
                    if (!v.startsWith(cs)) {
                        iter.remove();
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return matches.size();
        }

        @Override
        public boolean isNull(int column) {
            // No column ever reports null; only columns 0 and 1 return data.
            return false;
        }

        @Override
        public short getShort(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public int getInt(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public String[] getColumnNames() {
            return SearchSuggestionAdapter.columnNames;
        }

        @Override
        public long getLong(int column) {
            switch (column) {
                case 0:
                    // mPos is the cursor's current row, so each row's id equals its index.
                    return mPos;
                default:
                    throw new UnsupportedOperationException("unimplemented");
            }
        }

        @Override
        public float getFloat(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public double getDouble(int column) {
            throw new UnsupportedOperationException("unimplemented");
        }

        @Override
        public String getString(int column) {
            switch (column) {
                case 1:
                    // Returns the match at the current row; any other column throws.
                    return (String) matches.get(mPos);
                default:
                    throw new UnsupportedOperationException("unimplemented");
            }
        }
    }
}
