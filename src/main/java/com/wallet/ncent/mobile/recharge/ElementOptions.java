/*
 * Offer record with one public string field per Fund table column.
 */
package com.wallet.ncent.mobile.recharge;

public class ElementOptions{
	public String name;
	public String red_url;
	public String des;
	public String payout;
	public String allow;
	public String ic_url;
	public String hasoffer;
}
