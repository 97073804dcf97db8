// Stand-in for the portal server's component container: it starts over the config path the
// components that ManifestLoader resolves, and nothing else.
package atg.nucleus;

import atg.portal.admin.PortalRepositoryTools;
import atg.portal.xml.tools.ManifestFileParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Nucleus {

  private static Nucleus sGlobalNucleus;

  private final Map<String, Object> mComponents = new HashMap<>();

  /**
   * Takes the config path directories and "-initialService PATH". The portal repository is kept
   * in the first directory. The started Nucleus becomes the global one.
   */
  public static Nucleus startNucleus(String[] pArgs) throws IOException {
    List<File> configPath = new ArrayList<>();
    for (int i = 0; i < pArgs.length; i++) {
      if (pArgs[i].equals("-initialService"))
        i++;
      else
        configPath.add(new File(pArgs[i]));
    }
    for (File dir : configPath) {
      if (! dir.isDirectory())
        throw new FileNotFoundException("The config path directory " + dir + " does not exist.");
    }

    Nucleus nucleus = new Nucleus();
    nucleus.mComponents.put("/atg/portal/admin/PortalRepositoryTools",
                            new PortalRepositoryTools(configPath.get(0)));
    nucleus.mComponents.put("/atg/portal/xml/tools/ManifestFileParser", new ManifestFileParser());
    sGlobalNucleus = nucleus;
    return nucleus;
  }

  public static Nucleus getGlobalNucleus() {
    return sGlobalNucleus;
  }

  /** Gives the component of that path, or null when there is none. */
  public Object resolveName(String pName) {
    return mComponents.get(pName);
  }
}
