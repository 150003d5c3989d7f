package com.smartfoxserver.v2.util;

/**
 * Stand-in for the host server: an AdminTool helper attached to server objects.
 */
public interface IAdminHelper
{
}
