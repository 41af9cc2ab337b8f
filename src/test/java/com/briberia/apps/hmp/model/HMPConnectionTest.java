package com.briberia.apps.hmp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Equality of saved connections, as ConnectionManagerPanel.addConnection relies on it: an edited copy replaces the
 * entry it was made from, a new entry is added.
 */
public class HMPConnectionTest {

	@Test
	public void anEditedCopyStaysEqualToItsEntry() {
		HMPConnection saved = new HMPConnection("card A", "10.0.0.1");
		HMPConnection edited = new HMPConnection(saved);
		edited.setAddress("10.0.0.2");
		// Equal despite the changed address, so addConnection replaces the saved entry instead of
		// adding a second one.
		assertTrue(edited.equals(saved));
		assertEquals(saved.hashCode(), edited.hashCode());
	}

	@Test
	public void newEntriesAreNeverEqual() {
		// Two new entries are never equal, so adding one never replaces another.
		assertFalse(new HMPConnection().equals(new HMPConnection()));
	}
}
