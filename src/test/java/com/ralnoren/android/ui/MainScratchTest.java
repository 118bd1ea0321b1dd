package com.ralnoren.android.ui;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import guide.host.Device;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScratchTest {
    @Rule public final ApiServerRule api = new ApiServerRule();
    @Test public void start() {
        Intent intent = Device.firstRun();
        System.out.println("extras " + intent.getExtras().keySet());
        MainActivity main = Device.open(intent).get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try { Thread.sleep(100); } catch (Exception e) {}
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ListView l = f.getView() == null ? null : f.getView().findViewById(R.id.content_list);
            System.out.println(f + " anim=" + ((AbstractBaseFragment) f).wasAnimatedIn + " list=" + (l == null ? null : l.getAdapter() == null ? "noadapter" : l.getAdapter().getCount() + " vis " + l.getVisibility()));
        }
    }
}
