package com.valmelor.sdk.plugin.center.crop

/**
 * .75 lowers a value by a quarter; 1.25 raises it by a quarter.
 */
private const val SUPER_MIN_MULTIPLIER = .75f
private const val SUPER_MAX_MULTIPLIER = 1.25f
