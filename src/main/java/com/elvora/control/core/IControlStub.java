/*
 * Serves a Binder interface for sending infrared commands. onTransact decodes each numbered call
 * from its Parcel, runs the matching method, then writes a no-exception marker followed by the
 * result. Device and learned-data lookups go to the device store passed to the constructor. Every
 * transmission goes through the IR transmitter while holding one shared ReentrantLock, taken with
 * a 3-second tryLock, so a busy transmitter makes a call fail instead of blocking it indefinitely.
 * Send methods return 1 for a general failure or lock timeout and 2 when a device, function or
 * learned record is missing; any other value comes straight from the transmitter or the codeset
 * library.
 */
package com.elvora.control.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elvora.codeset.CodesetLibrary;
import com.elvora.logging.Logger;
import com.elvora.control.AirConDevice;
import com.elvora.control.Device;
import com.elvora.control.NameTable;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.IControlCallback;
import com.elvora.control.IRAction;
import com.elvora.control.IRFunction;
import com.elvora.driver.DeviceModel;
import com.elvora.driver.LearnedDataBuilder;
import com.elvora.driver.WaveformBuilder;
import com.elvora.quickset.ZipIRWaveforms;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends Binder directly and implements onTransact by hand, so the transaction codes and parcel
 * layouts below are the whole contract with clients.
 */
public class IControlStub extends Binder
{

    /**
     * Both collaborators are stored as given. Most methods treat a null transmitter as a failure
     * and return 1 instead of throwing. Only getAirConStatus checks the device store for null.
     */
    public IControlStub(DeviceManager deviceStore, IrBlaster irTransmitter)
    {
        this.deviceStore = deviceStore;
        this.irTransmitter = irTransmitter;
        logger = Logger.getInstance();
    }

    /**
     * Sends one air-conditioner function that sendIR has already looked up. The function's data is
     * fetched from the codeset library by function type and id, then transmitted under the
     * device's codeset id. Returns 2 when the device is not an air-con device or the function or
     * its data is missing. Returns 1 on a lock timeout or any exception. Otherwise it returns the
     * transmitter's code. When reached through sendIRList, the lock is already held by this
     * thread; the ReentrantLock lets that thread take it again.
     */
    private int sendAirConFunction(IRAction action, BaseDevice dev, IRFunction dfunc)
    {
        int rc = 1;
        if(dev instanceof AirConDeviceConfig){
        	try{
        		// If dfunc is some other IRFunction type, the cast throws; the outer catch logs it
        		// and the method returns 1.
        		AirConIRFunction func = (AirConIRFunction)dfunc;
        		if(func != null){
        			if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
        				try{
        					byte data[] = CodesetLibrary.getInstance().getFunctionData(func.getFunctionType(), func.Id);
        					if(data != null){
        						// The second argument is always 1 here, and action.Duration is
        						// passed through unchanged.
        						rc = irTransmitter.sendIRPattern(dev.codesetId, Short.valueOf((short)1), action.Duration, data);
        						// The library is released only after data was found. The 350 ms
        						// sleep runs before finally unlocks, so any sender waiting on the
        						// lock is held back for at least that long after this
        						// transmission.
        						CodesetLibrary.getInstance().release();
        						Thread.sleep(350L);
        					}else
        					{
        						rc = 2;
        						logger.error("No AirCon function data found: " + func.Id);
        					}
        				}catch(Exception exception){
        					exception.printStackTrace();
        					logger.logException(exception);
        				}finally{
        					lock.unlock();
        				}
        				// The finally block has already unlocked by the time this return hands
        				// back rc.
        				return rc;
        			}
        			logger.error("Failed on lock in IControl.sendIR...");
        			return rc;
        		}
        		logger.error("Function is not found: " + action.Function);
        		return 2;
        	}catch(Exception e){
        		e.printStackTrace();
        		logger.logException(e);
        	}
        }else
        {
        	logger.error("AirCon Deviec is not found: " + action.DeviceId);
        	rc = 2;
        }
        return rc;
    }

    /**
     * Returns whatever the device store gives for this id. Callers test the result for null or for
     * the air-con type.
     */
    private BaseDevice findDevice(int id)
    {
        return deviceStore.getDeviceById(id);
    }

    /**
     * Passes an air-con function to the codeset library's loadFunction instead of transmitting it.
     * The device must be an air-con device that has the function named by action.Function. Returns
     * 2 if either is missing. Returns 1 on a null transmitter, a lock timeout or an exception.
     * Otherwise it returns loadFunction's code. When that code is 0, the library is released at
     * once, still inside the lock.
     */
    private int executeAirConState(IRAction action){
    	    int rc;
    	    rc = 1;
    	
    		logger.info("##### executeAirConState ### ");	
        if(irTransmitter != null){
        	BaseDevice dev = findDevice(action.DeviceId);
         if((dev instanceof AirConDeviceConfig)){
        	try{
        		AirConIRFunction dfunc = ((AirConDeviceConfig)dev).getFunction(action.Function);
                if(dfunc != null){
                	if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
                		try{
                			rc = CodesetLibrary.getInstance().loadFunction(dfunc.getFunctionType(), dfunc.Id);
                    		if(rc==0){
                    			CodesetLibrary.getInstance().release();
                    		}
                    	}catch(Exception exception){
                            exception.printStackTrace();
                            logger.logException(exception);
                        }finally{
                            lock.unlock();
                        }     
                	}
                    else
                    {
                    	logger.error("Failed on lock in IControl.sendIR...");
                        rc = 1;                        
                    }                    
                }else{
                	logger.error("Function is not found: " + action.Function);
                    rc = 2;
                }
        	}catch(Exception exception){
        		rc = 1;
        		exception.printStackTrace();
        		logger.logException(exception);
        	}
         }else
         {
                    logger.error("AirCon Deviec is not found: " + action.DeviceId);
                    rc = 2;
                }
            }
         return rc;
    }    
    
    /**
     * Returns the status held by the device store's setup service. Returns 11 when the device
     * store, the transmitter or the setup service is missing. onTransact's registerStateCallback
     * branch writes to this same service through setLastStatus.
     */
    public int getAirConStatus(){
    	int status;
        if(deviceStore!=null && irTransmitter!=null){
    		SetupService codelib = deviceStore.getSetupService();
    		if(codelib!=null){
    			status = codelib.getStatus(); 
    		}else
    		{
    			status = 11; 
    		}
    	}else
    	{
			status = 11; 
		}    
        return status;
    }
    
    /**
     * Converts a raw IR pattern for the current device model and sends it.
     */
    public int sendIRPattern(int deviceId, int patterns[]){
    	// Conversion depends on the transmitter's model. A Maxq transmitter takes learned data
    	// sent as a macro pattern. An iTwo transmitter takes waveforms repacked as a ZipIR byte
    	// stream and sent raw with status checking on. Any other model leaves rc at 1. A
    	// conversion failure is only printed; the result stays null, the send is skipped and 1 is
    	// returned.
    	int rc = 1;
    	byte data[] = null;
    	ZipIRWaveforms waves = null;
    	
    	if(irTransmitter != null){
        	try{
        		// Conversion runs before the lock is taken, so only the transmission itself holds
        		// back other senders.
        		if(irTransmitter.getDeviceType() == DeviceModel.Maxq){
        			LearnedDataBuilder builder = new LearnedDataBuilder();
        			try{
        				data = builder.buildLearnedData(deviceId, patterns);
        			}catch(Exception exception){
                        exception.printStackTrace();
                    }        			
        			
        			if(data != null){
                		if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
                			try{
                				// Where sendIRMacro passes a learned code and 250, this call
                				// passes 1 and 0 around the data. Both model branches label the
                				// data with the same fixed string.
                				rc = irTransmitter.sendIRMacroPattern("O0000", Short.valueOf((short) 1), data, 0);
                				logger.info(" --- sendIRPattern result = "+rc);
                	    	}catch(Exception exception){
                	            exception.printStackTrace();
                	            logger.logException(exception);
                	        }finally{
                	        	lock.unlock();	
                	        }
                    	}
                        else
                        {
                        	logger.error("Failed on lock in IControl.sendIRPattern...");
                        }
        			}else
        			{
        				logger.error("Failed to convert to learned data: "+builder.getClass().toString());		
        			}	
        		}else
        		{
        			if(irTransmitter.getDeviceType() == DeviceModel.iTwo){
        				WaveformBuilder builder = new WaveformBuilder();
        				try{
        					waves = builder.convertPatterns(deviceId, patterns);
        			 	}catch(Exception exception){
        		            exception.printStackTrace();
        		        }        			
        				
        				if(waves != null){
        					if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
        	        			try{
        	        		 		// A fresh WaveformBuilder does the packing, and it receives
        	        		 		// the converted waveforms, not the raw patterns.
        	        		 		byte[] rawData = new WaveformBuilder().convertToZipIr("O0000", waves);
        	        				rc = irTransmitter.sendRawIR(rawData, true);
        	        				logger.info(" --- sendIRPattern result = "+rc);
        	        	    	}catch(Exception exception){
        	        	            exception.printStackTrace();
        	        	            logger.logException(exception);
        	        	        }finally{
        	        	        	lock.unlock();
        	        	        }
        	            	}
        	                else
        	                {
        	                	logger.error("Failed on lock in IControl.sendIRPattern...");
        	                }	
        				}else
            			{
        					logger.error("Failed to convert to learned data: "+builder.getClass().toString());	
            			}        			
        			}
        		}
        	}catch(InterruptedException e){
        		e.printStackTrace();
                logger.logException(e);
    		}
    	}
    	
    	logger.debug("Control.sendIRPattern: "+rc);
    	return rc;
    }
    
    /**
     * Looks up the device and its function, then dispatches on device type. AirCon goes to
     * sendAirConFunction. IR sends either the codeset key or a stored learned pattern. ZipIR hands
     * the function object to the transmitter. Any other type returns 1. A missing device or
     * function also returns 1 here, whereas sendIRMacro returns 2 for a missing function.
     */
    public int sendIR(IRAction action){
    	int rc = 1;    	
        if(irTransmitter != null){
        	BaseDevice dev = findDevice(action.DeviceId);
        	logger.debug("Control.sendIR. " + action.DeviceId);
        	if(dev != null){
        		IRFunction dfunc;
        		try{
        			dfunc = dev.getFunction(action.Function);
                    if(dfunc != null){
                    	logger.debug("Control.sendIR: " + dev.codesetId + " " + dfunc.Id + " - " + dev.getDeviceType());        			
	                    switch(dev.getDeviceType()) 
	                    {
	                    default:{
	                    	rc = 1;
	                    }
	                    	break;
	                    case AirCon: 
	                    		// sendAirConFunction takes the lock itself, so this branch does
	                    		// not wrap it in tryLock.
	                    		rc = sendAirConFunction(action, dev, dfunc);
	                    	break;
	                    case IR:
	                    	if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
	                    		try{
		                    		// A key that is not learned is sent by codeset id and function
		                    		// code. A learned key needs the LearnRecord stored under
		                    		// dfunc.LearnedCode; if that record is missing, the method
		                    		// returns 2.
		                    		if(!dfunc.IsLearned){
		                    			rc = irTransmitter.sendKey(dev.codesetId, action.Function, action.Duration);	
		                    		}else
		                    		{
		                    			LearnRecord learned = deviceStore.getLearnedRecord(dfunc.LearnedCode);
		                                if(learned != null){
		                                	rc = irTransmitter.sendIRPattern(dev.codesetId, dfunc.LearnedCode, action.Duration, learned.learnData);
		                                }else
		                                {
		                                	rc = 2;
		                                    logger.error("LearnRecord is not FOUND: " + dfunc.LearnedCode + " - " + dfunc.Id);
		                                }
		                    		}	
	                    		}catch(Exception exception){
	                                exception.printStackTrace();
	                                logger.logException(exception);
	                    		}finally{
	                                lock.unlock();
	                            }	
	                    	}
	                    	else
	                        {
	                        	logger.error("Failed on lock in IControl.sendIR...");
	                        }	                    	
	                    	break;                    	

	                    case ZipIR: {
	                    	if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
	                			try{
	                				// The cast expects ZipIR devices to return ZipIRFunction
	                				// objects from getFunction; otherwise the exception is logged
	                				// and rc stays 1.
	                				rc = irTransmitter.sendIR((ZipIRFunction)dfunc, action.Duration);   
	                    		}catch(Exception exception){
	                                exception.printStackTrace();
	                                logger.logException(exception);
	                    		}finally{
	                                lock.unlock();
	                            }	
	                    	}
	                        else
	                        {
	                        	logger.error("Failed on lock in IControl.sendIR...");
	                        }
	                    }
	                    	break;
	                    }        	
                    }        			
        		}catch(InterruptedException e){
        			e.printStackTrace();
                    logger.logException(e);
        		}        		
        	}    		
        }    	  
        logger.debug("Control.sendIR: " + rc);
        return rc;
    }

    public Device getDevice(int deviceId)
    {
        return deviceStore.getDevice(deviceId);
    }

    /**
     * Sends a list of IRActions in order while holding the lock for the whole run, so actions from
     * other threads cannot interleave. The nested sends in sendIR and sendIRMacro take the same
     * ReentrantLock again, which succeeds at once on this thread. Returns only the code of the
     * last action, or 1 for an empty list, a null transmitter or a lock timeout. An exception
     * stops the remaining actions. Example: for actions A with Duration 0 and then B with Duration
     * 200, A goes to sendIRMacro and the result is sendIR(B).
     */
    public int sendIRList(List list)
    {
        int rc = 1;
        if(irTransmitter != null)
        {
            try{
        		if(!lock.tryLock(3000L, TimeUnit.MILLISECONDS))
        			logger.error("Failed on lock in IControl.sendIRList...");
        		else
        		{
        			try{
        				// A null list throws here inside the try; the exception is logged and 1 is
        				// returned.
        				for(Iterator iterator = list.iterator(); iterator.hasNext();){
                            // createTypedArrayList produced a raw List, so each element is cast
                            // back to IRAction.
                            IRAction act = (IRAction)iterator.next();
                            // Actions with a positive Duration are single presses, followed by a
                            // 250 ms pause. All others go to the macro path with no pause.
                            if(act.Duration > 0){
                            	rc = sendIR(act);
                                try
                                {
                                    Thread.sleep(250L);
                                }
                                catch(InterruptedException exception)
                                {
                                    exception.printStackTrace();
                                    logger.logException(exception);
                                }
                            }else
                            {
                            	rc = sendIRMacro(act);
                            }				
        				}
        		    }
        			catch(Exception e)
                    {
            			e.printStackTrace();
                        logger.logException(e);
                    }finally
                    {
                        lock.unlock();	 
                    }	
                }		
        	}catch(InterruptedException e){
        		e.printStackTrace();
                logger.logException(e);
    		}            
        }
        
        return rc;
    }
    
    /**
     * Sends already built learned data; repeat and duraction are only logged.
     */
    public int sendIRWithLearnedData(byte[] data, int repeat, int duraction, boolean checkStatus){
    	// Returns 1 if the transmitter or data is null or the lock times out. Otherwise it returns
    	// sendRawIR's result, with checkStatus passed through.
    	int rc = 1;
    	logger.info(" --- sendIRWithLearnedData: "+repeat+" "+duraction+" "+checkStatus);
    	
    	if(irTransmitter != null){
    		try{
    			if(data != null){
            		if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
            			try{
    	                	rc = irTransmitter.sendRawIR(data, checkStatus);
    	                	logger.info(" --- sendIRWithLearnedData result = "+rc);
    				    }catch(Exception exception){
    				        exception.printStackTrace();
    				        logger.logException(exception);
    				    }finally{
    				            lock.unlock();
    				    }
    				}else
    				{
    					logger.error("Failed on lock in IControl.sendIRWithLearnedData...");
    				}
    			}
    			else
    			{
    				logger.error("No valid learned data is found!");
    			}	
    		}catch(InterruptedException e){
    				e.printStackTrace();
    	            logger.logException(e);
    		}
    	}             
        
        logger.debug("Control.sendIRPattern: " + rc);
    	return rc;
    }

    /**
     * Returns this object itself, so the stub and its binder are the same instance.
     */
    public IBinder asBinder()
    {
        return this;
    }

    /**
     * Resolves the label from the static KeyLabelTable by function code alone, with no device
     * context.
     */
    public String getFunctionNameById(int functionId)
    {
        return KeyLabelTable.getLabelName(functionId);
    }

    /**
     * Prefers the name stored on the device's own function. It falls back to the KeyLabelTable
     * label when the device, its function map or that entry is absent. If the lookup throws, the
     * exception is logged and rt keeps its initial value.
     */
    public String getFunctionName(int deviceId, int functionId)
    {
        String rt = "";
        BaseDevice dev = deviceStore.findDeviceById(deviceId);
        if(dev != null && dev.functions != null){
        	try
            {
                // functions is indexed by the function code passed in, and its entries are cast to
                // IRFunction.
                IRFunction function = (IRFunction)dev.functions.get(functionId);
                if(function != null)
                {
                    rt = function.Name;
                } else
                {
                    rt = getFunctionNameById(functionId);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                logger.logException(exception);
            }
        }else
        	rt = getFunctionNameById(functionId);
        
        return rt;
    }

    public void registerCallback(IControlCallback callback)
    {
        if(callback != null)
            deviceStore.registerCallback(callback);
    }

    public Device[] getDevices()
    {
        return deviceStore.getDevices();
    }

    /**
     * Builds one name per keycode, in order, using the device's function name where present and
     * the KeyLabelTable label otherwise. An exception partway through leaves the later slots null.
     * With no device or function map, the label table is used for every code. A null keycodes
     * array gives null either way.
     */
    public String[] getFunctionNames(int deviceId, int keycodes[])
    {
        String rt[] = null;
        BaseDevice dev = deviceStore.findDeviceById(deviceId);
        if(dev != null && keycodes != null && dev.functions != null){
        	rt = new String[keycodes.length];
            try
            {
            	for(int i = 0; i < keycodes.length; i++)
                {
                    IRFunction function = (IRFunction)dev.functions.get(keycodes[i]);
                    if(function != null)
                    {
                        rt[i] = function.Name;
                    } else
                    {
                        rt[i] = KeyLabelTable.getLabelName(keycodes[i]);
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                logger.logException(exception);
            }
        }else{
            rt = getNamesForCodes(keycodes);
        }        
        return rt;
    }

    /**
     * Null in gives null out, and an empty array gives an empty array.
     */
    public String[] getNamesForCodes(int keycodes[])
    {
        String rt[] = null;
        if(keycodes != null)
        {
            rt = new String[keycodes.length];
            for(int i = 0; i < keycodes.length; i++)
                rt[i] = KeyLabelTable.getLabelName(keycodes[i]);

        }
        return rt;
    }

    /**
     * Uses the same lock as the send paths. A stop request therefore waits up to 3 seconds behind
     * a send in progress and returns 1 if it cannot get in.
     */
    public int stopIR()
    {
    	int rc = 1;
    	logger.debug("Control.stopIR.");
        if(irTransmitter != null){
        	try{
        		if(lock.tryLock(3000L, TimeUnit.MILLISECONDS)){
        			try{
        				rc = irTransmitter.stopIR();
        			}catch(Exception exception){
        	            exception.printStackTrace();
        	            logger.logException(exception);
        			}finally{
        	            lock.unlock();
        	         }	
        		}
        		else
                {
                	logger.error("Failed on lock in IControl.stopIR...");
                }        		
        	}catch(InterruptedException e){
        		e.printStackTrace();
                logger.logException(e);
    		}
        }             
        
        logger.debug("Control.stopIR: " + rc);
        return rc;
    }

    /**
     * Macro counterpart of sendIR. ZipIR devices pass the function object to sendIRMacro. IR
     * devices send the codeset macro or, for a learned function, the stored pattern with 250 as
     * the last argument. AirCon and other types return 1. Returns 2 only for a missing function. A
     * missing device, null transmitter, lock timeout or missing learned record all leave 1.
     */
    public int sendIRMacro(IRAction action)
    {
        int rc = 1;
        if(irTransmitter != null)
        {
            BaseDevice dev = findDevice(action.DeviceId);
            if(dev != null)
            {
                try
                {
                    IRFunction dfunc = dev.getFunction(action.Function);
                    if(dfunc != null)
                    {
                        // There are no braces here: the try/finally is the body of this if, and
                        // the else below belongs to it.
                        if(lock.tryLock(3000L, TimeUnit.MILLISECONDS))
                            try
                            {
                                switch(dev.getDeviceType())
                                {
                                default:
                                    rc = 1;
                                    break;

                                case ZipIR: 
                                	rc = irTransmitter.sendIRMacro((ZipIRFunction)dfunc); break;
                                case IR:
                                	if(!dfunc.IsLearned){
                                		rc = irTransmitter.sendMacro(dev.codesetId, action.Function);
                                	}else
                                    {
                                        LearnRecord learned = deviceStore.getLearnedRecord(dfunc.LearnedCode);
                                        if(learned != null)
                                        {
                                            rc = irTransmitter.sendIRMacroPattern(dev.codesetId, dfunc.LearnedCode, learned.learnData, 250);
                                        } else
                                        {
                                        	logger.error("LearnRecord is not FOUND: " + dfunc.LearnedCode + " - " + dfunc.Id);
                                        }
                                    }
                                	 break;
                                }
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                                logger.logException(exception);
                            }
                            finally
                            {
                                lock.unlock();
                            }
                        else
                        	logger.error("Failed on lock in IControl.sendIRMacro...");
                    } else
                    {
                        logger.error("Function is not found: " + action.Function);
                        rc = 2;
                    }
                }
                catch(InterruptedException exception)
                {
                    exception.printStackTrace();
                    logger.logException(exception);
                }
            }
        }
        return rc;
    }

    /**
     * Delegates to the static NameTable, so no device needs to exist.
     */
    public String getDeviceTypeName(int typeId)
    {
        return NameTable.getName(typeId);
    }

    public void unregisterCallback(IControlCallback callback)
    {
        // A null callback is ignored instead of being passed to the store.
        if(callback != null)
            deviceStore.unregisterCallback(callback);
    }

    public int getDeviceCount()
    {
        return deviceStore.getDeviceCount();
    }

	@Override
	public String getInterfaceDescriptor() {
		// Returns the same token that every onTransact branch checks with enforceInterface.
		return DESCRIPTOR;		
	}	

    /**
     * Dispatches incoming Binder calls. It is synchronized, so only one transaction runs at a time
     * on this object. Each known branch first checks the interface token. It then reads arguments
     * in the order the client wrote them and writes writeNoException before the result. Unknown
     * codes go to Binder's own onTransact, whose return value becomes the result.
     */
    @Override
    public synchronized boolean onTransact(int code, Parcel aData, Parcel aReply, int flags)
        throws RemoteException
    {
        boolean result = true;
        logger.debug("------ IControl API: " + code);
        switch(code)
        {
        default:
            result = super.onTransact(code, aData, aReply, flags);
            break;

        case TRANSACTION_sendIR:
        {
        	aData.enforceInterface(DESCRIPTOR);
            IRAction _arg0 = null;
            // A leading int of 0 marks a null Parcelable and leaves the argument null; any other
            // value means an IRAction follows.
            if(aData.readInt() != 0){
            	_arg0 = IRAction.CREATOR.createFromParcel(aData);
            }
            int _result5 = sendIR(_arg0);
            aReply.writeNoException();
            aReply.writeInt(_result5);	

        }
        break;

        case TRANSACTION_sendIRMacro:
        {
        	aData.enforceInterface(DESCRIPTOR);
            IRAction _arg0_1 = null;
            if(aData.readInt() != 0){
            	_arg0_1 = IRAction.CREATOR.createFromParcel(aData);
            }
            int _result13 = sendIRMacro(_arg0_1);
            aReply.writeNoException();
            aReply.writeInt(_result13);	
        }
        break;

        case TRANSACTION_sendIRList:
        {	
        	aData.enforceInterface(DESCRIPTOR);
            // The client must write the list with the matching writeTypedList for this read to
            // line up.
            List _arg0_2 = aData.createTypedArrayList(IRAction.CREATOR);
            int _result9 = sendIRList(_arg0_2);
            aReply.writeNoException();
            aReply.writeInt(_result9);	
        }
        break;

        case TRANSACTION_stopIR:
        {
        	aData.enforceInterface(DESCRIPTOR);
            int _result8 = stopIR();
            aReply.writeNoException();
            aReply.writeInt(_result8);	
        }
        break;

        case TRANSACTION_getDeviceTypeName:
        {
        	aData.enforceInterface(DESCRIPTOR);
            String _result7 = getDeviceTypeName(aData.readInt());
            aReply.writeNoException();
            aReply.writeString(_result7);	
        }
        break;

        case TRANSACTION_getFunctionNameById:
        {
        	aData.enforceInterface(DESCRIPTOR);
            String _result6 = getFunctionNameById(aData.readInt());
            aReply.writeNoException();
            aReply.writeString(_result6);	
        }
        break;

        case TRANSACTION_getNamesForCodes:
        {
        	aData.enforceInterface(DESCRIPTOR);
            String _result1[] = getNamesForCodes(aData.createIntArray());
            aReply.writeNoException();
            aReply.writeStringArray(_result1);	
        }
        break;

        case TRANSACTION_getDevices:
        {
        	aData.enforceInterface(DESCRIPTOR);
            Device _result4[] = getDevices();
            aReply.writeNoException();
            // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, and the client reads the array back with
            // the matching typed-array read.
            aReply.writeTypedArray(_result4, 1);	
        }
        break;

        case TRANSACTION_getDeviceCount:
        {
        	aData.enforceInterface(DESCRIPTOR);
            int _result3 = getDeviceCount();
            aReply.writeNoException();
            aReply.writeInt(_result3);	
        }
        break;

        case TRANSACTION_getDevice:
        {
        	aData.enforceInterface(DESCRIPTOR);
            Device _result2 = getDevice(aData.readInt());
            aReply.writeNoException();
            // A presence int is written before the object, so the client reads 0 as no device.
            if(_result2 != null)
            {
                aReply.writeInt(1);
                _result2.writeToParcel(aReply, 1);
            } else
            {
                aReply.writeInt(0);
            }
        }
        break;

        case TRANSACTION_registerCallback:
        {	
        	aData.enforceInterface(DESCRIPTOR);
            // The callback arrives as a binder and is wrapped in its interface proxy before it
            // reaches the device store.
            IControlCallback _arg0_3 = IControlCallback.Stub.asInterface(aData.readStrongBinder());
            registerCallback(_arg0_3);
            aReply.writeNoException();	
        }
        break;

        case TRANSACTION_unregisterCallback:
        {	
        	aData.enforceInterface(DESCRIPTOR);
            IControlCallback _arg0_4 = IControlCallback.Stub.asInterface(aData.readStrongBinder());
            unregisterCallback(_arg0_4);
            aReply.writeNoException();	
        }
        break;
        
        case TRANSACTION_getAirConStatus:
        {
        	aData.enforceInterface(DESCRIPTOR);
            int _result72 = getAirConStatus();
            aReply.writeNoException();
            aReply.writeInt(_result72);	
        }
        break;
        
        case TRANSACTION_getFunctionName:
        {
        	aData.enforceInterface(DESCRIPTOR);
            int _arg0_5 = aData.readInt();
            int _arg1 = aData.readInt();
            String _result73 = getFunctionName(_arg0_5, _arg1);
            aReply.writeNoException();
            aReply.writeString(_result73);	
        }
        break;
        
        case TRANSACTION_getFunctionNames:
        {
        	aData.enforceInterface(DESCRIPTOR);
            String _result71[] = getFunctionNames(aData.readInt(), aData.createIntArray());
            aReply.writeNoException();
            aReply.writeStringArray(_result71);	
        }
        break;
        case TRANSACTION_registerStateCallback:
        {
        	aData.enforceInterface(DESCRIPTOR);
            int accId = aData.readInt();
           
            IACStateChangedCallback callback = IACStateChangedCallback.Stub.asInterface(aData.readStrongBinder());
            // Registration goes straight to the CodesetLibrary singleton. Its result is returned
            // to the caller and, when a setup service exists, also recorded on the service that
            // getAirConStatus queries.
            int _result8 = CodesetLibrary.getInstance().registerStateCallback(accId,callback);
            aReply.writeNoException();
            aReply.writeInt(_result8);	
            if (deviceStore.getSetupService() != null)
                deviceStore.getSetupService().setLastStatus(_result8);
        }
        break;
        case TRANSACTION_getAirConDevices:
        {
        	aData.enforceInterface(DESCRIPTOR);
            // Air-con devices come directly from the device store, with no transmitter check.
            AirConDevice _result8[] = deviceStore.getAirConDevices();
            aReply.writeNoException();
            aReply.writeTypedArray(_result8, 1);	
        }
        break;
        case TRANSACTION_sendIRPattern:
        {	
        	aData.enforceInterface(DESCRIPTOR);
        	int deviceId = aData.readInt();
        	int arr[] = aData.createIntArray();
            int _result10 = sendIRPattern(deviceId,arr);
            aReply.writeNoException();
            aReply.writeInt(_result10);
            logger.debug("------ IControl API: sendIRPattern done");
        }
        break;
        case TRANSACTION_executeAirConState:
        {	
        	aData.enforceInterface(DESCRIPTOR);
        	IRAction action = null;
        	if(aData.readInt() != 0){
        		action = IRAction.CREATOR.createFromParcel(aData);
        	}
            int _result10 = executeAirConState(action);
            aReply.writeNoException();
            aReply.writeInt(_result10);	
        }
        break;
        }
        return result;
    }

    /**
     * onTransact matches on these codes alone after the interface check, so clients must send the
     * same numbers; renumbering one breaks existing callers.
     */
    static final int TRANSACTION_sendIR = 1;
    static final int TRANSACTION_sendIRMacro = 2;
    static final int TRANSACTION_sendIRList = 3;
    static final int TRANSACTION_stopIR = 4;
    static final int TRANSACTION_getDeviceTypeName = 5;
    static final int TRANSACTION_getFunctionNameById = 6;
    static final int TRANSACTION_getNamesForCodes = 7;
    static final int TRANSACTION_getDevices = 8;
    static final int TRANSACTION_getDeviceCount = 9;
    static final int TRANSACTION_getDevice = 10;
    static final int TRANSACTION_registerCallback = 11;
    static final int TRANSACTION_unregisterCallback = 12;
    static final int TRANSACTION_getAirConStatus = 13;
    static final int TRANSACTION_getFunctionName = 14;
    static final int TRANSACTION_getFunctionNames = 15;
    static final int TRANSACTION_registerStateCallback = 16;
    static final int TRANSACTION_getAirConDevices = 17;
    static final int TRANSACTION_sendIRPattern = 18;
    static final int TRANSACTION_executeAirConState = 19;
    /**
     * Interface token that every branch checks with enforceInterface and that
     * getInterfaceDescriptor returns.
     */
    public static String DESCRIPTOR = "";
    private static final long LOCK_TIMEOUT_MS = 3000L;
    private DeviceManager deviceStore = null;
    private IrBlaster irTransmitter = null;
    /**
     * The single lock shared by every path that drives the transmitter. It is always taken with a
     * 3000 ms tryLock and released in finally. Because it is reentrant, a thread that already
     * holds it can take it again, which sendIRList relies on.
     */
    final Lock lock = new ReentrantLock();
    private Logger logger = null;
}
