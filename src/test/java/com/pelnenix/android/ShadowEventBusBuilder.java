package com.pelnenix.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

/**
 * Each test starts a new App in the same JVM, and App.onCreate installs the default EventBus, which a
 * process does only once; here each install replaces the previous test's bus.
 */
@Implements(value = EventBusBuilder.class, isInAndroidSdk = false)
public class ShadowEventBusBuilder {

	@RealObject
	private EventBusBuilder mBuilder;

	@Implementation
	protected EventBus installDefaultEventBus() {
		EventBus eventBus = mBuilder.build();
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", eventBus);
		return eventBus;
	}
}
