package de.telribex.comsys.usblab;

import android.app.Notification;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn -q test -Dtest=LabStart): a TelosB mote, the stand-in from stubs/, is plugged in
 * and Android does what it does for the app; prints what the main screen lists and the service's
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LabStart {

    @Test
    public void start() {
        TelosBMote mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        LabService service = Lab.attach(mote);
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);

        ListView list = main.findViewById(R.id.listView);
        Lab.until("the mote list", () -> list.getChildCount() > 0);
        System.out.println("Main screen:");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView alias = list.getChildAt(i).findViewById(R.id.toolbar_title);
            TextView serial = list.getChildAt(i).findViewById(R.id.textView2);
            System.out.println("  " + alias.getText() + "  " + serial.getText());
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        Lab.stop();
    }
}
