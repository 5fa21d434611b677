/*
 * Wraps a double with a digit count and prints it through a "%.Nf" format, so 3.14159 with 2
 * decimals prints as 3.14.
 */
package com.talsanix.client;

final class FixedDecimal
{
	private double value;
	private String format;
	
	public FixedDecimal(double raw, int decimals)
	{
		value = raw;
		format = "%." + decimals + "f";
	}

    @Override
    public final String toString()
    {
        return String.format(format, value);
    }
}
