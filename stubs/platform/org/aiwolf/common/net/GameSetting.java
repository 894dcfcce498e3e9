// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.common.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aiwolf.common.data.Role;

/**
 * The roles of a game.
 */
public class GameSetting {

   private final List<Role> roleList = new ArrayList<>();

   /**
    * One werewolf per five agents and at least one, one seer where there are more than two agents,
    * the rest villagers.
    */
   public static GameSetting getDefaultGame(int agentNum) {
      GameSetting setting = new GameSetting();
      int werewolfNum = Math.max(1, agentNum / 5);
      int seerNum = agentNum > 2 ? 1 : 0;
      setting.roleList.addAll(Collections.nCopies(werewolfNum, Role.WEREWOLF));
      setting.roleList.addAll(Collections.nCopies(seerNum, Role.SEER));
      setting.roleList.addAll(Collections.nCopies(Math.max(0, agentNum - werewolfNum - seerNum), Role.VILLAGER));
      return setting;
   }

   public List<Role> getRoleList() {
      return roleList;
   }
}
