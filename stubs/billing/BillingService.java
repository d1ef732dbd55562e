/*
 * Stand-in for the app store's in-app billing service, which cannot be had here. It takes no
 * payment: purchase answers unpaid unless a test has called setPaid itself.
 */
package billing;

import android.content.Context;

public final class BillingService {

	private static boolean paid = false;

	/** Buys the product; true only when it is paid. */
	public static boolean purchase(Context context, String productId) {
		return paid;
	}

	/** For tests only: makes later purchases paid or unpaid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
