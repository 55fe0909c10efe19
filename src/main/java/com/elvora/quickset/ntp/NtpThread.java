/*
 * Runs one network time lookup on a background thread for an NtpClient, storing the result in the
 * client's syncedTime and raising finished, which NtpClient.fetchTime polls. Shared static fields
 * on NtpClient throttle queries: a 5-second result cache, a 30-second pause after a failure, and a
 * rotating start server.
 */
package com.elvora.quickset.ntp;

import com.elvora.control.core.QSApp;
import com.elvora.logging.Logger;

public class NtpThread extends Thread
{
   final NtpClient client;
   public boolean finished = false;

   public NtpThread( NtpClient client )
   {
      super();

      this.client = client;
   }

   @Override
   public void run()
   {
      super.run();

      finished = false;

      try
      {
         // check if internet available, give up if not.
         if (QSApp.hasNetworkConnection() )
         {
            // if the last query was less than 5 sec ago, then
            // do not query again and use the cached time.
            if ((System.currentTimeMillis() - NtpClient.lastSyncMillis) > NtpClient.CACHE_MS )
            {
               // after a failure, wait 30 sec before querying again
               if( (NtpClient.lastFailed == false)
                     ||(System.currentTimeMillis() - NtpClient.lastFailureMillis) >= NtpClient.RETRY_DELAY_MS )
               {
                  Logger.getInstance().debug("NTP TIME: checking time...");


                  // check time
                  String[] servers = NtpClient.getServers();
                  // Tries MAX_RETRIES consecutive servers starting at serverIndex, wrapping with
                  // the modulo. With serverIndex 2 and four servers it tries entries 2 and 3; with
                  // three servers it tries entries 2 and 0.
                  for (int i = NtpClient.serverIndex; i < (NtpClient.serverIndex + NtpClient.MAX_RETRIES); i++)
                  {
                     String server = servers[i % servers.length];
                     Logger.getInstance().debug("NTP TIME: checking time -> " + server);

                     if( client.queryServer(server, NtpClient.SERVER_TIMEOUT_MS ) )
                     {
                        NtpClient.cachedTime = client.syncedTime;

                        Logger.getInstance().debug("NTP TIME: Got Time " + NtpClient.cachedTime);
                        break;
                     }
                  }

                  // Rotate the starting server for the next query
                  NtpClient.serverIndex += 1;
                  // serverIndex cycles 0, 1, 2, so the next call starts one server later.
                  if ((NtpClient.serverIndex) > NtpClient.maxServerIndex)
                     NtpClient.serverIndex = 0;

                  NtpClient.lastSyncMillis = System.currentTimeMillis();
               }
               else
               {
                  // Inside the back-off window both the client result and the cache are zeroed, so
                  // fetchTime returns 0.
                  client.syncedTime = NtpClient.cachedTime = 0;
               }
            }
            else
            {
               client.syncedTime = NtpClient.cachedTime;
               Logger.getInstance().debug("NTP TIME: cached Time " + NtpClient.cachedTime);
            }
         }
         else
         {
            Logger.getInstance().debug("NTP TIME: No internet connection...");
            client.syncedTime = 0;
         }

      }
      catch ( Exception e )
      {
         e.printStackTrace();
         Logger.getInstance().error(e.toString());
      }
      finally
      {
         // Set in finally so the polling loop in fetchTime can stop before its timeout even when
         // an exception escaped.
         finished = true;
      }
   }


}
