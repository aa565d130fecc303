package com.bellatix.laguebietgade.ebietgademp3.laguebietgademp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

// What a bound service hands its clients: a reference back to the service itself.
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder (T service)
	{
		serviceReference = new WeakReference<> (service);
	}
}
