/*
 * Tests JarInJar.extractJars on a zip with two nested jars, one in a subfolder, beside a class
 * file and a text file: only the jars are written, flat by file name, into the given folder, each
 * with its own content.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JarInJarTest {

   @Test
   void extractsOnlyTheNestedJars(@TempDir Path dir) throws IOException {
      File jar = ContestSimulatorTest.writeZip(dir.resolve("team.jar"),
            "lib/a.jar", "jar a", "b.jar", "jar b", "Agent.class", "class", "readme.txt", "text");
      Path out = dir.resolve("lib");

      for (File file : new JarInJar(jar).extractJars(out.toString())) {
         // The first letter of the file name picks the expected text: a.jar holds "jar a".
         assertEquals("jar " + file.getName().charAt(0), Files.readString(file.toPath()));
      }
      // lib/a.jar lands as a.jar; the class and text entries are skipped.
      assertEquals(Set.of("a.jar", "b.jar"), Set.of(out.toFile().list()));
   }
}
