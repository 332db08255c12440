package com.velvino.mp3popminangoffln;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: a caller in the same process gets the service back.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return this.service;
	}
}
