/*
 * Lets the user pick Bluetooth audio devices to ignore and, when isFull is true, give them display
 * names. The ignore list and the renamed-device list are read from the default SharedPreferences
 * in onResume and written back in onPause. Each resume, pause or clear schedules job 11 for
 * MainJobService. Device lists arrive as EventBus MessageEvents whose intent carries "AllList";
 * they are merged with saved display names into allList and shown through A2DPListAdapter, where a
 * tap adds a device to the ignore list or removes it. Three rows open store pages for other apps.
 */
package com.alnoro.btswitch;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends AppCompatActivity {

    final String TAG = "BTSWITCH Settings";
    boolean isFull = false;
    /**
     * Set in onResume: 0 when the device has no Bluetooth adapter, 1 when Bluetooth is on, 2 when
     * it is off.
     */
    int btStatus = 0;
    /**
     * Shared by saveIgnoreList and loadIgnoreList as the number of stored "ignoreN" entries.
     */
    int ignoreNum;

    /**
     * Raw device list taken from the last update event; convertDeviceList copies it into allList,
     * and the copies are what the UI shows and edits.
     */
    ArrayList<BTDevice> a2dpdevices;
    ArrayList<BTDevice> ignoreList;
    ArrayList<BTDevice> allList;
    /**
     * Devices that carry a custom display name; persisted entry by entry as "modifiedN" keys plus
     * a "modifiedNum" count.
     */
    ArrayList<BTDevice> modifiedList;

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle(getString(R.string.Settings));
        setupClickListeners();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView label = findViewById(R.id.textIngoreDescription);
        String des = getString(R.string.IgnoreDescription);
        // The rename hint is only added when long-press renaming is enabled, which uses the same
        // isFull flag as onMessageEvent.
        if(isFull){
            des += "\n" + getString(R.string.RenameDescription);

        }

        label.setText(des);
    }

    private void setupClickListeners() {
        View layoutAroundSound = findViewById(R.id.layout_as);

        View layoutWaveControl = findViewById(R.id.layout_wc);
        View layoutSoundAsleep = findViewById(R.id.layout_sa);

        layoutWaveControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageName="com.AlnoRo.WaveControl";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pageName));
                // NO_HISTORY keeps the store page out of the back stack once the user leaves it,
                // and NEW_DOCUMENT opens it as a separate entry in recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // no app store on this device to show the page
                }
            }
        });

        layoutSoundAsleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageName="com.AlnoRo.SoundAsleep";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // no app store on this device to show the page
                }
            }
        });

        layoutAroundSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pageName="com.AlnoRo.AroundSound";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // no app store on this device to show the page
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both lists are saved before the refresh is scheduled, so the job is queued only after
        // the new state has been handed to the preferences editor.
        saveIgnoreList();
        saveModifiedList();
        sendRefreshRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate rebuilds both lists from storage on every return,
        // so any edit saved by onPause is read back; both lists must exist before an update event
        // arrives, because convertDeviceList and the click handlers use them.
        loadIgnoreList();
        loadModifiedList();
        // onResume runs on every return to the activity; register only once
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            btStatus = 0;
            // The toast is posted through a main-looper Handler, so it is shown on the UI thread.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable()
            {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_bluetooth_not_available), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The empty view's text tells the user why the list has no rows: no devices found
            // while Bluetooth is on, or Bluetooth is off.
            TextView emptyElement = findViewById(R.id.emptyElement);
            if (mBluetoothAdapter.isEnabled()) {
                emptyElement.setText(getString(R.string.emptyMessageNoDevices));
                btStatus = 1;
            } else {
                emptyElement.setText(getString(R.string.emptyMessageNoBT));
                btStatus = 2;
            }
        }
        // Scheduled after btStatus and the empty text are set, so the view reflects the adapter
        // state before any new list arrives.
        sendRefreshRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register in onResume; registration lasts from the first resume
        // until destroy, not only while the activity is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            // Clearing both lists and saving them writes counts of 0, so the next load sees no
            // ignored or renamed devices. Old "ignoreN"/"modifiedN" keys stay in storage but are
            // no longer read.
            case R.id.menu_clear:
                ignoreList.clear();
                modifiedList.clear();
                saveIgnoreList();
                saveModifiedList();
                sendRefreshRequest();
                break;
        }
        return true;
    }

    /**
     * index is a position in allList, the list the ListView shows, so it matches the long-pressed
     * row.
     */
    private void showRenameDialog(final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        // Converts 20dp to pixels for the EditText margins. For example, at a display density of
        // 2.0 this gives 40px for the left and right and 20px (pixels / 2) for the top, with 0 at
        // the bottom.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getApplicationContext().getResources().getDisplayMetrics());
        builder.setTitle("Rename " + allList.get(index).getName());
        // A blank display name means no custom name, so the real device name is shown as the
        // current one.
        String current = allList.get(index).getDisplayName().equalsIgnoreCase("") ? allList.get(index).getName() : allList.get(index).getDisplayName();
        builder.setMessage("Current: " + current + "\n\nEnter a name to display");
        builder.setView(et, pixels, pixels / 2, pixels, 0);
        builder.setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Empty input is ignored, so OK with a blank field leaves the name
                        // unchanged; the Default button is the way to clear it.
                        if (!et.getText().toString().equalsIgnoreCase("")) {
                            allList.get(index).setDisplayName(et.getText().toString());
                            // If the device is already in modifiedList, that stored entry is
                            // updated in place. Otherwise the allList object itself is added, so
                            // later edits to that row also change the stored entry.
                            if (modifiedList.contains(allList.get(index))) {
                                int mIndex = modifiedList.indexOf(allList.get(index));
                                modifiedList.get(mIndex).setDisplayName(et.getText().toString());
                            } else {
                                modifiedList.add(allList.get(index));
                            }
                        }
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        // Resets to the real name by blanking the display name in both lists. The entry stays in
        // modifiedList with an empty display name, and convertDeviceList and the adapter read that
        // as "no custom name".
        builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                allList.get(index).setDisplayName("");
                if (modifiedList.contains(allList.get(index))) {
                    int mIndex = modifiedList.indexOf(allList.get(index));
                    modifiedList.get(mIndex).setDisplayName("");
                }
            }
        });

// Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Builds allList as fresh copies holding only name and address, then copies the display name
     * from the matching modifiedList entry. Matching relies on BTDevice equality, so modifiedList
     * must already be loaded. For example, a device saved as "Car" in modifiedList shows as "Car".
     */
    private void convertDeviceList(){
        allList = new ArrayList<>();
        for(int i = 0; i < a2dpdevices.size(); i++){
            BTDevice temp = new BTDevice();
            temp.setName(a2dpdevices.get(i).getName());
            temp.setAddress(a2dpdevices.get(i).getAddress());
            if(modifiedList.contains(temp)){
                temp.setDisplayName(modifiedList.get(modifiedList.indexOf(temp)).getDisplayName());
            }
            allList.add(temp);
        }

    }

    /**
     * Returns the devices in their original order, replacing each device's name with its non-blank
     * display name from modified. The devices in list are changed in place, and entries with a
     * blank display name or no match keep their name.
     */
    private ArrayList<BTDevice> applyModifiedList(ArrayList<BTDevice> list, ArrayList<BTDevice> modified){
        ArrayList<BTDevice> fixedNames = new ArrayList<>();
        for(BTDevice device : list){
            if(modified.contains(device)){
                int index = modified.indexOf(device);
                if(!modified.get(index).getDisplayName().equalsIgnoreCase("")) {
                    device.setName(modified.get(index).getDisplayName());
                }
                fixedNames.add(device);
            }
            else{
                fixedNames.add(device);
            }
        }
        return fixedNames;
    }

    private void saveModifiedList(){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        // Entries are written under "modified0" to "modified{n-1}" as JSON, and the count is
        // written last in the same editor, so all of them are applied together.
        for(int i = 0; i < modifiedList.size(); i++){
            String json = gson.toJson(modifiedList.get(i));
            prefsEditor.putString("modified"+ Integer.toString(i) , json);
        }
        prefsEditor.putInt("modifiedNum", modifiedList.size());
        prefsEditor.apply();
    }

    /**
     * Reads exactly modifiedNum entries, so keys past that count from an earlier, longer save are
     * ignored. With no saved count the default of 0 gives an empty list.
     */
    private void loadModifiedList(){
        modifiedList = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        int modifiedNum = mPrefs.getInt("modifiedNum",0);
        for(int i = 0; i < modifiedNum; i++){
            String json = mPrefs.getString("modified"+ Integer.toString(i), "");
            BTDevice obj = gson.fromJson(json, BTDevice.class);
            modifiedList.add(obj);
        }
    }

    private void saveIgnoreList(){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        // ignoreNum is refreshed here so the stored count and the loop bound match the list being
        // saved.
        ignoreNum = ignoreList.size();
        for(int i = 0; i < ignoreNum; i++){
            String json = gson.toJson(ignoreList.get(i));
            prefsEditor.putString("ignore"+Integer.toString(i) , json);
        }
        prefsEditor.putInt("ignoreNum", ignoreNum);
        prefsEditor.apply();
    }

    private void loadIgnoreList(){
        ignoreList = new ArrayList<>();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        // With no saved count the default of 0 leaves ignoreList empty, so a first launch starts
        // with nothing ignored.
        ignoreNum = mPrefs.getInt("ignoreNum",0);
        for(int i = 0; i < ignoreNum; i++){
            String json = mPrefs.getString("ignore"+ Integer.toString(i), "");
            BTDevice obj = gson.fromJson(json, BTDevice.class);
            ignoreList.add(obj);
        }
    }

    private void sendRefreshRequest(){
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this, MainJobService.class);
        // A fixed job id means each call replaces any pending job with the same id rather than
        // queueing another one; a minimum latency of 0 lets the job run as soon as the scheduler
        // allows.
        JobInfo info = new JobInfo.Builder(11, componentName)
                .setMinimumLatency(0)
                .build();
        jobScheduler.schedule(info);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event){
        Intent intent = event.intent;
        // Only update events are handled; any other action falls through to the log call.
        if (intent.getAction().equalsIgnoreCase(MainJobService.ACTION_UPDATE)) {
            a2dpdevices = intent.getParcelableArrayListExtra("AllList");
            // A missing "AllList" extra gives an empty allList, so the list shows the empty view
            // instead of failing on a null list.
            if (a2dpdevices == null) {
                allList = new ArrayList<BTDevice>();
            }else{
                convertDeviceList();
            }


            // The adapter holds the same allList and ignoreList objects the activity edits, so
            // click toggles are seen when rows are redrawn. A new adapter is built for every
            // update event.
            final A2DPListAdapter adapter = new A2DPListAdapter(getApplicationContext(), allList, ignoreList);

            final ListView listView = findViewById(R.id.listSettingsA2DP);
            listView.setEmptyView(findViewById(R.id.emptyElement));
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row toggles whether it is ignored. The row is recoloured at once
                    // (accent when ignored, transparent otherwise) so the user sees the change
                    // without a reload. The list is only saved in onPause.
                    if(ignoreList.contains(allList.get(position))){
                        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
                        ignoreList.remove(allList.get(position));
                    }else{
                        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

                        ignoreList.add(allList.get(position));
                    }
                }
            });
            if(isFull){
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returning true consumes the long press, so it does not also fire the tap
                        // that toggles the ignore state.
                        showRenameDialog(position);
                        return true;
                    }
                });
            }

        }
        Log.e(TAG, "something");
    }

    /**
     * Adapter over plain strings using the same row layout; each row gets the string at its
     * position as title, and its icon is cleared.
     */
    private class A2DPNamesListAdapter extends BaseAdapter

    {
        private LayoutInflater mInflater;
        private List<String> mList;
        private List<String> mStatusList;
        private Map<String, Drawable> mIcons;
        private Drawable mStdImg;

        public A2DPNamesListAdapter(Context context, List<String> list, List<String> statuslist) {
            mInflater = LayoutInflater.from(context);
            mList = list;
            mStatusList = statuslist;

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so ids are not stable when the list changes.
            return position;

        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            DeviceViewHolder holder;

            // View-holder pattern: a new row is inflated and its views are looked up only once,
            // then recycled rows reuse the holder stored in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row, null);
                holder = new DeviceViewHolder();
                holder.mTitle = convertView.findViewById(R.id.apptitle);
                holder.mIcon = convertView.findViewById(R.id.appicon);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }
            holder.setTitle(mList.get(position));
            // The icon is reset to transparent on every bind, so a recycled row never keeps an old
            // image.
            holder.mIcon.setImageResource(android.R.color.transparent);

            return convertView;
        }

        public class DeviceViewHolder {
            private TextView mTitle;
            private ImageView mIcon;

            public void setTitle(String title) {
                mTitle.setText(title);
            }

            public void setIcon(Drawable icon) {
                // A null icon leaves the current image in place rather than clearing it.
                if (icon != null) {
                    mIcon.setImageDrawable(icon);
                }
            }
        }

        public void setListItems(List<String> list) {
            mList = list;
        }

        public void setIcons(Map<String, Drawable> icons) {
            mIcons = icons;
        }

        public Map<String, Drawable> getIcons() {
            return mIcons;
        }
    }

    /**
     * Adapter for BTDevice rows that marks ignored devices with the accent background. mIgnoreList
     * is the activity's live ignore list, not a copy.
     */
    private class A2DPListAdapter extends BaseAdapter

    {
        private LayoutInflater mInflater;
        private ArrayList<BTDevice> mList;
        private ArrayList<BTDevice> mIgnoreList;
        private Map<String, Drawable> mIcons;
        private Drawable mStdImg;

        public A2DPListAdapter(Context context, ArrayList<BTDevice> list, ArrayList<BTDevice> ignoreList) {
            mInflater = LayoutInflater.from(context);
            mList = list;
            mIgnoreList = ignoreList;

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            DeviceViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row, null);
                holder = new DeviceViewHolder();
                holder.mTitle = convertView.findViewById(R.id.apptitle);
                holder.mIcon = convertView.findViewById(R.id.appicon);
                convertView.setTag(holder);
            } else {
                holder = (DeviceViewHolder) convertView.getTag();
            }
            // Title uses the custom display name and falls back to the device name when it is
            // blank, the same rule as the rename dialog.
            BTDevice item = mList.get(position);
            String title;
            if(item.getDisplayName().equalsIgnoreCase("")){
                title = item.getName();
            }else{
                title = item.getDisplayName();
            }
            holder.setTitle(title);
            holder.mIcon.setImageResource(android.R.color.transparent);
            // The background is set in both branches because recycled rows keep the colour from
            // their last use. Without the transparent branch, an ignored row's accent could show
            // on a device that is not ignored.
            if(mIgnoreList.contains(item)){
                convertView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            }else{
                convertView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
            }

            return convertView;
        }

        public class DeviceViewHolder {
            private TextView mTitle;
            private ImageView mIcon;

            public void setTitle(String title) {
                mTitle.setText(title);
            }

            public void setIcon(Drawable icon) {
                if (icon != null) {
                    mIcon.setImageDrawable(icon);
                }
            }
        }

        /**
         * Only swaps the list reference; the ListView is not told to redraw by this call.
         */
        public void setListItems(ArrayList<BTDevice> list) {
            mList = list;
        }

        public void setIcons(Map<String, Drawable> icons) {
            mIcons = icons;
        }

        public Map<String, Drawable> getIcons() {
            return mIcons;
        }
    }
}
