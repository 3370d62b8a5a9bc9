/*
 * EventBus subclass whose registration methods log an EventBusException as a warning instead of
 * throwing it, plus a lazily created shared instance of the subclass.
 */
package net.jalraro.eorder2.misc;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

public class SmartEventBus extends EventBus
{
	private static final String LOG_TAG = SmartEventBus.class.getSimpleName();
	private static SmartEventBus defaultInstance;

	@Override
	public void register(Object subscriber)
	{
		try
		{
			super.register(subscriber);
		}
		catch (EventBusException e)
		{
			// Concatenating with an empty string turns a null message into the text null.
			MLog.w(LOG_TAG, "" + e.getMessage());
		}
	}

	@Override
	public void register(Object subscriber, int priority)
	{
		try
		{
			super.register(subscriber, priority);
		}
		catch (EventBusException e)
		{
			MLog.w(LOG_TAG, "" + e.getMessage());
		}
	}

	@Override
	public void registerSticky(Object subscriber)
	{
		try
		{
			super.registerSticky(subscriber);
		}
		catch (EventBusException e)
		{
			MLog.w(LOG_TAG, "" + e.getMessage());
		}
	}

	@Override
	public void registerSticky(Object subscriber, int priority)
	{
		try
		{
			super.registerSticky(subscriber, priority);
		}
		catch (EventBusException e)
		{
			MLog.w(LOG_TAG, "" + e.getMessage());
		}
	}

	/** Convenience singleton for apps using a process-wide EventBus instance. */
	public static synchronized EventBus getDefault()
	{
		// Created on first call, and the method is synchronized so concurrent callers share one
		// instance. Calls through EventBus.getDefault() reach the base class's own separate bus,
		// since static methods are hidden, not overridden.
		if (defaultInstance == null)
		{
			defaultInstance = new SmartEventBus();
		}
		return defaultInstance;
	}
}
