/*
 * Main screen that lists A2DP audio devices with a play-status dot on each row and lets a tap
 * start a switch to that device. Once the Bluetooth permission for the running Android version is
 * granted, startup registers one receiver for radio and A2DP connection changes and schedules
 * MainJobService's refresh job. Each ACTION_UPDATE event arriving over EventBus re-points the
 * activity's lists at MainJobService's static ones and rebuilds the adapter on the main thread.
 * Taps and connection events hand work to SwitchJobService through its static fields and scheduled
 * jobs. EventBus registration follows onResume and onPause, and onPause undoes the receiver
 * registration when hasPermissions is set.
 */
package com.alnoro.btswitch;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {

    final String TAG = "BTSWITCH";

    /**
     * These start out as references to MainJobService's static lists, so the adapter built in
     * onCreate shows whatever that service last stored until an update event swaps in newer
     * references.
     */
    ArrayList<String> a2dpNames = MainJobService.a2dpNames;
    ArrayList<String> a2dpStatus = MainJobService.a2dpPlayingStatus;

    /**
     * Set from checkForPermissions in onCreate and set to true once the request is granted; it
     * gates startup, both menu actions and receiver unregistration in onPause.
     */
    boolean hasPermissions = false;

    /**
     * Echoed back in onRequestPermissionsResult, which ignores results that carry any other code.
     */
    private final int PERMISSION_REQUEST_CODE = 998;

    /**
     * Base for the receiver's SwitchJobService job ids, 1002 after the target connects and 1003
     * after a disconnect, kept apart from the refresh id 11 and the tap id 110 so scheduling one
     * does not replace another pending job.
     */
    final int startJobId = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay feature must be requested before setContentView or the window throws; it
        // lets the layout draw beneath the action bar.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_main);

        // ARGB value with alpha 0x11 out of 0xFF, so the bar over the content is only a faint dark
        // tint.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11000000")));

        // Request permission - if not there, already given, nothing happens.
        hasPermissions = checkForPermissions();
        // The request is asynchronous; for a fresh grant, startup happens in
        // onRequestPermissionsResult, not here.
        if (!hasPermissions) {
            requestPermissions();
        }

        setupClickListeners();

        // Rows are not clickable yet, because the item click listener is attached only when an
        // update event rebuilds the adapter.
        A2DPNamesListAdapter adapter = new A2DPNamesListAdapter(getApplicationContext(), a2dpNames, a2dpStatus);
        ListView list = findViewById(R.id.listA2DP);
        list.setAdapter(adapter);
        // The empty view shows while the names list is empty; its text is later set by
        // updateEmptyViewPermission, startup or setEmpty.
        list.setEmptyView(findViewById(R.id.emptyElement));

    }

    /**
     * Below Android 12 (API S) this checks BLUETOOTH_ADMIN; from 12 on it checks
     * BLUETOOTH_CONNECT, the runtime Nearby Devices permission, and returns true only if that one
     * is granted.
     */
    private boolean checkForPermissions(){

        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){

            result = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
            if (result == PackageManager.PERMISSION_GRANTED) {
                // good to go
                return true;
            } else {
                return false;
            }

        } else { // BT connect permission is Android 12+ required

            result = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            if (result == PackageManager.PERMISSION_GRANTED) {
                // good to go
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Asks only for the permission matching the running version, and only if it is not yet
     * granted, so a call after a grant shows no dialog; the answer arrives in
     * onRequestPermissionsResult tagged with PERMISSION_REQUEST_CODE.
     */
    private void requestPermissions(){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S){

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_REQUEST_CODE);
            }

        } else { // NEARBY DEVICES permission is Android 12+ required

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST_CODE);
            }
        }
    }

    private void setupClickListeners(){

        // full pitch layout
        View layoutFullPitch = findViewById(R.id.layoutFullPitch);
        layoutFullPitch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Open the full version's store page without keeping it in our back stack.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.AlnoRo.btswitch.full"));
                // NO_HISTORY drops the store activity once the user leaves it, and NEW_DOCUMENT
                // opens it as its own recents entry.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException ex) {
                    // no app store on this device to show the page
                }

            }
        });

    }

    /**
     * True clears the text so startup or setEmpty can fill it; false shows the permission notice
     * in place of the list.
     */
    private void updateEmptyViewPermission(boolean enabled){

        TextView emptyText = findViewById(R.id.emptyElement);

        if (enabled){

            emptyText.setText("");

        } else {

            emptyText.setText("Bluetooth (Nearby Devices) Permission Needed");

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Without permission, both menu items ask for it again instead of acting, and the method
     * returns true for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.menu_refresh:

                if (hasPermissions) {

                    sendRefreshRequest();

                }  else {
                    requestPermissions();
                }
                break;
            case R.id.menu_settings:

                if (hasPermissions) {

                    launchSettings();

                }  else {
                    requestPermissions();
                }

                break;
        }

        return true;

    }

    /**
     * Uses job id 11, the same id the widget factory schedules, so a pending refresh from either
     * source is replaced rather than queued twice.
     */
    private void sendRefreshRequest(){

        // create refresh job
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

        JobInfo myJobInfo = new JobInfo.Builder(11, new ComponentName(this, MainJobService.class))
                .setMinimumLatency(0)
                .build();

        jobScheduler.schedule(myJobInfo);
    }

    private void launchSettings(){

        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsIntent);

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Registering here and unregistering in onPause means events posted while the activity is in
     * the background are not delivered to it.
     */
    @Override
    protected void onResume(){
        super.onResume();

        // EventBus
        // Fragments should register and unregister during onResume - onPause
        // this way there is no issue with onStop/onStart and fragments on and off backstack, etc
        EventBus.getDefault().register(this);

        // activity is currently in the front
        updateEmptyViewPermission(hasPermissions);
        // Without permission nothing Bluetooth-related starts, and the empty view keeps the
        // permission notice set just above.
        if (hasPermissions) {
            startup();
        }

    }

    /**
     * Runs on each resume with permission and once more right after a grant: it sets the empty
     * text from the radio state, registers mReceiver for both broadcasts and schedules a refresh.
     */
    private void startup(){

        // check if BT is available, if not show an error
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means no Bluetooth on the device; the toast is posted to the main
        // looper, and the receiver and refresh below are still set up.
        if (mBluetoothAdapter == null) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),getString(R.string.error_bluetooth_not_available), Toast.LENGTH_SHORT).show();
                }
            });

        } else {

            // Bluetooth adapter is present
            TextView tv = findViewById(R.id.emptyElement);
            // A radio that is off and a radio with no listed devices get different empty messages;
            // neither shows once the list has rows.
            if (mBluetoothAdapter.isEnabled()){
                tv.setText(getString(R.string.emptyMessageNoDevices));
            } else {
                tv.setText(getString(R.string.emptyMessageNoBT));
            }

        }

        // bluetooth state and connected state receivers

        // monitor BT radio for changes
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // monitor BT connections
        registerReceiver(mReceiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));

        // App launch start up
        sendRefreshRequest();
    }

    @Override
    protected void onPause(){
        super.onPause();

        // EventBus
        // Fragments should register and unregister during onResume - onPause
        // this way there is no issue with onStop/onStart and fragments on and off backstack, etc
        EventBus.getDefault().unregister(this);

        // stop listening for bluetooth changes
        if (hasPermissions) {
            // Unregisters only when hasPermissions is set, the same flag that decides whether
            // startup ran in onResume; unregistering a receiver that was never registered would
            // throw IllegalArgumentException.
            unregisterReceiver(mReceiver);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE){

            // An empty grantResults array means the request was cancelled and counts as a denial;
            // only the first result is read, since each request asks for exactly one permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                // permission granted

                // app startup
                startup();

                // startup runs before the flag is set, but it does not read hasPermissions, so
                // this order does not change what it does.
                hasPermissions = true;
                updateEmptyViewPermission(hasPermissions);

            } else {

                // user didn't give permission, app won't work
                Toast.makeText(getApplicationContext(), "App doesn't work without permission", Toast.LENGTH_SHORT).show();

                updateEmptyViewPermission(false);
            }
        }
    }

    /**
     * Reached only when an update leaves the names list empty, so the empty view tells whether the
     * radio is off or simply no devices are listed.
     */
    private void setEmpty(){

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        TextView tv = findViewById(R.id.emptyElement);
        if (mBluetoothAdapter.isEnabled()){
            tv.setText(getString(R.string.emptyMessageNoDevices));
        } else {
            tv.setText(getString(R.string.emptyMessageNoBT));
        }

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Event bus - EventBus process
     */
    @Subscribe
    public void onMessageEvent(MessageEvent event){

        // EventBus's default thread mode delivers on the posting thread, which need not be the
        // main thread, so the list changes below go through a main-looper Handler.
        Intent intent = event.intent;

        // Events whose intent carries full=true are ignored here, as are actions other than
        // ACTION_UPDATE.
        boolean full = intent.getBooleanExtra("full",false);

        if (!full && intent.getAction().equalsIgnoreCase(MainJobService.ACTION_UPDATE)) {

            // update a2dp lists
            a2dpNames = MainJobService.a2dpNames;
            // The fields are re-pointed before the adapter is rebuilt, so a new list object from
            // MainJobService is picked up, not only changes to the old one.
            a2dpStatus = MainJobService.a2dpPlayingStatus;

            // move to ui thread to update display
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Every update builds a fresh adapter and click listener; the previous adapter
                    // is simply dropped.
                    A2DPNamesListAdapter adapterA2DP = new A2DPNamesListAdapter(getApplicationContext(), a2dpNames, a2dpStatus);

                    ListView list = findViewById(R.id.listA2DP);
                    list.setAdapter(adapterA2DP);
                    list.setEmptyView(findViewById(R.id.emptyElement));

                    if (a2dpNames.size() == 0){
                        setEmpty();
                    }

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                            // The tapped row position is stored in SwitchJobService's static
                            // targetIndex before its job is scheduled; it matches the index in
                            // a2dpNames because the adapter shows that list in order.
                            SwitchJobService.targetIndex = i;

                            // create switch job
                            JobScheduler jobScheduler = (JobScheduler) getApplicationContext()
                                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);

                            // Job id 110 replaces a switch job that is still pending, so several
                            // taps before it runs leave one job, with the last index stored.
                            JobInfo myJobInfo = new JobInfo.Builder(110, new ComponentName(getApplicationContext(), SwitchJobService.class))
                                    .setMinimumLatency(0)
                                    .build();

                            jobScheduler.schedule(myJobInfo);
                        }
                    });

                }
            });

        }

    }

    /**
     * Binds the names list and the parallel status list by position; the two must be equally long,
     * since getCount sizes by names while getView reads status at the same index.
     */
    private class A2DPNamesListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<String> mList;
        private List<String> mStatusList;
        private Map<String, Drawable> mIcons;

        private Drawable mStdImg;

        public A2DPNamesListAdapter(Context context, List<String> items, List<String> statusItems) {
            mInflater = LayoutInflater.from(context);

            mList = items;
            mStatusList = statusItems;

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

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int pos) {
            return mList.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View v, ViewGroup parent) {
            final DeviceViewHolder holder;

            // Inflated with a null parent, so the list does not apply the row root's layout
            // parameters; recycled rows reuse the holder kept in the tag and skip findViewById.
            if (v == null) {
                // Create a new view into the list.
                v = mInflater.inflate(R.layout.row_2x, null);

                // Set up the ViewHolder.
                holder = new DeviceViewHolder();
                holder.mTitle = v.findViewById(R.id.apptitle);
                holder.mIcon = v.findViewById(R.id.appicon);
                holder.mIcon2 = v.findViewById(R.id.appicon2);
                v.setTag(holder);

            } else {
                // Recycle existing view.
                holder = (DeviceViewHolder) v.getTag();
            }

            // Bind data to the view.
            holder.setTitle(mList.get(pos));

            // Same status mapping as the widget rows, ignoring case: Playing gives filled green
            // dots, NotPlaying gives hollow green dots, and any other value gives hollow gray
            // dots.
            if (mStatusList.get(pos).equalsIgnoreCase("Playing")){
                holder.mIcon.setImageResource(R.drawable.statusdot_green);
                holder.mIcon2.setImageResource(R.drawable.statusdot_green);
            } else if (mStatusList.get(pos).equalsIgnoreCase("NotPlaying")){
                holder.mIcon.setImageResource(R.drawable.statusdot_green_no_fill);
                holder.mIcon2.setImageResource(R.drawable.statusdot_green_no_fill);
            } else {
                holder.mIcon.setImageResource(R.drawable.statusdot_gray_no_fill);
                holder.mIcon2.setImageResource(R.drawable.statusdot_gray_no_fill);
            }

            return v;
        }

        public class DeviceViewHolder {

            private TextView mTitle;
            private ImageView mIcon;
            private ImageView mIcon2;

            public void setTitle(String title) {
                mTitle.setText(title);
            }

            /**
             * A null drawable is ignored and the current image stays in place.
             */
            public void setIcon(Drawable icon) {
                if (icon != null) {
                    mIcon.setImageDrawable(icon);
                }
            }

            public void setIcon2(Drawable icon) {
                if (icon != null){
                    mIcon2.setImageDrawable(icon);
                }
            }

        }

    }

    /**
     * One receiver instance is registered for both filters in startup, so onReceive tells the
     * broadcasts apart by action.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {



        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Bluetooth radio switched on or off
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the settled ON and OFF states trigger a refresh; TURNING_ON, TURNING_OFF
                // and the ERROR default are skipped.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    sendRefreshRequest();
                }
            }
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing extra yields Integer.MIN_VALUE, which passes the in-between-state
                // check below and so still leads to a refresh.
                int a2dpState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);

                // Connecting and disconnecting are in-between states; only settled states reach
                // the switch handling and the refresh.
                if (a2dpState != BluetoothProfile.STATE_CONNECTING && a2dpState != BluetoothProfile.STATE_DISCONNECTING){

                    // STATE_CONNECTED for the switch target device: let the switch service finish
                    if (SwitchJobService.connectToDevice != null) {
                        // Addresses are compared ignoring case, and a connection of any other
                        // device leaves the switch alone.
                        if (device.getAddress().equalsIgnoreCase(SwitchJobService.connectToDevice.getAddress())) {

                            if (a2dpState == BluetoothProfile.STATE_CONNECTED){

                                // mode 1 is written to SwitchJobService's static field before job
                                // 1002 is scheduled, the same setting used for the disconnect case
                                // below.
                                SwitchJobService.mode = 1;

                                JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);

                                JobInfo myJobInfo = new JobInfo.Builder(startJobId + 2, new ComponentName(context, SwitchJobService.class))
                                        .setMinimumLatency(0)
                                        .build();

                                jobScheduler.schedule(myJobInfo);

                            }
                        }
                    }


                    if (a2dpState == BluetoothProfile.STATE_DISCONNECTED) {

                        // A disconnect reruns the switch with job 1003 only when SwitchJobService
                        // has set alreadyConnected; otherwise the event only leads to the refresh.
                        if (SwitchJobService.alreadyConnected) {

                            // device has disconnected - run the switch service again
                            SwitchJobService.mode = 1;

                            JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext()
                                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);

                            JobInfo myJobInfo = new JobInfo.Builder(startJobId + 3, new ComponentName(context, SwitchJobService.class))
                                    .setMinimumLatency(0)
                                    .build();

                            jobScheduler.schedule(myJobInfo);

                        }
                    }

                    // refresh status
                    sendRefreshRequest();

                }
            }
        }
    };

}
