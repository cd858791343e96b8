/*
 * Encrypts a hex-encoded payload through SecurityOptV2.dataEncrypt, using a key slot given as a
 * decimal string, and returns the ciphertext as hex. Bad input and device errors return marker
 * strings ("Wrong Index", "Error Index", "Error"). Any other exception returns null.
 */
package com.landeren.sbridge;

import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;

public class SecurityIso {
    /**
     * Passed as the mode to dataEncrypt; any non-zero value makes the vector get decoded as the
     * IV, while 0 would send a null IV.
     */
    private int mEncryptType = 1;
    public String dataEncrypt(SecurityOptV2 mSecurityOptV2, String vector, String data, String keyIndex) {
        String getResult = null;
        try {
            System.out.println("1 Data Encrypt LIB----> "+vector+" ----- "+keyIndex);
            System.out.println("2 Data Encrypt LIB----> "+mSecurityOptV2);
            int keyIdx = 0;
            try {
                keyIdx = Integer.valueOf(keyIndex);
                // Only slots 0 to 19 are accepted; "20" returns "Wrong Index", and "abc" fails
                // parsing and returns "Error Index".
                if (keyIdx > 19 || keyIdx < 0) {
                    System.out.println("3 Data Encrypt LIB----> kyeIndex Out" );
                    return "Wrong Index";
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("4 Data Encrypt LIB----> ERROR");
                return "Error Index";
            }
            byte[] dataIn = TLVUtil.hexStr2Bytes(data);
            System.out.println("5 Data Encrypt dataIn length LIB----> "+dataIn.length);
            // Sized to the input, so the output length equals the plaintext length.
            byte[] out = new byte[dataIn.length];
            byte[] initVector = null;
            if (mEncryptType != 0)
                initVector = TLVUtil.hexStr2Bytes(vector);
            System.out.println("6 Data Encrypt bytes dataIn LIB----> "+"-------------------------");
            System.out.println("7 Data Encrypt  keyIndex LIB----> "+String.valueOf(keyIdx));
            // A return of 0 means success; any other code is logged and gives "Error".
            int ret = mSecurityOptV2.dataEncrypt(keyIdx, dataIn, mEncryptType, initVector, out);
            if(ret == 0){
                getResult = TLVUtil.bytes2HexStr(out);
                System.out.println("8 Data Encrypt LIB----> "+getResult);
            }else{
                System.out.println("9 Data Encrypt ERROR 2 LIB----> "+ret);
                getResult = "Error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // null separates an unexpected exception from the marker strings returned above.
            getResult = null;
        }
        return getResult;
    }
}
