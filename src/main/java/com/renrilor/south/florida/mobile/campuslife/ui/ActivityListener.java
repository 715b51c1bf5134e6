/*
 * Declares callbacks that implementers receive for item actions, header flag changes, selection
 * and status positions, loading state, refresh and logout.
 */
package com.renrilor.south.florida.mobile.campuslife.ui;

public interface ActivityListener {
      public void onItemAction(Object item, int position);

      public void onHeaderStateChanged(boolean isFlag, int position);

      public void setLoading(boolean isBusy);

      public void onSelectionChanged(int position);

      public void onRefreshRequested();

      public void onStatusChanged(int position);

      public void runPendingLogout();
}
