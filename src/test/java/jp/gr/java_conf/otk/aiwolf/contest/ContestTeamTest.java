/*
 * Tests ContestTeam's reading of a team list: readTeamList keeps only entries whose "active" is
 * the string "true" and maps the JSON keys to its getters, and jsonToTeamList prints input it
 * cannot parse to standard error before letting the JSONException through.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.arnx.jsonic.JSONException;

public class ContestTeamTest {

   @Test
   void keepsOnlyTeamsActiveAsTheStringTrue(@TempDir Path dir) throws IOException {
      String active = ContestSimulatorTest.team("teamA", "java", "Agent", "teamA.jar");
      // Replacing the quoted "true" turns only the active field to "false", as no other value is
      // quoted "true".
      String inactive = ContestSimulatorTest.team("teamB", "java", "Agent", "teamB.jar").replace("\"true\"", "\"false\"");
      Path json = Files.writeString(dir.resolve("teams.json"), "[" + String.join(",", active, inactive) + "]");

      List<ContestTeam> teams = ContestTeam.readTeamList(json.toFile());

      assertEquals(1, teams.size());
      ContestTeam team = teams.get(0);
      // The keys name, lang, class_name and archive_file map to these getters in this order.
      assertEquals(List.of("teamA", "java", "Agent", "teamA.jar"),
            List.of(team.getName(), team.getLang(), team.getClassName(), team.getArchiveName()));
   }

   @Test
   void printsInputThatIsNotJsonAndThrows() {
      PrintStream stderr = System.err;
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      // Standard error goes to a buffer, restored in finally before the buffer is checked.
      System.setErr(new PrintStream(err, true));
      try {
         assertThrows(JSONException.class, () -> ContestTeam.jsonToTeamList("[{\"name\": "));
      } finally {
         System.setErr(stderr);
      }
      assertTrue(err.toString().contains("[{\"name\": "), err.toString());
   }
}
