/*
 * Tests TeamSelector.getTeamSets, whose first argument is the size of a set and second the number
 * of sets. teamsFile writes a list of n Python teams named team0 onward.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TeamSelectorTest {

   static File teamsFile(Path dir, int teamNum) throws IOException {
      List<String> teams = new ArrayList<>();
      for (int i = 0; i < teamNum; i++) {
         teams.add(ContestSimulatorTest.team("team" + i, "python", "agent.py", "team.zip"));
      }
      return Files.writeString(dir.resolve("teams.json"), "[" + String.join(",", teams) + "]").toFile();
   }

   @Test
   void handsOutSetsInCircularOrder(@TempDir Path dir) throws IOException {
      List<ContestTeam> order = new ArrayList<>();
      for (List<ContestTeam> set : new TeamSelector(teamsFile(dir, 5)).getTeamSets(3, 3)) {
         // No team is repeated within a set.
         assertEquals(3, new HashSet<>(set).size());
         order.addAll(set);
      }
      // The nine places go round the five teams once and on: each team comes again five places on.
      assertEquals(5, new HashSet<>(order.subList(0, 5)).size());
      assertEquals(order.subList(0, 4), order.subList(5, 9));
   }

   @Test
   void capsTheSetAtTheTeamCount(@TempDir Path dir) throws IOException {
      // Asking for seven from five teams gives five distinct teams.
      List<ContestTeam> set = new TeamSelector(teamsFile(dir, 5)).getTeamSets(7, 1).get(0);
      assertEquals(5, set.size());
      assertEquals(5, new HashSet<>(set).size());
      // With no teams, two sets are still returned, each empty.
      assertEquals(List.of(List.of(), List.of()), new TeamSelector(teamsFile(dir, 0)).getTeamSets(3, 2));
   }
}
