/*
 * Matches a tab entry only when it has a pager slot and that slot is the tab layout's selected
 * tab; removeTabById uses this as its test.
 */
package com.obvelia.ui;

public class SelectedTabMatcher extends MainActivity.TabPagerAdapter.TabMatcher {
  private final MainActivity.TabPagerAdapter pager;

  public SelectedTabMatcher(MainActivity.TabPagerAdapter pager) {
    pager.super();
    this.pager = pager;
  }

  @Override public boolean matches(MainActivity.TabPagerAdapter.TabEntry entry) {
    int position = entry.position;
    return position >= 0 && position == MainActivity.tabLayoutOf(pager.activity).
        getSelectedTabPosition();
  }
}
