/*
 * Feeds CategoryModel items to a spinner and shows each category's name in black, both in the
 * closed view and in the drop-down list. Both views are first built by ArrayAdapter from the
 * layout resource given to the constructor, then get their text replaced by getName().
 */
package com.lanvovan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvovan.model.CategoryModel;
import com.lanvovan.utils.Utils;

import java.util.ArrayList;

public class SpinAdapter extends ArrayAdapter<CategoryModel> {

    private ArrayList<CategoryModel> categories;
    private Context context;

    public SpinAdapter(Context context, int resource, ArrayList<CategoryModel> categories) {
        super(context, resource, categories);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter with no text field id expects the row layout itself to be a TextView, so
        // the cast holds only for such layouts. Setting the text here replaces the default
        // toString() label.
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        textView.setTextColor(Color.BLACK);
        textView.setText(categories.get(position).getName());
        return textView;
    }

    @Override
    public CategoryModel getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow list order, not CategoryModel.getId().
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The closed view also gets dpToPx(5) padding on every side, which the drop-down rows do
        // not.
        textView.setPadding(Utils.Companion.getInstance().dpToPx(5),
                Utils.Companion.getInstance().dpToPx(5),
                Utils.Companion.getInstance().dpToPx(5),
                Utils.Companion.getInstance().dpToPx(5));
        textView.setTextColor(Color.BLACK);
        textView.setText(categories.get(position).getName());
        return textView;
    }
}
