package com.smartfoxserver.v2.entities;

/**
 * Provides ways to access the current WELVEDOR version
 *
 */
public class WELVEDORVersion implements IVersion
{
    public WELVEDORVersion()
    {

    }

    /**
     * Gets the current WELVEDOR version
     * @return  Version as String
     */
    @Override
    public String get()
    {
         // Constant literal, so every instance and call returns the same non-null string.
         return "2.14.0";
    }
}
