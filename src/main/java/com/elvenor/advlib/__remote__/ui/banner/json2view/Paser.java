/*
 * Turns a JSON node tree into Android views by depth-first recursion and records each view whose
 * node has an id, so callers can find it later. One instance keeps its ids across parse calls, so
 * a later view with the same id replaces the earlier entry.
 */
package com.elvenor.advlib.__remote__.ui.banner.json2view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a banner's views from its JSON layout. A node with "children" is a vertical container,
 * any other a text view showing "text". "id" names a view for getViewById; "tag" and
 * "visibility" (visible, invisible or gone) are set as given.
 */
public class Paser {

    private final Map<String, View> mViews = new HashMap<>();

    public View parse(Context context, JSONObject node) throws JSONException {
        View view;
        JSONArray children = node.optJSONArray("children");
        if (children != null) {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < children.length(); i++) {
                // Children are parsed and recorded before the parent's own id. A child and a
                // parent that share an id therefore leave the parent in the map.
                container.addView(parse(context, children.getJSONObject(i)));
            }
            view = container;
        } else {
            TextView textView = new TextView(context);
            textView.setText(node.optString("text"));
            view = textView;
        }
        if (node.has("id")) {
            mViews.put(node.getString("id"), view);
        }
        if (node.has("tag")) {
            view.setTag(node.getString("tag"));
        }
        String visibility = node.optString("visibility");
        // Any value other than gone or invisible, including a missing one, makes the view visible.
        view.setVisibility("gone".equals(visibility) ? View.GONE
                : "invisible".equals(visibility) ? View.INVISIBLE : View.VISIBLE);
        return view;
    }

    public View getViewById(String id) {
        // Null for an id that no parse call has recorded.
        return mViews.get(id);
    }
}
