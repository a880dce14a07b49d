/*
 * Supplies the on-premise database handles by looking up named beans through BeanUtil.lookup and
 * caching each result in a static field, so every instance of the class shares the same objects.
 * The first successful lookup fills a field and later calls return it; a failed lookup is logged
 * and yields null, leaving the field empty so the next call tries again. getPersistenceObject,
 * getCachedWritePersistence and the DBSync fallback all end in the ordinary "Persistence" bean.
 */
package com.calvodex.ads.fw.onpremise.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.ads.fw.common.db.ADSRelationalAPI;
import com.calvodex.ads.fw.common.db.DBAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

    public class OnPremDBImpl implements DBAdapter{

    	/**
    	 * Every instance writes to the shared "ADSLogger" logger rather than a per-class one.
    	 */
    	private static Logger out = Logger.getLogger("ADSLogger");

    	/**
    	 * Static, so one cached handle serves all instances; nothing in this class clears these
    	 * fields once they are set.
    	 */
    	private static Persistence persistence = null;

    	private static Persistence persistenceLite = null;

    	private static Persistence dbSyncPersistence = null;

    	private static CustomViewManager customViewManager = null;

    	private static ReadOnlyPersistence cachedPersistence = null;

    	private static ADSRelationalAPI relationalAPI = null;

    	/**
    	 * Empty varargs or a leading false select the ordinary Persistence bean; only a leading
    	 * true routes to the "DBSyncPersistence" bean.
    	 */
    	@Override
    	public Persistence getPersistenceObject(boolean... useDBSyncPersistence){
    		if(useDBSyncPersistence.length>0 && useDBSyncPersistence[0]){
    			return getPersistence("DBSyncPersistence");
    		}
    		return getPersistence();
    	}
    	@Override
    	public Persistence getPersistence(String... args){
    		// The name is matched case-insensitively and any arguments after the first are
    		// ignored.
    		if (args.length>0 && args[0].equalsIgnoreCase("DBSyncPersistence")){
    			if(dbSyncPersistence != null){
    				return dbSyncPersistence;
    			}
    			try{
    				dbSyncPersistence = (Persistence)BeanUtil.lookup("DBSyncPersistence");
    				return dbSyncPersistence;
    			}catch (Exception e) {
    				// A failed DBSync lookup does not return null here; control falls through and
    				// the caller gets the ordinary Persistence instead.
    				out.log(Level.INFO," ",e);
    			}
    		}
    		if(persistence != null){
    			return persistence;
    		}
    		try{
    			persistence = (Persistence)BeanUtil.lookup("Persistence");
    			return persistence;
    		}
    		catch (Exception e) {
    			out.log(Level.INFO, "Exception in getPersistence", e);
    		}
    		// Reached only when the "Persistence" lookup throws; the field stays null, so the next
    		// call repeats the lookup.
    		return null;
    	}
    	@Override
    	public Persistence getPersistenceLiteObject(String... args){
    		try{
    			if(persistenceLite != null){
    				return persistenceLite;
    			}
    			persistenceLite = (Persistence)BeanUtil.lookup("PurePersistenceLite");
    			return persistenceLite;
    		}
    		catch (Exception e) {
    			out.log(Level.SEVERE, "Exception in getPersistenceLiteObject", e);
    		}
    		return null;
    	}
    	@Override
    	public CustomViewManager getCustomViewManager(String... args){
    		try{
    			if(customViewManager != null){
    				return customViewManager;
    			}
    			customViewManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
    			return customViewManager;
    		}
    		catch (Exception e) {
    			out.log(Level.SEVERE, "Exception in getCustomViewManager", e);
    		}
    		return null;
    	}
    	@Override
    	public ReadOnlyPersistence getCachedReadPersistence(String... args){
    		try{
    			if(cachedPersistence != null){
    				return cachedPersistence;
    			}
    			cachedPersistence = (ReadOnlyPersistence)BeanUtil.lookup("PureCachedPersistence");
    			return cachedPersistence;
    		}
    		catch(Exception e){
    			out.log(Level.SEVERE, "Exception while getting cached persistence", e);
    		}
    		return null;
    	}
    	/**
    	 * No separate bean backs cached writes: this returns exactly what getPersistence() with no
    	 * arguments returns.
    	 */
    	@Override
    	public Persistence getCachedWritePersistence(String... args){
    		return getPersistence();
    	}
    	
    	/**
    	 * Caches the ADSRelationalAPI bean itself but returns its getContextualApi() result on
    	 * every call, including the first, so callers never receive the cached bean directly.
    	 */
    	@Override
    	public RelationalAPI getRelationalApi(String... args){
    		if(relationalAPI != null){
    			return relationalAPI.getContextualApi();
    		}
    		try{
    			relationalAPI = (ADSRelationalAPI)BeanUtil.lookup("ADSRelationalAPI");
    			return relationalAPI.getContextualApi();
    		}
    		catch (Exception e) {
    			out.log(Level.INFO, "Exception in getRelationalApi", e);
    		}
    		return null;
    	}


    }
