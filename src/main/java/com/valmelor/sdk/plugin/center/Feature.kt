/*
 * One grid cell: slot number plus icon and title resource ids, with -1 marking an empty filler.
 */
package com.valmelor.sdk.plugin.center

data class Feature(val position: Int, val iconRes: Int, val titleRes: Int)
