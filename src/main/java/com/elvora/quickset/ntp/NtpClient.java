package com.elvora.quickset.ntp;

import android.content.Context;
import android.os.SystemClock;

import com.elvora.control.core.QSApp;
import com.elvora.logging.Logger;
import com.elvora.quicksetsdk.zteitwo.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Represents an NTP time client.
 * This class is used to retrieve the time from the servers of the NtpServers setting
 * (entries "host" or "host:port"), or from one of 4 known NTP servers when the setting is absent.
 * It makes a UDP packet query to the server of choice and wait for a response
 * packet.
 */
public class NtpClient
{

   /**
    * Default servers, used when the NtpServers setting is absent or empty. serverIndex runs from
    * 0 to maxServerIndex (2), and each query cycle tries index and index+1 of the server list,
    * wrapping around a shorter list, so entries 0 to 3 of these defaults are read.
    */
   static final String[] NTP_SERVERS =
         {
               "nist1-nj2.ustiming.org",//
               "nist.time.nosc.us",//
               "nist1-lv.ustiming.org",//
               "nist-time-server.eoni.com"//
         };

   private static final int NTP_PORT              = 123;
   private static final int NTP_MODE_CLIENT       = 3;
   private static final int NTP_VERSION           = 3;

   private static final int NTP_PACKET_SIZE       = 48;

   private static final int TRANSMIT_TIME_OFFSET  = 40;
   private static final int RECEIVE_TIME_OFFSET   = 32;
   private static final int ORIGINATE_TIME_OFFSET = 24;

   /**
    * 70 years of 365 days plus 17 leap days is 25567 days, which is 2,208,988,800 seconds.
    */
   private static final long   OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

   long       syncedTime      = 0;

   /**
    * Returns the servers of the NtpServers string-array setting, or NTP_SERVERS when the setting
    * is absent or empty.
    */
   static String[] getServers()
   {
      try
      {
         Context context = QSApp.getContext();
         if (context != null)
         {
            String[] servers = context.getResources().getStringArray(R.array.NtpServers);
            if (servers != null && servers.length > 0)
               return servers;
         }
      }
      catch (Exception e)
      {
         Logger.getInstance().debug("NTP TIME: no server setting, using defaults: " + e);
      }
      return NTP_SERVERS;
   }

   private NtpThread worker = null;

   /**
    * Queries for the current time using the servers in the server list.
    * @return the current time in miliseconds or 0 if it fails to connect to
    * any of the servers.
    */
   public static long getNetworkTime()
   {
      // A new client starts with syncedTime 0, so a result of 0 means no time was obtained.
      return new NtpClient().fetchTime();
   }

   /**
    * Reads four big-endian bytes as an unsigned value from 0 to 2^32-1. Each negative byte is
    * mapped to 128-255; for example, byte 0xFF (-1) becomes 128 + 127 = 255.
    */
   private long readUInt32( byte[] buffer, int offset )
   {
      int b0 = buffer[offset];
      if ( (b0 & 0x80) == 0x80)
         b0 = +0x80 + (b0 & 0x7F);

      int b1 = buffer[offset+1];
      if ( (b1 & 0x80) == 0x80)
         b1 = +0x80 + (b1 & 0x7F);

      int b2 = buffer[offset+2];
      if ( (b2 & 0x80) == 0x80)
         b2 = +0x80 + (b2 & 0x7F);


      int b3 = buffer[offset+3];
      if ( (b3 & 0x80) == 0x80)
         b3 = +0x80 + (b3 & 0x7F);

      return  ((long) b0 << 24)
                  + ((long) b1 << 16)
                  + ((long) b2 << 8)
                  + b3;
   }

   private void writeTimestamp( byte[] buffer, int offset, long time )
   {
      long seconds = time / 1000L;
      long milliseconds = time - seconds * 1000L;

      // consider offset for number of seconds
      // between Jan 1, 1900 (NTP epoch) and Jan 1, 1970 (Java epoch)
      seconds += OFFSET_1900_TO_1970;

      // write seconds in big endian format
      buffer[offset++] = (byte)(seconds >> 24);
      buffer[offset++] = (byte)(seconds >> 16);
      buffer[offset++] = (byte)(seconds >> 8);
      buffer[offset++] = (byte)(seconds >> 0);

      // Converts milliseconds to 1/2^32-second units, so 500 ms gives 0x80000000. Only the top
      // three bytes come from this value.
      long fraction = milliseconds * 0x100000000L / 1000L;
      // write fraction in big endian format
      buffer[offset++] = (byte)(fraction >> 24);
      buffer[offset++] = (byte)(fraction >> 16);
      buffer[offset++] = (byte)(fraction >> 8);
      // low order bits should be random data
      buffer[offset++] = (byte)(Math.random() * 255.0);
   }

   private long readTimestamp(byte[] buffer, int offset)
   {
      long seconds = readUInt32(buffer,offset);
      long fraction = readUInt32(buffer, offset + 4);

      // Inverse of writeTimestamp. A fraction of 0x80000000 gives 500 ms.
      return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
   }

   /**
    * @param host a server entry, "host" (port 123) or "host:port"
    */
   public boolean queryServer( String host, int timeout )
   {
      boolean result = false;
      long fetchTime = 0;
      DatagramSocket socket = null;

      try {
         int port = NTP_PORT;
         int colon = host.indexOf(':');
         if (colon >= 0 && colon == host.lastIndexOf(':'))
         {
            port = Integer.parseInt(host.substring(colon + 1).trim());
            host = host.substring(0, colon).trim();
         }

         // Send request
         socket = new DatagramSocket();
         socket.setSoTimeout(timeout);
         InetAddress address = InetAddress.getByName(host);
         byte[] buffer = new byte[NTP_PACKET_SIZE];
         DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);

         // set mode = 3 (client) and version = 3 byte buffer[0] is LI, VN, Mode
         buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

         // The current time. Measured in milliseconds since January 1, 1970 GMT
         long requestTime = System.currentTimeMillis();

         // The current value of the system timer, in milliseconds. This system timer value could be compared
         // to the SystemClock.elapsedRealtime() to detect any changes to the system clock.
         long requestTicks = SystemClock.elapsedRealtime();

         // The server copies this transmit timestamp into the originate field at offset 24 of its
         // reply.
         writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
         socket.send(request);

         // read the response
         DatagramPacket response = new DatagramPacket(buffer, buffer.length);
         socket.receive(response);

         // resolve destination time
         long responseTicks = SystemClock.elapsedRealtime();
         // Derived from the monotonic elapsedRealtime, so a wall-clock change during the query
         // does not skew it.
         long responseTime = requestTime + (responseTicks - requestTicks);

         socket.close();


         // extract the results
         long originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
         long serverReceiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
         long serverTransmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);

         // NTP offset ((T2-T1) + (T3-T4)) / 2 is added to the local receive time T4. Example:
         // T1=1000, T2=1600, T3=1610, T4=1100 gives an offset of (600 + 510) / 2 = 555 and a
         // result of 1655.
         fetchTime = responseTime
               + ((serverReceiveTime - originateTime) + (serverTransmitTime - responseTime)) / 2;

         syncedTime = fetchTime;
         result = true;
         // These failure flags are static and shared by every client and thread.
         lastFailed = false;
      }
      catch ( Exception e )
      {
         Logger.getInstance().info("time failed: " + e);
         if (socket != null)
            socket.close();
         lastFailed = true;
         lastFailureMillis = System.currentTimeMillis();
      }

      // Return time
      return result;
   }


   // After a query, do not query again for the next 5 seconds,
   // just return the cached time.
   static long   lastSyncMillis = 0;
   static int    serverIndex    = 0;
   static int    maxServerIndex    = 2;
   static boolean lastFailed    = false;
   static long   lastFailureMillis = 0;
   static long   cachedTime = 0;
   private static final int QUERY_TIMEOUT_MS = 2000;
   static final int SERVER_TIMEOUT_MS = 2000;
   static final long CACHE_MS = 5000L;
   static final long RETRY_DELAY_MS = 30000L;
   static final int MAX_RETRIES = 2;


   /**
    * Waits at most QUERY_TIMEOUT_MS, polling every 200 ms. Two server attempts can take up to 4 s,
    * so this can return before the worker finishes; the worker may still update the static cache
    * afterwards.
    */
   public long fetchTime()
   {
      worker = new NtpThread(this);

      try
      {
         worker.start();

         long requestTicks = System.currentTimeMillis();

         while ((System.currentTimeMillis() - requestTicks) <= QUERY_TIMEOUT_MS
               && worker.finished == false)
         {
            try
            {
               Thread.sleep(200);
            }
            catch (Exception e)
            {
               e.printStackTrace();
               Logger.getInstance().error(e.toString());
            }

         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
         Logger.getInstance().error(e.toString());
      }
      worker = null;

      return syncedTime;
   }

}
