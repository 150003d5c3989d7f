package com.smartfoxserver.v2.util.extprocess;

import com.smartfoxserver.v2.entities.User;

public interface IProcessManager
{    
    /**
     * The force flag, requester and locale are passed through to the implementation, which may throw
     * a RuntimeException if the process cannot be started.
     */
    void start(User requester, boolean force, String locale) throws RuntimeException;
    
    boolean getIsRunning();
    
    void onProcessStarted();
    
    void onProcessCompleted();
    
    void onProcessFailed(String errorMsg);
}
