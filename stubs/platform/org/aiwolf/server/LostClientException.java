// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.server;

import org.aiwolf.common.data.Agent;

/**
 * Thrown when a client closed its socket or did not answer within the time limit.
 */
public class LostClientException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final Agent agent;

   public LostClientException(Agent agent) {
      super("Lost client " + agent);
      this.agent = agent;
   }

   public Agent getAgent() {
      return agent;
   }
}
