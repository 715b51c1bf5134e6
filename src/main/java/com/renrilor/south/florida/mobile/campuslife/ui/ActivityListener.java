package com.renrilor.south.florida.mobile.campuslife.ui;

/**
 * Callbacks for list item actions, selection, busy state and reloading by position.
 */
public interface ActivityListener {
      public void handleItem(Object item, int position);

      public void handleFlag(boolean isFlag, int position);

      public void setBusy(boolean isBusy);

      public void selectPosition(int position);

      public void clearSelection();

      public void removePosition(int position);

      public void reload();
}
