package quabedex.base.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;

import quabedex.base.BomSkippingStream;
import quabedex.base.LineBuffer;
import quabedex.base.enums.MEDIA_TYPE;

/**
 * Static helpers for files, folders, zip archives, JSON and serialized objects. Text is read and
 * written as UTF-8.
 */
public final class FileUtils {

	/**
	 * Written as raw bytes at the start of files made by openWriter and createWithBom.
	 */
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	private FileUtils() {
	}

	/**
	 * Copies source to target; the target's folder is created if needed.
	 */
	public static void copyFile(File source, File target) throws IOException {
		// getAbsoluteFile comes first because a bare relative name such as "a.txt" has no parent,
		// and getParentFile would return null. A failed mkdirs surfaces as the exception from
		// FileOutputStream.
		target.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			// -1 means no size limit.
			copy(in, out, -1);
		}
	}

	/**
	 * Copies a folder with all its content into target, which is created if needed.
	 */
	public static void copyTree(File source, File target) throws IOException {
		// A new LineBuffer is passed, so no name is excluded.
		copyTreeFiltered(source, target, new LineBuffer());
	}

	/**
	 * Same as copyTree, but the files and folders whose names are lines of excluded are left out.
	 */
	public static void copyTreeFiltered(File source, File target, LineBuffer excluded) throws IOException {
		if (source.isDirectory()) {
			// An existing folder is reused: files already in it are overwritten or kept.
			if (!target.isDirectory() && !target.mkdirs())
				throw new IOException("Couldn't create folder " + target.getAbsolutePath());
			File[] children = source.listFiles();
			// listFiles returns null on an I/O error, so the folder is reported instead of being
			// skipped silently.
			if (children == null)
				throw new FileNotFoundException(source.getAbsolutePath());
			for (File child : children) {
				// Names are matched exactly at every depth, so an excluded name is left out
				// wherever it occurs.
				if (!excluded.containsLine(child.getName()))
					copyTreeFiltered(child, new File(target, child.getName()), excluded);
			}
		} else {
			copyFile(source, target);
		}
	}

	/**
	 * Deletes a file, or a folder with all its content. A path that does not exist is left alone.
	 *
	 * @return true if everything was deleted
	 * @throws FileNotFoundException if the content of a folder could not be listed
	 */
	public static boolean deleteRecursive(File path) throws FileNotFoundException {
		// A path that is already gone counts as deleted.
		if (!path.exists())
			return true;
		boolean deleted = true;
		if (path.isDirectory()) {
			File[] children = path.listFiles();
			if (children == null)
				throw new FileNotFoundException(path.getAbsolutePath());
			for (File child : children)
				deleted &= deleteRecursive(child);
		}
		// delete() comes first, so it is tried even after a child failed. A folder is deleted only
		// after its children, because delete() fails on a folder that is not empty.
		return path.delete() && deleted;
	}

	/**
	 * @return all files (not folders) below a folder
	 */
	public static List<File> listFilesRecursive(File folder) {
		List<File> result = new LinkedList<File>();
		// A plain file or an unreadable folder gives null here and counts as empty. The order
		// follows listFiles, which is not sorted.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					result.addAll(listFilesRecursive(child));
				else
					result.add(child);
			}
		}
		return result;
	}

	/**
	 * @return true if both files exist and have the same bytes
	 */
	public static boolean filesEqual(File first, File second) {
		if (first == null || second == null || !first.isFile() || !second.isFile())
			return false;
		// Comparing lengths first avoids reading both files when their sizes differ.
		if (first.length() != second.length())
			return false;
		try {
			// Both files are read whole into memory.
			return Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
		} catch (IOException e) {
			// A read failure counts as not equal.
			return false;
		}
	}

	/**
	 * Copies a stream into a file. The stream is not closed.
	 *
	 * @param maxBytes the most bytes the file may have, null for no limit
	 * @return false if the copy failed or the stream was longer than the limit; the file is then
	 *         deleted
	 */
	public static boolean copyStreamWithLimit(File target, InputStream source, Long maxBytes) {
		boolean ok;
		// The target is created or truncated even if the copy then fails.
		try (OutputStream out = new FileOutputStream(target)) {
			ok = copy(source, out, maxBytes == null ? -1 : maxBytes.longValue());
		} catch (IOException e) {
			ok = false;
		}
		// The partial file is removed, so no truncated copy stays behind.
		if (!ok)
			target.delete();
		return ok;
	}

	private static boolean copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		// read returns -1 at the end. It returns 0 only for an empty buffer, which never happens
		// here.
		while ((n = in.read(buffer)) > 0) {
			total += n;
			// The check comes before the write, so no more than the limit is written. For example,
			// with a limit of 10000 and 8192-byte reads, the second read pushes the total to 16384
			// and returns false, leaving 8192 bytes written.
			if (maxBytes >= 0 && total > maxBytes)
				return false;
			out.write(buffer, 0, n);
		}
		return true;
	}

	/**
	 * Adds a folder, with its own name, and all its content to a zip archive.
	 *
	 * @param prefix folder path inside the archive, "" for the top level
	 * @param filter decides which files are added; null adds all
	 */
	public static void addDirToZip(String prefix, String dir, ZipOutputStream zip, FilenameFilter filter) throws IOException {
		File folder = new File(dir);
		String[] children = folder.list();
		// An empty folder, or one that cannot be listed, still gets a "name/" entry.
		if (children == null || children.length == 0) {
			addToZip(prefix, dir, zip, true, filter);
			return;
		}
		// The content goes below prefix/name: prefix "a" and folder "b" give "a/b/x.txt".
		String path = entryName(prefix, folder.getName());
		for (String child : children)
			addToZip(path, new File(folder, child).getAbsolutePath(), zip, false, filter);
	}

	/**
	 * Adds a file, or a folder with its content, to a zip archive below prefix.
	 *
	 * @param emptyFolder true to add only an entry for the folder itself
	 * @param filter decides which files are added; null adds all
	 */
	public static void addToZip(String prefix, String file, ZipOutputStream zip, boolean emptyFolder, FilenameFilter filter) throws IOException {
		File source = new File(file);
		if (emptyFolder) {
			// The trailing slash marks a directory entry in a zip.
			zip.putNextEntry(new ZipEntry(entryName(prefix, source.getName()) + "/"));
			zip.closeEntry();
		} else if (source.isDirectory()) {
			addDirToZip(prefix, file, zip, filter);
		} else if (filter == null || filter.accept(source.getParentFile(), source.getName())) {
			zip.putNextEntry(new ZipEntry(entryName(prefix, source.getName())));
			try (InputStream in = new FileInputStream(source)) {
				// copy leaves the zip stream open; closeEntry ends the entry.
				copy(in, zip, -1);
			}
			zip.closeEntry();
		}
	}

	private static String entryName(String prefix, String name) {
		// A null or empty prefix gives the bare name, with no leading slash.
		return prefix == null || prefix.isEmpty() ? name : prefix + "/" + name;
	}

	public static <T> T readJson(File file, Class<T> type) throws IOException {
		try (Reader reader = openReader(file)) {
			return new Gson().fromJson(reader, type);
		} catch (RuntimeException e) {
			throw new IOException("Invalid JSON in " + file.getAbsolutePath(), e);
		}
	}

	public static void writeJson(File file, Object value) throws IOException {
		// No BOM is written here, unlike openWriter.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			new Gson().toJson(value, writer);
		}
	}

	/**
	 * @return the object serialized in the file, null if it is missing or can't be read
	 */
	public static Object readObject2(File file) {
		if (file == null || !file.isFile())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// Any failure gives null, so null cannot tell a missing file from a broken one or from
			// a stored null.
			return null;
		}
	}

	/**
	 * Serializes an object into a file.
	 *
	 * @return true if it was written
	 */
	public static boolean writeObject2(Object value, File file) {
		// A value that is not Serializable throws NotSerializableException, which is an
		// IOException, and gives false.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(value);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @return a UTF-8 reader of the file that skips a byte order mark
	 */
	public static BufferedReader openReader(File file) throws IOException {
		return openReader(new FileInputStream(file));
	}

	/**
	 * @return a UTF-8 reader of the stream that skips a byte order mark
	 */
	public static BufferedReader openReader(InputStream stream) throws IOException {
		return new BufferedReader(new InputStreamReader(new BomSkippingStream(stream).skipBom(), StandardCharsets.UTF_8));
	}

	/**
	 * @return a UTF-8 writer of the file; a file that is started new begins with a byte order
	 *         mark, like those made by createWithBom
	 */
	public static OutputStreamWriter openWriter(File file, boolean append) throws IOException {
		// This is decided before opening, because FileOutputStream without append truncates the
		// file. length() of a missing file is 0, so a new or empty file in append mode still gets
		// the BOM.
		boolean fresh = !append || file.length() == 0;
		FileOutputStream out = new FileOutputStream(file, append);
		if (fresh)
			out.write(UTF8_BOM);
		return new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}

	/**
	 * Creates a file that holds only the UTF-8 byte order mark.
	 *
	 * @return true if the file was written
	 */
	public static boolean createWithBom(File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(UTF8_BOM);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Appends the texts unchanged (they carry their own line breaks) to a file in UTF-8. A failure
	 * is added to errors.
	 */
	public static void appendLines(File file, List<String> texts, List<String> errors) {
		// With nothing to write, the file is not even created.
		if (texts.isEmpty())
			return;
		// Appends without a BOM; a file created here has none.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			for (String text : texts)
				writer.write(text);
		} catch (IOException e) {
			errors.add(String.format("%s (%s)", "Couldn't write file.", file.getName()));
		}
	}

	/**
	 * @return the extension of a file name with its dot, such as ".jpg"; "" if it has none
	 */
	public static String extensionOf(String name) {
		if (name == null)
			return "";
		int dot = name.lastIndexOf('.');
		// A dot in a folder name does not count: "a.b/c" gives "" and "x/y.tar.gz" gives ".gz". A
		// name such as ".cfg" is all extension.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return dot > slash ? name.substring(dot) : "";
	}

	/**
	 * Builds the stored name (without extension) of a media file: "case-type-question". The name
	 * is read back by splitting it at '-', so part 0 is the case and part 2 the question.
	 *
	 * @param type the kind of media
	 * @param survey the survey the file belongs to; the file lies in that survey's media folder, so
	 *            the name does not repeat it
	 */
	public static String buildMediaFileName(MEDIA_TYPE type, String survey, String caseId, String question) {
		// Enum names cannot contain '-', so only a '-' in caseId or question moves the parts. Case
		// 12 and question q1 give "12-<type>-q1".
		return caseId + "-" + type.name() + "-" + question;
	}
}
