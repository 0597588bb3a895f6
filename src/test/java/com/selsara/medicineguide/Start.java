package com.selsara.medicineguide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.selsara.medicineguide.ui.BootActivity;
import com.selsara.medicineguide.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;

/**
 * Starts the app as a tap on its launcher icon would, with the server replacement and its default data,
 * and prints the screen it reaches. Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {
    @Test
    public void start() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        BootActivity boot = start(BootActivity.class, launch);
        Intent[] next = new Intent[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (next[0] = nextStarted(boot)) != null;
        });
        MainActivity main = start(MainActivity.class, next[0]);
        waitFor(() -> {
            TabLayout tabs = main.findViewById(R.id.column_tab);
            return tabs != null && tabs.getTabCount() > 0;
        });
        System.out.println("Screen: " + main.getClass().getName());
        for (String text : texts(main.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
