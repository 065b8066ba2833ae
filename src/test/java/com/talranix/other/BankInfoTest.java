package com.talranix.other;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bank from the first 7 digits, as RegisterActivity3 passes them. */
public class BankInfoTest {
	@Test
	public void bankByCardPrefix() {
		assertEquals("工商银行", BankInfo.getNameOfBank("6222021".toCharArray(), 0));
		assertEquals("建设银行", BankInfo.getNameOfBank("4367423".toCharArray(), 0));
		assertEquals("招商银行", BankInfo.getNameOfBank("9621483".toCharArray(), 1));
		assertEquals("", BankInfo.getNameOfBank("1234567".toCharArray(), 0));
	}
}
