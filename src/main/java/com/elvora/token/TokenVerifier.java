/*
 * Checks tokens made by TokenEncoder by recomputing them from known cipher keys. For each
 * candidate, computeKeyPair encrypts the keys for the periods at the current time minus and plus
 * the tolerance. toBase64Pair encodes both results, and the given string must equal one of them
 * exactly. Samples added with addSample and the QSApp device data serve as the candidate keys.
 */
package com.elvora.token;

import android.util.Base64;
import android.util.Log;

import com.elvora.control.core.QSApp;
import com.elvora.crypto.TeaCipher;

import java.util.ArrayList;
import java.util.List;

public class TokenVerifier
{
    /**
     * Holds byte arrays only; matchesSample casts each entry back to byte[].
     */
    private List samples=new ArrayList();

    private int period=5000; // default period 5 seconds

    private int tolerance=1000; // tolerance in milliseconds

    private int keySize=32;

    public int getPeriod() { return period; }

    public void setPeriod(int period) { this.period =period; }

    public void addSample(byte[] bytes)
    {
       if(bytes!=null ) samples.add(bytes);

    }

    public boolean matchesSample(String value)
    {
        boolean rv=false;

        if(value != null && value.length()>0) {
            // Recomputes both tokens for every sample on each call, using the time of that call.
            for (Object obj : samples) {

                String[] strs = toBase64Pair((byte[]) obj);

                // With the defaults, a token made at 14800 in period 2 still matches at 15300,
                // because the lower bound 14300 falls in period 2.
                if (value.equals(strs[0]) || value.equals(strs[1])) {

                    // found one
                    rv = true;

                    break;
                }

            }// for

        }

        return rv;
    }// matchesSample

    public String[] toBase64Pair(byte[] bytes)
    {
        byte keyBytesRight[]=null;
        byte keyBytesLeft[] =null;

        byte[][] keyBytes=computeKeyPair(bytes);

        keyBytesLeft= keyBytes[0];
        keyBytesRight= keyBytes[1];

        // a key that could not be computed (bytes shorter than a cipher key) matches nothing
        return new String[] {
                keyBytesLeft == null ? null : Base64.encodeToString( keyBytesLeft, Base64.DEFAULT),
                keyBytesRight == null ? null : Base64.encodeToString( keyBytesRight, Base64.DEFAULT) };

    } //toBase64Pair

    // encrypts both time-derived keys, using the given bytes as the cipher key
    public byte[][] computeKeyPair(byte[] bytes)
    {
        //using a single long current time
        KeyGenerator keygen=new KeyGenerator();

        keygen.setTimestamp(System.currentTimeMillis());

        keygen.setPeriod(period);

        keygen.setTolerance(tolerance);

        keygen.setKeySize(keySize);

        keygen.prepareKeyPairs();

        byte [][] keyBytes=keygen.getKeyPairBytes(); // [0] lower window, [1] upper window

        TeaCipher cryptor = new TeaCipher();

        byte[][] rv = new byte[2][];

        try
        {
            // Both encryptions use the same cipher key, so if the first throws, both entries stay
            // null.
            rv[0]= cryptor.encrypt(keyBytes[0], bytes);

            rv[1]= cryptor.encrypt(keyBytes[1], bytes);

        } catch (Exception ex)
        {
            ex.printStackTrace();

            Log.e("UEI.SmartControl.ztei2",ex.toString());
        } // try-catch

        return rv;
    } //computeKeyPair

    public int getTolerance() {
        return tolerance;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public boolean matchesDeviceKey(String value)
    {
        boolean rv=false;

        if(value != null && value.length()>0) {


                // If getPvData yields null or fewer than 16 bytes, encrypt throws inside
                // computeKeyPair and both strings are null, so nothing matches.
                String[] strs = toBase64Pair( QSApp.getPvData()  );

                if (value.equals(strs[0]) || value.equals(strs[1])) {

                    // found one
                    rv = true;


                } // if

        } //if

        return rv;
    } // matchesDeviceKey


    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }
} // class TokenVerifier
