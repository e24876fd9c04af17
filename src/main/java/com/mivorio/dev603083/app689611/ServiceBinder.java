package com.mivorio.dev603083.app689611;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What the app's services return from onBind: a weak reference to the service itself. */
public class ServiceBinder extends Binder {
	public final WeakReference<Service> serviceRef;

	public ServiceBinder(Service service) {
		serviceRef = new WeakReference<Service>(service);
	}
}
