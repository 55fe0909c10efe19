/*
 * Watches a serial connection's idle time on a background thread and disconnects it once the count
 * reaches 5000. Each pass waits up to 50 ms on the shared monitor. While the connection is down it
 * blocks on that monitor until notified. Then, holding the shared lock, it adds 50 to idleMillis.
 * The loop ends on interrupt, a requested disconnect or the idle limit, and on exit the thread
 * clears comm.thread.
 */
package com.elvora.driver;

class KeepAliveThread extends Thread
{
    final SerialDataComm comm;
    
    KeepAliveThread(SerialDataComm instance)
    {
        super();
        comm = instance;
    }

    @Override
    public void run()
    {
    	super.run();
    	
        try {
        	
        	comm.log.debug(" +++ Serial alive thread START");
        	
            // The 5000 limit counts 50-unit steps, one per pass, so about 100 passes with no reset
            // end the loop. A notify that wakes the timed wait early still adds a full 50.
            while (!isInterrupted() && comm.idleMillis < 5000 && !comm.disconnectRequested) {
            	try{
            		synchronized(comm.monitor)
            		{
            			comm.monitor.wait(50);
            		}
            	} catch (InterruptedException e) {
            		// asked to stop
            		break;
            	} catch (Exception ignore){}
                            
                try {
                	// wait if we are still not connected
                    if (!comm.connected) {
                    	synchronized(comm.monitor)
                    	{
                    		// Blocks with no timeout, so only a notify on comm.monitor lets the
                    		// loop go on. The idle count restarts from zero afterward, so time
                    		// spent disconnected is not counted.
                    		comm.monitor.wait();		// wait for notify
                    	}
                        comm.idleMillis = 0;
                    } 
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    comm.log.logException(e);
                }
                                      
                comm.lock.lock();
                try {
                	
                    // count the idle time unless a disconnect was requested
                    if (!comm.disconnectRequested) {
                        // Done under comm.lock so the increment, the limit check and disconnect()
                        // happen together with respect to other holders of that lock.
                        comm.idleMillis += 50;
                        if (comm.idleMillis >= 5000) {
                        	comm.log.debug("Keep alive thread expired!");
                            comm.disconnect();
                        }
                    }
                    else
                    {
                    	comm.log.debug(" +++ Serial alive _disconnectRequest true");
                    	break;
                    }
                } 
                
                catch (Exception e) 
                {
                    e.printStackTrace();
                    comm.log.logException(e);
                }
                
                finally
                {
                    comm.lock.unlock();
                }
            }
            
        } catch (Exception e) {
        	
            e.printStackTrace();
            comm.log.logException(e);
        }
        
        
        finally {
        	comm.log.debug(" +++ Serial alive thread EXIT");
        	// Runs on every exit path, including the break statements and exceptions, so the owner
        	// no longer sees a running thread.
        	comm.thread = null;
        }
    }
}
