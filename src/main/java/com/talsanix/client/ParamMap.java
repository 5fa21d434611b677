/*
 * String-keyed parameter bag with chained puts that skip null or empty keys. toString renders it
 * as space-separated key=value pairs, with sanitized keys, bare numbers and booleans, and quoted
 * text.
 */
package com.talsanix.client;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ParamMap
{
	private Map<String, Object> params;

	public ParamMap()
	{
		params = new HashMap<String, Object>();
	}

	/**
	 * Copies every Bundle entry except the view hierarchy state; a null Bundle leaves the map
	 * empty.
	 */
	private ParamMap(Bundle savedInstanceState)
	{
		this();
		if (savedInstanceState != null)
		{
			Iterator<String> keys = savedInstanceState.keySet().iterator();
			
			// Equivalent to a while (keys.hasNext()) loop, with continue skipping the excluded
			// key.
			do
			{
				if (!keys.hasNext())
				{
					break;
				}
				String key = keys.next();

				// View hierarchy state is not copied.
				if ("android:viewHierarchyState".equals(key))
				{
					continue;
				}
				
				params.put(key, savedInstanceState.get(key));
			}
			while (true);
		}
	}

	/**
	 * Holds the source map's monitor while copying, which keeps out writers that lock on that map,
	 * such as a Collections.synchronizedMap wrapper.
	 */
	public ParamMap(Map<String, ?> aMap)
	{
		this();
		if (aMap != null)
		{
			synchronized (aMap)
			{
				params.putAll(aMap);
			}
		}
	}

	private ParamMap merge(ParamMap that)
	{
		if (that != null)
		{
			String key;
			// The put in the update clause runs after each key is read, so every entry of that is
			// copied through put, overwriting equal keys here.
			for (Iterator<String> iterator = that.params.keySet().iterator(); iterator.hasNext(); put(key, that.params.get(key)))
			{
				key = iterator.next();
			}
		}
		return this;
	}

	private Object getValue(String key)
	{
		return params.get(key);
	}

	private Set<String> keySet()
	{
		return params.keySet();
	}

	/**
	 * Example: "$user.first name" becomes "user_first_name"; only one leading "$" is removed, so
	 * "$$x" becomes "$x".
	 */
	private static String sanitizeKey(String key)
	{
		String result;
		if (key == null)
		{
			result = null;
		} else
		{
			String sanitized = key.replace(' ', '_').replace('.', '_');
			if (sanitized.startsWith("$"))
			{
				sanitized = sanitized.substring(1);
			}
			result = sanitized;
		}
		return result;
	}

	/**
	 * Stores the value formatted to three decimals.
	 * 
	 * @param key parameter name
	 * @param value value to store
	 * @param decimals not used
	 * @return this map
	 */
	public final ParamMap putDouble(String key, double value, int decimals)
	{
		// For example, 2.0 is stored as a FixedDecimal and prints as 2.000 in toString.
		return put(key, new FixedDecimal(value, 3));
	}

	public final ParamMap put(String key, Object value)
	{
		if ((key != null) && (key.length() > 0))
		{
			params.put(key, value);
		}
		return this;
	}

	@Override
	public final String toString()
	{
		StringBuilder stringbuilder = new StringBuilder();
		// Entries come out in HashMap iteration order, not insertion order.
		for (Iterator<Map.Entry<String, Object>> iterator = params.entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry<String, Object> entry = iterator.next();

			String key = sanitizeKey(entry.getKey());
			stringbuilder.append(key).append("=");

			Object value = entry.getValue();
			if (value == null)
			{
				// A null value prints as "(null)" in quotes, like other text.
				stringbuilder.append("\"(null)\"");
			}
			else if (value instanceof FixedDecimal ||
					 value instanceof Number || 
					 value instanceof Boolean)
			{ 
				// Numbers, booleans and FixedDecimal values print unquoted.
				stringbuilder.append(value);
			}
			else
			{
				stringbuilder.append("\"" + entry.getValue() + "\"");
			}

			stringbuilder.append(" ");
		}

		// Trimming removes the trailing separator, so a and b map to a=1 b="x y" (in some order),
		// and an empty map gives "".
		return stringbuilder.toString().trim();
	}
}
