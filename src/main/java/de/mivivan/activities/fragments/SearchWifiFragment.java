/*
 * Lists wifi devices in two ListViews: those found by the current search and saved ones, each fed
 * by an adapter taken from the WifiMgr singleton. Tapping an entry in either list, or choosing
 * connect from its context menu, builds a ConnectThread for that entry and shows any
 * IllegalArgumentException message as a toast. The context menu of a saved entry also offers
 * delete, which removes the entry from the stored database and from its adapter. Views are created
 * in onCreateView, and adapters and listeners are attached in onActivityCreated, which relies on
 * that order.
 */
package de.mivivan.activities.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.mivivan.R;
import de.mivivan.adapter.SearchResultAdapter;
import de.mivivan.adapter.entries.SearchResult;
import de.mivivan.db.SearchResultDB;
import de.mivivan.net.search.WifiMgr;
import de.mivivan.pref.PreferencesMgr;
import de.mivivan.thread.ConnectThread;

public class SearchWifiFragment extends SherlockFragment {

    private ListView foundDevices;
    private ListView savedDevices;
    private TextView headerFoundDevices;
    private TextView headerSavedDevices;

    private SearchResultAdapter searchResultAdapter;
    private SearchResultAdapter searchResultPersistableAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiMgr wifiMgr = WifiMgr.getInstance();
        this.searchResultAdapter = wifiMgr.getSearchResultAdapter();
        this.searchResultPersistableAdapter = wifiMgr.getSearchResultPersistableAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container with attachToRoot false gives the root proper layout parameters
        // while leaving the attaching to the fragment manager.
        View v = inflater.inflate(R.layout.search_wifi, container, false);

        this.foundDevices = (ListView) v.findViewById(R.id.search_listView_found_devices);
        this.savedDevices = (ListView) v.findViewById(R.id.search_listView_saved_devices);

        this.headerFoundDevices = (TextView) v.findViewById(R.id.search_textView_header_found_devices);
        this.headerFoundDevices.setText(R.string.fragment_search_found_devices);

        this.headerSavedDevices = (TextView) v.findViewById(R.id.search_textView_header_saved_devices);
        this.headerSavedDevices.setText(R.string.fragment_search_wifi_saved_reachable_devices);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.foundDevices.setAdapter(this.searchResultAdapter);
        this.savedDevices.setAdapter(this.searchResultPersistableAdapter);

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long idx) {
                try {
                    SearchResult searchResult = null;

                    // The shared listener picks the adapter by the list's view id; found devices
                    // are read through getSearchResult, saved ones through getItem.
                    if (parent.getId() == foundDevices.getId()) {
                        searchResult = searchResultAdapter.getSearchResult(position);
                    } else if (parent.getId() == savedDevices.getId()) {
                        searchResult = searchResultPersistableAdapter.getItem(position);
                    }

                    // Only the constructor is called here. An IllegalArgumentException it throws
                    // is reported to the user as a long toast instead of escaping the tap handler.
                    new ConnectThread(getSherlockActivity(), searchResult);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getSherlockActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        };

        this.foundDevices.setOnItemClickListener(onItemClickListener);
        this.savedDevices.setOnItemClickListener(onItemClickListener);

        // Registering both lists makes a long press on either row call onCreateContextMenu below.
        this.registerForContextMenu(this.foundDevices);
        this.registerForContextMenu(this.savedDevices);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header shows the PC name of the long-pressed row. Each menu item gets its index in
        // the string array as both id and order, which onContextItemSelected matches: for saved
        // devices, 0 connects and 1 deletes.
        if (v.getId() == this.savedDevices.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(this.searchResultPersistableAdapter.getItem(info.position).getPcName());
            String[] menuItems = getResources().getStringArray(R.array.contextMenu_saved_search_results);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        } else if (v.getId() == this.foundDevices.getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(this.searchResultAdapter.getItem(info.position).getPcName());
            String[] menuItems = getResources().getStringArray(R.array.contextMenu_search_results);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;

        // The menu info's target view is the pressed row, and its parent is the ListView whose id
        // tells the two lists apart. The id stays -1 when the parent is not a View.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int id = -1;
        ViewParent parent = info.targetView.getParent();

        if (parent instanceof View) {
            id = ((View) parent).getId();
        }

        // Any item chosen for a found device connects, whatever its id.
        if (id == this.foundDevices.getId()) {
            SearchResult searchResult = this.searchResultAdapter.getItem(info.position);
            try {
                new ConnectThread(getSherlockActivity(), searchResult);
            } catch (IllegalArgumentException e) {
                Toast.makeText(getSherlockActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == this.savedDevices.getId()) {
            // Saved entries are cast to SearchResultDB because the delete path needs the database
            // entry.
            SearchResultDB entry = (SearchResultDB) this.searchResultPersistableAdapter.getItem(info.position);

            switch (item.getItemId()) {
            // Verbinde
            case 0:
                try {
                    new ConnectThread(getSherlockActivity(), entry);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(getSherlockActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;

            // Loeschen
            case 1:
                // The entry is deleted from storage first, then from the adapter, and
                // notifyDataSetChanged redraws the list without it.
                PreferencesMgr.getInstance().deleteDbEntry(entry);
                this.searchResultPersistableAdapter.removeSearchResult(entry);
                this.searchResultPersistableAdapter.notifyDataSetChanged();
                break;

            default:
                consumed = super.onContextItemSelected(item);
            }
        } else {
            // Context item events can reach every fragment in the activity, so menus from other
            // views are passed on to super.
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

}
