package com.smartfoxserver.v2.extensions;

import com.smartfoxserver.v2.core.ISFSEvent;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.exceptions.ExceptionMessageComposer;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;

/**
 * Runs a Javascript extension on the JVM script engine, forwarding each server callback to a
 * function of the same role in the script.
 */
public final class JavascriptExtension extends BaseSFSExtension
{
	private static final String JS_ENGINE = "Nashorn";
	private static final String JS_API_PATH = "lib/js/JSApi.js";
	
	private static final String FN_INIT = "init";
	/**
	 * These handler names must match functions defined by the API script or the extension script,
	 * or the call is only logged as missing.
	 */
	private static final String FN_DESTROY = "$$destroy";
	private static final String FN_HANDLE_CLIENT_REQUEST = "$$handleClientRequest";
	private static final String FN_HANDLE_SERVER_EVENT = "$$handleServerEvent";
	private static final String FN_HANDLE_INTERNAL_MESSAGE = "$$handleInternalMessage";
	
	private ScriptEngine jsEngine;
	private Invocable invokeJS;
	private boolean isInited = false;
	private CompiledScript compiledJS;
	private Bindings bindings;
	private final Lock execLock = new ReentrantLock();
	private volatile boolean threadSafe = true;

	/**
	 * Order matters: the API is evaluated first so the extension script and its init function can
	 * use what it defines.
	 */
	@Override
	public void init()
	{
		// Setup JVM Javascript engine
		jsEngine = new ScriptEngineManager().getEngineByName(JS_ENGINE);
		
		// Pre-compiled API
		preCompileApi();
		
		// Load and evaluate script
		loadScript();

		// Initialize the JS extension
		invokeFunction(FN_INIT, sfsApi, this);
	}

	@Override
	public void destroy()
	{
		// Unregister all events
		this.removeEventsForListener(this);
		
		// Listeners are removed before the script's destroy runs, so no new server event reaches a
		// script that is shutting down.
		invokeFunction(FN_DESTROY);
	}

	@Override
	public void handleClientRequest(String cmdName, User sender, ISFSObject params)
	{
		invokeFunction(FN_HANDLE_CLIENT_REQUEST, cmdName, params, sender);
	}

	@Override
	public void handleServerEvent(ISFSEvent event) throws Exception
	{		
		invokeFunction(FN_HANDLE_SERVER_EVENT, event);
	}
	
	@Override
	public Object handleInternalMessage(String cmdName, Object params)
	{
		// Returns whatever the script function returns, or null when the call fails and is only
		// logged.
		return invokeFunction(FN_HANDLE_INTERNAL_MESSAGE, cmdName, params);
	}
	
	/*
	 * Thread execution level, which defaults to "Safe".
	 * In Safe mode every script invocation is serialized through the extension lock.
	 * In Unsafe mode no locking is done and the script must handle concurrency itself.
	 */
	public void setThreadSafe(boolean val)
	{
		threadSafe = val;
	}
	
	public boolean isThreadSafe()
	{
		return threadSafe;
	}
	
	// Pre-compile the API
	private void preCompileApi()
	{
		try
		{
			// The path is relative, so it resolves against the server's working directory.
			String sourceJS = FileUtils.readFileToString(new File(JS_API_PATH));
					
			compiledJS = ((Compilable) jsEngine).compile(sourceJS);
	        bindings = jsEngine.getBindings(ScriptContext.ENGINE_SCOPE);
	        
	        // Expose this extension instance to the JS API
	        bindings.put("$$WrapperExt", this);
	        
	        // Pre-evaluate the JS API
	        compiledJS.eval(bindings);
		        
        	// Need this to call functions further down
        	invokeJS = (Invocable) jsEngine;
        }
		catch (Exception err)
		{
			ExceptionMessageComposer msg = new ExceptionMessageComposer(err);
			msg.setDescription("Error while initializing Javascript API");
			
			this.trace(msg.toString(), ExtensionLogLevel.WARN);
		}
	}
	
	private void loadScript()
	{
		try
		{
			String sourceFilePath = new StringBuilder().append("extensions/")
														.append(this.getName())
														.append("/")
														.append(this.getExtensionFileName())
														.toString();
				
			String sourceJS = FileUtils.readFileToString(new File(sourceFilePath));
			jsEngine.eval(sourceJS);
				
			// Reached only when the script file reads and evaluates without error; without it, or
			// without the API (no invoker), every later invocation throws IllegalStateException.
			isInited = invokeJS != null;
		}
		catch (Exception err)
		{
			ExceptionMessageComposer msg = new ExceptionMessageComposer(err);
			msg.setDescription("Error while loading Javascript extension");
			
			this.trace(msg.toString(), ExtensionLogLevel.WARN);
		}
	}
	
	/**
	 * Script errors are caught and logged rather than rethrown, so callers see null instead of an
	 * exception.
	 */
	private Object invokeFunction(String fnName, Object... fnArgs)
	{
        if (!isInited)
        	throw new IllegalStateException("Javascript extension is not initialized! Can't invoke method: " + fnName);
        
        Object res = null;
        // Read once, so a mode change during the call can't unbalance the lock
        boolean locked = threadSafe;

        try
        {
        	// In thread-safe mode invocations are serialized through the lock
        	if (locked)
        		execLock.lock();
        	
        	res = invokeJS.invokeFunction(fnName, fnArgs);
        }
        catch (NoSuchMethodException ex)
        {
    		ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
    		emc.setDescription("Error invoking Javascript function: " + fnName);
    		
    		logger.warn(emc.toString());
        }
        catch (ScriptException scex)
        {
            // Only the cause is logged, with the extension name and file to locate the failing
            // script.
            logger.warn(String.format("%s in Extension: %s, File: %s", scex.getCause(), this.getName(), this.getExtensionFileName()));
        }
        catch (Exception ex)
        {
    		ExceptionMessageComposer emc = new ExceptionMessageComposer(ex);
    		emc.setDescription("Java Error invoking Javascript function: " + fnName);
    		
    		logger.warn(emc.toString());
        }
        finally
        {
        	if (locked)
        		execLock.unlock();
        }
        
        return res;
	}
	
	/*
	 * Gives access to the internal Lock used by the Extension in threadSafe mode,
	 * so that code can be synchronized with it.
	 * Returns null when the Extension is not in threadSafe mode.
	 */
	public Lock getExtensionLock()
	{
		// Null tells callers that no locking is in effect.
		return threadSafe ? execLock : null;
	}	
}
