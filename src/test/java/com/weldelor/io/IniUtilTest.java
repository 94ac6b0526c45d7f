/*
 * Loads a small INI file and checks how sections, comments and keys become entries of one IniMap;
 * saving it and loading again must give an equal map.
 */
package com.weldelor.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsSectionsCommentsDottedKeysAndEmptyValuesAndSavesThemBack() throws Exception {
		File file = tmp.newFile("options.ini");
		Files.write(file.toPath(), ("top = 1\n; port=9 is a comment\n[db]\n host = localhost \nurl=jdbc:x?a=b\n"
				+ "user=\nno equals sign\nother.key=2\n[]\nbare=3\n").getBytes());

		IniMap ini = IniUtil.load(file);
		assertEquals("1", ini.get("top"));
		assertEquals("localhost", ini.get("db.host"));
		assertEquals("jdbc:x?a=b", ini.get("db.url"));
		assertTrue(ini.containsKey("db.user"));
		assertNull(ini.get("db.user"));
		assertEquals("2", ini.get("other.key"));
		assertEquals("3", ini.get(".bare"));
		// Six keys: top, db.host, db.url, db.user, other.key and .bare. The comment line and the
		// line without '=' add none, other.key gets no db. prefix since it already has a dot, and
		// the empty section gives .bare.
		assertEquals(6, ini.size());

		IniUtil.save(ini, new FileOutputStream(file));
		assertEquals(ini, IniUtil.load(file));
	}

}
