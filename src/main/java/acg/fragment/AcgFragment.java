/*
 * Runs a cloud-game play screen. It keeps one AcgRuntime, attaches it to the inflated play layout
 * in onCreateView, passes it the RuntimeRequest read from the arguments, and binds a MobileMenu
 * over the view. Lifecycle callbacks are forwarded to the runtime: resume after super.onResume, a
 * display-mode change before super.onPause, and destroy before super.onDestroy. The keep-screen-on
 * window flag is set while the view exists. Back presses ask for confirmation before the host
 * activity finishes, and permission results are also passed to ACGGamePaaSService's interact
 * manager.
 */
package acg.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.cloudgame.ACGGamePaaSService;
import com.netease.android.cloudgame.gaming.core.RuntimeRequest;
import com.netease.android.cloudgame.plugin.acg.R;

import app.gaming.runtime.GamingRuntime;
import app.gaming.runtime.RuntimeProvider;
import app.cloud.game.core.ui.dialog.ConfirmDialogBuilder;
import app.cloud.game.core.log.Logger;
import ali.acg.runtime.AcgRuntime;
import app.cloud.client.core.feature.session.fragment.GameFragment;
import app.fragment.host.GameFragmentMarker;
import gaming.mobilemenu.MenuViewBinder;
import gaming.mobilemenu.MobileMenu;

/**
 * 实现ACG接入所需功能
 *
 */
@Route(path = "/acg/ACGFragment")
public final class AcgFragment extends GameFragment implements GameFragmentMarker, RuntimeProvider {
  /**
   * Created with the fragment, so get() returns this same object even before onCreateView attaches
   * it to a view.
   */
  public final AcgRuntime runtime = new AcgRuntime();

  /** The in-game menu over the play view, while the view exists. */
  public MobileMenu menu;

  @Override
  public void reset() {
  }

  @Override
  public boolean onBackPressed() {
    // Returning true consumes every back press; the activity finishes only when the positive
    // button is clicked.
    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(R.string.gaming_quit_title_dc);
    builder.setPositiveButton(R.string.gaming_quit_sure, new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        // The finish is queued through runtime.postTask rather than called directly from the
        // click.
        runtime.postTask(new Runnable() {
          @Override
          public final void run() {
            getHostActivity().finish();
          }
        });
      }
    });
    builder.setNegativeButton(R.string.gaming_quit_cancel, null);
    builder.show();
    return true;
  }

  @Override
  public GamingRuntime get() {
    return runtime;
  }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when there are no arguments, when the "PARAM" key is absent, or when the
        // value is not a RuntimeRequest (the ClassCastException is caught and logged).
        RuntimeRequest request = null;
        Logger.debug("AliCG-ACGFragment", "onCreateView");
        getHostActivity().getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.acg_play_layout, container, false);
        // The runtime gets the activity and the acg_content container before it is handed the
        // request below.
        runtime.attach(getHostActivity(), view.findViewById(R.id.acg_content));
        Bundle argument = getArguments();
        if (argument != null) {
            try {
                request = (RuntimeRequest) argument.getSerializable("PARAM");
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        // With no request the activity is finished and the view is returned without a menu, so
        // menu stays null and onDestroyView passes null to MenuViewBinder.unbind.
        if (request == null) {
            getHostActivity().finish();
            return view;
        }
        runtime.handleRequest(request);
        // The layout's root view must be a FrameLayout, or this cast throws.
        menu = MenuViewBinder.bind(new MobileMenu((FrameLayout) view, getHostActivity()));
        return view;
    }

  @Override
  public void onDestroyView() {
    // Undoes the FLAG_KEEP_SCREEN_ON added in onCreateView, so the screen can sleep again once the
    // play view is gone.
    getHostActivity().getWindow()
        .clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    MenuViewBinder.unbind(menu);
    super.onDestroyView();
  }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.info("AliCG-ACGFragment", "onRequestPermissionsResult " + requestCode + ", " + permissions + ", " + grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the superclass has handled the result.
        ACGGamePaaSService.getInteractManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        runtime.resume();
    }

    @Override
    public void onPause() {
        runtime.setDisplayMode(0);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        runtime.destroy();
        super.onDestroy();
    }

}
