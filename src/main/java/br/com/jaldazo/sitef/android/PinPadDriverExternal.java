/*
 * Base for external pin pad drivers: it reports fixed features and caches a version string per
 * device in a map shared by all instances, keyed by the id each subclass builds.
 */
package br.com.jaldazo.sitef.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementacao generica de driver para PinPad externo.
 * 
 */
public abstract class PinPadDriverExternal implements IPinPadDriver {

    // Referencia ao PinPadCtrl
    protected final PinPadCtrl pinpad;
    protected Context context;

    /**
     * Static, so entries outlive any single driver instance.
     */
    private final static Map<String, String> bcVersionCache = new HashMap<String, String>();  
    
    /**
     * Construtor basico
     * 
     * @param _pinpad PinPadCtrl relacionado
     */
    PinPadDriverExternal(Context _context, PinPadCtrl _pinpad) {
        pinpad = _pinpad;
        context = _context;
    }
    
    static void loadLastBcVersion(Context context) {
    }
    
    static void saveLastBcVersion(Context context, String deviceId, String bcVersion) {
    }

    @Override
    public PinPadDriverFeatures getFeatures() {
      return new PinPadDriverFeatures(AbecsSupportLevel.ABECS_SUPPORT_2_ENCRYPTED, false);
    }
    
    abstract protected String getCurrentDeviceUniqueId();

    @Override
    public String getCurrentBcVersion() {
    	// Null when the subclass has no device id or nothing was stored for that id.
    	String deviceId = getCurrentDeviceUniqueId();
    	return deviceId != null
    			? bcVersionCache.get(deviceId)
    			: null;
    }

    @Override
    public void setCurrentBcVersion(String bcVersion) {
    	String deviceId = getCurrentDeviceUniqueId();
    	// With no device id, the version is neither saved nor cached.
    	if (deviceId != null) {
    		saveLastBcVersion(context, deviceId, bcVersion);    	
    		bcVersionCache.put(deviceId, bcVersion);
    	}
    }    
}
