/*
 * Holds the PCs found by a search for a list view, without duplicates as judged by
 * SearchResult.equals. Each row shows the PC name as title and its IP as summary, with a note
 * appended to both when the PC is already connected or runs a different version. A recycled row is
 * reused when it has title and summary text views; otherwise a preference row is built.
 */
package de.mivivan.adapter;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mivivan.Constant;
import de.mivivan.R;
import de.mivivan.adapter.entries.SearchResult;
import de.mivivan.pref.PreferencesMgr;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

    private ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    private Context applicationContext;

    public SearchResultAdapter() {
        super();

        // Strings for the row notes are resolved from this context, captured at construction.
        this.applicationContext = PreferencesMgr.getApplicationContext();
    }

    /**
     * Changes here do not notify observers; callers must call notifyDataSetChanged to refresh the
     * list.
     */
    public void addSearchResult(SearchResult result) {
        if (!results.contains(result)) {
            results.add(result);
        }
    }

    public void removeSearchResult(SearchResult result) {
        if (results.contains(result)) {
            results.remove(result);
        }
    }

    public boolean contains(SearchResult result) {
        return results.contains(result);
    }

    /**
     * Returns true only when something was removed, so callers can tell whether a refresh is
     * needed.
     */
    public boolean clear() {
        if (results.isEmpty()) {
            return false;
        } else {
            results.clear();
            return true;
        }
    }

    public SearchResult getSearchResult(int position) {
        // Unlike getItem, out-of-range positions, including -1, yield null instead of throwing.
        return (position >= 0 && position < getCount()) ? results.get(position) : null;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StringBuilder title = new StringBuilder(results.get(position).getPcName());
        StringBuilder summary = new StringBuilder(results.get(position).getIp());

        // The connected note takes precedence. The version note appears only for unconnected
        // results whose PC version is not exactly Constant.PC_APP_VERSION.
        if (results.get(position).isConnected()) {
            title.append(" - " + applicationContext.getString(R.string.search_result_adapter_already_connected));
            summary.append(" - " + applicationContext.getString(R.string.search_result_adapter_already_connected));
        } else if (!results.get(position).getPcVersion().equals(Constant.PC_APP_VERSION)) {
            title.append(" - " + applicationContext.getString(R.string.search_result_adapter_wrong_pc_version));
            summary.append(" - " + applicationContext.getString(R.string.search_result_adapter_wrong_pc_version));
        }

        // A recycled row is updated in place only if it is a LinearLayout holding both standard
        // title and summary text views.
        if (convertView instanceof LinearLayout) {
            View titleView = convertView.findViewById(android.R.id.title);
            View summaryView = convertView.findViewById(android.R.id.summary);
            if (titleView instanceof TextView && summaryView instanceof TextView) {
                ((TextView) titleView).setText(title);
                ((TextView) summaryView).setText(summary);
                return convertView;
            }
        }

        // Otherwise a throwaway Preference inflates the standard preference row layout with the
        // texts.
        Preference option =  new Preference(applicationContext);
        option.setTitle(title);
        option.setSummary(summary);
        convertView = option.getView(convertView, parent);

        return convertView;
    }
}
