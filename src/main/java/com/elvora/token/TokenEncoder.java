/*
 * Makes a token by generating a key for the current period, encrypting it with TeaCipher using the
 * caller's bytes as the cipher key, and Base64-encoding the result. period, tolerance and keySize
 * must match the TokenVerifier that checks the token.
 */
package com.elvora.token;

import android.util.Base64;

import com.elvora.crypto.TeaCipher;

public class TokenEncoder
{

    private int period=5000; // default period 5 seconds

    private int tolerance=1000; // tolerance in milliseconds

    private int keySize=32;

    public int getPeriod() { return period; }

    public String encodeToString(byte[] bytes)
    {
        // Base64.DEFAULT output includes line breaks, and TokenVerifier compares against strings
        // made with the same flag.
        return Base64.encodeToString( encryptToBytes(bytes), Base64.DEFAULT);

    } // encodeToString

    public void setPeriod(int period) { this.period =period; }

    public byte[] encryptToBytes(byte[] bytes)
    {

        //using a single long current time
        KeyGenerator keygen=new KeyGenerator();

        // With keySize 32 the 128 key bytes become 16 blocks, so the encrypted token holds 132
        // bytes.
        keygen.setTimestamp(System.currentTimeMillis());

        keygen.setPeriod(period);

        keygen.setTolerance(tolerance);

        keygen.setKeySize(keySize);

        keygen.generateKey();

        TeaCipher cryptor = new TeaCipher();

        // the time-derived key bytes are the data, the given bytes are the cipher key
        try
        {
            bytes= cryptor.encrypt(keygen.getKeyBytes(), bytes);

        } catch (Exception ex)
        {
            ex.printStackTrace();

            // A null or short cipher key makes encrypt throw; the resulting empty array encodes to
            // an empty string.
            bytes = new byte[0];
        }

        return bytes;
    } // encryptToBytes

    public int getTolerance() {
        return tolerance;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }
} // TokenEncoder class
