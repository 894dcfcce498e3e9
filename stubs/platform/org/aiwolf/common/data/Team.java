// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.common.data;

public enum Team {
   VILLAGER, WEREWOLF
}
