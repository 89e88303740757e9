/*
 * Stand-in for the OTP input view of the library in.aabhasjindal:otptextview (OtpTextView), which no
 * registry here serves. The library draws one box per digit; this replacement is a LinearLayout
 * holding a single numeric EditText, and keeps the two members the app calls: getOTP() and
 * setOTP(String).
 */
package in.aabhasjindal.otptextview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

public class OtpTextView extends LinearLayout {

    private final EditText otpInput;

    public OtpTextView(Context context) {
        this(context, null);
    }

    public OtpTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OtpTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        otpInput = new EditText(context);
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        otpInput.setGravity(Gravity.CENTER);
        otpInput.setMinEms(6);
        addView(otpInput, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The digits entered so far (empty when none). */
    public String getOTP() {
        return otpInput.getText().toString();
    }

    /** Replaces the entered digits; an empty string clears the view. */
    public void setOTP(String otp) {
        otpInput.setText(otp);
    }
}
