import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin (java build/Relocate.java in.jar out-dir from to) in generate-sources, before
 * kotlinc/javac: copies the classes of in.jar into out-dir (target/classes, on every class path) with the package
 * prefix `from` renamed to `to` (e.g. io/reactivex/ to fi/selbenix/rxjava/), as shading's relocation does: the
 * entry paths and every UTF-8 constant of each class file (class names, descriptors, signatures, strings; slashed
 * and dotted forms) are rewritten, the rest of the class file is copied as it is.
 */
public class Relocate {
  public static void main(String[] args) throws IOException {
    Path out = Paths.get(args[1]);
    String from = args[2], to = args[3], fromDot = from.replace('/', '.'), toDot = to.replace('/', '.');
    int n = 0;
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(args[0]))))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !e.getName().startsWith(from) || !e.getName().endsWith(".class")) continue;
        Path f = out.resolve(to + e.getName().substring(from.length()));
        Files.createDirectories(f.getParent());
        Files.write(f, rewrite(in.readAllBytes(), from, to, fromDot, toDot));
        n++;
      }
    }
    System.out.println("Relocate: " + n + " classes " + from + " -> " + to);
  }

  /** Walks the constant pool; UTF-8 entries are rewritten, the other entries and everything after are copied. */
  static byte[] rewrite(byte[] b, String from, String to, String fromDot, String toDot) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(b.length + 1024);
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(in.readInt());                     // magic
    out.writeInt(in.readInt());                     // minor, major
    int count = in.readUnsignedShort();
    out.writeShort(count);
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      out.writeByte(tag);
      int size;
      switch (tag) {
        case 1: out.writeUTF(in.readUTF().replace(from, to).replace(fromDot, toDot)); continue;
        case 7: case 8: case 16: case 19: case 20: size = 2; break;
        case 15: size = 3; break;
        case 5: case 6: size = 8; i++; break;     // long and double take two slots
        default: size = 4;                        // int, float, field/method refs, name-and-type, dynamic
      }
      out.write(in.readNBytes(size));
    }
    out.write(in.readAllBytes());
    return bytes.toByteArray();
  }
}
