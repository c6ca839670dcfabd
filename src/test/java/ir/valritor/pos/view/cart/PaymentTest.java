/*
 * Drives TXN as a payment screen: an ACTION_MAIN intent carries the amount as a string, TXN starts
 * the card reader for a result, and each test answers that result through the shadow activity and
 * reads the "response" bundle TXN returns. The wallet package must be installed first, or TXN
 * shows a toast and starts no reader.
 */
package ir.valritor.pos.view.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Registering a package named DO2TA_PACKAGE_NAME is what lets TXN go on; setup runs create
     * through resume, so the reader has already been started when this returns.
     */
    private TXN startPayment(boolean walletInstalled) {
        if (walletInstalled) {
            PackageInfo wallet = new PackageInfo();
            wallet.packageName = TXN.DO2TA_PACKAGE_NAME;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wallet);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(TXN.DO2TA_PAYMENT_REQUEST, "150000");
        return Robolectric.buildActivity(TXN.class, intent).setup().get();
    }

    /**
     * Feeds the reader's answer into TXN's onActivityResult using its pending start-for-result,
     * then returns TXN's "response" bundle, or null when TXN has set no result intent.
     */
    private Bundle answer(TXN txn, int resultCode, Intent data) {
        IntentForResult reader = shadowOf(txn).getNextStartedActivityForResult();
        shadowOf(txn).receiveResult(reader.intent, resultCode, data);
        return shadowOf(txn).getResultIntent() == null ? null
                : shadowOf(txn).getResultIntent().getBundleExtra("response");
    }

    @Test
    public void startsCardReaderWithConsumeAndAmount() {
        IntentForResult reader = shadowOf(startPayment(true)).getNextStartedActivityForResult();
        assertEquals("ir.ecd.centerm.activity.SwipeCardActivity", reader.intent.getComponent().getClassName());
        assertEquals(Sayan.REQ_CODE, reader.requestCode);
        // The reader's request travels as an Intent nested under INTENT_KEY, not in the outer
        // intent's own extras.
        Intent inner = reader.intent.getParcelableExtra(Sayan.INTENT_KEY);
        assertEquals(Sayan.TARGET_CONSUME, inner.getStringExtra(Sayan.TARGET_KEY));
        assertEquals("150000", inner.getStringExtra(Sayan.AMOUNT_KEY));
    }

    @Test
    public void successfulTransactionReturnsItsDetails() {
        TXN txn = startPayment(true);
        // Each reader key maps to one response field: RRN_KEY to rrn, TRANSACTION_DATE to date,
        // TRACE_NUMBER to trace, CARD_NO to pan, AMOUNT_KEY to amount, TERMINAL_KEY to res_num and
        // RESPONSE_CODE to message.
        Intent data = new Intent()
                .putExtra(Sayan.TRANSACTION_STATUS, Sayan.STATUS_SUCCESSFUL)
                .putExtra(Sayan.RRN_KEY, "123456789012")
                .putExtra(Sayan.TRANSACTION_DATE, "1405/09/26")
                .putExtra(Sayan.TRACE_NUMBER, "654321")
                .putExtra(Sayan.CARD_NO, "603799******1234")
                .putExtra(Sayan.AMOUNT_KEY, "150000")
                .putExtra(Sayan.TERMINAL_KEY, "T-42")
                .putExtra(Sayan.RESPONSE_CODE, "00");
        Bundle response = answer(txn, Activity.RESULT_OK, data);

        assertEquals(Activity.RESULT_OK, shadowOf(txn).getResultCode());
        assertEquals("succeed", response.getString("result"));
        assertEquals("123456789012", response.getString("rrn"));
        assertEquals("1405/09/26", response.getString("date"));
        assertEquals("654321", response.getString("trace"));
        assertEquals("603799******1234", response.getString("pan"));
        assertEquals("150000", response.getString("amount"));
        assertEquals("T-42", response.getString("res_num"));
        assertEquals("00", response.getString("message"));
        assertTrue(txn.isFinishing());
    }

    @Test
    public void otherStatusReturnsFailed() {
        TXN txn = startPayment(true);
        Bundle response = answer(txn, Activity.RESULT_OK,
                new Intent().putExtra(Sayan.TRANSACTION_STATUS, Sayan.STATUS_FAIL));
        // A status such as STATUS_FAIL still returns a response bundle, with result "failed", but
        // under RESULT_CANCELED rather than RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(txn).getResultCode());
        assertEquals("failed", response.getString("result"));
        assertTrue(txn.isFinishing());
    }

    @Test
    public void cancelledReaderFinishesAndAnswerWithoutDataStays() {
        TXN cancelled = startPayment(true);
        // RESULT_CANCELED ends TXN with one error toast, while RESULT_OK with null data shows a
        // different toast and leaves TXN open.
        answer(cancelled, Activity.RESULT_CANCELED, null);
        assertEquals("عملیات با خطا مواجه شد", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());

        TXN withoutData = startPayment(true);
        answer(withoutData, Activity.RESULT_OK, null);
        assertEquals("خطا در دریافت اطلاعات کارتخوان", ShadowToast.getTextOfLatestToast());
        assertFalse(withoutData.isFinishing());
    }

    @Test
    public void withoutWalletAppShowsToastAndStartsNoReader() {
        TXN txn = startPayment(false);
        // The toast is matched by a fragment, so the wording around it may change without breaking
        // this test.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("دودوتا"));
        IntentForResult started;
        // Drains every start-for-result; other request codes are allowed, but none may be the card
        // reader's REQ_CODE.
        while ((started = shadowOf(txn).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Sayan.REQ_CODE, started.requestCode);
        }
    }
}
