package com.alnoro.btswitch;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void startsWithNoDevicesText() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runJobs();

        TextView empty = activity.findViewById(R.id.emptyElement);
        assertEquals(activity.getString(R.string.emptyMessageNoDevices), empty.getText().toString());
    }
}
