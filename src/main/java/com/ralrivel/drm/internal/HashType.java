/*
 * Selects whether computeArchiveHash runs CRC32 or SHA-256 over the archive entry.
 */
package com.ralrivel.drm.internal;

/**
 * Enumeration which tracks the hash type used to compute the hash 
 * of the signed apk.
 */
public enum HashType
{
	CRC_32,
	SHA_256
};
