/*
 * Compares scan results by level with the arguments swapped, so a sort puts -45 before -80.
 */
package com.fenvezo.sdk.remote.info;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders scan results strongest signal first.
 */
public class ScanResultComparator implements Comparator<ScanResult> {

	@Override
	public int compare(ScanResult lhs, ScanResult rhs) {
		return Integer.compare(rhs.level, lhs.level);
	}
}
