package com.talranix.other;

/**
 * Bank name from the leading digits (BIN) of a card number, from a small table of common Chinese
 * bank card prefixes.
 */
public class BankInfo {
	private static final String[][] BANKS = {
			{ "622202", "工商银行" }, { "622208", "工商银行" }, { "621226", "工商银行" },
			{ "622848", "农业银行" }, { "622845", "农业银行" },
			{ "621700", "建设银行" }, { "436742", "建设银行" }, { "622700", "建设银行" },
			{ "621661", "中国银行" }, { "456351", "中国银行" }, { "601382", "中国银行" },
			{ "622588", "招商银行" }, { "621483", "招商银行" }, { "622580", "招商银行" },
			{ "622260", "交通银行" }, { "622262", "交通银行" },
			{ "621799", "邮储银行" }, { "622188", "邮储银行" } };

	/** Looks at the digits from offset on; "" when no prefix matches. */
	public static String getNameOfBank(char[] charBin, int offset) {
		String bin = new String(charBin, offset, charBin.length - offset);
		for (String[] bank : BANKS) {
			if (bin.startsWith(bank[0])) {
				return bank[1];
			}
		}
		return "";
	}
}
