/*
 * Handles a screenshot event for games listed in LocalStore.screenShotGameCodes by making sure
 * storage write permission is granted and telling a remote-bus listener what the user chose. If
 * hasStoragePermission is false, it first shows a save-screenshot dialog and reports the ask and
 * confirm events, then a non-cancelable permission dialog. Each button ends in onUserGranted or
 * onUserRefused.
 */
package ali.acg.runtime;

import android.content.Context;
import android.view.View;

import com.alibaba.cloudgame.service.plugin_protocol.CGRemoteBusUserRespListener;
import com.netease.android.cloudgame.gaming.download.AbstractDownloader;
import com.netease.android.cloudgame.plugin.acg.R;

import app.config.LocalStore;
import app.gaming.downloader.VideoData;
import app.cloud.game.core.log.Logger;
import app.cloud.game.core.plugin.ServiceLocator;
import app.cloud.game.core.plugin.service.api.PermissionService;
import app.cloud.game.core.report.ReporterFactory;
import app.cloud.game.core.ui.dialog.CommonDialog;
import app.cloud.game.core.ui.dialog.DialogManager;
import app.plugin.util2.CommonUtils;

/**
 * 截屏下载权限
 */
public final class ScreenShotDownloader extends AbstractDownloader {

  @Override
  public void saveVideo(VideoData videoData) {

  }

  @Override
  public boolean isPaused() {
    return false;
  }

  @Override
  public boolean isDownloading() {
    return false;
  }

  @Override
  public void saveScreenShot(Object localMediaListener, String gameCode) {

  }

  public final void requestStoragePermission(
      final Context context, final CGRemoteBusUserRespListener listener) {
    // When the permission is already held the listener is granted directly with no dialog; with a
    // null listener this is a no-op.
    if (!ServiceLocator.get(PermissionService.class)
        .hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
      CommonDialog dialog = DialogManager.INSTANCE.createPermissionDialog(
          CommonUtils.findActivity(context),
          R.string.common_permission_storage_title, R.string.common_permission_storage_request_tip,
          new StoragePermissionListener(0, listener),
          new StoragePermissionListener(1, listener));
      // Outside touches and the dialog's own cancelable flag are both turned off, leaving the two
      // buttons as the way to answer.
      dialog.cancelable = false;
      dialog.setCanceledOnTouchOutside(false);
      dialog.show();
    } else {
      if (listener != null) {
        listener.onUserGranted();
      }
    }
  }

  public void startScreenShotCheck(
      final Context context, final CGRemoteBusUserRespListener listener, String gameCode) {
    gameCode = CommonUtils.nullToEmpty(gameCode);
    Logger.debugMessage("CustomizeSettingsConfig", "isOpenScreenShot, gameCode : " + gameCode
        + " , screenShotGameCodeList: " + LocalStore.screenShotGameCodes.toString());
    // An empty game code, or one not in screenShotGameCodes, makes the call do nothing, and the
    // listener is never answered.
    if (gameCode.length() != 0 && LocalStore.screenShotGameCodes.contains(gameCode)) {
      // 请求截屏保存权限
      if (!hasStoragePermission()) {
        ReporterFactory.getReporter().report("screenshot_ask", null);

        DialogManager.INSTANCE.createScreenShotDialog(CommonUtils.findActivity(context),
            R.string.gaming_player_just_screen_shot, R.string.gaming_is_save_screen_shot,
            R.string.gaming_quit_sure,
            R.string.gaming_virtual_setting_give_up,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Confirm reports the event, asks for storage permission, then calls
                // takeScreenShot. takeScreenShot runs right after the permission dialog is shown,
                // not after the user answers it.
                ReporterFactory.getReporter().report("screenshot_confirm", null);
                requestStoragePermission(context, listener);
                takeScreenShot();
              }
            },
            new PermissionRefuseListener(listener)).show();
      } else {
        // Even with hasStoragePermission true, the answer still goes through
        // requestStoragePermission, which checks PermissionService itself.
        requestStoragePermission(context, listener);
      }
    }
  }

  @Override
  public void onScreenShot(Context context, Object listener, String gameCode) {
    // The listener arrives as Object; anything other than a CGRemoteBusUserRespListener or null
    // makes this cast throw ClassCastException.
    startScreenShotCheck(context, (CGRemoteBusUserRespListener) listener, gameCode);
  }

  public static final class PermissionRefuseListener implements View.OnClickListener {

    public final CGRemoteBusUserRespListener listener;

    public PermissionRefuseListener(CGRemoteBusUserRespListener listener) {
      this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
      // The give-up button answers refused without showing a permission dialog or a toast.
      if (listener != null) {
        listener.onUserRefused();
      }
    }
  }

  /**
   * kind 0 is built for the grant button and 1 for the refuse button. No other value is created
   * in this file.
   */
  public static final class StoragePermissionListener implements View.OnClickListener {

    public final int kind;
    public final CGRemoteBusUserRespListener listener;

    public StoragePermissionListener(int kind, CGRemoteBusUserRespListener listener) {
      this.kind = kind;
      this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
      switch (kind) {
        case 0: {
          if (listener != null) {
            listener.onUserGranted();
          }
          return;
        }
        case 1: {
          if (listener != null) {
            listener.onUserRefused();
          }
          // Refusing in the permission dialog, unlike the give-up button, also shows a toast about
          // the save permission.
          CommonUtils.showErrorToastResId(R.string.gaming_save_permission_tip);
          return;
        }
        default: {
          throw null;
        }
      }
    }
  }
}
