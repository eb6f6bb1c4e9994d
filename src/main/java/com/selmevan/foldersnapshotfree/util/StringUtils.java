package com.selmevan.foldersnapshotfree.util;

public final class StringUtils
{
	public static long parseLongOr(String str, long defaultValue)
	{
		long value = 0;
		try
		{
			// A null or non-numeric string also falls back to defaultValue.
			value = Long.parseLong(str, 10);
		}
		catch (Exception ex)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	public static boolean isEmpty(final CharSequence s)
	{
		return s == null || s.length() < 1;
	}
	
	/**
	 * isBlank
	 * 
	 * @param text
	 *          CharSequence
	 * @return boolean, text is null or text only contains space return true
	 */
	public static boolean isBlank(CharSequence text)
	{
		if (text == null)
			return true;

		for (int index = text.length() - 1; index > -1; --index)
		{
			if (text.charAt(index) != ' ')
				return false;
		}
		return true;
	}

}
