package ir.valritor.pos.view.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.centerm.smartposservice.DeviceManagerStandIn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedFilePrintTest {
    /**
     * TemporaryFolder deletes the files it made after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DeviceManagerStandIn service;
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void bindTerminal() {
        service = DeviceManagerStandIn.answerBinds();
        // Held, not run; share runs each task only after its first idle.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    private void installWallet() {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = TXN.DO2TA_PACKAGE_NAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wallet);
    }

    /** Opens TXN, which the manifest lets take the intent, and runs the held print work once the service has connected. */
    private void share(Intent intent) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The manifest's intent filters must route this intent to TXN; a missing filter fails here
        // instead of the test building TXN regardless.
        assertEquals(TXN.class.getName(), packageManager.resolveActivity(intent, 0).activityInfo.name);
        Robolectric.buildActivity(TXN.class, intent).setup();
        // Here the connection is delivered before the held work runs, the reverse of the threaded
        // test's order.
        shadowOf(Looper.getMainLooper()).idle();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedImageIsPrintedAtItsSize() throws Exception {
        installWallet();
        File image = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 200 by 80 PNG; the printer must receive exactly that size, so the image is
            // not scaled.
            Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        share(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));

        assertEquals(1, service.printer.printed.size());
        assertEquals(200, service.printer.printed.get(0).getWidth());
        assertEquals(80, service.printer.printed.get(0).getHeight());
    }

    @Test
    public void pictureSharedByAnotherAppIsPrintedWhenTheServiceConnectsAfterTheWorkStarts() throws Exception {
        installWallet();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A content URI has no file behind it; the shadow resolver serves these PNG bytes to
        // openInputStream, so the picture must be read as a stream.
        Uri picture = Uri.parse("content://gallery/pictures/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // The print work runs until it waits or ends, before the service's connection is delivered.
        List<Thread> started = new ArrayList<>();
        // WAITING covers untimed wait, join and park only; a task in a timed wait would keep this
        // loop spinning until it ends.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Thread thread = new Thread(work);
            thread.start();
            while (thread.isAlive() && thread.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            started.add(thread);
        });
        // share still runs its background list, but that list stays empty because the executor was
        // replaced.
        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture));
        // Joining makes the print list complete before the asserts; a thread that never wakes
        // would hang the test here.
        for (Thread thread : started) {
            thread.join();
        }

        assertEquals(1, service.printer.printed.size());
        assertEquals(200, service.printer.printed.get(0).getWidth());
    }

    @Test
    public void viewedPdfIsPrintedPageByPageAndItsImagesDeleted() throws Exception {
        installWallet();
        File pdf = folder.newFile("bill.pdf");
        try (PDDocument document = new PDDocument()) {
            // Sizes are in points: 285 by 300, then 285 by 100.
            PDPage first = new PDPage(new PDRectangle(285, 300));
            document.addPage(first);
            document.addPage(new PDPage(new PDRectangle(285, 100)));
            try (PDPageContentStream content = new PDPageContentStream(document, first)) {
                // A filled 100-point square in the lower-left corner, since PDF y grows upward;
                // the default fill colour is black.
                content.addRect(0, 0, 100, 100);
                content.fill();
            }
            document.save(pdf);
        }
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));

        assertEquals(2, service.printer.printed.size());
        // Width 570 is twice the 285-point page width; heights 601 and 201 are one more than twice
        // 300 and 100.
        assertEquals(570, service.printer.printed.get(0).getWidth());
        assertEquals(601, service.printer.printed.get(0).getHeight());
        // At about twice the scale the square covers x 0 to 200 and roughly the bottom 200 rows of
        // the 601-row bitmap, so (100, 500) falls inside it.
        assertEquals(Color.BLACK, service.printer.printed.get(0).getPixel(100, 500));
        assertEquals(570, service.printer.printed.get(1).getWidth());
        assertEquals(201, service.printer.printed.get(1).getHeight());
        // Page images written to external storage while printing must be gone afterwards.
        assertEquals(0, Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void withoutWalletAppShowsToastAndPrintsNothing() throws Exception {
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(folder.newFile("bill.pdf")), "application/pdf"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("دودوتا"));
        // background counts queued AsyncTasks, so zero means TXN stopped before starting any print
        // work, not that the work failed.
        assertEquals(0, background.size());
        assertEquals(0, service.printer.printed.size());
    }
}
