package com.eviware.soapui.analytics.providers;

import com.smartbear.analytics.ActionDescription;

/**
 * A destination for tracked actions.
 */
public abstract class BaseAnalyticsProvider
{
	/**
	 * Called with each action to track; subclasses choose how to send it.
	 */
	public abstract void trackAction( ActionDescription actionDescription );
}
