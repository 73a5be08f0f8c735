package com.htc.cs.util;

import java.util.UUID;

/**
 * Converts between UUID and a 16-byte layout whose first three fields are byte-reversed. Bytes 00
 * 01 02 … 0F map to 03020100-0504-0706-0809-0a0b0c0d0e0f.
 */
public class UUIDConverter {
	
	public static final UUID EMPTY_UUID = new UUID(0L, 0L);
	
	/**
	 * Convert byte array to UUID
	 * @param byteArray
	 * @return corresponding UUID
	 */
	public static UUID byteArrayToUUID(byte[] byteArray) {
		UUID uuidResult = null;
		
		// Null or any length other than 16 returns null.
		if (byteArray == null || byteArray.length != 16) {
			return uuidResult;
		}
		
		long lsb = 0, msb = 0;
		for (int i = 0; i< 8; i++) {
			if (i < 4) {
				// Masking with 0xff keeps negative bytes from sign-extending into msb.
				msb = (msb << 8) | (byteArray[3 - i] & 0xff);
			} else if (i < 6) {
				msb = (msb << 8) | (byteArray[9 - i] & 0xff);
			} else if (i < 8) {
				msb = (msb << 8) | (byteArray[13 - i] & 0xff);
			}
			lsb = (lsb << 8) | (byteArray[i + 8] & 0xff);
		}
		
		uuidResult = new UUID(msb, lsb);
		
		return uuidResult;
	}
	
	/**
	 * Convert String UUID to UUID object
	 * @param uuidString
	 * @return
	 */
	public static UUID toUUID(final String uuidString) {
		// Null or empty returns EMPTY_UUID. Other malformed strings throw
		// IllegalArgumentException.
		if (uuidString == null || uuidString.equals("")) {
			return EMPTY_UUID;
		} else {
			return UUID.fromString(uuidString);
		}
	}
	
	/**
	 * Split a UUID instance into byte array
	 * @param uuid UUID object to be converted
	 * @return Byte array result
	 */
    public static byte[] uuidToByteArray(UUID uuid) {
		byte[] byteResult = null;
		
		if (uuid == null) {
			return byteResult;
		}
		
		long lowBits = uuid.getLeastSignificantBits();
		long highBits = uuid.getMostSignificantBits();
		
		byteResult = new byte[16];
    	
    	// Inverse of byteArrayToUUID, so a round trip gives back the same UUID. At i = 0, the top
    	// byte of highBits lands in index 3.
    	for(int i = 0; i < 8; i ++) {
    		if (i < 4) {
    			byteResult[3 - i] = (byte) (highBits >>> (7-i) * 8);
    		} else if (i < 6) {
    			byteResult[9 - i] = (byte) (highBits >>> (7-i) * 8);
    		} else {
    			byteResult[13 - i] = (byte) (highBits >>> (7-i) * 8);
    		}
    		byteResult[i+8] = (byte) (lowBits >>> (15-i) * 8);
    	}
    	
    	return byteResult;
    }
}
