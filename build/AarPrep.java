import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin (java build/AarPrep.java key=value ...) in generate-sources, before kotlinc/javac:
 *  1. unzips every AAR that maven-dependency-plugin copied to aars.main / aars.test into work/<name>/
 *  2. merges each AAR's classes.jar and libs/*.jar into classes.main (target/classes) or classes.test
 *     (target/test-classes): those folders are on every class path (kotlinc, javac, surefire)
 *  3. patches what Debian's aapt (v1, API-29 framework) can't read, runs aapt over the app res + all AAR res
 *     (first -S wins) into the resource apk, and writes R.java for every AAR's package into gen:
 *     rMode=txt (default): from aapt's R.txt, only the symbols of that AAR's own R.txt (small);
 *     rMode=aapt: aapt's own -J/--extra-packages output, every symbol in every package (~35 MB).
 *     The app package's R is not generated into gen: it is committed by hand, ids pinned by public.xml.
 *  4. writes com/android/tools/test_config.properties into classes.test for Robolectric.
 * Keys: aars.main aars.test work classes.main classes.test manifest res assets androidJar gen apk
 *       [rMode=txt|aapt] [excludeRes=<aar-name>/<path under res>,...] [dropResAbove=<api>] [aapt=<path>]
 *       [ownR=<package>:<res file name>+...;...] (R of another own package, from the symbols those files define)
 */
public class AarPrep {
  static Map<String, String> a = new HashMap<>();
  static String arg(String k) { String v = a.get(k); if (v == null) throw new IllegalArgumentException("missing " + k); return v; }

  public static void main(String[] args) throws Exception {
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    long t0 = System.currentTimeMillis();
    Path work = Paths.get(arg("work"));
    List<String> excludes = Arrays.stream(a.getOrDefault("excludeRes", "").split("[,\\s]+"))
        .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    List<Path> resDirs = new ArrayList<>();
    TreeSet<String> packages = new TreeSet<>();
    Map<String, List<Path>> rTxtByPackage = new TreeMap<>();
    Map<String, String> owner = new HashMap<>();       // class-dir entry -> AAR that wrote it
    List<String> duplicates = new ArrayList<>();
    for (String kind : new String[] {"main", "test"}) {
      Path aarDir = Paths.get(arg("aars." + kind));
      Path classes = Paths.get(arg("classes." + kind));
      if (!Files.isDirectory(aarDir)) continue;
      List<Path> aars;
      try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : aars) {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve(name);
        unzip(aar, dir, null);
        // classes.jar and libs/*.jar -> classes dir
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
          try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path j : jars) {
          unzip(j, classes, n -> {
            if (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) return false;
            String prev = owner.putIfAbsent(kind + ":" + n, name);
            if (prev != null && !prev.equals(name) && (n.endsWith(".class") || n.endsWith(".kotlin_module")))
              duplicates.add(n + " (" + prev + ", " + name + ")");
            return true;
          });
        }
        Path res = dir.resolve("res");
        // resource folders for API levels the API-29 framework-res.apk can't resolve (e.g. material3 1.5's
        // values-v31/values-v34 name @android:color/system_* colors): dropped when dropResAbove is set
        String dropAbove = a.getOrDefault("dropResAbove", "");
        if (!dropAbove.isEmpty() && Files.isDirectory(res)) {
          try (Stream<Path> s = Files.list(res)) {
            for (Path d : s.collect(Collectors.toList())) {
              Matcher vm = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
              if (vm.find() && Integer.parseInt(vm.group(1)) > Integer.parseInt(dropAbove)) deleteTree(d);
            }
          }
        }
        for (String ex : excludes) {                  // e.g. androidx.core.core/color/...xml
          if (ex.startsWith(name + "/")) Files.deleteIfExists(res.resolve(ex.substring(name.length() + 1)));
        }
        if (Files.isDirectory(res) && hasFiles(res)) { fixValues(res); resDirs.add(res); }
        Path mf = dir.resolve("AndroidManifest.xml");
        if (Files.exists(mf)) {
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(mf));
          if (m.find() && (Files.isDirectory(res) || Files.exists(dir.resolve("R.txt")))) {
            packages.add(m.group(1));
            rTxtByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(dir.resolve("R.txt"));
          }
        }
      }
    }
    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(Paths.get(arg("manifest"))));
    if (!pm.find()) throw new IllegalArgumentException("no package= in " + arg("manifest"));
    String appPackage = pm.group(1);   // needs a '.', or Robolectric's PackageParser refuses the manifest
    packages.remove(appPackage);
    // R classes of the project's other own packages (e.g. fi.selbenix.common), with the symbols of the named files
    // of res: ownR=<package>:<file name>+<file name>;...
    for (String spec : a.getOrDefault("ownR", "").split(";")) {
      if (spec.isBlank()) continue;
      String[] ps = spec.trim().split(":", 2);
      List<String> names = List.of(ps[1].split("\\+")), lines = new ArrayList<>();
      List<Path> files;
      try (Stream<Path> s = Files.walk(Paths.get(arg("res")))) { files = s.filter(f -> names.contains(f.getFileName().toString())).collect(Collectors.toList()); }
      for (Path f : files) {
        String dir = f.getParent().getFileName().toString(), x = Files.readString(f);
        if (!dir.startsWith("values")) lines.add("int " + dir.split("-")[0] + " " + f.getFileName().toString().replaceAll("\\..*", "") + " 0");
        Matcher m = Pattern.compile(dir.startsWith("values") ? "<(string|bool|dimen|color|integer)\\s+name=\"([^\"]+)\"" : "\"@\\+(id)/(\\w+)\"").matcher(x);
        while (m.find()) lines.add("int " + m.group(1) + " " + m.group(2) + " 0");
      }
      Path rTxt = work.resolve(ps[0] + ".R.txt");
      Files.write(rTxt, lines);
      packages.add(ps[0]);
      rTxtByPackage.computeIfAbsent(ps[0], k -> new ArrayList<>()).add(rTxt);
    }
    // aapt
    Path gen = Paths.get(arg("gen"));
    Path apk = Paths.get(arg("apk"));
    Files.createDirectories(apk.getParent());
    boolean aaptR = "aapt".equals(a.getOrDefault("rMode", "txt"));
    deleteTree(gen);
    Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "--auto-add-overlay",
        "-M", arg("manifest"), "-I", arg("androidJar"), "-F", apk.toString()));
    if (aaptR) {
      // aapt writes one full R.java (every symbol) per package: -m makes the package folders (Debian's aapt
      // otherwise overwrites gen/R.java for each package)
      cmd.addAll(List.of("-m", "-J", gen.toString(), "--non-constant-id"));
      if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    } else {
      // work/R.txt: every symbol with its final id (aapt writes it only together with -J; the app's R.java that
      // lands in work/app-r is not used: the app's R is committed by hand)
      cmd.addAll(List.of("-J", work.resolve("app-r").toString(), "--output-text-symbols", work.toString()));
      Files.createDirectories(work.resolve("app-r"));
    }
    Path appRes = Paths.get(arg("res"));
    if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    Path assets = Paths.get(arg("assets"));
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new RuntimeException("aapt failed, command in " + work.resolve("aapt-command.txt"));
    if (aaptR) fixGeneratedR(gen);
    else writeLibraryRs(work.resolve("R.txt"), rTxtByPackage, gen);
    // the app package's R.java is committed by hand: drop aapt's copy
    Files.deleteIfExists(gen.resolve(appPackage.replace('.', '/')).resolve("R.java"));
    // Robolectric
    Path cfg = Paths.get(arg("classes.test")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + Paths.get(arg("manifest")).toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPackage + "\n");
    if (!duplicates.isEmpty())
      System.out.println("AarPrep: WARNING " + duplicates.size() + " class/kotlin_module entries in more than one AAR, last wins, e.g. "
          + duplicates.subList(0, Math.min(5, duplicates.size())));
    System.out.printf("AarPrep: %d res dirs, %d R packages, %d ms%n", resDirs.size(), packages.size(), System.currentTimeMillis() - t0);
  }

  /** aapt v1 knows no <id name="x"/> tag (aapt2 syntax): rewrite it to <item type="id" name="x"/>. Layouts may name
   *  an id (@id/x) before the view that declares it: aapt2 allows it, aapt v1 only as @+id/x. */
  static void fixValues(Path res) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.getParent().getFileName().toString().matches("(values|layout).*") && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    Pattern id = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    for (Path f : files) {
      String x = Files.readString(f);
      if (f.getParent().getFileName().toString().startsWith("layout")) {
        String y = x.replace("\"@id/", "\"@+id/");
        if (!x.equals(y)) Files.writeString(f, y);
        continue;
      }
      // a format on a framework attr (<attr format="float" name="android:alpha"/>) is a second definition to aapt v1
      String y = id.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>").replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
      // android:lStar (API 31) is unknown to the API-29 framework-res.apk: stand in an API-29 attribute that no
      // color state list sets, and rename its R.styleable index field back to ..._android_lStar after aapt
      y = y.replace("<attr name=\"android:lStar\"/>", "<attr name=\"" + LSTAR_STANDIN + "\"/>");
      if (!x.equals(y)) Files.writeString(f, y);
    }
  }

  /** For each AAR package, R.java holding only the symbols of that AAR's R.txt, with the ids aapt gave them (non-final). */
  static void writeLibraryRs(Path fullRTxt, Map<String, List<Path>> rTxtByPackage, Path gen) throws IOException {
    Map<String, String> values = new HashMap<>();     // "type name" -> value text
    Map<String, String> kinds = new HashMap<>();      // "type name" -> int | int[]
    for (String line : Files.readAllLines(fullRTxt)) {
      String[] p = line.split(" ", 4);
      if (p.length < 4) continue;
      String key = p[1] + " " + p[2].replace("ColorStateListItem_android_fontVariationSettings", "ColorStateListItem_android_lStar");
      values.put(key, p[3]); kinds.put(key, p[0]);
    }
    int missing = 0;
    for (Map.Entry<String, List<Path>> e : rTxtByPackage.entrySet()) {
      TreeMap<String, TreeMap<String, String>> byType = new TreeMap<>();
      for (Path rtxt : e.getValue()) {
        if (!Files.exists(rtxt)) continue;
        for (String line : Files.readAllLines(rtxt)) {
          String[] p = line.split(" ", 4);
          if (p.length < 4) continue;
          String key = p[1] + " " + p[2];
          String v = values.get(key);
          if (v == null) { missing++; continue; }
          String decl = kinds.get(key).equals("int[]")
              ? "public static int[] " + p[2] + " = " + v.replace("{", "{").trim() + ";"
              : "public static int " + p[2] + " = " + v + ";";
          byType.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
        }
      }
      StringBuilder sb = new StringBuilder("/* Generated by build/AarPrep.java from aapt's R.txt. */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
      for (Map.Entry<String, TreeMap<String, String>> t : byType.entrySet()) {
        sb.append("  public static final class ").append(t.getKey()).append(" {\n");
        for (String d : t.getValue().values()) sb.append("    ").append(d).append("\n");
        sb.append("  }\n");
      }
      sb.append("}\n");
      Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
      Files.createDirectories(out.getParent());
      Files.writeString(out, sb.toString());
    }
    if (missing > 0) System.out.println("AarPrep: " + missing + " R.txt symbols not in the final table (skipped)");
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }

  static final String LSTAR_STANDIN = "android:fontVariationSettings";

  static void fixGeneratedR(Path gen) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(gen)) { files = s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList()); }
    for (Path f : files) {
      String x = Files.readString(f);
      String y = x.replace("ColorStateListItem_android_fontVariationSettings", "ColorStateListItem_android_lStar");
      if (!x.equals(y)) Files.writeString(f, y);
    }
  }

  static boolean hasFiles(Path d) throws IOException { try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); } }

  static void unzip(Path zip, Path dest, java.util.function.Predicate<String> filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory() || (filter != null && !filter.test(n))) continue;
        Path out = dest.resolve(n).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad entry " + n);
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
