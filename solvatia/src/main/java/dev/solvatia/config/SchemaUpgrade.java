/*
 * Upgrades a stored YAML document against a newer default document while keeping the user's
 * comments: both texts are composed into comment-carrying node trees, and each root must be a
 * mapping. For the settings file, the config-version is checked first. A shipped marker for
 * linking.code-length is then attached to its key, and any top-level community-tools section is
 * dropped with its comments kept at the end of the root. The recursive merge adds or refreshes
 * entries. The original text is passed to YamlComments.below when nothing changed; otherwise the
 * edited tree is serialized and passed instead.
 */
package dev.solvatia.config;

import dev.solvatia.language.Messages;
import dev.solvatia.lib.yaml.DumperOptions;
import dev.solvatia.lib.yaml.LoaderOptions;
import dev.solvatia.lib.yaml.Yaml;
import dev.solvatia.lib.yaml.comments.CommentLine;
import dev.solvatia.lib.yaml.comments.CommentType;
import dev.solvatia.lib.yaml.constructor.SafeConstructor;
import dev.solvatia.lib.yaml.error.YAMLException;
import dev.solvatia.lib.yaml.nodes.MappingNode;
import dev.solvatia.lib.yaml.nodes.Node;
import dev.solvatia.lib.yaml.nodes.NodeTuple;
import dev.solvatia.lib.yaml.nodes.ScalarNode;
import dev.solvatia.lib.yaml.nodes.SequenceNode;
import dev.solvatia.lib.yaml.representer.Representer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

final class SchemaUpgrade {
	static String merge(
			String before,
			String defaults,
			boolean settings) throws IOException {
		// Comment processing must be on for both loading and dumping, or user comments would be
		// lost when the tree is serialized back.
		LoaderOptions loader = Configuration.options();
		loader.setProcessComments(true);
		DumperOptions dumper = new DumperOptions();
		dumper.setProcessComments(true);
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Yaml yaml = new Yaml(
				new SafeConstructor(loader),
				new Representer(dumper),
				dumper,
				loader);
		Node old;
		Node template;
		try {
			old = yaml.compose(new StringReader(before));
			template = yaml.compose(new StringReader(defaults));
		} catch (YAMLException failure) {
			// The cause is kept, but the message names no values from the input.
			throw new IOException("Malformed YAML (values withheld)", failure);
		}
		if (!(old instanceof MappingNode current)
				|| !(template instanceof MappingNode target)) {
			throw new IOException("Expected YAML mapping");
		}
		if (settings) {
			// A missing config-version counts as 1; only whole numbers 1 or 2 pass, so 1.5 or 3 is
			// rejected before anything is changed.
			Object version = Configuration
					.parse(before)
					.getOrDefault("config-version", 1);
			if (!(version instanceof Number n)
					|| n.doubleValue() != n.intValue()
					|| n.intValue() < 1
					|| n.intValue() > 2) {
				throw Settings.invalid("config-version");
			}
		}
		if (settings) {
			// This must run before the merge, which looks for the marker only among the
			// code-length key's and value's own comments.
			markShippedEight(current, before);
		}
		boolean changed = removeCommunityTools(current, settings);
		changed |= merge(current, target, settings);
		// Returning the untouched input keeps its exact formatting when no key was added, replaced
		// or removed.
		if (!changed) {
			return YamlComments.below(before, defaults);
		}
		StringWriter out = new StringWriter();
		yaml.serialize(current, out);
		return YamlComments.below(out.toString(), defaults);
	}

	/**
	 * Walks the defaults in order and edits current in place, returning whether anything was added
	 * or replaced. Keys are matched by scalar text against the first equal key in current. With
	 * fill false, a missing key is copied only if it is a release key or in the listed names and
	 * prefixes; other missing keys are skipped. With fill true, every missing key is appended at
	 * the end of its mapping.
	 */
	private static boolean merge(
			MappingNode current,
			MappingNode defaults,
			boolean fill) {
		boolean changed = false;
		for (NodeTuple entry : defaults.getValue()) {
			ScalarNode key
					= (ScalarNode) entry.getKeyNode();
			NodeTuple existing
					= current.getValue().stream()
					.filter(t ->
							t.getKeyNode()
									instanceof ScalarNode scalar
									&& scalar.getValue().equals(key.getValue()))
					.findFirst()
					.orElse(null);
			if (existing == null) {
				if (!fill
						&& !Messages.releaseKey(key.getValue())
						&& !key.getValue().startsWith("state-")
						&& !key.getValue().startsWith("language-name-")
						&& !key.getValue().equals("update-available")
						&& !key.getValue().startsWith("chat-")
						&& !key.getValue().equals("server-stopping")
						&& !key.getValue().startsWith("server-info-")
						&& !key.getValue().equals("slash-server")
						&& !key.getValue().equals("help-server")
						&& !Set.of(
								"panel-disabled",
								"help-panel-enable",
								"help-panel-disable",
								"commands-prompt",
								"commands-help")
						.contains(key.getValue())) {
					continue;
				}
				current.getValue().add(entry);
				changed = true;
			} else {
				// Tested at every depth, so any code-length key carrying the marker comment counts
				// as shipped.
				boolean shippedEight
						= key.getValue().equals("code-length")
						&& (shippedCodeComment(existing.getKeyNode())
						|| shippedCodeComment(existing.getValueNode()));
				boolean upgradeVersion = fill
						&& key.getValue().equals("config-version")
						&& existing.getValueNode()
						instanceof ScalarNode version
						&& entry.getValueNode()
						instanceof ScalarNode targetVersion
						&& !version.getValue().equals(targetVersion.getValue());
				boolean upgradePrefix = fill
						&& key.getValue().equals("prefix")
						&& existing.getValueNode()
						instanceof ScalarNode prefixNode
						&& prefixNode.getValue().equals(
								"&7[&dDyDiscord&7]");
				// Example: a stored code-length of 8 with the marker and a default of 6 becomes 6;
				// a stored 8 without the marker, or 10, stays as it is.
				boolean shortenShippedCode = fill
						&& shippedEight
						&& existing.getValueNode()
						instanceof ScalarNode length
						&& length.getValue().equals("8")
						&& entry.getValueNode()
						instanceof ScalarNode nextLength
						&& nextLength.getValue().equals("6");
				if (upgradeVersion || upgradePrefix || shortenShippedCode) {
					Node value = entry.getValueNode();
					// The new value takes over the old value's inline and block comments, so the
					// user's annotations survive the replacement.
					value.setInLineComments(
							existing.getValueNode()
									.getInLineComments());
					value.setBlockComments(
							existing.getValueNode()
									.getBlockComments());
					// Replacing at the same index keeps the key node and its position in the
					// mapping.
					current.getValue().set(
							current.getValue().indexOf(existing),
							new NodeTuple(
									existing.getKeyNode(),
									value));
					changed = true;
				} else if (existing.getValueNode()
						instanceof MappingNode nested
						&& entry.getValueNode()
						instanceof MappingNode
						template) {
					// Only mapping-into-mapping recurses; a scalar or sequence that differs from
					// the default is left as the user wrote it.
					changed |= merge(nested, template, fill);
				}
			}
		}
		return changed;
	}

	private static void markShippedEight(
			MappingNode root,
			String source) {
		// Mark lines are zero-based, so lines[line + 1] is the source line just below the
		// code-length key.
		String[] lines = source.split("\\R");
		String marker =
				"# Random code length (8-16); existing explicit values " +
						"are preserved on upgrade.";
		for (NodeTuple entry : root.getValue()) {
			if (entry.getKeyNode()
					instanceof ScalarNode section
					&& section.getValue().equals("linking")
					&& entry.getValueNode()
					instanceof MappingNode linking) {
				for (NodeTuple setting :
						linking.getValue()) {
					if (setting.getKeyNode()
							instanceof ScalarNode key
							&& key.getValue().equals("code-length")) {
						int line = key.getStartMark().getLine();
						if (line + 1 < lines.length
								&& lines[line + 1].strip().equals(marker)
								&& !shippedCodeComment(key)) {
							List<CommentLine>
									comments = new ArrayList<>(
											key.getBlockComments() == null
													? List.of()
													: key.getBlockComments());
							// substring(1) drops the leading '#', so the stored text strips to the
							// string shippedCodeComment compares against.
							comments.add(new CommentLine(
											null,
											null,
											marker.substring(1),
											CommentType.BLOCK));
							key.setBlockComments(comments);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only for settings. Only the first community-tools key found is removed; its comments
	 * are appended after any existing root end comments, so none of them are lost when the entry
	 * goes.
	 */
	private static boolean removeCommunityTools(
			MappingNode root,
			boolean settings) {
		if (!settings) return false;
		for (NodeTuple tuple
				: new ArrayList<>(root.getValue())) {
			if (tuple.getKeyNode()
					instanceof ScalarNode key
					&& key.getValue().equals("community-tools")) {
				List<CommentLine>
						retained = new ArrayList<>(
								root.getEndComments() == null
										? List.of()
										: root.getEndComments());
				retainComments(
						tuple.getKeyNode(),
						retained,
						Collections.newSetFromMap(
								new IdentityHashMap<>()));
				retainComments(
						tuple.getValueNode(),
						retained,
						Collections.newSetFromMap(
								new IdentityHashMap<>()));
				root.setEndComments(retained);
				root.getValue().remove(tuple);
				return true;
			}
		}
		return false;
	}

	private static void retainComments(
			Node node,
			List<CommentLine> output,
			Set<Node> visited) {
		// The identity set stops a node reached twice, such as through a shared alias, from having
		// its comments copied again.
		if (!visited.add(node)) return;
		for (List<CommentLine> comments
				: Arrays.asList(
						node.getBlockComments(),
						node.getInLineComments(),
						node.getEndComments())) {
			if (comments == null) continue;
			for (CommentLine line : comments) {
				// Every kind of comment becomes a block comment with its original marks, so it can
				// sit in the root's end comments.
				output.add(new CommentLine(
						line.getStartMark(),
						line.getEndMark(),
						line.getValue(),
						CommentType.BLOCK));
			}
		}
		if (node instanceof MappingNode map) {
			for (NodeTuple entry : map.getValue()) {
				retainComments(entry.getKeyNode(), output, visited);
				retainComments(entry.getValueNode(), output, visited);
			}
		} else if (node instanceof SequenceNode
				sequence) {
			for (Node child : sequence.getValue()) {
				retainComments(child, output, visited);
			}
		}
	}

	/**
	 * True when any block, inline or end comment on the node, once stripped, is exactly the
	 * shipped code-length text without its '#'.
	 */
	private static boolean shippedCodeComment(
			Node node) {
		return Stream
				.of(
						node.getBlockComments(),
						node.getInLineComments(),
						node.getEndComments())
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.anyMatch(line ->
						line.getValue().strip().equals(
								"Random code length (8-16); existing " +
										"explicit values are preserved on upgrade."));
	}
}
