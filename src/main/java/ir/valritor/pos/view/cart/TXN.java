/*
 * Acts as a bridge that either forwards a payment request to the card-reader activity or prints a
 * shared image or PDF on the device printer. An intent carrying the "amount" extra is sent with
 * startActivityForResult, and onActivityResult relays the outcome to the original caller as a
 * "response" bundle. Image and PDF intents run in AsyncTasks that call initPrinter and
 * bindService, then use printDev once onDeviceConnected has set it and released the
 * printerConnected latch. For a PDF, ExtractImage renders the pages to numbered PNG files on
 * external storage, print sends them one by one, and deleteFile removes them. totalPage carries
 * the page count between these steps.
 */
package ir.valritor.pos.view.cart;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.centerm.smartpos.aidl.printer.AidlPrinter;
import com.centerm.smartpos.aidl.printer.AidlPrinterStateChangeListener;
import com.centerm.smartpos.aidl.sys.AidlDeviceManager;
import com.centerm.smartpos.util.CompactUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class TXN extends SayanBase {
    /**
     * Only the presence of this extra selects the payment path, and its string value becomes the
     * amount sent to the card reader.
     */
    public static final String DO2TA_PAYMENT_REQUEST = "amount";
    /**
     * isPackageInstalled looks up this package. The payment, image and PDF paths all show an error
     * toast instead of proceeding when it is absent.
     */
    public static final String DO2TA_PACKAGE_NAME = "com.tirozh.do2ta";
    String amount = null;
    /**
     * Written by ExtractImage with the page count, reset to 0 in onCreate for non-launcher
     * actions, and returned by PdfPrint.
     */
    int totalPage;
    /**
     * ExtractImage stores each rendered page's bitmap height here at the page's index.
     */
    ArrayList<Integer> heightArray = new ArrayList<>();
    public AidlDeviceManager manager = null;
    /**
     * Stays null until onDeviceConnected assigns it. Print calls made before then throw, and the
     * callers catch that and retry.
     */
    private AidlPrinter printDev = null;
    /**
     * Count of 1, so the first countDown in onDeviceConnected opens it for good. Later await calls
     * return at once, and the latch is never reset.
     */
    private final CountDownLatch printerConnected = new CountDownLatch(1);
    /**
     * One listener instance is passed to every printBmpFast call made by this activity.
     */
    private AidlPrinterStateChangeListener callback = new PrinterCallback();
    boolean isPrinterBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Storage permissions are requested up front because the PDF path writes and reads PNG
        // files in external storage.
        checkPermissions();
        CompactUtil.instance(getApplicationContext());
        findViewById(R.id.btn_test).setOnClickListener(v -> {
            new TestPrint().execute();
        });

        Intent reciveIntent = getIntent();
        // Payment path: the extras bundle is needed to read the amount. If getExtras fails or
        // returns null, only a toast is shown and the activity stays open.
        if (reciveIntent.hasExtra(DO2TA_PAYMENT_REQUEST)) {
            Bundle paymentData = null;
            try {
                paymentData = reciveIntent.getExtras();
            } catch (Exception e) {
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (paymentData != null) {
                if (isPackageInstalled(getPackageManager())) {
                    try {
                        amount = paymentData.getString(DO2TA_PAYMENT_REQUEST);
                        Intent posIntent = new Intent();
                        // Explicit component for the card-reader activity. The reply arrives in
                        // onActivityResult under Sayan.REQ_CODE.
                        posIntent.setComponent(new ComponentName("ir.ecd.centerm", "ir.ecd.centerm.activity.SwipeCardActivity"));
                        Intent innerIntent = new Intent();
                        innerIntent.putExtra(Sayan.TARGET_KEY, Sayan.TARGET_CONSUME);
                        innerIntent.putExtra(Sayan.AMOUNT_KEY, amount);
                        posIntent.putExtra(Sayan.INTENT_KEY, innerIntent);
                        startActivityForResult(posIntent, Sayan.REQ_CODE);
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "خطا: جهت استفاده از برنامه باید نرم افزار دودوتا روی دستگاه نصب باشد", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getBaseContext(), "مبلغ خالی است...", Toast.LENGTH_LONG).show();
            }
        } else if (!reciveIntent.getAction().equals(Intent.ACTION_MAIN)) {
            totalPage = 0;
            if (reciveIntent.getType().startsWith("image/")) {
                checkPermissions();
                if (isPackageInstalled(getPackageManager())) {
                    new ImagePrint().execute(reciveIntent);
                } else {
                    Toast.makeText(getBaseContext(), "خطا: جهت استفاده از برنامه باید نرم افزار دودوتا روی دستگاه نصب باشد", Toast.LENGTH_LONG).show();
                }
            } else if (reciveIntent.getType().equals("application/pdf")) {
                // PdfRenderer exists only from API 21 (Lollipop), so older devices get a toast
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    checkPermissions();
                    if (isPackageInstalled(getPackageManager())) {
                        new PdfPrint().execute(reciveIntent);
                    } else {
                        Toast.makeText(getBaseContext(), "خطا: جهت استفاده از برنامه باید نرم افزار دودوتا روی دستگاه نصب باشد", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "برای چاپ فایل های پی دی اف به نسخه اندروید بالاتر از 5 نیاز است!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both calls run on a new thread, and this method returns before they finish. Each call has
     * its own try block, so a failed init still lets the gray level be set, and any printer error
     * is silently dropped.
     */
    public void initPrinter() {
        new Thread(() -> {
            try {
                printDev.initPrinter();
            } catch (Exception e) {
            }
            try {
                printDev.setPrinterGray(2);
            } catch (Exception e) {
            }
        }).start();
    }

    @Override
    public void onDeviceConnected(final AidlDeviceManager deviceManager) {
        try {
            runOnUiThread(() -> {
                try {
                    // 8195 is the printer device type
                    printDev = AidlPrinter.Stub.asInterface(
                            deviceManager.getDevice(8195));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                printerConnected.countDown();
            });
        } catch (Exception e) {
        }
    }

    /**
     * Returns the content URI string from the data of an ACTION_VIEW intent or from EXTRA_STREAM
     * of an ACTION_SEND intent. It returns null for other actions or a null intent, and the
     * Uri.parse in ImagePrint then throws into its catch.
     */
    public String ImageIntent(Intent intent) {
        String filePath = null;
        try {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_VIEW.equals(action)) {
                    Uri path = intent.getData();
                    if (path != null) {
                        filePath = path.toString();
                    }
                } else if (Intent.ACTION_SEND.equals(action)) {
                    Uri path = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (path != null) {
                        filePath = path.toString();
                    }
                }
            }
        } catch (Exception e) {
            // The toast is posted to the UI thread because this method is also called from
            // doInBackground.
            runOnUiThread(() -> {
                Toast.makeText(getBaseContext(), "خطا در دریافت عکس", Toast.LENGTH_SHORT).show();
            });
        }
        return filePath;
    }

    private class ImagePrint extends AsyncTask<Intent, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                initPrinter();
            } catch (Exception e) {
            }
            try {
                bindService();
            } catch (Exception e) {
            }
            // The activity finishes here, before doInBackground starts. The screen closes while
            // the task keeps decoding and printing.
            finish();
        }

        @Override
        protected String doInBackground(Intent... intents) {
            // inDensity equals inTargetDensity, so BitmapFactory applies no density scaling and
            // the image is decoded at its own pixel size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDensity = getResources().getDisplayMetrics().densityDpi;
            options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
            Bitmap bitmap = null;
            // try-with-resources closes the stream. If opening or decoding fails, bitmap stays
            // null and is still handed to printBmpFast below.
            try (InputStream image = getContentResolver().openInputStream(Uri.parse(ImageIntent(intents[0])))) {
                bitmap = BitmapFactory.decodeStream(image, null, options);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), "خطا در دریافت عکس", Toast.LENGTH_SHORT).show();
                });
            }
            try {
                // First attempt. If it throws, for example because printDev is not yet set, the
                // code re-inits, rebinds, waits on the latch and retries exactly once.
                printDev.printBmpFast(bitmap, 1, callback);
            } catch (Exception e) {
                try {
                    initPrinter();
                } catch (Exception e1) {
                }
                try {
                    bindService();
                } catch (Exception e1) {
                }
                try {
                    // This blocks the background thread, not the UI thread, until
                    // onDeviceConnected has run.
                    printerConnected.await();
                    printDev.printBmpFast(bitmap, 1, callback);
                } catch (Exception e1) {
                    runOnUiThread(() -> {
                        Toast.makeText(getBaseContext(), "خطا در چاپ عکس", Toast.LENGTH_SHORT).show();
                    });
                }
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Unlike ImagePrint and PdfPrint, this task does not finish the activity, so the test button
     * stays usable.
     */
    private class TestPrint extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                initPrinter();
            } catch (Exception ex) {
            }
            try {
                bindService();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDensity = getResources().getDisplayMetrics().densityDpi;
                options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ticket, options);
                // The print call is posted to the UI thread, and doInBackground returns without
                // waiting for it or for the latch. The outer catch therefore covers only the
                // decode and the post.
                runOnUiThread(() -> {
                    try {
                        printDev.printBmpFast(bitmap, 1, callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                // Fallback: rebinds, then decodes again and prints directly from the background
                // thread without awaiting the latch. Errors here are ignored.
                try {
                    initPrinter();
                } catch (Exception ex) {
                }
                try {
                    bindService();
                } catch (Exception ex) {
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inDensity = getResources().getDisplayMetrics().densityDpi;
                    options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ticket, options);
                    printDev.printBmpFast(bitmap, 1, callback);
                } catch (Exception ex) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * For i from 0 to imageNumber-1, waits for the printer, decodes printDo2ta<i>.png from the
     * external storage root and posts it for printing. It then sleeps 5 s before the next page, so
     * 3 pages take about 15 s. An exception outside the sleep, such as an interrupted await, shows
     * its message and skips the remaining pages.
     */
    public void print(int imageNumber) {
        int i = 0;
        while (i < imageNumber) {
            try {
                printerConnected.await();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDensity = getResources().getDisplayMetrics().densityDpi;
                options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
                Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/printDo2ta" + i + ".png", options);
                runOnUiThread(() -> {
                    try {
                        printDev.printBmpFast(bitmap, 1, callback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                });
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                });
                break;
            }
        }
    }

    /**
     * Deletes printDo2ta0.png up to printDo2ta<n-1>.png. File.delete returns false rather than
     * throwing for a missing file, so the loop still covers every index.
     */
    public void deleteFile(int numberOfPage) {
        int i = 0;
        while (i < numberOfPage) {
            try {
                new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/printDo2ta" + i + ".png").delete();
                i++;
            } catch (Exception e) {
                break;
            }
        }
    }

    public int ExtractImage(Intent IntentInput) {
        String intentFilePath = null;
        try {
            if (IntentInput != null) {
                String action = IntentInput.getAction();
                String type = IntentInput.getType();
                // A VIEW or SEND intent is accepted only when its type ends with "pdf". Otherwise
                // intentFilePath stays null, Uri.parse throws, and the outer catch shows a toast
                // and returns the unchanged totalPage.
                if (Intent.ACTION_VIEW.equals(action) && type.endsWith("pdf")) {
                    Uri path = IntentInput.getData();
                    if (path != null) {
                        intentFilePath = path.toString();
                    }
                } else if (Intent.ACTION_SEND.equals(action) && type.endsWith("pdf")) {
                    Uri path = IntentInput.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (path != null) {
                        intentFilePath = path.toString();
                    }
                }
            }
            Uri pdf_file = Uri.parse(intentFilePath);
            PdfRenderer renderer = null;
            // If the descriptor cannot be opened, renderer stays null. getPageCount then throws
            // into the outer catch, so no pages are written.
            try {
                renderer = new PdfRenderer(getContentResolver().openFileDescriptor(pdf_file, "r"));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), "خطا در دریافت فایل: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
            totalPage = renderer.getPageCount();
            for (int i = 0; i < totalPage; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                int imageScale = 570 / (page.getWidth() + 1);
                // Each page becomes a bitmap 570 px wide and twice its point height plus one. An
                // A4 page of 595x842 points gives 570x1685. With no transform, render fits the
                // page to the whole bitmap.
                int imageHeight = page.getHeight() * 2 + 1;
                heightArray.add(i, imageHeight);
                Bitmap bmp = Bitmap.createBitmap(570, imageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                Paint paint = new Paint();
                // The bitmap is filled white first, so areas the PDF leaves transparent print as
                // white instead of black.
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, 570, imageHeight, paint);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                FileOutputStream out = null;
                try {
                    // Files are named by page index in the storage root, the same names print and
                    // deleteFile rebuild.
                    out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/printDo2ta" + i + ".png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // PNG is lossless, so the quality value 80 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 80, out);
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // PdfRenderer allows only one open page at a time, so each page must be closed
                // before openPage is called for the next.
                page.close();
            }
            renderer.close();
        } catch (Exception e) {
            runOnUiThread(() -> {
                Toast.makeText(getBaseContext(), "خطا در پردازش فایل: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
        return totalPage;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Sayan.REQ_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = null;
                if (data != null) {
                    bundle = data.getExtras();
                }
                if (bundle != null) {
                    // A missing status reads as 0, which is not STATUS_SUCCESSFUL, so it is
                    // reported as a failure.
                    int status = bundle.getInt(Sayan.TRANSACTION_STATUS);
                    if (status == Sayan.STATUS_SUCCESSFUL) {
                        // Transaction Successful
                        String rrn = bundle.getString(Sayan.RRN_KEY);
                        String date = bundle.getString(Sayan.TRANSACTION_DATE);
                        String trace = bundle.getString(Sayan.TRACE_NUMBER);
                        String pan = bundle.getString(Sayan.CARD_NO);
                        String amount = bundle.getString(Sayan.AMOUNT_KEY);
                        String res_num = bundle.getString(Sayan.TERMINAL_KEY);
                        String message = bundle.getString(Sayan.RESPONSE_CODE);
                        Intent outIntent = new Intent();
                        Bundle outBundle = new Bundle();
                        // On success, the caller receives these lower-case keys:
                        // "result"="succeed" plus the fields copied from the card-reader extras.
                        outBundle.putString("result", "succeed");
                        outBundle.putString("rrn", rrn);
                        outBundle.putString("date", date);
                        outBundle.putString("trace", trace);
                        outBundle.putString("pan", pan);
                        outBundle.putString("amount", amount);
                        outBundle.putString("res_num", res_num);
                        outBundle.putString("message", message);
                        outIntent.putExtra("response", outBundle);
                        setResult(RESULT_OK, outIntent);
                    } else {
                        // Transaction Failed
                        Intent outIntent = new Intent();
                        Bundle outBundle = new Bundle();
                        outBundle.putString("result", "failed");
                        outIntent.putExtra("response", outBundle);
                        // Failures carry only "result"="failed" and return RESULT_CANCELED.
                        setResult(RESULT_CANCELED, outIntent);
                    }
                    // setResult is called before finish, so the caller receives the result when
                    // this activity closes.
                    finish();
                } else {
                    // With RESULT_OK but no extras, only a toast is shown, and the activity
                    // neither sets a result nor finishes.
                    Toast.makeText(getBaseContext(), "خطا در دریافت اطلاعات کارتخوان", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getBaseContext(), "عملیات با خطا مواجه شد", Toast.LENGTH_SHORT).show();
                // No setResult is called on this path, so the caller receives the default
                // RESULT_CANCELED with no data.
                finish();
            }

        }

    }


    /**
     * The printer service invokes these methods over AIDL, off the UI thread. That is why the
     * out-of-paper toast is posted with runOnUiThread.
     */
    private class PrinterCallback extends AidlPrinterStateChangeListener.Stub {

        @Override
        public void onPrintFinish() throws RemoteException {

            // Cleared whenever the printer reports that a job has finished.
            isPrinterBusy = false;
        }

        @Override
        public void onPrintError(int error) throws RemoteException {

        }

        @Override
        public void onPrintOutOfPaper() throws RemoteException {

            runOnUiThread(() -> Toast.makeText(TXN.this, "پرینتر کاغذ ندارد!", Toast.LENGTH_SHORT).show());
        }

    }

    /**
     * Runs the PDF path: render the pages to PNG files, print them, then delete them. It finishes
     * the activity before starting, as ImagePrint does.
     */
    private class PdfPrint extends AsyncTask<Intent, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                initPrinter();
            } catch (Exception e) {
            }
            try {
                bindService();
            } catch (Exception e) {
            }
            finish();
        }

        @Override
        protected Integer doInBackground(Intent... intents) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // ExtractImage is called a second time for deleteFile, so the pages are rendered
                // to the files again before the returned count is used to delete them.
                print(ExtractImage(intents[0]));
                deleteFile(ExtractImage(intents[0]));
                // Returns the page count from the last extraction, or the 0 set in onCreate if
                // extraction failed before counting.
                return totalPage;
            } else {
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A 0 result comes both from the pre-Lollipop branch and from a PDF that yielded no
            // pages, and both cases show the same toast.
            if (integer == 0) {
                runOnUiThread(() -> {
                    Toast.makeText(getBaseContext(), "چاپ فرمت پی دی اف به اندروید بالاتر از پنج نیازمند است!", Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    private boolean isPackageInstalled(PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // mapped to false.
            packageManager.getPackageInfo(DO2TA_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runtime permissions apply from API 23 (M). The requests are asynchronous, so callers
     * continue without waiting for the user to answer.
     */
    private void checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("kamgar", "Permission is granted");
            } else {
                Log.v("kamgar", "Permission is revoked");
                // The two permissions are requested in separate calls, with request codes 1 and 2.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
        }
    }

}
