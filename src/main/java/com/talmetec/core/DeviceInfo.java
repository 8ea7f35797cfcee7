package com.talmetec.core;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Reads the hardware measurables DeviceClassifier turns into a device class; -1 stands for a value
 * that could not be read.
 */
class DeviceInfo {

	private static final String CPU_DIR = "/sys/devices/system/cpu";
	private static final String MAX_FREQ_FILE = CPU_DIR + "/cpu0/cpufreq/cpuinfo_max_freq";
	private static final Pattern CPU_NAME = Pattern.compile("cpu[0-9]+");

	/**
	 * Counts the cpuN entries of the CPU directory, offline cores included; -1 when unreadable.
	 */
	public static int getNumberOfCores() {
		String[] names = new File(CPU_DIR).list();
		if (names == null) {
			return -1;
		}
		int cores = 0;
		for (String name : names) {
			if (CPU_NAME.matcher(name).matches()) {
				cores++;
			}
		}
		return cores;
	}

	/**
	 * The highest clock of the first CPU in kHz, from its cpufreq file; -1 when unreadable.
	 */
	public static long getMaxCpuFrequency() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(MAX_FREQ_FILE));
			try {
				String line = reader.readLine();
				return line == null ? -1 : Long.parseLong(line.trim());
			} finally {
				reader.close();
			}
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Total memory of the device in bytes.
	 */
	public static long getTotalMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}
}
