package com.calvodex.rmp.constants;

/** Outcome of a write to AD. */
public enum ModificationResult {
	Modified,
	NotModified
}
