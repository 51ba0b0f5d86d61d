package dev.solvatia.config;

import dev.solvatia.language.Messages;
import dev.solvatia.lib.yaml.LoaderOptions;
import dev.solvatia.lib.yaml.Yaml;
import dev.solvatia.lib.yaml.constructor.SafeConstructor;
import dev.solvatia.lib.yaml.error.Mark;
import dev.solvatia.lib.yaml.error.MarkedYAMLException;
import dev.solvatia.lib.yaml.error.YAMLException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the data folder's YAML files and the active settings and messages. The loading methods run
 * on the single io thread; active() may be read from any thread.
 */
public final class Configuration {
	/** A non-blank value of this environment variable replaces the token in bot.yml. */
	private static final String TOKEN_VARIABLE = "SOLVATIA_TOKEN";
	private static final List<String> MESSAGE_FILES = List.of(
			"messages_en.yml",
			"messages_tr.yml",
			"discord/messages_en.yml",
			"discord/messages_tr.yml");

	private final Path folder;
	private volatile Snapshot active;

	/** The settings and messages of one load, which are replaced together. */
	public record Snapshot(Settings settings, Messages messages) {
	}

	/** Checks a candidate before it is written; any exception rejects it. */
	@FunctionalInterface
	public interface Validator {
		void check(Settings candidate) throws Exception;
	}

	/** A file of the data folder that cannot be read; the message names the file. */
	public static final class FileFailure extends IOException {
		public FileFailure(String file, Throwable cause) {
			super("Invalid file: " + file, cause);
		}
	}

	/**
	 * Malformed YAML at a 1-based line and column; 0 means the position is unknown. The message
	 * carries none of the text, only the cause does.
	 */
	public static final class SyntaxFailure extends IOException {
		private final int line;
		private final int column;

		public SyntaxFailure(int line, int column, Throwable cause) {
			super("Malformed YAML (values withheld)", cause);
			this.line = line;
			this.column = column;
		}

		public int line() { return line; }

		public int column() { return column; }
	}

	/** Does no I/O; load reads the files. */
	public Configuration(Path folder) {
		this.folder = folder;
	}

	public Path folder() {
		return folder;
	}

	/** Null until the first load succeeds. */
	public Snapshot active() {
		return active;
	}

	/**
	 * Writes the bundled files that are missing, upgrades the others to the bundled layout and
	 * makes their settings and messages active. Nothing becomes active when any file fails.
	 */
	public void load() throws IOException {
		install("config.yml", true);
		install("bot.yml", true);
		for (String file : MESSAGE_FILES) install(file, false);
		active = snapshot();
	}

	public Snapshot preview() throws Exception {
		throw new UnsupportedOperationException("issue 3");
	}

	public void apply(Snapshot snapshot) {
		throw new UnsupportedOperationException("issue 3");
	}

	public void change(String file, String path, Object value, Validator check) throws Exception {
		throw new UnsupportedOperationException("issue 3");
	}

	public void inviteIfMissing(String guild, String url, Validator check) throws Exception {
		throw new UnsupportedOperationException("issue 3");
	}

	private Snapshot snapshot() throws IOException {
		Settings settings = Settings.read(
				read(folder.resolve("config.yml")),
				read(folder.resolve("bot.yml")),
				System.getenv(TOKEN_VARIABLE));
		return new Snapshot(settings, Messages.load(folder));
	}

	/**
	 * A missing file gets the bundled copy. An existing one is merged with it, and written back
	 * only if that changed its text. Settings files get every missing key; message files only the
	 * keys SchemaUpgrade adds to them.
	 */
	private void install(String file, boolean settings) throws IOException {
		Path target = folder.resolve(file);
		String bundled;
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(file)) {
			if (in == null) throw new IOException("Missing bundled " + file);
			bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (Files.notExists(target)) {
			Files.createDirectories(target.getParent());
			Files.writeString(target, bundled, StandardCharsets.UTF_8);
			return;
		}
		String before;
		String after;
		try {
			before = Files.readString(target, StandardCharsets.UTF_8);
			// Parsed first, so a syntax error is reported with its position; merge would only
			// report that the text is malformed.
			parse(before);
			after = SchemaUpgrade.merge(before, bundled, settings);
		} catch (IOException failure) {
			throw new FileFailure(file, failure);
		}
		if (!after.equals(before)) Files.writeString(target, after, StandardCharsets.UTF_8);
	}

	/** Parses one file of the data folder; any failure names the file. */
	public static Map<String, Object> read(Path file) throws IOException {
		try {
			return parse(Files.readString(file, StandardCharsets.UTF_8));
		} catch (IOException failure) {
			throw new FileFailure(name(file), failure);
		}
	}

	/** The name as ConsoleDiagnostics reports it: discord/ is kept for the Discord packs. */
	private static String name(Path file) {
		Path parent = file.getParent();
		String name = file.getFileName().toString();
		return parent != null && parent.getFileName() != null
				&& parent.getFileName().toString().equals("discord") ? "discord/" + name : name;
	}

	/**
	 * Parses YAML whose root is a mapping; an empty document gives an empty map. Equal documents
	 * give equal maps.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parse(String yaml) throws IOException {
		Object root;
		try {
			root = new Yaml(new SafeConstructor(options())).load(yaml);
		} catch (MarkedYAMLException failure) {
			Mark mark = failure.getProblemMark() != null
					? failure.getProblemMark()
					: failure.getContextMark();
			// The parser counts from 0.
			throw mark == null
					? new SyntaxFailure(0, 0, failure)
					: new SyntaxFailure(mark.getLine() + 1, mark.getColumn() + 1, failure);
		} catch (YAMLException failure) {
			throw new SyntaxFailure(0, 0, failure);
		}
		if (root == null) return new LinkedHashMap<>();
		if (!(root instanceof Map<?, ?> map)) throw new IOException("Expected YAML mapping");
		return (Map<String, Object>) map;
	}

	/** A new instance per call, since callers change it. A repeated key is an error. */
	static LoaderOptions options() {
		LoaderOptions options = new LoaderOptions();
		options.setAllowDuplicateKeys(false);
		return options;
	}
}
