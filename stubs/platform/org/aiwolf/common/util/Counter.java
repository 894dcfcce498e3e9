// Stand-in for the org.aiwolf game platform, which no registry here serves.
package org.aiwolf.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Counter<T> {

   private final Map<T, Integer> countMap = new LinkedHashMap<>();

   public void add(T key) {
      countMap.merge(key, 1, Integer::sum);
   }

   public int get(T key) {
      return countMap.getOrDefault(key, 0);
   }

   @Override
   public String toString() {
      return countMap.toString();
   }
}
