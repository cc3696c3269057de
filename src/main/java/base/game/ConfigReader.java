package base.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a settings resource of KEY=VALUE lines. The flag is kept for the callers; it changes
 * nothing.
 */
public class ConfigReader {
	private final Hashtable values = new Hashtable();

	public ConfigReader(String path, boolean flag) throws IOException {
		InputStream stream = getClass().getResourceAsStream(path);
		if (stream == null) {
			throw new IOException(path);
		}
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = stream.read()) != -1) {
			text.append((char) c);
		}
		stream.close();
		String all = text.toString();
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end == -1) {
				end = all.length();
			}
			String line = all.substring(start, end);
			int eq = line.indexOf('=');
			if (eq > 0) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	public String getString(String key) {
		return (String) values.get(key);
	}

	/**
	 * A missing key gives def; a value that is not a whole number throws NumberFormatException.
	 */
	public int getInt(String key, int def) {
		String value = getString(key);
		return value == null ? def : Integer.parseInt(value);
	}
}
