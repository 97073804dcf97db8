// Stand-in for the portal server's repository tools. The portal repository is one properties file
// in the config directory: an item is TYPE.ID=NAME, a property of it TYPE.ID.PROPERTY=VALUE. The
// file is read when the tools are created and written after each change.
package atg.portal.admin;

import atg.portal.framework.PortalException;
import atg.portal.framework.impl.repository.ColorPaletteImpl;
import atg.repository.RepositoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PortalRepositoryTools {

  /** Each manifest element and the repository type it registers. */
  private static final String[][] MANIFEST_TYPES = {
    {"gear-definition", "gearDefinition"}, {"color-palette", "colorPalette"}, {"style", "style"},
    {"layout", "layout"}, {"gear-title-template", "gearTitleTemplate"},
    {"page-template", "pageTemplate"}};

  private final File mFile;

  private final Properties mData = new Properties();

  public PortalRepositoryTools(File pConfigDir) throws IOException {
    mFile = new File(pConfigDir, "portalRepository.properties");
    if (mFile.exists()) {
      try (InputStream in = new FileInputStream(mFile)) {
        mData.load(in);
      }
    }
  }

  public RepositoryItem[] getGearDefinitionFolders() {
    return getItems("folder");
  }

  public RepositoryItem[] getGearDefinitions() {
    return getItems("gearDefinition");
  }

  public RepositoryItem[] getStyles() {
    return getItems("style");
  }

  public RepositoryItem[] getLayouts() {
    return getItems("layout");
  }

  public RepositoryItem[] getGearTitleTemplates() {
    return getItems("gearTitleTemplate");
  }

  public RepositoryItem[] getPageTemplates() {
    return getItems("pageTemplate");
  }

  /** The portal's color palettes, in id order. */
  public Set<ColorPaletteImpl> getColorPaletteSet() {
    Set<ColorPaletteImpl> palettes = new LinkedHashSet<>();
    for (RepositoryItem item : getItems("colorPalette"))
      palettes.add(new ColorPaletteImpl(item.getItemDisplayName()));
    return palettes;
  }

  /** The stand-in has no property manager; ManifestLoader only calls this. */
  public Object getPortalPropertyManager() {
    return null;
  }

  /**
   * Adds every item that the manifest declares, gear definitions into each of the folders. An
   * item whose name its type already holds is kept once; a gear definition gains the new folders.
   */
  public void registerManifest(String pUser, String pPassword, Document pManifest,
                               String[] pFolderIds) throws PortalException {
    for (String[] type : MANIFEST_TYPES) {
      NodeList elements = pManifest.getElementsByTagName(type[0]);
      for (int i = 0; i < elements.getLength(); i++) {
        String name = ((Element) elements.item(i)).getAttribute("name");
        RepositoryItem item = findItem(type[1], name);
        String id = (item != null) ? item.getRepositoryId() : addItem(type[1], name);
        if (type[1].equals("gearDefinition")) {
          Set<String> folders = new LinkedHashSet<>();
          String held = getProperty(type[1], id, "folders");
          if (held != null && ! held.isEmpty())
            folders.addAll(Arrays.asList(held.split(",")));
          folders.addAll(Arrays.asList(pFolderIds));
          setProperty(type[1], id, "folders", String.join(",", folders));
        }
      }
    }
    try {
      save();
    }
    catch (IOException e) {
      throw new PortalException("The portal repository could not be written: " + e.getMessage());
    }
  }

  /** The items of a type, in id order. */
  public RepositoryItem[] getItems(String pType) {
    List<RepositoryItem> items = new ArrayList<>();
    for (String key : mData.stringPropertyNames()) {
      if (key.startsWith(pType + ".") && key.substring(pType.length() + 1).matches("\\d+"))
        items.add(new RepositoryItem(key.substring(pType.length() + 1), mData.getProperty(key)));
    }
    items.sort(Comparator.comparingLong(item -> Long.parseLong(item.getRepositoryId())));
    return items.toArray(new RepositoryItem[items.size()]);
  }

  /** The item of that type and name, or null. */
  public RepositoryItem findItem(String pType, String pName) {
    for (RepositoryItem item : getItems(pType)) {
      if (item.getItemDisplayName().equals(pName))
        return item;
    }
    return null;
  }

  /** Adds an item under the next free id, which it returns. */
  public String addItem(String pType, String pName) {
    long id = 1;
    for (String key : mData.stringPropertyNames()) {
      String[] parts = key.split("\\.");
      if (parts.length == 2 && parts[1].matches("\\d+"))
        id = Math.max(id, Long.parseLong(parts[1]) + 1);
    }
    mData.setProperty(pType + "." + id, pName);
    return String.valueOf(id);
  }

  public String getProperty(String pType, String pId, String pProperty) {
    return mData.getProperty(pType + "." + pId + "." + pProperty);
  }

  /** Sets a property of an item; a null value leaves it unset. */
  public void setProperty(String pType, String pId, String pProperty, Object pValue) {
    if (pValue != null)
      mData.setProperty(pType + "." + pId + "." + pProperty, pValue.toString());
  }

  public void save() throws IOException {
    try (OutputStream out = new FileOutputStream(mFile)) {
      mData.store(out, "Portal repository");
    }
  }
}
