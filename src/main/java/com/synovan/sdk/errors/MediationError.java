/*
 * Wraps a description that toString returns unchanged, including null.
 */
package com.synovan.sdk.errors;

/**
 * The reason an operation failed, as ErrorState holds it.
 */
public class MediationError {
	private String description;

	public MediationError(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
