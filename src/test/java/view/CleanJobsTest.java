/*
 * Builds small files of each supported kind with identifying metadata, runs them through
 * MetaCleanContextMenu.cleanFile and reads them back with the same libraries. The checks cover
 * what was blanked, what carries the trial text and what was kept byte for byte. All tests share
 * one static temporary folder. start points java.io.tmpdir inside it and runs checkActivation
 * once, so Config.appDir and the temporary files the program keeps are in place before any test.
 * Refusals are checked by status key and by comparing the file's bytes before and after.
 */
package view;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.odftoolkit.simple.TextDocument;
import org.odftoolkit.simple.meta.Meta;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfWriter;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import app.metadata.PdfMetadataWriter;
import app.model.MetadataInfo;
import app.util.ActivationChecker;

/** The cleaning jobs, each through the start's per-file clean in trial mode, as main runs it. */
class CleanJobsTest
{
	/**
	 * Expected trial text in the application or generator field of cleaned office and ODF files;
	 * PDFs get the one below.
	 */
	static final String TRIAL = "Developed by DocScrub (www.docscrub.example) -Trial License-";
	/**
	 * Expected Creator entry in the Info dictionary of a cleaned PDF.
	 */
	static final String PDF_TRIAL = "Developed by MetaClean (www.vendor.example) -Trial License-";

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		// Set before checkActivation; FileMetaUtils.getStatus reads this property on every call,
		// so the trial counter also lands here.
		System.setProperty("java.io.tmpdir", Files.createDirectories(dir.resolve("tmp")).toString());
		// Set directly because main is not run, and text needs it.
		MetaCleanContextMenu.bundle = ResourceBundle.getBundle("MetaCleanCM");
		// A null result means activation passed; Config.appDir is read later for the printer
		// settings template.
		assertNull(MetaCleanContextMenu.checkActivation(new ActivationChecker()));
	}

	/**
	 * Writes a one-page PDF with title, author, creator, two extra Info entries and XMP. With
	 * signed, it adds a signature field whose value holds placeholder Contents and ByteRange. With
	 * encrypted, it sets only an owner password, at 128-bit strength.
	 */
	static String pdf(String name, boolean signed, boolean encrypted) throws Exception
	{
		File file = dir.resolve(name).toFile();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		if (encrypted) { writer.setEncryption(null, "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128); }
		document.addTitle("Secret plan");
		document.addAuthor("Bob");
		document.addCreator("Writer");
		// addHeader puts arbitrary keys into the Info dictionary; the first test checks that these
		// are removed, not blanked.
		document.addHeader("Company", "ACME");
		document.addHeader("Date", "yesterday");
		writer.createXmpMetadata();
		document.open();
		document.add(new Paragraph("text"));
		if (signed)
		{
			PdfFormField signature = PdfFormField.createSignature(writer);
			signature.setFieldName("signature");
			// A zero-size widget: only the field's dictionary matters, nothing is drawn.
			signature.setWidget(new Rectangle(0, 0, 0, 0), null);
			PdfDictionary value = new PdfDictionary(PdfName.SIG);
			value.put(PdfName.CONTENTS, new PdfString("00"));
			value.put(PdfName.BYTERANGE, new PdfArray(new int[] { 0, 10, 20, 30 }));
			signature.put(PdfName.V, value);
			writer.addAnnotation(signature);
		}
		document.close();
		return file.getPath();
	}

	/**
	 * Raw HashMap as PdfReader.getInfo returns it, keyed by Info names such as "Title".
	 */
	static HashMap info(String file) throws Exception
	{
		PdfReader reader = new PdfReader(file);
		HashMap info = reader.getInfo();
		reader.close();
		return info;
	}

	/**
	 * Accepts null or empty text, since a writer may drop a field or write it blank.
	 */
	static void assertBlank(Object value)
	{
		assertTrue(value == null || value.toString().isEmpty(), "not blank: " + value);
	}

	@Test
	void cleansPdfInfoAndXmpKeepingOnlyTheListedKeys() throws Exception
	{
		// Checks both the Info dictionary and the XMP, since either can carry the title and
		// author; the last check proves cleanFile deleted its working copy.
		String file = pdf("a.pdf", false, false);
		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file));
		HashMap info = info(file);
		assertBlank(info.get("Title"));
		assertBlank(info.get("Author"));
		assertEquals(PDF_TRIAL, info.get("Creator"));
		assertFalse(info.containsKey("Company"));
		assertFalse(info.containsKey("Date"));
		PdfReader reader = new PdfReader(file);
		String xmp = new String(reader.getMetadata(), StandardCharsets.UTF_8);
		assertFalse(xmp.contains("Bob") || xmp.contains("Secret plan"), xmp);
		assertFalse(new File(dir.toFile(), "~mcc_a.pdf").exists());
	}

	@Test
	void pdfRules() throws Exception
	{
		// A signed PDF returns a status that starts with "correcto", so main counts it as cleaned
		// but still logs it.
		assertEquals("correctoPDFSigned", MetaCleanContextMenu.cleanFile(pdf("signed.pdf", true, false)));

		String encrypted = pdf("encrypted.pdf", false, true);
		byte[] before = Files.readAllBytes(Path.of(encrypted));
		// The byte comparison proves that nothing was written to the encrypted file.
		assertEquals("ficheroProtegido", MetaCleanContextMenu.cleanFile(encrypted));
		assertArrayEquals(before, Files.readAllBytes(Path.of(encrypted)));

		File empty = dir.resolve("empty.pdf").toFile();
		empty.createNewFile();
		// Zero-length and missing inputs give the keys ficheroVacio and ficheroNoExiste.
		assertEquals("ficheroVacio", MetaCleanContextMenu.cleanFile(empty.getPath()));
		assertEquals("ficheroNoExiste", MetaCleanContextMenu.cleanFile(dir.resolve("missing.pdf").toString()));
	}

	@Test
	void cleansPdfWithXfaFormThroughExifTool() throws Exception
	{
		// Adds an XFA stream to the AcroForm; the test ends with cleanUp to close the ExifTool
		// process the clean may have started.
		String file = pdf("xfa-source.pdf", false, false);
		String xfa = dir.resolve("xfa.pdf").toString();
		PdfReader reader = new PdfReader(file);
		PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(xfa));
		PdfDictionary form = new PdfDictionary();
		PdfStream stream = new PdfStream("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\"><template/></xdp:xdp>".getBytes());
		form.put(PdfName.XFA, stamper.getWriter().addToBody(stream).getIndirectReference());
		form.put(PdfName.FIELDS, new PdfArray());
		reader.getCatalog().put(PdfName.ACROFORM, form);
		stamper.close();

		String copy = dir.resolve("xfa-copy.pdf").toString();
		// Writing to a separate copy with the last flag false leaves the source untouched, as the
		// next two checks show.
		assertEquals("correcto", PdfMetadataWriter.write(xfa, copy, new MetadataInfo(), false));
		assertBlank(info(copy).get("Author"));
		assertEquals("Bob", info(xfa).get("Author"));

		// Then the in-place clean, as main runs it.
		assertEquals("correcto", MetaCleanContextMenu.cleanFile(xfa));
		HashMap info = info(xfa);
		assertBlank(info.get("Title"));
		assertBlank(info.get("Author"));
		assertEquals(PDF_TRIAL, info.get("Creator"));
		assertFalse(info.containsKey("Company"));
		MetaCleanContextMenu.cleanUp();
	}

	@Test
	void cleansOoxmlPropertiesAndPrinterSettings() throws Exception
	{
		// Besides the core, extended and custom properties, adds a printer settings part holding a
		// network printer path.
		File file = dir.resolve("book.xlsx").toFile();
		try (XSSFWorkbook workbook = new XSSFWorkbook())
		{
			workbook.createSheet("s");
			POIXMLProperties properties = workbook.getProperties();
			properties.getCoreProperties().setCreator("Bob");
			properties.getCoreProperties().setTitle("Secret plan");
			properties.getExtendedProperties().getUnderlyingProperties().setCompany("ACME");
			properties.getCustomProperties().addProperty("Project", "X");
			OPCPackage pkg = workbook.getPackage();
			try (OutputStream out = pkg.createPart(PackagingURIHelper.createPartName("/xl/printerSettings/printerSettings1.bin"),
					"application/vnd.openxmlformats-officedocument.spreadsheetml.printerSettings").getOutputStream())
			{
				out.write("Office printer \\\\server\\hr".getBytes());
			}
			workbook.write(new FileOutputStream(file));
		}

		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file.getPath()));
		try (OPCPackage pkg = OPCPackage.open(file))
		{
			POIXMLProperties properties = new POIXMLProperties(pkg);
			assertBlank(properties.getCoreProperties().getCreator());
			assertBlank(properties.getCoreProperties().getTitle());
			assertBlank(properties.getExtendedProperties().getUnderlyingProperties().getCompany());
			assertEquals(TRIAL, properties.getExtendedProperties().getUnderlyingProperties().getApplication());
			// Zero entries, not blank ones: custom properties must be removed outright.
			assertEquals(0, properties.getCustomProperties().getUnderlyingProperties().sizeOfPropertyArray());
			// The printer settings part must end up identical to resources/template.bin under the
			// program folder.
			byte[] template = Files.readAllBytes(Path.of(MetaCleanContextMenu.Config.appDir, "resources", "template.bin"));
			assertArrayEquals(template, pkg.getPart(PackagingURIHelper.createPartName("/xl/printerSettings/printerSettings1.bin")).getInputStream().readAllBytes());
		}
	}

	@Test
	void cleansOle2SummaryInformation() throws Exception
	{
		File file = dir.resolve("book.xls").toFile();
		try (HSSFWorkbook workbook = new HSSFWorkbook())
		{
			workbook.createSheet("s");
			// Makes sure both property sets exist before they are filled.
			workbook.createInformationProperties();
			workbook.getSummaryInformation().setAuthor("Bob");
			workbook.getSummaryInformation().setTitle("Secret plan");
			workbook.getDocumentSummaryInformation().setCompany("ACME");
			org.apache.poi.hpsf.CustomProperties custom = new org.apache.poi.hpsf.CustomProperties();
			custom.put("Project", "X");
			workbook.getDocumentSummaryInformation().setCustomProperties(custom);
			workbook.write(file);
		}

		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file.getPath()));
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(file)))
		{
			assertBlank(workbook.getSummaryInformation().getAuthor());
			assertBlank(workbook.getSummaryInformation().getTitle());
			assertEquals(TRIAL, workbook.getSummaryInformation().getApplicationName());
			assertBlank(workbook.getDocumentSummaryInformation().getCompany());
			org.apache.poi.hpsf.CustomProperties custom = workbook.getDocumentSummaryInformation().getCustomProperties();
			// Either no custom property section or an empty one passes.
			assertTrue(custom == null || custom.isEmpty());
		}
	}

	@Test
	void ole2AndOoxmlUnderEachOthersExtension() throws Exception
	{
		// Dispatch is by extension only: an OLE2 workbook named .xlsx reaches the OOXML writer and
		// is reported corrupt, while an OOXML workbook named .xls gets formatoFicheroIncorrecto
		// from the OLE writer.
		File ole = dir.resolve("ole.xlsx").toFile();
		try (HSSFWorkbook workbook = new HSSFWorkbook()) { workbook.createSheet("s"); workbook.write(ole); }
		assertEquals("ficheroCorrupto", MetaCleanContextMenu.cleanFile(ole.getPath()));

		File ooxml = dir.resolve("ooxml.xls").toFile();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) { workbook.createSheet("s"); workbook.write(new FileOutputStream(ooxml)); }
		assertEquals("formatoFicheroIncorrecto", MetaCleanContextMenu.cleanFile(ooxml.getPath()));
	}

	@Test
	void cleansOdfMeta() throws Exception
	{
		String file = dir.resolve("text.odt").toString();
		TextDocument document = TextDocument.newTextDocument();
		Meta meta = new Meta(document.getMetaDom());
		meta.setTitle("Secret plan");
		// Initial creator and creator are set apart, so each is checked separately after cleaning.
		meta.setInitialCreator("Bob");
		meta.setCreator("Alice");
		meta.setUserDefinedData("Project", "string", "X");
		document.save(file);
		document.close();

		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file));
		TextDocument cleaned = TextDocument.loadDocument(file);
		meta = new Meta(cleaned.getMetaDom());
		assertBlank(meta.getTitle());
		assertBlank(meta.getInitialCreator());
		assertBlank(meta.getCreator());
		assertEquals(TRIAL, meta.getGenerator());
		// A null or empty name list both mean no user-defined fields remain.
		assertTrue(meta.getUserDefinedDataNames() == null || meta.getUserDefinedDataNames().isEmpty());
		cleaned.close();
	}

	@Test
	void cleansRtfInfoAndUserProperties() throws Exception
	{
		Path file = dir.resolve("letter.rtf");
		// The title, author and userprops groups all go; only {\vern 1} and the body text survive.
		Files.writeString(file, "{\\rtf1{\\info{\\title Secret plan}{\\author Bob}{\\vern 1}}{\\*\\userprops {\\propname Project}{\\propval X}}Hello}");
		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file.toString()));
		assertEquals("{\\rtf1{\\info{\\vern 1}}Hello}", Files.readString(file));

		Path latin = dir.resolve("latin.rtf");
		// Written as ISO-8859-1 so é is one byte; the byte comparison shows the writer keeps that
		// encoding.
		Files.write(latin, "{\\rtf1{\\info{\\author Bob}{\\vern 1}}caf\u00e9}".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("correcto", MetaCleanContextMenu.cleanFile(latin.toString()));
		assertArrayEquals("{\\rtf1{\\info{\\vern 1}}caf\u00e9}".getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(latin));

		Path plain = dir.resolve("plain.rtf");
		// With no info group, the returned status contains the writer's message and the file is
		// left as it was.
		Files.writeString(plain, "{\\rtf1 Hello}");
		assertTrue(MetaCleanContextMenu.cleanFile(plain.toString()).contains("no se encuentra inicio de cabecera"));
		assertEquals("{\\rtf1 Hello}", Files.readString(plain));
	}

	@Test
	void cleansMp3Tags() throws Exception
	{
		String raw = dir.resolve("raw.mp3").toString();
		// Ten identical frames, each a four-byte header and 413 zero bytes, give Mp3File something
		// it can parse.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++)
		{
			frames.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64 });
			frames.write(new byte[413]);
		}
		Files.write(Path.of(raw), frames.toByteArray());
		Mp3File mp3 = new Mp3File(raw);
		ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist("Bob");
		mp3.setId3v2Tag(tag);
		mp3.setId3v1Tag(new ID3v1Tag());
		// A custom tag as well, so all three tag kinds are present before cleaning.
		mp3.setCustomTag("TAG+custom".getBytes());
		String file = dir.resolve("song.mp3").toString();
		mp3.save(file);

		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file));
		Mp3File cleaned = new Mp3File(file);
		assertFalse(cleaned.hasId3v1Tag() || cleaned.hasId3v2Tag() || cleaned.hasCustomTag());
		// The unchanged frame count shows the audio stayed whole while the tags were stripped.
		assertEquals(10, cleaned.getFrameCount());
	}

	/**
	 * RIFF chunk: four-byte id, little-endian length, data, and one pad byte when the length is
	 * odd; the pad is not counted. "frame" (5 bytes) gives 8 + 5 + 1 = 14 bytes with length 5.
	 */
	static byte[] chunk(String id, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8 + data.length + (data.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
		return buffer.put(id.getBytes()).putInt(data.length).put(data).array();
	}

	/**
	 * LIST chunk whose data is the list type and then the sub-chunks; list("hdrl", a 56-byte avih)
	 * has length 4 + 64 = 68.
	 */
	static byte[] list(String type, byte[]... chunks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(type.getBytes());
		for (byte[] chunk : chunks) { out.writeBytes(chunk); }
		return chunk("LIST", out.toByteArray());
	}

	@Test
	void cleansAviChunksWithTheStandIn() throws Exception
	{
		byte[] hdrl = list("hdrl", chunk("avih", new byte[56]));
		byte[] movi = list("movi", chunk("00dc", "frame".getBytes()));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes("AVI ".getBytes());
		// INFO, iXML and a trailing _PMX chunk sit around the header and movi lists; the expected
		// file keeps only hdrl and movi in order, with the RIFF length recomputed.
		for (byte[] part : new byte[][] { hdrl, list("INFO", chunk("INAM", "Secret plan".getBytes())), chunk("iXML", "<BWFXML/>".getBytes()), movi, chunk("_PMX", "<x:xmpmeta/>".getBytes()) })
		{
			body.writeBytes(part);
		}
		Path file = dir.resolve("clip.avi");
		Files.write(file, chunk("RIFF", body.toByteArray()));

		assertEquals("correcto", MetaCleanContextMenu.cleanFile(file.toString()));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.writeBytes("AVI ".getBytes());
		expected.writeBytes(hdrl);
		expected.writeBytes(movi);
		assertArrayEquals(chunk("RIFF", expected.toByteArray()), Files.readAllBytes(file));

		Path notAvi = dir.resolve("fake.avi");
		Files.writeString(notAvi, "not a video");
		// A file without a RIFF AVI header is refused with a message and left unchanged.
		assertTrue(MetaCleanContextMenu.cleanFile(notAvi.toString()).startsWith("not a RIFF AVI"));
		assertEquals("not a video", Files.readString(notAvi));

		// A tool that fails with a long error on its error stream, then one that fails silently
		String appDir = MetaCleanContextMenu.Config.appDir;
		// A shell script placed under a new program folder's resources; the statuses below come
		// from its output, so the writer runs the tool found there. This part needs /bin/sh.
		Path tool = Files.createDirectories(dir.resolve("app/resources")).resolve("avimetaedit.exe");
		// Writes about 200,000 bytes to standard error before failing; the 30-second timeout turns
		// a blocked run into a test failure.
		Files.writeString(tool, "#!/bin/sh\nyes 'cannot open file' | head -c 200000 >&2\nexit 1\n");
		tool.toFile().setExecutable(true);
		// Restores the original chunks, since the earlier clean stripped the file.
		Files.write(file, chunk("RIFF", body.toByteArray()));
		try
		{
			MetaCleanContextMenu.Config.appDir = dir.resolve("app").toString();
			String estado = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> MetaCleanContextMenu.cleanFile(file.toString()));
			// The status begins with the tool's error text, and the file must be byte for byte as
			// before.
			assertTrue(estado.startsWith("cannot open file"), estado);
			assertArrayEquals(chunk("RIFF", body.toByteArray()), Files.readAllBytes(file));
			// A tool that fails with no output gives the plain "error" status.
			Files.writeString(tool, "#!/bin/sh\nexit 1\n");
			assertEquals("error", MetaCleanContextMenu.cleanFile(file.toString()));
		}
		finally
		{
			// Restored so later tests read template.bin from the real program folder.
			MetaCleanContextMenu.Config.appDir = appDir;
		}
	}

	@Test
	void leavesSymbolicLinksAndUnknownFormatsAlone() throws Exception
	{
		Path target = dir.resolve("target.rtf");
		Files.writeString(target, "{\\rtf1{\\info{\\title Secret plan}{\\vern 1}}Hello}");
		// Every link points at one RTF target. Each is refused as protected and remains a link,
		// and the target keeps its title, so no writer followed the link.
		for (String extension : new String[] { "docx", "doc", "odt", "pdf" })
		{
			Path link = Files.createSymbolicLink(dir.resolve("link." + extension), target);
			assertEquals("ficheroProtegido", MetaCleanContextMenu.cleanFile(link.toString()));
			assertTrue(Files.isSymbolicLink(link));
		}
		assertTrue(Files.readString(target).contains("Secret plan"));

		// The .txt file need not exist: the default branch answers before any file access.
		assertEquals("formatoFicheroIncorrecto", MetaCleanContextMenu.cleanFile(dir.resolve("notes.txt").toString()));
	}
}
