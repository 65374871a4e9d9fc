package app;

import androidx.fragment.app.Fragment;

/**
 * A page of the main screen's pager. Its state is a short string without commas, so that the
 * main screen can keep it in its comma separated saved state and hand it back later.
 */
public abstract class BaseFragment extends Fragment {
  /** The page's position as a string without commas, or null when it has none. */
  public abstract String getState();

  /** Moves the page back to a position that {@link #getState()} returned. */
  public abstract void restoreState(String state);

  /** False while the page has nothing loaded. */
  public boolean hasContent() { return true; }
}
