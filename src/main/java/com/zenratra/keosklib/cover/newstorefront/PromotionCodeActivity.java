/*
 * Lets the user redeem a promotion code for a magazine. onCreate fills the screen from a
 * serialized promo-code object passed in the intent and shows a second input field only when the
 * code defines one. It then registers with the shared PaymentHandler as a listener. The button, or
 * Done/Go on either field, sends the code, the optional parameter and the magazine id to
 * startPromoCodeValidation, and the listener callbacks reveal a success or error view. Typed input
 * survives recreation through the saved-instance bundle, and the listener is removed again in
 * onDestroy.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;

public class PromotionCodeActivity extends Activity implements PaymentHandler.PaymentHandlerInstanceListener {

    /**
     * Key used twice: once for the bundle extra on the launching intent, and again inside that
     * bundle for the serialized promo-code object.
     */
    public static final String EXTRA_PRODUCTS_PROMOTION_CODE = "promotion_code_product";
    /**
     * Key, inside the same nested bundle, for the magazine external id that loginButtonClicked
     * passes on to validation.
     */
    public static final String EXTRA_MAGAZINE_ID = "magazine_id";

    /**
     * These two keys are used only in the saved-instance bundle, to restore the text of the code
     * field and the parameter field.
     */
    private static final String EXTRA_CODE = "code";
    private static final String EXTRA_CODE_PARAM = "code_param";

    private String mMagazineExternalId;

    private PaymentHandler mPaymentHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_code);

        Intent intent = getIntent();
        // The intent must carry this nested bundle and the promo-code object, because the reads
        // below dereference both without a check.
        Bundle bundle = intent.getBundleExtra(EXTRA_PRODUCTS_PROMOTION_CODE);
        MagazineProductsApiCall.MagazineProductPromoCode promoCode = (MagazineProductsApiCall.MagazineProductPromoCode) bundle.getSerializable(EXTRA_PRODUCTS_PROMOTION_CODE);
        mMagazineExternalId = bundle.getString(EXTRA_MAGAZINE_ID);

        ((TextView) findViewById(R.id.promotions_title)).setText(promoCode.getHeadline());
        ((TextView) findViewById(R.id.promotions_error_title)).setText(promoCode.getHeadline());
        ((TextView) findViewById(R.id.promotions_success_title)).setText(promoCode.getHeadline());

        ((TextView) findViewById(R.id.promotions_login_title)).setText(promoCode.getTitle());
        ((TextView) findViewById(R.id.promotions_login_description)).setText(promoCode.getDescription());
        ((TextView) findViewById(R.id.promotions_login_button)).setText(promoCode.getButtonLabel());
        ((TextView) findViewById(R.id.promotions_login_code)).setText(promoCode.getCodeName());

        // Both input fields share this listener, so the keyboard's Done or Go action submits the
        // same way as the button.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    loginButtonClicked(null);
                }

                // Returning false leaves the action unconsumed, so the framework still applies its
                // default handling.
                return false;
            }
        };

        EditText codeEdit = (EditText) findViewById(R.id.promotions_login_code_edit);
        codeEdit.setOnEditorActionListener(onEditorActionListener);

        EditText codeParamEdit = (EditText) findViewById(R.id.promotions_login_code_param_edit);
        codeParamEdit.setOnEditorActionListener(onEditorActionListener);

        // Only a non-null, non-empty parameter name makes the label and field visible, and
        // loginButtonClicked reads that visibility to decide whether the parameter is sent.
        if (promoCode.getCodeParamName() != null && !promoCode.getCodeParamName().equals("")) {
            TextView codeParamText = (TextView) findViewById(R.id.promotions_login_code_param);
            codeParamText.setText(promoCode.getCodeParamName());
            codeParamText.setVisibility(View.VISIBLE);
            codeParamEdit.setVisibility(View.VISIBLE);
        }

        // Restores text saved by onSaveInstanceState; fields that were empty were not saved, so
        // their keys are absent and the null checks skip them.
        if (savedInstanceState != null) {
            String code = savedInstanceState.getString(EXTRA_CODE);
            if (code != null) {
                codeEdit.setText(code);
            }
            String codeParam = savedInstanceState.getString(EXTRA_CODE_PARAM);
            if (codeParam != null) {
                codeParamEdit.setText(codeParam);
            }
        }

        // The kept instance is used both for validation and for removing the listener in
        // onDestroy.
        mPaymentHandler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {

            @Override
            public Activity getActivity() {
                return PromotionCodeActivity.this;
            }
        });
        // Registered here and removed in onDestroy, so validation results reach this activity for
        // its whole lifetime.
        mPaymentHandler.addPaymentHandlerInstanceListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-empty input is stored; for example, an empty parameter field leaves
        // EXTRA_CODE_PARAM out of outState.
        String code = ((EditText) findViewById(R.id.promotions_login_code_edit)).getText().toString();
        if (!code.equals("")) {
            outState.putString(EXTRA_CODE, code);
        }

        String codeParam = ((EditText) findViewById(R.id.promotions_login_code_param_edit)).getText().toString();
        if (!codeParam.equals("")) {
            outState.putString(EXTRA_CODE_PARAM, codeParam);
        }
    }

    protected void onResume() {
        super.onResume();
        // Passes this activity to PaymentHandler.getInstance again on each resume and discards the
        // returned instance.
        PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {

            @Override
            public Activity getActivity() {
                return PromotionCodeActivity.this;
            }
        });
    }

    protected void onDestroy() {
        mPaymentHandler.removePaymentHandlerInstanceListener(this);
        super.onDestroy();
    }

    public void closeButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.COUPON_CLOSE_CLICK, null, 0, null);
        finish();
    }

    /**
     * Also called with a null view from the editor listener; the view argument is not read.
     */
    public void loginButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.COUPON_ACTIVATE_CLICK, null, 0, null);

        EditText codeEdit = (EditText) findViewById(R.id.promotions_login_code_edit);
        EditText codeParamEdit = (EditText) findViewById(R.id.promotions_login_code_param_edit);

        String codeParam = null;

        // When the parameter field is hidden, null is sent instead of its text.
        if (codeParamEdit.getVisibility() == View.VISIBLE) {
            codeParam = codeParamEdit.getText().toString();
        }

        mPaymentHandler.startPromoCodeValidation(codeEdit.getText().toString(), codeParam, mMagazineExternalId);
    }

    @Override
    public void onPrintAboValidationSuccess() {
        // Reveals the success view, whose title was set to the headline in onCreate.
        findViewById(R.id.promotions_success_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onPrintAboValidationError(String error) {
        // Reveals the error view; the error string passed in is not displayed.
        findViewById(R.id.promotions_error_view).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCodeAlreadyAssigned(String message, boolean showLoginButton, String defaultEmail, String codeName) {

    }
}
