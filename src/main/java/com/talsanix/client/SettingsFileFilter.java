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
	public final boolean accept(File file, String s)
	{
		boolean flag;
		if (!"settings.json".equals(s) && !RemoteLogger.currentFile.getName().equals(s) && !RemoteLogger.activeFile.getName().equals(s))
		{
			flag = true;
		} else
		{
			flag = false;
		}
		return flag;
	}

}
