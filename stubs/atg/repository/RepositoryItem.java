// Stand-in for the portal server's repository item: an id and a display name.
package atg.repository;

public class RepositoryItem {

  private final String mRepositoryId;

  private final String mItemDisplayName;

  public RepositoryItem(String pRepositoryId, String pItemDisplayName) {
    mRepositoryId = pRepositoryId;
    mItemDisplayName = pItemDisplayName;
  }

  public String getRepositoryId() {
    return mRepositoryId;
  }

  public String getItemDisplayName() {
    return mItemDisplayName;
  }
}
