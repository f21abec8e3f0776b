package online.syvero.accounting;

import static org.junit.Assert.*;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("online.syvero.accounting", a.getPackageName());
        assertEquals("6.0.0", AppUpdateManager.getInstalledVersionName(a));
        assertTrue((a.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_SUPPORTS_RTL) != 0);
        assertEquals("Syvero Accounting", a.getString(R.string.app_name));
        assertNotNull(UiKit.regular(a));
    }
}
