/*
 * Tests GameStarter, which runs a set of games on a server thread. startSet makes a starter on a
 * free port, starts its server and adds a client thread per name through startClient, which
 * answers the server line by line: its name to NAME, OK to any other line. Tests then join the
 * server thread and compare the starter's role, win and disconnect maps with the game logs it
 * wrote, or check how a lost client ends or shortens the set. Game logs are named by three-digit
 * index, as 000.log, in the given folder.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aiwolf.common.data.Role;
import org.aiwolf.common.data.Team;
import org.aiwolf.common.util.Counter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
public class GameStarterTest {

   /**
    * A client on a thread that answers the protocol, and closes its socket after the given number of
    * answers. It tries to connect until the server listens.
    */
   static Thread startClient(int port, String name, int answerNum) {
      // A client's socket closes once it has given answerNum answers; the server then sees that
      // client as lost at its next request.
      Thread thread = new Thread(() -> {
         Socket socket = null;
         // Retries every 50 ms, since the server thread may not be listening yet when the client
         // starts.
         while (socket == null) {
            try {
               socket = new Socket("localhost", port);
            } catch (IOException e) {
               sleep();
            }
         }
         try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            String line;
            // Ends after answerNum answers or when the server closes the socket; with answerNum 1
            // only NAME is answered, so the first ROLE request loses the client.
            for (int i = 0; i < answerNum && (line = in.readLine()) != null; i++) {
               out.println(line.equals("NAME") ? name : "OK");
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      });
      // Daemon, so a client still waiting does not keep the JVM alive after the tests.
      thread.setDaemon(true);
      thread.start();
      return thread;
   }

   static void sleep() {
      try {
         Thread.sleep(50);
      } catch (InterruptedException e) {
         // Keeps the interrupt status for the caller.
         Thread.currentThread().interrupt();
      }
   }

   /** Starts the server of a set, with a client on a thread for each name. */
   static GameStarter startSet(Path dir, int agentNum, int gameNum, String... clientNames) throws Exception {
      GameStarter starter = new GameStarter(ContestSimulatorTest.freePort(), agentNum, gameNum, dir.toFile());
      starter.startServer();
      for (String name : clientNames) {
         // Integer.MAX_VALUE answers means the client answers until the server closes its socket.
         startClient(starter.getPort(), name, Integer.MAX_VALUE);
      }
      return starter;
   }

   @Test
   void countsRolesAndWinsPerAgentName(@TempDir Path dir) throws Exception {
      GameStarter starter = startSet(dir, 3, 4, "a", "b", "c");
      starter.getServerThread().join();
      assertTrue(starter.isSuccessToFinish());

      // Counts the same from the game logs: a line per agent "<agent>\t<role>\t<name>", then the winner.
      Map<String, Counter<Role>> roles = new HashMap<>(), wins = new HashMap<>();
      for (int i = 0; i < 4; i++) {
         List<String> lines = Files.readAllLines(dir.resolve(String.format("%03d.log", i)));
         Team winner = Team.valueOf(lines.get(3).substring("Winner:".length()));
         for (String line : lines.subList(0, 3)) {
            String[] fields = line.split("\t");
            Role role = Role.valueOf(fields[1]);
            roles.computeIfAbsent(fields[2], name -> new Counter<>()).add(role);
            // A win is counted under the agent's name and role when its role's team won.
            if (role.getTeam() == winner) {
               wins.computeIfAbsent(fields[2], name -> new Counter<>()).add(role);
            }
         }
      }
      // Counter defines no equals, so the maps are compared by text, which also needs each name's
      // roles first seen in the order the starter saw them.
      assertEquals(roles.toString(), starter.getRoleCounterMap().toString());
      assertEquals(wins.toString(), starter.getWinCounterMap().toString());
   }

   @Test
   void skipsTheGamesThatALostTeamMisses(@TempDir Path dir) throws Exception {
      // Answers its name and its first role, then exits.
      File zip = ContestSimulatorTest.writeZip(dir.resolve("leaver.zip"), "leave.py", String.join("\n",
            "import socket, sys",
            "a = sys.argv",
            "f = socket.create_connection(('localhost', int(a[a.index('-p') + 1]))).makefile('rw')",
            "for answer in (a[a.index('-n') + 1], 'OK'):",
            "    f.readline(); f.write(answer + '\\n'); f.flush()", ""));
      // The Python client passes its port after -p and its name after -n; the script answers NAME
      // and its first ROLE, then exits.
      ContestTeam team = new ContestTeam(Map.of("name", "leaver", "active", "true"));
      GameStarter starter = startSet(dir, 2, 3, "stayer");
      starter.addPythonClient(zip, "leave.py", team, dir.resolve("leaver.log").toFile());
      starter.getServerThread().join();

      assertTrue(starter.isSuccessToFinish());
      assertEquals(List.of("leaver"), List.copyOf(starter.getDisconnectTeamMap().values()));
      // Only the first game was played to its end.
      Counter<Role> stayerRoles = starter.getRoleCounterMap().get("stayer");
      // With two agents the roles are one werewolf and one villager; a count of 1 shows that only
      // the first of three games was counted for the stayer.
      assertEquals(1, stayerRoles.get(Role.VILLAGER) + stayerRoles.get(Role.WEREWOLF));
   }

   @Test
   void startsClientsWhoseLogFolderIsNotMadeYet(@TempDir Path dir) throws Exception {
      // Called directly so the archives exist even when ContestSimulatorTest's setup has not run.
      ContestSimulatorTest.buildSampleTeams();
      for (String archive : new String[] { "java.jar", "python.zip" }) {
         Files.copy(ContestSimulatorTest.SAMPLE_DIR.toPath().resolve(archive), dir.resolve(archive));
      }
      GameStarter starter = startSet(dir, 2, 1);
      // The log files sit in java and python folders that don't exist yet.
      starter.addJavaClient(dir.resolve("java.jar").toFile(), "SampleAgent",
            new ContestTeam(Map.of("name", "javaTeam", "active", "true")), dir.resolve("java/javaTeam.log").toFile());
      starter.addPythonClient(dir.resolve("python.zip").toFile(), "agent.py",
            new ContestTeam(Map.of("name", "pythonTeam", "active", "true")), dir.resolve("python/pythonTeam.log").toFile());
      // Bounded to 30 seconds; if the join times out, the assertion below fails.
      starter.getServerThread().join(30000);
      assertTrue(starter.isSuccessToFinish());
   }

   @Test
   void endsTheSetWhenAClientThatIsNoTeamIsLost(@TempDir Path dir) throws Exception {
      GameStarter starter = startSet(dir, 2, 2);
      Thread stayer = startClient(starter.getPort(), "stayer", Integer.MAX_VALUE);
      // "stranger" belongs to no added team and answers only its name, so it is lost at its first
      // role request.
      startClient(starter.getPort(), "stranger", 1);
      starter.getServerThread().join();
      // The server closed the socket of the client that stayed, so it ended too.
      stayer.join(10000);
      assertFalse(stayer.isAlive());

      assertFalse(starter.isSuccessToFinish());
      assertFalse(starter.isServerAlive());
      assertEquals(List.of("stranger"), List.copyOf(starter.getDisconnectTeamMap().values()));
      // The second game never started, so its log was never written.
      assertFalse(Files.exists(dir.resolve("001.log")));
   }
}
