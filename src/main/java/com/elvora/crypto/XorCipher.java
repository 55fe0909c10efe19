/*
 * XORs each input byte with a byte of the shared key from Keys, wrapping round the key. Null input
 * returns null, and a second pass restores the input.
 */
package com.elvora.crypto;

import com.elvora.util.Keys;

public class XorCipher {

    // XOR with the shared key, starting a third of the way into the key
    public static byte[] xorWithKey( byte[] any ) {

        byte[] rv =null;
        if ( any != null ) {


            rv = new byte[any.length];


            int j = 0, len;

            byte[] k = Keys.getXorKey();

            len = k.length;

            for (  byte b  : any) {
                // With a 9-byte key the offset is 3, so byte 0 uses k[3] and byte 6 wraps to k[0].
                rv[j] = (byte) (k[(j + len/3 ) % len ] ^ b);

                j++;
            }// for

        }

        return rv;
    }// xorWithKey





}
