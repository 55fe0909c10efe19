/*
 * Keeps one synchronized singleton tying together parsed codesets, per-device AirConEngine state
 * machines, the IR blaster and remote state callbacks. Codesets are parsed once and shared by
 * content through the codesets list; engines are keyed by device id, and active names the engine
 * that presses go to. A press snapshots the active engine's values, applies the function, builds
 * the IR data and rolls back on failure. loadFunction then sends the data and broadcasts, while
 * getFunctionData leaves both to the caller and to release. status moves between idle, active and
 * pending, and release writes pending states to the device configs before the device list is
 * saved.
 */
package com.elvora.codeset;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.elvora.control.AirConState;
import com.elvora.control.AirConWidgetStatus;
import com.elvora.control.IACStateChangedCallback;
import com.elvora.control.StatusCodes;
import com.elvora.control.core.AirConDeviceConfig;
import com.elvora.control.core.DeviceManager;
import com.elvora.control.core.IrBlaster;
import com.elvora.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Java side of the AC codeset engine. Parses AC codesets (see {@link CodesetDescriptor}) and keeps
 * one state machine per AC device. The library works on one AC device at a time, the active one:
 * the device last looked up for a function (AirConDeviceConfig.getFunction), registered for state
 * callbacks, or just added; the codeset on trial in setup (attachPair) while it is tried.
 * A function press changes the active device's states; loadFunction sends its frame and tells the
 * callbacks registered for the device at once, while a press of getFunctionData, whose frame the
 * caller sends, is told at release().
 * release() then saves the changed states into the device configs, where they expire after
 * getExpiry() milliseconds.
 */
public class CodesetLibrary {
    /**
     * With the default of 24 hours, expiry starts at 86,400,000 ms.
     */
    private static final long HOUR_MS = 3600000L;
    private static final int DEFAULT_EXPIRY_HOURS = 24;
    /** No AC device or codeset to work on */
    private static final int RESULT_NO_DEVICE = 1;
    /** The AC device is not known */
    private static final int RESULT_NOT_FOUND = 2;

    private static CodesetLibrary instance = null;

    private long expiry = DEFAULT_EXPIRY_HOURS * HOUR_MS;
    /** Loaded codesets, in loading order (removeCodeset takes an index into it) */
    private final List<CodesetDescriptor> codesets = new ArrayList<>();
    /** State machines by device id; id 0 is the codeset on trial in setup */
    private final Hashtable<Integer, AirConEngine> engines = new Hashtable<>();
    /**
     * Every press goes to this engine. It is null until a device is selected, registered, stored
     * or paired, and it is cleared when the trial engine is dropped.
     */
    private AirConEngine active = null;
    /** STATUS_IDLE: no active device, STATUS_ACTIVE: one, STATUS_PENDING: states not yet saved */
    private int status = StatusCodes.STATUS_IDLE;
    /** Callbacks, each with the id of its AC device as cookie */
    private final RemoteCallbackList<IACStateChangedCallback> callbacks = new RemoteCallbackList<>();
    /** The last press of getFunctionData, not yet released: its device and function */
    private AirConEngine pressed = null;
    /**
     * This id is passed to the callbacks as the function number when release reports the press.
     */
    private int pressedFunction = 0;

    private CodesetLibrary() {
    }

    /**
     * This locks on the class, while the instance methods lock the instance.
     */
    public static synchronized CodesetLibrary getInstance() {
        if (instance == null) {
            instance = new CodesetLibrary();
        }
        return instance;
    }

    /**
     * Saves the states changed since the last release into their device configs and stores the
     * device list.
     */
    public static void release() {
        CodesetLibrary library;
        // Only reading the singleton takes the class lock; commitStates takes the instance lock,
        // and saveDevices runs after that lock is released.
        synchronized (CodesetLibrary.class) {
            library = instance;
        }
        if (library != null && library.commitStates()) {
            DeviceManager manager = DeviceManager.getInstance();
            if (manager != null) {
                manager.saveDevices();
            }
        }
    }

    /**
     * @return true when a stored device got new saved states
     */
    private synchronized boolean commitStates() {
        boolean changed = false;
        // The held press is reported first because statesChanged may raise status to pending,
        // which the check below must see. Clearing pressed means each press is reported only once.
        if (pressed != null) {
            statesChanged(pressed, pressedFunction);
            pressed = null;
        }
        if (status == StatusCodes.STATUS_PENDING) {
            for (AirConEngine engine : engines.values()) {
                // The trial engine (id 0) and engines without a config are never saved. Every
                // engine's flag is still cleared, so the next release saves only newer changes.
                if (engine.dirty && engine.deviceId != 0 && engine.config != null) {
                    engine.config.setSavedStates(engine.encodeStates(), expiry);
                    changed = true;
                }
                engine.dirty = false;
            }
        }
        // Pending always ends here, becoming active or idle depending on whether a device is
        // selected.
        status = (active != null) ? StatusCodes.STATUS_ACTIVE : StatusCodes.STATUS_IDLE;
        return changed;
    }

    /**
     * Presses a function on the active AC device and returns the IR data (ZipIR bytes) that
     * carries the states after the press. The callbacks are told the new states at release(),
     * once the caller has sent the data.
     * @param functionType Function type (AirConStateMapper numbers), logged only
     * @param functionId Function id within the codeset
     * @return IR data, or null when there is no active device or the function is unknown or
     * disabled
     */
    public synchronized byte[] getFunctionData(int functionType, int functionId) {
        if (active == null) {
            Logger.getInstance().error("AirCon: no active device for function " + functionId);
            return null;
        }
        // The snapshot lets a press whose IR data cannot be built leave values and dirty as they
        // were.
        int[] before = active.values.clone();
        boolean wasDirty = active.dirty;
        int rc = active.apply(functionId);
        if (rc != AirConEngine.RESULT_OK) {
            Logger.getInstance().error("AirCon: function " + functionId + " (type " + functionType + ") refused: " + rc);
            return null;
        }
        byte[] data = active.buildIrData(functionId);
        if (data == null) {
            Logger.getInstance().error("AirCon: no IR data for function " + functionId);
            active.restore(before, wasDirty);
            return null;
        }
        if (active.dirty) {
            status = StatusCodes.STATUS_PENDING;
        }
        // Only the latest press is held. A second call before release replaces it, so callbacks
        // hear only the last function, though the states they get include every press.
        pressed = active;
        pressedFunction = functionId;
        return data;
    }

    /**
     * Applies a function to the states of the active AC device and sends, once, the IR frame that
     * carries the states after it through the blaster; the states stay as they were when the
     * frame cannot be sent.
     * @return 0 when applied and sent, 1 with no active device or when the frame cannot be
     * sent, 2 for an unknown function, 3 for a function disabled in the current states
     */
    public synchronized int loadFunction(int functionType, int functionId) {
        if (active == null) {
            Logger.getInstance().error("AirCon: no active device for function " + functionId);
            return RESULT_NO_DEVICE;
        }
        int[] before = active.values.clone();
        boolean wasDirty = active.dirty;
        int rc = active.apply(functionId);
        if (rc != AirConEngine.RESULT_OK) {
            Logger.getInstance().error("AirCon: function " + functionId + " (type " + functionType + ") refused: " + rc);
            return rc;
        }
        byte[] data = active.buildIrData(functionId);
        DeviceManager manager = DeviceManager.getInstance();
        IrBlaster driver = (manager != null) ? manager.getDriver() : null;
        // A count of 1 asks for a single send. A nonzero return, missing data and a missing
        // blaster all roll the press back and are reported as 1.
        if (data == null || driver == null
                || driver.sendIRMacroPattern(active.getCodesetName(), Short.valueOf((short) 1), data) != 0) {
            Logger.getInstance().error("AirCon: function " + functionId + " not sent");
            active.restore(before, wasDirty);
            return RESULT_NO_DEVICE;
        }
        // Reached only after a successful send, so callbacks never hear of states the device did
        // not receive.
        statesChanged(active, functionId);
        return rc;
    }

    private void statesChanged(AirConEngine engine, int functionId) {
        if (engine.dirty) {
            status = StatusCodes.STATUS_PENDING;
        }
        AirConState[] states = engine.getStates();
        AirConWidgetStatus[] widgets = engine.getWidgets();
        // beginBroadcast must always be paired with finishBroadcast, hence the finally. The cookie
        // filters out callbacks of other devices, and a failing callback is logged without
        // stopping the others.
        int count = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                Object cookie = callbacks.getBroadcastCookie(i);
                if (cookie instanceof Integer && ((Integer) cookie).intValue() == engine.deviceId) {
                    try {
                        callbacks.getBroadcastItem(i).statesChanged(functionId, states, widgets);
                    } catch (RemoteException e) {
                        Logger.getInstance().logException(e);
                    }
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }

    /**
     * Makes an AC device the active one and registers a callback for its state changes; the
     * callback is told the current states at once (function number 0). A null callback only
     * selects the device.
     * @return 0, 1 when the device's codeset cannot be read, 2 for an unknown device
     */
    public synchronized int registerStateCallback(int acDeviceId, IACStateChangedCallback callback) {
        AirConEngine engine = engines.get(acDeviceId);
        DeviceManager manager = DeviceManager.getInstance();
        // With a device manager, the manager's config decides. A device it no longer knows loses
        // its engine, and a different config object for the same id gets a new engine, which takes
        // the config's unexpired saved states. Without a manager, any cached engine is used as it
        // is.
        if (manager != null) {
            AirConDeviceConfig config = manager.getAirConDevice(acDeviceId);
            if (config == null) {
                engine = null;
                engines.remove(acDeviceId);
            } else if (engine == null || engine.config != config) {
                engine = createEngine(acDeviceId, config);
                if (engine == null) {
                    return RESULT_NO_DEVICE;
                }
            }
        }
        if (engine == null) {
            Logger.getInstance().error("AirCon device not found: " + acDeviceId);
            return RESULT_NOT_FOUND;
        }
        activate(engine);
        if (callback != null) {
            // statesChanged filters callbacks by this device-id cookie.
            callbacks.register(callback, Integer.valueOf(acDeviceId));
            try {
                // Calling the callback directly rather than broadcasting means only the new
                // callback is told.
                callback.statesChanged(0, engine.getStates(), engine.getWidgets());
            } catch (RemoteException e) {
                Logger.getInstance().logException(e);
            }
        }
        return 0;
    }

    /**
     * Makes an AC device config the active device, building its state machine from the codeset
     * it holds (and its saved states) when the library has none for it yet.
     */
    public synchronized void select(AirConDeviceConfig config) {
        if (config != null) {
            AirConEngine engine = engines.get(config.id);
            // Configs are compared by identity: a new config object for the same id replaces the
            // engine, together with any changes it had not yet saved.
            if (engine == null || engine.config != config) {
                engine = createEngine(config.id, config);
            }
            if (engine != null) {
                activate(engine);
            }
        }
    }

    private void activate(AirConEngine engine) {
        active = engine;
        // A pending status stays pending, so release still saves the previous device's changes.
        if (status == StatusCodes.STATUS_IDLE) {
            status = StatusCodes.STATUS_ACTIVE;
        }
    }

    private AirConEngine createEngine(int deviceId, AirConDeviceConfig config) {
        // The config's descriptor bytes are preferred, with its data as the fallback.
        byte[] bytes = config.descriptor;
        if (bytes == null || bytes.length == 0) {
            bytes = config.data;
        }
        CodesetDescriptor descriptor = null;
        for (CodesetDescriptor d : codesets) {
            // Reusing a kept codeset with the same bytes lets all devices of one codeset share a
            // single parsed descriptor.
            if (sameData(d, bytes)) {
                descriptor = d;
                break;
            }
        }
        if (descriptor == null) {
            // Otherwise the bytes are parsed and kept under the config's codesetId.
            descriptor = loadDescriptor(bytes, config.codesetId, true);
        }
        if (descriptor == null) {
            Logger.getInstance().error("AirCon device without a readable codeset: " + deviceId);
            return null;
        }
        // A shared descriptor keeps the config of the device that claimed it first; only an
        // unclaimed descriptor, or one already claimed by this id, takes the new config.
        if (descriptor.config == null || descriptor.config.id == deviceId) {
            descriptor.config = config;
        }
        AirConEngine engine = new AirConEngine(deviceId, descriptor, config);
        engines.put(deviceId, engine);
        return engine;
    }

    /**
     * @param hours Hours saved AC states stay valid
     */
    public synchronized void setExpiry(int hours) {
        // Negative hours count as 0, and 48 gives 172,800,000 ms. The int-times-long product is a
        // long, so any int hour count fits.
        expiry = Math.max(hours, 0) * HOUR_MS;
    }

    /**
     * @return Time saved AC states stay valid, in milliseconds
     */
    public synchronized long getExpiry() {
        return expiry;
    }

    /**
     * Parses an AC codeset and keeps it in the library's codeset list.
     */
    public CodesetDescriptor loadDescriptor(byte[] data, String name) {
        return loadDescriptor(data, name, true);
    }

    /**
     * Parses an AC codeset.
     * @param keep Whether the library keeps it in its codeset list under the name
     * @return The codeset, or null when the data is not a well-formed AC codeset
     */
    public synchronized CodesetDescriptor loadDescriptor(byte[] data, String name, boolean keep) {
        CodesetDescriptor descriptor = null;
        try {
            // Only an IllegalArgumentException from read becomes a null result, and only a
            // successfully parsed codeset is kept.
            descriptor = CodesetDescriptor.read(data, name);
            Logger.getInstance().debug("AirCon codeset loaded: " + name + " - " + descriptor.brand + " " + descriptor.model);
            if (keep) {
                attach(name, descriptor);
            }
        } catch (IllegalArgumentException e) {
            Logger.getInstance().error("AirCon codeset " + name + " not loaded: " + e.getMessage());
        }
        return descriptor;
    }

    /**
     * Keeps the codeset of a newly stored AC device and makes that device the active one, in the
     * codeset's default states.
     */
    public synchronized void storeDescriptor(int deviceId, CodesetDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        AirConDeviceConfig config = descriptor.config;
        // With no config on the descriptor, the manager's config for this id is used and recorded
        // on the descriptor.
        if (config == null && DeviceManager.getInstance() != null) {
            config = DeviceManager.getInstance().getAirConDevice(deviceId);
            descriptor.config = config;
        }
        if (!codesets.contains(descriptor)) {
            codesets.add(descriptor);
        }
        // Replaces any engine under this id; the constructor takes the config's unexpired saved
        // states when there are any.
        AirConEngine engine = new AirConEngine(deviceId, descriptor, config);
        engines.put(deviceId, engine);
        activate(engine);
    }

    /**
     * Keeps a codeset in the library's codeset list under a name, replacing one kept under the
     * same name.
     */
    public synchronized void attach(String codeset, CodesetDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        // A null or empty name neither renames the codeset nor drops others, but the codeset is
        // still kept.
        if (codeset != null && codeset.length() > 0) {
            descriptor.name = codeset;
            for (Iterator<CodesetDescriptor> it = codesets.iterator(); it.hasNext();) {
                CodesetDescriptor d = it.next();
                // Other codesets kept under the same name leave the list; engines that already use
                // them keep them.
                if (d != descriptor && codeset.equals(d.name)) {
                    it.remove();
                }
            }
        }
        if (!codesets.contains(descriptor)) {
            codesets.add(descriptor);
        }
    }

    /**
     * Pairs a codeset on trial with its (not stored) AC device config and makes the pair the
     * active device, in the codeset's default states.
     */
    public synchronized void attachPair(String codeset, CodesetDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }
        if ((descriptor.name == null || descriptor.name.length() == 0) && codeset != null) {
            descriptor.name = codeset;
        }
        AirConDeviceConfig config = descriptor.config;
        // Without a config the pair goes into the trial slot, id 0; with a config it goes under
        // the config's id.
        int deviceId = 0;
        if (config != null) {
            deviceId = config.id;
            // Giving the config the binary lets createEngine later find this codeset by content
            // once the device is stored.
            if (config.descriptor == null) {
                config.descriptor = descriptor.data;
            }
        }
        AirConEngine engine = new AirConEngine(deviceId, descriptor, config);
        engines.put(deviceId, engine);
        activate(engine);
    }

    /**
     * Drops the kept codesets no AC device uses.
     */
    public synchronized void flush() {
        for (Iterator<CodesetDescriptor> it = codesets.iterator(); it.hasNext();) {
            // A codeset counts as in use while any engine, the trial engine included, holds it.
            if (!isInUse(it.next())) {
                it.remove();
            }
        }
    }

    private boolean isInUse(CodesetDescriptor descriptor) {
        for (AirConEngine engine : engines.values()) {
            if (engine.descriptor == descriptor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the codeset on trial (and any kept codeset) made from this codeset binary.
     */
    public synchronized void releaseDescriptor(byte[] descriptor) {
        if (descriptor == null) {
            return;
        }
        for (Iterator<Map.Entry<Integer, AirConEngine>> it = engines.entrySet().iterator(); it.hasNext();) {
            AirConEngine engine = it.next().getValue();
            // Only the trial engine is dropped. Stored devices with the same bytes keep their
            // engines, and so the codeset stays kept.
            if (engine.deviceId == 0 && sameData(engine.descriptor, descriptor)) {
                it.remove();
                if (active == engine) {
                    active = null;
                }
            }
        }
        for (Iterator<CodesetDescriptor> it = codesets.iterator(); it.hasNext();) {
            CodesetDescriptor d = it.next();
            if (sameData(d, descriptor) && !isInUse(d)) {
                it.remove();
            }
        }
        updateStatus();
    }

    private static boolean sameData(CodesetDescriptor d, byte[] data) {
        // The reference check is a shortcut; Arrays.equals compares contents and is also true when
        // both are null.
        return d.data == data || Arrays.equals(d.data, data);
    }

    /**
     * Drops the kept codeset at an index of the codeset list, and the codeset on trial when it is
     * that one. Stored AC devices keep their own state machines.
     */
    public synchronized void removeCodeset(int index) {
        if (index < 0 || index >= codesets.size()) {
            Logger.getInstance().error("AirCon codeset index out of range: " + index);
            return;
        }
        // Codesets after this one move down one index.
        CodesetDescriptor removed = codesets.remove(index);
        AirConEngine trial = engines.get(0);
        // Only the trial engine is checked, so stored devices keep their state machines and the
        // removed descriptor.
        if (trial != null && trial.descriptor == removed) {
            engines.remove(0);
            if (active == trial) {
                active = null;
            }
        }
        updateStatus();
    }

    private void updateStatus() {
        // Only active drops to idle; pending is left alone so release still saves the changed
        // states.
        if (active == null && status == StatusCodes.STATUS_ACTIVE) {
            status = StatusCodes.STATUS_IDLE;
        }
    }
}
