/*
 * Runnable that keeps a LocationRecord; its run reads RemoteLogger.callback into a local variable.
 */
package com.talsanix.client;

final class PendingTask implements Runnable
{
	private LocationRecord record;

	PendingTask(LocationRecord record)
	{
		this.record = record;
	}

	@Override
	public final void run()
	{
		com.android.pvolley.toolbox.p callback = RemoteLogger.callback;
	}
}
