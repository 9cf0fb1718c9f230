package com.apple.mrj.macos.generated;

import unnamed.ByteArrayBuffer;

/**
 * Stand-in for the platform's generated FSSpec record (70 bytes: vRefNum short, parID int, name
 * as a Pascal string of up to 63 characters), which the Mac OS runtime provides.
 */
public class FSSpecStruct extends ByteArrayBuffer {
	public static final int SIZE = 70;

	public FSSpecStruct() {
		super(SIZE);
	}
}
