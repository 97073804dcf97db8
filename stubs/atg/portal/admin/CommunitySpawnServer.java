// Stand-in for the portal server's CommunitySpawn service: it serves CommunitySpawn over RMI on
// this machine's loopback and creates each community in the portal repository of a config
// directory, the one that InstallManifest fills.
package atg.portal.admin;

import atg.portal.admin.exceptions.CommunitySpawnException;
import atg.repository.RepositoryItem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommunitySpawnServer extends UnicastRemoteObject implements CommunitySpawn {

  /** The name that SpawnCommunity looks up. */
  public static final String NAME = "atg/portal/admin/CommunitySpawn";

  private static final RMIServerSocketFactory LOOPBACK =
    port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

  private final File mConfigDir;

  private CommunitySpawnServer(File pConfigDir, int pPort) throws RemoteException {
    super(pPort, null, LOOPBACK);
    mConfigDir = pConfigDir;
  }

  /** Usage: CommunitySpawnServer CONFIGDIR [PORT]; the port defaults to 1099. */
  public static void main(String[] pArgs) throws RemoteException {
    if (pArgs.length < 1) {
      System.err.println("Usage: CommunitySpawnServer CONFIGDIR [PORT]");
      System.exit(1);
    }
    int port = (pArgs.length > 1) ? Integer.parseInt(pArgs[1]) : Registry.REGISTRY_PORT;
    start(new File(pArgs[0]), port);
    System.out.println("CommunitySpawn is served at rmi://localhost:" + port + "/" + NAME);
  }

  /** Creates a registry on the port and binds the service in it; the registry is returned. */
  public static Registry start(File pConfigDir, int pPort) throws RemoteException {
    if (System.getProperty("java.rmi.server.hostname") == null)
      System.setProperty("java.rmi.server.hostname", "localhost");
    Registry registry = LocateRegistry.createRegistry(pPort, null, LOOPBACK);
    registry.rebind(NAME, new CommunitySpawnServer(pConfigDir, pPort));
    return registry;
  }

  public synchronized void spawnCommunity(Document pTemplate, String pName, String pUrl,
                                          String pParentFolder, Boolean pEnabled,
                                          String pDescription, String pMembership,
                                          String pPageTemplate, String pStyle,
                                          String pGearTemplate, String pCustomization,
                                          Integer pAccess, Boolean pCloneSharedGears)
    throws RemoteException, CommunitySpawnException
  {
    PortalRepositoryTools tools;
    try {
      tools = new PortalRepositoryTools(mConfigDir);
    }
    catch (IOException e) {
      throw new RemoteException("The portal repository could not be read", e);
    }

    if (! pTemplate.getDocumentElement().getTagName().equals("community-template"))
      throw new CommunitySpawnException("The template is not a community template.");
    if (tools.findItem("community", pName) != null)
      throw new CommunitySpawnException("A community named " + pName + " already exists.");
    for (RepositoryItem community : tools.getItems("community")) {
      if (pUrl.equals(tools.getProperty("community", community.getRepositoryId(), "url")))
        throw new CommunitySpawnException("The url " + pUrl + " is already held by the community "
                                          + community.getItemDisplayName() + ".");
    }
    String pageTemplateId = findId(tools, "pageTemplate", "page template", pPageTemplate);
    String styleId = findId(tools, "style", "style", pStyle);
    String gearTemplateId = findId(tools, "gearTitleTemplate", "gear title template", pGearTemplate);

    // Each page's gears, as the ids of their gear definitions
    Map<String, List<String>> pages = new LinkedHashMap<>();
    NodeList pageElements = pTemplate.getElementsByTagName("page");
    for (int i = 0; i < pageElements.getLength(); i++) {
      Element page = (Element) pageElements.item(i);
      List<String> gears = new ArrayList<>();
      NodeList gearElements = page.getElementsByTagName("gear");
      for (int j = 0; j < gearElements.getLength(); j++)
        gears.add(findId(tools, "gearDefinition", "gear definition",
                         ((Element) gearElements.item(j)).getAttribute("definition")));
      pages.put(page.getAttribute("name"), gears);
    }

    String id = tools.addItem("community", pName);
    tools.setProperty("community", id, "url", pUrl);
    tools.setProperty("community", id, "parentFolder", pParentFolder);
    tools.setProperty("community", id, "enabled", pEnabled);
    tools.setProperty("community", id, "description", pDescription);
    tools.setProperty("community", id, "membership", pMembership);
    tools.setProperty("community", id, "pageTemplate", pageTemplateId);
    tools.setProperty("community", id, "style", styleId);
    tools.setProperty("community", id, "gearTitleTemplate", gearTemplateId);
    tools.setProperty("community", id, "customization", pCustomization);
    tools.setProperty("community", id, "access", pAccess);
    tools.setProperty("community", id, "cloneSharedGears", pCloneSharedGears);
    for (Map.Entry<String, List<String>> page : pages.entrySet()) {
      String pageId = tools.addItem("page", page.getKey());
      tools.setProperty("page", pageId, "community", id);
      tools.setProperty("page", pageId, "gears", String.join(",", page.getValue()));
    }
    try {
      tools.save();
    }
    catch (IOException e) {
      throw new RemoteException("The portal repository could not be written", e);
    }
    System.out.println("Created the community " + pName + " at " + pUrl + ".");
  }

  /** The id of the named item; null for no name; throws when the repository does not hold it. */
  private static String findId(PortalRepositoryTools pTools, String pType, String pWhat,
                               String pName) throws CommunitySpawnException {
    if (pName == null)
      return null;
    RepositoryItem item = pTools.findItem(pType, pName);
    if (item == null)
      throw new CommunitySpawnException("The portal repository holds no " + pWhat + " named "
                                        + pName + ".");
    return item.getRepositoryId();
  }
}
