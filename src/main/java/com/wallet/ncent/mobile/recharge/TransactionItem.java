/*
 * Plain holder for one recharge transaction's number, amount, operator and status, all kept as
 * strings.
 */
package com.wallet.ncent.mobile.recharge;

public class TransactionItem {
	public String  number;
	public String amount;
	public String operator;
	public String status;
}
