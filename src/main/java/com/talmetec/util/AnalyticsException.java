package com.talmetec.util;

/**
 * Unchecked; the package-private constructor lets only com.talmetec.util code create one.
 */
public class AnalyticsException extends RuntimeException {
	AnalyticsException(String message)
	{
		super(message);
	}
}
