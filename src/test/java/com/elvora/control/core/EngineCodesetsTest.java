/*
 * Tests codeset binaries from the Quickset binder (QS 13) and the codesets the engine holds
 * through the Blaster binder. A binary is loaded under another name (Blr 5), its key map is read
 * (Blr 4), and the loaded codeset is deleted (Blr 7). After the delete, the engine falls back to
 * its database codeset of the same name.
 */
package com.elvora.control.core;

import static com.elvora.ServiceTestHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.elvora.ServiceTestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J20 (engine side): codeset binaries (QS 13) and the codesets the engine holds (Blr 4, 5, 7). */
@RunWith(RobolectricTestRunner.class)
public class EngineCodesetsTest {

	@Rule
	public final ServiceTestHost host = ServiceTestHost.licensed();

	/**
	 * Blr 4 returns the key ids the engine holds for the codeset.
	 */
	private List<Integer> keyMap(String codeset) {
		List<Integer> keys = new ArrayList<Integer>();
		for (int k : host.blaster(4, codeset).createIntArray())
			keys.add(k);
		return keys;
	}

	@Test
	public void codesetBinaryIsSentHeldAndDeletedInTheEngine() {
		byte[] binary = host.qs(13, token(), "T0010").createByteArray();
		assertTrue(binary.length > 5);
		// An unknown codeset or an invalid token gives a null array.
		assertNull(host.qs(13, token(), "T9999").createByteArray());
		assertNull(host.qs(13, "bm90IGEgdG9rZW4=", "T0010").createByteArray());

		// the binary sent (Base64) under another name is what the engine then holds for it
		assertEquals(0, host.blaster(5, "T0011", Base64.encode(binary, Base64.DEFAULT)).readInt());
		assertTrue(keyMap("T0011").contains(33)); // record: T0010 has it, T0011 of the database not
		// Blr 7 deletes the loaded codeset: 0 the first time, 1 when there is nothing left to
		// delete.
		assertEquals(0, host.blaster(7, "T0011").readInt());
		assertEquals(1, host.blaster(7, "T0011").readInt());
		assertTrue(!keyMap("T0011").contains(33));
	}
}
