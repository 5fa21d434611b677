/*
 * Orders File objects by name alone, comparing the name strings case-sensitively with
 * String.compareTo and ignoring their directories.
 */
package com.talsanix.client;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator
{
	private FileNameComparator()
	{
	}

	/**
	 * The byte argument is never read; this constructor only gives package code access to the
	 * private one.
	 */
	FileNameComparator(byte ignored)
	{
		this();
	}

	private static int compareByName(File o1, File o2)
	{
		return o1.getName().compareTo(o2.getName());
	}

	@Override
	public final int compare(Object o, Object o1)
	{
		// Arguments that are not File objects throw ClassCastException at these casts.
		return compareByName((File)o, (File)o1);
	}
}
