/*
 * Fetches the category list from getCats.php and shows the names in a plain list. The response is
 * a JSON array of objects. Each object's id and name go into two parallel lists, so one row
 * position indexes both.
 */
package com.obtedor.laptez;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The categories tab: a tap opens the category's sellers, or its products in a one-seller shop. */
public class CategoriesFragment extends ListFragment {
    /**
     * Kept index-aligned with names: entry i of each comes from the same JSON object, and
     * onListItemClick reads both by position.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refresh();
    }

    /** Loads the categories again. */
    public void refresh() {
        new HttpTask(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                // The response may arrive after the fragment has left its activity. In that case
                // nothing is shown and no message is raised.
                if (getActivity() == null) return;
                try {
                    JSONArray array = new JSONArray(result);
                    // Both lists are cleared together, so a repeated refresh replaces the rows
                    // instead of appending to them.
                    ids.clear();
                    names.clear();
                    for (int i = 0; i < array.length(); i++) {
                        ids.add(array.getJSONObject(i).optString("id"));
                        names.add(array.getJSONObject(i).optString("name"));
                    }
                    // The adapter gets a copy of names, so later changes to the field do not reach
                    // the shown list.
                    setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>(names)));
                } catch (JSONException e) {
                    MessageHelper.show(getActivity(), getString(R.string.problem));
                }
            }
        }, false, getActivity(), "").execute(getString(R.string.url) + "getCats.php");
    }

    /** Brings the list back to its top. */
    public void onTabShown() {
        if (getView() != null) {
            // Skipped when the fragment has no view yet, because getListView needs one.
            getListView().setSelection(0);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The multiseller boolean resource picks the screen: Shops when true, Search when false.
        // Both get the category id as catId and its name as onvan.
        Class<?> screen = getResources().getBoolean(R.bool.multiseller) ? Shops.class : Search.class;
        Intent intent = new Intent(getActivity(), screen);
        intent.putExtra("catId", ids.get(position));
        intent.putExtra("onvan", names.get(position));
        startActivity(intent);
    }
}
