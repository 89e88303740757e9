/*
 * Stand-in for Przelewy24's p24lib (pl.przelewy24.p24lib), the Przelewy24 payment screen, which
 * no registry serves. No payment page is shown and nothing is sent anywhere: the activity ALWAYS
 * ANSWERS UNPAID (result RESULT_CANCELED with a failed TransferResult) and finishes at once. Only
 * a test may make it answer paid, through setAnswerPaidForTests; the app never calls that.
 */
package pl.przelewy24.p24lib.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import pl.przelewy24.p24lib.transfer.direct.TrnDirectParams;

/** The transfer screen: takes a direct transfer and answers with its outcome. */
public class TransferActivity extends Activity {
    private static final String EXTRA_TRN_DIRECT_PARAMS = "pl.przelewy24.p24lib.TRN_DIRECT_PARAMS";
    private static final String EXTRA_RESULT_SUCCESS = "pl.przelewy24.p24lib.RESULT_SUCCESS";

    /** False except when a test sets it; read when the screen answers. */
    private static volatile boolean answerPaid = false;

    /** Test hook only: makes the next transfers answer paid (true) or unpaid (false). */
    public static void setAnswerPaidForTests(boolean paid) {
        answerPaid = paid;
    }

    public static Intent getIntentForTrnDirect(Context context, TrnDirectParams params) {
        Intent intent = new Intent(context, TransferActivity.class);
        intent.putExtra(EXTRA_TRN_DIRECT_PARAMS, params);
        return intent;
    }

    /** Reads the answer; a missing answer counts as unpaid. */
    public static TransferResult parseResult(Intent data) {
        return new TransferResult(data != null && data.getBooleanExtra(EXTRA_RESULT_SUCCESS, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean paid = answerPaid;
        Log.i("P24Stub", "transfer answered " + (paid ? "paid (test hook)" : "unpaid"));
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_SUCCESS, paid);
        setResult(paid ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }
}
