/*
 * Plain JUnit checks, without Robolectric, of ZHttpParams, ZContentType and ZTsFile: replacing,
 * removing and joining params and appending them to URLs, content types chosen by extension, and
 * the .ts download record, which is kept only while the data file's length matches its recorded
 * total.
 */
package z.http;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the requests rest on: params, content types and the download record.
 */
public class ZRulesTest {
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();

	@Test
	public void paramsReplaceRemoveAndJoin() {
		ZHttpParams p = new ZHttpParams().put("b", "2").put("a", "x y").put("c", 3);
		// Putting a null String removes the key.
		p.put("c", (String) null);
		assertNull(p.getString("c"));
		// The ordered string sorts by key and does no encoding, so the space stays raw.
		assertEquals("a=x y&b=2", p.toOrderString().toString());
		p.remove("a");
		assertEquals("u?b=2", p.appendUrl("u"));
		assertEquals("u?x=1&b=2", p.appendUrl("u?x=1"));
		// An existing trailing '&' is not doubled.
		assertEquals("u?x=1&b=2", p.appendUrl("u?x=1&"));
		p.removeAll();
		// With no params left the URL comes back unchanged, with no '?' added.
		assertEquals("u", p.appendUrl("u"));

		File f = new File("a.PNG");
		p.put("f", f);
		// A File param stores its content type, matched case-insensitively from the extension.
		assertEquals("image/png", p.fileParams.get("f").value);
		p.put("f", (File) null);
		// Removing the last file param sets fileParams to null rather than leaving it empty.
		assertNull(p.fileParams);
	}

	@Test
	public void contentTypeMatchesThreeLetterExtensionsOnly() {
		assertEquals("application/pdf", ZContentType.matchContentType4File("Report.PDF"));
		assertEquals("gz", ZContentType.getFileExtensionName("a.tar.gz"));
		// "html" has four letters and falls back to octet-stream, as do a trailing dot and no
		// extension.
		assertEquals("application/octet-stream", ZContentType.matchContentType4File("page.html"));
		assertEquals("application/octet-stream", ZContentType.matchContentType4File("a."));
		assertEquals("application/octet-stream", ZContentType.matchContentType4File("noext"));
	}

	@Test
	public void tsRecordIsKeptOnlyWhileFileLengthMatches() throws IOException {
		File f = mDir.newFile("d.bin");
		Files.write(f.toPath(), new byte[100]);
		ZTsFile ts = new ZTsFile(f, false);
		ts.setAll(40, 100);
		ts.close();
		// The record file's size is fixed whatever values it holds.
		assertEquals(ZTsFile.FixSize, new File(f.getPath() + ".ts").length());

		ts = new ZTsFile(f, true);
		assertEquals(40, ts.getCur());
		assertEquals(100, ts.getTotal());
		ts.close();

		// Once the data file's length, 99, differs from the recorded total of 100, opening the
		// record resets cur to 0 and deletes both files.
		Files.write(f.toPath(), new byte[99]);
		ts = new ZTsFile(f, true);
		assertEquals(0, ts.getCur());
		assertFalse(f.exists());
		assertFalse(new File(f.getPath() + ".ts").exists());
	}
}
