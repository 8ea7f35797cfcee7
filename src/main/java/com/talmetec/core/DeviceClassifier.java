package com.talmetec.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Classifies device into their general performance class based on various measureables
 */
class DeviceClassifier {
	
	
	// the cached device class, a year in 2008-2014 or -1 if unknown
	private static volatile Integer cachedClass;
	
	/**
	 * Double-checked locking on the volatile field computes the class once per process; later
	 * calls ignore the context argument.
	 */
	public static int getDeviceClass(Context context) {
		if (cachedClass == null) {
			synchronized(DeviceClassifier.class) {
				if (cachedClass == null) {
					cachedClass = computeDeviceClass(context);
				}
			}
		}
		
		return cachedClass;
	}
	
	
	private static void addIfValid(ArrayList<Integer> list, int value)
	{
		if (value != -1)
			list.add(value);
	}
	
	/**
	 * Returns the calculated approximate class of the device based on the following three measurables
	 * - number of cores
	 * - clock speed
	 * - amount of ram
	 * Will return -1 if all three metrics are unavailable
	 * @param ctx
	 * @return the calculated approximate class, or -1
	 */
	private static int computeDeviceClass(Context ctx)
	{	
		// Metrics reporting -1 are dropped so only known values feed the median.
		ArrayList<Integer> deviceClasses = new ArrayList<Integer>();
		addIfValid(deviceClasses, cpuClass());
		addIfValid(deviceClasses, clockClass());
		addIfValid(deviceClasses, memoryClass(ctx));
		
		int deviceClass;
		if (deviceClasses.isEmpty()) {
			deviceClass = -1; // unknown
		}
		else {
			// take the median
			Collections.sort(deviceClasses);
			// An odd count takes the middle value, e.g. [2008, 2011, 2012] gives 2011.
			if ((deviceClasses.size() &1) == 1){ // odd number
				deviceClass = deviceClasses.get(deviceClasses.size()/2);
			}
			else {
				int lowerIndex = deviceClasses.size()/2 - 1;
				deviceClass = deviceClasses.get(lowerIndex);
	
				// note: the device class will always be an + integer approximate not a decimal so we can just do integer division by two
				deviceClass += (deviceClasses.get(lowerIndex + 1) - deviceClasses.get(lowerIndex))/2;
			}
		}
		
		return deviceClass;
	}


	private static int cpuClass()
	{
		int deviceClass = -1; // unknown
		int numberOfCores = DeviceInfo.getNumberOfCores();
		// One core maps to 2008, two or three to 2011, four or more to 2012; zero or negative
		// counts are unknown.
		if (numberOfCores < 1)
		{
			// unknown
		}
		else if (numberOfCores == 1)
		{
			deviceClass = 2008;
		}
		else if (numberOfCores <= 3)
		{
			deviceClass = 2011;
		}
		else {
			deviceClass = 2012;
		}
		
		return deviceClass;
	}
	
	
	private static int clockClass()
	{
		int deviceClass = -1; // unknown
		long clockSpeed = DeviceInfo.getMaxCpuFrequency();

		// Only -1 counts as unknown; thresholds compare the raw value from
		// DeviceInfo.getMaxCpuFrequency.
		if (clockSpeed == -1)
		{
			// unknown
		}
		else if (clockSpeed <= 528000)
		{
			deviceClass = 2008;
		}
		else if (clockSpeed <= 620000)
		{
			deviceClass = 2009;
		}
		else if (clockSpeed <= 1020000)
		{
			deviceClass = 2010;
		}
		else if (clockSpeed <= 1220000)
		{
			deviceClass = 2011;
		}
		else if (clockSpeed <= 1520000)
		{
			deviceClass = 2012;
		}
		else if (clockSpeed <= 2020000)
		{
			deviceClass = 2013;
		}
		else
		{
			deviceClass = 2014;
		}
		
		return deviceClass;
	}
	
	private static int memoryClass(Context ctx)
	{
		int deviceClass = -1; // unknown
		long totalMemory = DeviceInfo.getTotalMemory(ctx);

		// Zero or negative totals are unknown. Thresholds are in bytes, e.g. 201326592 = 192 *
		// 1024 * 1024; the 2gb bound needs the L suffix because it exceeds int range.
		if (totalMemory <= 0)
		{
			// unknown
		}
		// 192mb
		else if (totalMemory <=201326592)
		{
			deviceClass = 2008;
		}
		// 290mb
		else if (totalMemory <=304087040)
		{
			deviceClass = 2009;
		}
		// 512mb
		else if (totalMemory <=536870912)
		{
			deviceClass = 2010;
		}
		// 1gb
		else if (totalMemory <=1073741824)
		{
			deviceClass = 2011;
		}
		// 1.5gb
		else if (totalMemory <=1610612736)
		{
			deviceClass = 2012;
		}
		// 2gb
		else if (totalMemory <=2147483648L)
		{
			deviceClass = 2013;
		}
		else
		{
			deviceClass = 2014;
		}
		return deviceClass;
	}
		
}
