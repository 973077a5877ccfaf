// Stand-in of the host (Minecraft / Forge) for this project: the en_us translations of every /assets/*/lang/en_us.json on the classpath.
package net.minecraft.network.chat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Builds, once and on first lookup, a map from translation keys to English text out of every
 * assets/<namespace>/lang/en_us.json it can reach: through the context class loader's "assets"
 * roots, a direct lookup of the solvezo file, and each directory or jar on java.class.path. Found
 * files are gathered in a TreeMap and read in its sorted order, so a later file's entry replaces
 * an earlier one for the same key. A URL found by several routes is read only once. Each file goes
 * through a small hand-written JSON reader that keeps string values and skips the rest. A file
 * that cannot be read or parsed is reported to standard error and left out, and a missing key is
 * returned as itself.
 */
public final class LanguageTable {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Map<String, String> table;

    /** The translation of the key, or the key itself when no language file has it. */
    public static String get(String key) {
        return table().getOrDefault(key, key);
    }

    private static Map<String, String> table() {
        Map<String, String> t = table;
        if (t == null) {
            synchronized (LanguageTable.class) {
                if (table == null) table = load();
                t = table;
            }
        }
        return t;
    }

    private static Map<String, String> load() {
        // Keyed by "<namespace> <url>" so that files load in a stable order (minecraft before mods by name).
        Map<String, URL> files = new TreeMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = LanguageTable.class.getClassLoader();
        try {
            for (Enumeration<URL> e = cl.getResources("assets"); e.hasMoreElements(); ) scanRoot(e.nextElement(), files);
            for (Enumeration<URL> e = cl.getResources("assets/solvezo/lang/en_us.json"); e.hasMoreElements(); ) {
                URL u = e.nextElement();
                files.put("solvezo " + u, u);
            }
        } catch (IOException ignored) {
            // a classpath that cannot be listed gives no translations
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) scanClasspathEntry(Paths.get(entry), files);
        }
        Map<String, String> result = new HashMap<>();
        Map<String, Boolean> seen = new HashMap<>();
        for (URL url : files.values()) {
            if (seen.put(url.toString(), Boolean.TRUE) != null) continue;
            try (InputStream in = url.openStream()) {
                result.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | RuntimeException e) {
                System.err.println("[LanguageTable] cannot read " + url + ": " + e);
            }
        }
        return result;
    }

    private static void scanRoot(URL assets, Map<String, URL> files) {
        try {
            if ("file".equals(assets.getProtocol())) {
                scanDirectory(Paths.get(assets.toURI()).getParent(), files);
            } else if ("jar".equals(assets.getProtocol())) {
                URLConnection c = assets.openConnection();
                if (c instanceof JarURLConnection jc) {
                    c.setUseCaches(false);
                    try (JarFile jar = jc.getJarFile()) {
                        scanJar(jar, "jar:" + jc.getJarFileURL() + "!/", files);
                    }
                }
            }
        } catch (Exception ignored) {
            // skip roots that cannot be listed
        }
    }

    private static void scanClasspathEntry(Path entry, Map<String, URL> files) {
        try {
            if (Files.isDirectory(entry)) {
                scanDirectory(entry, files);
            } else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
                try (JarFile jar = new JarFile(entry.toFile())) {
                    scanJar(jar, "jar:" + entry.toUri().toURL() + "!/", files);
                }
            }
        } catch (Exception ignored) {
            // skip entries that cannot be listed
        }
    }

    private static void scanDirectory(Path root, Map<String, URL> files) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path lang = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(lang)) {
                    files.put(ns.getFileName() + " " + lang.toUri(), lang.toUri().toURL());
                }
            }
        }
    }

    private static void scanJar(JarFile jar, String prefix, Map<String, URL> files) throws IOException {
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            if (LANG_ENTRY.matcher(name).matches()) {
                files.put(name.split("/")[1] + " " + prefix + name, new URL(prefix + name));
            }
        }
    }

    /** Parses a flat JSON object; only string values are kept. */
    static Map<String, String> parse(String json) {
        Map<String, String> out = new HashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (peek(json, pos) == '}') return out;
        while (true) {
            String key = readString(json, pos);
            expect(json, pos, ':');
            if (peek(json, pos) == '"') {
                out.put(key, readString(json, pos));
            } else {
                skipValue(json, pos);
            }
            char c = peek(json, pos);
            pos[0]++;
            if (c == '}') return out;
            if (c != ',') throw new IllegalArgumentException("Expected , or } at " + (pos[0] - 1));
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static char peek(String s, int[] pos) {
        pos[0] = skip(s, pos[0]);
        if (pos[0] >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
        return s.charAt(pos[0]);
    }

    private static void expect(String s, int[] pos, char c) {
        if (peek(s, pos) != c) throw new IllegalArgumentException("Expected " + c + " at " + pos[0]);
        pos[0]++;
    }

    private static String readString(String s, int[] pos) {
        expect(s, pos, '"');
        StringBuilder b = new StringBuilder();
        int i = pos[0];
        while (true) {
            char c = s.charAt(i++);
            if (c == '"') break;
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(i++);
            switch (e) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                }
                default -> b.append(e);
            }
        }
        pos[0] = i;
        return b.toString();
    }

    private static void skipValue(String s, int[] pos) {
        int depth = 0;
        while (true) {
            char c = peek(s, pos);
            if (c == '"') {
                readString(s, pos);
            } else {
                if (c == '{' || c == '[') depth++;
                if (c == '}' || c == ']') {
                    if (depth == 0) return;
                    depth--;
                }
                if (c == ',' && depth == 0) return;
                pos[0]++;
            }
            if (depth == 0 && (peek(s, pos) == ',' || peek(s, pos) == '}')) return;
        }
    }
}
