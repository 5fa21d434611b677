/*
 * Filename filter that rejects settings.json and the names of RemoteLogger's current file and
 * upload directory, accepting every other name.
 */
package com.talsanix.client;

import java.io.File;
import java.io.FilenameFilter;

final class SettingsFileFilter implements FilenameFilter
{
	private SettingsFileFilter()
	{
	}

	SettingsFileFilter(byte ignored)
	{
		this();
	}

	@Override
	public final boolean accept(File file, String name)
	{
		// Only the bare names are compared, so the directory argument plays no part in the
		// decision.
		return !"settings.json".equals(name) && !RemoteLogger.currentFile.getName().equals(name) && !RemoteLogger.uploadDir.getName().equals(name);
	}

}
