/*
 * Stand-in for the text-message billing that pays for the shop's goods, which cannot be had here:
 * it answers unpaid. Only a test's own call of answerPaid may make it answer paid.
 */
package billing;

public final class TextMessageBilling {

	private static boolean paid = false;

	private TextMessageBilling() {
	}

	/** Asks for good n to be paid by text message; true once it is paid. */
	public static boolean pay(int good) {
		return paid;
	}

	/** For tests only: whether the following payments are answered as paid. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}
}
