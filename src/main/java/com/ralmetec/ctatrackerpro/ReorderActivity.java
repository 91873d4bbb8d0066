/*
 * Lets the user move routes and groups, add groups, and rename or delete them, working on
 * CTATrackerApplication.mUserRoutes and its database helper. The list shows every entry plus a
 * trailing "after last route" row. A move takes two taps, with the first tapped position held in
 * the static field first. Each change is written through CTATrackerApplication before the adapter
 * is told to redraw. One dialog serves both add and rename: selectedReorderIndex, set before
 * showDialog, names the entry to rename, and -1 means add. The activity always reports RESULT_OK.
 */
package com.ralmetec.ctatrackerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class ReorderActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final int DIALOG_ADD_RENAME_GROUP = 1;
    private static final int RENAME_ID = 0;
    private static final int DELETE_ID = 1;
    private static final String KEY_POSITION = "key";
    /**
     * Both fields are static, so a pending first tap or rename target outlives a single instance
     * within the process; -1 means none.
     */
    static int first = -1;
    static int selectedReorderIndex = -1;
    ReorderListAdapter adapter;
    ListView list;
    Handler handler = new Handler();
    TextView noticeTV = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the theme to black or light based on user preferences
        if (CTATrackerApplication.shouldUseDarkMode) {
            setTheme(R.style.BlackTheme);

        } else {
            setTheme(R.style.LightTheme);
        }

        // The theme is chosen above, before setContentView, because views take their styling when
        // inflated. From Android 11, the window draws behind the system bars, and the listener
        // below pads the decor view by their insets so the content is not covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        setContentView(R.layout.reorder_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                Insets inset = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                return insets;
            });
        }

        // Set at once, so leaving by Back or any other way returns RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());

        noticeTV = (TextView)findViewById(R.id.notice);
        adapter = new ReorderListAdapter(this);
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(list);

        Button addGroup = (Button)findViewById(R.id.addgroup);
        addGroup.setOnClickListener(this);

        setTitle(R.string.str_reorder_title);
        noticeTV.setText(R.string.str_reorder_tap1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Cleared so the menu holds only the items added below; non-group routes get none.
        menu.clear();
        if (menuInfo != null) {
            int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            // The trailing "after last route" row has no route behind it
            if (position < CTATrackerApplication.mUserRoutes.size()) {
                UserRoute route = CTATrackerApplication.mUserRoutes.get(position);
                if (route.getType() == UserRoute.TYPE_GROUP) {
                    menu.add(Menu.NONE, RENAME_ID, Menu.NONE, R.string.menu_rename_group);
                    // The first group can't be deleted
                    if (position > 0) {
                        menu.add(Menu.NONE, DELETE_ID, Menu.NONE, R.string.menu_delete_group);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item != null) {
            AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                // The index is in range, because menu items are added only for positions below the
                // route count.
                UserRoute route = CTATrackerApplication.mUserRoutes.get(info.position);
                switch (item.getItemId()) {
                case RENAME_ID:
                    selectedReorderIndex = info.position;
                    showDialog(DIALOG_ADD_RENAME_GROUP);
                    break;
                case DELETE_ID:
                    // Removes the group from the database, then repopulates the in-memory routes
                    // so the redraw no longer shows it.
                    CTATrackerApplication.mDbHelper.delete(route.getId());
                    CTATrackerApplication.populateUserRoutes();
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Two-tap move. The first tap must pick a row from 1 to size-1; row 0 shows a notice
        // instead, and a first tap on the trailing row does nothing. For example, with four
        // entries, tapping 2 then 4 calls reorderMoveUserRouteToLast(2), tapping 2 then 1 calls
        // reorderMoveUserRoute(2, 1), and tapping 2 twice cancels.
        if (first == -1) {
            // If First time touched.
            if (position < CTATrackerApplication.mUserRoutes.size() && position > 0) {
                // Record first time selected item.
                first = position;
                noticeTV.setText(R.string.str_reorder_tap2);
                adapter.notifyDataSetChanged();
            } else if (position == 0) {
                noticeTV.setText(R.string.str_reorder_cantmovefirst);
                // Puts the first-tap prompt back after three seconds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        noticeTV.setText(R.string.str_reorder_tap1);
                    }
                }, 3000);
            }
        } else {
            // Second time touched.
            if (position == CTATrackerApplication.mUserRoutes.size()) {
                // move to the end
                CTATrackerApplication.reorderMoveUserRouteToLast(first);
                noticeTV.setText(R.string.str_reorder_tapsaved);
            } else if (first != position) {
                // Move the selected route to the tapped position
                CTATrackerApplication.reorderMoveUserRoute(first, position);
                noticeTV.setText(R.string.str_reorder_tapsaved);
            } else {
                noticeTV.setText(R.string.str_reorder_tap1);
            }
            // Reset in every second-tap branch, so the next tap starts a new selection and the
            // blue highlight clears on redraw.
            first = -1;
            // Just make a request that list redraws scanning the listview from top to bottom
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ADD_RENAME_GROUP:
                UserRoute route = null;
                // Consumes the rename index, so the next open adds a group unless the index is set
                // again.
                if (selectedReorderIndex > -1) {
                    route = CTATrackerApplication.mUserRoutes.get(selectedReorderIndex);
                    selectedReorderIndex = -1;
                }
                LayoutInflater factory = LayoutInflater.from(this);
                final View v = factory.inflate(R.layout.add_rename_group_layout, null);
                EditText editText = (EditText) v.findViewById(R.id.dialog_addrenamegroup_edit);
                // Left empty when adding; filled with the current name when renaming.
                editText.setText(route == null ? "" : route.getUserRouteName());
                final UserRoute finalRoute = route;
                final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_addrenamegroup_title)
                    .setView(v)
                    .setPositiveButton(R.string.dialog_addrenamegroup_ok_label,
                                       new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the text from the dialog shown at click time, looked up
                            // through the dialog passed in.
                            EditText editText = (EditText) ((Dialog) dialog).findViewById(R.id.dialog_addrenamegroup_edit);
                            if  (finalRoute == null) {
                                CTATrackerApplication.mDbHelper.createGroup(editText.getText().toString());
                                noticeTV.setText(R.string.str_reorder_groupadded);
                            } else {
                                finalRoute.setUserRouteName(editText.getText().toString());
                                CTATrackerApplication.mDbHelper.update(finalRoute);
                            }
                            // Runs after both branches, so the list shows the new group or the new
                            // name.
                            CTATrackerApplication.populateUserRoutes();
                            adapter.notifyDataSetChanged();
                            // showDialog caches dialogs by id. Removing it on both buttons, and
                            // on Back or an outside tap, makes the next open build a fresh
                            // dialog, which picks up the current selectedReorderIndex.
                            ReorderActivity.this.removeDialog(DIALOG_ADD_RENAME_GROUP);
                        }
                    })
                    .setNegativeButton(R.string.dialog_addrenamegroup_cancel_label,
                                       new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ReorderActivity.this.removeDialog(DIALOG_ADD_RENAME_GROUP);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ReorderActivity.this.removeDialog(DIALOG_ADD_RENAME_GROUP);
                        }
                    })
                    .create();
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.addgroup:
            // -1 makes onCreateDialog build the add form with no route behind it.
            selectedReorderIndex = -1;
            showDialog(DIALOG_ADD_RENAME_GROUP);
            break;
        }
    }

    /**
     * Holds the row's text view in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        View row;
        TextView route;

        public ViewHolder(View row) {
            this.row = row;
            this.route = (TextView) row.findViewById(R.id.route);
        }
    }

    static class ReorderListAdapter extends BaseAdapter {
        Activity context;
        /**
         * Fallback label, replaced by the string resource in the constructor.
         */
        String afterLastRoute = "[ After last route ]";
        int colorReorderGroupRow = Color.WHITE;

        public ReorderListAdapter(Activity context) {
            super();
            this.context = context;
            this.afterLastRoute = context.getResources().getString(R.string.str_reorder_afterlastroute);
            // Reads the theme's group-row color, with white as the fallback; TypedArray must be
            // recycled after use.
            TypedArray attributes =
                context.obtainStyledAttributes(new int[] { R.attr.colorReorderGroupRow });
            this.colorReorderGroupRow = attributes.getColor(0, Color.WHITE);
            attributes.recycle();
        }

        @Override
        public int getCount() {
            // One more than the number of routes, for the trailing destination row. With three
            // routes there are four rows, and position 3 is that row.
            return CTATrackerApplication.mUserRoutes.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == CTATrackerApplication.mUserRoutes.size()) {
                return afterLastRoute;
            } else {
                return CTATrackerApplication.mUserRoutes.get(position).getUserRouteName();
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click and menu code here use positions, not ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                // Inflated without a parent; the holder stored as the tag is reused whenever the
                // row is recycled.
                row = inflater.inflate(R.layout.reorder_row, null);
                ViewHolder viewHolder = new ViewHolder(row);
                row.setTag(viewHolder);
            } else {
                row = convertView;
            }
            ViewHolder holder = (ViewHolder) row.getTag();
            // The background is set on every bind, so a recycled row does not keep another row's
            // blue selection.
            if (position == first) {
                row.setBackgroundColor(Color.BLUE);
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.route.setText((String) getItem(position));
            // The size check keeps the trailing row out of get, so that row is gray like plain
            // routes, while group rows use the themed color.
            if (CTATrackerApplication.mUserRoutes.size() > position &&
                CTATrackerApplication.mUserRoutes.get(position).getType() == UserRoute.TYPE_GROUP) {
                holder.route.setTextColor(colorReorderGroupRow);
            } else {
                holder.route.setTextColor(Color.GRAY);
            }
            return row;
        }
    }
}
