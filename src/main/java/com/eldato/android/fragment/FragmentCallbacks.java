/*
 * Contract that BaseFragment implements and its subclasses complete: a title, which may be null,
 * menu-state changes, and reload and data-changed hooks keyed by a model handle.
 */
package com.eldato.android.fragment;

import android.view.Menu;

import com.app.core.ClientException;
import org.json.JSONException;

import java.io.IOException;

public interface FragmentCallbacks {


  public String getTitle();

  public static class MenuState {

    public final Menu menu;
    public final boolean showMenu;

    public MenuState(Menu menu, boolean showMenu) {
      this.menu = menu;
      this.showMenu = showMenu;
    }
  }

  public void onOptionsMenuChanged(MenuState state);

  public void reloadData(String modelHandle) throws ClientException, JSONException, IOException;

  public void onDataChanged(String modelHandle);
}
