// Stand-in for the org.aiwolf game platform, which no registry here serves: a game is only the deal
// of the roles and one execution, which decides the winner.
package org.aiwolf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.aiwolf.common.data.Agent;
import org.aiwolf.common.data.Role;
import org.aiwolf.common.data.Team;
import org.aiwolf.common.net.GameSetting;
import org.aiwolf.server.net.TcpipServer;
import org.aiwolf.server.util.FileGameLogger;

public class AIWolfGame {

   private final GameSetting gameSetting;
   private final TcpipServer server;
   private boolean showConsoleLog = true;
   private Random rand = new Random();
   private FileGameLogger gameLogger;
   private GameData gameData;
   private Team winner;

   public AIWolfGame(GameSetting gameSetting, TcpipServer server) {
      this.gameSetting = gameSetting;
      this.server = server;
   }

   public void setShowConsoleLog(boolean showConsoleLog) {
      this.showConsoleLog = showConsoleLog;
   }

   public void setRand(Random rand) {
      this.rand = rand;
   }

   public void setGameLogger(FileGameLogger gameLogger) {
      this.gameLogger = gameLogger;
   }

   /**
    * Deals the shuffled roles in connection order and sends each agent its role, then executes one
    * agent: the villagers win if it was on the werewolves' team. Throws LostClientException when a
    * client is lost.
    */
   public void start() {
      try {
         List<Role> roleList = new ArrayList<>(gameSetting.getRoleList());
         Collections.shuffle(roleList, rand);
         Map<Agent, Role> roleMap = new LinkedHashMap<>();
         for (Agent agent : server.getAgentList()) {
            roleMap.put(agent, roleList.get(roleMap.size()));
            server.request(agent, "ROLE " + roleMap.get(agent));
         }
         gameData = new GameData(roleMap);
         List<Agent> agentList = gameData.getAgentList();
         Agent executed = agentList.get(rand.nextInt(agentList.size()));
         winner = gameData.getRole(executed).getTeam() == Team.WEREWOLF ? Team.VILLAGER : Team.WEREWOLF;
         for (Agent agent : agentList) {
            log(String.format("%s\t%s\t%s", agent, gameData.getRole(agent), getAgentName(agent)));
         }
         log("Winner:" + winner);
      } finally {
         gameLogger.close();
      }
   }

   private void log(String line) {
      gameLogger.log(line);
      if (showConsoleLog) {
         System.out.println(line);
      }
   }

   public Team getWinner() {
      return winner;
   }

   public GameData getGameData() {
      return gameData;
   }

   public String getAgentName(Agent agent) {
      return server.getName(agent);
   }
}
