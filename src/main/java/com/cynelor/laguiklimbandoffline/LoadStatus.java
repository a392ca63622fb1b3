/*
 * Each phase (load, expand, save) has an in-progress value followed by its outcomes, and UNKNOWN
 * means no status was recorded.
 */
package com.cynelor.laguiklimbandoffline;

/**
 * Progress of the playlist manager's work, kept by name in shared preferences.
 */
enum LoadStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
