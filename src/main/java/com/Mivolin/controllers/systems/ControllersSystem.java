package com.Mivolin.controllers.systems;

import com.Mivolin.network.Converter;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

import javax.crypto.SecretKey;

/**
 * Система управления контроллерами: name, password, key and the MACs of its controllers.
 * Stored serialized in controllers.db.
 */
public class ControllersSystem implements Serializable
{
	private int id;
	
	private String name;
	
	private String password;
	
	private SecretKey secretKey;
	
	/**
	 * Keeps the order in which the controllers were added.
	 */
	private LinkedHashSet<String> controllersMac = new LinkedHashSet<String>();
	
	
	public ControllersSystem(int id, String name, SecretKey secretKey)
	{
		this.id = id;
		this.name = name;
		this.secretKey = secretKey;
	}
	
	
	public int getId()
	{
		return id;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	public String getPassword()
	{
		return password;
	}
	
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	
	public SecretKey getSecretKey()
	{
		return secretKey;
	}
	
	
	public void setSecretKey(SecretKey secretKey)
	{
		this.secretKey = secretKey;
	}
	
	
	public LinkedHashSet<String> getControllersMac()
	{
		return controllersMac;
	}
	
	
	public void addControllersMac(Collection<String> macs)
	{
		controllersMac.addAll(macs);
	}
	
	
	/**
	 * Wi-Fi password of a controller that holds this system's key: the key bytes as uppercase hex
	 * without separators (32 characters for the 16-byte key). A controller derives it from the key
	 * it was sent.
	 */
	public String getPasswordForConnection()
	{
		return Converter.bytesToHex(secretKey.getEncoded()).replace(" ", "");
	}
}
