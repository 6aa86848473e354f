/*
 * Stand-in for the vendor billing SDK class uc.payment.PayPlatform, which cannot be had.
 * It holds only the members the game calls. No payment service is behind it: every
 * purchase is answered unpaid, and only a test's own call to setPaid can change that.
 */
package uc.payment;

public class PayPlatform
{
    private static boolean paid = false;

    /** For tests only: the answer that launchPay gives from now on. */
    public static void setPaid(boolean answer)
    {
        paid = answer;
    }

    public static boolean launchPay(String appId, String appKey, String description,
                                    String serviceUrl, String serviceKey,
                                    String itemId, String itemName, int price)
    {
        return paid;
    }

    public static void updatePaidMoney(String itemId, int amount)
    {
    }
}
