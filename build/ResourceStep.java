/*
 * Prepares resources for the build in a fixed order. main reads two lists of AAR paths and unpacks
 * each AAR once, using a .done marker so later runs skip it. Classes go to the main or test class
 * folder, and the res folders of main AARs are rewritten into a form aapt can compile. A single
 * aapt package run then writes the resource apk and a symbol table, which readSymbols,
 * writeLibraryR and writeIdTable turn into Java sources. The static fields target, base and
 * frameworkAttrs are set at the start of main and read by the helpers, so no helper may run before
 * them.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The build's resource step (run by exec-maven-plugin in generate-sources, no compile needed):
 * puts the classes of the AAR dependencies on the class paths, compiles the app's resources with
 * the AARs' resources by Debian's aapt into the apk that Robolectric reads, and writes the R
 * classes of the libraries and the app's string and raw id tables from aapt's symbols.
 *
 * Usage: java build/ResourceStep.java &lt;target dir&gt; &lt;framework-res.apk&gt;
 */
public class ResourceStep {
    /**
     * Package of the app. It is written as the custom package in the test config, and because
     * OWN_R contains it, no R class is generated for it here.
     */
    static final String APP_PACKAGE = "com.velrevo.platinum";
    /** R classes the first commit holds in its sources. */
    static final Set<String> OWN_R = Set.of(APP_PACKAGE, "androidx.cardview");
    /**
     * Qualifiers that keepFolder must not take for a language code. Only the entries of two or
     * three lowercase letters change its result; for example, without car here, drawable-car would
     * be dropped as a locale.
     */
    static final Set<String> NON_LOCALE = Set.of("land", "port", "night", "notnight", "ldrtl", "ldltr",
            "large", "small", "xlarge", "normal", "watch", "television", "car", "desk", "long", "notlong",
            "round", "notround", "hdpi", "mdpi", "ldpi", "xhdpi", "xxhdpi", "xxxhdpi", "tvdpi", "nodpi", "anydpi");

    /**
     * The absolute build output folder and the project folder. main sets both first, and every
     * path built later resolves against them.
     */
    static Path target, base;
    /**
     * Names of the attributes in the android namespace that the framework apk defines. rewriteXml
     * and rewriteStyleables drop or remap any android: attribute that is not in this set, so it
     * must be loaded before any resource is rewritten.
     */
    static Set<String> frameworkAttrs;

    /**
     * args[0] is the target folder and args[1] the framework-res apk; a missing argument throws
     * before anything is written.
     */
    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        // The working directory is taken as the project root, so the step must start there for the
        // src/main paths to resolve.
        base = Paths.get("").toAbsolutePath();
        List<Path> mainAars = readList(target.resolve("aar-main.txt"));
        List<Path> allAars = readList(target.resolve("aar-all.txt"));

        Path aarDir = target.resolve("aars");
        List<Path> resDirs = new ArrayList<>();
        Map<Path, String> rTxtPackages = new LinkedHashMap<>();
        // Loaded before the loop, because rewriteRes, which is called inside the loop, filters
        // attributes against this set.
        frameworkAttrs = frameworkAttrs(frameworkRes);
        for (Path aar : allAars) {
            // An AAR that is in the all list but not in the main list only adds classes to
            // test-classes; its resources are neither rewritten nor given to aapt.
            boolean main = mainAars.contains(aar);
            // The file name without .aar names the extraction folder, so foo-1.0.aar unpacks to
            // aars/foo-1.0.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path out = aarDir.resolve(name);
            Path done = out.resolve(".done");
            // The marker is written last, so a run that fails part way leaves no marker, and the
            // next run clears the partial folder and extracts again.
            if (!Files.exists(done)) {
                deleteTree(out);
                Files.createDirectories(out);
                extractAar(aar, out, target.resolve(main ? "classes" : "test-classes"));
                Path res = out.resolve("res-raw");
                // The raw copy stays in res-raw, and only the rewritten res folder is passed to
                // aapt.
                if (main && Files.isDirectory(res)) rewriteRes(res, out.resolve("res"));
                Files.writeString(done, "");
            }
            if (!main) continue;
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            Path manifest = out.resolve("AndroidManifest.xml");
            Path rTxt = out.resolve("R.txt");
            // An AAR with an empty R.txt, or with no package attribute in its manifest, gets no R
            // class. The LinkedHashMap keeps the AARs in list order.
            if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) rTxtPackages.put(rTxt, m.group(1));
            }
        }

        Path symbols = target.resolve("aapt-symbols");
        // Cleared so that the symbol table read below comes only from this run.
        deleteTree(symbols);
        Files.createDirectories(symbols);
        Path aaptJava = target.resolve("aapt-java");
        Files.createDirectories(aaptJava);
        // -f overwrites existing output, -m creates package folders under the -J folder, and
        // --auto-add-overlay lets the later -S folders add resources that the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        // Each main AAR's rewritten res folder becomes one more -S argument, in list order.
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(), "-J", aaptJava.toString(),
                "--output-text-symbols", symbols.toString(), "-F", target.resolve("app.ap_").toString()));
        // inheritIO sends aapt's messages to the build log, and a nonzero exit stops the step
        // before any source is generated.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        Map<String, String> styleables = new HashMap<>();
        readSymbols(symbols.resolve("R.txt"), ids, styleables);
        Path gen = target.resolve("generated-sources/r");
        // Regenerated from scratch each run, so the R class of an AAR that has left the list does
        // not remain.
        deleteTree(gen);
        Set<String> written = new HashSet<>();
        for (Map.Entry<Path, String> e : rTxtPackages.entrySet()) {
            // Skips packages whose R class is kept in the sources. When two AARs share a package,
            // only the first is written, because the second add to written returns false.
            if (OWN_R.contains(e.getValue()) || !written.add(e.getValue())) continue;
            writeLibraryR(e.getKey(), e.getValue(), ids, styleables, gen);
        }
        writeIdTable(gen, "StringResources", "string", ids, "The app's string resource ids (R.string), by name.");
        writeIdTable(gen, "AuthConfigId", "raw", ids, "The app's raw resource ids (R.raw), by name.");

        // Points the tests at the manifest, the apk aapt just wrote and the app package. It is
        // written under test-classes so that it is on the test class path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Splits a single text on the platform path separator and drops empty pieces, such as those
     * left by doubled separators. A missing file gives an empty list, so the build treats it as
     * having no AARs.
     */
    static List<Path> readList(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        return Arrays.stream(Files.readString(file).trim().split(File.pathSeparator))
                .filter(s -> !s.isEmpty()).map(Paths::get).collect(Collectors.toList());
    }

    /**
     * Collects every android:attr/ name from aapt's dump of the framework apk. The sorted names
     * are cached in framework-attrs.txt, so later runs reuse the cache and do not see a changed
     * apk until that file is deleted.
     */
    static Set<String> frameworkAttrs(String frameworkRes) throws Exception {
        Path cache = target.resolve("framework-attrs.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).start();
            Set<String> names = new TreeSet<>();
            Matcher m = Pattern.compile("android:attr/([A-Za-z0-9_]+)").matcher(new String(p.getInputStream().readAllBytes()));
            while (m.find()) names.add(m.group(1));
            // Empty output also counts as failure, because an empty set would strip every android:
            // attribute from the rewritten resources.
            if (p.waitFor() != 0 || names.isEmpty()) throw new IllegalStateException("aapt dump failed");
            // On a clean build the target folder may not exist yet.
            Files.createDirectories(target);
            Files.write(cache, names);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /** Unzips an AAR: classes.jar and libs/*.jar into classesDir, res into out/res-raw, R.txt and manifest into out. */
    static void extractAar(Path aar, Path out, Path classesDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // The classes from classes.jar and from every bundled jar are merged into one
                // folder, and a later jar's file replaces an earlier one with the same path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Directories and META-INF entries are skipped, so only class and
                            // resource files are copied.
                            if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                            Path f = classesDir.resolve(c.getName());
                            Files.createDirectories(f.getParent());
                            // Files.copy reads only the current entry, and the ZipInputStream
                            // stays open so that the loop can move on to the next entry.
                            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    // Entries under res/ are moved to res-raw, where substring(4) drops "res/",
                    // leaving the res name free for the rewritten copy.
                    Path f = out.resolve(n.startsWith("res/") ? "res-raw/" + n.substring(4) : n);
                    Files.createDirectories(f.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
    }

    /** Copies an AAR's res folder, rewriting what aapt v1 can't read. */
    static void rewriteRes(Path from, Path to) throws IOException {
        // The first pass gathers macro definitions from every XML file, so a reference can resolve
        // to a definition in another file. A name defined twice keeps the last one found.
        Map<String, String> macros = new HashMap<>();
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                // ISO-8859-1 maps each byte to one char and back, so UTF-8 text survives the read,
                // rewrite and write unchanged.
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f, java.nio.charset.StandardCharsets.ISO_8859_1));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(from)) {
            for (Path dir : dirs) {
                // Folders rejected by keepFolder are left out entirely, together with all their
                // files.
                if (!keepFolder(dir.getFileName().toString())) continue;
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                    for (Path f : files) {
                        // Only the files directly inside each qualifier folder are copied.
                        Path dest = to.resolve(dir.getFileName().toString()).resolve(f.getFileName().toString());
                        Files.createDirectories(dest.getParent());
                        // Non-XML files such as images are copied byte for byte.
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                        Files.writeString(dest, rewriteXml(Files.readString(f, java.nio.charset.StandardCharsets.ISO_8859_1), dir.getFileName().toString(), macros), java.nio.charset.StandardCharsets.ISO_8859_1);
                    }
                }
            }
        }
    }

    /**
     * Reads the folder's dash-separated qualifiers. Example: values-v31 and values-de are dropped,
     * while values-v21, values-night and drawable-car are kept.
     */
    static boolean keepFolder(String folder) {
        String[] q = folder.split("-");
        // Index 0 is the resource type, such as values, so the checks start at 1.
        for (int i = 1; i < q.length; i++) {
            // A version qualifier counts in any position, so values-night-v31 is dropped too.
            if (q[i].matches("v\\d+") && Integer.parseInt(q[i].substring(1)) >= 30) return false;
            // Only the first qualifier is tested as a locale, either a b+ tag or two or three
            // lowercase letters that are not in NON_LOCALE.
            if (i == 1 && (q[i].startsWith("b+") || (q[i].matches("[a-z]{2,3}") && !NON_LOCALE.contains(q[i])))) return false;
        }
        return true;
    }

    /**
     * Rewrites one resource file in a fixed order: macro references, macro definitions, aapt:attr
     * blocks, folder-specific fixes, and finally android: attributes the framework lacks.
     */
    static String rewriteXml(String xml, String folder, Map<String, String> macros) {
        // Up to five passes run, so a macro whose value names another macro still resolves. A
        // reference left after five passes stays in the text.
        for (int i = 0; i < 5 && xml.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            xml = sb.toString();
        }
        // Definitions are removed only after every use has been expanded.
        xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        if (xml.contains("aapt:attr")) {
            // A drawable or animation holding an aapt:attr is replaced whole by an empty shape, so
            // the resource name stays defined. In other folders only the aapt:attr blocks are cut
            // out.
            if (folder.startsWith("drawable") || folder.startsWith("anim"))
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<shape xmlns:android=\"http://schemas.android.com/apk/res/android\"/>\n";
            xml = xml.replaceAll("(?s)<aapt:attr.*?</aapt:attr>", "");
        }
        if (folder.startsWith("values")) {
            // Example of the dimen rewrite: <dimen name="x">50%</dimen> becomes <item type="dimen"
            // name="x">50%</item>.
            xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            xml = rewriteStyleables(xml);
            // style items setting framework attributes that API 29 lacks
            Matcher m = Pattern.compile("(?s)<item name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)").matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(frameworkAttrs.contains(m.group(1)) ? m.group() : ""));
            m.appendTail(sb);
            xml = sb.toString();
        } else {
            // Outside values folders, @id references become @+id, so aapt creates the id wherever
            // it is referenced.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        // framework attributes that API 29 lacks, as XML attributes
        Matcher m = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"").matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(frameworkAttrs.contains(m.group(1)) ? m.group() : ""));
        m.appendTail(sb);
        return sb.toString();
    }

    /** In each declare-styleable: drops duplicates and format= on android: attrs; maps a missing android: attr to the local one. */
    static String rewriteStyleables(String xml) {
        Matcher s = Pattern.compile("(?s)(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (s.find()) {
            Set<String> seen = new HashSet<>();
            // Matches both the self-closing and the enum or flag forms of an attr, each as a
            // whole.
            Matcher a = Pattern.compile("(?s)<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)").matcher(s.group(2));
            StringBuilder body = new StringBuilder();
            List<String> entries = new ArrayList<>();
            while (a.find()) entries.add(a.group(1));
            // Rewinds the matcher so the second pass starts again from the first attr.
            a.reset();
            while (a.find()) {
                String name = a.group(1);
                String rep = a.group();
                if (name.startsWith("android:")) {
                    String plain = name.substring(8);
                    if (!frameworkAttrs.contains(plain)) {
                        name = plain;
                        // Example: android:foo, which the framework lacks, becomes <attr
                        // name="foo"/>, or disappears if the styleable already lists foo.
                        rep = entries.contains(plain) ? "" : "<attr name=\"" + plain + "\"/>";
                    } else {
                        // A known android: attr is cut down to a bare reference, which drops its
                        // format and any child values.
                        rep = "<attr name=\"" + name + "\"/>";
                    }
                }
                // Only replacements that are not empty go into seen, so a blanked android: entry
                // never hides the local attr it gave way to. Later duplicates are blanked.
                if (!rep.isEmpty() && !seen.add(name)) rep = "";
                a.appendReplacement(body, Matcher.quoteReplacement(rep));
            }
            a.appendTail(body);
            s.appendReplacement(out, Matcher.quoteReplacement(s.group(1) + body + s.group(3)));
        }
        s.appendTail(out);
        return out.toString();
    }

    /** aapt's R.txt: "int type name value" and "int[] styleable name { ... }". */
    static void readSymbols(Path rTxt, Map<String, String> ids, Map<String, String> styleables) throws IOException {
        for (String line : Files.readAllLines(rTxt)) {
            // A limit of four keeps the styleable brace list, which contains spaces, whole in
            // f[3].
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            (f[0].equals("int[]") ? styleables : ids).put(f[1] + "/" + f[2], f[3]);
        }
    }

    /** Writes a library's R class from its own R.txt, with the final values of the app's apk. */
    static void writeLibraryR(Path rTxt, String pkg, Map<String, String> ids, Map<String, String> styleables, Path gen) throws IOException {
        // TreeMap orders the inner classes by type name, so the output is the same from run to
        // run.
        Map<String, List<String>> byType = new TreeMap<>();
        // The library's R.txt only decides which names appear; every value is taken from the app's
        // symbol table.
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String key = f[1] + "/" + f[2];
            String value;
            if (f[0].equals("int[]")) {
                value = styleables.get(key);
                // Names missing from the app's symbols are left out of the class.
                if (value == null) continue;
                value = value.trim();
            } else {
                value = ids.get(key);
                // A styleable index the app lacks may belong to an android: attr that
                // rewriteStyleables remapped, so the index of the local name is used instead.
                if (value == null && f[1].equals("styleable")) value = localIndex(f[2], ids);
                if (value == null) continue;
            }
            byType.computeIfAbsent(f[1], k -> new ArrayList<>())
                    .add("        public static final " + f[0] + " " + f[2] + " = " + value + ";");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("    public static final class ").append(e.getKey()).append(" {\n");
            for (String l : e.getValue()) sb.append(l).append('\n');
            sb.append("    }\n");
        }
        sb.append("}\n");
        // A package such as a.b.c is written to a/b/c/R.java under gen.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    /** A styleable index of an android: attribute that API 29 lacks: the index of the local attribute it was mapped to. */
    static String localIndex(String name, Map<String, String> ids) {
        int i = name.indexOf("_android_");
        // Example: Foo_android_bar looks up styleable/Foo_bar, where 9 is the length of
        // "_android_". A name without that part returns null, and the entry is skipped.
        return i < 0 ? null : ids.get("styleable/" + name.substring(0, i) + "_" + name.substring(i + 9));
    }

    /**
     * Writes one int constant per id of the given type, sorted by name. Example: type raw with key
     * raw/config gives config = its value.
     */
    static void writeIdTable(Path gen, String cls, String type, Map<String, String> ids, String doc) throws IOException {
        StringBuilder sb = new StringBuilder("package app.resources;\n\n/** " + doc + " Written by the build from aapt's symbols. */\npublic final class " + cls + " {\n");
        new TreeMap<>(ids).forEach((k, v) -> {
            // The "type/" prefix test keeps ids of every other type out of the class.
            if (k.startsWith(type + "/")) sb.append("    public static final int ").append(k.substring(type.length() + 1)).append(" = ").append(v).append(";\n");
        });
        sb.append("}\n");
        Path file = gen.resolve("app/resources/" + cls + ".java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.toString());
    }

    /**
     * A missing path does nothing.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order puts children before their parents, because Files.delete cannot
            // remove a folder that is not empty.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
