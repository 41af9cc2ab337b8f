package com.briberia.apps.hmp.work.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.ui.panel.FileEntry;

/**
 * The checks of the Transfer dialog: the kind of archive by its name, and the code blocks of the first
 * codestream of each mj2 in it (bytes 77 and 78 of the mj2: 5 and 3 for 128x32).
 */
public class ArchiveValidatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recognisesArchivesByTheirName() throws Exception {
		assertTrue(ArchiveValidator.isMHV(new File("[12] clip.mhv")));
		assertTrue(ArchiveValidator.isMHA(new File("[12] tone.MHA")));
		assertTrue(ArchiveValidator.isMHC(new File("[12] list.mhc")));
		assertTrue(ArchiveValidator.isMXF(new File("clip.mxf")));
		assertFalse(ArchiveValidator.isArchive(new File("clip.zip")));

		FileEntry entry = new FileEntry(tmp.newFile("clip.zip"), new ArchiveValidator());
		entry.validate();
		assertFalse(entry.isValid());
		entry = new FileEntry(tmp.newFile("[7] list.mhc"), new ArchiveValidator());
		entry.validate();
		assertTrue(entry.isValid());
	}

	@Test
	public void codeblockCheckRefusesMj2WithOtherCodeBlocks() throws Exception {
		assertTrue(ArchiveValidator.validateCodeblock(archive("good.mhv", 5, 3)));
		assertFalse(ArchiveValidator.validateCodeblock(archive("small.mhv", 4, 4)));
		assertFalse(ArchiveValidator.validateCodeblock(archive("tall.mhv", 5, 4)));
		assertFalse(ArchiveValidator.validateCodeblock(archive("narrow.mhc", 4, 3)));
	}

	/** An archive holding video/1.mj2 whose code block exponents are xcb and ycb. */
	private File archive(String name, int xcb, int ycb) throws Exception {
		byte[] mj2 = new byte[256];
		mj2[77] = (byte) xcb;
		mj2[78] = (byte) ycb;
		File file = new File(tmp.getRoot(), name);
		Zip64File zip = new Zip64File(file);
		try {
			OutputStream out = zip.openEntryOutputStream("video/1.mj2", ZipEntry.DEFLATED, null);
			out.write(mj2);
			out.close();
		}
		finally {
			zip.close();
		}
		return file;
	}
}
