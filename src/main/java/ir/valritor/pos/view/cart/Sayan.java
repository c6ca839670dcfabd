/*
 * Shared constants for handing a payment to the card-reader activity and reading its reply. TXN
 * nests TARGET_KEY and AMOUNT_KEY in an inner intent, wraps it under INTENT_KEY and starts the
 * activity with REQ_CODE. It then reads the returned extras with the upper-case keys and compares
 * TRANSACTION_STATUS against the status values. The remaining integers are response codes kept
 * beside the statuses.
 */
package ir.valritor.pos.view.cart;

public class Sayan {
    /**
     * Only STATUS_SUCCESSFUL is compared in TXN.onActivityResult, and every other value takes the
     * failure branch. A missing TRANSACTION_STATUS extra also fails, because Bundle.getInt returns
     * 0, which equals STATUS_SEND.
     */
    public final static int STATUS_SEND = 0;
    public final static int STATUS_SUCCESSFUL = 1;
    public final static int STATUS_FAIL = 4;
    public final static int STATUS_WAITING_ADVICE = 2;
    public static final int STATUS_WAITING_REVERSE = 3;
    public static final int STATUS_REVERSE = 6;
    // Intent Key
    public final static String INTENT_KEY = "intent";
    /**
     * TARGET_KEY with TARGET_CONSUME and AMOUNT_KEY are put on the inner intent, not on the intent
     * that starts the activity. That inner intent travels as a single extra under INTENT_KEY.
     */
    public final static String TARGET_KEY = "target";
    public final static String TARGET_CONSUME = "consume";
    /**
     * Used in both directions: TXN writes the amount under this key on the request, and reads it
     * back from the result bundle on success.
     */
    public final static String AMOUNT_KEY = "amount";
    public final static String RRN_KEY = "rrn";
    /**
     * Keys from here down to MERCHANT_KEY are read from the result extras of the card-reader
     * activity. TXN copies some of them under its own lower-case names.
     */
    public final static String TRANSACTION_STATUS = "TRANSACTION_STATUS";
    public final static String TRANSACTION_DATE = "TRANSACTION_DATE";
    public final static String TRACE_NUMBER = "TRACE_NUMBER";
    public final static String CARD_NO = "CARD_NO";
    public final static String TERMINAL_KEY = "TERMINAL_KEY";
    public final static String RESPONSE_CODE = "RESPONSE_CODE";
    public final static String MERCHANT_NAME_KEY = "MERCHANT_NAME_KEY";
    public final static String MERCHANT_KEY = "MERCHANT_KEY";
    public final static String BANK_NAME = "bank_name";
    // Request code
    public final static int REQ_CODE = 1918;
    // Response Code
    public final static int CODE_SUCCESSFUL = 0;
    public static final int CODE_ETELAAT_CART_NAMOTABAR = 14;
    public static final int CODE_SADERKONNANDE_CART_NAMOTABAR = 15;
    public static final int CODE_TEDAD_ZIAD_DAFATE_VORODE_RAMZ = 38;
    public static final int CODE_LAGHV_SADERKONANDE = 31;
    public static final int CODE_TARIKH_ENGHEZA_KART_GOZASHTE = 33;
    public static final int CODE_SHARZ_NAMOTABAR = 44;
    public static final int CODE_MOJODI_NAKAFI = 51;
    public static final int CODE_TARIKH_ENGHEZA_KART_TAMAM_SHODE = 54;
    public static final int CODE_ETELAAT_CART_NADOROST = 55;
    public static final int CODE_ETELAAT_CART_NASAHIH = 56;
    public static final int CODE_TARAKONESH_GHEIRE_MOJAZ = 57;
    public static final int CODE_TARAKONESH_INVALID = 58;
    public static final int CODE_HADEAKSAR_MABLAGH_TARAKONESH_NAMOTABAR = 61;
    public static final int CODE_MABLAGH_NAMOTABAR = 63;
    public static final int CODE_MABLAGH_NAMOTABAR2 = 64;
    public static final int CODE_TEDAD_ZIAD_DAFATE_VORODE_RAMZ2 = 75;
    public static final int CODE_ETELAAT_CART_NAMOTABAR2 = 78;
    public static final int CODE_HESAB_NAMOTABAR = 79;
    public static final int CODE_PASOKHI_AZ_BANK_SADERKONANDE_DARYAFT_NASHOD = 84;
    public static final int CODE_AMALYAT_PAYANE_ROOZ = 90;
    public static final int CODE_PASOKHI_AZ_BANKE_SADERKONANDE_CART_DARYAFT_NASHOD = 91;
    public static final int CODE_PASOKHI_AZ_BANKE_SADERKONANDE_CART_DARYAFT_NASHOD2 = 92;
    public static final int CODE_ELZAME_FARAYANDE_TAGHIRE_KELID_VA_RAHANDAZI = 97;
    public static final int CODE_ELZAME_FARAYANDE_TMS = 98;
    public static final int CODE_GHABZ_GHABLAN_PARDAKHT_SHODE = 48;
    public static final int CODE_ERROR_OCCURED = 19;
}
