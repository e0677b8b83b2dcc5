package com.bralador.billing;

/**
 * Security data of the signed-in user for billing: BuyCoin sets the user's token here.
 */
public class Security {
	public static String _token;
}
