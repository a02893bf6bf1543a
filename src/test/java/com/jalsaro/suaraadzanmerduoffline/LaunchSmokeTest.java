package com.jalsaro.suaraadzanmerduoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchSmokeTest {

    @Test
    public void opens() {
        Audio213002 activity = new AppHost().launch().get();
        assertEquals("Suara Adzan Merdu", activity.getTitle().toString());
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio213002_PlaylistManager.loadSavedStatus(activity));
    }
}
