/*
 * Tests of the native Toolbox bindings: opening a library and looking up its symbols, turning a
 * file path into an FSSpec record and back, and querying the Sound Manager. Path results come back
 * as addresses of zero-terminated strings, which cString reads through PointerUtil.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.mrj.macos.generated.FSSpecStruct;
import com.apple.mrj.macos.generated.NumVersionStruct;

/** Runs with the Toolbox stand-in attached. */
class ToolboxTest {
	/**
	 * Reads one byte at a time from the address until it finds a zero byte. Each byte becomes a
	 * char as is, so only single-byte characters come back intact.
	 */
	static String cString(int address) {
		StringBuilder s = new StringBuilder();
		for (byte[] b = new byte[1]; ; address++) {
			PointerUtil.copyPointerToArray(address, 0, b, 0, 1);
			if (b[0] == 0)
				return s.toString();
			s.append((char) b[0]);
		}
	}

	@Test
	void aLibraryIsOpenedByNameAndItsSymbolsFound() {
		NativeLibrary soundLib = (NativeLibrary) LibraryLoader.openLibrary("SoundLib");
		assertTrue(soundLib.isReady());
		assertTrue(soundLib.lookupId("SndDoCommand") != 0);
		// A name the library does not export throws LinkageError instead of returning 0.
		assertThrows(LinkageError.class, () -> soundLib.lookupId("SndPlayDoubleBuffer"));
		ArrayList<?> names = Collections.list(soundLib.elements());
		assertTrue(names.contains("SndNewChannel"), names.toString());
		// Every name the library enumerates must also resolve to a nonzero id.
		for (Object name : names)
			assertTrue(soundLib.lookupId((String) name) != 0);
		// QuickTimeLib opens without throwing, yet it is not ready and lists no symbols.
		assertFalse(((NativeLibrary) LibraryLoader.openLibrary("QuickTimeLib")).isReady());
		assertFalse(((NativeLibrary) LibraryLoader.openLibrary("QuickTimeLib")).elements().hasMoreElements());
	}

	@Test
	void aPathBecomesAnFSSpecAndComesBack(@TempDir File dir) throws Exception {
		File file = new File(dir, "camera.jpg");
		file.createNewFile();
		FSSpecStruct spec = new FSSpecStruct();
		assertEquals(0, NativeAllocator.pathToFSSpec(file.getPath().getBytes(), spec));
		assertEquals(file.getPath(), cString(NativeAllocator.specToFullPath(spec)));

		File later = new File(dir, "later.jpg");
		FSSpecStruct laterSpec = new FSSpecStruct();
		// A file not yet created, in a folder that exists, returns -43. After that, specToFullPath
		// gives 0, while possibleSpecToFullPath still rebuilds the path.
		assertEquals(-43, NativeAllocator.pathToFSSpec(later.getPath().getBytes(), laterSpec));
		assertEquals(0, NativeAllocator.specToFullPath(laterSpec));
		assertEquals(later.getPath(), cString(NativeAllocator.possibleSpecToFullPath(laterSpec)));
		// A missing parent folder gives a different code, -120.
		assertEquals(-120, NativeAllocator.pathToFSSpec((dir + "/none/x.jpg").getBytes(), new FSSpecStruct()));
	}

	@Test
	void theSoundManagerReportsItsVersionAndSynthesizer() {
		NumVersionStruct version = new NumVersionStruct();
		SoundManager.soundManagerVersion(version);
		assertTrue(version.getData()[0] >= 3, "major " + version.getData()[0]);

		SoundCommand available = new SoundCommand((short) 24);
		assertEquals(0, SoundManager.controlChannel((short) 5, available));
		// controlChannel writes its answer back into the command, here param1 = 1.
		assertEquals(1, available.getParam1());
		SoundCommand versionCmd = new SoundCommand((short) 25);
		assertEquals(0, SoundManager.controlChannel((short) 5, versionCmd));
		// param2 must equal the four NumVersion bytes read as one int, so the two version queries
		// agree.
		assertEquals(ByteArrays.getIntFromArray(version.getData(), 0), versionCmd.getParam2());
	}
}
