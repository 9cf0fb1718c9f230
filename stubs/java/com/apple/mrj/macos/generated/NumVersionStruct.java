package com.apple.mrj.macos.generated;

import unnamed.ByteArrayBuffer;

/**
 * Stand-in for the platform's generated NumVersion record (4 bytes: major, minor and bug
 * revision, stage, non-release revision), which the Mac OS runtime provides.
 */
public class NumVersionStruct extends ByteArrayBuffer {
	public static final int SIZE = 4;

	public NumVersionStruct() {
		super(SIZE);
	}
}
