/*
 * Abstract base for device libraries that loads a Configuration, starts the static Logger and
 * builds the Communication object through which sessions are opened. Each constructor follows the
 * same order: get the configuration, initialize the Logger, call the subclass hooks setDriverModel
 * and setAllWaitingTimes, then pass the model and an "extend" map to Communication. Afterwards it
 * can attach a CommunicationHandler, start a ConfigWatcher for file-based setups and register with
 * the static aliBaseLib. The updateConfigure overloads rebuild the pool through HsmPoolUpdater
 * under the instance lock. finalize releases comm, log and conf, and the constructors call it
 * after a failure.
 */
package cn.torbenia.common.hsm;

import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.CommunicationHandler;
import cn.torbenia.net.ConfigWatcher;
import cn.torbenia.net.HsmPoolUpdater;
import cn.torbenia.net.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

public abstract class BaseHardLib{
	/**
	 * Set only by the subclass in setDriverModel, then passed to Communication and copied to
	 * comm.model.
	 */
	protected String driverModel;
	protected Communication comm;
	public Logger log;
	protected Configuration conf;
	
    /**
     * Read once into the "extend" map under the key "allWaitingTimes". It stays 0 unless a
     * subclass overrides the hook below.
     */
    protected int allWaitingTimes = 0;
    protected void setAllWaitingTimes(){
       //子类可覆盖，默认保持0
    }	
    
	/**
	 * Leaves comm and conf null, so initialize must run before openSession or closeSession, or
	 * those calls throw NullPointerException.
	 */
	protected BaseHardLib(){
		
	}
	
	protected BaseHardLib(String confPath) throws TAException{
		try {
			this.conf = Configuration.getInstance(confPath);
		} catch (ConfigurationException e) {
			throw new TAException(e,"Failed to Create configure by file<%s>",confPath);
		}
		if(!Logger.initialize(this.conf))
			throw new TAException("Failed to initialize Logger module.");
		Logger.appendProperties("TassHsmBaseLib-1.6.0.18");
		
		// Both hooks must run before the map is filled. The int is boxed into the map here, so a
		// later change to allWaitingTimes does not reach this Communication.
		setDriverModel();
		setAllWaitingTimes();
		Map<String, Object> extend = new HashMap<String, Object>();
		extend.put("allWaitingTimes", this.allWaitingTimes);
		try {
			this.comm = new Communication(driverModel, this.conf,extend);
			// The null check keeps an existing handler from being replaced. A handler is attached
			// only when Communication reports handlerEnabled.
			if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			// The watcher is started only when confPath names an existing regular file and comm is
			// fileBased. Path and model are recorded on comm before watch is called.
			if((new File(confPath)).isFile() && comm.fileBased){
				comm.configPath = confPath;
				comm.model = driverModel;
				if(null == comm.configWatcher){
					comm.configWatcher = new ConfigWatcher();
					comm.configWatcher.watch(this.comm);
				}
			}
			
			// Registration needs both the build flag and a non-null shared aliBaseLib.
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);

		} catch (Exception e) {
			Logger.appendError(e, "Communication Failed.");
			try {
				// Releases whatever was built before the failure. Errors raised during cleanup are
				// swallowed, so the original cause is the one rethrown.
				this.finalize();
			} catch (Exception fe) {
			}
			throw new TAException(e, "Communication Failed");
		}
	}
	
	/**
	 * A null argument leaves this.conf unset, so Logger.initialize receives null. No ConfigWatcher
	 * is started here because there is no file path.
	 */
	protected BaseHardLib(Configuration conf) throws TAException{
		
		if(null != conf)
			this.conf = conf;
		if(!Logger.initialize(this.conf))
				throw new TAException("Failed to initialize Logger module.");
		Logger.appendProperties("TassHsmBaseLib-1.6.0.18");
		
		setDriverModel();
		setAllWaitingTimes();
		Map<String, Object> extend = new HashMap<String, Object>();
		extend.put("allWaitingTimes", this.allWaitingTimes);
		try {
	    	this.comm = new Communication(driverModel, this.conf, extend);
	    	if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);

		} catch (Exception e) {
			Logger.appendError(e, "Communication Failed.");
			try {
				this.finalize();
			} catch (Exception fe) {
			}
			throw new TAException(e, "Communication Failed.");
		}
    }
	
	/**
	 * Same as the path constructor, but subPath goes to Communication and is stored as
	 * comm.subPath for the watcher.
	 */
	protected BaseHardLib(String confPath, String subPath) throws TAException{
		try {
			this.conf = Configuration.getInstance(confPath);
		} catch (ConfigurationException e) {
			throw new TAException(e,"Failed to Create configure by file<%s>",confPath);
		}
		if(!Logger.initialize(this.conf))
			throw new TAException("Failed to initialize Logger module.");
		Logger.appendProperties("TassHsmBaseLib-1.6.0.18");
		
		setDriverModel();
		setAllWaitingTimes();
		Map<String, Object> extend = new HashMap<String, Object>();
		extend.put("allWaitingTimes", this.allWaitingTimes);
		try {
			this.comm = new Communication(driverModel, this.conf, subPath,extend);
			if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			if((new File(confPath)).isFile() && comm.fileBased){
				comm.configPath = confPath;
				comm.subPath = subPath;
				comm.model = driverModel;
				if(null == comm.configWatcher){
					comm.configWatcher = new ConfigWatcher();
					comm.configWatcher.watch(this.comm);
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);
			
		} catch (Exception e) {
			Logger.appendError(e, "Communication Failed.");
			try {
				this.finalize();
			} catch (Exception fe) {
			}
			throw new TAException(e, "Communication Failed.");
		}
	}
	
	protected BaseHardLib(Configuration conf, String subPath) throws TAException{
		if(null != conf)
			this.conf = conf;
		if(!Logger.initialize(this.conf))
				throw new TAException("Failed to initialize Logger module.");
		Logger.appendProperties("TassHsmBaseLib-1.6.0.18");
		
		setDriverModel();
		setAllWaitingTimes();
		Map<String, Object> extend = new HashMap<String, Object>();
		extend.put("allWaitingTimes", this.allWaitingTimes);
		try {
	    	this.comm = new Communication(driverModel, this.conf, subPath, extend);
	    	if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);

		} catch (Exception e) {
			Logger.appendError(e, "Communication Failed.");
			try {
				this.finalize();
			} catch (Exception fe) {
			}
			throw new TAException(e, "Communication Failed.");
		}
    }
	
	/**
	 * Companion to the no-argument constructor. It builds a fresh comm without a handler, watcher
	 * or aliBaseLib registration, and does not call appendProperties.
	 */
	public void initialize(Configuration conf) throws TAException{
		this.conf = conf;
		if(!Logger.initialize(this.conf))
			throw new TAException("Failed to initialize Logger module.");
		setDriverModel();
		setAllWaitingTimes();
		Map<String, Object> extend = new HashMap<String, Object>();
		extend.put("allWaitingTimes", this.allWaitingTimes);

		try {
			this.comm = new Communication(driverModel, this.conf, extend);
		} catch (Exception e) {
			Logger.appendError(e, "Communication Failed.");
			try {
				this.finalize();
			} catch (Exception fe) {
			}
			throw new TAException(e, "Communication Failed.");
		}
	}
	/**
	 * Reads the old logging settings before conf is reassigned, so they can be compared with the
	 * new file. For example, logsw "1" becoming "0" triggers resetConfigure, while identical
	 * values skip it. If loading fails it returns false and keeps the old conf. If the pool update
	 * fails it throws, and conf already holds the new file.
	 */
	public synchronized boolean updateConfigure(String confPath) throws TAException{
		String logsw = conf.getValue("LOGGER", "logsw", "");
		String logPath = conf.getValue("LOGGER", "logPath", "");

		try {
			conf = Configuration.getInstance(confPath);
		} catch (ConfigurationException e) {
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}
		String logsw2 = conf.getValue("LOGGER", "logsw", "");
		String logPath2 = conf.getValue("LOGGER", "logPath", "");
		if(!logsw.equals(logsw2) || !logPath.equals(logPath2))
			Logger.resetConfigure(conf);		
		try {
			// The empty string means no sub-path.
			HsmPoolUpdater.updatePool(comm, conf,driverModel,"");
			if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			if((new File(confPath)).isFile() && comm.fileBased){
				comm.configPath = confPath;
				comm.model = driverModel;
				if(null == comm.configWatcher){
					comm.configWatcher = new ConfigWatcher();
					comm.configWatcher.watch(this.comm);
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);

			return true;
		} catch (Exception e) {
			Logger.appendError(e, "comm.updateConfigure Failed.");
			throw new TAException(e, "comm.updateConfigure Failed.");
		}	
	}
	
	/**
	 * Same flow as the single-path overload, except that subPath reaches the pool update and is
	 * stored as comm.subPath.
	 */
	public synchronized boolean updateConfigure(String confPath, String subPath) throws TAException{
		String logsw = conf.getValue("LOGGER", "logsw", "");
		String logPath = conf.getValue("LOGGER", "logPath", "");

		try {
			conf = Configuration.getInstance(confPath);
		} catch (ConfigurationException e) {
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}
		String logsw2 = conf.getValue("LOGGER", "logsw", "");
		String logPath2 = conf.getValue("LOGGER", "logPath", "");
		if(!logsw.equals(logsw2) || !logPath.equals(logPath2))
			Logger.resetConfigure(conf);		
		try {
			HsmPoolUpdater.updatePool(comm, conf,driverModel, subPath);
			if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			if((new File(confPath)).isFile() && comm.fileBased){
				comm.configPath = confPath;
				comm.subPath = subPath;
				comm.model = driverModel;
				if(null == comm.configWatcher){
					comm.configWatcher = new ConfigWatcher();
					comm.configWatcher.watch(this.comm);
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);

			return true;
		} catch (Exception e) {
			Logger.appendError(e, "comm.updateConfigure Failed.");
			throw new TAException(e, "comm.updateConfigure Failed.");
		}	
	}
	

	/**
	 * The passed conf is used only for the pool update and is never stored in this.conf. The
	 * Logger is not reset. A null log keeps the current one.
	 */
	public synchronized boolean updateConfigure(Configuration conf, Logger log) throws TAException {
		if(null != log)
			this.log = log;
		try {
			HsmPoolUpdater.updatePool(comm, conf,this.driverModel,"");
			if(comm.handlerEnabled && null == comm.commHandler){
				comm.commHandler = new CommunicationHandler();
				comm.commHandler.attach(this.comm);
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION && null != Communication.aliBaseLib)
				Communication.aliBaseLib.register(this.comm);

			return true;
		} catch (Exception e) {
			Logger.appendError(e, "comm.updateConfigure Failed.");
			throw new TAException(e, "comm.updateConfigure Failed.");
		}
	}
	
	/**
	 * log is assigned only by updateConfigure(Configuration, Logger), so this returns null until
	 * that overload has been called with a non-null log.
	 */
	public Logger getLogInstance(){
		return this.log;
	}
	
	/**
	 * getMethod finds only public methods, including inherited ones. For example, "openSession"
	 * gives true, while the protected "setDriverModel" gives false. A lookup denied by a
	 * SecurityException also gives false.
	 */
	public boolean hasMethod(String name,Class<?>... parameterTypes){
			try {
				this.getClass().getMethod(name,parameterTypes);
			} catch (SecurityException e) {
				return false;
			} catch (NoSuchMethodException e) {
				return false;
			}
			return true;
	}
	/**
	 * 申请Session
	 * @return
	 * @throws TAException
	 */
	public Session openSession() throws TAException{
		// Delegates to the session pool in comm. This throws NullPointerException after finalize,
		// or on an instance built without a configuration.
		return this.comm.openSession();
	}
	/**
	 * 归还Session至池子中
	 * @param unuseSess
	 */
	public void closeSession(Session unuseSess){
		this.comm.closeSession(unuseSess);
	}

	/**
	 * Called from every constructor and from initialize before Communication is created. Because
	 * this runs inside the superclass constructor, a subclass's own field initializers have not
	 * run yet.
	 */
	protected abstract void setDriverModel();
	
	@Override
	public synchronized void finalize(){
		if(null != comm)
			comm.finalize();	
		if(null != log)
			log.finalize();
		if(null != conf)
			conf.finalize();
		comm = null;
		log = null;
		conf = null;
		driverModel = null;
	}
}
