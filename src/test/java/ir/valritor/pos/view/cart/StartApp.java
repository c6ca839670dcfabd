/*
 * Runs the same launch and test-print flow as LaunchTest, but it runs AsyncTask work at once and
 * asserts nothing; it writes TXN's title and each printed bitmap's size to standard output.
 */
package ir.valritor.pos.view.cart;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.centerm.smartposservice.DeviceManagerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The README's example: the host's part only, then TXN from the launcher and a tap on btn_test. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launchAndTestPrint() {
        DeviceManagerStandIn service = DeviceManagerStandIn.answerBinds();
        // Work runs inline on the calling thread during the click, so one idle afterwards delivers
        // what it posts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TXN txn = Robolectric.buildActivity(TXN.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("TXN started: " + txn.getTitle());

        txn.findViewById(R.id.btn_test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Bitmap bitmap : service.printer.printed) {
            System.out.println("printer received a bitmap of " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
