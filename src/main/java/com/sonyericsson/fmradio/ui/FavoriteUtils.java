package com.sonyericsson.fmradio.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sonyericsson.fmradio.R;
import com.sonyericsson.fmradio.station.Favorite;
import com.sonyericsson.fmradio.util.FrequencyFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A set of utility methods for converting between appropriate
 * Java-friendly data structures (Sets and Maps with higher precision favorite data)
 * and UI-specific models (ArrayAdapter) and Android architecture-specific
 * methods for managing such.
 */
public class FavoriteUtils {
    /**
     * Favorite 1 colour.
     */
    public static final int COLOR_1 = 0xFFFFFFFF;
    /**
     * Favorite 2 colour.
     */
    public static final int COLOR_2 = 0xFFCCCC33;
    /**
     * Favorite 3 colour.
     */
    public static final int COLOR_3 = 0xFF0099FF;
    /**
     * Favorite 4 colour.
     */
    public static final int COLOR_4 = 0xFF9933CC;
    /**
     * Favorite 5 colour.
     */
    public static final int COLOR_5 = 0xFFFF3366;
    /**
     * Bundle keys shared by toBundle and getFavorites. Changing one without the other stops
     * bundles written earlier from being read back.
     */
    private static final String KEY_FREQUENCIES = "fs";
    private static final String KEY_NAMES = "ns";
    private static final String KEY_COLORS = "cs";

    /**
     * Create new favorites adapter.
     * @param ff a frequency formatter
     * @param favorites A map of (presets) favorite data
     * @return a new favorites adapter
     */
    public static ArrayAdapter<FavItem> createFavoritesAdapter(Context context, FrequencyFormatter ff, Map<Integer, Favorite> favorites) {
        // Captured once, when the adapter is created. If items are added or removed later, the
        // min-height rule still uses this count.
        final int favoritesSize = favorites.size();
        ArrayAdapter<FavItem> adapter = new ArrayAdapter<FavItem>(context, 0, 0, toFavItemList(ff, favorites)){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view;
                // A recycled view is reused only if it is a TextView. Anything else is replaced by
                // a fresh inflation.
                if (convertView != null && convertView instanceof TextView) {
                    view = (TextView) convertView;
                } else {
                    view = (TextView) LayoutInflater.from(getContext()).inflate(
                            R.layout.favorites_list_item,
                            parent,
                            false);
                }
                // TODO: this hack does not belong here -- it should be in the adapter xml layout
                if (favoritesSize == 1) {
                    // With exactly one favorite, the row is forced to at least the theme's
                    // preferred list item height.
                    int minHeight = getAttrDimensionInPx(getContext(), android.R.attr.listPreferredItemHeight);
                    view.setMinHeight(minHeight);
                }
                FavItem item = getItem(position);
                view.setText(item.getDisplayName(getContext()));
                // The FavItem is stored as the tag so it can be read back from the view.
                view.setTag(getItem(position));
                return view;
            }
        };
        return adapter;
    }

    /**
     * Reads one dimension attribute from the context's theme. Returns -1 when the attribute is not
     * set, and 0 when no TypedArray is obtained.
     */
    private static int getAttrDimensionInPx(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int dim = 0;
        if (a != null) {
            dim = a.getDimensionPixelSize(0, -1);
            // TypedArray instances are pooled and must be recycled after use.
            a.recycle();
        }
        return dim;
    }

    /**
     * Keeps the map's iteration order, so a SortedMap gives items ordered by frequency.
     */
    private static List<FavItem> toFavItemList(FrequencyFormatter ff, Map<Integer, Favorite> favorites) {
        List<FavItem> result = new ArrayList<FavItem>();
        for (Map.Entry<Integer, Favorite> e : favorites.entrySet()) {
            result.add(new FavItem(ff, e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * Serialize a map of favorites to a bundle
     * @return a bundle representing the favorites
     */
    public static Bundle toBundle(SortedMap<Integer, Favorite> favorites) {
        Bundle bundle = new Bundle();
        // The three lists are parallel: index i in each describes the same favorite, in ascending
        // frequency order. For example, {88800 -> "A"/COLOR_2, 97000 -> "B"/COLOR_1} gives fs
        // [88800, 97000], ns ["A", "B"] and cs [COLOR_2, COLOR_1].
        ArrayList<Integer> fs = new ArrayList<Integer>(favorites.keySet());
        ArrayList<String> ns = new ArrayList<String>();
        ArrayList<Integer> cs = new ArrayList<Integer>();
        for (Favorite f : favorites.values()) {
            ns.add(f.getName());
            cs.add(f.getColor());
        }
        bundle.putIntegerArrayList(KEY_FREQUENCIES, fs);
        bundle.putStringArrayList(KEY_NAMES, ns);
        bundle.putIntegerArrayList(KEY_COLORS, cs);
        return bundle;
    }

    /**
     * Deserializes a bundle of favorites to a sorted map
     * @return a sorted map of favorites
     */
    public static SortedMap<Integer, Favorite> getFavorites(Bundle bundle) {
        ArrayList<Integer> fs = bundle.getIntegerArrayList(KEY_FREQUENCIES);
        ArrayList<String> ns = bundle.getStringArrayList(KEY_NAMES);
        ArrayList<Integer> cs = bundle.getIntegerArrayList(KEY_COLORS);
        // Only the frequency and name lists are compared. The colour list is indexed as if it had
        // the same length.
        if(fs.size() != ns.size()) {
            throw new IllegalStateException("length mismatch when deserializing favorites");
        }
        // TreeMap restores frequency order. A repeated frequency keeps the last name and colour.
        TreeMap<Integer, Favorite> favorites = new TreeMap<Integer, Favorite>();
        for(int i = 0; i < fs.size(); i++) {
            favorites.put(fs.get(i), new Favorite(ns.get(i), cs.get(i)));
        }
        return favorites;
    }

    /**
     * Map resource id of button to hardcoded color int
     * @param id - resource id of button
     * @return HEX ARGB value for color
     */
    public static int favoriteIdToColor(int id) {
        // Unknown ids fall back to COLOR_1. Keep this mapping the inverse of favoriteColorToId.
        int color = COLOR_1;
        // The switch compiles only while the R.id values are compile-time constants.
        switch (id) {
            case R.id.color_1:
                color = COLOR_1;
                break;

            case R.id.color_2:
                color = COLOR_2;
                break;

            case R.id.color_3:
                color = COLOR_3;
                break;

            case R.id.color_4:
                color = COLOR_4;
                break;

            case R.id.color_5:
                color = COLOR_5;
                break;
        }
        return color;
    }

    /**
     * Map hardcoded HEX color to button id.
     * @param color - HEX ARGB value for color
     * @return resource id of button
     */
    public static int favoriteColorToId(int color) {
        // Colours other than the five constants map to the first button.
        int id = R.id.color_1;
        switch (color) {
            case COLOR_1:
                id = R.id.color_1;
                break;

            case COLOR_2:
                id = R.id.color_2;
                break;

            case COLOR_3:
                id = R.id.color_3;
                break;

            case COLOR_4:
                id = R.id.color_4;
                break;

            case COLOR_5:
                id = R.id.color_5;
                break;
        }
        return id;
    }

    /**
     * UI elements working on favorite managment favor a concatenation of information
     * derived from models. This class is a parcelable to make it persistable when
     * queried for state in activity state save methods (e.g. dialog pop state).
     */
    public static class FavItem implements Parcelable {

        /**
         * @see android.os.Parcelable.Creator
         */
        public static final Parcelable.Creator<FavItem> CREATOR = new Parcelable.Creator<FavItem>() {
            // Rebuilds through the private Parcel constructor, which must read fields in the order
            // writeToParcel writes them.
            public FavItem createFromParcel(Parcel in) {
                return new FavItem(in);
            }

            public FavItem[] newArray(int size) {
                return new FavItem[size];
            }
        };

        private FrequencyFormatter mFormatter;
        private int mFrequency;
        private Favorite mFavorite;

        /**
         * Constructs a favorite item.
         * @param ff a frequency formatter for presentation
         * @param frequency The frequency of the favorite
         * @param favorite The favorite
         */
        public FavItem(FrequencyFormatter ff, int frequency, Favorite favorite) {
            mFrequency = frequency;
            mFavorite = favorite;
            mFormatter = ff;
        }

        /**
         * Retrieves the frequency of the favorite
         * @return the frequency
         */
        public int getFrequency() {
            return mFrequency;
        }

        public Favorite getFavorite() {
            return mFavorite;
        }

        /**
         * Return a formatter.
         * @return formatter
         */
        public FrequencyFormatter getFormatter() {
            return mFormatter;
        }

        /**
         * Construct a localized (Formatted frequency name) favorite name
         * e.g. 105.1 Poppor
         * @param context a context to do localization with
         * @return a formatted favorite name
         */

        public String getDisplayName(Context context) {
            return context.getString(R.string.fmradio_strings_favorites_favorite_name_txt,
                    mFormatter.format(mFrequency), mFavorite.getName());

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Write order is formatter, frequency, name, colour.
            out.writeParcelable(mFormatter, flags);
            out.writeInt(mFrequency);
            out.writeString(mFavorite.getName());
            out.writeInt(mFavorite.getColor());
        }

        private FavItem(Parcel in) {
            mFormatter = in.readParcelable(getClass().getClassLoader());
            mFrequency = in.readInt();
            mFavorite = new Favorite(in.readString(), in.readInt());
        }
    }

}
