package uikit;

/**
 * A pager page that wants to know whether its tab is the selected one.
 */
public interface TabFragment {
  /**
   * true when this page's tab is the selected one, false when it is not.
   */
  void setTabSelected(boolean selected);
}
