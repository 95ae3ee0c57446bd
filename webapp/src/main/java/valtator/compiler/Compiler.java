package valtator.compiler;

import valtator.data.DBMSDataSource;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.lang.model.SourceVersion;
import javax.servlet.ServletContext;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles the Java sources the designer sends (data sources) with the JDK's compiler, against the
 * web app's classes and libraries. Each class file is written beside its source.
 */
public final class Compiler {
	private final String classPath;

	/**
	 * @param classesDir WEB-INF/classes, or null
	 * @param libDir WEB-INF/lib, or null
	 */
	public Compiler(File classesDir, File libDir) {
		List<String> entries = new ArrayList<String>();
		if (classesDir != null && classesDir.isDirectory())
			entries.add(classesDir.getPath());
		File[] jars = (libDir == null) ? null : libDir.listFiles();
		if (jars != null) {
			for (File jar : jars) {
				if (jar.getName().endsWith(".jar"))
					entries.add(jar.getPath());
			}
		}
		// where the server runs without an unpacked WAR, and the servlet API of the host
		addLocation(DBMSDataSource.class, entries);
		addLocation(ServletContext.class, entries);
		classPath = String.join(File.pathSeparator, entries);
	}

	private static void addLocation(Class<?> c, List<String> entries) {
		CodeSource src = c.getProtectionDomain().getCodeSource();
		if (src == null || src.getLocation() == null)
			return;
		try {
			String path = new File(src.getLocation().toURI()).getPath();
			if (!entries.contains(path))
				entries.add(path);
		} catch (URISyntaxException | IllegalArgumentException e) {
		}
	}

	/**
	 * @param sourceNames file names of the sources in dir
	 * @param javaVer the Java level to compile for, e.g. "1.5" or "11"; a level the running
	 *            compiler can't target gives its oldest one
	 * @return the names of the class files written
	 * @throws IllegalArgumentException with the compiler's messages if a source doesn't compile
	 */
	public String[] compile(String[] sourceNames, File dir, String javaVer) throws IOException {
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null)
			throw new UnsupportedOperationException("Java Compiler not available");
		File[] sources = new File[sourceNames.length];
		for (int i = 0; i < sources.length; i++)
			sources[i] = new File(dir, sourceNames[i]);

		int level = javaLevel(javaVer);
		int latest = SourceVersion.latest().ordinal();
		for (;; level++) {
			DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
			final List<String> written = new ArrayList<String>();
			StandardJavaFileManager standard = javac.getStandardFileManager(diagnostics, null, null);
			JavaFileManager manager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {
				@Override
				public JavaFileObject getJavaFileForOutput(Location location, String className,
						JavaFileObject.Kind kind, FileObject sibling) throws IOException {
					written.add(className.substring(className.lastIndexOf('.') + 1) + kind.extension);
					return super.getJavaFileForOutput(location, className, kind, sibling);
				}
			};
			List<String> options = Arrays.asList("-classpath", classPath, "-encoding", "UTF-8",
					"--release", Integer.toString(level), "-nowarn");
			boolean ok;
			try {
				ok = javac.getTask(null, manager, diagnostics, options, null,
						standard.getJavaFileObjects(sources)).call();
			} catch (IllegalArgumentException e) {	// a release level this compiler can't target
				if (level < latest)
					continue;
				throw e;
			} finally {
				manager.close();
			}
			if (ok)
				return written.toArray(new String[0]);
			StringBuilder msg = new StringBuilder("Compile failed");
			for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
				if (d.getKind() == Diagnostic.Kind.ERROR)
					msg.append("; ").append(d.getMessage(null));
			}
			throw new IllegalArgumentException(msg.toString());
		}
	}

	/** "1.5" gives 5, "11" gives 11. */
	private static int javaLevel(String javaVer) {
		String v = javaVer.startsWith("1.") ? javaVer.substring(2) : javaVer;
		int dot = v.indexOf('.');
		try {
			return Integer.parseInt(dot == -1 ? v : v.substring(0, dot));
		} catch (NumberFormatException e) {
			return SourceVersion.latest().ordinal();
		}
	}
}
