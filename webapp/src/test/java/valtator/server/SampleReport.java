package valtator.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/** The designer's sample report of stubs/sample-report, compiled and zipped as it sends it. */
final class SampleReport {
	static final Path dir = Paths.get(System.getProperty("aiserver.stubs"), "sample-report");

	static byte[] aml() throws Exception {
		return Files.readAllBytes(dir.resolve("sample.aml"));
	}

	/** The .clsz of the sample under another id, its title text replaced by title. */
	static byte[] clsz(String id, String title) throws Exception {
		Path src = Files.createTempDirectory("sample").resolve("aiuser");
		Files.createDirectories(src);
		for (String name : new String[] {"Report_sample", "ReportExecutor_sample"}) {
			String text = Files.readString(dir.resolve("aiuser/" + name + ".java"))
					.replace("_sample", "_" + id).replace("Sample report", title);
			Files.writeString(src.resolve(name.replace("sample", id) + ".java"), text);
		}
		List<String> args;
		try (Stream<Path> files = Files.list(src)) {
			args = files.map(Path::toString).collect(Collectors.toList());
		}
		args.addAll(0, List.of("-classpath", System.getProperty("java.class.path"), "-d", src.getParent().toString()));
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
			throw new IllegalStateException("sample does not compile");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(src)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (f.toString().endsWith(".class")) {
					zip.putNextEntry(new ZipEntry("aiuser/" + f.getFileName()));
					zip.write(Files.readAllBytes(f));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	/** Creates the report through the repository task, as the designer does. */
	static TestServer.Res create(TestServer.Client admin, String id, String title) throws Exception {
		return send(admin, "create", title, Map.of("reportID", id));
	}

	/** Sends the sample under the fields' reportID, its title replaced, to the repository task job. */
	static TestServer.Res send(TestServer.Client admin, String job, String title, Map<String, String> fields)
			throws Exception {
		String id = fields.get("reportID");
		return admin.multipart("app=report&task=repository&job=" + job, fields,
				new Object[] {"class", id + ".clsz", clsz(id, title)},
				new Object[] {"aml", id + ".aml", aml()});
	}

	static String text(byte[] b) {
		return new String(b, StandardCharsets.UTF_8);
	}
}
