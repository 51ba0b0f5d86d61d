package dev.solvatia.config;

import dev.solvatia.language.Messages;
import dev.solvatia.lib.yaml.DumperOptions;
import dev.solvatia.lib.yaml.LoaderOptions;
import dev.solvatia.lib.yaml.Yaml;
import dev.solvatia.lib.yaml.constructor.SafeConstructor;
import dev.solvatia.lib.yaml.error.Mark;
import dev.solvatia.lib.yaml.error.MarkedYAMLException;
import dev.solvatia.lib.yaml.error.YAMLException;
import dev.solvatia.lib.yaml.nodes.MappingNode;
import dev.solvatia.lib.yaml.nodes.Node;
import dev.solvatia.lib.yaml.nodes.NodeTuple;
import dev.solvatia.lib.yaml.nodes.ScalarNode;
import dev.solvatia.lib.yaml.nodes.Tag;
import dev.solvatia.lib.yaml.representer.Representer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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
		apply(preview());
	}

	/**
	 * Installs and upgrades the files as load does and reads them into a snapshot that is not
	 * made active. An upgrade keeps every value, so writing it before the snapshot is accepted
	 * changes no setting.
	 */
	public Snapshot preview() throws IOException {
		install("config.yml", true);
		install("bot.yml", true);
		for (String file : MESSAGE_FILES) install(file, false);
		return snapshot();
	}

	public void apply(Snapshot snapshot) {
		active = snapshot;
	}

	/**
	 * Sets one dotted path in config.yml or bot.yml, keeping every other key and the comments.
	 * The candidate settings are read from both files as they would be after the write and given
	 * to check first; on any failure neither the file nor the active settings change. The new
	 * settings are active on return.
	 */
	public void change(String file, String path, Object value, Validator check) throws Exception {
		Path target = folder.resolve(file);
		String text;
		try {
			text = edit(Files.readString(target, StandardCharsets.UTF_8), path, value, bundled(file));
		} catch (IOException failure) {
			throw new FileFailure(file, failure);
		}
		boolean config = file.equals("config.yml");
		Settings candidate = Settings.read(
				config ? parse(text) : read(folder.resolve("config.yml")),
				config ? read(folder.resolve("bot.yml")) : parse(text),
				System.getenv(TOKEN_VARIABLE));
		check.check(candidate);
		Files.writeString(target, text, StandardCharsets.UTF_8);
		apply(new Snapshot(candidate, active.messages()));
	}

	/**
	 * Saves a created invite as discord.invite-url, but only while the active settings still have
	 * no invite and still name this guild.
	 */
	public void inviteIfMissing(String guild, String url, Validator check) throws Exception {
		Settings current = active.settings();
		if (current.invite().isEmpty() && current.guild().equals(guild)) {
			change("config.yml", "discord.invite-url", url, check);
		}
	}

	/**
	 * Replaces the value at path, or adds it with any missing sections, on the comment-keeping
	 * node tree. The new value takes over the old one's comments and, for text, its quoting; the
	 * result gets the bundled descriptions below its settings.
	 */
	private static String edit(String text, String path, Object value, String defaults) throws IOException {
		LoaderOptions loader = options();
		loader.setProcessComments(true);
		DumperOptions dumper = new DumperOptions();
		dumper.setProcessComments(true);
		// Wide enough that long values are not folded onto several lines.
		dumper.setWidth(4096);
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Yaml yaml = new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
		Node root;
		try {
			root = yaml.compose(new StringReader(text));
		} catch (YAMLException failure) {
			throw new IOException("Malformed YAML (values withheld)", failure);
		}
		if (!(root instanceof MappingNode section)) throw new IOException("Expected YAML mapping");
		String[] keys = path.split("\\.");
		for (int i = 0; i < keys.length; i++) {
			String name = keys[i];
			NodeTuple found = section.getValue().stream()
					.filter(t -> t.getKeyNode() instanceof ScalarNode key && key.getValue().equals(name))
					.findFirst().orElse(null);
			Node next = i < keys.length - 1
					? new MappingNode(Tag.MAP, new ArrayList<>(), DumperOptions.FlowStyle.BLOCK)
					: yaml.represent(value);
			if (found == null) {
				section.getValue().add(new NodeTuple(new ScalarNode(Tag.STR, name, null, null,
						DumperOptions.ScalarStyle.PLAIN), next));
			} else if (i < keys.length - 1) {
				// A section that holds no mapping is left alone; the setting cannot be written.
				if (!(found.getValueNode() instanceof MappingNode existing)) throw Settings.invalid(path);
				next = existing;
			} else {
				Node old = found.getValueNode();
				if (old instanceof ScalarNode quoted && next instanceof ScalarNode scalar
						&& scalar.getTag().equals(Tag.STR)) {
					next = new ScalarNode(Tag.STR, scalar.getValue(), null, null, quoted.getScalarStyle());
				}
				next.setBlockComments(old.getBlockComments());
				next.setInLineComments(old.getInLineComments());
				next.setEndComments(old.getEndComments());
				section.getValue().set(section.getValue().indexOf(found), new NodeTuple(found.getKeyNode(), next));
			}
			if (next instanceof MappingNode inner) section = inner;
		}
		StringWriter out = new StringWriter();
		yaml.serialize(root, out);
		// The serializer writes \n; a file with CRLF line endings keeps them.
		String result = text.contains("\r\n") ? out.toString().replace("\n", "\r\n") : out.toString();
		return YamlComments.below(result, defaults);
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
		String bundled = bundled(file);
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

	private static String bundled(String file) throws IOException {
		try (InputStream in = Configuration.class.getClassLoader().getResourceAsStream(file)) {
			if (in == null) throw new IOException("Missing bundled " + file);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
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
