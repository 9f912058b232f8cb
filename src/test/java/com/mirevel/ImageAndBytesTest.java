/*
 * Drives the image and file components through Run.run and checks both their answer codes and the
 * files they leave in a JUnit temporary folder. Valid JPEGs come from image(), which makes blank
 * 40 by 30 pictures, so a size check after a round trip shows the picture survived. Calls within a
 * test share the context Run works on, so a later call may pass only the fields it changes and
 * keep the rest. The last test runs ImageAndBytes.main in a separate JVM whose working folder is
 * the temporary folder.
 */
package com.mirevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mirevel.engine.Run;

class ImageAndBytesTest {
	@TempDir
	Path dir;

	/**
	 * Writes a blank RGB JPEG at name under the temporary folder, making any missing parent
	 * folders first, and answers its path.
	 */
	String image(String name) throws Exception {
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f.getPath();
	}

	@Test
	void imageToTextAndBack() throws Exception {
		// StrImage=pic names where the Base64 text is kept, and the next call passes it back in
		// the @pic form.
		assertEquals(0, Run.run("Img2Str", "Path=" + image("in.jpg"), "StrImage=pic"));
		String copy = dir.resolve("copy.jpg").toString();
		assertEquals(0, Run.run("Str2Img", "Base64String=@pic", "Path=" + copy));
		BufferedImage back = ImageIO.read(new File(copy));
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		// A file that does not exist answers 1.
		assertEquals(1, Run.run("Img2Str", "Path=" + dir.resolve("missing.jpg")));
	}

	@Test
	void whatIsNoJpgImageReturnsOne() throws Exception {
		Path text = Files.writeString(dir.resolve("text.jpg"), "no image");
		assertEquals(1, Run.run("Img2Str", "Path=" + text, "StrImage=pic"));
		// A Base64 value that is not an image, which the plain writer and the folder-making writer
		// must both refuse.
		String noImage = "Base64String=bm8gaW1hZ2U=", out = dir.resolve("out.jpg").toString();
		assertEquals(1, Run.run("Str2Img", noImage, "Path=" + out));
		assertEquals(1, Run.run("Str2ImgSure", noImage, "Path=" + dir, "fileName=out.jpg"));
		File alpha = dir.resolve("alpha.png").toFile();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", alpha);
		// A PNG with an alpha channel is also expected to be refused by Img2Str.
		assertEquals(1, Run.run("Img2Str", "Path=" + alpha));
		// The failed writes above must leave no output file behind.
		assertFalse(new File(out).exists());
	}

	@Test
	void str2ImgSureWritesInsideItsFolderOnly() throws Exception {
		assertEquals(0, Run.run("Img2Str", "Path=" + image("in.jpg"), "StrImage=pic"));
		String out = dir.resolve("a/b").toString();
		assertEquals(0, Run.run("Str2ImgSure", "Base64String=@pic", "Path=" + out, "fileName=x.jpg"));
		assertTrue(new File(out, "x.jpg").isFile());
		// Path still holds a/b from the call above, so ../y.jpg would land in a; the call is
		// refused with 1 and the file is never made.
		assertEquals(1, Run.run("Str2ImgSure", "fileName=../y.jpg"));
		assertFalse(dir.resolve("a/y.jpg").toFile().exists());
	}

	@Test
	void rename() throws Exception {
		String to = dir.resolve("to.jpg").toString();
		assertEquals(0, Run.run("Rename", "Path=" + image("from.jpg"), "NewName=" + to));
		assertTrue(new File(to).isFile());
		// The first call moved from.jpg away, so renaming it again answers 2.
		assertEquals(2, Run.run("Rename", "Path=" + dir.resolve("from.jpg")));
	}

	@Test
	void sureDirsAndSureFile() throws Exception {
		Path plain = Files.createFile(dir.resolve("plain"));
		// sureDirs must leave a directory where a plain file stood.
		assertEquals(0, Run.run("sureDirs", "path=" + plain));
		assertTrue(plain.toFile().isDirectory());
		String deep = dir.resolve("d/e").toString();
		assertEquals(0, Run.run("sureFile", "path=" + deep, "fileName=f.txt"));
		assertTrue(new File(deep, "f.txt").isFile());
		// A fileName that climbs out with ../ answers 4, and path is still d/e from the call
		// above.
		assertEquals(4, Run.run("sureFile", "fileName=../g.txt"));
	}

	@Test
	void mainChecksRelativePathsInTheWorkingFolder() throws Exception {
		// Places the source picture at the relative path main reads, under the folder the child
		// JVM will use as its working folder.
		image("F:/resin/webapps/limits/images/Jellyfish.jpg");
		// Starts main in a fresh JVM on this test's class path and merges its error stream into
		// main.log, so its output stays apart from the test's own.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ImageAndBytes.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("main.log").toFile()).start();
		assertEquals(0, p.waitFor());
		assertTrue(dir.resolve("G:/22/ddd/sss/file.txt").toFile().isFile());
		assertTrue(dir.resolve("G:/22/33/4444").toFile().isDirectory());
		// A height of 30 shows that the GIF main wrote was made from the 40 by 30 picture placed
		// above.
		assertEquals(30, ImageIO.read(dir.resolve("F:/33333/uu/ddddd.gif").toFile()).getHeight());
	}
}
