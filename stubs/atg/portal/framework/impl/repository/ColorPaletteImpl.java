// Stand-in for the portal framework's color palette: a palette the portal repository holds.
package atg.portal.framework.impl.repository;

public class ColorPaletteImpl {

  private final String mName;

  public ColorPaletteImpl(String pName) {
    mName = pName;
  }

  public String getName() {
    return mName;
  }
}
