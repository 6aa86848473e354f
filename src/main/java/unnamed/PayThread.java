/*
 * Runs one payment on its own thread: run passes the stored order fields and the STA app
 * credentials to PayPlatform.launchPay, then reports the result and request code to
 * callback.setActive.
 */
package unnamed;

import st.STA;

import uc.payment.PayPlatform;

public final class PayThread extends Thread
{
    private MoreGameScreen callback;
    private String orderId;
    private String userId;
    private String itemName;
    private int amount;
    private String serverName;
    private String extra;
    private int requestCode = 0;

    public PayThread(MoreGameScreen callback, String orderId, String userId,
                     String itemName, int amount, String serverName,
                     String extra, int requestCode)
    {
        this.callback = callback;
        this.orderId = orderId;
        this.userId = userId;
        this.itemName = itemName;
        this.amount = amount;
        this.serverName = serverName;
        this.extra = extra;
        this.requestCode = requestCode;
    }

    public final void run()
    {
        boolean result = PayPlatform.launchPay(STA.appId, STA.appKey, this.itemName, this.serverName, this.extra, this.orderId, this.userId, this.amount);
        // launchPay is still called under mockPayment; the flag only forces success.
        if (PaymentConfig.mockPayment) {
            result = true;
        }
        // Successful payments for entries not flagged in oneTimeItems at chosenGame also call
        // updatePaidMoney with 0.
        if (result && !PaymentConfig.oneTimeItems[this.callback.chosenGame]) {
            PayPlatform.updatePaidMoney(this.orderId, 0);
        }
        this.callback.setActive(result, this.requestCode);
    }
}
