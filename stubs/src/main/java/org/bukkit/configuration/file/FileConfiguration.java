// Stand-in for the Bukkit API: a YAML configuration read and written through snakeyaml, with
// dotted paths and the plug-in's own config.yml as defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private final Options options = new Options();

	private FileConfiguration(Map<String, Object> values, Map<String, Object> defaults) {
		this.values = values;
		this.defaults = defaults;
	}

	/** Reads the file, when it exists, and the defaults, when given. */
	public static FileConfiguration load(File file, InputStream defaults) throws IOException {
		return new FileConfiguration(read(file.isFile() ? new FileInputStream(file) : null), read(defaults));
	}

	private static Map<String, Object> read(InputStream in) throws IOException {
		if (in == null) {
			return new LinkedHashMap<String, Object>();
		}
		try (Reader reader = new InputStreamReader(in, "UTF-8")) {
			Map<String, Object> map = new Yaml().load(reader);
			return map == null ? new LinkedHashMap<String, Object>() : map;
		}
	}

	public Options options() {
		return options;
	}

	public Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	/**
	 * Any non-null value, maps and lists included, comes back through String.valueOf, where Bukkit
	 * returns the default for values that are not strings or primitive wrappers.
	 */
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : String.valueOf(value);
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> map = values;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(map.get(keys[i]) instanceof Map)) {
				map.put(keys[i], new LinkedHashMap<String, Object>());
			}
			map = (Map<String, Object>) map.get(keys[i]);
		}
		map.put(keys[keys.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	private static Object find(Map<String, Object> map, String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> from) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			Object own = into.get(entry.getKey());
			if (own instanceof Map && entry.getValue() instanceof Map) {
				merge((Map<String, Object>) own, (Map<String, Object>) entry.getValue());
			} else if (!into.containsKey(entry.getKey())) {
				into.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Writes the header as comments, then the values, with the defaults when copyDefaults is on. */
	public void save(File file) throws IOException {
		if (options.copyDefaults) {
			merge(values, defaults);
		}
		file.getParentFile().mkdirs();
		DumperOptions dump = new DumperOptions();
		dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new OutputStreamWriter(new java.io.FileOutputStream(file), "UTF-8")) {
			if (options.header != null && options.copyHeader) {
				for (String line : options.header.split("\n")) {
					writer.write("# " + line + "\n");
				}
			}
			new Yaml(dump).dump(values, writer);
		}
	}

	public static class Options {
		private boolean copyDefaults;
		private boolean copyHeader = true;
		private String header;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}

		public Options header(String value) {
			header = value;
			return this;
		}

		public boolean copyHeader() {
			return copyHeader;
		}
	}
}
