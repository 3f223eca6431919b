/*
 * Holds app start until runtime permissions are granted: onCreate gets the permission list (a
 * subclass's setPermissions() result, or the three defaults) and asks the system only for those
 * not yet granted. Once nothing is missing, it starts the class from setNextActivityClass() and
 * finishes. If any are denied, a non-cancelable dialog appears: if the system can still show a
 * rationale for every denied permission, accepting asks again; otherwise accepting opens this
 * app's settings page and sets a flag so onResume repeats the whole check on return. Declining in
 * either dialog ends the process.
 */
package com.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
* @Description: 动态申请相关可自在其集成类复写
*                setPermissions()设置申请权限
*                setNextActivityClass()运行后会直接进入的下一个Activity
*/
public class RequestPermissionsActivity extends Activity {


    /** 请求码：动态申请权限的requestCode */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Set only after sending the user to the settings page; onResume reads it and clears it so the
     * check runs once per return.
     */
    private boolean isCheckPermissions = false;

    /**
     * These are the defaults, used whenever setPermissions() returns null or an empty array.
     */
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the whole check at once, going through the no-argument overload that picks the
        // permission list.
        requestPermissions();
    }



    /**
     * <p/>
     * 动态权限申请
     *
     * @param permissions 需要请求的权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions(@NonNull String[] permissions) {
        //检查没通过的权限
        List<String> noPassedPermissions = new ArrayList<>();
        // Only ungranted permissions are collected, so the system prompt never lists ones the user
        // already allowed. Example: with storage granted and audio not, only RECORD_AUDIO is
        // requested; with all granted, the next activity starts with no prompt.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                //没有通过的权限
                noPassedPermissions.add(permission);
            }
        }
        //申请没通过的权限
        if (noPassedPermissions.isEmpty()) {
            //不存在没有通过的权限
            startActivity();
        } else {
            //申请
            requestPermissions(noPassedPermissions.toArray(new String[noPassedPermissions.size()]), REQUEST_PERMISSION);
        }
    }

    /**
     * 权限申请之后的回调接口，会提示用户授权状态
     *
     * @param requestCode  请求权限的请求码
     * @param permissions  请求权限列表
     * @param grantResults 请求权限的授权结果 PERMISSION_DENIED（未授权）或者PERMISSION_GRANTED（已授权）
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // When grantResults is empty, this branch shows no dialog and starts no activity.
            case REQUEST_PERMISSION:
                //判断请求权限返回结果，0为成功，-1为失败
                if (grantResults.length > 0) {

                    //权限申请未通过的权限列表
                    final List<String> deniedPermissionList = new ArrayList<>();
                    // grantResults[i] is the result for permissions[i], so the same index picks
                    // the name of each denied permission.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissionList.add(permissions[i]);
                        }
                    }

                    if (deniedPermissionList.isEmpty()) {
                        //全部通过
                        startActivity();
                    } else {
                        //存在没通过
                        //检查状态
                        boolean neverCheckPermission = true;
                        // One denied permission whose rationale can't be shown is enough to take
                        // the settings path. Example: storage returns true and audio returns
                        // false, so the settings dialog is used.
                        for (String permission : deniedPermissionList) {
                            // Right after a denial, false means the user chose not to be asked
                            // again, so a new request would return denied without showing a
                            // prompt.
                            if (!shouldShowRequestPermissionRationale(permission)) {
                                neverCheckPermission = false;
                            }
                        }

                        if (neverCheckPermission) {
                            //没有选择拒绝且不再提示的情况，属于第一次，直接主动申请
                            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
                                    "应用没有相应的权限，游戏无法正常运行，请开启权限")
                                    .setCancelable(false).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Goes back through the filtering overload, so
                                            // permissions granted in the meantime are dropped, and
                                            // the answer returns to onRequestPermissionsResult.
                                            requestPermissions(deniedPermissionList.toArray(new String[deniedPermissionList.size()]));
                                        }
                                    }).setNegativeButton("不开启", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Ends the whole process, not just this activity,
                                            // because the app is not meant to run without these
                                            // permissions.
                                            System.exit( 0 );
                                        }
                                    }).create();
                            dialog.show();
                        } else {

                            //勾选了拒绝且对话框不再提示的情况，跳转系统设置，用户自己开启
                            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(
                                    "应用没有相应的权限，游戏无法正常运行，请开启权限")
                                    .setCancelable(false).setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The flag is read only when this activity resumes
                                            // after returning from settings, so its order relative
                                            // to the launch does not matter.
                                            toAppDetail();
                                            isCheckPermissions = true;
                                        }
                                    }).setNegativeButton("不开启", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Same exit as the other dialog's decline button.
                                            System.exit( 0 );
                                        }
                                    }).create();
                            dialog.show();
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate and after the system permission prompt closes;
        // the flag is false then, so the request is not repeated in a loop.
        if( isCheckPermissions ) {
            requestPermissions();
            isCheckPermissions = false;
        }

    }

    /**
     *
     * 设置权限，默认申请：  存储，读取手机状态，录音权限
     *
     * 如果要改变运行时需要的权限，请复写该方法
     */
    protected String[] setPermissions(){
        // The empty default makes requestPermissions() fall back to the permissions field; an
        // override's non-empty array replaces those defaults rather than adding to them.
        return new String[]{
        };
    }

    /**
     *
     * 设置运行后会直接进入的下一个Activity，默认为清单中的第二个Activity
     *
     * 如果要改变该动态申请成功后要启动跳转的Activity，请复写该方法
     */
    protected Class<?> setNextActivityClass(){
        try {
            // Takes the second entry of this package's activities array. If the class can't be
            // loaded or fewer than two entries exist, the catch blocks lead to null, and
            // startActivity() then only finishes this screen.
            return Class.forName(
                            getPackageManager().getPackageInfo(
                                    getPackageName(),
                                    PackageManager.GET_ACTIVITIES).activities[1].name);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }catch (ArrayIndexOutOfBoundsException e){       //数组越界
            e.printStackTrace();
        }
        return null;
    }

    private void requestPermissions(){
        String[] permissions = setPermissions();
        // Null and empty are treated alike, so the defaults apply in both cases.
        if (permissions == null || permissions.length == 0){
            //默认申请权限：存储，电话状态，录音
            permissions = this.permissions;
        }
        requestPermissions(permissions);
    }

    private void startActivity(){
        // finish() removes this screen, so pressing back does not return to it. With no next
        // activity, this screen only finishes.
        Class<?> next = setNextActivityClass();
        if (next != null) {
            startActivity(new Intent(this, next));
        }
        finish();
    }

    /**
     * 跳转到权限设置界面
     */
    private void toAppDetail() {
        try {
            // Opens this app's details page in system settings, where the user can switch on
            // permissions by hand; the data URI is "package:" plus this package name.
            Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));

            startActivity(localIntent);
        } catch (Exception e) {
            // Any failure opening the details page falls back to the general settings screen.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }


}
