// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aiwolf.common.data.Agent;
import org.aiwolf.common.data.Role;

/**
 * The agents of a game in connection order and the role each was dealt.
 */
public class GameData {

   private final Map<Agent, Role> roleMap;

   GameData(Map<Agent, Role> roleMap) {
      this.roleMap = roleMap;
   }

   public List<Agent> getAgentList() {
      return new ArrayList<>(roleMap.keySet());
   }

   public Role getRole(Agent agent) {
      return roleMap.get(agent);
   }
}
