import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build steps that Maven has no plugin for, run by exec-maven-plugin with the JDK alone.
 *
 * aapt DIR ARGS...   makes DIR (aapt's -J folder), then runs aapt with ARGS.
 * unpack AARS OUT    extracts the classes.jar of every .aar in AARS into OUT, so that the
 *                    classes stand on the class path beside the project's own.
 */
public class BuildStep {
    public static void main(String[] args) throws Exception {
        if (args[0].equals("aapt")) {
            Files.createDirectories(Path.of(args[1]));
            List<String> command = new ArrayList<>(List.of("aapt"));
            command.addAll(Arrays.asList(args).subList(2, args.length));
            System.exit(new ProcessBuilder(command).inheritIO().start().waitFor());
        }
        Path out = Path.of(args[2]);
        File[] aars = new File(args[1]).listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars == null ? new File[0] : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                        Path target = out.resolve(entry.getName());
                        if (entry.isDirectory()) continue;
                        Files.createDirectories(target.getParent());
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
