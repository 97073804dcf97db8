// Stand-in for the portal server's launcher class: only what ManifestLoader calls.
package atg.applauncher.dynamo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamoServerLauncher {

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

  /**
   * Replaces each ${NAME} in the arguments, in place, by the environment variable NAME. A variable
   * that is not set is left as it stands.
   */
  public static void expandCommandLineArgs(String[] pArgs) {
    for (int i = 0; i < pArgs.length; i++) {
      Matcher m = VARIABLE.matcher(pArgs[i]);
      StringBuffer expanded = new StringBuffer();
      while (m.find()) {
        String value = System.getenv(m.group(1));
        m.appendReplacement(expanded, Matcher.quoteReplacement(value == null ? m.group() : value));
      }
      pArgs[i] = m.appendTail(expanded).toString();
    }
  }
}
