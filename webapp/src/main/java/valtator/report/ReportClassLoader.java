package valtator.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads a report's classes (aiuser.Report_&lt;id&gt;, aiuser.ReportExecutor_&lt;id&gt; and their inner
 * classes) from &lt;classDir&gt;/&lt;id&gt;.clsz, a zip of the class files by their paths. Other names go
 * to the parent. A report class is defined from its file each time it is asked for, so asking again
 * for one this loader already holds fails and the caller takes a new loader for the current file.
 */
public class ReportClassLoader extends ClassLoader {
	private static final String[] prefixes = {"aiuser.ReportExecutor_", "aiuser.Report_"};
	private final File classDir;

	public ReportClassLoader(File classDir, ClassLoader parent) {
		super(parent);
		this.classDir = classDir;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		String reportID = reportID(name);
		if (reportID == null)
			return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			byte[] b = readClass(new File(classDir, reportID + ".clsz"), name);
			Class<?> c = defineClass(name, b, 0, b.length);
			if (resolve)
				resolveClass(c);
			return c;
		}
	}

	/** "aiuser.Report_r1$Inner" gives "r1"; a name of no report gives null. */
	private static String reportID(String name) {
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				String id = name.substring(prefix.length());
				int inner = id.indexOf('$');
				return inner == -1 ? id : id.substring(0, inner);
			}
		}
		return null;
	}

	private static byte[] readClass(File clsz, String name) throws ClassNotFoundException {
		try (ZipFile zip = new ZipFile(clsz)) {
			ZipEntry entry = zip.getEntry(name.replace('.', '/') + ".class");
			if (entry == null)
				throw new ClassNotFoundException(name);
			try (InputStream in = zip.getInputStream(entry)) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			throw new ClassNotFoundException(name + "; " + e.getMessage(), e);
		}
	}
}
