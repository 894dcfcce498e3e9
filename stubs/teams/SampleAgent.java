// Stand-in for a Java team's agent class: build.sh packs it into a jar nested in the team jar, so
// the client finds it only through the jars that JarInJar extracts.
public class SampleAgent {

   public SampleAgent() {
      System.out.println("SampleAgent created");
   }
}
