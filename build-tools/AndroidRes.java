// Run by exec-maven-plugin via the JDK's single-file source launcher. Unpacks the AARs listed by
// dependency:build-classpath, copies their classes.jar (+libs/*.jar) into target/classes (test-only
// AARs: target/test-classes), runs Debian's aapt over src/main/res + each AAR's res/ (R.java for the
// app and every library package, target/aapt/resources.ap_), writes Robolectric's test_config.properties.
// It also copies src/main/java, less the files listed in excluded-sources.txt, and each stubs/<lib>/
// source tree but stubs/server into the one source root that the build compiles (--src-out).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * All work is static and runs once from main; the steps share nothing but the paths main passes
 * along.
 */
public class AndroidRes {
    /**
     * The --basedir, --target, --r-dir, --framework-res, --main-aars and --test-aars flags must be
     * given, since Paths.get of the null that the map returns for a missing flag throws. The steps
     * run in order: copy sources, unpack the AARs, run aapt over the collected res dirs, patch the
     * R.java files, then write the Robolectric config.
     */
    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        // Arguments are taken as flag/value pairs, two at a time. For "--a x --b y --c" the map
        // gets --a and --b, and the lone trailing --c is ignored.
        for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i], a[i + 1]);
        Path base = Paths.get(o.get("--basedir")), target = Paths.get(o.get("--target"));
        Path rDir = Paths.get(o.get("--r-dir")), apk = target.resolve("aapt/resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml"), assets = base.resolve("src/main/assets");
        Path framework = Paths.get(o.get("--framework-res"));
        // This runs before the framework check, so the source root is rebuilt even when aapt
        // cannot run afterwards.
        if (o.containsKey("--src-out")) copySources(base, Paths.get(o.get("--src-out")), o.getOrDefault("--also-compile", ""));
        if (!Files.exists(framework))
            throw new IllegalStateException(framework + " missing: apt-get install aapt android-framework-res");
        List<String> resDirs = new ArrayList<>();
        LinkedHashSet<String> pkgs = new LinkedHashSet<>();
        // Each main AAR's jars are merged into target/classes. Its res dir is kept only when it
        // holds at least one regular file, and only then is its manifest package recorded. The
        // LinkedHashSet keeps first-seen order and drops a package seen twice.
        for (Path aar : readList(Paths.get(o.get("--main-aars")))) {
            Path dir = unpack(aar, target.resolve("aar"));
            extractClasses(dir, target.resolve("classes"));
            Path r = dir.resolve("res");
            if (Files.isDirectory(r) && hasFiles(r)) {
                resDirs.add(r.toString());
                pkgs.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        // Test AARs only supply classes to target/test-classes, because their res dirs are never
        // added to the aapt command.
        for (Path aar : readList(Paths.get(o.get("--test-aars"))))
            extractClasses(unpack(aar, target.resolve("aar")), target.resolve("test-classes"));

        // -m makes aapt create package directories under -J. --auto-add-overlay lets the later -S
        // dirs add resources that the app's own res does not define.
        List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("--aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-M", manifest.toString(), "-I", framework.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }   // class-path order; first -S wins
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // The packages are joined with ':' so aapt writes an R.java for every library package as
        // well as for the manifest's own. With no AAR resources the flag is left out altogether.
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString()));
        Files.createDirectories(rDir);
        Files.createDirectories(apk.getParent());
        Path cmdFile = apk.getParent().resolve("aapt-command.txt");
        // The command is saved before it runs, one argument per continuation line, so the failure
        // message below can point at a copy that can be rerun by hand.
        Files.writeString(cmdFile, String.join(" \\\n  ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();   // IOException here: aapt not installed
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed; command in " + cmdFile);
        // This must follow aapt, since it edits the R.java files that aapt has just generated
        // under rDir.
        addLStarAlias(rDir);

        // Robolectric reads this from the test classpath. It points at the same manifest, resource
        // apk and assets path that aapt was given; the assets path is written even when that
        // directory does not exist.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=" + manifestPackage(manifest) + "\n");
        System.out.println("[android-res] app res + " + resDirs.size() + " AAR res dirs -> " + apk);
    }

    /** src/main/java without the files that don't compile yet, plus the stand-ins of stubs/. */
    static void copySources(Path base, Path out, String also) throws IOException {
        // The output root is wiped first, deepest paths first thanks to the reverse sort, so files
        // deleted from the sources don't linger. A delete that fails is passed over, since
        // File.delete only returns false.
        if (Files.exists(out))
            try (var s = Files.walk(out)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Set<String> excluded = new HashSet<>();
        // excluded-sources.txt must exist. Its lines are paths relative to src/main/java with '/'
        // separators, and blank lines and '#' lines are skipped.
        for (String line : Files.readAllLines(base.resolve("excluded-sources.txt")))
            if (!line.isBlank() && !line.startsWith("#")) excluded.add(line.trim());
        // --also-compile names excluded paths to put back, separated by commas. A value starting
        // with "ALL," clears the whole list instead, so "ALL,x" compiles everything.
        for (String f : also.split(",")) excluded.remove(f.trim());
        if (also.startsWith("ALL,")) excluded.clear();
        List<Path> roots = new ArrayList<>(List.of(base.resolve("src/main/java")));
        // Every subdirectory of stubs except server becomes another root, in name order. The stubs
        // directory itself must exist, or Files.list throws.
        try (var s = Files.list(base.resolve("stubs"))) {
            s.filter(p -> Files.isDirectory(p) && !p.getFileName().toString().equals("server")).sorted().forEach(roots::add);
        }
        int n = 0;
        for (Path root : roots) {
            List<Path> files;
            try (var s = Files.walk(root)) { files = s.filter(Files::isRegularFile).toList(); }
            for (Path f : files) {
                String rel = root.relativize(f).toString().replace(File.separatorChar, '/');
                // Exclusions apply only to src/main/java. The identity test holds because
                // roots.get(0) is the very Path object the loop receives for that root.
                if (root == roots.get(0) && excluded.contains(rel)) continue;
                // Only .java and .kt files are copied; any other file in a root is skipped.
                if (!rel.endsWith(".java") && !rel.endsWith(".kt")) continue;
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                // All roots write into one tree, so a later root overwrites an earlier root's file
                // with the same relative path. Stub files therefore replace src/main/java files,
                // and later stub dirs replace earlier ones.
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        System.out.println("[android-res] " + n + " source files -> " + out + " (" + excluded.size() + " left out)");
    }

    /**
     * A missing list file yields no AARs. Otherwise the file is one classpath string split on the
     * platform path separator, with blank entries dropped.
     */
    static List<Path> readList(Path f) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.exists(f))
            for (String s : Files.readString(f).trim().split(File.pathSeparator))
                if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * This finds the first package="..." attribute by regex rather than by parsing the XML. A
     * manifest without one stops the build.
     */
    static String manifestPackage(Path m) throws IOException {
        Matcher x = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(m));
        if (!x.find()) throw new IllegalStateException("no package= in " + m);
        return x.group(1);
    }

    /**
     * The .unpacked marker makes unzipping and the aapt fixes happen once per AAR file name. Later
     * runs reuse the directory until it or the marker is deleted.
     */
    static Path unpack(Path aar, Path aarDir) throws IOException {   // target/aar/<artifactId-version>/
        Path dir = aarDir.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
        if (Files.exists(dir.resolve(".unpacked"))) return dir;
        unzip(aar, dir, false);
        if (Files.isDirectory(dir.resolve("res"))) fixForAapt1(dir.resolve("res"));
        // The marker is created last, so an unpack that was cut short leaves no marker and is
        // redone on the next run.
        Files.createFile(dir.resolve(".unpacked"));
        return dir;
    }

    /** What Debian's aapt (v1, API 29 framework) rejects in AAR resources. */
    static void fixForAapt1(Path res) throws IOException {
        List<Path> files;
        // Every .xml under res is checked, but a file is rewritten only when a substitution
        // changed its text.
        try (var s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String x = Files.readString(f);
            String y = x   // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
                .replaceAll("<id(\\s+name=\"[^\"]*\")\\s*/>", "<item type=\"id\"$1/>")
                .replaceAll("<id(\\s+name=\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\"$1/>")
                // android:lStar is API 31 (androidx.core >= 1.7), unknown to framework-res 29
                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }

    /** androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: alias it to ..._lStar. */
    static void addLStarAlias(Path rDir) throws IOException {
        List<Path> rs;
        // Each R.java under rDir gets the alias inserted right after the ColorStateListItem_lStar
        // field, with the same index: after "..._lStar = 3;" it adds "..._android_lStar = 3;". A
        // file without that field, or one already holding the alias, is left as it is, so a rerun
        // adds nothing.
        try (var s = Files.walk(rDir)) { rs = s.filter(p -> p.getFileName().toString().equals("R.java")).toList(); }
        Pattern p = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);");
        for (Path r : rs) {
            String x = Files.readString(r);
            Matcher m = p.matcher(x);
            if (m.find() && !x.contains("ColorStateListItem_android_lStar"))
                Files.writeString(r, x.substring(0, m.end()) + "\n        public static final int "
                        + "ColorStateListItem_android_lStar = " + m.group(1) + ";" + x.substring(m.end()));
        }
    }

    /**
     * classes.jar comes first, then every jar in libs, all unzipped into the same dest. A later
     * jar's class therefore replaces an earlier one of the same name.
     */
    static void extractClasses(Path dir, Path dest) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (var s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path j : jars) unzip(j, dest, true);
    }

    /**
     * With classesOnly, each jar's META-INF/MANIFEST.MF and any module-info.class are skipped,
     * since many jars are merged into one directory.
     */
    static void unzip(Path zip, Path dest, boolean classesOnly) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (classesOnly && (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class"))) continue;
                Path out = dest.resolve(n).normalize();
                // An entry whose normalized path leaves dest, such as "../x", is refused with an
                // IOException and nothing of it is written.
                if (!out.startsWith(dest)) throw new IOException("bad entry " + n + " in " + zip);
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry from the ZipInputStream, which leaves
                // the stream ready for getNextEntry.
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
