package ir.valritor.pos.view.cart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.centerm.smartposservice.DeviceManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartBindsPrinterAndTestPrintPrintsTicket() {
        DeviceManagerStandIn service = DeviceManagerStandIn.answerBinds();
        List<Runnable> background = new ArrayList<>();
        // Queued AsyncTasks are collected here and run only after the click, never during setup.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        TXN txn = Robolectric.buildActivity(TXN.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Idling delivers what setup posted to the main thread, including the service connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(txn).getLastRequestedPermission().requestedPermissions[0]);

        txn.findViewById(R.id.btn_test).performClick();
        background.forEach(Runnable::run);
        // A second idle runs whatever the background work posted back to the main thread, so the
        // printer's list is complete before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, service.printer.printed.size());
        Bitmap ticket = service.printer.printed.get(0);
        assertEquals(384, ticket.getWidth());
        assertEquals(160, ticket.getHeight());
    }
}
