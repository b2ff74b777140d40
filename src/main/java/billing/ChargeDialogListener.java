/*
 * Both buttons end by calling the engine listener's onCancel through CancelHolder, so callback
 * must be a CancelHolder. Confirm first opens the charge address in whichever app handles
 * ACTION_VIEW.
 */
package billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.kinetic.market.CancelHolder;
import common.DialogUtil;

/**
 * The "not enough points" dialog: opens the charge page, or cancels. The purchase is not made
 * either way, so both end in the listener's cancel.
 */
public class ChargeDialogListener implements DialogUtil.DialogListener {
    public final InAppBillingApi.BillingCallback callback;
    public final Activity activity;

    public ChargeDialogListener(InAppBillingApi.BillingCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.chargeUrl())));
        // The charge page opens outside the app, so the purchase is reported as cancelled at once
        // rather than after the user comes back.
        onCancel();
    }

    @Override
    public void onCancel() {
        ((CancelHolder) callback).listener.onCancel();
    }
}
