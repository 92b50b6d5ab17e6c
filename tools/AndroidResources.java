/*
 * Prepares Android resources for a Maven build. Each AAR is unpacked into target/aar and its jars
 * merged into target/classes. Macros are then gathered from every library before any res file is
 * rewritten, because the rewrite strips the macro definitions. One aapt run links the app's res
 * together with all library res folders, giving the app's R sources, resources.apk and a merged
 * R.txt. Each library package then gets an R.java with the names its own R.txt lists but the
 * values aapt assigned, so library code and the app share one id space.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin): does with Debian's aapt what the Android Gradle
 * plugin would. It unpacks the AARs that target/aars holds, puts their classes into target/classes,
 * rewrites the parts of their resources that aapt v1 refuses, links everything with aapt into
 * the app's R and target/resources.apk, writes each library's R from its R.txt with the linked ids,
 * and tells Robolectric where the manifest and the resource apk are.
 * Arguments: the project folder and framework-res.apk.
 */
public class AndroidResources {
    /**
     * Finds the first "-v" plus digits in an entry name, e.g. 31 in "res/values-v31/values.xml".
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)");
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    /**
     * Catches a dimen whose value ends in a percent sign, e.g. 50%, which rewrite turns into a
     * fraction item.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    /**
     * Matches an attr with an android: name and a format somewhere after it; the lazy group stops
     * before the format, so replacing with the group drops only the format.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("(<attr [^>]*name=\"android:[^\"]+\"[^>]*?)\\s+format=\"[^\"]*\"");
    /**
     * Covers format written before the name, which the previous pattern cannot match because its
     * format must follow the name.
     */
    static final Pattern ANDROID_ATTR_FORMAT_FIRST = Pattern.compile("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")");

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        String frameworkRes = args[1];
        Path target = project.resolve("target");
        Path work = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting by path first matters: List.sort is stable, so the rank sort below keeps
            // alphabetical order within each rank, e.g. core-1, material-1, appcompat-1 becomes
            // material-1, appcompat-1, core-1.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        // material and appcompat first, so that their resources win over the older ones beside them
        aars.sort(Comparator.comparingInt(p -> p.getFileName().toString().startsWith("material-") ? 0
                : p.getFileName().toString().startsWith("appcompat-") ? 1 : 2));

        List<Path> libraries = new ArrayList<>();
        for (Path aar : aars) {
            Path dir = work.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(aar, dir);
            // All jars share one classes folder; a later jar's entry replaces an earlier one with
            // the same name.
            for (Path jar : jarsOf(dir)) unpackClasses(jar, classes);
            libraries.add(dir);
        }

        Map<String, String> macros = new HashMap<>();
        // One map serves all libraries; when two libraries define the same macro, the later one in
        // AAR order wins.
        for (Path dir : libraries) collectMacros(dir.resolve("res"), macros);
        // The app's res is the first -S folder, and aapt gives earlier folders precedence, so the
        // app overrides the libraries that follow in AAR order.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-S", project.resolve("src/main/res").toString(), "-J", gen.toString(),
                "-F", target.resolve("resources.apk").toString(), "--output-text-symbols", target.toString()));
        for (Path dir : libraries) {
            Path res = dir.resolve("res");
            // A library without res still contributes its classes but adds no -S folder.
            if (!Files.isDirectory(res)) continue;
            rewrite(res, macros);
            command.add("-S");
            command.add(res.toString());
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A failing aapt aborts the build before any R.java or config is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The merged R.txt from --output-text-symbols holds the ids aapt really assigned.
        Map<String, String> linked = symbols(target.resolve("R.txt"));
        // several AARs may share one package, whose R then holds the names of all of them
        Map<String, Set<String>> names = new TreeMap<>();
        for (Path dir : libraries) {
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt)) {
                names.computeIfAbsent(packageOf(dir.resolve("AndroidManifest.xml")), p -> new TreeSet<>())
                        .addAll(symbols(rTxt).keySet());
            }
        }
        for (Map.Entry<String, Set<String>> library : names.entrySet()) {
            writeR(library.getKey(), library.getValue(), linked, gen);
        }

        // Robolectric reads this file from the test classpath at com/android/tools.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.apk") + "\n"
                + "android_custom_package=com.galvator.updateops\n");
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dir are skipped, as are directory entries;
                // parent folders are created on demand instead.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                // API 29's framework lacks what the -v30 and later resources name
                Matcher m = VERSION.matcher(e.getName());
                // E.g. "res/drawable-v30/x.xml" is dropped, "res/drawable-v21/x.xml" kept; the
                // res/ prefix keeps jar and manifest entries out of this check.
                if (e.getName().startsWith("res/") && m.find() && Integer.parseInt(m.group(1)) >= 30) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, then jars from libs in listing order.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * Classes, service registrations (logback's SLF4J provider) and the Kotlin module files (which
     * the Kotlin compiler needs for top-level functions).
     */
    static void unpackClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Kotlin module files and service registrations live under META-INF, so they are
                // named explicitly; other class files there and module-info are left out.
                boolean wanted = name.endsWith(".kotlin_module") || name.startsWith("META-INF/services/")
                        || (name.endsWith(".class") && !name.startsWith("META-INF/") && !name.endsWith("module-info.class"));
                if (e.isDirectory() || !wanted) continue;
                Path out = classes.resolve(name);
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String packageOf(Path manifest) throws IOException {
        // Takes the first package attribute in the manifest text; a manifest without one stops the
        // build.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /**
     * Macro bodies are trimmed; a later file's definition replaces an earlier one with the same
     * name.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path xml : xmlFiles(res)) {
            Matcher m = MACRO.matcher(Files.readString(xml));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** The rewrites that let aapt v1 read today's AAR resources. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        for (Path xml : xmlFiles(res)) {
            String text = Files.readString(xml);
            String folder = xml.getParent().getFileName().toString();
            // Macro definitions are removed first, then references are inlined in element text and
            // in whole attribute values, e.g. <item>@macro/m</item> becomes the macro's value
            // between the tags.
            String out = MACRO.matcher(text).replaceAll("");
            for (Map.Entry<String, String> macro : macros.entrySet()) {
                out = out.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                        .replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"");
            }
            if (folder.startsWith("values")) {
                // E.g. <id name="x"/> becomes <item type="id" name="x"/>; the whitespace group
                // keeps tags such as <ids> untouched.
                out = out.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
                out = PERCENT_DIMEN.matcher(out).replaceAll("<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // E.g. <attr format="color" name="android:textColor"/> becomes <attr
                // name="android:textColor"/>; the next line handles the same attr with format
                // last.
                out = ANDROID_ATTR_FORMAT_FIRST.matcher(out).replaceAll("<attr $1");
                out = ANDROID_ATTR_FORMAT.matcher(out).replaceAll("$1");
                // keeps R.styleable.ColorStateListItem_android_lStar, which API 29's android:lStar can't give
                out = out.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            }
            // A layout's reference to an id then also declares it.
            if (folder.startsWith("layout")) out = out.replace("\"@id/", "\"@+id/");
            // Only changed files are written back.
            if (!out.equals(text)) Files.writeString(xml, out);
        }
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        // A library without res yields an empty list.
        if (!Files.isDirectory(res)) return List.of();
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    /** "type name" to the rest of an R.txt line: "int 0x7f010000" or "int[] { 0x.., .. }". */
    static Map<String, String> symbols(Path rTxt) throws IOException {
        Map<String, String> symbols = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // E.g. "int id foo 0x7f010000" gives key "id foo" and value "int 0x7f010000"; the
            // split limit keeps an int[] body with its spaces whole, and lines with fewer than
            // four parts are ignored.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) symbols.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
        }
        return symbols;
    }

    static void writeR(String pkg, Set<String> names, Map<String, String> linked, Path gen) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String name : names) {
            String value = linked.get(name);
            // Names aapt did not link get no field.
            if (value == null) continue;
            String[] typeAndName = name.split(" ");
            // The split limit keeps "{ 0x.., .. }" as one value, giving e.g. "public static final
            // int[] Foo = { 0x.., .. };" inside class styleable.
            String[] javaTypeAndValue = value.split(" ", 2);
            types.computeIfAbsent(typeAndName[0], t -> new StringBuilder())
                    .append("    public static final ").append(javaTypeAndValue[0]).append(' ')
                    .append(typeAndName[1]).append(" = ").append(javaTypeAndValue[1]).append(";\n");
        }
        // Types come out sorted by name through the TreeMap, and fields follow the sorted name
        // set.
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            java.append("  public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("  }\n");
        }
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.append("}\n").toString());
    }
}
