/*
 * Hands out game sets from a shuffled, circular list of active teams, so that play rotates through
 * the list.
 */
package jp.gr.java_conf.otk.aiwolf.contest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamSelector {
   
   private int idx;
   private List<ContestTeam> circularTeamList;
   
   public TeamSelector(File jsonFile) throws IOException {
      circularTeamList = ContestTeam.readTeamList(jsonFile);
   }

   /**
    * Takes min(agentNum, team count) teams starting at idx and wraps around; with 5 teams and
    * agentNum 3 it yields indices 0,1,2, then 3,4,0, and idx becomes 3, then 1. It reshuffles
    * whenever idx is back at 0, and the size check avoids a modulo by zero when the list is empty.
    */
   private List<ContestTeam> next(int agentNum) {
      if (idx == 0)
         Collections.shuffle(circularTeamList);
      List<ContestTeam> teamList = new ArrayList<>();
      int size = agentNum < circularTeamList.size() ? agentNum : circularTeamList.size();
      for (int i = 0; i < size; i++) {
         teamList.add(circularTeamList.get((i + idx) % circularTeamList.size()));
      }
      if (size != 0) {
         idx = (idx + size) % circularTeamList.size();
      }
      return teamList;
   }
   
   public List<List<ContestTeam>> getTeamSets(int agentNum, int teamSetNum) {
      List<List<ContestTeam>> teamSetList = new ArrayList<>();
      for (int i = 0; i < teamSetNum; i++) {
         teamSetList.add(next(agentNum));
      }
      return teamSetList;
   }
}
