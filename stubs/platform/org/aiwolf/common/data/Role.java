// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.common.data;

public enum Role {
   VILLAGER(Team.VILLAGER), SEER(Team.VILLAGER), WEREWOLF(Team.WEREWOLF);

   private final Team team;

   Role(Team team) {
      this.team = team;
   }

   public Team getTeam() {
      return team;
   }
}
