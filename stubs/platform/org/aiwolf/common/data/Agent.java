// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.common.data;

/**
 * An agent of a game, numbered in connection order.
 */
public class Agent {

   private final int agentIdx;

   public Agent(int agentIdx) {
      this.agentIdx = agentIdx;
   }

   @Override
   public String toString() {
      return String.format("Agent[%02d]", agentIdx);
   }
}
