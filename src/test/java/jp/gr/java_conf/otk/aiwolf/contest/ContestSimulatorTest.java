/*
 * Tests ContestSimulator end to end by calling its main with command-line options over team lists
 * written as JSON into a temporary folder. A build script first makes the sample team archives.
 * Each test writes a teams file with team(), takes a port from freePort(), and checks either the
 * text main printed, captured by run(), or the logs left under the log folder. The last test runs
 * the simulator in a separate JVM, so that a bare archive name resolves against that process's
 * working folder.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets at most 120 seconds, so a contest left waiting for clients fails the test instead
 * of blocking the build.
 */
@Timeout(120)
public class ContestSimulatorTest {

   /**
    * Resolved once against the tests' working folder, so the archive paths written into team lists
    * are absolute.
    */
   static final File SAMPLE_DIR = new File("stubs/teams/build").getAbsoluteFile();

   @BeforeAll
   static void buildSampleTeams() throws Exception {
      // Runs the build script with its output shown; a nonzero exit fails every test of the class
      // before any of them runs.
      assertEquals(0, new ProcessBuilder("sh", "stubs/teams/build.sh").inheritIO().start().waitFor());
   }

   static int freePort() throws IOException {
      // Binding port 0 makes the OS choose an unused port, and the socket is closed on return so
      // the server under test can bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }

   static String team(String name, String lang, String className, String archive) {
      // Values go in unescaped, so names and paths must hold no quote or backslash; "active" is
      // the string "true", the only form readTeamList keeps.
      return String.format("{\"name\": \"%s\", \"lang\": \"%s\", \"class_name\": \"%s\", \"archive_file\": \"%s\", \"active\": \"true\"}",
            name, lang, className, archive);
   }

   /** Writes a zip of the given entries, each a name and its text. */
   static File writeZip(Path zip, String... entries) throws IOException {
      try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
         for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
         }
      }
      return zip.toFile();
   }

   /** Runs the program and returns what it printed. */
   static String run(String... args) {
      // System.out is swapped for a buffer and restored in finally, so the console comes back even
      // when main throws.
      PrintStream stdout = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try {
         ContestSimulator.main(args);
      } finally {
         System.setOut(stdout);
      }
      return out.toString();
   }

   @Test
   void listsTheOptionsAndStartsNothing(@TempDir Path dir) {
      // Although -l comes first and the JSON file does not exist, -h only prints the usage: no log
      // folder is made.
      String out = run("-l", dir.resolve("log").toString(), "-h", "-j", "missing.json");
      assertTrue(out.contains("-s gameSetNum"), out);
      assertFalse(Files.exists(dir.resolve("log")));
   }

   @Test
   void endsASetThatCannotStart(@TempDir Path dir) throws Exception {
      String python = team("pythonTeam", "python", "agent.py", SAMPLE_DIR + "/python.zip");
      Path json = dir.resolve("teams.json");
      // The port value is the last element, so each case below swaps in its own port in place.
      String[] args = { "-j", json.toString(), "-l", dir.resolve("log").toString(), "-n", "1", "-a", "2", "-p", "0" };

      // A client that ends before it connects.
      writeZip(dir.resolve("crash.zip"), "crash.py", "raise SystemExit(1)\n");
      Files.writeString(json, "[" + python + "," + team("crashTeam", "python", "crash.py", dir + "/crash.zip") + "]");
      // Each case starts its own server, so each takes a fresh port.
      args[args.length - 1] = String.valueOf(freePort());
      assertTrue(run(args).contains("Failed to start game."));

      // A server that can't listen, as its port is taken.
      Files.writeString(json, "[" + python + "," + team("pythonTeam2", "python", "agent.py", SAMPLE_DIR + "/python.zip") + "]");
      // Holding a socket on the port makes the server's bind fail; the try releases it after the
      // run.
      try (ServerSocket taken = new ServerSocket(0)) {
         args[args.length - 1] = String.valueOf(taken.getLocalPort());
         assertTrue(run(args).contains("Failed to start game."));
      }

      // A client that can't be started stops the contest, and its server stops listening.
      Files.writeString(json, "[" + python + "," + team("csharpTeam", "c_sharp", "Missing", SAMPLE_DIR + "/python.zip") + "]");
      int port = freePort();
      args[args.length - 1] = String.valueOf(port);
      run(args);
      // After main returns, a connection to the port is refused, which shows the server closed its
      // listening socket instead of waiting on.
      assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
   }

   @Test
   void runsSetsOfGamesWithATeamOfEachLang(@TempDir Path dir) throws Exception {
      Path json = Files.writeString(dir.resolve("teams.json"), "[" + String.join(",",
            team("javaTeam", "java", "SampleAgent", SAMPLE_DIR + "/java.jar"),
            team("csharpTeam", "c_sharp", "agent.py", SAMPLE_DIR + "/python.zip"),
            team("pythonTeam", "python", "agent.py", SAMPLE_DIR + "/python.zip")) + "]");
      Path log = dir.resolve("log");

      // Three teams, three agents and two sets: the test expects two lines in agents.log and game
      // logs 000 and 001 in each set.
      ContestSimulator.main(new String[] { "-j", json.toString(), "-l", log.toString(), "-n", "2", "-a", "3", "-s", "2",
            "-p", String.valueOf(freePort()) });

      List<String> sets = Files.readAllLines(log.resolve("agents.log"));
      assertEquals(2, sets.size());
      for (String set : sets) {
         // Each agents.log line starts with the set's folder name before a tab; that folder holds
         // one log per team and a game folder of numbered logs.
         String setName = set.split("\t")[0];
         for (String teamName : new String[] { "javaTeam", "csharpTeam", "pythonTeam" }) {
            assertTrue(set.contains(teamName), set);
            assertTrue(Files.exists(log.resolve(setName + "/" + teamName + ".log")), teamName);
         }
         for (String game : new String[] { "000", "001" }) {
            assertTrue(Files.readString(log.resolve(setName + "/game/" + game + ".log")).contains("Winner:"));
         }
      }
   }

   @Test
   void startsATeamWhoseArchiveIsNamedWithoutAFolder(@TempDir Path dir) throws Exception {
      // The archive is named with no folder, so it resolves only against the child process's
      // working folder set below.
      Files.copy(SAMPLE_DIR.toPath().resolve("python.zip"), dir.resolve("python.zip"));
      Files.writeString(dir.resolve("teams.json"), "[" + team("pythonTeam", "python", "agent.py", "python.zip") + "]");
      // The child uses the same java binary and classpath as the tests, with stderr merged into
      // out.txt.
      Process contest = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), ContestSimulator.class.getName(),
            "-j", "teams.json", "-n", "1", "-a", "1", "-p", String.valueOf(freePort()))
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
      try {
         // waitFor returns false if the contest is still running after 30 seconds; destroyForcibly
         // in finally leaves no process behind either way.
         assertTrue(contest.waitFor(30, TimeUnit.SECONDS), "the team never connected");
      } finally {
         contest.destroyForcibly();
      }
      String out = Files.readString(dir.resolve("out.txt"));
      assertTrue(out.contains("pythonTeam connected") && out.contains("Success to finish game."), out);
   }
}
