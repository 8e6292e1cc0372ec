/*
 * Two-valued enum that a paginated list uses to say which way it pages.
 */
package com.gardafen.members.sdk.data;

/**
 * The direction of a page change of a paginated list.
 */
public enum PaginationDirection {
	FORWARD,
	BACKWARD
}
