/*
 * Stand-in for Paper's YamlConfiguration: YAML through snakeyaml, block style with a 2-space
 * indent. Comments survive a load and save: loading composes the node tree to read each key's
 * comment lines, and saving builds a node tree carrying them. Nested maps become sections; maps
 * inside lists stay maps. A header is the comment block at the top that a blank line parts from
 * the first key's own comments.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public final class YamlConfiguration extends FileConfiguration {
    /** One per configuration, and its load and save synchronized: snakeyaml's Yaml is not thread-safe. */
    private final Builder builder;
    private final Yaml yaml;

    public YamlConfiguration() {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        builder = new Builder(loader);
        yaml = new Yaml(builder, new Representer(dumper), dumper, loader);
    }

    /** Missing or unreadable files give an empty configuration, as on the host. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            // Failures go to standard error here, where Bukkit logs them at SEVERE through the
            // server's logger with the exception attached.
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    @Override
    public synchronized void loadFromString(String contents) throws InvalidConfigurationException {
        // Keys and header are cleared before the text is parsed, so invalid YAML leaves this stub
        // empty, unlike Bukkit, which clears its values only after composing succeeds and so keeps
        // the old ones.
        for (String key : getKeys(false)) {
            set(key, null);
        }
        options().setHeader(null);
        Node root;
        try {
            root = yaml.compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        if (!mapping.getValue().isEmpty()) {
            Node first = mapping.getValue().get(0).getKeyNode();
            List<CommentLine> lines = first.getBlockComments();
            int blank = -1;
            for (int i = 0; lines != null && i < lines.size() && blank < 0; i++) {
                if (lines.get(i).getCommentType() == CommentType.BLANK_LINE) {
                    blank = i;
                }
            }
            if (blank > 0) {
                options().setHeader(read(lines.subList(0, blank)));
                first.setBlockComments(new ArrayList<>(lines.subList(blank + 1, lines.size())));
            }
        }
        try {
            // Comment lines after the last key are not read, so they are lost on save, unlike
            // Bukkit, which keeps them as the footer.
            readSection(this, mapping);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void readSection(ConfigurationSection section, MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            // Values are built by snakeyaml's SafeConstructor alone, so a map marked with the "=="
            // key stays a plain map, where Bukkit turns it back into a ConfigurationSerializable
            // object.
            String key = String.valueOf(builder.build(tuple.getKeyNode()));
            Node value = tuple.getValueNode();
            if (value instanceof MappingNode child) {
                readSection(section.createSection(key), child);
            } else {
                section.set(key, builder.build(value));
            }
            section.setComments(key, read(tuple.getKeyNode().getBlockComments()));
            Node inlineHolder = value instanceof MappingNode ? tuple.getKeyNode() : value;
            section.setInlineComments(key, read(inlineHolder.getInLineComments()));
        }
    }

    /** "# text" becomes "text", "#" becomes "" and a blank line becomes null. */
    private static List<String> read(List<CommentLine> lines) {
        List<String> result = new ArrayList<>();
        if (lines != null) {
            for (CommentLine line : lines) {
                String value = line.getValue();
                result.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return result;
    }

    @Override
    public synchronized String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options().getHeader()) {
            out.append(line == null ? "" : line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!options().getHeader().isEmpty()) {
            out.append('\n');
        }
        if (getKeys(false).isEmpty()) {
            return out.toString();
        }
        StringWriter writer = new StringWriter();
        yaml.serialize(writeSection(this), writer);
        return out.append(writer).toString();
    }

    private MappingNode writeSection(ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = yaml.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? writeSection(child) : yaml.represent(value);
            keyNode.setBlockComments(write(section.getComments(key), CommentType.BLOCK));
            Node inlineHolder = valueNode instanceof MappingNode ? keyNode : valueNode;
            inlineHolder.setInLineComments(write(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> write(List<String> lines, CommentType type) {
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            result.add(line == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
        }
        return result.isEmpty() ? null : result;
    }

    /** Opens the constructor's one-node entry point so each value is built from its own node. */
    private static final class Builder extends SafeConstructor {
        Builder(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructDocument(node);
        }
    }
}
