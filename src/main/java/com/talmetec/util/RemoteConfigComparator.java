/*
 * Compares two strings by delegating to RemoteConfig.compareVersions, for use wherever a
 * Comparator<String> is needed.
 */
package com.talmetec.util;

import java.util.Comparator;

class RemoteConfigComparator implements Comparator<String>
{
	@Override
	public int compare(String lhs, String rhs) {
		return compareStrings(lhs, rhs);
	}
	
	public int compareStrings(String lhs, String rhs)
	{
		return RemoteConfig.compareVersions(lhs, rhs);
	}

}
