/*
 * Converts integers and the bytes of strings to uppercase hexadecimal text with no zero padding.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

public class HexUtil {

	private static String hexDigit(int x){
		String rt = "";
		switch(x){
			case 10:
				rt += "A";
				break;
			case 11:
				rt += "B";
				break;
			case 12:
				rt += "C";
				break;
			case 13:
				rt += "D";
				break;
			case 14:
				rt += "E";
				break;
			case 15:
				rt += "F";
				break;
			default:
				rt += x;
				break;
		}
		return rt;
	}
	
	/**
	 * Recurses on n / 16 and appends the last digit: 255 gives toHex(15) "F" plus "F", so "FF".
	 */
	public static String toHex(int n){
		StringBuilder sb = new StringBuilder();
		if (n / 16 == 0) {
			return hexDigit(n);
		}else{
			String t = toHex(n / 16);
			int nn = n % 16;
			sb.append(t).append(hexDigit(nn));
		}
		return sb.toString();
	}
	
	public static String toHex(String str){
		StringBuilder sb = new StringBuilder();
		// getBytes uses the platform default charset, so non-ASCII text can give different bytes
		// on different devices.
		byte bs[] = str.getBytes();
		for(int i = 0;i < bs.length;i++){
			// The mask maps each byte to 0–255. Byte 10 becomes the single character "A", so a
			// byte does not always take two characters.
			sb.append(toHex(bs[i] & 0xff));
		}
		return sb.toString();
	}
	
}
