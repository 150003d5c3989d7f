package com.smartfoxserver.v2.admin.extprocess;

import com.smartfoxserver.v2.entities.User;

public interface IProcessManager
{    
    /**
     * The force flag and requester are passed through to the implementation, which may throw a
     * RuntimeException if the process cannot be started.
     */
    void start(User requester, boolean force) throws RuntimeException;
    
    boolean getIsRunning();
    
    void onProcessCompleted();
    
    void onProcessFailed(String errorMsg);
}
