package de.telribex.comsys.usblab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import de.telribex.comsys.usblab.device.ProgressCallbackInterface;
import de.telribex.comsys.usblab.device.TelosB.TelosBProgrammer;
import de.telribex.comsys.usblab.stubs.AndroidHost;
import de.telribex.comsys.usblab.stubs.TelosBMote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Flashing the stand-in mote, started from the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    private TelosBMote mote;
    private LabService service;

    @Before
    public void attachMote() {
        // The row goes in first, so the mote has the alias "Lab mote" that the first test finds
        // again at its end.
        MoteScreensTest.insert(Lab.SERIAL, "Lab mote");
        mote = TelosBMote.plug(RuntimeEnvironment.getApplication(), Lab.SERIAL);
        service = Lab.attach(mote);
    }

    @After
    public void stop() {
        Lab.stop();
    }

    @Test
    public void chosenFileFromTheDetailScreen() throws IOException {
        MainActivity main = AndroidHost.startRequestedActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.listView);
        Lab.until("the mote list", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Lab.until("the detail screen", () -> main.findViewById(R.id.main_frame) != null);
        shadowOf(main).clickMenuItem(R.id.action_flash);

        // The flash menu item starts FlashInvoker, whose dialog offers "Select a file..." for a
        // chooser.
        FlashInvoker invoker = AndroidHost.startRequestedActivity(FlashInvoker.class);
        pick(invoker, "Select a file...");
        Intent chooser = shadowOf(invoker).getNextStartedActivityForResult().intent;
        // It is built before the result is delivered, so its snapshot of threads does not yet hold
        // the programmer that this result starts.
        ProgrammerSteps steps = new ProgrammerSteps(); // observes after the flash screen does
        // Both data records pass HexLoader's checks; for the second record, 02+44+20+00+A1+5A+9F
        // sums to 512.
        shadowOf(invoker).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(hexFile(":02440000A05AC0", ":02442000A15A9F", ":00000001FF"))));
        // the flash screen takes a change on the main thread and skips one while a load runs: each
        // step waits until the change is taken and no load runs
        BooleanSupplier stepDone = () -> steps.progress >= 0 && shadowOf(Looper.getMainLooper()).isIdle() && !loading(main);
        Lab.until("the bootloader step", stepDone);
        // Lets the held bootloader step go on.
        steps.next();
        Lab.until("the first record's step", stepDone);
        // With two data records, the step held after the first record shows half the work done.
        assertEquals("50%", PacketsTest.text(main, R.id.textView5));
        // From here every change passes, so the flash runs to its end.
        steps.free();

        Lab.until("the flash result", () -> "Flashing successful".equals(PacketsTest.text(main, R.id.textView1)));
        // A0 5A comes from the first record at 0x4400 and A1 5A from the second at 0x4420.
        assertFlash(0x4400, 0xA0, 0x5A);
        assertFlash(0x4420, 0xA1, 0x5A);

        // After the result, the main screen shows the list again, now with the alias from the
        // mote's row.
        Lab.until("the list with the mote's alias", () -> {
            ListView again = main.findViewById(R.id.listView);
            return again != null && again.getChildCount() == 1
                    && ((TextView) again.getChildAt(0).findViewById(R.id.toolbar_title)).getText().toString().equals("Lab mote");
        });
    }

    @Test
    public void theFlashScreenOutlivesARecreatedActivity() {
        // A controller is needed so the activity can be recreated later.
        ActivityController<MainActivity> app = AndroidHost.startRequestedActivityController(MainActivity.class);
        ListView list = app.get().findViewById(R.id.listView);
        Lab.until("the mote list", () -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Lab.until("the detail screen", () -> app.get().findViewById(R.id.main_frame) != null);
        shadowOf(app.get()).clickMenuItem(R.id.action_flash);
        Lab.until("the flash screen", () -> "0%".equals(PacketsTest.text(app.get(), R.id.textView5)));

        app.recreate(); // turned, say: the loader hands its cursor to the new screen
        Lab.until("the flash screen again", () -> "0%".equals(PacketsTest.text(app.get(), R.id.textView5)));
    }

    @Test
    public void bundledImageFromNodeInfo() {
        // Opens NodeInfoActivity in its "edit" action for the lab mote, marked as connected.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NodeInfoActivity.class)
                .setAction("edit").putExtra("MoteSerial", Lab.SERIAL).putExtra("MoteConnected", true);
        NodeInfoActivity info = Robolectric.buildActivity(NodeInfoActivity.class, intent).setup().get();
        ListView options = info.findViewById(R.id.listView1);
        options.performItemClick(null, 0, 10); // Flash

        // Chooses the image bundled with the app instead of a file.
        pick(AndroidHost.startRequestedActivity(FlashInvoker.class), "blink.ihex");
        Lab.until("the flash result", () -> Lab.broadcast(LabConstants.BROADCAST_PROGRAMMER_FINISHED, Lab.SERIAL));
        // The bundled image's bytes must read back at 0x4000 and at 0xFFFE.
        assertFlash(0x4000, 0xB2, 0x40, 0x80, 0x5A, 0x20, 0x01, 0xF2, 0xD0, 0x70, 0x00, 0x32, 0x00, 0xFF, 0x3F);
        assertFlash(0xFFFE, 0x00, 0x40);
    }

    @Test
    public void malformedFileFlashesNothing() throws IOException, InterruptedException {
        // HexLoader rejects this: 04+44+00+00+DE+AD+BE+EF+00 sums to 896, whose low byte is 0x80,
        // not 0.
        File image = hexFile(":04440000DEADBEEF00", ":00000001FF"); // wrong checksum
        service.flashHEX(Lab.SERIAL, Uri.fromFile(image).toString(), false, service.getProgressCallbacks(Lab.SERIAL));
        joinProgrammers(); // a flash that it started has ended
        assertFalse(service.getConnectedDevice(Lab.SERIAL).isInBootloaderMode());
        // The four addresses still read 0xFF, so no record was written.
        assertFlash(0x4400, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(List.of(false), results()); // the flash screen learns that it failed
    }

    @Test
    public void aMoteThatIsNotConnectedIsNotFlashed() {
        List<Boolean> finished = new CopyOnWriteArrayList<>();
        // The test asserts right after this call without waiting, so finish(false) must already
        // have run for a serial that is not connected.
        service.flashHEX("GONE0001", "bin/telosb/blink.ihex", true, new ProgressCallbackInterface() {
            @Override
            public void updateProgress(int record, int records) {
            }

            @Override
            public void finish(boolean success) {
                finished.add(success);
            }
        });
        assertEquals(List.of(false), finished);
    }

    @Test
    public void aMoteThatAnswersNoCommandEndsTheFlashAsFailed() {
        mote.close(); // the mote's line is gone
        service.flashHEX(Lab.SERIAL, "bin/telosb/blink.ihex", true, service.getProgressCallbacks(Lab.SERIAL));
        Lab.until("the flash result", () -> Lab.broadcast(LabConstants.BROADCAST_PROGRAMMER_FINISHED, Lab.SERIAL));
        assertEquals(List.of(false), results());
    }

    @Test
    public void aMoteThatFailsTheEraseInItsBootloaderIsReset() throws InterruptedException {
        // While a row change shows the mote in bootloader mode, its line is closed, so the erase
        // gets no answer.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + Lab.SERIAL), false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (service.getConnectedDevice(Lab.SERIAL).isInBootloaderMode()) mote.close(); // answers no erase
                    }
                });
        service.flashHEX(Lab.SERIAL, "bin/telosb/blink.ihex", true, service.getProgressCallbacks(Lab.SERIAL));
        joinProgrammers();
        assertEquals(List.of(false), results());
        // The failed flash still brings the mote back out of bootloader mode.
        assertFalse(service.getConnectedDevice(Lab.SERIAL).isInBootloaderMode());
    }

    @Test
    public void aFlashInterruptedAtARecordEndsAsFailed() {
        List<Boolean> finished = new CopyOnWriteArrayList<>();
        service.flashHEX(Lab.SERIAL, "bin/telosb/blink.ihex", true, new ProgressCallbackInterface() {
            @Override
            public void updateProgress(int record, int records) {
                // The callback runs on the programmer thread, so this sets that thread's interrupt
                // flag.
                Thread.currentThread().interrupt(); // as the first record is sent
            }

            @Override
            public void finish(boolean success) {
                finished.add(success);
            }
        });
        Lab.until("the flash to end", () -> !finished.isEmpty());
        assertEquals(List.of(false), finished);
    }

    /** Waits for the programmer threads to end. */
    private static void joinProgrammers() throws InterruptedException {
        // Threads that have already ended are not in the map; each programmer thread gets up to 10
        // seconds.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TelosBProgrammer) thread.join(10000);
        }
    }

    /** The Result extra of each PROGRAMMER_FINISHED so far. */
    private static List<Boolean> results() {
        List<Boolean> results = new ArrayList<>();
        for (Intent intent : Lab.broadcasts()) {
            if (LabConstants.BROADCAST_PROGRAMMER_FINISHED.equals(intent.getAction())) {
                // The default of true means only an explicit false counts as a failure.
                results.add(intent.getBooleanExtra("Result", true));
            }
        }
        return results;
    }

    /**
     * Observes the mote's row: each change that a programmer started from now on reports waits
     * here until the test lets it go on.
     */
    private static final class ProgrammerSteps extends ContentObserver {
        /**
         * Programmer threads that are alive when this is built are ignored, so a reset left over
         * from an earlier flash is not held.
         */
        private final Set<Thread> earlier = Thread.getAllStackTraces().keySet(); // an earlier flash still resetting
        private final Semaphore go = new Semaphore(0);
        /**
         * -1 means no change is being held; stepDone waits for a value of 0 or more.
         */
        private volatile int progress = -1; // the flash progress of the waiting change
        private volatile boolean free = false;

        ProgrammerSteps() {
            super(null);
            RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                    Uri.withAppendedPath(MoteContract.CONTENT_URI, "mote/" + Lab.SERIAL), false, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only changes reported by a new programmer thread are held. acquireUninterruptibly
            // keeps an interrupt from letting the thread past.
            if (!free && Thread.currentThread() instanceof TelosBProgrammer && !earlier.contains(Thread.currentThread())) {
                progress = LabService.getInstance().getConnectedDevice(Lab.SERIAL).getFlashProgress();
                go.acquireUninterruptibly();
            }
        }

        void next() {
            // Reset before the release, so stepDone waits for the next held change and not for the
            // one just let go.
            progress = -1;
            go.release();
        }

        void free() {
            // Set before the release, so the thread let go and every later change pass without
            // waiting.
            free = true;
            go.release();
        }
    }

    /** The flash screen's own flag: set while a load of the mote's row runs. */
    private static boolean loading(MainActivity main) {
        // Reads the private loaderBusy field of the fragment in contentFrame by reflection, so
        // renaming that field breaks this test.
        return ReflectionHelpers.<Boolean>getField(main.getFragmentManager().findFragmentById(R.id.contentFrame), "loaderBusy");
    }

    private static void pick(FlashInvoker invoker, String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Items are matched by their toString; if none matches, an AssertionError names the
            // activity.
            if (item.equals(dialog.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + invoker.getLocalClassName() + "'s dialog");
    }

    private void assertFlash(int address, int... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            // Each expected value is cast to byte, so 0xA0 is expected as the signed value -96.
            assertEquals("flash at " + Integer.toHexString(address + i), (byte) bytes[i], mote.readFlash(address + i));
        }
    }

    private static File hexFile(String... lines) throws IOException {
        // The file goes in the app's cache directory so the app can open it through a file Uri.
        File file = File.createTempFile("image", ".ihex", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileWriter writer = new FileWriter(file)) {
            // Lines are joined by '\n', with a trailing newline after the last one.
            writer.write(String.join("\n", lines) + "\n");
        }
        return file;
    }
}
