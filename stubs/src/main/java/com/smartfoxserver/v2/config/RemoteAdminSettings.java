package com.smartfoxserver.v2.config;

import com.smartfoxserver.v2.util.SHA256;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server: who may administer the server remotely, and from where.
 */
public class RemoteAdminSettings
{
	public boolean useEncryption = false;
	public int adminTcpPort = -1;
	public boolean hashPasswords = false;
	public List<String> allowedRemoteAddresses = new ArrayList<String>();
	public List<AdminUser> administrators = new ArrayList<AdminUser>();
	
	public List<AdminUser> getAdministrators()
	{
		return administrators;
	}
	
	/**
	 * With hashPasswords on, replaces each clear password with its SHA-256 (hex); a password that
	 * already is a SHA-256 is left as it is.
	 */
	public void hashPasswords() throws NoSuchAlgorithmException
	{
		if (!hashPasswords)
			return;
		
		for (AdminUser admin : administrators)
		{
			if (admin.password != null && !admin.password.matches("(?i)[0-9a-f]{64}"))
				admin.password = SHA256.newInstance().getHash(admin.password);
		}
	}
}
